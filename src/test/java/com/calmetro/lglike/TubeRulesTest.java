/*
 * Robolectric unit tests for three rule sets: TubeMedia.parse on yt-dlp JSON, the list kept by
 * TubeHistory, and the stall check of TubeVideoWatchdog. Refusals are checked by the exception
 * message, which serves as the reason code.
 */
package com.calmetro.lglike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TubeRulesTest {
  /**
   * Both URLs are https on the default port, under a subdomain of googlevideo.com; each unsafe
   * variant below changes one of these points.
   */
  static final String ID="dQw4w9WgXcQ",VIDEO="https://rr1.googlevideo.com/v?itag=137",AUDIO="https://rr2.googlevideo.com/a?itag=140";

  private static JSONObject document() throws Exception {
    // A duration of 12.5 s is expected back as 12_500 ms.
    return new JSONObject().put("id",ID).put("title","Concert").put("duration",12.5).put("http_headers",new JSONObject().put("User-Agent","UA").put("Referer","https://www.youtube.com/"))
        .put("requested_formats",new JSONArray().put(new JSONObject().put("vcodec","avc1").put("acodec","none").put("height",1080).put("url",VIDEO))
            .put(new JSONObject().put("vcodec","none").put("acodec","mp4a").put("url",AUDIO)));
  }

  private static void refused(String reason,JSONObject document) {
    // fail() throws AssertionError, an Error, so catch (Exception) does not swallow it when parse
    // wrongly succeeds.
    try { TubeMedia.parse(document.toString(),ID);fail(reason); } catch (Exception e) { assertEquals(reason,e.getMessage()); }
  }

  @Test public void parseKeepsOneSafeVideoAndRefusesTheRest() throws Exception {
    TubeMedia media=TubeMedia.parse(document().toString(),ID);
    assertEquals(VIDEO,media.video);
    assertEquals(AUDIO,media.audio);
    assertEquals(12_500,media.durationMs);
    assertEquals("UA",media.userAgent);
    // A single top-level format carrying both codecs is accepted, with audio left null.
    JSONObject combined=document();combined.remove("requested_formats");combined.put("vcodec","avc1").put("acodec","mp4a").put("url",VIDEO);
    assertNull(TubeMedia.parse(combined.toString(),ID).audio);
    // A CR LF in the User-Agent blanks that header instead of refusing the document.
    JSONObject unsafe=document();unsafe.getJSONObject("http_headers").put("User-Agent","UA\r\nX-Injected: 1");
    assertEquals("",TubeMedia.parse(unsafe.toString(),ID).userAgent);
    try { TubeMedia.parse(document().toString(),"aaaaaaaaaaa");fail(); } catch (Exception e) { assertEquals("invalid-media",e.getMessage()); }
    // A document with an entries array, even an empty one, is refused as invalid-media.
    refused("invalid-media",document().put("entries",new JSONArray()));
    // Removing index 1 drops the audio-only format, leaving video without sound.
    JSONObject silent=document();silent.getJSONArray("requested_formats").remove(1);
    refused("missing-tracks",silent);
    // Plain http, a look-alike host, a user-info part and a non-default port are each refused.
    for (String url:new String[]{"http://rr1.googlevideo.com/v","https://googlevideo.com.evil.example/v","https://user@rr1.googlevideo.com/v","https://rr1.googlevideo.com:8443/v"}) {
      JSONObject other=document();other.getJSONArray("requested_formats").getJSONObject(0).put("url",url);
      refused("unsafe-media",other);
    }
  }

  @Test public void historyKeepsFortyNewestWithoutRepeatsAndCleansTitles() throws Exception {
    Application app=RuntimeEnvironment.getApplication();
    for (int i=0; i<45; i++) TubeHistory.record(app,String.format("video%06d",i),"Vidéo "+i+" - YouTube",10,100);
    // Re-recording video000044 moves it to the front without a duplicate, and position 99 of 100
    // marks it completed.
    TubeHistory.record(app,"video000044","  Encore - YouTube",99,100);
    // The assertions below show that neither this record (position 1.5) nor the next (NaN
    // duration) is stored: the list still starts at video000044 and ends at video000005.
    TubeHistory.record(app,"video000050","YouTube",1.5,100);
    TubeHistory.record(app,"video000051","YouTube",3,Double.NaN);
    JSONArray items=TubeHistory.read(app);
    assertEquals(40,items.length());
    assertEquals("video000044",items.getJSONObject(0).getString("id"));
    assertEquals("Encore",items.getJSONObject(0).getString("title"));
    assertTrue(items.getJSONObject(0).getBoolean("completed"));
    assertEquals("video000043",items.getJSONObject(1).getString("id"));
    assertEquals("video000005",items.getJSONObject(39).getString("id"));
    // With duration 0 and position 3 the record is kept, and a title that is only "YouTube"
    // becomes "Vidéo TUBE".
    TubeHistory.record(app,"video000052","YouTube",3,0);
    assertEquals("Vidéo TUBE",TubeHistory.read(app).getJSONObject(0).getString("title"));
  }

  @Test public void watchdogReportsFramesStoppedWhileAudioRunsFor7000() {
    TubeVideoWatchdog watchdog=new TubeVideoWatchdog();
    // The second argument stays at 100 while the third advances, which the test name reads as
    // frames stopped while audio runs.
    assertFalse(watchdog.stalled(0,100,1_000,true));
    assertFalse(watchdog.stalled(1_000,100,2_000,true));
    assertFalse(watchdog.stalled(7_999,100,3_000,true));
    // The first true comes at 8_000, 7_000 after the 1_000 sample; 7_999 is one short.
    assertTrue(watchdog.stalled(8_000,100,4_000,true));
    // After reporting once it gives false again, and at 20_000 with the third argument unchanged
    // it stays false.
    assertFalse(watchdog.stalled(9_000,100,5_000,true));
    assertFalse(watchdog.stalled(20_000,100,5_000,true));
    watchdog.reset();
    // With the last argument false, no stall is reported even after 9_000.
    assertFalse(watchdog.stalled(0,100,1_000,false));
    assertFalse(watchdog.stalled(9_000,100,2_000,false));
  }
}
