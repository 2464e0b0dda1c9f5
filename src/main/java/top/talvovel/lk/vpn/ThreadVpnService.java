/*
 * Runs the VPN connection as a foreground service. connect builds an Android TUN interface from
 * the saved VpnOptions and hands its descriptor to a core controller, then a self-reposting stats
 * tick feeds speeds to the listener, the status notification and the widget. startVpn and stopVpn
 * set the persisted wanted flag, which decides whether a system restart reconnects and whether a
 * destroy counts as an interruption. User stops, failures and drops all tear down through release;
 * dropped may keep the TUN up for the kill switch or reconnect at once. CoreEvents lets only the
 * core the service currently holds report a drop.
 */
package top.talvovel.lk.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONObject;

import top.talvovel.lk.MainActivity;
import top.talvovel.lk.R;
import top.talvovel.lk.vpn.VpnDiagnostics.Interruption;
import top.talvovel.lk.vpn.VpnDiagnostics.ServicePhase;

/**
 * VPN-туннель: TUN-интерфейс Android и ядро Xray. Состояние лежит в статических полях для плагина,
 * диагностики и виджета; все переходы выполняются в главном потоке.
 */
public class ThreadVpnService extends VpnService {

    /**
     * Receiver set through the static listener field; callers copy the field into a local first,
     * so a concurrent clear between check and call cannot cause a null call.
     */
    interface Listener {
        void onState(String state, String error);

        void onStats(long up, long down, long upTotal, long downTotal);
    }

    /** Работающее соединение: ядро и шлюз из конфигурации, для диагностики. */
    record ActiveConnection(CoreController core, VpnProbe.Gateway gateway) {
        /** Delay of url through the running core: ok with its time, or the classified failure. */
        VpnProbe.Check measure(String url) {
            // started is taken before the call, so the check's time covers the whole measureDelay
            // round trip; any exception becomes a classified failure instead of escaping.
            long started = SystemClock.elapsedRealtime();
            try {
                core.measureDelay(url);
                return VpnProbe.Check.ok(started);
            } catch (Exception error) {
                return VpnProbe.failure(started, error);
            }
        }
    }

    private static final String CHANNEL = "vpn-status";
    private static final String EVENTS = "vpn-events";
    // AppUpdater posts with id 3.
    private static final int NOTIFY_ID = 1;
    /**
     * Event notifications all use this id and are told apart by tag, so a new event with a tag
     * already shown replaces the old one.
     */
    private static final int EVENT_ID = 2;
    /** Private LAN ranges kept out of the tunnel with bypassLan: address and prefix length. */
    private static final long[][] LAN = {{0x0A000000L, 8}, {0xAC100000L, 12}, {0xC0A80000L, 16}, {0xA9FE0000L, 16}};

    static volatile Listener listener;
    /**
     * Holds disconnected, connecting, connected or error as set by setState; VpnWidget reads it
     * directly.
     */
    static volatile String state = "disconnected";
    static volatile String lastError;
    /**
     * Wall-clock millis of the last successful connect, set to 0 by release; VpnWidget turns it
     * into an elapsedRealtime base for its timer.
     */
    static volatile long connectedAt;
    static volatile String serverName = "";
    /**
     * Byte totals since the last connect, summed from each stats tick and reset to 0 in connect.
     */
    static volatile long upTotal;
    static volatile long downTotal;
    /** Bytes per second at the last stats tick. */
    static volatile long upSpeed;
    static volatile long downSpeed;
    /**
     * Set only after a successful connect and cleared by release, so a non-null value means a core
     * from the last connect is still held.
     */
    static volatile ActiveConnection activeConnection;

    /** The running service, for stopVpn. */
    private static ThreadVpnService running;

    /**
     * Stats ticks, stopVpn and core callbacks are all posted here, so core and tun are read and
     * written on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ParcelFileDescriptor tun;
    private CoreController core;
    /**
     * Options of the current or last connect; the stats tick, interval and dropped read them.
     */
    private VpnOptions options;

    /**
     * Each tick queries the core's proxy uplink and downlink counters, adds them to the totals,
     * turns them into per-second rates over the tick period and reposts itself; removeCallbacks in
     * connect and release ends the chain.
     */
    private final Runnable stats = new Runnable() {
        @Override
        public void run() {
            // A tick that fires after stopCore cleared core ends the chain without reposting.
            if (core == null) return;
            long period = interval();
            long up = core.queryStats("proxy", "uplink");
            long down = core.queryStats("proxy", "downlink");
            upTotal += up;
            downTotal += down;
            // Example: 1500 bytes up during a 500 ms performance tick gives 1500 * 1000 / 500 =
            // 3000 B/s.
            upSpeed = up * 1000 / period;
            downSpeed = down * 1000 / period;
            Listener current = listener;
            if (current != null) current.onStats(upSpeed, downSpeed, upTotal, downTotal);
            // The speed is written into the ongoing status notification under the same id, and
            // setOnlyAlertOnce keeps these updates silent.
            if (options.notifySpeed) {
                getSystemService(NotificationManager.class).notify(NOTIFY_ID, notification(options.name, speedText(upSpeed, downSpeed)));
            }
            VpnWidget.updateAll(ThreadVpnService.this);
            main.postDelayed(this, period);
        }
    };

    /** Marks the connection wanted and starts the service in the foreground. */
    static void startVpn(Context context) {
        // Wanted is stored before starting, so a later sticky restart, which arrives with a null
        // intent, knows whether to reconnect.
        VpnOptions.setWanted(context, true);
        ContextCompat.startForegroundService(context, new Intent(context, ThreadVpnService.class));
    }

    static void stopVpn(Context context) {
        VpnOptions.setWanted(context, false);
        // Posted so shutdown runs on the main thread like every other transition; with no running
        // service only the wanted flag changes.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running != null) running.shutdown("disconnected", null);
        });
    }

    /** Notification on its own channel; tapping it opens the app. */
    static void postEvent(Context context, String title, String text, String tag) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        channel(manager, EVENTS, "События VPN", NotificationManager.IMPORTANCE_DEFAULT);
        // Notified by tag with the fixed EVENT_ID, so a restore event tagged drop replaces the
        // drop event.
        manager.notify(tag, EVENT_ID, new NotificationCompat.Builder(context, EVENTS)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build());
    }

    static String speedText(long up, long down) {
        return "↑ " + rate(up) + "  ↓ " + rate(down);
    }

    private static String rate(long bytes) {
        // Thresholds are powers of 1024: 1536 gives "1.5 КБ/с" and 1023 stays "1023 Б/с";
        // Locale.ROOT keeps a dot as the decimal separator.
        if (bytes < 1024) return bytes + " Б/с";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f КБ/с", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f МБ/с", bytes / (1024.0 * 1024.0));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the static stopVpn can reach this instance; onDestroy clears it only if it still
        // points here.
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a START_STICKY service with a null intent, while startVpn always
        // passes one.
        if (intent == null) {
            // The system restarted the service: reconnect only while the user wants the connection.
            if (!VpnOptions.isWanted(this)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            VpnDiagnostics.record(this, Interruption.SYSTEM_RESTART);
        }
        // Every start, even while already connected, runs a full connect that replaces the core
        // and TUN; VpnWidget relies on this to switch servers.
        connect(false);
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        dropped(Interruption.VPN_REVOKED);
    }

    @Override
    public void onDestroy() {
        // Only a destroy while the connection is still wanted counts as an interruption; stopVpn,
        // failed and the non-restoring path of dropped clear wanted first, so their destroys
        // record nothing.
        if (VpnOptions.isWanted(this)) {
            VpnDiagnostics.record(this, Interruption.SERVICE_STOPPED);
            release(true);
            setState("disconnected", null);
        }
        if (running == this) running = null;
        super.onDestroy();
    }

    /** Builds the TUN interface and starts the core; a running connection is replaced. */
    private void connect(boolean recovery) {
        setState("connecting", null);
        // phase is advanced before each stage so a failure is recorded against the stage that
        // threw.
        ServicePhase phase = ServicePhase.SERVICE_SETUP;
        // The current TUN is kept aside so the new interface can be established before the old one
        // is closed.
        ParcelFileDescriptor previous = tun;
        try {
            // Foreground first: a service started by startForegroundService must get there even when
            // connecting fails.
            channel(getSystemService(NotificationManager.class), CHANNEL, "Состояние VPN", NotificationManager.IMPORTANCE_LOW);
            startForeground(NOTIFY_ID, notification("THREAD SHIELD", "Подключение…"));

            phase = ServicePhase.CORE_SETUP;
            options = VpnOptions.load(this);
            if (options == null) throw new IllegalStateException("Нет конфигурации сервера");
            CoreEnv.ensure(this);
            VpnLogs.prune(this, options.logRetentionHours);

            phase = ServicePhase.ANDROID_TUN;
            // The stats chain and old core stop before the new TUN is built, and stopCore clears
            // core first so the old core's shutdown callback is not taken as a drop.
            main.removeCallbacks(stats);
            stopCore();
            tun = builder(options).establish();
            if (tun == null) throw new IllegalStateException("Нет разрешения на VPN");
            // The old interface stays up until the new one replaces it, so nothing leaks in between.
            if (previous != null) previous.close();

            phase = ServicePhase.CORE_START;
            // The saved config's log section is kept, but its error and access paths always point
            // at the app's own log files.
            JSONObject config = new JSONObject(options.config);
            JSONObject log = config.optJSONObject("log");
            if (log == null) log = new JSONObject();
            String[] paths = VpnLogs.corePaths(this);
            config.put("log", log.put("error", paths[0]).put("access", paths[1]));
            CoreEvents events = new CoreEvents();
            // The controller is also stored in the events object so its shutdown callback can
            // check whether this core is still current.
            core = events.controller = Libv2ray.newCoreController(events);
            // The core is handed the TUN file descriptor together with the patched config.
            core.startLoop(config.toString(), tun.getFd());
        } catch (Exception error) {
            // A failure during a recovery reconnect is recorded as RECOVERY whatever stage threw.
            failed(recovery ? ServicePhase.RECOVERY : phase, error);
            return;
        }
        connectedAt = System.currentTimeMillis();
        serverName = options.name;
        upTotal = downTotal = upSpeed = downSpeed = 0;
        activeConnection = new ActiveConnection(core, VpnProbe.gateway(options.config));
        VpnLogs.app(this, "подключено: " + options.name);
        getSystemService(NotificationManager.class).notify(NOTIFY_ID, notification(options.name, "Подключено"));
        setState("connected", null);
        // The first stats tick runs one interval after connecting.
        main.postDelayed(stats, interval());
        // The restore event reuses the drop tag, so it replaces any drop notification still shown.
        if (recovery && options.notifyRestore) postEvent(this, "VPN восстановлен", options.name, "drop");
    }

    private Builder builder(VpnOptions options) throws Exception {
        Builder builder = new Builder()
            .setSession(options.name)
            .setMtu(options.mtu)
            .setConfigureIntent(openApp(this))
            .addAddress("172.19.0.1", 30);
        // With bypassLan the IPv4 default route becomes the split from routeAround, which leaves
        // 10/8, 172.16/12, 192.168/16 and 169.254/16 out of the tunnel.
        if (options.bypassLan) routeAround(builder, 0, 0);
        else builder.addRoute("0.0.0.0", 0);
        // With bypassLan only global unicast goes in, so ULA and link-local stay out.
        if (options.ipv6) builder.addAddress("fdfe:dcba:9876::1", 126).addRoute(options.bypassLan ? "2000::" : "::", options.bypassLan ? 3 : 0);
        for (String server : options.dns) builder.addDnsServer(server);
        for (String app : options.apps) {
            // The apps list is applied only for include or exclude; with any other mode no app
            // rule is added and every app uses the tunnel.
            try {
                if ("include".equals(options.appsMode)) builder.addAllowedApplication(app);
                else if ("exclude".equals(options.appsMode)) builder.addDisallowedApplication(app);
            } catch (PackageManager.NameNotFoundException ignored) {
                // An app removed since it was picked is skipped.
            }
        }
        return builder;
    }

    /** Routes the IPv4 block address/prefix, split around the LAN ranges that it overlaps. */
    private static void routeAround(Builder builder, long address, int prefix) {
        for (long[] lan : LAN) {
            int shift = 32 - (int) Math.min(prefix, lan[1]);
            // Compares the top min(prefix, LAN prefix) bits; equal bits mean one block contains
            // the other.
            if (address >>> shift != lan[0] >>> shift) continue;
            // The block lies inside a LAN range, so it gets no route.
            if (prefix >= lan[1]) return;
            // Only the first overlapping range splits the block; each half is checked again
            // against all ranges.
            routeAround(builder, address, prefix + 1);
            routeAround(builder, address | 1L << (31 - prefix), prefix + 1);
            return;
        }
        // Formats the 32-bit value as a dotted quad, for example 0x0B000000 as 11.0.0.0.
        builder.addRoute((address >>> 24) + "." + (address >>> 16 & 255) + "." + (address >>> 8 & 255) + "." + (address & 255), prefix);
    }

    /** The core went away without being asked, or the system revoked the VPN. */
    private void dropped(Interruption reason) {
        VpnDiagnostics.record(this, reason);
        VpnLogs.app(this, "обрыв: " + reason);
        // With killSwitch a dropped core leaves the TUN interface up: traffic stays blocked until
        // reconnect or disconnect.
        release(!(options.killSwitch && reason == Interruption.CORE_STOPPED));
        if (options.notifyDrop) postEvent(this, "VPN отключён", "Соединение прервано", "drop");
        // Auto restore reconnects at once with recovery set, and connect replaces any TUN left up.
        if (options.autoRestore && VpnOptions.isWanted(this)) {
            connect(true);
            return;
        }
        VpnOptions.setWanted(this, false);
        // tun is still set only in the killSwitch case; the service then stays in the foreground
        // holding the interface that blocks traffic.
        if (tun == null) {
            stopForeground(true);
            stopSelf();
        }
        setState("disconnected", "Соединение прервано");
    }

    private void failed(ServicePhase phase, Exception error) {
        // Falls back to the class name when there is no message, so a bare NullPointerException is
        // reported as NullPointerException.
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        VpnDiagnostics.recordFailure(this, phase, error);
        VpnLogs.app(this, "сбой " + phase + ": " + message);
        // Wanted is cleared before shutdown so the following onDestroy records no extra
        // interruption and a sticky restart does not reconnect.
        VpnOptions.setWanted(this, false);
        shutdown("error", message);
    }

    private void shutdown(String newState, String error) {
        release(true);
        stopForeground(true);
        stopSelf();
        // State is published last, after core and TUN are released, so anyone seeing disconnected
        // or error finds no running connection.
        setState(newState, error);
    }

    private void release(boolean closeTun) {
        // The tick is removed first so it cannot repost while the core is stopping.
        main.removeCallbacks(stats);
        stopCore();
        activeConnection = null;
        connectedAt = 0;
        // With closeTun false the interface stays up with no core reading it, which is what blocks
        // traffic under the kill switch.
        if (closeTun && tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
            tun = null;
        }
    }

    private void stopCore() {
        CoreController stopped = core;
        // Cleared first, so that the shutdown callback of a core stopped here is not a drop.
        core = null;
        if (stopped != null) stopped.stopLoop();
    }

    private void setState(String newState, String error) {
        // The static fields are written before the listener and widget are told, so both read the
        // new values.
        state = newState;
        lastError = error;
        Listener current = listener;
        if (current != null) current.onState(newState, error);
        VpnWidget.updateAll(this);
    }

    private long interval() {
        // The same value is the tick period and the divisor for per-second speeds: saver 3000 ms,
        // performance 500 ms, otherwise 1000 ms.
        if ("saver".equals(options.performance)) return 3000;
        return "performance".equals(options.performance) ? 500 : 1000;
    }

    /** The status notification; its channel is made once per connect, not on every stats tick. */
    private Notification notification(String title, String text) {
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(this))
            .build();
    }

    private static void channel(NotificationManager manager, String id, String name, int importance) {
        // Channels exist only from API 26, and an existing channel is left as it is, so the
        // importance given here applies only on first creation.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    private static PendingIntent openApp(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call;
        // SINGLE_TOP brings a running activity forward instead of stacking another.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Callbacks of one core; only the core that the service still holds can drop the connection. */
    private final class CoreEvents implements CoreCallbackHandler {
        /**
         * Set right after the controller is created, before startLoop.
         */
        CoreController controller;

        @Override
        public void startup() {
            VpnLogs.app(ThreadVpnService.this, "ядро запущено");
        }

        @Override
        public void shutdown() {
            // Posted to the main looper so the check runs on the thread that changes core.
            main.post(() -> {
                // A core that the service has replaced or stopped no longer equals core, so only
                // an unexpected stop of the current core counts as a drop.
                if (core != null && core == controller) dropped(Interruption.CORE_STOPPED);
            });
        }
    }
}
