/*
 * Two PlaybackActivity checks run under Robolectric. The first drives a film whose first source is
 * missing through the native player page: it reads each status update the app sends, switches to
 * the second source, pauses, and answers Back as the page would. It then checks that the
 * activity's result and the pending PlaybackJournal checkpoint agree. The second checks which URLs
 * the page's WebViewClient serves from the app bundle and which it answers with an empty text
 * response.
 */
package com.calmetro.lglike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
  /**
   * Two sources are given: a local file that does not exist and an https URL with dur=600. The
   * progress extras name the scope films and the item key film:1.
   */
  private ActivityController<PlaybackActivity> start() {
    Intent intent=new Intent(RuntimeEnvironment.getApplication(),PlaybackActivity.class).putExtra("expiry",3_600_000L)
        .putExtra("sources","[\"file:///missing/film.mp4\",\"https://media.example/film.mp4?dur=600\"]")
        .putExtra("title","Film").putExtra("progressScope","films").putExtra("progressItem","{\"key\":\"film:1\"}");
    return Robolectric.buildActivity(PlaybackActivity.class,intent).setup();
  }

  private static String lastUpdate(List<String> scripts) throws Exception {
    // The scan runs from the newest script back. substring(22) drops the 22 characters of
    // "window.update&&update(" and the trailing ")", leaving the JSON whose status is returned.
    // The result is null when no update was sent.
    for (int i=scripts.size()-1; i>=0; i--) if (scripts.get(i).startsWith("window.update&&update(")) return new JSONObject(scripts.get(i).substring(22,scripts.get(i).length()-1)).getString("status");
    return null;
  }

  @Test public void retriesTheMissingSourcePlaysTheNextAndReturnsItsResult() throws Exception {
    ActivityController<PlaybackActivity> controller=start();
    PlaybackActivity activity=controller.get();
    WebView page=activity.overlay;
    // The test reports the page as finished itself before checking that init received the title.
    shadowOf(page).getWebViewClient().onPageFinished(page,"https://kdd.local/native-player.html");
    List<String> scripts=ShadowScriptWebView.scripts(page);
    assertTrue(scripts.stream().anyMatch(s->s.contains("init({\"title\":\"Film\"")));
    // After 25 seconds of looper time, playback must have moved to source index 1, the https
    // source.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    assertEquals(1,activity.source);
    assertEquals("KDD · Auto",lastUpdate(scripts));
    ((PlaybackActivity.Controls)shadowOf(page).getJavascriptInterface("NativePlayer")).command("pause","");
    assertEquals("EN PAUSE",lastUpdate(scripts));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
    // Back produces only this script; the page's reply is then played by sending the back command
    // through the bridge.
    assertEquals("menu?closeMenu():call('back')",scripts.get(scripts.size()-1));
    ((PlaybackActivity.Controls)shadowOf(page).getJavascriptInterface("NativePlayer")).command("back","");
    Intent result=shadowOf(activity).getResultIntent();
    assertTrue(activity.isFinishing());
    assertTrue(result.getLongExtra("position",0)>=5_000);
    // The expected duration of 600,000 is the second source's dur value of 600 times 1000.
    assertEquals(600_000,result.getLongExtra("duration",0));
    assertTrue(result.getLongExtra("watchSeconds",0)>=5);
    // Exactly one checkpoint must be pending, and its session, day, seconds and position must
    // equal the result's extras.
    JSONArray pending=new PlaybackJournal(activity).pending();
    assertEquals(1,pending.length());
    JSONObject checkpoint=pending.getJSONObject(0);
    assertEquals(result.getStringExtra("watchSession"),checkpoint.getString("session"));
    assertEquals(result.getStringExtra("watchDay"),checkpoint.getString("watchDay"));
    assertEquals(result.getLongExtra("watchSeconds",0),checkpoint.getLong("watchSeconds"));
    assertEquals(result.getLongExtra("position",0),checkpoint.getLong("position"));
  }

  @Test public void pageAssetsAreServedFromTheBundleOnly() throws Exception {
    PlaybackActivity activity=start().get();
    WebViewClient client=shadowOf(activity.overlay).getWebViewClient();
    WebResourceResponse page=client.shouldInterceptRequest(activity.overlay,KddStart.get("https://kdd.local/native-player.html"));
    assertEquals("text/html",page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(),"UTF-8").contains("function updateNotice("));
    assertEquals("image/png",client.shouldInterceptRequest(activity.overlay,KddStart.get("https://kdd.local/assets/kdd-logo.png")).getMimeType());
    // These are refused in turn: another host, the http scheme, and a path that climbs out with
    // "..". Each must get text/plain with no bytes.
    for (String refused:new String[]{"https://elsewhere.example/native-player.html","http://kdd.local/native-player.html","https://kdd.local/../apk-update-public.pem"}) {
      WebResourceResponse empty=client.shouldInterceptRequest(activity.overlay,KddStart.get(refused));
      assertEquals(refused,"text/plain",empty.getMimeType());
      assertEquals(0,empty.getData().available());
    }
  }
}
