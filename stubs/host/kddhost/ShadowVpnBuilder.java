/*
 * Part of the tunnel stand-in (see KddTunnel): the Builder calls that the platform cannot make
 * here are accepted and recorded, and establish() opens the tunnel. Registered for every run in
 * robolectric.properties.
 */
package kddhost;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder real;
    private final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>(), applications = new ArrayList<>();

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return real;
    }

    @Implementation protected VpnService.Builder addAllowedApplication(String packageName) {
        applications.add(packageName);
        return real;
    }

    @Implementation protected ParcelFileDescriptor establish() throws Exception {
        return KddTunnel.establish(addresses, routes, dns, applications);
    }
}
