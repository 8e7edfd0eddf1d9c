package com.ralvavan.dp.reader.model;

import android.graphics.RectF;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.Serializable;

/**
 * Value types (Point, Size, Rect), enums and parse helpers shared by the document model, the
 * parsers and the reader engine.
 */
public final class Constants {

    private Constants() {
    }

    // /////////////////////////////////////////////////////////////////////////
    // Parse helpers: all accept null (a missing attribute) and return the default.
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Value of an attribute of a DOM node, or null when the node is not an element or has no such
     * attribute.
     */
    public static String attributeValue(Node node, String name) {
        if (node == null || name == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        Element element = (Element) node;
        if (!element.hasAttribute(name)) {
            return null;
        }
        return element.getAttribute(name);
    }

    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    public static int parseInt(String value, int def) {
        if (value == null) {
            return def;
        }
        String s = value.trim();
        if (s.length() == 0) {
            return def;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                // Accepts "12.0" style values.
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public static double parseDouble(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float parseFloat(String value) {
        return parseFloat(value, 0f);
    }

    public static float parseFloat(String value, float def) {
        if (value == null) {
            return def;
        }
        String s = value.trim();
        if (s.length() == 0) {
            return def;
        }
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean parseBoolean(String value) {
        return parseBoolean(value, false);
    }

    /**
     * "true", "yes" and "1" (any case) are true; other non-empty values are false.
     */
    public static boolean parseBoolean(String value, boolean def) {
        if (value == null) {
            return def;
        }
        String s = value.trim();
        if (s.length() == 0) {
            return def;
        }
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    /**
     * Converts "#RRGGBBAA" to "#AARRGGBB" (the form Color.parseColor reads). "#RRGGBB" and other
     * lengths are returned with a leading '#', unchanged otherwise. The CSS form "rgba(r,g,b,a)"
     * (alpha 0..1) is read too.
     */
    public static String RGBAtoARGB(String rgba) {
        if (rgba == null) {
            return null;
        }
        String s = rgba.trim();
        if (s.toLowerCase().startsWith("rgba(") && s.endsWith(")")) {
            // CSS form rgba(r,g,b,a), alpha in 0..1 (gallery.xml)
            String[] parts = s.substring(5, s.length() - 1).split(",");
            if (parts.length == 4) {
                int alpha = Math.round(parseFloat(parts[3], 1f) * 255);
                return String.format("#%02X%02X%02X%02X", clampColor(alpha), clampColor(parseInt(parts[0])), clampColor(parseInt(parts[1])),
                        clampColor(parseInt(parts[2])));
            }
        }
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.length() == 8) {
            return "#" + s.substring(6, 8) + s.substring(0, 6);
        }
        return "#" + s;
    }

    private static int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    // /////////////////////////////////////////////////////////////////////////
    // Value types
    // /////////////////////////////////////////////////////////////////////////

    public static class Point implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public double x;
        public double y;

        public Point() {
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public Point(Point p) {
            this.x = p.x;
            this.y = p.y;
        }

        @Override
        public Object clone() {
            return new Point(this);
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }
    }

    public static class Size implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public double width;
        public double height;

        public Size() {
        }

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }

        public Size(Size s) {
            this.width = s.width;
            this.height = s.height;
        }

        /**
         * True when both sizes have a width/height ratio within 5% of each other.
         */
        public boolean hasSimilarRatio(Size other) {
            if (other == null || height == 0 || other.height == 0) {
                return false;
            }
            double r1 = width / height;
            double r2 = other.width / other.height;
            if (r1 == 0 || r2 == 0) {
                return r1 == r2;
            }
            return Math.abs(r1 - r2) / Math.max(r1, r2) < 0.05;
        }

        @Override
        public Object clone() {
            return new Size(this);
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class Rect implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        private static final double RELATIVE_EPSILON = 0.0001;

        public Point origin;
        public Size size;

        public Rect() {
            origin = new Point();
            size = new Size();
        }

        public Rect(double x, double y, double width, double height) {
            origin = new Point(x, y);
            size = new Size(width, height);
        }

        public Rect(Point origin, Size size) {
            this.origin = origin != null ? origin : new Point();
            this.size = size != null ? size : new Size();
        }

        public Rect(Rect r) {
            origin = new Point(r.origin);
            size = new Size(r.size);
        }

        public void set(Rect r) {
            origin.x = r.origin.x;
            origin.y = r.origin.y;
            size.width = r.size.width;
            size.height = r.size.height;
        }

        public double getRight() {
            return origin.x + size.width;
        }

        public double getBottom() {
            return origin.y + size.height;
        }

        public boolean contains(Point p) {
            return p != null && p.x >= origin.x && p.x <= getRight() && p.y >= origin.y && p.y <= getBottom();
        }

        /**
         * True when both rectangles overlap on a non-empty area.
         */
        public boolean isIntersect(Rect r) {
            return r != null && origin.x < r.getRight() && r.origin.x < getRight() && origin.y < r.getBottom() && r.origin.y < getBottom();
        }

        /**
         * Writes the intersection of this rectangle and <code>other</code> into <code>other</code>
         * (zero size, origin kept at the clamped corner, when they don't overlap).
         *
         * @return true when the rectangles overlap.
         */
        public boolean intersect(Rect other) {
            double left = Math.max(origin.x, other.origin.x);
            double top = Math.max(origin.y, other.origin.y);
            double right = Math.min(getRight(), other.getRight());
            double bottom = Math.min(getBottom(), other.getBottom());
            other.origin.x = left;
            other.origin.y = top;
            if (right > left && bottom > top) {
                other.size.width = right - left;
                other.size.height = bottom - top;
                return true;
            }
            other.size.width = 0;
            other.size.height = 0;
            return false;
        }

        /**
         * Percentage (0..100) of this rectangle's surface covered by <code>r</code>.
         */
        public double percentSurface(Rect r) {
            double surface = size.width * size.height;
            if (r == null || surface <= 0) {
                return 0;
            }
            Rect inter = new Rect(r);
            if (!intersect(inter)) {
                return 0;
            }
            return inter.size.width * inter.size.height * 100.0 / surface;
        }

        public Point getCenter() {
            return new Point(origin.x + size.width / 2.0, origin.y + size.height / 2.0);
        }

        public RectF toRectF() {
            return new RectF((float) origin.x, (float) origin.y, (float) getRight(), (float) getBottom());
        }

        public boolean isEmpty() {
            return size.width <= 0 || size.height <= 0;
        }

        /**
         * True when the coordinates are fractions of a parent (all within 0..1).
         */
        public boolean isRelative() {
            return inUnit(origin.x) && inUnit(origin.y) && inUnit(size.width) && inUnit(size.height)
                    && getRight() <= 1 + RELATIVE_EPSILON && getBottom() <= 1 + RELATIVE_EPSILON;
        }

        private static boolean inUnit(double v) {
            return v >= -RELATIVE_EPSILON && v <= 1 + RELATIVE_EPSILON;
        }

        @Override
        public Object clone() {
            return new Rect(this);
        }

        @Override
        public String toString() {
            return "[" + origin + " " + size + "]";
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Enums
    // /////////////////////////////////////////////////////////////////////////

    public enum AVEDocumentType {
        AVEDocumentTypePdf, AVEDocumentTypeMag
    }

    /**
     * Page display modes; the XML code is the ordinal (0 = default).
     */
    public enum PageDisplay {
        PageDisplayDefault, PageDisplayFill, PageDisplayFillWithoutScroll, PageDisplayFit, PageDisplaySmartFit, PageDisplaySmartFitCenter, PageDisplaySmartFill;

        public static PageDisplay getPageDisplay(int value) {
            PageDisplay[] values = values();
            if (value >= 0 && value < values.length) {
                return values[value];
            }
            return PageDisplayDefault;
        }
    }

    public enum FileSourceType {
        File, Folder, URL, Flux
    }

    /**
     * Type of a media of the document; the XML code is the ordinal (unknown codes give
     * MediaTypeUnknown).
     */
    public enum MediaType {
        MediaTypeUnknown, MediaTypeImage, MediaTypeSound, MediaTypeVideo;

        public static MediaType getMediaType(int value) {
            MediaType[] values = values();
            if (value >= 0 && value < values.length) {
                return values[value];
            }
            return MediaTypeUnknown;
        }
    }

    /**
     * Type of a reading zone (the "type" code of a scene's shots); unknown codes give
     * ReadingZoneTypeDefault.
     */
    public enum ReadingZoneType {
        ReadingZoneTypeDefault, ReadingZoneTypeText, ReadingZoneTypeImage;

        public static ReadingZoneType getReadingZoneType(int value) {
            ReadingZoneType[] values = values();
            if (value >= 0 && value < values.length) {
                return values[value];
            }
            return ReadingZoneTypeDefault;
        }
    }
}
