package com.ralvavan.dp.reader.layoutelements.draw;

/**
 * Model of one row of the color picker list of {@link SimpleDrawActivity}: a color and whether
 * it is the selected one.
 */
public class ColorPickerCell {

    private int _color;

    private boolean _selected;

    /**
     * A null color throws NullPointerException on unboxing. Cells start unselected.
     */
    public ColorPickerCell(Integer color) {
        _color = color;
        _selected = false;
    }

    public int getColor() {
        return _color;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void setSelected(boolean selected) {
        _selected = selected;
    }
}
