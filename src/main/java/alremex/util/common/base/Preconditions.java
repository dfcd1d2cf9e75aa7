/*
 * Static argument guards that fail fast: a null reference raises NullPointerException, and a null
 * or empty string raises IllegalArgumentException.
 */
package alremex.util.common.base;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object reference) {
        if (reference == null) throw new NullPointerException();
    }

    public static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("null or empty");
    }
}
