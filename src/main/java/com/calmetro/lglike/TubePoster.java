/*
 * Draws a 1280 by 720 black placeholder image with the bundled logo centred above a PLAYER
 * caption.
 */
package com.calmetro.lglike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

final class TubePoster {
  private TubePoster() {}

  static Bitmap create(Context context) {
    Bitmap poster=Bitmap.createBitmap(1280,720,Bitmap.Config.ARGB_8888);
    Canvas canvas=new Canvas(poster);
    canvas.drawColor(0xff000000);
    Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    // If the asset cannot be opened, or decoding returns null, the poster stays plain black.
    try (InputStream input=context.getAssets().open("web/assets/kdd-logo.png")) {
      Bitmap logo=BitmapFactory.decodeStream(input);
      if (logo!=null) {
        float width=360f;
        // Keeps the logo's aspect ratio at 360 wide; a 400 by 200 logo becomes 180 high.
        float height=width*logo.getHeight()/logo.getWidth();
        // Centred on 640,360 but raised 18 pixels to leave room for the caption, whose baseline
        // sits 38 pixels below the logo.
        RectF target=new RectF(640-width/2,360-height/2-18,640+width/2,360+height/2-18);
        canvas.drawBitmap(logo,null,target,paint);
        paint.setColor(0xffe2c776);
        paint.setTextSize(22);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        canvas.drawText("PLAYER",640,target.bottom+38,paint);
        // The logo is needed only for this drawing, so its pixel memory is released straight away.
        logo.recycle();
      }
    } catch (IOException ignored) {
    }
    return poster;
  }
}
