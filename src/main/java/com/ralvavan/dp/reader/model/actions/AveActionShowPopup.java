package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Shows a layout element in a popup: type 2 full-screen activity, type 1 popup activity, otherwise
 * in place over the sender.
 */
public class AveActionShowPopup extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Values for _popupType. Any value other than 1 or 2 shows in place, like the default 0.
     */
    public static final int POPUP_IN_PLACE = 0;
    public static final int POPUP_ACTIVITY = 1;
    public static final int POPUP_FULLSCREEN = 2;

    private int _popupType = POPUP_IN_PLACE;
    /**
     * Element shown in the popup; null until set.
     */
    private LayoutElementDescription _content;

    public AveActionShowPopup() {
        super(TYPE_SHOW_POPUP);
    }

    public int getPopupType() {
        return _popupType;
    }

    public void setPopupType(int popupType) {
        _popupType = popupType;
    }

    public LayoutElementDescription getContent() {
        return _content;
    }

    public void setContent(LayoutElementDescription content) {
        _content = content;
    }
}
