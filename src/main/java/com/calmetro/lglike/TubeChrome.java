/*
 * The video screen's frame: immersive hides the system bars (they come back for a while on a
 * swipe from an edge), back builds the on-screen back button and backPosition places it at the
 * top left.
 */
package com.calmetro.lglike;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class TubeChrome {
  private TubeChrome() {}

  static void immersive(Activity activity) {
    WindowInsetsControllerCompat controller=WindowCompat.getInsetsController(
        activity.getWindow(),activity.getWindow().getDecorView());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  /**
   * One ring drawable is both the background and what the focus listener recolours, so D-pad focus
   * turns the circle to the accent colour and losing focus returns it to translucent black.
   * TubeControl.icon gives null for a missing asset, and then the button shows only the ring.
   */
  static ImageButton back(Activity activity,Runnable action) {
    ImageButton button=new ImageButton(activity);
    button.setImageBitmap(TubeControl.icon(activity,"back"));
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    GradientDrawable ring=new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(0x66000000);
    button.setBackground(ring);
    // The only label that accessibility services get, since the button shows no text.
    button.setContentDescription("Retour");
    button.setFocusable(true);
    button.setOnClickListener(value -> action.run());
    button.setOnFocusChangeListener((value,focused) -> ring.setColor(focused?0xffff0033:0x66000000));
    return button;
  }

  static FrameLayout.LayoutParams backPosition(Activity activity) {
    // 44 dp in pixels, rounded to the nearest pixel by adding 0.5 before truncating: at density
    // 2.625 this is 115.5 + 0.5 = 116 px, and the margins below are 116 / 3 = 38 px.
    int size=(int)(44*activity.getResources().getDisplayMetrics().density+0.5f);
    FrameLayout.LayoutParams position=new FrameLayout.LayoutParams(size,size,Gravity.TOP|Gravity.START);
    position.leftMargin=position.topMargin=size/3;
    return position;
  }
}
