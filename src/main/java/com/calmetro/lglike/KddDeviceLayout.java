/*
 * Sets orientation and system-bar handling for an activity based on whether the device counts as a
 * TV. TV-like devices are fixed to landscape and otherwise keep their default layout. Other
 * devices follow the sensor within landscape and draw edge to edge behind hidden system bars.
 * Their content view is padded by the insets so nothing sits under bars, cutouts or the keyboard.
 */
package com.calmetro.lglike;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class KddDeviceLayout {
  /**
   * Any one signal is enough: television UI mode, the leanback feature, or no touchscreen at all.
   */
  static boolean isTv(Context context) {
    UiModeManager manager=(UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
    return(manager!=null&&manager.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION)
      ||context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
      ||!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
  }

  static void apply(Activity activity) {
    activity.setRequestedOrientation(isTv(activity)
      ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    // The fullscreen inset layer is for handheld devices; TV devices keep their default layout.
    if(isTv(activity)) return;

    // Content now extends behind the system bars, which is why the listener below adds padding.
    WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    View content=activity.findViewById(android.R.id.content);
    if(content!=null){
      // The black background fills the padded strips around the content.
      content.setBackgroundColor(0xff000000);
      ViewCompat.setOnApplyWindowInsetsListener(content,(view,insets)->{
        Insets safe=insets.getInsets(
          WindowInsetsCompat.Type.systemBars()
            |WindowInsetsCompat.Type.displayCutout()
            |WindowInsetsCompat.Type.ime());
        // Insets are re-delivered on every change, so the keyboard or rotating a cutout updates
        // the padding each time.
        view.setPadding(safe.left,safe.top,safe.right,safe.bottom);
        // Consuming stops the insets from reaching child views, so they are not padded a second
        // time.
        return WindowInsetsCompat.CONSUMED;
      });
      // Requests an inset pass right away so the padding is set before the next layout change.
      ViewCompat.requestApplyInsets(content);
    }
    WindowInsetsControllerCompat controller=WindowCompat.getInsetsController(
      activity.getWindow(),activity.getWindow().getDecorView());
    controller.setAppearanceLightNavigationBars(false);
    // Hidden bars reappear temporarily when the user swipes from a screen edge.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }
}
