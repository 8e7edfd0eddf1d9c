package com.ralvavan.dp.reader.model.actions;

/**
 * Changes the displayed content index of an image collection or a sub-layout: to a fixed index
 * (direction NONE) or one step back or forward.
 */
public class AveActionChangeContentIndex extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    public enum Direction {
        NONE, PREVIOUS, NEXT;

        /**
         * Decodes "previous" / "next" (any case); anything else gives NONE.
         */
        public static Direction fromString(String value) {
            // equalsIgnoreCase is false for null, so a null value gives NONE. For example, "Next"
            // gives NEXT and "forward" gives NONE.
            if ("previous".equalsIgnoreCase(value)) {
                return PREVIOUS;
            } else if ("next".equalsIgnoreCase(value)) {
                return NEXT;
            }
            return NONE;
        }
    }

    /**
     * Target index, used when direction is NONE; it defaults to 0.
     */
    private int _index;
    private Direction _direction = Direction.NONE;

    public AveActionChangeContentIndex() {
        super(TYPE_CHANGE_CONTENT_INDEX);
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }

    public Direction getDirection() {
        return _direction;
    }

    public void setDirection(Direction direction) {
        // Null is stored as NONE, so getDirection never returns null.
        _direction = direction == null ? Direction.NONE : direction;
    }
}
