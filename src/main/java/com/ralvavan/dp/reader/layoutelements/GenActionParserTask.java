package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.utils.os.Task;

import java.util.List;

/**
 * Parses the XML of a generic action in the background and hands the result to an
 * {@link IGenActionExecutor}.
 */
public abstract class GenActionParserTask<T> extends Task<AveGenAction, List<T>> {

    /**
     * Set after construction; while null, the parsed result is dropped.
     */
    protected IGenActionExecutor<T> _executor;

    public GenActionParserTask(AveGenAction genericAction) {
        super(genericAction);
    }

    public void setIGenActionExecutor(IGenActionExecutor<T> executor) {
        _executor = executor;
    }

    /**
     * Runs through the task's handler (the main thread when the task was built there or on a
     * thread without looper).
     */
    @Override
    public void postExecute(List<T> result) {
        if (_executor != null) {
            // Hands back the action the task was built with, so one executor can serve several
            // tasks.
            _executor.executeGenericParserResult(_data, result);
        }
    }
}
