/*
 * Tests the connection path end to end under Robolectric. The page posts connect through Page, the
 * plugin records a service start, and runService plays the system's part by building
 * ThreadVpnService from that intent. ShadowVpnServiceBuilder backs the tunnel with a temp file and
 * keeps the last builder, so tests can read the MTU, DNS servers, disallowed apps and routes.
 * State changes arrive on a state listener, and interruptions and failures are read back through
 * diagnoseConnection. consentHeld runs before each test, so prepare succeeds and the service's
 * static state starts fresh.
 */
package top.talvovel.lk.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Looper;
import com.android.internal.net.VpnConfig;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ThreadVpnServiceTest {
    static final String CONFIG = "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":443}]}}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void consentHeld() {
        ShadowVpnService.setPrepareResult(null);
        page = new Page();
    }

    /**
     * Builds connect options with the config quoted as a JSON string, a fixed name and the
     * serverId nl. more is pasted in before the closing brace, so it must begin with a comma or be
     * empty.
     */
    static String connect(String config, String more) {
        return "{\"config\":" + JSONObject.quote(config) + ",\"name\":\"Амстердам\",\"serverId\":\"nl\"" + more + "}";
    }

    /** The system's part: runs the service intent that startVpn recorded. */
    private ServiceController<ThreadVpnService> runService() {
        // connect only records a service start in the shadow; nothing runs until this consumes
        // that intent, builds the service and calls onStartCommand with startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("service started", started);
        return Robolectric.buildService(ThreadVpnService.class, started).create().startCommand(0, 1);
    }

    /**
     * Waits for the next message on the state listener, so each state change must be read in
     * order.
     */
    private String state(String listener) throws Exception {
        return page.reply(listener).getJSONObject("data").getString("state");
    }

    @Test
    public void connectBuildsTheTunnelFromTheOptionsAndDisconnectEndsIt() throws Exception {
        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.example.bank";
        shadowOf(app.getPackageManager()).installPackage(bank);
        // Clears CoreEnv's ready flag so that this connect has to set up the core's environment
        // again, which the geo file checks below rely on.
        ReflectionHelpers.<AtomicBoolean>getStaticField(CoreEnv.class, "ready").set(false);
        String states = page.listen("state");
        JSONObject reply = page.call("connect", connect(CONFIG,
            ",\"mtu\":1400,\"ipv6\":true,\"dns\":[\"9.9.9.9\"],\"appsMode\":\"exclude\",\"apps\":[\"com.example.bank\"]"));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        ServiceController<ThreadVpnService> service = runService();
        // Two state events must arrive, connecting and then connected; if connect fails, the
        // assertion message shows lastError.
        assertEquals("connecting", state(states));
        assertEquals(ThreadVpnService.lastError, "connected", state(states));
        // the core's geo files are in place before it starts
        File xray = CoreEnv.assetDir(app);
        assertTrue(new File(xray, "geoip.dat").exists() && new File(xray, "geosite.dat").exists());
        // No log line under the ThreadVpn tag may carry the geo-base message.
        assertTrue(ShadowLog.getLogsForTag("ThreadVpn").stream().noneMatch(log -> log.msg.contains("гео-база")));

        JSONObject data = page.call("getState", "{}").getJSONObject("data");
        assertEquals("connected", data.getString("state"));
        assertEquals("Амстердам", data.getString("server"));
        assertEquals("nl", data.getString("serverId"));
        assertTrue(data.getLong("connectedAt") > 0);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // mConfig is the builder's private VpnConfig, read by reflection to check that the options
        // reached the builder.
        VpnConfig config = ReflectionHelpers.getField(ShadowVpnServiceBuilder.last, "mConfig");
        assertEquals(1400, config.mtu);
        assertEquals(List.of("9.9.9.9"), config.dnsServers);
        assertEquals(List.of("com.example.bank"), config.disallowedApplications);
        List<RouteInfo> routes = ShadowVpnServiceBuilder.last.routes();
        // bypassLan: the LAN stays out, the rest of IPv4 and global IPv6 go in
        assertFalse(routes(routes, "192.168.1.10"));
        assertFalse(routes(routes, "10.0.0.1"));
        assertTrue(routes(routes, "8.8.8.8"));
        assertTrue(routes(routes, "172.32.0.1"));
        assertTrue(routes(routes, "2a00::1"));

        // disconnect must emit disconnected, make the service stop itself and clear the wanted
        // flag that VpnOptions keeps.
        assertTrue(page.call("disconnect", "{}").getBoolean("success"));
        assertEquals("disconnected", state(states));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(VpnOptions.isWanted(app));
    }

    /**
     * True when any route's destination prefix contains the address.
     */
    private static boolean routes(List<RouteInfo> routes, String address) throws Exception {
        InetAddress target = InetAddress.getByName(address);
        for (RouteInfo route : routes) if (route.getDestination().contains(target)) return true;
        return false;
    }

    @Test
    public void connectIsRejectedWithoutConfigOrConsent() throws Exception {
        // An empty config is refused with the no-config message. Then a non-null prepare result
        // means consent is missing, which must give VPN_PERMISSION with no service started.
        JSONObject empty = page.call("connect", "{\"config\":\"\"}");
        assertFalse(empty.getBoolean("success"));
        assertEquals("Нет конфигурации сервера", empty.getJSONObject("error").getString("message"));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETTINGS"));
        JSONObject noConsent = page.call("connect", connect(CONFIG, ""));
        assertEquals("VPN_PERMISSION", noConsent.getJSONObject("error").getString("code"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aCoreThatFailsToStartGivesErrorAndAServiceFailure() throws Exception {
        // A config that isn't JSON still passes connect, so the failure only shows once the
        // service runs: state error with a message, and a service failure in the CORE_START phase.
        page.call("connect", connect("not json", ""));
        runService();
        JSONObject state = page.call("getState", "{}").getJSONObject("data");
        assertEquals("error", state.getString("state"));
        assertFalse(state.getString("error").isEmpty());
        JSONObject failure = page.call("diagnoseConnection", "{}").getJSONObject("data").getJSONObject("lastServiceFailure");
        assertEquals("CORE_START", failure.getString("phase"));
        assertTrue(failure.has("failure"));
    }

    @Test
    public void revokeAndCoreStopAreRecordedAndAutoRestoreReconnects() throws Exception {
        page.call("connect", connect(CONFIG, ",\"notifyRestore\":true"));
        ServiceController<ThreadVpnService> service = runService();
        ThreadVpnService.ActiveConnection first = ThreadVpnService.activeConnection;

        // autoRestore isn't set here; a revoke must still leave the state connected, with
        // activeConnection replaced by a new one.
        service.get().onRevoke();
        assertEquals("connected", ThreadVpnService.state);
        assertNotSame(first, ThreadVpnService.activeConnection);
        assertEquals("VPN_REVOKED", lastInterruption());

        // Stopping the core's loop stands for the core exiting, and idling the main looper lets
        // the service react. It must reconnect, record CORE_STOPPED and, because notifyRestore is
        // set, post the restored notification.
        ThreadVpnService.activeConnection.core().stopLoop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", ThreadVpnService.state);
        assertEquals("CORE_STOPPED", lastInterruption());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertTrue(posted.stream().anyMatch(n -> "VPN восстановлен".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void withoutAutoRestoreAKillSwitchKeepsTheTunnelUntilDisconnect() throws Exception {
        page.call("connect", connect(CONFIG, ",\"autoRestore\":false,\"killSwitch\":true"));
        ServiceController<ThreadVpnService> service = runService();
        // With autoRestore false, a core stop leaves the state disconnected, but with the kill
        // switch on the service doesn't stop itself; only disconnect makes it stop.
        ThreadVpnService.activeConnection.core().stopLoop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected", ThreadVpnService.state);
        assertEquals("CORE_STOPPED", lastInterruption());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        page.call("disconnect", "{}");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private String lastInterruption() throws Exception {
        return page.call("diagnoseConnection", "{}").getJSONObject("data").getJSONObject("lastInterruption").getString("reason");
    }

    @Test
    public void notifyPostsItsNotification() throws Exception {
        // notify must post a notification with the given title and text and with a content intent
        // set.
        page.call("notify", "{\"title\":\"Проверка\",\"text\":\"Текст\"}");
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Проверка", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Текст", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(posted.contentIntent);
    }

    @Test
    public void statsOfTheCoreReachThePage() throws Exception {
        // / answers 204, and /data sends 3000 zero bytes, so the expected download count is known
        // exactly.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/data", exchange -> {
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.start();
        try {
            page.call("connect", connect(CONFIG, ""));
            runService();
            String stats = page.listen("stats");
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // measure goes through the active connection's core, so its 3000 body bytes must show
            // as downTotal and down in the next stats event, and the request itself must count as
            // upload.
            assertEquals("ok", ThreadVpnService.activeConnection.measure(url + "/data").status());
            // Advances the main looper by a second so that the stats event can be sent before the
            // reply is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            JSONObject data = page.reply(stats).getJSONObject("data");
            assertEquals(3000, data.getLong("downTotal"));
            assertEquals(3000, data.getLong("down"));
            assertTrue(data.getLong("upTotal") > 0);
        } finally {
            server.stop(0);
        }
    }
}
