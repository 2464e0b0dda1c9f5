/*
 * Capacitor plugin named "ThreadVpn" that turns JavaScript calls into work on the VPN service, the
 * v2ray core library and Android system screens. Quick calls resolve on the calling thread, while
 * blocking work goes to the shared pool or the single diagnostics executor and resolves the
 * PluginCall from that worker thread. load sets up the network watcher, the update schedule and a
 * static listener on ThreadVpnService, whose callbacks become "state" and "stats" events, and
 * handleOnDestroy undoes each of these. Connection status is read from static fields of
 * ThreadVpnService, so getState, connect and the "state" event all report the same snapshot. The
 * expected order is prepare first, then connect, which rejects with code VPN_PERMISSION while the
 * system VPN consent is still missing.
 */
package top.talvovel.lk.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import libv2ray.Libv2ray;

import org.json.JSONObject;

import top.talvovel.lk.QrScanActivity;

/**
 * Нативный мост для VPN: запуск ThreadVpnService, выбор приложений, тест задержки,
 * VPN-разрешение, сканер QR, загрузка подписок, обновления приложения и журналы.
 */
@CapacitorPlugin(
    name = "ThreadVpn",
    permissions = {
        @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
    }
)
public class ThreadVpnPlugin extends Plugin {

    // Sent as the User-Agent header on subscription requests; package-private, so other classes in
    // this package can reuse it.
    static final String SUB_USER_AGENT = "TalvoVel/1.2 (Android; Xray)";

    // Shared pool for blocking work (subscriptions, delay tests, app list, updates, logs), so at
    // most 4 of these run at once; handleOnDestroy shuts it down.
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    // Runs connection diagnostics one at a time and apart from the pool, so a slow check never
    // takes a pool thread from subscriptions or delay tests.
    private final ExecutorService diagnostics = Executors.newSingleThreadExecutor();
    // Set while a diagnostic is queued or running; diagnoseConnection uses it to reject a second
    // request instead of queueing it.
    private final java.util.concurrent.atomic.AtomicBoolean checkingConnection =
        new java.util.concurrent.atomic.AtomicBoolean();
    // The listener that load gave the service; handleOnDestroy clears it if it is still there.
    private ThreadVpnService.Listener listener;

    // Reports true when there is no ConnectivityManager, so a missing service never reads as
    // offline. Otherwise the active network must have both INTERNET and VALIDATED, so a Wi-Fi link
    // that has not passed the system connectivity check counts as offline.
    private boolean online() {
        android.net.ConnectivityManager cm = getContext().getSystemService(android.net.ConnectivityManager.class);
        if (cm == null) return true;
        android.net.Network net = cm.getActiveNetwork();
        android.net.NetworkCapabilities nc = net == null ? null : cm.getNetworkCapabilities(net);
        return nc != null &&
            nc.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            nc.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // Non-null only while registered; watchNetwork checks it to avoid registering twice, and
    // handleOnDestroy uses it to unregister.
    private android.net.ConnectivityManager.NetworkCallback networkCallback;
    // Volatile because connectivity callbacks run on a system thread, while watchNetwork seeds the
    // value on the plugin thread.
    private volatile boolean lastOnline = true;

    private void watchNetwork() {
        android.net.ConnectivityManager cm = getContext().getSystemService(android.net.ConnectivityManager.class);
        if (cm == null || networkCallback != null) return;
        // Seeding the last value first means the first callback raises an event only if the state
        // really differs from what the page could already read through networkState.
        lastOnline = online();
        networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
            private void changed() {
                boolean now = online();
                // Several callbacks fire for one change (available, then capabilities), so only a
                // real flip of the computed value raises an event; online -> online is dropped.
                if (now == lastOnline) return;
                lastOnline = now;
                // The last argument asks Capacitor to keep the event until a listener is attached,
                // so a page that subscribes late still gets the latest flip.
                notifyListeners("network", new JSObject().put("online", now), true);
            }
            @Override public void onAvailable(android.net.Network net) { changed(); }
            @Override public void onLost(android.net.Network net) { changed(); }
            @Override public void onCapabilitiesChanged(android.net.Network net, android.net.NetworkCapabilities nc) {
                changed();
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {
            // On failure the field is reset so a later watchNetwork call can try again and
            // handleOnDestroy does not try to unregister a callback that was never registered.
            networkCallback = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Undoes load in reverse: network callback, then executors, then the service listener.
        android.net.ConnectivityManager cm = getContext().getSystemService(android.net.ConnectivityManager.class);
        if (cm != null && networkCallback != null) {
            try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        }
        networkCallback = null;
        // shutdown lets queued and running tasks finish but refuses new ones, so calls made after
        // this point get a RejectedExecutionException from execute.
        diagnostics.shutdown();
        pool.shutdown();
        // Clears the static listener only if it is still the one this instance installed, so a
        // newer plugin instance that has already replaced it keeps receiving events.
        if (ThreadVpnService.listener == listener) ThreadVpnService.listener = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void networkState(PluginCall call) {
        call.resolve(new JSObject().put("online", online()));
    }

    @PluginMethod
    public void diagnoseConnection(PluginCall call) {
        // compareAndSet moves the flag from false to true in one atomic step, so of two concurrent
        // calls exactly one proceeds and the other is rejected at once.
        if (!checkingConnection.compareAndSet(false, true)) {
            call.reject("Проверка уже выполняется");
            return;
        }
        try {
            diagnostics.execute(() -> {
                try {
                    call.resolve(VpnDiagnostics.check(getContext()));
                } catch (RuntimeException error) {
                    call.reject("Не удалось проверить соединение");
                } finally {
                    // Reset in finally so the flag clears even when the check throws, otherwise
                    // every later diagnoseConnection call would be rejected.
                    checkingConnection.set(false);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException error) {
            // The task never ran, so its finally block cannot clear the flag; it is cleared here
            // instead.
            checkingConnection.set(false);
            call.reject("Не удалось запустить проверку");
        }
    }

    @Override
    public void load() {
        watchNetwork();
        AppUpdater.schedule(getContext());
        // Stored both in the static field and in this instance, so handleOnDestroy can later tell
        // whether the service still holds this listener.
        ThreadVpnService.listener = listener = new ThreadVpnService.Listener() {
            @Override
            public void onState(String state, String error) {
                // The state and error arguments are ignored; the event carries a fresh stateObject
                // built from the service's static fields, so it has the same shape as getState.
                notifyListeners("state", stateObject(getContext()), true);
            }

            @Override
            public void onStats(long up, long down, long upTotal, long downTotal) {
                JSObject data = new JSObject();
                data.put("up", up);
                data.put("down", down);
                data.put("upTotal", upTotal);
                data.put("downTotal", downTotal);
                // Stats events are sent without the retain flag, so samples that arrive while
                // nothing is listening are dropped rather than queued.
                notifyListeners("stats", data);
            }
        };
    }

    // Builds the single state shape used by getState, connect and the "state" event: the selected
    // server id from VpnServers plus the service's current state, last error, connect time, server
    // name and traffic totals.
    private static JSObject stateObject(android.content.Context context) {
        JSObject data = new JSObject();
        data.put("serverId", VpnServers.selectedId(context));
        data.put("state", ThreadVpnService.state);
        data.put("error", ThreadVpnService.lastError);
        data.put("connectedAt", ThreadVpnService.connectedAt);
        data.put("server", ThreadVpnService.serverName);
        data.put("upTotal", ThreadVpnService.upTotal);
        data.put("downTotal", ThreadVpnService.downTotal);
        return data;
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(stateObject(getContext()));
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        // Сначала разрешение на уведомления (Android 13+), затем системный диалог VPN.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The notification permission result is not checked; afterNotifications continues to
            // the VPN step whether the user granted it or not.
            requestPermissionForAlias("notifications", call, "afterNotifications");
            return;
        }
        prepareVpn(call);
    }

    @PermissionCallback
    private void afterNotifications(PluginCall call) {
        prepareVpn(call);
    }

    private void prepareVpn(PluginCall call) {
        // VpnService.prepare returns null when consent was already given, so no dialog is shown
        // and granted is true at once.
        Intent permissionIntent = VpnService.prepare(getContext());
        if (permissionIntent == null) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        startActivityForResult(call, permissionIntent, "afterVpnPermission");
    }

    @ActivityCallback
    private void afterVpnPermission(PluginCall call, ActivityResult result) {
        // Only RESULT_OK counts as granted; pressing back or cancelling the system dialog resolves
        // with granted false rather than rejecting.
        call.resolve(new JSObject().put("granted", result.getResultCode() == Activity.RESULT_OK));
    }

    @PluginMethod
    public void scanQr(PluginCall call) {
        Intent intent = new Intent(getContext(), QrScanActivity.class);
        startActivityForResult(call, intent, "afterQrScan");
    }

    @ActivityCallback
    private void afterQrScan(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        // Cancelled covers three cases: the scanner did not return RESULT_OK, it returned no
        // Intent, or the Intent has no "text" extra.
        String text = (result.getResultCode() == Activity.RESULT_OK && data != null)
            ? data.getStringExtra("text") : null;
        if (text == null) {
            call.resolve(new JSObject().put("cancelled", true));
        } else {
            call.resolve(new JSObject().put("text", text));
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // Only presence is checked here; the config string itself reaches the service through the
        // full call data saved below.
        String config = call.getString("config", "");
        if (config == null || config.isEmpty()) {
            call.reject("Нет конфигурации сервера");
            return;
        }
        if (VpnService.prepare(getContext()) != null) {
            // The VPN_PERMISSION code lets the page tell this case apart from other failures and
            // call prepare before trying again.
            call.reject("Нет разрешения на VPN", "VPN_PERMISSION");
            return;
        }
        try {
            // Все параметры вызова сохраняются как настройки сервиса, затем сервис запускается.
            VpnOptions.fromJson(new JSONObject(call.getData().toString())).save(getContext());
            // Options must be saved before startVpn, because the service is started with only the
            // context and has to find its settings in storage.
            ThreadVpnService.startVpn(getContext());
            // The snapshot is taken right after startVpn returns; later transitions reach the page
            // through the "state" event.
            call.resolve(stateObject(getContext()));
        } catch (Exception exception) {
            call.reject(exception.getMessage());
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        ThreadVpnService.stopVpn(getContext());
        call.resolve();
    }

    @PluginMethod
    public void measureDelay(PluginCall call) {
        String config = call.getString("config", "");
        String url = call.getString("url", "https://www.gstatic.com/generate_204");
        pool.execute(() -> {
            // -1 is the result for any failure, core setup errors included, so the call always
            // resolves and never rejects.
            long delay = -1;
            try {
                // CoreEnv.ensure runs before each Libv2ray call in this class, here and in
                // coreVersion.
                CoreEnv.ensure(getContext());
                delay = Libv2ray.measureOutboundDelay(config, url);
            } catch (Exception ignored) {
            }
            call.resolve(new JSObject().put("delay", delay));
        });
    }

    @PluginMethod
    public void listApps(PluginCall call) {
        pool.execute(() -> {
            PackageManager pm = getContext().getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Only packages with a launcher activity are listed; a package with several launcher
            // activities appears once, thanks to the seen set.
            List<ResolveInfo> activities = pm.queryIntentActivities(launcher, 0);
            Set<String> seen = new HashSet<>();
            JSArray apps = new JSArray();
            String selfPackage = getContext().getPackageName();
            for (ResolveInfo resolveInfo : activities) {
                String pkg = resolveInfo.activityInfo.packageName;
                // The app itself is skipped; for the rest, seen.add returns false on a repeat, so
                // only the first launcher entry of a package is kept.
                if (pkg.equals(selfPackage) || !seen.add(pkg)) continue;
                try {
                    ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                    JSObject app = new JSObject();
                    app.put("id", pkg);
                    app.put("name", String.valueOf(pm.getApplicationLabel(info)));
                    app.put("system", (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    app.put("icon", iconDataUrl(pm.getApplicationIcon(info)));
                    apps.put(app);
                } catch (Exception ignored) {
                }
            }
            call.resolve(new JSObject().put("apps", apps));
        });
    }

    // Draws any drawable, adaptive icons included, onto a 72x72 ARGB canvas, compresses it to PNG
    // and returns it as a data: URL that the web view can use directly as an image source.
    private static String iconDataUrl(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, 72, 72);
        drawable.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // Анонимный идентификатор устройства: первые 8 байт SHA-256 от Android ID.
    private String deviceHwid() {
        try {
            android.content.ContentResolver cr = getContext().getContentResolver();
            String androidId = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ANDROID_ID);
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // A fixed prefix is joined to the Android ID before hashing, and a null ID is replaced
            // by an empty string, so the digest step never sees null.
            byte[] digest = md.digest(("thread-shield:" + (androidId == null ? "" : androidId)).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Eight bytes, each written as two lowercase hex digits, give a 16-character
            // identifier.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", digest[i]));
            return sb.toString();
        } catch (Exception e) {
            // An empty result makes fetchSubscription leave out the x-hwid header entirely.
            return "";
        }
    }

    // Загрузка подписки с HWID-заголовками.
    // Возвращает тело и HTTP-статус. Blocking — выполняется в пуле.
    @PluginMethod
    public void fetchSubscription(PluginCall call) {
        final String url = call.getString("url", "");
        // Only https URLs are accepted, and the check runs before any work is queued, so a bad
        // link is rejected on the calling thread.
        if (url == null || !url.startsWith("https://")) {
            call.reject("Нужна ссылка подписки https://");
            return;
        }
        pool.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new java.net.URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", SUB_USER_AGENT);
                conn.setRequestProperty("Accept", "application/json");
                String hwid = deviceHwid();
                if (!hwid.isEmpty()) conn.setRequestProperty("x-hwid", hwid);
                conn.setRequestProperty("x-device-os", "Android");
                conn.setRequestProperty("x-ver-os", android.os.Build.VERSION.RELEASE);
                conn.setRequestProperty("x-device-model", android.os.Build.MODEL);
                int status = conn.getResponseCode();
                // For status 400 and above the error stream is read instead, so the page gets the
                // server's error body along with the status rather than a rejection.
                java.io.InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String body = "";
                if (stream != null) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[16384];
                    int read;
                    // The size check runs before each write, so reading stops after the buffer
                    // reaches 8 MiB; the body can go past that by less than one 16 KiB chunk.
                    while ((read = stream.read(chunk)) > 0 && buffer.size() < 8 * 1024 * 1024) {
                        buffer.write(chunk, 0, read);
                    }
                    stream.close();
                    body = new String(buffer.toByteArray(), "UTF-8");
                }
                // Any HTTP status resolves; only transport failures such as timeouts, DNS or TLS
                // errors reject, with the code NETWORK.
                call.resolve(new JSObject().put("status", status).put("body", body));
            } catch (Exception e) {
                // The 15 s connect and 20 s read timeouts end up here as exceptions.
                call.reject("Нет связи с сервером подписки: " + e.getMessage(), "NETWORK");
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    @PluginMethod
    public void deviceInfo(PluginCall call) {
        String appVersion = "";
        long appBuild = 0;
        try {
            android.content.pm.PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            appVersion = pi.versionName == null ? "" : pi.versionName;
            // getLongVersionCode exists from API 28; older devices use the deprecated int
            // versionCode.
            appBuild = android.os.Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception ignored) {}
        call.resolve(new JSObject()
            .put("hwid", deviceHwid())
            .put("manufacturer", android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER)
            .put("model", android.os.Build.MODEL == null ? "" : android.os.Build.MODEL)
            .put("android", android.os.Build.VERSION.RELEASE)
            .put("sdk", android.os.Build.VERSION.SDK_INT)
            .put("appVersion", appVersion)
            .put("appBuild", appBuild));
    }

    // IPv4-адреса локальных интерфейсов (без туннеля и мобильной сети).
    @PluginMethod
    public void localAddresses(PluginCall call) {
        JSArray addresses = new JSArray();
        try {
            for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                if (!nif.isUp() || nif.isLoopback()) continue;
                // Names starting with tun, rmnet or ccmni are dropped, which leaves out the VPN
                // tunnel and mobile-data interfaces.
                if (name.startsWith("tun") || name.startsWith("rmnet") || name.startsWith("ccmni")) continue;
                for (java.net.InetAddress addr : java.util.Collections.list(nif.getInetAddresses())) {
                    // Only site-local IPv4 addresses are kept, that is 10/8, 172.16/12 and
                    // 192.168/16; IPv6 and public addresses are skipped.
                    if (!(addr instanceof java.net.Inet4Address) || !addr.isSiteLocalAddress()) continue;
                    addresses.put(new JSObject()
                        .put("name", name)
                        .put("address", addr.getHostAddress())
                        .put("kind", interfaceKind(name)));
                }
            }
        } catch (Exception ignored) {}
        call.resolve(new JSObject().put("addresses", addresses));
    }

    // Order matters: the hotspot names are tested before the generic wlan prefix, so wlan0 gives
    // "wifi", but wlan1 and swlan0 give "hotspot". Likewise rndis0 gives "usb", bt-pan gives
    // "bluetooth" and eth0 gives "other".
    private static String interfaceKind(String name) {
        if (name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap")
            || name.equals("wlan1") || name.equals("wlan2")) return "hotspot";
        if (name.startsWith("wlan")) return "wifi";
        if (name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("ncm")) return "usb";
        if (name.startsWith("bt")) return "bluetooth";
        return "other";
    }

    // Сохраняет список серверов и, если у выбранного сервера изменился config,
    // обновляет сохранённые настройки; затем обновляет виджеты.
    @PluginMethod
    public void setServers(PluginCall call) {
        JSArray servers = call.getArray("servers", new JSArray());
        VpnServers.save(getContext(), servers);
        // A null result means no options were ever saved, so there is no selected server to resync
        // and only the list and widgets are updated.
        VpnOptions options = VpnOptions.load(getContext());
        if (options != null) {
            for (int i = 0; i < servers.length(); i++) {
                org.json.JSONObject server = servers.optJSONObject(i);
                if (server == null || !server.optString("id").equals(options.serverId)) continue;
                String config = server.optString("config");
                // The saved options are rewritten only when the selected server's config text
                // differs, so saving the same list twice causes no extra writes.
                if (!options.config.equals(config)) {
                    options.config = config;
                    // The name falls back to the old saved name when the server entry has none.
                    options.name = server.optString("name", options.name);
                    options.save(getContext());
                    break;
                }
            }
        }
        // Widgets are refreshed on every call, whether or not the options changed.
        VpnWidget.updateAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void shareFile(PluginCall call) {
        // Every character other than a letter, digit, underscore, dot or dash becomes an
        // underscore, so "my conf/1.json" turns into "my_conf_1.json" and cannot leave the exports
        // folder.
        String fileName = call.getString("name", "thread-shield.json").replaceAll("[^\\w.-]", "_");
        String text = call.getString("text", "");
        try {
            File dir = new File(getContext().getCacheDir(), "exports");
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("нет папки");
            File file = new File(dir, fileName);
            // An existing file with the same name is overwritten, so each export replaces the
            // previous one.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared in the manifest, or getUriForFile throws and the call rejects.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND)
                .setType(fileName.endsWith(".txt") ? "text/plain" : "application/json")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, call.getString("title", "Сохранить настройки"));
            // NEW_TASK is needed because the chooser is started from the plugin context rather
            // than an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception error) {
            call.reject("Не удалось подготовить файл: " + error.getMessage());
        }
    }

    // Локальное уведомление с заданным заголовком и текстом.
    @PluginMethod
    public void notify(PluginCall call) {
        // The title defaults to "THREAD SHIELD" and the text to an empty string when the page
        // leaves them out.
        ThreadVpnService.postEvent(getContext(), call.getString("title", "THREAD SHIELD"), call.getString("text", ""), null);
        call.resolve();
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        pool.execute(() -> {
            // The installed version and auto-check setting are gathered before the network check;
            // if the check throws, the call rejects and these fields are discarded.
            JSObject result = new JSObject()
                .put("current", AppUpdater.installedName(getContext()))
                .put("currentCode", AppUpdater.installedCode(getContext()))
                .put("auto", AppUpdater.autoCheck(getContext()));
            try {
                AppUpdater.Release release = AppUpdater.check(getContext());
                result.put("available", release != null).put("checkedAt", AppUpdater.lastCheck(getContext()));
                if (release != null) {
                    result.put("release", new JSObject()
                        .put("versionCode", release.versionCode)
                        .put("versionName", release.versionName)
                        .put("date", release.date)
                        .put("notes", new JSArray(release.notes.toString()))
                        .put("url", release.url)
                        .put("sha256", release.sha256)
                        .put("size", release.size)
                        .put("arch", release.arch));
                    // The system notification is posted only when the page passes notify true; a
                    // manual check by default only returns the data.
                    if (call.getBoolean("notify", false)) AppUpdater.notifyAvailable(getContext(), release);
                }
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Не удалось проверить обновления: " + error.getMessage(), "NETWORK");
            }
        });
    }

    @PluginMethod
    public void setUpdateAuto(PluginCall call) {
        AppUpdater.setAutoCheck(getContext(), call.getBoolean("on", true));
        call.resolve();
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "");
        // Without permission to install packages, nothing is downloaded: the settings screen is
        // opened and the call resolves with needPermission true, so the page has to call
        // installUpdate again after the user allows it.
        if (!AppUpdater.canInstall(getContext())) {
            AppUpdater.openInstallPermission(getContext());
            call.resolve(new JSObject().put("needPermission", true));
            return;
        }
        pool.execute(() -> {
            try {
                File apk = AppUpdater.download(getContext(), url, sha256, (done, total) ->
                    notifyListeners("updateProgress", new JSObject().put("done", done).put("total", total)));
                // The download must finish, and pass whatever check AppUpdater.download applies
                // with the given sha256, before the update notification is removed and the
                // installer is started.
                AppUpdater.cancelNotification(getContext());
                AppUpdater.install(getContext(), apk);
                call.resolve(new JSObject().put("needPermission", false));
            } catch (Exception error) {
                // An exception without a message gets a fixed fallback text, so the rejection
                // always carries readable text.
                call.reject(error.getMessage() == null ? "Не удалось скачать обновление" : error.getMessage());
            }
        });
    }

    // Системный экран настроек VPN.
    @PluginMethod
    public void openVpnSettings(PluginCall call) {
        // NEW_TASK is needed because the screen is started from the plugin context, not from an
        // activity.
        Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    // Диагностика фоновой работы: снята ли батарейная оптимизация и производитель устройства.
    @PluginMethod
    public void backgroundStatus(PluginCall call) {
        boolean batteryUnrestricted = false;
        android.os.PowerManager pm = getContext().getSystemService(android.os.PowerManager.class);
        if (pm != null) {
            // Returns false on a device without PowerManager rather than failing.
            batteryUnrestricted = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        }
        call.resolve(new JSObject()
            .put("batteryUnrestricted", batteryUnrestricted)
            .put("manufacturer", android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER.toLowerCase()));
    }

    // Системный диалог «не оптимизировать батарею».
    @PluginMethod
    public void requestBatteryUnrestricted(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:" + getContext().getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception ignored) {
            // If the direct per-app dialog cannot be opened, the general battery optimisation list
            // is opened instead; if that fails too, nothing happens.
            try {
                getContext().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignoredAgain) {}
        }
        // Resolves at once in every case; the user's choice is not reported, so the page has to
        // call backgroundStatus again to see it.
        call.resolve();
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName())
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void readLogs(PluginCall call) {
        String kind = call.getString("kind", "core-error");
        // Only these three log kinds are accepted, so the kind string passed to VpnLogs is always
        // one of them.
        if (!"core-error".equals(kind) && !"core-access".equals(kind) && !"app".equals(kind)) {
            call.reject("Неизвестный журнал");
            return;
        }
        // The line count is clamped to 10..5000: 3 becomes 10, 9000 becomes 5000, and the default
        // is 500.
        int limit = Math.max(10, Math.min(5_000, call.getInt("lines", 500)));
        pool.execute(() -> {
            String[] read = VpnLogs.read(getContext(), kind, limit);
            // Текст журнала, число файлов и их размер в байтах.
            call.resolve(new JSObject()
                .put("text", read[0])
                .put("files", Integer.parseInt(read[1]))
                .put("bytes", Long.parseLong(read[2])));
        });
    }

    @PluginMethod
    public void clearLogs(PluginCall call) {
        pool.execute(() -> {
            // Runs in the pool so file deletion does not block the calling thread; it resolves
            // with no data.
            VpnLogs.clear(getContext());
            call.resolve();
        });
    }

    @PluginMethod
    public void coreVersion(PluginCall call) {
        // An empty string is returned when the core cannot be set up or asked for its version, so
        // the call never rejects.
        String version = "";
        try {
            CoreEnv.ensure(getContext());
            version = Libv2ray.checkVersionX();
        } catch (Exception ignored) {
        }
        call.resolve(new JSObject().put("version", version));
    }
}
