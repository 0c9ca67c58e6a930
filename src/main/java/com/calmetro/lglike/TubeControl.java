/*
 * One round control of the video screen: its icon (assets/tube/<icon>.png) with its word on it,
 * focusable and clickable, so a touch or the D-pad centre runs the action. The focused control
 * shows the accent colour.
 */
package com.calmetro.lglike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

final class TubeControl extends FrameLayout {
  private final TextView word;

  TubeControl(Context context,String icon,String label,int accent,Runnable action) {
    super(context);
    ImageView image=new ImageView(context);
    image.setImageBitmap(icon(context,icon));
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    addView(image,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    word=new TextView(context);
    word.setTextColor(0xffffffff);
    word.setGravity(Gravity.CENTER);
    if (Build.VERSION.SDK_INT>=26) word.setAutoSizeTextTypeUniformWithConfiguration(6,11,1,TypedValue.COMPLEX_UNIT_SP);
    addView(word,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    GradientDrawable ring=new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(0x00000000);
    setBackground(ring);
    setText(label);
    setFocusable(true);
    setClickable(true);
    setOnClickListener(value -> action.run());
    setOnFocusChangeListener((value,focused) -> ring.setColor(focused?accent:0x00000000));
  }

  void setText(String value) {
    // A single word shrinks to fit on one line rather than breaking.
    word.setMaxLines(value.contains(" ")?2:1);
    word.setText(value);
    setContentDescription(value);
  }

  static Bitmap icon(Context context,String name) {
    try (InputStream input=context.getAssets().open("tube/"+name+".png")) {
      return BitmapFactory.decodeStream(input);
    } catch (Exception missing) {
      return null;
    }
  }
}
