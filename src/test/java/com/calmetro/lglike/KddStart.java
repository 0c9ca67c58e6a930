/*
 * The app's start under Robolectric, its host here (see README): starts MainActivity, or the
 * activity or service that kdd.start names, with the intent extras of kdd.extras (a JSON object:
 * numbers go as longs, booleans as booleans, everything else as text), runs the main looper for
 * kdd.seconds, carries out the timed actions of kdd.do, and prints what the screen shows as it
 * changes, then the result. Services that the app starts are started as Android would start them.
 * Host facts: VPN consent is given, the installed app's signer is feed/app-signing.p12's, and with
 * kdd.feed.release=<apk>:<code>:<version> the update feed stand-in serves that release on 443.
 * Actions, "<second>:<action>" separated by ";":
 *   command=value   the page's NativePlayer.command     key=BACK       a key press (KEYCODE_ name)
 *   click=word      clicks the view with that word        item=N         item N of the open dialog
 *   network=off|on  the default network goes or comes    dns=name       a query written into the tunnel
 *   test=name       KddDnsService.test                    notification   the notification's action
 *   open=Activity   starts that activity with the same extras
 */
package com.calmetro.lglike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kddhost.KddFeedServer;
import kddhost.KddTunnel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each run is one pass of the start method: it fires the due actions, advances the main looper by
 * 100 ms, starts any services the app asked for, then reports the tunnel, screen, dialog, toast
 * and page scripts. The instance fields carry state across those ticks.
 */
@RunWith(RobolectricTestRunner.class)
public class KddStart {
  /**
   * One controller per service class, kept in start order, so a later start of the same class
   * reuses the created service instead of building a new one.
   */
  private final Map<Class<?>,ServiceController<? extends Service>> services=new LinkedHashMap<>();
  /**
   * The last text printed under each label, which say uses to drop a line that has not changed.
   */
  private final Map<String,String> shown=new LinkedHashMap<>();
  /**
   * The current tick in tenths of a second, so tick 25 is printed as 2.5s and is also passed to
   * DnsPacket.query by the dns action.
   */
  private long at;
  /**
   * The NetworkInfo that network=off removed, put back by network=on.
   */
  private android.net.NetworkInfo offline;

  @Test public void start() throws Exception {
    Application app=RuntimeEnvironment.getApplication();
    hostFacts(app);
    // The format is apk:code:version, for example app.apk:42:1.2 gives the file app.apk, code 42
    // and version 1.2. A path holding a colon would split wrongly.
    String release=System.getProperty("kdd.feed.release","");
    KddFeedServer feed=release.isEmpty()?null:new KddFeedServer(new File(release.split(":")[0]),
        Long.parseLong(release.split(":")[1]),release.split(":")[2],443);
    try {
      String name=System.getProperty("kdd.start","MainActivity");
      Intent intent=intent(app,name);
      KddTvPreview preview=null;
      // KddDnsService is started as a service and KddTvPreview is hosted in a plain activity. Any
      // other name is opened as an activity, which leaves the activity field null in the first two
      // cases.
      if (name.equals("KddDnsService")) start(intent);
      else if (name.equals("KddTvPreview")) preview=preview(intent);
      else open(name);
      List<String[]> actions=new ArrayList<>();
      // Items without a colon are skipped. The limit of 2 keeps any later colons inside the
      // action, so a command value can itself contain colons.
      for (String item:System.getProperty("kdd.do","").split(";")) if (item.contains(":")) actions.add(item.trim().split(":",2));
      // With the default of 5 the loop below runs ticks 0 to 50 inclusive, which is 51 steps of
      // 100 ms.
      long seconds=Long.parseLong(System.getProperty("kdd.seconds","5"));
      for (at=0; at<=seconds*10; at++) {
        // An action's time is rounded to the nearest tick: "2.5:key=BACK" fires at tick 25, and a
        // time between ticks such as 2.54 also lands on 25.
        for (String[] action:actions) if (Math.round(Double.parseDouble(action[0])*10)==at) act(activity==null?null:activity.get(),action[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Each tick also waits 20 ms of wall time, while the looper time advances by 100 ms.
        Thread.sleep(20);
        // This runs after idling, so services requested during this tick are already running when
        // the tunnel and screen are reported.
        startServices(app);
        KddTunnel tunnel=KddTunnel.current();
        // say suppresses repeats, so this line appears only when the tunnel's state, addresses,
        // routes, DNS servers or apps change.
        if (tunnel!=null) say("tunnel",(tunnel.closed()?"closed ":"open ")+tunnel.addresses+" routes "+tunnel.routes+" dns "+tunnel.dnsServers+" apps "+tunnel.applications);
        print(activity==null?null:activity.get());
        // The loop ends early once the activity finishes. In that case at keeps the tick of the
        // finish, whereas a full run leaves it one past the end, so with 5 seconds the result is
        // stamped 5.1s.
        if (activity!=null&&activity.get().isFinishing()) break;
      }
      if (preview!=null) preview.stop();
      if (activity!=null) {
        // The activity is taken through the rest of its lifecycle before its result is read. The
        // pause is only issued when the activity is not already finishing.
        if (!activity.get().isFinishing()) activity.pause();
        activity.stop().destroy();
        Activity done=activity.get();
        Intent result=shadowOf(done).getResultIntent();
        say("result","code "+shadowOf(done).getResultCode()+" "+(result==null?"{}":extras(result.getExtras())));
      }
      // The DNS status is printed when the service has a live instance, when it was the started
      // component, or when any service was started during the run.
      if (KddDnsService.instance!=null||name.equals("KddDnsService")||!services.isEmpty())
        say("dns status",KddDnsService.status(app).toString());
    } finally {
      // The feed server is closed even when the run throws.
      if (feed!=null) feed.close();
    }
  }

  /**
   * This is static so other code can apply the same host setup.
   */
  static void hostFacts(Application app) throws Exception {
    // A null prepare result is how VpnService reports that consent is already given.
    ShadowVpnService.setPrepareResult(null);
    KeyStore keys=KeyStore.getInstance("PKCS12");
    try (FileInputStream in=new FileInputStream(new File(KddFeedServer.FOLDER,"app-signing.p12"))) { keys.load(in,"kddfeed".toCharArray()); }
    // The signer is the certificate under the alias app in the keystore opened with the password
    // kddfeed.
    Signature signer=new Signature(keys.getCertificate("app").getEncoded());
    PackageInfo installed=shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // The same signer is set both in the older signatures field and in signingInfo, so a check
    // through either API sees one signer.
    installed.signatures=new Signature[]{signer};
    installed.signingInfo=new android.content.pm.SigningInfo();
    shadowOf(installed.signingInfo).setSignatures(new Signature[]{signer});
  }

  /**
   * The component is the test package plus the given name. KddTvPreview gets no component because
   * it is hosted rather than started.
   */
  private Intent intent(Context context,String name) throws Exception {
    Intent intent=new Intent();
    if (!name.equals("KddTvPreview")) intent.setClassName(context,getClass().getPackage().getName()+"."+name);
    JSONObject extras=new JSONObject(System.getProperty("kdd.extras","{}"));
    for (Iterator<String> keys=extras.keys(); keys.hasNext();) {
      String key=keys.next();Object value=extras.get(key);
      // Boolean is tested before Number. A number's longValue truncates, so {"deadline":1.9}
      // becomes 1L. A nested object or array goes in as its JSON text, which is how preview reads
      // request and sources back.
      if (value instanceof Boolean) intent.putExtra(key,(Boolean)value);
      else if (value instanceof Number) intent.putExtra(key,((Number)value).longValue());
      else intent.putExtra(key,value.toString());
    }
    return intent;
  }

  /** Starts an activity with the run's extras; the one before it leaves the foreground, as on a device. */
  private void open(String name) throws Exception {
    // The previous activity is paused and stopped but not destroyed; only the newest controller is
    // kept.
    if (activity!=null) activity.pause().stop();
    activity=Robolectric.buildActivity(Class.forName(getClass().getPackage().getName()+"."+name).asSubclass(Activity.class),
        intent(RuntimeEnvironment.getApplication(),name)).setup();
    say("activity",name);
    // A new activity starts with no list shown.
    menu=false;
    pageLoaded(activity.get());
  }
  /**
   * This holds the newest activity. It stays null when the run starts a service or the preview,
   * and actions then receive a null activity.
   */
  private ActivityController<? extends Activity> activity;
  /** Whether the newest page shows a list (audio, subtitles, sources). */
  private boolean menu;

  /** Opens KddTvPreview in an activity with a WebView, as its caller would (extras request, sources, deadline). */
  private KddTvPreview preview(Intent intent) throws Exception {
    // A bare Activity, set up through its full lifecycle, plays the caller that owns the preview's
    // views.
    Activity host=Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root=previewRoot(host);
    WebView web=(WebView)root.getChildAt(0);
    host.setContentView(root);
    KddTvPreview preview=new KddTvPreview(host,root,web);
    // request and sources must arrive as JSON text in the extras. A missing deadline defaults to
    // 0.
    preview.open(new JSONObject(intent.getStringExtra("request")),new JSONArray(intent.getStringExtra("sources")),intent.getLongExtra("deadline",0));
    // Registering the WebView lets its scripts be printed and lets command actions reach its
    // NativePlayer bridge.
    watch.add(web);
    return preview;
  }
  /**
   * The WebViews whose scripts are printed each tick, in the order they were added. The last one
   * is the target of command actions.
   */
  private final List<WebView> watch=new ArrayList<>();

  /** The caller's layout of a preview: a 1920x1080 frame whose first child is the page's WebView. */
  static FrameLayout previewRoot(Activity host) {
    FrameLayout root=new FrameLayout(host);
    WebView web=new WebView(host);
    // -1 is MATCH_PARENT, so the WebView fills the frame.
    root.addView(web,new FrameLayout.LayoutParams(-1,-1));
    // The frame is measured as exactly 1920 by 1080 before it is laid out at the same size.
    root.measure(View.MeasureSpec.makeMeasureSpec(1920,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(1080,View.MeasureSpec.EXACTLY));
    root.layout(0,0,1920,1080);
    // Robolectric's WebView takes no frame from a layout pass: it is given one, as a device's layout would.
    web.setRight(1920);web.setBottom(1080);
    return root;
  }

  private void start(Intent intent) throws Exception {
    // The intent must carry a component; its class is loaded by name and must be a Service.
    Class<? extends Service> type=Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    ServiceController<? extends Service> controller=services.get(type);
    // A service is created only on its first start. Later starts only swap in the new intent
    // before onStartCommand.
    if (controller==null) services.put(type,controller=Robolectric.buildService(type,intent).create());
    else controller.withIntent(intent);
    say("service",type.getSimpleName()+" "+(intent.getAction()==null?"":intent.getAction()+" ")+extras(intent.getExtras()));
    // Flags are 0, and the start id is the number of service classes held so far.
    controller.startCommand(0,services.size());
  }

  private void startServices(Application app) throws Exception {
    // The queue is polled until it is empty, so starts requested by the services started here are
    // picked up in the same pass.
    for (Intent next; (next=shadowOf(app).getNextStartedService())!=null;) start(next);
  }

  /** A load calls no WebViewClient method here: the page is served and reported loaded as a browser would. */
  private void pageLoaded(Activity activity) {
    // This is the first WebView found in a depth-first walk of the window. An activity without one
    // has no page to load.
    WebView web=find(activity.getWindow().getDecorView(),WebView.class);
    if (web==null) return;
    watch.add(web);
    String url=shadowOf(web).getLastLoadedUrl();
    WebViewClient client=shadowOf(web).getWebViewClient();
    // The page is fetched through the app's own client with a GET for the last URL passed to
    // loadUrl.
    WebResourceResponse page=client.shouldInterceptRequest(web,get(url));
    // A null response or stream failure is reported as unreadable rather than ending the run.
    try { say("loaded",url+" "+page.getMimeType()+" "+page.getData().available()+" bytes"); } catch (Exception e) { say("loaded",url+" unreadable"); }
    // The page is reported finished only after its content has been served and printed.
    client.onPageFinished(web,url);
  }

  /** A page's GET request for url, as the WebView hands it to its client. */
  static android.webkit.WebResourceRequest get(String url) {
    // This is a static helper that PlaybackActivityTest also uses to build its requests. Each
    // request is for the main frame, with no redirect, no gesture and no headers.
    return new android.webkit.WebResourceRequest() {
      public android.net.Uri getUrl() { return android.net.Uri.parse(url); } public boolean isForMainFrame() { return true; } public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; } public String getMethod() { return "GET"; } public Map<String,String> getRequestHeaders() { return Map.of(); }
    };
  }

  private void act(Activity activity,String action) throws Exception {
    // "key=BACK" gives the name key and the value BACK. An action without "=" such as notification
    // gets an empty value.
    String[] part=action.split("=",2);String value=part.length>1?part[1]:"";
    say("do",action);
    Application app=RuntimeEnvironment.getApplication();
    switch (part[0]) {
      case "key":
        int code=KeyEvent.keyCodeFromString("KEYCODE_"+value);
        // A down event is followed by an up event, as a real key press produces.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,code));activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,code));
        // Only Back on a PlaybackActivity goes on to play the page's part.
        if (code!=KeyEvent.KEYCODE_BACK||!(activity instanceof PlaybackActivity)) break;
        // No page script runs here: the page answers Back with menu?closeMenu():call('back').
        if (menu) menu=false;else act(activity,"back");
        break;
      // A view matching neither by description nor by clickable text is reported, not treated as
      // an error.
      case "click": View view=byWord(activity.getWindow().getDecorView(),value);if (view!=null) view.performClick();else say("do","no view "+value);break;
      // The index is counted in the items of the newest alert dialog.
      case "item": ((ShadowAlertDialog)shadowOf(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(Integer.parseInt(value));break;
      case "network":
        ConnectivityManager manager=(ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is read before the change, so onLost is given the network that was active.
        Network network=manager.getActiveNetwork();
        if (value.equals("off")) { offline=manager.getActiveNetworkInfo();shadowOf(manager).setActiveNetworkInfo(null); }
        else shadowOf(manager).setActiveNetworkInfo(offline);
        // The loop runs over a copy, so a callback that registers or unregisters during its call
        // does not change the iteration.
        for (ConnectivityManager.NetworkCallback callback:new ArrayList<>(shadowOf(manager).getNetworkCallbacks()))
          if (value.equals("off")) callback.onLost(network);else callback.onAvailable(manager.getActiveNetwork());
        break;
      case "dns":
        KddTunnel tunnel=KddTunnel.current();
        // The query is written into the tunnel as an IPv4 packet, with the current tick as
        // DnsPacket.query's second argument.
        tunnel.write(KddTunnel.ipv4(40000,DnsPacket.query(value,(int)at)));
        // A null reply within the 5000 wait is printed as no reply.
        byte[] reply=tunnel.read(5000);
        say("dns",value+" -> "+(reply==null?"no reply":describeDns(reply)));
        break;
      case "open": open(value);break;
      case "test": say("dns test",KddDnsService.test(app,value).toString());break;
      case "notification":
        // KddDnsService must already have been started in this run for its controller to be found.
        Service dns=services.get(KddDnsService.class).get();
        Notification notification=shadowOf(dns).getLastForegroundNotification();
        say("notification",notification.extras.getString(Notification.EXTRA_TITLE)+" / action "+notification.actions[0].title);
        // The first action's saved intent is started as a service, so it follows the same path as
        // any other start.
        start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        break;
      default:
        // Every other action name is sent to NativePlayer.command on the newest WebView, with the
        // value as its argument.
        WebView web=watch.isEmpty()?null:watch.get(watch.size()-1);
        Object bridge=web==null?null:shadowOf(web).getJavascriptInterface("NativePlayer");
        // The script count is taken before the call so that only scripts this command produced are
        // scanned.
        List<String> scripts=web==null?List.of():ShadowScriptWebView.scripts(web);int before=scripts.size();
        ReflectionHelpers.callInstanceMethod(bridge,"command",ReflectionHelpers.ClassParameter.from(String.class,part[0]),ReflectionHelpers.ClassParameter.from(String.class,value));
        // A list opens with a choices( call and closes with a pick, as on the page.
        if (part[0].matches("audioTrack|subtitleTrack|source")) menu=false;
        else for (String script:scripts.subList(before,scripts.size())) menu|=script.startsWith("choices(");
    }
  }

  /**
   * Each tick reports the screen text, the showing dialog and the last toast, then prints and
   * clears the scripts of every watched WebView. Clearing ensures each script is printed once.
   */
  private void print(Activity activity) {
    if (activity!=null) {
      StringBuilder screen=new StringBuilder();describe(activity.getWindow().getDecorView(),screen);
      say("screen",screen.length()==0?"(no text)":screen.toString().trim());
    }
    AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
    if (dialog!=null&&dialog.isShowing()) {
      ShadowAlertDialog shadow=shadowOf(dialog);
      say("dialog",shadow.getTitle()+" "+(shadow.getItems()==null?"":java.util.Arrays.toString(shadow.getItems())));
    } else say("dialog","");
    if (ShadowToast.getTextOfLatestToast()!=null) say("toast",ShadowToast.getTextOfLatestToast());
    for (WebView web:watch) {
      List<String> scripts=ShadowScriptWebView.scripts(web);
      // Two equal scripts in a row print once, because say compares each with the last page line.
      for (String script:scripts) say("page",script);
      scripts.clear();
    }
  }

  /**
   * Hidden views are skipped together with their subtrees. A TubeControl shows only its
   * description, in brackets, and its children are not walked. Text goes in brackets; a
   * description goes in parentheses, and only for a view with no children. For example, an image
   * button described as Play adds "(Play) ".
   */
  private static void describe(View view,StringBuilder out) {
    if (view.getVisibility()!=View.VISIBLE) return;
    if (view instanceof TubeControl) { out.append("[").append(view.getContentDescription()).append("] ");return; }
    if (view instanceof TextView&&((TextView)view).getText().length()>0) out.append("[").append(((TextView)view).getText()).append("] ");
    else if (view.getContentDescription()!=null&&!(view instanceof ViewGroup&&((ViewGroup)view).getChildCount()>0)) out.append("(").append(view.getContentDescription()).append(") ");
    if (view instanceof ViewGroup) for (int i=0; i<((ViewGroup)view).getChildCount(); i++) describe(((ViewGroup)view).getChildAt(i),out);
  }

  private static View byWord(View view,String word) {
    // Because && binds tighter than ||, clickability is required only for a text match. A matching
    // description is enough on any view. The search is depth-first and returns the first match.
    if (word.contentEquals(Objects.toString(view.getContentDescription(),""))||view instanceof TextView&&word.contentEquals(((TextView)view).getText())&&view.isClickable()) return view;
    if (view instanceof ViewGroup) for (int i=0; i<((ViewGroup)view).getChildCount(); i++) { View found=byWord(((ViewGroup)view).getChildAt(i),word);if (found!=null) return found; }
    return null;
  }

  static <T> T find(View view,Class<T> type) {
    // The root itself is tested first, then its children in order, depth-first.
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) for (int i=0; i<((ViewGroup)view).getChildCount(); i++) { T found=find(((ViewGroup)view).getChildAt(i),type);if (found!=null) return found; }
    return null;
  }

  /** A DNS reply packet read from the tunnel: its addresses, ports, checksums, rcode and IPv4 answers. */
  static String describeDns(byte[] p) {
    // h is the IPv4 header length, 4 times the low nibble of the first byte, so 0x45 gives 20. u
    // is the UDP length. sum starts from protocol 17 plus that length; the loop then adds the
    // source and destination address words from bytes 12 to 19, which together make the UDP
    // pseudo-header.
    int h=(p[0]&15)*4,u=DnsPacket.u16(p,h+4),sum=17+u;
    for (int i=12; i<20; i+=2) sum+=DnsPacket.u16(p,i);
    String out=String.format("%d.%d.%d.%d:%d > %d.%d.%d.%d:%d ip-sum %s udp-sum %s",p[12]&255,p[13]&255,p[14]&255,p[15]&255,DnsPacket.u16(p,h),
        p[16]&255,p[17]&255,p[18]&255,p[19]&255,DnsPacket.u16(p,h+2),DnsPacket.checksum(p,0,h,0)==0?"ok":"bad",DnsPacket.checksum(p,h,u,sum)==0?"ok":"bad");
    // The DNS message starts after the 8-byte UDP header.
    byte[] d=java.util.Arrays.copyOfRange(p,h+8,p.length);
    // The rcode is the low 4 bits of byte 3, and the answer count is the 16-bit value at offset 6.
    out+=" rcode "+(d[3]&15)+" answers "+DnsPacket.u16(d,6);
    try {
      int at=DnsPacket.questionEnd(d,true);
      for (int n=DnsPacket.u16(d,6); n>0; n--) {
        while ((d[at]&255)!=0&&(d[at]&192)!=192) at+=(d[at]&255)+1;
        at+=(d[at]&192)==192?2:1;
        // After a name come type (2 bytes), class (2), TTL (4) and data length (2), so the length
        // is at offset 8 and the data at offset 10. Type 1 carries four address bytes.
        int type=DnsPacket.u16(d,at),length=DnsPacket.u16(d,at+8);
        if (type==1) out+=String.format(" %d.%d.%d.%d",d[at+10]&255,d[at+11]&255,d[at+12]&255,d[at+13]&255);
        at+=10+length;
      }
    } catch (Exception unreadable) { out+=" (unreadable answers)"; }
    return out;
  }

  static String extras(Bundle extras) {
    if (extras==null) return "{}";
    JSONObject out=new JSONObject();
    // Every value becomes its String.valueOf text, so a long 3 prints as "3". A key that fails to
    // be added is left out.
    for (String key:extras.keySet()) try { out.put(key,String.valueOf(extras.get(key))); } catch (Exception ignored) {}
    return out.toString();
  }

  private void say(String what,String text) {
    // The text is recorded before the check, so an empty text clears the label without printing,
    // except for do. The same text twice in a row under one label prints once.
    if (Objects.equals(shown.put(what,text),text)||text.isEmpty()&&!what.equals("do")) return;
    // At tick 25 under the label screen, this prints "   2.5s screen     " followed by the text.
    System.out.printf("%6.1fs %-10s %s%n",at/10.0,what,text);
  }
}
