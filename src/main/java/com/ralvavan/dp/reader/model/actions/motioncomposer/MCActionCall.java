package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * "callAction": runs the action list of the description whose id is given.
 */
public class MCActionCall extends MotionComposerAction {

    private String _listIdToExecute;

    public MCActionCall() {
        // Type 0 marks this as an action list call rather than a JavaScript command.
        super(TYPE_CALL_ACTION, "callAction");
    }

    public String getListIdToExecute() {
        return _listIdToExecute;
    }

    public void setListIdToExecute(String listIdToExecute) {
        _listIdToExecute = listIdToExecute;
    }
}
