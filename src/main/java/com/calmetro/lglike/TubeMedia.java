/*
 * Turns a JSON description of one video into a pair of stream URLs plus headers, title, height,
 * duration and a live flag. parse checks the id and picks the first entries carrying a video codec
 * and an audio codec. It then passes each URL through mediaUrl and each header through header
 * before building the immutable result. Rejected input always surfaces as an exception rather than
 * as a partial object.
 */
package com.calmetro.lglike;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class TubeMedia {
  final String id;
  final String title;
  final String video;
  final String audio;
  final String userAgent;
  final String referer;
  final int height;
  final long durationMs;
  final boolean live;

  private TubeMedia(String id,String title,String video,String audio,String userAgent,
      String referer,int height,long durationMs,boolean live) {
    this.id=id;
    this.title=title;
    this.video=video;
    this.audio=audio;
    this.userAgent=userAgent;
    this.referer=referer;
    this.height=height;
    this.durationMs=durationMs;
    this.live=live;
  }

  static boolean validId(String value) {
    // Exactly eleven characters drawn from letters, digits, underscore and hyphen.
    return value!=null && value.matches("[a-zA-Z0-9_-]{11}");
  }

  static String mediaUrl(String value) throws Exception {
    URI uri=new URI(value);
    String host=uri.getHost();
    // Only https on the default port or 443, with no user info, to googlevideo.com or one of its
    // subdomains passes; anything else throws.
    if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo()!=null
        || (uri.getPort()!=-1 && uri.getPort()!=443)
        || host==null || (!host.equals("googlevideo.com") && !host.endsWith(".googlevideo.com"))) {
      throw new Exception("unsafe-media");
    }
    return value;
  }

  private static String header(JSONObject format,JSONObject root,String name) {
    JSONObject headers=format.optJSONObject("http_headers");
    if (headers==null) headers=root.optJSONObject("http_headers");
    String value=headers==null?"":headers.optString(name,"");
    // Values that are too long or that contain line breaks are replaced by an empty string, so
    // they are never sent as header text.
    return value.length()>2048 || value.contains("\r") || value.contains("\n") ? "" : value;
  }

  static TubeMedia parse(String rawJson,String expectedId) throws Exception {
    JSONObject root=new JSONObject(rawJson);
    // Rejects an id that does not match and any document with entries, which describes a list
    // rather than one video.
    if (!validId(expectedId) || !expectedId.equals(root.optString("id")) || root.has("entries")) {
      throw new Exception("invalid-media");
    }
    JSONArray formats=root.optJSONArray("requested_formats");
    // Without requested_formats, the root itself is treated as a single format that may carry both
    // tracks.
    if (formats==null) formats=new JSONArray().put(root);
    JSONObject video=null;
    JSONObject audio=null;
    for (int index=0; index<formats.length(); index++) {
      JSONObject format=formats.getJSONObject(index);
      // A missing codec field counts as none, and the first match wins for each track.
      if (!format.optString("vcodec","none").equals("none") && video==null) video=format;
      if (!format.optString("acodec","none").equals("none") && audio==null) audio=format;
    }
    if (video==null || audio==null) throw new Exception("missing-tracks");
    String videoUrl=mediaUrl(video.getString("url"));
    String audioUrl=mediaUrl(audio.getString("url"));
    String title=root.optString("title","TUBE");
    if (title.length()>300) title=title.substring(0,300);
    // Audio is null when both tracks share one URL, meaning one combined stream. Duration in
    // seconds becomes milliseconds, so 12.5 gives 12500 and a negative value gives 0.
    return new TubeMedia(expectedId,title,videoUrl,videoUrl.equals(audioUrl)?null:audioUrl,
        header(video,root,"User-Agent"),header(video,root,"Referer"),video.optInt("height",0),
        Math.max(0,(long)(root.optDouble("duration",0)*1000)),root.optBoolean("is_live"));
  }
}
