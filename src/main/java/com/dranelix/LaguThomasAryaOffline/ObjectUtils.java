package com.dranelix.LaguThomasAryaOffline;

/**
 * Object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals.
     *
     * @param a The first object, or null.
     * @param b The second object, or null.
     * @return True if both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers two nulls and the same instance before equals is called.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
