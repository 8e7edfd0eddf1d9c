package com.ralvavan.dp.reader.model.actions.draw;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the full-screen drawing activity with a palette of colours, an optional overlay drawn over
 * the canvas and an optional model image shown beside it.
 */
public class AveActionSimpleDraw extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty. With no addColor call there is no first colour to serve as the default.
     */
    private List<Integer> _colors = new ArrayList<Integer>();
    /**
     * Overlay and model are optional and stay null unless set.
     */
    private FileSource _overlay;
    private FileSource _model;

    public AveActionSimpleDraw() {
        super(TYPE_SIMPLE_DRAW);
    }

    /**
     * @return the palette colours (ARGB), never null; the first one is the default colour
     */
    public List<Integer> getColors() {
        return _colors;
    }

    public void addColor(int color) {
        // Call order sets palette order, so the first colour added becomes the default.
        _colors.add(color);
    }

    public FileSource getOverlay() {
        return _overlay;
    }

    public void setOverlay(FileSource overlay) {
        _overlay = overlay;
    }

    public FileSource getModel() {
        return _model;
    }

    public void setModel(FileSource model) {
        _model = model;
    }
}
