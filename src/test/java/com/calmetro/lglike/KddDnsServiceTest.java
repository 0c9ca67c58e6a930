package com.calmetro.lglike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.List;
import java.util.Map;

import kddhost.KddTunnel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class KddDnsServiceTest {
  private final Application app=RuntimeEnvironment.getApplication();
  private DnsResponder upstream;
  private ServiceController<KddDnsService> service;

  @Before public void upstream() throws Exception {
    upstream=new DnsResponder(Map.of("videos.kdd.example","192.0.2.10"));
    System.setProperty("kdd.dns.route","8.8.8.8:53=127.0.0.1:"+upstream.port+",8.8.4.4:53=127.0.0.1:"+upstream.port+",198.18.0.2:53=127.0.0.1:"+DnsResponder.freePort());
    // VpnService.prepare returning null means consent is already given.
    ShadowVpnService.setPrepareResult(null);
  }

  @After public void close() throws Exception {
    if (service!=null) service.destroy();
    upstream.close();
    System.clearProperty("kdd.dns.route");
  }

  private KddTunnel start(String config) {
    service=Robolectric.buildService(KddDnsService.class,new Intent().putExtra("config",config)).create().startCommand(0,1);
    return KddTunnel.current();
  }

  @Test public void relaysTunnelQueriesUpstreamAndStopsToAutomatic() throws Exception {
    KddTunnel tunnel=start("{\"mode\":\"google\"}");
    assertEquals(List.of("198.18.0.2/32"),tunnel.routes);
    assertEquals(902,shadowOf(service.get()).getLastForegroundNotificationId());
    tunnel.write(KddTunnel.ipv4(40000,DnsPacket.query("videos.kdd.example",7)));
    byte[] reply=tunnel.read(5000);
    assertEquals("198.18.0.2:53 > 198.18.0.1:40000 ip-sum ok udp-sum ok rcode 0 answers 1 192.0.2.10",KddStart.describeDns(reply));
    JSONObject status=KddDnsService.status(app);
    // The worker counts an answer just after writing it.
    for (int wait=0; wait<50&&status.getLong("answered")==0; wait++) { Thread.sleep(20);status=KddDnsService.status(app); }
    assertTrue(status.getBoolean("active"));
    assertEquals(1,status.getLong("queries"));
    assertEquals(1,status.getLong("answered"));

    // The stop action saves the automatic mode, closes the tunnel and clears the active flag.
    service.withIntent(new Intent().setAction(KddDnsService.STOP)).startCommand(0,2);
    assertEquals("automatic",DnsConfig.load(app).mode);
    assertTrue(tunnel.closed());
    assertFalse(KddDnsService.status(app).getBoolean("active"));
  }

  @Test public void failedUpstreamAnswersServfailAndRevokeGoesAutomatic() throws Exception {
    KddTunnel tunnel=start("{\"mode\":\"custom\",\"primary\":\"8.8.8.8\"}");
    // Closed before the query, so the only upstream cannot answer and the service must build the
    // failure itself.
    upstream.close();
    tunnel.write(KddTunnel.ipv4(40001,DnsPacket.query("videos.kdd.example",8)));
    byte[] reply=tunnel.read(8000);
    // The low four bits of the fourth DNS byte (28 + 3) are the response code, here 2 (SERVFAIL).
    assertEquals(2,reply[28+3]&15);
    service.get().onRevoke();
    assertEquals("DNS_REVOKED",KddDnsService.status(app).getString("error"));
    assertEquals("automatic",DnsConfig.load(app).mode);
  }

  @Test public void testResolvesThroughTheTunnelOrTheSystem() throws Exception {
    // Nothing is saved yet, so the lookup is expected to succeed without the tunnel.
    assertTrue(KddDnsService.test(app,"updates.example").getBoolean("ok"));
    new DnsConfig("google","","").save(app);
    // A saved DNS mode while the service is not running is reported as DNS_NOT_ACTIVE rather than
    // being resolved elsewhere.
    assertEquals("DNS_NOT_ACTIVE",KddDnsService.test(app,"videos.kdd.example").getString("error"));
    start("{\"mode\":\"google\"}");
    JSONObject result=KddDnsService.test(app,"videos.kdd.example");
    assertTrue(result.toString(),result.getBoolean("ok"));
    assertEquals(1,result.getInt("answers"));
    // The responder answers NXDOMAIN for an unknown name, which the test reports as not ok.
    assertFalse(KddDnsService.test(app,"absent.kdd.example").getBoolean("ok"));
  }

  @Test public void restoreStartsOnlyWithConsentAndNoOtherVpn() throws Exception {
    // Without a saved mode restore starts nothing.
    KddDnsService.restore(app);
    assertNull(shadowOf(app).getNextStartedService());
    new DnsConfig("quad9","","").save(app);
    // A non-null prepare result means consent is needed, so restore records DNS_PERMISSION and
    // starts nothing.
    ShadowVpnService.setPrepareResult(new Intent());
    KddDnsService.restore(app);
    assertEquals("DNS_PERMISSION",KddDnsService.error);
    assertNull(shadowOf(app).getNextStartedService());
    ShadowVpnService.setPrepareResult(null);
    ConnectivityManager manager=(ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network other=manager.getActiveNetwork();
    NetworkCapabilities vpn=ShadowNetworkCapabilities.newInstance();
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    // Marks the active network as a VPN so restore refuses with DNS_OTHER_VPN.
    shadowOf(manager).setNetworkCapabilities(other,vpn);
    KddDnsService.restore(app);
    assertEquals("DNS_OTHER_VPN",KddDnsService.error);
    shadowOf(manager).setNetworkCapabilities(other,ShadowNetworkCapabilities.newInstance());
    KddDnsService.restore(app);
    // With consent and no other VPN, restore starts the service with the saved quad9 configuration
    // in the config extra.
    assertEquals("quad9",new JSONObject(shadowOf(app).getNextStartedService().getStringExtra("config")).getString("mode"));
    // With consent withdrawn, a started service still shows notification 902, records
    // DNS_PERMISSION and stops itself.
    ShadowVpnService.setPrepareResult(new Intent());
    start("{\"mode\":\"quad9\"}");
    assertEquals("DNS_PERMISSION",KddDnsService.error);
    assertEquals(902,shadowOf(service.get()).getLastForegroundNotificationId());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}
