package com.ralvavan.dp.reader.model.actions;

/**
 * Generic action (-1): a name plus its raw XML, interpreted by the targeted element
 * (IGenActionExecutor).
 */
public class AveGenAction extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private String _actionName;
    private String _actionXml;

    public AveGenAction() {
        super(TYPE_GENERIC);
    }

    public AveGenAction(String actionName, String actionXml) {
        // this() sets the generic type before the fields are assigned.
        this();
        _actionName = actionName;
        _actionXml = actionXml;
    }

    /**
     * @return the name of the action, never null
     */
    public String getActionName() {
        // Null reads as an empty string, so callers can compare names without null checks.
        return _actionName == null ? "" : _actionName;
    }

    public void setActionName(String actionName) {
        _actionName = actionName;
    }

    /**
     * @return the XML of the action, never null
     */
    public String getActionXml() {
        // Null reads as an empty string, so the XML can be parsed or forwarded without null
        // checks.
        return _actionXml == null ? "" : _actionXml;
    }

    public void setActionXml(String actionXml) {
        _actionXml = actionXml;
    }
}
