package com.ralvavan.dp.reader.engine;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * How one type of element action is carried out: beginProcess once, process once per target
 * element, endProcess once.
 */
public abstract class AveActionProcess {

    public void beginProcess(Context context, AveActionDescription aveAction) {
    }

    public abstract void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction);

    public void endProcess(Context context, AveActionDescription aveAction) {
    }
}
