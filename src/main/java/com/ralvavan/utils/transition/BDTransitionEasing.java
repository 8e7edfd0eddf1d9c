package com.ralvavan.utils.transition;

/**
 * Penner easing equations selected by a numeric code:
 * 0 linear, then for quad (1-3), cubic (4-6), quart (7-9) and quint (10-12) the in, out and
 * in-out variants. Unknown codes fall back to linear.
 */
public class BDTransitionEasing {

    public static final int LINEAR = 0;
    public static final int QUAD_IN = 1;
    public static final int QUAD_OUT = 2;
    public static final int QUAD_IN_OUT = 3;
    public static final int CUBIC_IN = 4;
    public static final int CUBIC_OUT = 5;
    public static final int CUBIC_IN_OUT = 6;
    public static final int QUART_IN = 7;
    public static final int QUART_OUT = 8;
    public static final int QUART_IN_OUT = 9;
    public static final int QUINT_IN = 10;
    public static final int QUINT_OUT = 11;
    public static final int QUINT_IN_OUT = 12;

    /**
     * @param code     equation code
     * @param t        current time
     * @param begin    start value
     * @param change   end value minus start value
     * @param duration total time (same unit as t)
     */
    public static float getEquationResultforCode(int code, float t, float begin, float change, float duration) {
        // Progress is normalised to 0..1. A zero or negative duration jumps straight to the end
        // value.
        float x = duration <= 0 ? 1f : t / duration;
        if (x < 0) {
            x = 0;
        } else if (x > 1) {
            x = 1;
        }
        // Code 0 and unknown codes are linear.
        if (code < 1 || code > QUINT_IN_OUT) {
            return begin + change * x;
        }
        // Codes 1..12 come in groups of three (in, out, in-out) with powers 2..5.
        int power = 2 + (code - 1) / 3;
        float factor;
        // The remainder picks the variant. QUART_OUT (8) gives power 2 + 7 / 3 = 4 and 7 % 3 = 1,
        // which is out.
        switch ((code - 1) % 3) {
            case 0:
                factor = pow(x, power);
                break;
            case 1:
                factor = 1f - pow(1f - x, power);
                break;
            default:
                // The first half is the in curve scaled into half the range, and the second
                // mirrors it; both give 0.5 at x = 0.5.
                factor = x < 0.5f ? pow(2f * x, power) / 2f : 1f - pow(2f - 2f * x, power) / 2f;
                break;
        }
        return begin + change * factor;
    }

    /**
     * Power by repeated multiplication; n is 2 to 5 here.
     */
    private static float pow(float v, int n) {
        float r = 1f;
        for (int i = 0; i < n; i++) {
            r *= v;
        }
        return r;
    }
}
