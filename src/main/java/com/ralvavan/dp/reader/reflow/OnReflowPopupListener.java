package com.ralvavan.dp.reader.reflow;

/**
 * Told when the user taps the reflow popup (see ReflowManager.setReflowManagerListener). Without
 * a listener the popup opens the reflow reader itself.
 */
public interface OnReflowPopupListener
{
    /**
     * Called from the popup's click; the popup is hidden right after this returns.
     */
    void onReflowPopupClicked(ReflowPopup popup);
}
