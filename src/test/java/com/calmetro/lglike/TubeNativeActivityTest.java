/*
 * Runs TubeNativeActivity under Robolectric against a yt-dlp style info document written to a
 * temporary folder, which the activity is pointed at through the kdd.tube.info property. until()
 * polls a condition while advancing the main looper. The first test checks that playback starts at
 * 1080p and that choosing another quality reopens the video no earlier than before. It also checks
 * that the history gets a cleaned title. The second test checks that each failure finishes the
 * activity with a fallback result carrying its reason.
 */
package com.calmetro.lglike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TubeNativeActivityTest {
  static final String ID="dQw4w9WgXcQ";
  private File folder;

  /** An info document as yt-dlp writes it: 720p, 1080p and 2160p video and one audio track. */
  static void document(File folder,String id) throws Exception {
    // The audio-only format: a vcodec of "none" marks a track without video.
    JSONArray formats=new JSONArray().put(new JSONObject().put("format_id","140").put("ext","m4a").put("vcodec","none").put("acodec","mp4a.40.2")
        .put("abr",128).put("protocol","https").put("url","https://rr1.googlevideo.com/videoplayback?itag=140&dur=300"));
    // One video-only format per height, with width height*16/9 (1080 gives 1920) and tbr equal to
    // the height, so bitrate rises with resolution.
    for (int height:new int[]{720,1080,2160}) formats.put(new JSONObject().put("format_id","v"+height).put("ext","mp4").put("vcodec","avc1").put("acodec","none")
        .put("height",height).put("width",height*16/9).put("tbr",height).put("protocol","https")
        .put("url","https://rr1.googlevideo.com/videoplayback?itag="+height+"&dur=300&height="+height));
    JSONObject info=new JSONObject().put("id",id).put("title","Concert au parc - YouTube").put("duration",300).put("is_live",false)
        .put("extractor","youtube").put("extractor_key","Youtube").put("webpage_url","https://www.youtube.com/watch?v="+id).put("formats",formats);
    // The file name is <id>.info.json, so an id with no such file in the folder has no document.
    Files.writeString(new File(folder,id+".info.json").toPath(),info.toString());
  }

  @Before public void documents() throws Exception {
    folder=Files.createTempDirectory("tube").toFile();
    document(folder,ID);
    // Set only after the document exists; @After clears it together with kdd.ytdlp, so a fake tool
    // set by one test does not reach the next.
    System.setProperty("kdd.tube.info",folder.getPath());
  }

  @After public void clear() { System.clearProperty("kdd.tube.info");System.clearProperty("kdd.ytdlp"); }

  static void until(BooleanSupplier done) throws Exception {
    // At most 300 rounds of 20 ms real sleep, which lets background threads run, plus 100 ms of
    // looper time: about 6 s real and 30 s simulated before the final assertion fails.
    for (int i=0; i<300&&!done.getAsBoolean(); i++) { Thread.sleep(20);shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
    assertTrue(done.getAsBoolean());
  }

  private static Activity start(String id) {
    return Robolectric.buildActivity(TubeNativeActivity.class,new Intent(RuntimeEnvironment.getApplication(),TubeNativeActivity.class).putExtra("videoId",id)).setup().get();
  }

  private static int playing(Activity activity) {
    MediaPlayer player=ReflectionHelpers.getField(activity,"player");
    // Gives 0 while there is no player or it is paused, so until() keeps waiting; otherwise it
    // gives the height of the video track in use.
    return player==null||!player.isPlaying()?0:player.getCurrentVideoTrack().height;
  }

  @Test public void playsTheChosenHeightAndReopensAtTheSamePlace() throws Exception {
    Activity activity=start(ID);
    TextView quality=ReflectionHelpers.getField(activity,"quality");
    until(()->playing(activity)==1080);
    assertEquals("Concert au parc - YouTube",((TextView)ReflectionHelpers.getField(activity,"title")).getText().toString());
    assertEquals("1080p ▾",quality.getText().toString());
    // Advances 12 s so the playback position has moved before the switch; `before` is the position
    // the reopened player must not fall behind.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    long before=ReflectionHelpers.<MediaPlayer>getField(activity,"player").getTime();
    quality.performClick();
    // Item 0 is expected to be 720p, the lowest of the three heights.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    until(()->playing(activity)==720);
    assertEquals("720p ▾",quality.getText().toString());
    assertTrue(ReflectionHelpers.<MediaPlayer>getField(activity,"player").getTime()>=before);
    JSONObject entry=TubeHistory.read(activity).getJSONObject(0);
    assertEquals(ID,entry.getString("id"));
    // The stored title has lost the " - YouTube" suffix that the document's title carries.
    assertEquals("Concert au parc",entry.getString("title"));
  }

  private static String reason(Activity activity) throws Exception {
    // Waits for finish(), then requires fallback=true in the result intent before reading the
    // reason.
    until(activity::isFinishing);
    Intent result=shadowOf(activity).getResultIntent();
    assertTrue(result.getBooleanExtra("fallback",false));
    return result.getStringExtra("reason");
  }

  @Test public void failuresEndInTheirFallbackReason() throws Exception {
    assertEquals("direct-unavailable",reason(start("aaaaaaaaaaa")));
    File tool=new File(folder,"yt-dlp");
    // A fake yt-dlp that prints an age-gate error on stderr and exits with status 1; the activity
    // is expected to map that text to "account-required".
    Files.writeString(tool.toPath(),"#!/bin/sh\necho \"ERROR: [youtube] $*: Sign in to confirm your age. This video may be inappropriate for some users.\" >&2\nexit 1\n");
    tool.setExecutable(true);
    System.setProperty("kdd.ytdlp",tool.getPath());
    assertEquals("account-required",reason(start(ID)));
  }
}
