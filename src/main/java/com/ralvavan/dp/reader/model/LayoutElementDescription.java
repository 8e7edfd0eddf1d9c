package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every layout element description: identity, frame inside its page (absolute and
 * relative), actions by trigger, groups, stat tag and the observable load status.
 */
public abstract class LayoutElementDescription implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String _uniqueID;

    /** Frame in page units. */
    private Constants.Rect _frame = new Constants.Rect();

    /** Frame as fractions (0..1) of the parent page. */
    private Constants.Rect _relativeFrame;

    /** Size of the parent page the frame was given against. */
    private Constants.Size _parentSize;

    /**
     * Created lazily by getStatus and dropped by clone.
     */
    private LayoutElementStatus _status;

    private boolean _isPersistent;
    /**
     * Elements take touches by default.
     */
    private boolean _isUserInteractionEnable = true;
    private int _backgroundColor;
    private String _statTag;
    private List<String> _groupsIDs = new ArrayList<String>();
    private Map<AveActionDescription.TriggerType, List<AveActionDescription>> _aveActions = new LinkedHashMap<AveActionDescription.TriggerType, List<AveActionDescription>>();

    public LayoutElementDescription() {
    }

    // /////////////////////////////////////////////////////////////////////////
    // Identity
    // /////////////////////////////////////////////////////////////////////////

    public String getID() {
        return _uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        _uniqueID = uniqueID;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Frames
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Sets the frame of the element inside a parent of the given size. The rectangle may be given
     * relative to the parent (all values in 0..1, like the scene rectangles) or in parent units; the
     * other form is computed from it.
     */
    public void setFrame(Constants.Rect frame, Constants.Size parentSize) {
        if (frame == null) {
            return;
        }
        // A frame the Rect reports as relative is stored as the relative frame, and the frame in
        // units is derived from it.
        if (frame.isRelative()) {
            setRelativeFrame(frame, parentSize);
            return;
        }
        // Without a parent size no relative frame can be derived, so the old one is cleared rather
        // than left disagreeing with the new frame.
        if (parentSize == null) {
            _frame = new Constants.Rect(frame);
            _relativeFrame = null;
            return;
        }
        _parentSize = new Constants.Size(parentSize);
        _frame = new Constants.Rect(frame);
        // Example: origin (100, 50) and size 200 x 100 in a 1000 x 500 parent give the relative
        // frame (0.1, 0.1, 0.2, 0.2). A zero parent dimension divides by 1, so that axis keeps its
        // unit values instead of becoming infinite or NaN.
        _relativeFrame = new Constants.Rect(frame.origin.x / nonZero(parentSize.width), frame.origin.y / nonZero(parentSize.height),
                frame.size.width / nonZero(parentSize.width), frame.size.height / nonZero(parentSize.height));
    }

    /**
     * Sets the frame relative to the parent (0..1) and computes the frame in parent units.
     */
    public void setRelativeFrame(Constants.Rect relativeFrame, Constants.Size parentSize) {
        // Null clears only the relative frame; the frame in units and the parent size stay as they
        // were.
        if (relativeFrame == null) {
            _relativeFrame = null;
            return;
        }
        _relativeFrame = new Constants.Rect(relativeFrame);
        // Without a parent size only the relative frame is stored and the frame in units keeps its
        // previous value. Example: (0.1, 0.1, 0.2, 0.2) in a 1000 x 500 parent gives origin (100,
        // 50) and size 200 x 100.
        if (parentSize != null) {
            _parentSize = new Constants.Size(parentSize);
            _frame = new Constants.Rect(relativeFrame.origin.x * parentSize.width, relativeFrame.origin.y * parentSize.height,
                    relativeFrame.size.width * parentSize.width, relativeFrame.size.height * parentSize.height);
        }
    }

    /** Frame relative to the parent page (0..1), or null when none was set. */
    public Constants.Rect getRelativeFrame() {
        return _relativeFrame;
    }

    /** Frame in parent page units. */
    public Constants.Rect getFrame() {
        return _frame;
    }

    /** Size of the parent page the frame was set against, or null. */
    public Constants.Size getParentSize() {
        return _parentSize;
    }

    /**
     * Replaces a zero divisor by 1 so the division yields a finite number.
     */
    private static double nonZero(double v) {
        return v == 0 ? 1 : v;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Status
    // /////////////////////////////////////////////////////////////////////////

    /** Never null; created on first use. */
    public synchronized LayoutElementStatus getStatus() {
        if (_status == null) {
            _status = new LayoutElementStatus();
        }
        return _status;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Options
    // /////////////////////////////////////////////////////////////////////////

    public boolean isPersistent() {
        return _isPersistent;
    }

    public void setPersistent(boolean isPersistent) {
        _isPersistent = isPersistent;
    }

    public boolean isUserInteractionEnable() {
        return _isUserInteractionEnable;
    }

    public void setUserInteractionEnable(boolean isUserInteractionEnable) {
        _isUserInteractionEnable = isUserInteractionEnable;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    public String getStatTag() {
        return _statTag;
    }

    public void setStatTag(String statTag) {
        _statTag = statTag;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Groups
    // /////////////////////////////////////////////////////////////////////////

    public List<String> getGroupsIDs() {
        // The live list; add through addGroupID to keep ids non-null and unique.
        return _groupsIDs;
    }

    public void addGroupID(String groupID) {
        // Null and already present ids are ignored.
        if (groupID != null && !_groupsIDs.contains(groupID)) {
            _groupsIDs.add(groupID);
        }
    }

    public boolean isInGroup(String groupID) {
        return groupID != null && _groupsIDs.contains(groupID);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Actions
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Adds an action under its own trigger type (Click when it has none).
     */
    public void addAveAction(AveActionDescription aveAction) {
        if (aveAction == null) {
            return;
        }
        AveActionDescription.TriggerType trigger = aveAction.getTriggerType();
        // An action without a trigger is filed under Click, so getAveActions(Click) returns it.
        if (trigger == null) {
            trigger = AveActionDescription.TriggerType.Click;
        }
        List<AveActionDescription> list = _aveActions.get(trigger);
        // The LinkedHashMap keeps triggers in first-added order, which getAllAveActions follows.
        if (list == null) {
            list = new ArrayList<AveActionDescription>();
            _aveActions.put(trigger, list);
        }
        list.add(aveAction);
    }

    /** Actions for a trigger, in document order; never null. */
    public List<AveActionDescription> getAveActions(AveActionDescription.TriggerType triggerType) {
        List<AveActionDescription> list = _aveActions.get(triggerType);
        if (list == null) {
            // A new empty list each time: adding to it does not register anything. A list that
            // exists is returned live.
            return new ArrayList<AveActionDescription>();
        }
        return list;
    }

    /** Every action of the element, grouped by trigger; never null. */
    public List<AveActionDescription> getAllAveActions() {
        List<AveActionDescription> all = new ArrayList<AveActionDescription>();
        for (List<AveActionDescription> list : _aveActions.values()) {
            all.addAll(list);
        }
        return all;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Clone
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Copy with its own frames, groups and action lists (the actions themselves are shared) and a
     * fresh status without listeners.
     */
    @Override
    public Object clone() {
        LayoutElementDescription elem;
        try {
            elem = (LayoutElementDescription) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, as this class implements Cloneable.
            throw new AssertionError(e);
        }
        // Rects and sizes are copied so changing the clone's frame does not move the original.
        elem._frame = _frame != null ? new Constants.Rect(_frame) : null;
        elem._relativeFrame = _relativeFrame != null ? new Constants.Rect(_relativeFrame) : null;
        elem._parentSize = _parentSize != null ? new Constants.Size(_parentSize) : null;
        // The clone gets its own status on first getStatus, without the original's state or its
        // listeners.
        elem._status = null;
        elem._groupsIDs = new ArrayList<String>(_groupsIDs);
        // New map and lists so adding actions to the clone leaves the original unchanged; the
        // action objects themselves are shared.
        elem._aveActions = new LinkedHashMap<AveActionDescription.TriggerType, List<AveActionDescription>>();
        for (Map.Entry<AveActionDescription.TriggerType, List<AveActionDescription>> entry : _aveActions.entrySet()) {
            elem._aveActions.put(entry.getKey(), new ArrayList<AveActionDescription>(entry.getValue()));
        }
        return elem;
    }
}
