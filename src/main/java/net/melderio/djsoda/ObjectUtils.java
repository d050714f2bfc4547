package net.melderio.djsoda;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Whether both are null or equal.
     */
    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
