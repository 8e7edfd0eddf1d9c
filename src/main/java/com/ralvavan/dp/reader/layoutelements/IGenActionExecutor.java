package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.util.List;

/**
 * Executes generic actions (type -1); T is the item type a {@link GenActionParserTask} parses the
 * action XML into.
 */
public interface IGenActionExecutor<T> {

    public void executeGenAction(AveGenAction genericAction);

    /**
     * Called on the main thread with the items parsed from the action.
     */
    public void executeGenericParserResult(AveGenAction genericAction, List<T> result);
}
