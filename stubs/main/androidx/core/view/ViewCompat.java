/*
 * Stand-in for androidx.core (not served by the registries here), see Insets.
 */
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewCompat {
    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null : (target, insets) -> {
            WindowInsetsCompat result = listener.onApplyWindowInsets(target, new WindowInsetsCompat(insets));
            return result.platform == null ? WindowInsets.CONSUMED : result.platform;
        });
    }

    public static void requestApplyInsets(View view) { view.requestApplyInsets(); }
}
