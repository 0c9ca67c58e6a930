/*
 * Stand-in for androidx.core (not served by the registries here), see Insets. Type masks are the
 * platform's own.
 */
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(null);
    final WindowInsets platform;

    WindowInsetsCompat(WindowInsets platform) { this.platform = platform; }

    /**
     * Needs Android 11's getInsets(int) and WindowInsets.Type, while androidx's calls also work on
     * older levels.
     */
    public Insets getInsets(int types) {
        if (platform == null) return Insets.of(0, 0, 0, 0);
        android.graphics.Insets value = platform.getInsets(types);
        return Insets.of(value.left, value.top, value.right, value.bottom);
    }

    public static final class Type {
        private Type() {}

        public static int systemBars() { return WindowInsets.Type.systemBars(); }

        public static int displayCutout() { return WindowInsets.Type.displayCutout(); }

        public static int ime() { return WindowInsets.Type.ime(); }
    }
}
