/*
 * Calls helper classes directly rather than through their screens. It covers the TV preview, which
 * reports its states as scripts run in the WebView and is torn down at a deadline, and
 * generation-based cancelling in CatalogRequests. It also covers KddRecoveryProof, URL and
 * permission filtering for the tube pages, and the generated poster bitmap.
 */
package com.calmetro.lglike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.videolan.libvlc.util.VLCVideoLayout;

@RunWith(RobolectricTestRunner.class)
public class UncalledPartsTest {
  /**
   * Each recorded script's argument is taken as the JSON between the first '(' and the last
   * character. Its "state" is kept only when it differs from the previous one, so repeated
   * progress events count once.
   */
  private static List<String> states(WebView web) throws Exception {
    List<String> states=new ArrayList<>();
    for (String script:ShadowScriptWebView.scripts(web)) {
      String event=new JSONObject(script.substring(script.indexOf('(')+1,script.length()-1)).getString("state");
      if (states.isEmpty()||!states.get(states.size()-1).equals(event)) states.add(event);
    }
    return states;
  }

  @Test public void tvPreviewReportsItsLifeToThePageAndTearsDownAtTheDeadline() throws Exception {
    Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root=KddStart.previewRoot(activity);
    WebView web=(WebView)root.getChildAt(0);
    KddTvPreview preview=new KddTvPreview(activity,root,web);
    // In page units with a 960-wide viewport, scaled by 2 here: left 100 becomes 200 and height
    // 225 becomes 450. The width 900 becomes 1800, but 200+1800 would pass 1920, so the width is
    // cut to 1920-200.
    JSONObject rect=new JSONObject().put("left",100).put("top",50).put("width",900).put("height",225).put("viewport",960);
    // The first source is a file URL that does not exist, the second is https, and the deadline is
    // 40 s from now.
    preview.open(new JSONObject().put("previewId","tf1").put("rect",rect),
        new JSONArray().put("file:///missing/live.ts").put("https://media.example/live.ts"),SystemClock.elapsedRealtime()+40_000);
    // The video surface is added as the second child, above the WebView.
    VLCVideoLayout surface=(VLCVideoLayout)root.getChildAt(1);
    FrameLayout.LayoutParams layout=(FrameLayout.LayoutParams)surface.getLayoutParams();
    assertEquals(200,layout.leftMargin);
    assertEquals(1920-200,layout.width);
    assertEquals(450,layout.height);
    preview.bounds(rect.put("hidden",true));
    assertEquals(View.GONE,surface.getVisibility());
    // A viewport of 0 also keeps the surface hidden, even with hidden false.
    preview.bounds(rect.put("hidden",false).put("viewport",0));
    assertEquals(View.GONE,surface.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    // Expected: three connecting/error rounds, then connecting, playing and progress.
    assertEquals("[connecting, error, connecting, error, connecting, error, connecting, playing, progress]",states(web).toString());
    // 20 s more passes the 40 s deadline: the last state is expired and the surface is removed,
    // leaving only the WebView.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    List<String> states=states(web);
    assertEquals("expired",states.get(states.size()-1));
    assertEquals(1,root.getChildCount());
  }

  @Test public void catalogRequestsFailOldGenerationsAndDisconnect() throws Exception {
    CatalogRequests requests=new CatalogRequests();
    int generation=requests.generation();
    boolean[] disconnected={false};
    // A connection that never touches the network and only records that disconnect() was called.
    HttpURLConnection connection=new HttpURLConnection(new URL("https://catalogue.example/")) {
      @Override public void disconnect() { disconnected[0]=true; }
      @Override public boolean usingProxy() { return false; }
      @Override public void connect() {}
    };
    requests.track(connection,generation);
    requests.check(generation);
    // cancel() disconnects the tracked connection and makes checks of the old generation throw,
    // while the new generation still passes.
    requests.cancel();
    assertTrue(disconnected[0]);
    try { requests.check(generation);fail(); } catch (IOException expected) {}
    requests.check(requests.generation());
    requests.close();
    // After close() even the current generation fails its check.
    try { requests.check(requests.generation());fail(); } catch (IOException expected) {}
  }

  @Test public void recoveryProofHashesKnownIdentitiesOnly() throws Exception {
    byte[] identity={0x01,0x23,0x45,0x67,(byte)0x89,(byte)0xab,(byte)0xcd,(byte)0xef};
    assertEquals("59ca5c4d16038df17e27054c618eb46bde5c123ddd36dd93cd3798697402b515",KddRecoveryProof.derive("ANDROID_ID",identity));
    // A 7-byte ANDROID_ID, the SERIAL kind and a null WIDEVINE value each throw
    // IllegalArgumentException.
    for (Object[] bad:new Object[][]{{"ANDROID_ID",new byte[7]},{"SERIAL",identity},{"WIDEVINE",null}})
      try { KddRecoveryProof.derive((String)bad[0],(byte[])bad[1]);fail(); } catch (IllegalArgumentException expected) {}
  }

  @Test public void tubeUrlsAllowSearchAndFindIds() {
    assertTrue(TubeUrls.allowed("https://m.youtube.com/watch?v=dQw4w9WgXcQ"));
    // Refused: plain http, an unlisted subdomain, an explicit port, user info and text that is not
    // a URL.
    for (String refused:new String[]{"http://www.youtube.com/","https://evil.youtube.com/","https://www.youtube.com:8443/","https://a@www.youtube.com/","not a url"})
      assertFalse(refused,TubeUrls.allowed(refused));
    // Surrounding spaces are trimmed and a youtu.be link becomes a watch URL.
    assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ",TubeUrls.search(" https://youtu.be/dQw4w9WgXcQ "));
    // Free text becomes a results URL: a space is encoded as + and & as %26, with a fixed sp
    // parameter.
    assertEquals("https://www.youtube.com/results?search_query=chats+%26+chiens&sp=EgIQAQ%3D%3D",TubeUrls.search("chats & chiens"));
    // An empty query falls back to a search for "vidéos populaires".
    assertTrue(TubeUrls.search("").contains("vid%C3%A9os+populaires"));
    // With two v parameters the last one wins.
    assertEquals("bbbbbbbbbbb",TubeUrls.videoId("https://www.youtube.com/watch?v=aaaaaaaaaaa&v=bbbbbbbbbbb"));
    assertEquals("dQw4w9WgXcQ",TubeUrls.videoId("https://www.youtube.com/tv#/watch?v=dQw4w9WgXcQ&t=3"));
    assertEquals("dQw4w9WgXcQ",TubeUrls.videoId("https://www.youtube.com/shorts/dQw4w9WgXcQ"));
    assertNull(TubeUrls.videoId("https://www.youtube.com/watch?v=short"));
    // videoId does not read youtu.be links, though search() converts them.
    assertNull(TubeUrls.videoId("https://youtu.be/dQw4w9WgXcQ"));
    // Subdomains of doubleclick.net count as ad hosts; a name that merely ends in the same letters
    // does not.
    assertTrue(TubeUrls.adHost("stats.g.doubleclick.net"));
    assertFalse(TubeUrls.adHost("notdoubleclick.net"));
  }

  @Test public void tubePermissionsGrantOnlyProtectedMediaToYoutube() {
    String[] asked={PermissionRequest.RESOURCE_VIDEO_CAPTURE,PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID};
    // Only the protected-media id is granted and video capture is dropped; http, a port or the
    // music subdomain get nothing.
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID},TubePermissions.allowed(Uri.parse("https://www.youtube.com"),asked));
    for (String origin:new String[]{"http://www.youtube.com","https://www.youtube.com:8443","https://music.youtube.com"})
      assertEquals(origin,0,TubePermissions.allowed(Uri.parse(origin),asked).length);
    assertEquals(0,TubePermissions.allowed(Uri.parse("https://m.youtube.com"),new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}).length);
  }

  /**
   * NATIVE graphics mode makes the bitmap hold real drawn pixels, so getPixel can be checked.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void tubePosterDrawsTheLogoOnBlack() {
    Bitmap poster=TubePoster.create(RuntimeEnvironment.getApplication());
    assertEquals(1280,poster.getWidth());
    assertEquals(720,poster.getHeight());
    assertEquals(0xff000000,poster.getPixel(10,10));
    // The logo colour is at (640,342), while 185 px to the left is still black.
    assertEquals(0xffe2c776,poster.getPixel(640,342));
    assertEquals(0xff000000,poster.getPixel(640-185,342));
    boolean caption=false;
    // The caption counts as drawn if any pixel in the 80x22 area below the logo is not black.
    for (int x=600; x<680; x++) for (int y=450; y<472; y++) caption|=poster.getPixel(x,y)!=0xff000000;
    assertTrue(caption);
  }
}
