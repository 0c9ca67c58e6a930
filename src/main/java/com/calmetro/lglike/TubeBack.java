/*
 * Routes the system Back to onBack. From Android 13 the back gesture goes to an
 * OnBackInvokedDispatcher callback; before it, the activity's onBackPressed is called as usual.
 * The returned Runnable removes the route.
 */
package com.calmetro.lglike;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class TubeBack {
  private TubeBack() {}

  static Runnable install(Activity activity,Runnable onBack) {
    if (Build.VERSION.SDK_INT<33) return () -> {};
    OnBackInvokedCallback callback=onBack::run;
    activity.getOnBackInvokedDispatcher()
        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,callback);
    return () -> activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
  }
}
