/*
 * Part of the tunnel stand-in (see KddTunnel): protect() lets the service's upstream sockets
 * through, UDP ones included (the platform's call needs Android's own socket classes).
 * Registered for every run in robolectric.properties.
 */
package kddhost;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunnelVpnService extends ShadowVpnService {
    @Implementation protected boolean protect(DatagramSocket socket) { return true; }
}
