/*
 * Builds one JSObject snapshot of network and VPN health: whether the active network is validated
 * and its transport, DNS for a check host, tunnel reachability through two HTTP endpoints,
 * optional DNS and TCP probes of the VPN gateway, and device, power and app facts. DNS and tunnel
 * probes run on two small pools and are awaited against deadlines counted from the start of the
 * check. The gateway TCP probe runs on the calling thread between those waits. Service state is
 * read once at the start and compared at the end, so results from a VPN that restarted or a
 * network that switched are reported as "changed". record and recordFailure store the last
 * interruption and the last service failure, and check reads them back.
 */
package top.talvovel.lk.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import top.talvovel.lk.vpn.ThreadVpnService.ActiveConnection;
import top.talvovel.lk.vpn.VpnProbe.Check;
import top.talvovel.lk.vpn.VpnProbe.Failure;
import top.talvovel.lk.vpn.VpnProbe.Gateway;
import top.talvovel.lk.vpn.VpnProbe.Resolution;

/**
 * Снимок диагностики состояния сети и VPN.
 */
final class VpnDiagnostics {

    /** Дедлайны проверок DNS и туннеля от начала обследования. */
    private static final long DNS_LIMIT_MS = 4_000;
    /**
     * Both limits are added to the same start time, so tunnel probes get 10 s more than DNS. Time
     * spent on the synchronous gateway TCP probe also uses up the tunnel deadline.
     */
    private static final long TUNNEL_LIMIT_MS = 14_000;

    /**
     * The same host is resolved over the underlying network and fetched through the tunnel in
     * PRIMARY_URL.
     */
    private static final String CHECK_HOST = "www.gstatic.com";
    private static final String PRIMARY_URL = "https://" + CHECK_HOST + "/generate_204";
    private static final String BACKUP_URL = "https://cp.cloudflare.com/generate_204";

    /**
     * Separate pools keep hung DNS tasks from causing tunnel probes to be rejected. A single check
     * submits at most two tasks to each pool. Tasks still running from an earlier check can fill
     * the pool, and then submit returns null and the probe shows as unknown.
     */
    private static final ThreadPoolExecutor DNS = probePool();
    private static final ThreadPoolExecutor TUNNEL = probePool();

    /** Пул без очереди: при занятых потоках задача отклоняется. */
    private static ThreadPoolExecutor probePool() {
        // No core threads, up to two threads, and idle threads end after 30 s. The
        // SynchronousQueue hands a task straight to a thread, so a third concurrent task is
        // rejected instead of queued.
        return new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    private VpnDiagnostics() {}

    /** Причина разрыва туннеля. */
    enum Interruption { CORE_STOPPED, SERVICE_STOPPED, VPN_REVOKED, SYSTEM_RESTART }

    /** Операция создания VPN, в которой произошёл сбой. */
    enum ServicePhase { CORE_SETUP, ANDROID_TUN, CORE_START, SERVICE_SETUP, RECOVERY }

    static JSObject check(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network underlying = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = underlying == null ? null : cm.getNetworkCapabilities(underlying);

        String internet;
        // A missing ConnectivityManager gives "unknown" and no active network gives "offline".
        // Captive portal is tested before validation, so a validated captive network still reports
        // "captive".
        if (underlying == null) internet = cm == null ? "unknown" : "offline";
        else if (caps == null) internet = "unknown";
        else if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) internet = "captive";
        else internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? "ok" : "unvalidated";

        String transport;
        // VPN is tested first, so it takes precedence over any other transport that the same
        // capabilities carry.
        if (caps == null) transport = "unknown";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transport = "vpn";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transport = "wifi";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transport = "mobile";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transport = "ethernet";
        else transport = "other";

        long started = SystemClock.elapsedRealtime();
        // Снимок состояния сервиса делается один раз.
        String vpnState = ThreadVpnService.state;
        ActiveConnection connection = ThreadVpnService.activeConnection;
        long connectedAt = ThreadVpnService.connectedAt;
        // A tunnel counts as running only when the state string is "connected" and a connection
        // object exists. The gateway is read only then.
        boolean running = "connected".equals(vpnState) && connection != null;
        Gateway gateway = running ? connection.gateway() : null;
        boolean underTunnel = "vpn".equals(transport);
        // Gateway probes need a non-VPN active network. When the VPN is the active network, the
        // gateway block reports dns and tcp as skipped.
        boolean gatewayProbes = gateway != null && underlying != null && !underTunnel;

        // Все проверки стартуют сразу и общий дедлайн отсчитывается от старта обследования:
        // медленное или зависающее гнездо не должно задерживать зонд, TCP или следующий DNS-адрес.
        long dnsDeadline = started + DNS_LIMIT_MS;
        long tunnelDeadline = started + TUNNEL_LIMIT_MS;
        // A rejected submit yields null, and await turns null into a null result.
        Future<Resolution> primaryResolution = underlying == null ? null
                : submit(DNS, () -> VpnProbe.resolve(underlying, CHECK_HOST));
        Future<Resolution> gatewayResolution = gatewayProbes
                ? submit(DNS, () -> VpnProbe.resolve(underlying, gateway.address())) : null;
        Future<Check> primaryCheck = running
                ? submit(TUNNEL, () -> connection.measure(PRIMARY_URL)) : null;
        Future<Check> backupCheck = running
                ? submit(TUNNEL, () -> connection.measure(BACKUP_URL)) : null;
        // A timeout yields a Resolution carrying a deadline failure. Interruption or a failed task
        // yields null, which status later turns into "unknown".
        Resolution resolution = await(primaryResolution, dnsDeadline,
                () -> new Resolution(timeout(started), null));
        Resolution gatewayDns = await(gatewayResolution, dnsDeadline,
                () -> new Resolution(timeout(started), null));
        // TCP runs here, synchronously, only when gateway DNS returned at least one address and
        // the gateway has tcp set. Otherwise it is skipped.
        Check tcp = gatewayProbes && gatewayDns != null && gatewayDns.addresses() != null
                && gatewayDns.addresses().length > 0 && gateway.tcp()
                ? VpnProbe.tcp(underlying, gatewayDns.addresses(), gateway.port())
                : Check.skipped();
        // Example: if the DNS waits took 4 s and TCP took 3 s, primary waits at most 7 s, and
        // backup waits only for what is left of the same 14 s.
        Check primary = await(primaryCheck, tunnelDeadline, () -> timeout(started));
        Check backup = await(backupCheck, tunnelDeadline, () -> timeout(started));

        // The active network is compared at the end with the one at the start. Objects.equals
        // treats two nulls as equal, and with no ConnectivityManager this is false.
        boolean changed = cm != null && !Objects.equals(underlying, cm.getActiveNetwork());
        // Пока измерения выполнялись, VPN мог быть остановлен и заново поднят, поэтому
        // у моста, зонда и состояния должны быть тот же сервис и то же состояние,
        // что в начале обследования.
        boolean vpnChanged = connection != ThreadVpnService.activeConnection
                || !vpnState.equals(ThreadVpnService.state);

        Check displayDns = status(resolution, underlying != null);
        String tunnel;
        // A timeout produces a "failed" Check, so it counts as finished. Example: primary ok and
        // backup timed out gives "partial". Only null or unknown results on both sides give
        // "unknown".
        if (!running) tunnel = "skipped";
        else if (!finished(primary) && !finished(backup)) tunnel = "unknown";
        else if (ok(primary) && ok(backup)) tunnel = "ok";
        else if (ok(primary) || ok(backup)) tunnel = "partial";
        else tunnel = "failed";
        // A VPN change always overrides the classification. A network change overrides it only
        // when a tunnel was actually measured.
        if (vpnChanged || (changed && running)) {
            // Туннель меряли по старому пути; не маскируем это уверенной классификацией.
            tunnel = "changed";
        }

        PowerManager power = context.getSystemService(PowerManager.class);
        // When the network changed, internet and dnsCheck are replaced, because both describe the
        // old network.
        JSObject out = new JSObject()
                .put("checkedAt", System.currentTimeMillis())
                .put("internet", changed ? "changed" : internet)
                .put("transport", transport)
                .put("networkChanged", changed)
                .put("dnsCheck", (changed ? Check.unknown() : displayDns).json())
                .put("tunnel", tunnel)
                .put("vpnState", vpnState)
                .put("durationMs", SystemClock.elapsedRealtime() - started)
                .put("connectedAt", connectedAt)
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("androidSdk", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("appVersion", AppUpdater.installedName(context))
                .put("appBuild", AppUpdater.installedCode(context));
        // Metered means the NOT_METERED capability is absent. The key is left out when there are
        // no capabilities.
        if (caps != null) out.put("metered", !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        if (power != null) {
            out.put("batteryUnrestricted", power.isIgnoringBatteryOptimizations(context.getPackageName()))
                    .put("powerSave", power.isPowerSaveMode())
                    .put("deviceIdle", power.isDeviceIdleMode());
        }
        // Per-probe details are left out when the tunnel result is "changed".
        if (!"changed".equals(tunnel)) {
            out.put("primaryCheck", status(primary, running).json())
                    .put("backupCheck", status(backup, running).json());
            if (gateway != null) out.put("gateway", gateway.json()
                    .put("dns", status(gatewayDns, gatewayProbes).json())
                    .put("tcp", tcp.json()));
        }

        // A zero time means record or recordFailure has never written that entry, so that block is
        // left out.
        SharedPreferences status = history(context);
        long interruptedAt = status.getLong("time", 0);
        if (interruptedAt > 0) out.put("lastInterruption", new JSObject()
                .put("time", interruptedAt).put("reason", status.getString("reason", "")));
        long failedAt = status.getLong("failureTime", 0);
        if (failedAt > 0) out.put("lastServiceFailure", new JSObject()
                .put("time", failedAt).put("phase", status.getString("phase", ""))
                .put("failure", status.getString("failure", "")));
        return out;
    }

    private static <T> Future<T> submit(ThreadPoolExecutor pool, Callable<T> task) {
        try { return pool.submit(task); }
        catch (RejectedExecutionException ignored) { return null; }
    }

    /**
     * The deadline is absolute and the wait is clamped at 0. Past the deadline, get still returns
     * a result that is already done, and times out otherwise. cancel(true) in finally interrupts a
     * probe that is still running and does nothing to one that has completed.
     */
    private static <T> T await(Future<T> future, long deadline, Supplier<T> unknown) {
        if (future == null) return null;
        try {
            long wait = Math.max(0, deadline - SystemClock.elapsedRealtime());
            return future.get(wait, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
            return unknown.get();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException ignored) {
            return null;
        } finally {
            // У зависшего системного вызова нет гарантии отмены; основной поток его не ждёт.
            future.cancel(true);
        }
    }

    /**
     * The elapsed time is measured from the start of the whole check, not from the start of the
     * probe.
     */
    private static Check timeout(long started) {
        return new Check("failed", SystemClock.elapsedRealtime() - started, Failure.DEADLINE, 0);
    }

    /**
     * Only "ok" and "failed" count as finished. Null and any other status do not.
     */
    private static boolean finished(Check check) {
        return check != null && ("ok".equals(check.status()) || "failed".equals(check.status()));
    }

    private static boolean ok(Check check) {
        return check != null && "ok".equals(check.status());
    }

    /**
     * A missing result becomes "unknown" when the probe was attempted and "skipped" when it was
     * not.
     */
    private static Check status(Check check, boolean probed) {
        if (check != null) return check;
        return probed ? Check.unknown() : Check.skipped();
    }

    private static Check status(Resolution resolution, boolean probed) {
        return status(resolution == null ? null : resolution.check(), probed);
    }

    /**
     * Each call overwrites the previous interruption. apply writes asynchronously.
     */
    static void record(Context context, Interruption interruption) {
        history(context).edit()
                .putLong("time", System.currentTimeMillis())
                .putString("reason", interruption.name())
                .apply();
    }

    /**
     * Only the failure class from VpnProbe.classify is stored, not the exception message.
     */
    static void recordFailure(Context context, ServicePhase phase, Exception error) {
        history(context).edit()
                .putLong("failureTime", System.currentTimeMillis())
                .putString("phase", phase.name())
                .putString("failure", VpnProbe.classify(error).name())
                .apply();
    }

    private static SharedPreferences history(Context context) {
        return context.getSharedPreferences("thread_vpn_diagnostics", Context.MODE_PRIVATE);
    }
}
