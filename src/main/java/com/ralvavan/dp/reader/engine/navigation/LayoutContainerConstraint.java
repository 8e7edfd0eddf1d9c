package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Keeps a content rectangle in place against a limit rectangle.
 */
public final class LayoutContainerConstraint {

    private LayoutContainerConstraint() {
    }

    /**
     * Returns where the top-left corner of content must go. On each axis, content larger than the
     * limit must cover it (no gap at either edge); content smaller than the limit must stay inside
     * it. A position already allowed is kept.
     */
    public static Constants.Point getContrainedRectangleTopLeft(Constants.Rect content, Constants.Rect limit) {
        return new Constants.Point(constrain(content.origin.x, content.size.width, limit.origin.x, limit.size.width),
                constrain(content.origin.y, content.size.height, limit.origin.y, limit.size.height));
    }

    private static double constrain(double position, double size, double limitPosition, double limitSize) {
        double bound1 = limitPosition;
        // Example: limit 0 to 1000 and content 1500 gives positions -500 to 0, so the content
        // covers the limit. Content 400 gives 0 to 600, so it stays inside.
        double bound2 = limitPosition + limitSize - size;
        double min = Math.min(bound1, bound2);
        double max = Math.max(bound1, bound2);
        return Math.max(min, Math.min(max, position));
    }
}
