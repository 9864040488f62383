// Stand-in for the device's VPN under Robolectric: a shadow of VpnService.Builder, whose real code
// needs Android's own network and package services. It keeps what the service configures, refuses
// a package that is not installed as the real builder does, and establish() hands back a real file
// descriptor (a temporary file in place of the tun interface). Registered in robolectric.properties.
package tv.elvirex.testvpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    /** The builder whose interface was established last. */
    static volatile VpnBuilderShadow established;

    @RealObject private VpnService.Builder real;
    final List<String> addresses = new ArrayList<>();
    final List<String> routes = new ArrayList<>();
    final List<String> dnsServers = new ArrayList<>();
    final List<String> allowed = new ArrayList<>();
    final List<String> disallowed = new ArrayList<>();

    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + '/' + prefixLength);
        return real;
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + '/' + prefixLength);
        return real;
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        allowed.add(installed(packageName));
        return real;
    }

    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        disallowed.add(installed(packageName));
        return real;
    }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        established = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private static String installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return packageName;
    }
}
