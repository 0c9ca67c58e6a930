/*
 * Checks the playback rules apart from any activity: the retry plan and stall detection of
 * KddPlaybackRecovery, how KddWatchClock counts watched time, KddNetworkMonitor reporting only
 * changes in connectivity, PlaybackJournal acknowledgement and clearing, and how KddSupportReport
 * trims and filters its events. Each test builds its own object and feeds it explicit times, so no
 * looper time is needed except for the network monitor.
 */
package com.calmetro.lglike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
  private final Application app=RuntimeEnvironment.getApplication();

  /**
   * Each failure is followed by opened(now), as a reopened player would report. The outcome is
   * written as source, decoder and delay; for example "0 cpu 5000" is source 0 on the software
   * decoder after 5000. It is "none" when no retry is given.
   */
  private static String retry(KddPlaybackRecovery recovery,KddPlaybackRecovery.Reason reason,long now) {
    KddPlaybackRecovery.Retry retry=recovery.fail(reason);
    recovery.opened(now);
    return retry==null?"none":retry.source+(retry.software?" cpu ":" auto ")+retry.delayMs;
  }

  @Test public void recoveryWalksDecodersThenSourcesUntilExhausted() {
    KddPlaybackRecovery recovery=new KddPlaybackRecovery(2);
    recovery.opened(0);
    List<String> steps=new ArrayList<>();
    for (int i=0; i<6; i++) steps.add(retry(recovery,KddPlaybackRecovery.Reason.ERROR,0));
    // With two sources, source 0 gets two tries, then source 1 gets three with growing delays, and
    // the sixth failure gets no retry.
    assertEquals("[0 auto 3000, 0 cpu 5000, 1 auto 10000, 1 auto 20000, 1 cpu 30000, none]",steps.toString());
    assertTrue(recovery.exhausted());
    recovery.manual(false,0);
    // After manual(false,0) the plan restarts on source 1 with the shortest delay.
    assertEquals("1 auto 3000",retry(recovery,KddPlaybackRecovery.Reason.ERROR,0));
  }

  @Test public void videoStallSwitchesToCpuAtOnceAndLiveWrapsAround() {
    KddPlaybackRecovery recovery=new KddPlaybackRecovery(2);
    recovery.opened(0);
    // A video stall goes straight to the software decoder on the first failure.
    assertEquals("0 cpu 3000",retry(recovery,KddPlaybackRecovery.Reason.VIDEO_STALLED,0));
    KddPlaybackRecovery live=new KddPlaybackRecovery(2,true);
    live.opened(0);
    for (int i=0; i<5; i++) retry(live,KddPlaybackRecovery.Reason.LIVE_ENDED,0);
    // With the live flag, the sixth LIVE_ENDED failure wraps back to source 0 with the 30000
    // delay, and the plan is never exhausted.
    assertEquals("0 auto 30000",retry(live,KddPlaybackRecovery.Reason.LIVE_ENDED,0));
    assertFalse(live.exhausted());
  }

  @Test public void observeReportsStartupAndStallsAndSmoothPlayResetsFailures() {
    KddPlaybackRecovery recovery=new KddPlaybackRecovery(1);
    recovery.opened(0);
    assertNull(recovery.observe(24_999,-1,-1,-1,true,true));
    // Opened at 0 with no position, 24,999 is still quiet and 25,000 reports STARTUP.
    assertEquals(KddPlaybackRecovery.Reason.STARTUP,recovery.observe(25_000,-1,-1,-1,true,true));
    assertEquals("0 auto 3000",retry(recovery,KddPlaybackRecovery.Reason.STARTUP,30_000));
    recovery.playing(30_000);
    long now=30_000;
    // With the position advancing 1000 per second from 30,000 to 62,000, nothing is reported, and
    // the next error starts the plan over at "0 auto 3000".
    for (long position=0; now<=62_000; now+=1_000,position+=1_000) assertNull(recovery.observe(now,position,position/40,position,true,true));
    assertEquals("0 auto 3000",retry(recovery,KddPlaybackRecovery.Reason.ERROR,now));
    recovery.playing(now);
    assertNull(recovery.observe(now,1_000,10,10,true,true));
    // The position held at 1000 for 18,000 reports STALLED.
    assertEquals(KddPlaybackRecovery.Reason.STALLED,recovery.observe(now+18_000,1_000,10,10,true,true));
    recovery.opened(0);recovery.playing(0);
    // Here the third value stops at 4000 while the other two keep growing, and VIDEO_STALLED comes
    // at 34,000, 30,000 after it stopped.
    for (long t=1_000; t<=34_000; t+=1_000) { KddPlaybackRecovery.Reason reason=recovery.observe(t,t,Math.min(t,4_000),t,true,true);if (t<34_000) assertNull(reason);else assertEquals(KddPlaybackRecovery.Reason.VIDEO_STALLED,reason); }
  }

  @Test public void watchClockCountsPlayedGapsOnly() {
    KddWatchClock clock=new KddWatchClock();
    clock.sample(1_000,0,-1,true);
    // The position advancing 1000 over 1000 adds 1000. In the next sample the 4-second jump from
    // 2000 to 6000 adds nothing, and a sample with false adds nothing either.
    assertEquals(1_000,clock.sample(2_000,1_000,-1,true));
    assertEquals(1_000,clock.sample(6_000,5_000,-1,true));
    assertEquals(1_000,clock.sample(7_000,6_000,-1,false));
    assertEquals(2_000,clock.sample(8_000,7_000,30,true));
    // With a third value present, a sample counts only when that value changes: 30 again adds
    // nothing, while 55 adds 1000.
    assertEquals(2_000,clock.sample(9_000,8_000,30,true));
    assertEquals(3_000,clock.sample(10_000,9_000,55,true));
    clock.interrupted();
    // The first sample after interrupted() adds nothing, even though its third value moved to 80.
    assertEquals(3_000,clock.sample(11_000,10_000,80,true));
  }

  @Test public void networkMonitorReportsOnlyFlips() {
    ConnectivityManager manager=(ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    List<Boolean> heard=new ArrayList<>();
    KddNetworkMonitor monitor=new KddNetworkMonitor(app,heard::add);
    Network network=manager.getActiveNetwork();
    android.net.NetworkInfo info=manager.getActiveNetworkInfo();
    ConnectivityManager.NetworkCallback callback=shadowOf(manager).getNetworkCallbacks().iterator().next();
    callback.onAvailable(network);
    shadowOf(manager).setActiveNetworkInfo(null);
    callback.onLost(network);callback.onLost(network);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(monitor.connected());
    shadowOf(manager).setActiveNetworkInfo(info);
    callback.onAvailable(network);
    shadowOf(Looper.getMainLooper()).idle();
    // onAvailable while already connected and the repeated onLost each report nothing, so only the
    // two changes are heard. The test idles the main looper before each check.
    assertEquals("[false, true]",heard.toString());
    monitor.close();
    // close() must unregister the monitor's callback.
    assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
  }

  @Test public void journalAcknowledgesByRevisionAndClearsByScope() throws Exception {
    PlaybackJournal journal=new PlaybackJournal(app);
    JSONObject item=new JSONObject().put("key","film:1");
    journal.save("a","films",item,1_000,9_000,false,true,61_000,"2026-12-16");
    journal.save("b","series",item,2_000,9_000,false,true,0,"2026-12-16");
    journal.save("c","films",new JSONObject(),1_000,9_000,false,true,0,"2026-12-16");
    JSONArray pending=journal.pending();
    // Session c, saved with an empty item, is not among the pending entries.
    assertEquals(2,pending.length());
    journal.save("a","films",item,3_000,9_000,false,true,62_000,"2026-12-16");
    journal.acknowledge(pending);
    pending=journal.pending();
    // Acknowledging the earlier snapshot clears b but keeps a, because a was saved again
    // afterwards. a now shows position 3000 and 62 watch seconds from the 62,000 it was saved
    // with.
    assertEquals(1,pending.length());
    assertEquals(3_000,pending.getJSONObject(0).getLong("position"));
    assertEquals(62,pending.getJSONObject(0).getLong("watchSeconds"));
    journal.save("d","series",item,0,0,false,true,0,"2026-12-16");
    journal.clear("films");
    // Clearing the films scope leaves only the series session d.
    assertEquals("d",journal.pending().getJSONObject(0).getString("session"));
  }

  @Test public void supportReportKeepsTheNewestEventsAndSafeKeepsOnlyCheckedFields() throws Exception {
    for (int i=0; i<70; i++) KddSupportReport.record(app,i==69?"RETRY":"PLAYING");
    KddSupportReport.record(app,"UNKNOWN");
    JSONArray events=KddSupportReport.info(app).getJSONArray("events");
    assertEquals(64,events.length());
    // Of 71 records only the newest 64 are kept, and the last kept is the RETRY recorded 70th, so
    // the UNKNOWN record is not among them.
    assertEquals("RETRY",events.getJSONObject(63).getString("code"));
    JSONObject report=new JSONObject().put("events",new JSONArray()
        .put(new JSONObject().put("code","HTTP_SERVER").put("at","2026-12-16T10:00:00Z").put("status",503).put("url","https://secret.example"))
        .put(new JSONObject().put("code","SECRET").put("at","2026-12-16T10:00:01Z"))
        .put(new JSONObject().put("code","NETWORK").put("at","<script>").put("status",42)).put("PLAYING"));
    JSONObject safe=KddSupportReport.safe(app,report,"aa:bb:cc:dd:ee:ff");
    assertEquals("AA:BB:CC:DD:EE:FF",safe.getString("codeKdd"));
    // Only HTTP_SERVER keeps its status; its URL is dropped. The unknown code SECRET and the bare
    // string are dropped, and NETWORK loses its status 42 and gets an empty at in place of its
    // invalid one.
    assertEquals("[{\"at\":\"2026-12-16T10:00:00Z\",\"code\":\"HTTP_SERVER\",\"status\":503},{\"at\":\"\",\"code\":\"NETWORK\"}]",safe.getJSONArray("events").toString());
    // A well-formed code comes back in capitals, while an unusable code gives the text non
    // disponible.
    assertEquals("non disponible",KddSupportReport.safe(app,report,"nope").getString("codeKdd"));
  }
}
