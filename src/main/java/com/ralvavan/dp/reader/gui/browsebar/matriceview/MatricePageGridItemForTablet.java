package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;

/**
 * Grid item of MatriceViewActivity on tablets: the item is larger (MatriceViewActivity sets a
 * wider WIDTH_GRID_ITEM), so its page label is larger too.
 */
public class MatricePageGridItemForTablet extends MatricePageGridItem {

    public MatricePageGridItemForTablet(Context context) {
        super(context);
    }

    @Override
    protected void buildUI() {
        super.buildUI();
        // 15 sp, applied after super.buildUI has created the label.
        _numPagesTextView.setTextSize(15);
    }
}
