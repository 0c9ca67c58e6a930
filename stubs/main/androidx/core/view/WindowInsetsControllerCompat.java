/*
 * Stand-in for androidx.core (not served by the registries here), see Insets. Before Android 11
 * its calls change nothing.
 */
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = 2;
    private final WindowInsetsController controller;

    /**
     * The view is ignored, while androidx uses the window's system UI flags before Android 11.
     */
    public WindowInsetsControllerCompat(Window window, View view) {
        controller = Build.VERSION.SDK_INT >= 30 ? window.getInsetsController() : null;
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        if (controller != null) controller.setSystemBarsAppearance(
            light ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public void setSystemBarsBehavior(int behavior) { if (controller != null) controller.setSystemBarsBehavior(behavior); }

    public void hide(int types) { if (controller != null) controller.hide(types); }
}
