package com.calmetro.lglike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class KddDnsService extends VpnService {
  static final String STOP="com.calmetro.lglike.DNS_STOP";
  /**
   * instance is set in onCreate and cleared in onDestroy; error holds the last failure code, and
   * an empty string means none.
   */
  static volatile KddDnsService instance;static volatile String error="";
  /**
   * The main Handler lets the reader thread stop the service on the main thread.
   */
  volatile Session session;final Handler main=new Handler(Looper.getMainLooper());

  static boolean active(){KddDnsService s=instance;return s!=null&&s.session!=null&&!s.session.closed;}
  static void restore(Context c){
    // Restores the tunnel from saved settings when no service exists and the mode is not
    // automatic. Failures are stored in error rather than thrown.
    if(active()||instance!=null)return;DnsConfig config=DnsConfig.load(c);if(config.mode.equals("automatic"))return;
    try{
      if(foreignVpn(c)){error="DNS_OTHER_VPN";return;}
      // A non-null prepare result means the user has not consented to the VPN yet.
      if(prepare(c)!=null){error="DNS_PERMISSION";return;}
      Intent i=new Intent(c,KddDnsService.class).putExtra("config",config.json().toString());
      // From API 26 the start must be a foreground-service start, which is why onStartCommand
      // calls foreground early.
      if(Build.VERSION.SDK_INT>=26)c.startForegroundService(i);else c.startService(i);
    }catch(Exception e){error="DNS_START_FAILED";}
  }
  static boolean foreignVpn(Context c){
    // While this service's own session is up its VPN network would match, so the check reports no
    // foreign VPN then.
    if(active())return false;
    ConnectivityManager m=(ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
    for(Network n:m.getAllNetworks()){
      NetworkCapabilities caps=m.getNetworkCapabilities(n);
      if(caps!=null&&caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return true;
    }
    return false;
  }
  @Override public void onCreate(){super.onCreate();instance=this;}
  @Override public int onStartCommand(Intent i,int flags,int start){
    // A null intent carries no config, so the service just stops.
    if(i==null){stopSelf();return START_NOT_STICKY;}
    if(STOP.equals(i.getAction())){
      // Saving automatic mode first keeps restore from bringing the tunnel back.
      try{new DnsConfig("automatic","","").save(this);}catch(Exception ignore){}
      error="";closeSession();stopForeground(true);stopSelf();return START_NOT_STICKY;
    }
    // The foreground comes first: a start that fails a check below must still have entered it.
    try{
      foreground();DnsConfig config=DnsConfig.parse(new JSONObject(i.getStringExtra("config")));
      if(config.mode.equals("automatic"))throw new IOException("DNS_CONFIG");
      if(prepare(this)!=null)throw new IOException("DNS_PERMISSION");
      if(foreignVpn(this))throw new IOException("DNS_OTHER_VPN");
      // Any previous session is closed so only one tunnel descriptor stays open.
      closeSession();
      VpnService.Builder b=new Builder().setSession("KDD DNS · "+config.primary).setMtu(32767)
        .addAddress("198.18.0.1",32).addDnsServer("198.18.0.2").addRoute("198.18.0.2",32)
        .allowFamily(OsConstants.AF_INET6).addAllowedApplication(getPackageName()).setBlocking(false);
      if(Build.VERSION.SDK_INT>=29)b.setMetered(false);
      b.setConfigureIntent(PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
      // establish returns null when VPN consent is missing or was revoked.
      ParcelFileDescriptor fd=b.establish();if(fd==null)throw new IOException("DNS_PERMISSION");
      // The session is published and the config saved before the reader starts, so the reader sees
      // itself as current.
      Session next=new Session(fd,config);session=next;error="";config.save(this);next.reader.start();
    }catch(Exception e){String message=e.getMessage();error=!"DNS_OTHER_VPN".equals(message)&&!"DNS_PERMISSION".equals(message)?"DNS_START_FAILED":message;closeSession();stopForeground(true);stopSelf();}
    return START_NOT_STICKY;
  }
  void foreground(){
    NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT>=26)m.createNotificationChannel(new NotificationChannel("kdd-dns","KDD — DNS",NotificationManager.IMPORTANCE_LOW));
    // The notification action sends STOP here, switching back to automatic mode.
    PendingIntent pi=PendingIntent.getService(this,1,new Intent(this,KddDnsService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"kdd-dns"):new Notification.Builder(this);
    Notification n=b.setSmallIcon(android.R.drawable.ic_menu_manage).setContentTitle("KDD Player · DNS personnalisé")
      .setContentText("DNS limité à KDD. Vidéos en connexion directe.").setOngoing(true)
      .setContentIntent(PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT))
      .addAction(new Notification.Action.Builder(null,"DNS automatique",pi).build()).build();
    // API 34 requires a foreground service type when entering the foreground.
    if(Build.VERSION.SDK_INT>=34)startForeground(902,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    else startForeground(902,n);
  }
  /**
   * Clears the field before closing, so the reader's current-session check and status stop seeing
   * the old session.
   */
  void closeSession(){Session s=session;session=null;if(s!=null)s.close();}
  /**
   * Revocation also saves automatic mode so restore does not try again at once.
   */
  @Override public void onRevoke(){error="DNS_REVOKED";try{new DnsConfig("automatic","","").save(this);}catch(Exception ignore){}closeSession();stopForeground(true);stopSelf();}
  /**
   * instance is cleared only if it still points to this object.
   */
  @Override public void onDestroy(){closeSession();if(instance==this)instance=null;super.onDestroy();}
  static JSONObject status(Context c)throws Exception{
    // The session is read once into a local so the counters and primary all come from the same
    // session; they report 0 when inactive.
    DnsConfig saved=DnsConfig.load(c);KddDnsService s=instance;Session session=s==null?null:s.session;
    boolean a=session!=null&&!session.closed;
    return saved.json().put("active",a).put("activePrimary",a?session.config.primary:"").put("error",error).put("otherVpn",foreignVpn(c))
      .put("queries",a?session.queries.get():0L).put("answered",a?session.answered.get():0L).put("failed",a?session.failed.get():0L);
  }
  static JSONObject test(Context c,String host)throws Exception{
    // An invalid host throws from DnsPacket.query before the try, so it reaches the caller instead
    // of becoming DNS_TEST_FAILED.
    long t=SystemClock.elapsedRealtime();byte[]query=DnsPacket.query(host,new SecureRandom().nextInt(65536));JSONObject r=new JSONObject();
    try{
      if(active()){
        // No Protector is given, so this query is routed through the tunnel and exercises the
        // relay. It counts as ok only with RCODE 0 and at least one answer record.
        byte[]answer=DnsTransport.exchange("198.18.0.2",53,query,null);int code=answer[3]&15;
        r.put("ok",code==0&&DnsPacket.u16(answer,6)>0).put("rcode",code).put("answers",DnsPacket.u16(answer,6));
      }else{
        DnsConfig saved=DnsConfig.load(c);
        // A non-automatic saved mode means the tunnel should be up, so the system resolver is used
        // only in automatic mode.
        if(!saved.mode.equals("automatic"))return r.put("ok",false).put("error","DNS_NOT_ACTIVE");
        InetAddress[] addresses=InetAddress.getAllByName(host);r.put("ok",addresses.length>0).put("answers",addresses.length);
      }
    }catch(IOException e){r.put("ok",false).put("error","DNS_TEST_FAILED");}
    return r.put("elapsedMs",SystemClock.elapsedRealtime()-t).put("status",status(c));
  }
  final class Session{
    final ParcelFileDescriptor fd;final DnsConfig config;final FileInputStream input;final FileOutputStream output;
    /**
     * At most 4 workers and 32 queued queries; past that, execute rejects and the reader sends a
     * failure reply at once.
     */
    final ThreadPoolExecutor workers=new ThreadPoolExecutor(2,4,15,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(32));
    final AtomicLong queries=new AtomicLong(),answered=new AtomicLong(),failed=new AtomicLong();
    final DnsTransport.Protector protector=new DnsTransport.Protector(){
      // Protected sockets bypass the tunnel, so upstream queries do not loop back in. After close,
      // protection is refused and the exchange stops with DNS_PROTECT.
      public boolean udp(DatagramSocket s){return !closed&&protect(s);}
      public boolean tcp(Socket s){return !closed&&protect(s);}
    };
    volatile boolean closed;final Thread reader;
    Session(ParcelFileDescriptor fd,DnsConfig config){this.fd=fd;this.config=config;input=new FileInputStream(fd.getFileDescriptor());output=new FileOutputStream(fd.getFileDescriptor());reader=new Thread(this::read,"KddDnsReader");}
    /**
     * If reading fails while the session is open, the service is stopped on the main thread, but
     * only if this session is still current.
     */
    void read(){
      // The buffer matches the tunnel MTU of 32767 set in the builder.
      byte[]b=new byte[32767];StructPollfd p=new StructPollfd();p.fd=fd.getFileDescriptor();p.events=(short)OsConstants.POLLIN;
      // The one-second poll timeout lets the loop notice closed even when no packets arrive; end
      // of stream counts as a tunnel failure.
      try{while(!closed){if(Os.poll(new StructPollfd[]{p},1000)<=0)continue;if(closed)return;int n=input.read(b);if(n<0)throw new IOException("DNS_TUN");
        final DnsPacket packet;try{packet=DnsPacket.parse(b,n);}catch(IOException ignore){continue;}queries.incrementAndGet();
        try{workers.execute(()->relay(packet));}catch(RejectedExecutionException busy){fail(packet);}
      }}catch(Exception closedTunnel){if(!closed)main.post(()->{if(session==Session.this){error="DNS_SERVICE_STOPPED";closeSession();stopForeground(true);stopSelf();}});}
    }
    void relay(DnsPacket packet){
      if(closed)return;
      // Any failure in resolving, validating or writing turns into a server-failure reply counted
      // as failed.
      try{byte[]answer=packet.reply(DnsTransport.resolve(config,packet.query,protector));send(answer);answered.incrementAndGet();}
      catch(Exception e){fail(packet);}
    }
    void fail(DnsPacket packet){
      // A query whose failure reply also cannot be built or written is dropped without a response.
      if(closed)return;failed.incrementAndGet();
      try{send(packet.reply(DnsPacket.failure(packet.query)));}catch(IOException ignore){}
    }
    /**
     * send and close share the session lock, so replies from concurrent workers never interleave
     * and nothing is written after close.
     */
    synchronized void send(byte[]response)throws IOException{if(!closed)output.write(response);}
    /**
     * shutdownNow interrupts the workers. Closing the descriptor makes the reader's poll or read
     * fail, and since closed is already set the reader exits without stopping the service again.
     */
    synchronized void close(){closed=true;workers.shutdownNow();try{fd.close();}catch(IOException ignore){}reader.interrupt();}
  }
}
