/*
 * Stand-in for androidx.core (not served by the registries here): the members that the app
 * calls, over the platform's Android 11 window insets.
 */
package androidx.core.graphics;

public final class Insets {
    public final int left, top, right, bottom;

    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets of(int left, int top, int right, int bottom) { return new Insets(left, top, right, bottom); }
}
