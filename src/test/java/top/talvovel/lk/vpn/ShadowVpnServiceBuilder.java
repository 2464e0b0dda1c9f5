package top.talvovel.lk.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;

/**
 * Test shadow standing in for the host's TUN device: establish() returns a real descriptor of a
 * temporary file and keeps the builder for the test to read; the String overloads avoid libcore's
 * InetAddress.parseNumericAddress, which the JVM lacks.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    static volatile VpnService.Builder last;
    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws Exception {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    /** The host has no IPackageManager service: the app's package manager tells whether the app is installed. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = real;
        File tun = File.createTempFile("tun", ".bin");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
