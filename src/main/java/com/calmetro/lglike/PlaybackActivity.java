/*
 * Runs one time-limited playback session. A LibVLC player draws into a full-screen video layout,
 * and a transparent WebView on top of it shows the controls and calls back through the
 * NativePlayer bridge. Launch extras supply the source URLs, labels, expiry, resume position and
 * progress scope. A one-second tick inspects playback, saves journal checkpoints, pushes state to
 * the page and polls for update notices, while KddPlaybackRecovery picks the source and decoder
 * for each retry. Every player is tagged with a generation number so that late events and delayed
 * retries belonging to a released player are ignored.
 */
package com.calmetro.lglike;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class PlaybackActivity extends Activity {
  final Handler timer=new Handler(Looper.getMainLooper());
  final KddWatchClock watchClock=new KddWatchClock();
  /**
   * Computed once when the activity is built and reused in every checkpoint and in the result, so
   * a session that runs past midnight keeps its starting day.
   */
  final String watchDay=new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format(new Date());
  LibVLC engine;MediaPlayer player;VLCVideoLayout surface;WebView overlay;JSONArray sources,sourceLabels;
  /**
   * resumeProtectUntil is a now() deadline after a seek; until it passes, player times far from
   * resume are not trusted. software is the decoder in use, while softwareOnly is the user's
   * choice that retries and source switches fall back to.
   */
  JSONObject labels;long expiry,resume,lastPosition,lastDuration,lastCheckpoint,resumeProtectUntil,updatePolled;boolean live,userPaused,software,softwareOnly,started,ended,hasProgress,resumePending,updatePolling;int source,zapDirection,episodeDirection,generation;String audio;Integer selectedSubtitle,selectedAudio;boolean subtitleRestored,audioRestored;
  String progressSession,progressScope;JSONObject progressItem;PlaybackJournal journal;TextView status;
  /**
   * closing is set in finish or onDestroy and is never cleared, which turns later ticks, commands,
   * events and retries into no-ops.
   */
  KddNetworkMonitor network;KddPlaybackRecovery recovery;Runnable retryTask;long lastLog;boolean networkInterrupted,awaitingResume;boolean closing;
  /**
   * One background thread runs the update status and download calls so they stay off the main
   * thread.
   */
  final ExecutorService updateWorker=Executors.newSingleThreadExecutor();

  /**
   * Returns the fallback whenever the labels extra was missing or failed to parse.
   */
  String label(String key,String fallback){return labels==null?fallback:labels.optString(key,fallback);}

  @Override public void onCreate(Bundle saved){
    // expiry uses the same elapsedRealtime clock as now(); a missing extra defaults to 0, so the
    // activity closes at once.
    super.onCreate(saved);KddDeviceLayout.apply(this);expiry=getIntent().getLongExtra("expiry",0);if(expiry<=now()){finish();return;}
    // sources must parse as a non-empty JSON array; any parse failure or an empty list ends the
    // activity before anything is built.
    try{sources=new JSONArray(getIntent().getStringExtra("sources"));if(sources.length()==0){finish();return;}}catch(Exception ignored){finish();return;}
    try{sourceLabels=new JSONArray(getIntent().getStringExtra("sourceLabels"));}catch(Exception ignored){sourceLabels=new JSONArray();}
    try{labels=new JSONObject(getIntent().getStringExtra("labels"));}catch(Exception ignored){}
    // resume is clamped so it is never negative. Live streams start with lastPosition at 0 because
    // they never seek back.
    live=getIntent().getBooleanExtra("live",false);resume=Math.max(0,getIntent().getLongExtra("resume",0));lastPosition=live?0:resume;audio=getIntent().getStringExtra("audio");
    // A new random session id is made for each activity instance; it goes with every journal save
    // and is returned as watchSession.
    journal=new PlaybackJournal(this);progressSession=UUID.randomUUID().toString();progressScope=getIntent().getStringExtra("progressScope");
    try{progressItem=new JSONObject(getIntent().getStringExtra("progressItem"));}catch(Exception ignored){}
    recovery=new KddPlaybackRecovery(sources.length(),live);recovery.automaticSources(getIntent().getBooleanExtra("automaticSources",true));
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    FrameLayout root=new FrameLayout(this);root.setBackgroundColor(0xff000000);
    surface=new VLCVideoLayout(this);root.addView(surface,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    status=new TextView(this);
    // The transparent background keeps the video below visible. File and content access are off,
    // so page resources come only through the interceptor.
    overlay=new WebView(this);overlay.setBackgroundColor(Color.TRANSPARENT);overlay.getSettings().setJavaScriptEnabled(true);overlay.getSettings().setAllowFileAccess(false);overlay.getSettings().setAllowContentAccess(false);
    // Controls is exposed to page script as NativePlayer. Its calls arrive off the UI thread, and
    // command moves them onto it.
    overlay.addJavascriptInterface(new Controls(),"NativePlayer");overlay.setWebViewClient(new WebViewClient(){
      // Serves the player UI from bundled assets under a virtual https host; anything else gets an empty response.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){try{if(!"https".equals(request.getUrl().getScheme())||!"kdd.local".equals(request.getUrl().getHost()))throw new Exception();String path=request.getUrl().getPath();if(path==null||path.contains(".."))throw new Exception();String type=path.endsWith(".js")?"application/javascript":path.endsWith(".css")?"text/css":path.endsWith(".png")?"image/png":path.endsWith(".woff2")?"font/woff2":"text/html";return new WebResourceResponse(type,"UTF-8",getAssets().open("web"+path));}catch(Exception ignored){return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));}}
      // Returning true blocks every navigation, so the player page stays loaded.
      @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
      // Once the page has loaded, the boot JSON is passed to init and the kdd-mobile class is set
      // on non-TV devices. publishState then sends the first state. screenFit is added only when
      // its extra parses.
      @Override public void onPageFinished(WebView view,String url){try{JSONObject boot=new JSONObject().put("title",getIntent().getStringExtra("title")).put("live",live).put("labels",labels).put("isEpisode",getIntent().getBooleanExtra("isEpisode",false)).put("previousEpisode",getIntent().getStringExtra("previousEpisode")).put("nextEpisode",getIntent().getStringExtra("nextEpisode"));try{boot.put("screenFit",new JSONObject(getIntent().getStringExtra("screenFit")));}catch(Exception ignored){}view.evaluateJavascript("document.documentElement.classList.toggle('kdd-mobile',"+!KddDeviceLayout.isTv(PlaybackActivity.this)+");init("+boot+")",null);publishState();}catch(Exception ignored){}}
    });
    // The interceptor maps this URL to assets/web/native-player.html.
    root.addView(overlay,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));setContentView(root);overlay.loadUrl("https://kdd.local/native-player.html");overlay.requestFocus();
    ArrayList<String> options=new ArrayList<>(Arrays.asList("--network-caching=2500","--file-caching=1500","--audio-time-stretch","--no-video-title-show","--quiet"));
    // The engine must exist before open() builds a MediaPlayer from it, and the tick starts only
    // after the first open.
    engine=new LibVLC(this,options);network=new KddNetworkMonitor(this,this::networkChanged);open();timer.post(tick);
  }

  /**
   * Builds a fresh player for sources[source]. It does nothing when closing, when paused by the
   * user or after expiry; when offline it hands off to networkChanged. Any pending retry and old
   * player are dropped first, which bumps generation. The new value is captured as current so the
   * listener ignores events from earlier players.
   */
  void open(){
    if(closing)return;
    if(userPaused)return;if(network!=null&&!network.connected()){networkChanged(false);return;}if(now()>=expiry){finish();return;}cancelRetry();releasePlayer();int current=generation;ended=false;started=false;
    // The resume seek is only flagged here, for non-live media with a positive position. It is
    // performed later by tryResume, once the stream plays and is seekable.
    subtitleRestored=false;audioRestored=false;resumePending=!live&&resume>0;recovery.opened(now());status.setText(label("connecting","Connexion…"));show();
    try{
      player=new MediaPlayer(engine);player.attachViews(surface,null,true,false);
      player.setEventListener(event->{
    if(closing||generation!=current||player==null)return;
    switch(event.type){
      // Each Playing event re-runs the resume seek and the track restore, because every retry
      // builds a new player. If the user paused while the player was connecting, playback is
      // paused again at once.
      case MediaPlayer.Event.Playing:started=true;hasProgress=true;recovery.playing(now());KddSupportReport.record(this,"PLAYING");if(userPaused){if(player.isPlaying())player.pause();}else status.setText("KDD · "+(software?label("software","CPU"):"Auto"));tryResume();restoreTracks();publishState();break;
      // On a live stream an end is treated as a failure and triggers a reconnect. On other media
      // lastPosition is pinned to the duration before the forced checkpoint: with a length of
      // 3600000 ms, 3600000 is saved.
      case MediaPlayer.Event.EndReached:if(live){recover(KddPlaybackRecovery.Reason.LIVE_ENDED);}else{ended=true;if(lastDuration>0)lastPosition=lastDuration;checkpoint(true);recovery.complete();status.setText(label("ended","Lecture terminée"));show();publishState();}break;
      case MediaPlayer.Event.EncounteredError:recover(KddPlaybackRecovery.Reason.ERROR);break;
      // The seek is retried on these events because setTime can fail before the stream reports
      // that it is seekable.
      case MediaPlayer.Event.TimeChanged:case MediaPlayer.Event.SeekableChanged:tryResume();break;
      case MediaPlayer.Event.ESAdded:restoreTracks();break;
    }
      });
      Media media=new Media(engine,Uri.parse(sources.getString(source)));
      // The Media is released in finally right after setMedia, so it is freed even if an option
      // call throws. Hardware decoding is on unless software is set, and the audio language
      // defaults to fr.
      try{media.setHWDecoderEnabled(!software,false);media.addOption(":network-caching=2500");media.addOption(":http-user-agent=KDD-Player/2.1");media.addOption(":audio-language="+(audio==null?"fr":audio));player.setMedia(media);}finally{media.release();}
      player.play();
    }catch(Exception error){recover(KddPlaybackRecovery.Reason.ERROR);}
  }

  /**
   * Called from the tick only while a player exists.
   */
  void inspectPlayback(){
    try{
      tryResume();
      // A reported time is accepted only after start with no resume pending, and only once the
      // protection window has passed or the time is within 3 s of resume. Example: after a seek to
      // 600000, a report of 0 at 2 s is rejected, while 601500 is kept.
      long position=player.getTime(),total=player.getLength();if(started&&!resumePending&&position>=0&&(now()>=resumeProtectUntil||Math.abs(position-resume)<3000))lastPosition=position;if(total>0)lastDuration=total;
      IMedia.VideoTrack video=player.getCurrentVideoTrack();boolean audioTrack=player.getAudioTrack()>=0;IMedia media=player.getMedia();long displayed=-1,decodedAudio=-1;
      // The stats stay at -1 when unavailable, and the media obtained from the player is released
      // after reading.
      try{IMedia.Stats stats=media==null?null:media.getStats();if(stats!=null){displayed=stats.displayedPictures;decodedAudio=stats.decodedAudio;}}finally{if(media!=null)media.release();}
      // Watched time grows only while playback is active and not paused by the user or ended.
      watchClock.sample(now(),position,displayed,!userPaused&&!ended&&started&&player.isPlaying());
      // The diagnostic log line is throttled to one every 10 s.
      if(now()-lastLog>=10000){lastLog=now();Log.i("KddPlayback","playing="+player.isPlaying()+" pausedByUser="+userPaused+" timeMs="+position+" video="+(video==null?"none":video.width+"x"+video.height+"/"+video.codec)+" software="+software+" displayed="+displayed+" decodedAudio="+decodedAudio);}
      // A non-null reason from recovery.observe starts the same recovery path as a player error.
      KddPlaybackRecovery.Reason reason=recovery.observe(now(),position,displayed,decodedAudio,video!=null,audioTrack);if(reason!=null)recover(reason);
    }catch(IllegalStateException ignored){recover(KddPlaybackRecovery.Reason.ERROR);}
  }

  /**
   * Non-forced saves are limited to one every 5 s. Nothing is saved until playback has started at
   * least once.
   */
  void checkpoint(boolean force){
    if(journal==null||!hasProgress)return;if(!force&&now()-lastCheckpoint<5000)return;
    // Reads the live time only when it can be trusted; otherwise the last known values are saved,
    // such as the position kept across a network loss.
    if(player!=null&&started&&!ended&&!resumePending){
      try{long position=player.getTime(),total=player.getLength();if(position>=0&&(now()>=resumeProtectUntil||Math.abs(position-resume)<3000))lastPosition=position;if(total>0)lastDuration=total;}catch(IllegalStateException ignored){}
    }
    // A failed save is only logged. lastCheckpoint is left unchanged, so the next tick tries
    // again.
    try{journal.save(progressSession,progressScope,progressItem,lastPosition,lastDuration,ended,force,watchClock.watchedMs(),watchDay);lastCheckpoint=now();}catch(Exception error){Log.w("KddPlayback","Unable to save playback checkpoint");}
  }

  void tryResume(){
    if(player==null||!started||!resumePending||userPaused||!player.isSeekable())return;
    // A non-negative setTime result counts as success, which clears the pending flag and opens an
    // 8 s protection window. On failure the flag stays set for the next event or tick.
    if(player.setTime(resume)>=0){resumePending=false;lastPosition=resume;resumeProtectUntil=now()+8000;recovery.seek(now());}
  }

  /**
   * A linear search by id; a null array counts as having no tracks.
   */
  static boolean hasTrack(MediaPlayer.TrackDescription[] tracks,int id){
    if(tracks!=null)for(MediaPlayer.TrackDescription track:tracks)if(track.id==id)return true;
    return false;
  }

  /**
   * Re-applies the user's audio and subtitle choices to a new player. Each restored flag is set
   * only when the setter returns true, so later ESAdded events retry until the track appears.
   * Subtitle id -1 is applied without a lookup.
   */
  void restoreTracks(){
    if(player==null||!started)return;
    if(!audioRestored&&selectedAudio!=null&&hasTrack(player.getAudioTracks(),selectedAudio))audioRestored=player.setAudioTrack(selectedAudio);
    if(!subtitleRestored&&selectedSubtitle!=null&&(selectedSubtitle==-1||hasTrack(player.getSpuTracks(),selectedSubtitle)))subtitleRestored=player.setSpuTrack(selectedSubtitle);
  }

  /**
   * Both directions act only once per outage through networkInterrupted. Reconnecting does not
   * restart playback; it sets awaitingResume and waits for the user, whose retry clears both
   * flags.
   */
  void networkChanged(boolean connected){
    if(closing||ended)return;
    // The forced checkpoint runs before the release so the saved position still reflects the last
    // reading, and resume keeps it for the next open.
    if(!connected){if(networkInterrupted)return;networkInterrupted=true;awaitingResume=false;checkpoint(true);resume=live?0:lastPosition;cancelRetry();releasePlayer();status.setText(label("offline","Connexion réseau perdue. La position de lecture est conservée."));KddSupportReport.record(this,"OFFLINE");}
    else{if(!networkInterrupted)return;awaitingResume=true;status.setText(label("online","Connexion rétablie. Choisissez Reprendre la lecture."));KddSupportReport.record(this,"ONLINE");}
    show();publishState();
  }

  void recover(KddPlaybackRecovery.Reason reason){
    // A failure while offline becomes a network pause instead of a retry.
    if(network!=null&&!network.connected()){networkChanged(false);return;}
    // The report is recorded before the guards below, so failures that are then ignored are still
    // counted.
    KddSupportReport.record(this,reason==KddPlaybackRecovery.Reason.STARTUP?"NETWORK":"PLAYBACK");
    if(closing||userPaused||ended)return;if(now()>=expiry){finish();return;}
    // A null retry schedules nothing. Only when recovery reports it is exhausted does the activity
    // stop and show the failure message.
    KddPlaybackRecovery.Retry retry=recovery.fail(reason);
    if(retry==null){if(recovery.exhausted()){
      checkpoint(true);cancelRetry();releasePlayer();status.setText(label("failed","Lecture impossible : aucune autre source disponible."));show();publishState();}
    return;}
    if(!live)resume=lastPosition;
    releasePlayer();source=retry.source;software=retry.software;status.setText(label("reconnecting","Connexion interrompue. Nouvelle tentative…"));Log.i("KddPlayback","recovery="+reason+" source="+source+" software="+software+" delayMs="+retry.delayMs);show();publishState();
    // The task captures generation after the release. Any later release, from a manual retry,
    // source choice or finish, turns it into a no-op.
    int current=generation;retryTask=()->{retryTask=null;if(closing||userPaused||generation!=current)return;if(now()>=expiry){finish();return;}open();};
    timer.postDelayed(retryTask,retry.delayMs);
  }
  void cancelRetry(){if(retryTask!=null)timer.removeCallbacks(retryTask);retryTask=null;}
  /**
   * generation increments even when no player exists. The listener is cleared first, and the
   * nested finally blocks make release run even if stop or detachViews throws.
   */
  void releasePlayer(){
    watchClock.interrupted();
    generation++;MediaPlayer old=player;player=null;
    if(old!=null){old.setEventListener(null);try{old.stop();}finally{try{old.detachViews();}finally{old.release();}}}
  }
  void show(){if(overlay!=null)overlay.evaluateJavascript("window.show&&show()",null);}

  /**
   * Commands come from page script. Parse errors such as a non-numeric value are swallowed, and
   * state is republished after every handled command.
   */
  class Controls{@JavascriptInterface public void command(String command,String value){runOnUiThread(()->{if(closing)return;try{switch(command){
    // seek is an offset from lastPosition and position is absolute; with lastPosition 120000, seek
    // -10000 targets 110000.
    case "pause":togglePause();break;case "seek":seekTo(lastPosition+Long.parseLong(value));break;case "position":seekTo(Long.parseLong(value));break;
    // A track id is stored only when the player accepts it, so restoreTracks can re-apply it after
    // a reopen.
    case "audio":tracks(true);break;case "subtitles":tracks(false);break;case "audioTrack":if(player!=null&&player.setAudioTrack(Integer.parseInt(value)))selectedAudio=Integer.parseInt(value);recovery.seek(now());break;case "subtitleTrack":if(player!=null&&player.setSpuTrack(Integer.parseInt(value)))selectedSubtitle=Integer.parseInt(value);break;
    case "decoder":setDecoder("cpu".equals(value));break;case "retry":manualRetry();break;case "sources":sourceChoices();break;case "source":selectSource(Integer.parseInt(value));break;
    // The download runs on the update worker and any error is dropped.
    case "updateDownload":updateWorker.execute(()->{try{ApkUpdater.get(PlaybackActivity.this).download();}catch(Exception ignored){}});break;
    case "updateDismiss":ApkUpdater.get(PlaybackActivity.this).dismissNotice();break;case "updateCancel":ApkUpdater.get(PlaybackActivity.this).cancel();break;
    // The episode direction is returned in the result for the caller to act on.
    case "previousEpisode":if(!getIntent().getStringExtra("previousEpisode").isEmpty()){episodeDirection=-1;finish();}break;
    case "nextEpisode":if(!getIntent().getStringExtra("nextEpisode").isEmpty()){episodeDirection=1;finish();}break;
    case "back":finish();break;
  }publishState();}catch(Exception ignored){}});}}

  /**
   * Allows one request in flight and at most one every 15 s. The result comes back on the UI
   * thread and reaches the page only if non-null and not closing.
   */
  void pollUpdateNotice(){
    if(updatePolling||now()-updatePolled<15000)return;updatePolling=true;updatePolled=now();
    updateWorker.execute(()->{JSONObject notice=null;try{notice=ApkUpdater.get(this).status();}catch(Exception ignored){}final JSONObject ready=notice;runOnUiThread(()->{updatePolling=false;if(!closing&&overlay!=null&&ready!=null)overlay.evaluateJavascript("window.updateNotice&&updateNotice("+ready+")",null);});});
  }
  void publishState(){
    if(overlay==null||status==null)return;
    // playRequested reflects intent, while playing also needs a live player that is actually
    // playing, as during reconnects.
    try{JSONObject state=new JSONObject().put("position",lastPosition).put("duration",lastDuration)
      .put("playing",!userPaused&&!ended&&player!=null&&player.isPlaying()).put("playRequested",!userPaused&&!ended)
      .put("seekable",!live&&player!=null&&player.isSeekable()).put("live",live).put("awaitingResume",awaitingResume).put("status",status.getText().toString());
    overlay.evaluateJavascript("window.update&&update("+state+")",null);}catch(Exception ignored){}
  }
  /**
   * While offline or after the end, the pause control acts as retry or replay instead of toggling.
   */
  void togglePause(){if(closing)return;if(networkInterrupted){manualRetry();return;}if(ended){manualRetry();return;}userPaused=!userPaused;recovery.pause(userPaused,now());
    if(userPaused){cancelRetry();if(player!=null&&player.isPlaying())player.pause();status.setText(label("paused","EN PAUSE"));}
    else if(player==null)open();else{player.play();status.setText(label("connecting","Connexion…"));}show();publishState();}
  /**
   * After the end, playback restarts from 0; otherwise it resumes at lastPosition. The decoder
   * goes back to the user's choice and any pause is cleared.
   */
  void manualRetry(){if(closing)return;if(network!=null&&!network.connected()){networkChanged(false);return;}networkInterrupted=false;awaitingResume=false;KddSupportReport.record(this,"RETRY");resume=ended?0:lastPosition;if(ended)lastPosition=0;userPaused=false;software=softwareOnly;recovery.pause(false,now());recovery.manual(softwareOnly,now());open();}
  /**
   * While paused, only the player is released, so the chosen decoder takes effect when playback
   * resumes.
   */
  void setDecoder(boolean cpu){softwareOnly=cpu;software=cpu;resume=lastPosition;cancelRetry();recovery.manual(cpu,now());if(userPaused){releasePlayer();return;}open();}
  /**
   * With a length of 3000000, a target of 3100000 becomes 3000000 and -5000 becomes 0. When the
   * length is unknown, only the floor at 0 applies.
   */
  void seekTo(long target){if(!live&&player!=null&&player.isSeekable()){long limit=player.getLength();target=Math.max(0,limit>0?Math.min(limit,target):target);
    if(player.setTime(target)>=0){resume=target;lastPosition=target;resumePending=false;resumeProtectUntil=now()+8000;recovery.seek(now());}}show();}
  void tracks(boolean audio){
    if(player==null)return;MediaPlayer.TrackDescription[] tracks=audio?player.getAudioTracks():player.getSpuTracks();if(tracks==null||tracks.length==0){Toast.makeText(this,label("noTracks","Aucune piste disponible"),Toast.LENGTH_SHORT).show();return;}
    // The local labels array shadows the field, but the label() calls still read the field. Names
    // and ids are filled in the same order.
    try{JSONArray labels=new JSONArray(),ids=new JSONArray();for(MediaPlayer.TrackDescription track:tracks){labels.put(track.name);ids.put(track.id);}
      overlay.evaluateJavascript("choices("+JSONObject.quote(label(audio?"audio":"subtitles",audio?"Pistes audio":"Sous-titres"))+","+labels+","+ids+","+JSONObject.quote(audio?"audioTrack":"subtitleTrack")+")",null);}catch(Exception ignored){}
  }
  void sourceChoices(){if(overlay==null||sources==null)return;JSONArray names=new JSONArray(),ids=new JSONArray();
    for(int i=0;i<sources.length();i++){
      // Provider labels containing :// are dropped so that no URL is shown, leaving just a
      // numbered Source entry.
      String provider=sourceLabels==null?"":sourceLabels.optString(i,"");if(provider.contains("://"))provider="";
      names.put(label("source","Source")+" "+(i+1)+(provider.isEmpty()?"":" · "+provider));ids.put(i);
    }
    overlay.evaluateJavascript("choices("+JSONObject.quote(label("sources","Sources"))+","+names+","+ids+",'source',"+source+")",null);}
  /**
   * Out-of-range indexes are ignored, and so is the source already playing; choosing it again
   * after a failure or the end reopens it.
   */
  void selectSource(int index){if(closing||sources==null||index<0||index>=sources.length()||(index==source&&started&&!ended&&player!=null))return;
    checkpoint(true);resume=live?0:lastPosition;networkInterrupted=false;awaitingResume=false;KddSupportReport.record(this,"SOURCES");cancelRetry();releasePlayer();source=index;software=softwareOnly;recovery.select(index,software,now());ended=false;started=false;
    // While paused, the new source is only selected and opens when playback resumes.
    if(!userPaused)open();show();publishState();}
  /**
   * Reschedules itself every second until closing, and checks expiry before any other work.
   */
  final Runnable tick=new Runnable(){@Override public void run(){if(closing)return;if(now()>=expiry){finish();return;}if(player!=null)inspectPlayback();checkpoint(false);publishState();pollUpdateNotice();if(!closing)timer.postDelayed(this,1000);}};
  /**
   * A monotonic clock, so changes to the wall clock do not move expiry or the throttles.
   */
  long now(){return SystemClock.elapsedRealtime();}

  @Override public boolean dispatchKeyEvent(KeyEvent event){
    if(event.getAction()==KeyEvent.ACTION_DOWN){
      int key=event.getKeyCode();
      // On live streams only the first press of a held key zaps, finishing with a direction of +1
      // or -1; repeats are consumed.
      if(live&&(key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_CHANNEL_DOWN||key==KeyEvent.KEYCODE_PAGE_UP||key==KeyEvent.KEYCODE_PAGE_DOWN)){
        if(event.getRepeatCount()==0){zapDirection=(key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_PAGE_UP)?1:-1;finish();}return true;
      }
      // Back goes to the page first, so an open menu closes before the activity does.
      if(key==KeyEvent.KEYCODE_BACK){if(overlay!=null)overlay.evaluateJavascript("menu?closeMenu():call('back')",null);else finish();return true;}
      if(key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){if(event.getRepeatCount()==0)togglePause();return true;}
      if(key==KeyEvent.KEYCODE_MEDIA_STOP){finish();return true;}
    }
    return super.dispatchKeyEvent(event);
  }

  @Override public void finish(){
    // The forced checkpoint runs before closing is set. watchSeconds is truncated to whole
    // seconds.
    if(!closing){checkpoint(true);closing=true;setResult(RESULT_OK,new Intent().putExtra("position",lastPosition).putExtra("duration",lastDuration).putExtra("ended",ended).putExtra("hasProgress",hasProgress).putExtra("zap",zapDirection).putExtra("episodeDirection",episodeDirection)
      .putExtra("watchSession",progressSession).putExtra("watchSeconds",watchClock.watchedMs()/1000).putExtra("watchDay",watchDay));timer.removeCallbacksAndMessages(null);retryTask=null;releasePlayer();}
    super.finish();
  }
  /**
   * Leaving the foreground ends the session and returns its result.
   */
  @Override protected void onPause(){super.onPause();if(!isFinishing())finish();}
  /**
   * The player is released before the engine it was built from. The network monitor and worker are
   * also shut down.
   */
  @Override protected void onDestroy(){closing=true;if(network!=null)network.close();updateWorker.shutdown();timer.removeCallbacksAndMessages(null);releasePlayer();if(engine!=null){engine.release();engine=null;}if(overlay!=null)overlay.destroy();super.onDestroy();}
}
