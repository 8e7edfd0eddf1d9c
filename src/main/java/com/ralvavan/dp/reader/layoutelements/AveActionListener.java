package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Receives the actions a layout element (or another view) triggers.
 */
public interface AveActionListener {

    /**
     * sender is the element that triggered the action, even when the listener belongs to an
     * enclosing element.
     */
    public void onAveActionHappened(View sender, AveActionDescription aveAction);

    public void onAveActionsHappened(View sender, List<AveActionDescription> aveActions);
}
