/*
 * Finds the streams of one video through yt-dlp: the watch page, with the best video at or under
 * the chosen height plus the best audio, else the best single file at or under it, read as one
 * JSON document by TubeMedia.parse. A refusal that needs a signed-in account is reported as
 * account-required; cancel stops the running extraction.
 */
package com.calmetro.lglike;

import android.content.Context;

import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.util.UUID;

final class TubeExtractor {
  private final Context context;
  private final String process=UUID.randomUUID().toString();

  TubeExtractor(Context context) { this.context=context.getApplicationContext(); }

  TubeMedia extract(String videoId,int maxHeight) throws Exception {
    YoutubeDL tool=YoutubeDL.getInstance();
    tool.init(context);
    YoutubeDLRequest request=new YoutubeDLRequest("https://www.youtube.com/watch?v="+videoId);
    request.addOption("-f","bestvideo[height<="+maxHeight+"]+bestaudio/best[height<="+maxHeight+"]");
    request.addOption("--dump-single-json");
    try {
      return TubeMedia.parse(tool.execute(request,process).getOut(),videoId);
    } catch (Exception failure) {
      String message=String.valueOf(failure.getMessage());
      if (message.matches("(?is).*(sign in|login required|members-only|--cookies).*")) throw new Exception("account-required");
      throw failure;
    }
  }

  void cancel() { YoutubeDL.getInstance().destroyProcessById(process); }
}
