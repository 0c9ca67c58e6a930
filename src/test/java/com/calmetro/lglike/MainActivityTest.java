/*
 * Launching MainActivity, with VPN consent given and a custom DNS configuration already saved,
 * must start KddDnsService. The service's config extra, read back as JSON, has to carry the saved
 * mode and primary server.
 */
package com.calmetro.lglike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launchRestoresTheSavedDnsTunnel() throws Exception {
    Context app=RuntimeEnvironment.getApplication();
    ShadowVpnService.setPrepareResult(null);
    // The configuration is saved before the activity is built, so that the launch finds it.
    new DnsConfig("custom","9.9.9.10","").save(app);
    Robolectric.buildActivity(MainActivity.class).setup();
    // The first queued service start is the one checked.
    Intent started=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(KddDnsService.class.getName(),started.getComponent().getClassName());
    JSONObject config=new JSONObject(started.getStringExtra("config"));
    assertEquals("custom",config.getString("mode"));
    assertEquals("9.9.9.10",config.getString("primary"));
  }
}
