package com.ralvavan.dp.reader.widget.pager.eventwell;

/**
 * Effect applied to a pager drag that goes past its first or last screen.
 */
public class EffectDecorator {

    public enum EffectType {
        /** The pager stretches past its ends with growing resistance and springs back. */
        ELLASTIC
    }

    private final EffectType _type;

    public EffectDecorator(EffectType type) {
        _type = type;
    }

    public EffectType getType() {
        return _type;
    }

    /**
     * Part of a drag step to apply when the scroll is already {@code overScroll} pixels past an
     * end (0 inside the range). Moving back toward the range is never damped; moving further out
     * is damped more and more, up to a stop at half a page.
     */
    public float decorateScroll(float distance, float overScroll, int pageSize) {
        // A zero step, a step back toward the range, or any scroll inside the range is not damped.
        boolean goingFurther = overScroll != 0 && Math.signum(distance) == Math.signum(overScroll);
        if (!goingFurther) {
            return distance;
        }
        // Half a page, at least 1 so the division below never divides by zero. With pageSize 800
        // and overScroll 200, resistance is 0.5, so a 10 px step moves 2.5 px. At 400 px or more
        // it moves 0.
        float maxOverScroll = Math.max(1, pageSize / 2f);
        float resistance = Math.max(0f, 1f - Math.abs(overScroll) / maxOverScroll);
        return distance * 0.5f * resistance;
    }
}
