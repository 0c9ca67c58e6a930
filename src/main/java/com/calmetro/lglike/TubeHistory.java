/*
 * Keeps a recently watched list of videos as one JSON array string in private shared preferences,
 * newest first. record builds an entry, reads the current list through read and writes back a
 * trimmed copy. Both methods are synchronized on the class, so one record's read-modify-write
 * cannot interleave with another's.
 */
package com.calmetro.lglike;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class TubeHistory {
  private static final String PREFS = "kdd_tube_history_v1";

  static synchronized JSONArray read(Context context) {
    try {
      SharedPreferences preferences=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
      // A missing key yields an empty array; stored text that fails to parse lands in the catch
      // and also yields an empty array.
      return new JSONArray(preferences.getString("items","[]"));
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  static synchronized void record(Context context,String id,String title,double position,
      double duration) {
    // Positions under two seconds are not recorded, so videos that were only just opened never
    // enter the history.
    if (!TubeMedia.validId(id) || !Double.isFinite(position) || position < 2
        || !Double.isFinite(duration)) return;
    try {
      String cleaned=title==null?"":title.replaceAll("\\s+-\\s+YouTube$","").trim();
      if (cleaned.isEmpty() || cleaned.equals("YouTube")) cleaned="Vidéo TUBE";
      if (cleaned.length()>300) cleaned=cleaned.substring(0,300);
      JSONObject item=new JSONObject()
          .put("id",id)
          .put("key","tube:"+id)
          .put("kind","TUBE")
          .put("title",cleaned)
          .put("image","https://i.ytimg.com/vi/"+id+"/hqdefault.jpg")
          .put("position",position)
          .put("duration",Math.max(0,duration))
          .put("updated",System.currentTimeMillis())
          .put("completed",duration>0 && position/duration>=0.95);
      JSONArray result=new JSONArray().put(item);
      JSONArray current=read(context);
      // The new item goes first, then older entries in their stored order, skipping any with the
      // same id, until the list holds 40 items.
      for (int index=0; index<current.length() && result.length()<40; index++) {
        JSONObject existing=current.optJSONObject(index);
        if (existing!=null && !id.equals(existing.optString("id"))) result.put(existing);
      }
      SharedPreferences preferences=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
      preferences.edit().putString("items",result.toString()).apply();
    } catch (Exception ignored) {
    }
  }
}
