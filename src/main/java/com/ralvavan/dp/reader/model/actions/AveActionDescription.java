package com.ralvavan.dp.reader.model.actions;

import java.io.Serializable;

/**
 * Base of every action a layout element, a menu item or the reader itself can fire. The type code
 * tells AveActionController how to route it; the content id (or else the group id) names the
 * targeted layout elements.
 */
public class AveActionDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    // Type codes routed by AveActionController.
    public static final int TYPE_GENERIC = -1;
    /**
     * Negative codes and the 800 series share one routing space, so a new type needs a code that
     * no constant here uses.
     */
    public static final int TYPE_MEDIA_GOTO = -20;
    public static final int TYPE_GOTO_MARKER = -21;
    public static final int TYPE_MAP_GOTO_LOCATION = -22;
    public static final int TYPE_GOTO_SCENE = -23;
    public static final int TYPE_GOTO_WEB = 800;
    public static final int TYPE_GOTO_ARTICLE = 801;
    public static final int TYPE_CHANGE_CONTENT_INDEX = 802;
    public static final int TYPE_FULLSCREEN = 803;
    public static final int TYPE_HIDE_ELEMENT = 804;
    public static final int TYPE_SHOW_POPUP = 805;
    public static final int TYPE_SHOW_OVERLAY_FULLSCREEN = 806;
    public static final int TYPE_GOTO_REFLOW = 807;
    public static final int TYPE_SIMPLE_DRAW = 809;
    public static final int TYPE_READ_MODAL_AVE = 810;
    public static final int TYPE_MEDIA_START = 812;
    public static final int TYPE_MEDIA_RESET = 813;
    public static final int TYPE_MEDIA_PAUSE = 814;
    public static final int TYPE_MEDIA_TOGGLE = 815;
    public static final int TYPE_QUIT = 816;
    public static final int TYPE_SEND_MAIL = 817;
    public static final int TYPE_START_ANIMATION = 818;
    public static final int TYPE_STOP_ANIMATION = 819;
    public static final int TYPE_GOTO_ANCHOR = 820;
    public static final int TYPE_BROADCAST_NOTIFICATION = 821;
    public static final int TYPE_RECORD_START = 822;
    public static final int TYPE_RECORD_STOP = 823;
    public static final int TYPE_RECORD_DELETE = 824;
    public static final int TYPE_START_GALLERY = 825;

    /**
     * What fires an action.
     */
    public enum TriggerType {
        Click,
        FinishedGoToArticlePage;

        /**
         * Decodes a trigger name, ignoring case; null or an unknown name gives Click.
         */
        public static TriggerType fromString(String value) {
            if (value != null) {
                for (TriggerType t : values()) {
                    // Only the input is trimmed, so " click " matches Click.
                    if (t.name().equalsIgnoreCase(value.trim())) {
                        return t;
                    }
                }
            }
            // An unknown name falls back to the same value as the field default, so it acts as a
            // click.
            return Click;
        }
    }

    private int _type;
    private String _contentId;
    private String _groupId;
    private String _statTag;
    private TriggerType _triggerType = TriggerType.Click;

    public AveActionDescription() {
        // Generic code -1; subclasses pass their own code to the other constructor.
        this(TYPE_GENERIC);
    }

    public AveActionDescription(int type) {
        _type = type;
    }

    public int getType() {
        return _type;
    }

    /**
     * Replaces the code set by the constructor, and routing follows this value rather than the
     * subclass.
     */
    public void setType(int type) {
        _type = type;
    }

    /**
     * @return the id of the targeted layout element ("self" for the sender), or null
     */
    public String getContentID() {
        return _contentId;
    }

    public void setContentId(String contentId) {
        _contentId = contentId;
    }

    public String getGroupID() {
        return _groupId;
    }

    public void setGroupID(String groupId) {
        _groupId = groupId;
    }

    public String getStatTag() {
        return _statTag;
    }

    public void setStatTag(String statTag) {
        _statTag = statTag;
    }

    public TriggerType getTriggerType() {
        return _triggerType;
    }

    /**
     * Stores null as given; only fromString guarantees a non-null trigger.
     */
    public void setTriggerType(TriggerType triggerType) {
        _triggerType = triggerType;
    }

    @Override
    public String toString() {
        // Shows the subclass name but only the base fields.
        return getClass().getSimpleName() + " [type=" + _type + ", contentId=" + _contentId + ", groupId=" + _groupId + ", trigger=" + _triggerType + "]";
    }
}
