/*
 * Float comparison helper: floatEquals treats two values as equal when they differ by less than
 * 1e-4, so 89.99999f matches 90f.
 */
package com.daltarix.image.ext;

/**
 * Number helpers for image maths.
 */
public final class ImageUtils {

    /** Largest difference at which two floats still count as equal. */
    private static final float FLOAT_EPSILON = 1e-4f;

    /**
     * Compares with a tolerance, since angles computed in float rarely hit 90f exactly.
     */
    public static boolean floatEquals(float a, float b) {
        return Math.abs(a - b) < FLOAT_EPSILON;
    }
}
