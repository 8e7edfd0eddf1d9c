package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A named position in a scrolling page: its actions run when it is reached, its on-leave actions
 * when it is left.
 */
public class LEMarkerDescription extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;

    private String _markerName;
    /**
     * Zero until set, which as an ARGB colour is fully transparent.
     */
    private int _color;
    /**
     * Starts empty and never holds null, because addOnLeaveMarkerAction drops null.
     */
    private List<AveActionDescription> _onLeaveMarkerActions = new ArrayList<AveActionDescription>();

    public String getMarkerName() {
        return _markerName;
    }

    public void setMarkerName(String markerName) {
        _markerName = markerName;
    }

    /** @return the colour the marker is painted with (transparent by default) */
    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    /** @return the actions run when the marker is left, never null */
    public List<AveActionDescription> getOnLeaveMarkerActions() {
        return _onLeaveMarkerActions;
    }

    public void addOnLeaveMarkerAction(AveActionDescription aveAction) {
        if (aveAction != null) {
            _onLeaveMarkerActions.add(aveAction);
        }
    }

    @Override
    public Object clone() {
        LEMarkerDescription elem = (LEMarkerDescription) super.clone();
        // A new list, so adding actions to the clone leaves the original's list alone. The action
        // objects themselves stay shared.
        elem._onLeaveMarkerActions = new ArrayList<AveActionDescription>(_onLeaveMarkerActions);
        return elem;
    }
}
