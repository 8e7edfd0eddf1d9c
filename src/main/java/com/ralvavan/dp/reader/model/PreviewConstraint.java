package com.ralvavan.dp.reader.model;

/**
 * Target size of a preview or thumbnail: either its width or its height is fixed, the other side
 * follows the images' ratio (see SpreadHelper.concatBitmaps).
 */
public class PreviewConstraint {

    /**
     * Values for orientation. SpreadHelper fixes the width for any orientation other than
     * PREVIEW_CONSTRAINT_HEIGHT.
     */
    public static int PREVIEW_CONSTRAINT_WIDTH = 0;
    public static int PREVIEW_CONSTRAINT_HEIGHT = 1;

    /** PREVIEW_CONSTRAINT_WIDTH or PREVIEW_CONSTRAINT_HEIGHT. */
    public int orientation;

    /** The fixed width or height, in pixels. */
    public int size;

    /**
     * When false, images smaller than the constraint are not enlarged (the view scales them), which
     * saves memory; when true the result has exactly the constrained size.
     */
    public boolean canUpscale;

    /**
     * A size of 0 or less imposes no constraint: SpreadHelper then keeps the raw size.
     */
    public PreviewConstraint(int orientation, int size, boolean canUpscale) {
        this.orientation = orientation;
        this.size = size;
        this.canUpscale = canUpscale;
    }
}
