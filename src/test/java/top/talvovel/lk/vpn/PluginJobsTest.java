/*
 * Sends the plugin's calls that don't need a connection through the bridge as the page would,
 * using Page to post each call and read its reply. Each test sets up fake device state in
 * Robolectric shadows and checks the JSON data or error against it: network capabilities, VPN
 * consent, launcher apps, power settings, log files and local HTTP or HTTPS servers. Some state is
 * set before the Page is built and some between calls, because each call reads the state current
 * at that moment. Page also resets the service's static fields, so the tests don't depend on each
 * other's order.
 */
package top.talvovel.lk.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.talvovel.lk.vpn.Page.data;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the capabilities of the default active network with a Wi-Fi transport plus the
     * given capabilities, and returns that network. Each call builds a new set, so capabilities
     * from an earlier call don't carry over.
     */
    private Network network(int... capabilities) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return cm.getActiveNetwork();
    }

    @Test
    public void networkStateNeedsInternetAndValidatedAndAChangeReachesThePageOnce() throws Exception {
        // INTERNET with VALIDATED is expected to give online true; once VALIDATED is dropped
        // below, the same call must give false, so both capabilities are needed.
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Page page = new Page();
        assertTrue(data(page.call("networkState", "{}")).getBoolean("online"));
        Network net = network(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertFalse(data(page.call("networkState", "{}")).getBoolean("online"));
        // Invokes every registered callback directly, first with a capability change and then with
        // the loss of the network; the listener below must still see exactly one network event for
        // both signals.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(net, null);
            callback.onLost(net);
        }
        // retained: a listener added after the change still gets it, and only once
        String events = page.listen("network");
        assertFalse(data(page.reply(events)).getBoolean("online"));
        // next() idles the main looper but doesn't wait, so null here means no second event was
        // queued.
        assertNull(page.next(events));
    }

    @Test
    public void prepareAsksForNotificationsThenForVpnConsent() throws Exception {
        Page page = new Page();
        // A non-null prepare result means consent is still missing, and this intent becomes the
        // consent screen the plugin must launch.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONFIRM"));
        String id = page.post("prepare", "{}");
        PermissionsRequest asked = null;
        // The permission request can appear after the post, so this loop idles the looper through
        // next() and polls for up to 5 s; if it times out, asked stays null and the assertion
        // below fails on it.
        for (long end = System.currentTimeMillis() + 5000; asked == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            page.next(id);
            asked = shadowOf(page.activity).getLastRequestedPermission();
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Grants the permission in the shadow first and then feeds the result to the activity, as
        // the system would, so the plugin can move on to the consent step.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent consent = null;
        // peek leaves the queue unchanged, and get is only called once an activity for result is
        // queued, so the consent intent is taken exactly when it exists.
        for (long end = System.currentTimeMillis() + 5000; consent == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            page.next(id);
            consent = shadowOf(page.activity).peekNextStartedActivityForResult() == null ? null : shadowOf(page.activity).getNextStartedActivityForResult().intent;
        }
        assertEquals("android.net.vpn.CONFIRM", consent.getAction());
        // Cancelling the consent screen must resolve the pending prepare call with granted false.
        shadowOf(page.activity).receiveResult(consent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(data(page.reply(id)).getBoolean("granted"));

        // With a null prepare result consent is already held, so prepare is expected to answer
        // granted true at once.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(data(page.call("prepare", "{}")).getBoolean("granted"));
    }

    @Test
    public void diagnoseConnectionWithoutTunnelReportsTheNetworkAndRecordedEvents() throws Exception {
        // A captive-portal network that has INTERNET but not VALIDATED must be reported as
        // captive; below, INTERNET alone gives unvalidated.
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        Page page = new Page();
        // Recorded before the call, so the report's lastInterruption carries this reason; no
        // service failure was recorded, so that key must be absent.
        VpnDiagnostics.record(app, VpnDiagnostics.Interruption.VPN_REVOKED);
        JSONObject report = data(page.call("diagnoseConnection", "{}"));
        assertEquals("captive", report.getString("internet"));
        assertEquals("wifi", report.getString("transport"));
        // Page cleared activeConnection, so with no tunnel the tunnel check is expected to be
        // skipped.
        assertEquals("skipped", report.getString("tunnel"));
        assertTrue(report.getJSONObject("dnsCheck").has("status"));
        assertEquals("VPN_REVOKED", report.getJSONObject("lastInterruption").getString("reason"));
        assertFalse(report.has("lastServiceFailure"));

        network(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertEquals("unvalidated", data(page.call("diagnoseConnection", "{}")).getString("internet"));
        Object plugin = page.activity.getBridge().getPlugin("ThreadVpn").getInstance();
        // Sets the plugin's private busy flag by reflection to mimic a check already running; the
        // next diagnose must then fail with the busy message instead of running. The flag is left
        // set.
        ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getField(plugin, "checkingConnection").set(true);
        JSONObject second = page.call("diagnoseConnection", "{}");
        assertEquals("Проверка уже выполняется", second.getJSONObject("error").getString("message"));
    }

    @Test
    public void measureDelayGoesThroughTheCoreAndCoreVersionNamesIt() throws Exception {
        // Binds to port 0 for a free ephemeral port; /ok answers 204 with no body, and any other
        // path gets the server's default 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> { exchange.sendResponseHeaders(204, -1); exchange.close(); });
        server.start();
        try {
            Page page = new Page();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A reachable URL must give a delay of zero or more; a 404 and an unparsable config x
            // both give -1, so -1 covers a failed request as well as a failed setup.
            assertTrue(data(page.call("measureDelay", "{\"config\":\"{}\",\"url\":\"" + base + "/ok\"}")).getLong("delay") >= 0);
            assertEquals(-1, data(page.call("measureDelay", "{\"config\":\"{}\",\"url\":\"" + base + "/missing\"}")).getLong("delay"));
            assertEquals(-1, data(page.call("measureDelay", "{\"config\":\"x\",\"url\":\"" + base + "/ok\"}")).getLong("delay"));
            assertTrue(data(page.call("coreVersion", "{}")).getString("version").contains("stand-in"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Installs a package and adds one launcher activity for it; calling this twice for one package
     * adds two launcher entries for the same app. system sets FLAG_SYSTEM, and the label comes
     * from nonLocalizedLabel.
     */
    private void launcherApp(String pkg, String activity, boolean system) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.name = pkg;
        info.nonLocalizedLabel = "App " + pkg;
        info.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = activity;
        resolve.activityInfo.applicationInfo = info;
        // Each call appends another ResolveInfo to the result list of the MAIN/LAUNCHER intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    @Test
    public void listAppsGivesEachLauncherAppOnceWithoutThisApp() throws Exception {
        // Two activities of one package test that apps are listed once, and this app's own
        // launcher entry tests that it is left out, so four entries must give two apps.
        launcherApp("com.example.mail", "Inbox", false);
        launcherApp("com.example.mail", "Compose", false);
        launcherApp("com.android.settings", "Settings", true);
        launcherApp(app.getPackageName(), "top.talvovel.lk.MainActivity", false);
        JSONArray apps = data(new Page().call("listApps", "{}")).getJSONArray("apps");
        assertEquals(2, apps.length());
        // Index 0 is expected to be the mail app, and index 1 the system settings app.
        JSONObject mail = apps.getJSONObject(0);
        assertEquals("com.example.mail", mail.getString("id"));
        assertEquals("App com.example.mail", mail.getString("name"));
        assertFalse(mail.getBoolean("system"));
        // Icons come back as PNG data URIs.
        assertTrue(mail.getString("icon").startsWith("data:image/png;base64,"));
        assertTrue(apps.getJSONObject(1).getBoolean("system"));
    }

    @Test
    public void deviceInfoGivesAStableHwidAndTheDevice() throws Exception {
        Page page = new Page();
        JSONObject info = data(page.call("deviceInfo", "{}"));
        // hwid must be 16 lowercase hex characters and must be the same on a second call.
        assertTrue(info.getString("hwid").matches("[0-9a-f]{16}"));
        assertEquals(info.getString("hwid"), data(page.call("deviceInfo", "{}")).getString("hwid"));
        // sdk, appVersion and appBuild are compared with fixed values, so changing the emulated
        // SDK level or the app's version numbers breaks this test.
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.has("model"));
        assertEquals("1.2", info.getString("appVersion"));
        assertEquals(1, info.getLong("appBuild"));
    }

    @Test
    public void localAddressesNameSiteLocalIpv4AndTheirKinds() throws Exception {
        // The host's own interfaces decide what comes back, and the list may be empty; the loop
        // only checks that each returned address is site-local.
        JSONArray addresses = data(new Page().call("localAddresses", "{}")).getJSONArray("addresses");
        for (int i = 0; i < addresses.length(); i++) {
            assertTrue(java.net.InetAddress.getByName(addresses.getJSONObject(i).getString("address")).isSiteLocalAddress());
        }
        // interfaceKind is private and static, so it is called by reflection. Each pair maps an
        // interface name to its expected kind, and eth0 shows that a name matching no rule becomes
        // other.
        String[][] kinds = {{"wlan0", "wifi"}, {"wlan1", "hotspot"}, {"swlan0", "hotspot"}, {"rndis0", "usb"}, {"bt-pan", "bluetooth"}, {"eth0", "other"}};
        for (String[] kind : kinds) {
            assertEquals(kind[0], kind[1], ReflectionHelpers.callStaticMethod(ThreadVpnPlugin.class, "interfaceKind", ClassParameter.from(String.class, kind[0])));
        }
    }

    @Test
    public void fetchSubscriptionTakesHttpsOnlyAndReturnsStatusAndBody() throws Exception {
        Page page = new Page();
        // A plain http URL is refused with the plugin's https-required message.
        assertEquals("Нужна ссылка подписки https://", page.call("fetchSubscription", "{\"url\":\"http://127.0.0.1/sub\"}").getJSONObject("error").getString("message"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SSLContext tls = selfSigned();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/sub", exchange -> {
            // The server echoes the x-hwid and x-device-os request headers as the body. It answers
            // 403 when the URL has any query and 200 otherwise, so both statuses are checked
            // against the same body.
            byte[] body = (exchange.getRequestHeaders().getFirst("x-hwid") + " " + exchange.getRequestHeaders().getFirst("x-device-os")).getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Makes HttpsURLConnection accept the self-signed certificate process-wide; the default
        // stays set after this test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/sub";
            String hwid = data(page.call("deviceInfo", "{}")).getString("hwid");
            JSONObject ok = data(page.call("fetchSubscription", "{\"url\":\"" + url + "\"}"));
            assertEquals(200, ok.getInt("status"));
            // The body shows the request carried this device's hwid from deviceInfo and Android as
            // the OS header.
            assertEquals(hwid + " Android", ok.getString("body"));
            // A 403 still comes back as data with its status and body, not as an error.
            JSONObject denied = data(page.call("fetchSubscription", "{\"url\":\"" + url + "?expired\"}"));
            assertEquals(403, denied.getInt("status"));
            assertEquals(hwid + " Android", denied.getString("body"));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, its port refuses the connection, which must give the NETWORK
        // error code.
        JSONObject down = page.call("fetchSubscription", "{\"url\":\"https://127.0.0.1:" + server.getAddress().getPort() + "/sub\"}");
        assertEquals("NETWORK", down.getJSONObject("error").getString("code"));
    }

    /** A TLS context whose key and trust are one self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    static SSLContext selfSigned() throws Exception {
        // createTempFile leaves an empty file, so it is deleted and only its unique path is kept
        // for keytool to create the store at.
        File store = File.createTempFile("tls", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
            "-keyalg", "RSA", "-keystore", store.getPath(), "-storepass", "secret", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
        // A nonzero exit fails here instead of later, when the store is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is used as the trust store, so the context trusts exactly the certificate
        // it presents; the test server and the client's socket factory share this context.
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Test
    public void shareFileWritesToExportsAndOpensAChooser() throws Exception {
        Page page = new Page();
        // A name with ../ and a space must stay inside exports: the expected file turns the slash
        // and the space into underscores, so ../my conf.json becomes .._my_conf.json.
        data(page.call("shareFile", "{\"name\":\"../my conf.json\",\"text\":\"{}\"}"));
        File file = new File(app.getCacheDir(), "exports/.._my_conf.json");
        assertEquals("{}", Files.readString(file.toPath()));
        // shareFile starts a chooser that wraps the inner intent, whose stream is a FileProvider
        // content URI for that file under the exports root.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // .json gives application/json here and .txt gives text/plain below, so the type follows
        // the file's extension.
        assertEquals("application/json", send.getType());
        assertEquals("content://top.talvovel.lk.fileprovider/exports/.._my_conf.json", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        data(page.call("shareFile", "{\"name\":\"log.txt\",\"text\":\"x\"}"));
        assertEquals("text/plain", ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void settingsScreensAndBackgroundStatus() throws Exception {
        Page page = new Page();
        data(page.call("openVpnSettings", "{}"));
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        data(page.call("openAppSettings", "{}"));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        data(page.call("requestBatteryUnrestricted", "{}"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        // without the direct dialog the general list opens
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "Battery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        data(page.call("requestBatteryUnrestricted", "{}"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // batteryUnrestricted starts false and turns true once the shadow PowerManager reports
        // that the app ignores battery optimizations.
        assertFalse(data(page.call("backgroundStatus", "{}")).getBoolean("batteryUnrestricted"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(data(page.call("backgroundStatus", "{}")).getBoolean("batteryUnrestricted"));
    }

    @Test
    public void readLogsGivesTheNewestLinesLastAndClearLogsEmptiesThem() throws Exception {
        File dir = VpnLogs.dir(app);
        long now = System.currentTimeMillis();
        // Two app logs, one core error log and one core access log, each with eight numbered
        // lines.
        String[] names = {"app-20260101.log", "app-20260102.log", "core-error-20260102-100000.log", "core-access-20260102-100000.log"};
        for (int f = 0; f < names.length; f++) {
            try (FileWriter out = new FileWriter(new File(dir, names[f]))) {
                for (int i = 1; i <= 8; i++) out.write(names[f] + " " + i + "\n");
            }
            // Sets modification times one minute apart, oldest first: with four files, f=0 is 240
            // s old and f=3 is 60 s old, so modification order matches the array order.
            new File(dir, names[f]).setLastModified(now - 60_000 * (names.length - f));
        }
        Page page = new Page();
        JSONObject read = data(page.call("readLogs", "{\"kind\":\"app\",\"lines\":3}"));
        String[] lines = read.getString("text").split("\n");
        assertEquals(10, lines.length);
        assertEquals("app-20260101.log 7", lines[0]);
        assertEquals("app-20260102.log 8", lines[9]);
        assertEquals(2, read.getInt("files"));
        // With no lines option, all of the core-access log comes back, so its eighth line is at
        // index 7.
        assertEquals("core-access-20260102-100000.log 8", data(page.call("readLogs", "{\"kind\":\"core-access\"}")).getString("text").split("\n")[7]);
        // Without kind, the core-error log is the one read.
        assertTrue(data(page.call("readLogs", "{}")).getString("text").startsWith("core-error"));
        // A kind containing path characters is rejected with the unknown-log message.
        assertEquals("Неизвестный журнал", page.call("readLogs", "{\"kind\":\"../x\"}").getJSONObject("error").getString("message"));

        data(page.call("clearLogs", "{}"));
        JSONObject cleared = data(page.call("readLogs", "{\"kind\":\"app\"}"));
        // After clearLogs the app kind reads as empty text from zero files.
        assertEquals("", cleared.getString("text"));
        assertEquals(0, cleared.getInt("files"));
    }
}
