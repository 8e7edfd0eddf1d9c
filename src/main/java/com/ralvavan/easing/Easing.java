package com.ralvavan.easing;

/**
 * Easing curves for AnimationMultiple: each one maps the elapsed fraction (0..1) of an animation
 * to the fraction of the value change.
 */
public enum Easing {
    LINEAR {
        @Override
        public float ease(float t) {
            return t;
        }
    },
    CUBIC_OUT {
        @Override
        public float ease(float t) {
            float u = 1f - t;
            // Fast start, slow end. For example, t = 0.5 gives 1 - 0.125 = 0.875.
            return 1f - u * u * u;
        }
    };

    public abstract float ease(float t);
}
