/*
 * Checks a list of mirror servers for a newer build of this app, raises a notification when one
 * exists, and downloads and hands a verified APK to the system installer. A periodic JobScheduler
 * job, active while the "auto" preference is on, runs check on a worker thread and passes any
 * newer Release to notifyAvailable. download takes a URL and hash such as those of a Release. It
 * tries the mirrors in order with resumable fetches and returns the file only when its SHA-256
 * matches. install then opens it, after canInstall or openInstallPermission. One private
 * SharedPreferences file holds the shared state: the auto flag, the time of the last successful
 * check and the highest version already notified.
 */
package top.talvovel.lk.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import top.talvovel.lk.MainActivity;
import top.talvovel.lk.R;

public class AppUpdater extends JobService {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the job's period.
     */
    private static final long DAY = 86400000;
    private static final int JOB_ID = 7102;
    private static final int NOTIFY_ID = 3;
    private static final String PREFS = "thread_updates";
    private static final String CHANNEL = "app-updates";
    /**
     * Order matters: both check and download try these bases first to last. fileName also uses
     * them as the only accepted URL prefixes.
     */
    static final String[] MIRRORS = {"https://lk.updates-primary.example/download/android/", "https://updates-backup.example/download/android/", "https://updates-main.example/download/android/"};

    /**
     * Makes the job match the auto preference: cancels it when off, and otherwise registers it
     * once.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            return;
        }
        if (!autoCheck(context)) {
            scheduler.cancel(JOB_ID);
        } else if (scheduler.getPendingJob(JOB_ID) == null) {
            // Persisted so the job survives a reboot. It runs on any network type.
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, AppUpdater.class)).setPeriodic(DAY).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build();
            try {
                scheduler.schedule(job);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The network work runs on a new thread because onStartJob runs on the main thread. Returning
     * true tells the scheduler the job is still in progress until jobFinished is called.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(() -> {
            try {
                Release release = check(this);
                if (release != null) {
                    notifyAvailable(this, release);
                }
            } catch (Exception e) {
                VpnLogs.app(this, "обновления: проверка не удалась — " + e.getClass().getSimpleName());
            }
            // false asks for no retry of this run. The periodic schedule fires again on its own.
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * Defaults to on when the preference has never been written.
     */
    static boolean autoCheck(Context context) {
        return prefs(context).getBoolean("auto", true);
    }

    /**
     * Rescheduling right after the write makes the job follow the new setting at once.
     */
    static void setAutoCheck(Context context, boolean on) {
        prefs(context).edit().putBoolean("auto", on).apply();
        schedule(context);
    }

    /**
     * 0 means no check has succeeded yet, since check writes this only after reading a version
     * file.
     */
    static long lastCheck(Context context) {
        return prefs(context).getLong("checkedAt", 0L);
    }

    static int installedCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is cast to int, which keeps only its low 32 bits.
            // Any lookup failure yields 0, which makes every published version look newer.
            return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    static String installedName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the device's first ABI counts. A device listing arm64-v8a second still gets the
     * universal build.
     */
    static String preferredArch() {
        return Build.SUPPORTED_ABIS.length > 0 && "arm64-v8a".equals(Build.SUPPORTED_ABIS[0]) ? "arm64" : "universal";
    }

    static final class Release {
        long size;
        int versionCode;
        String versionName = "";
        String date = "";
        JSONArray notes = new JSONArray();
        String url = "";
        String sha256 = "";
        String arch = "";
    }

    /**
     * The first mirror whose latest.json is read (up to 256 KiB) and parsed wins. Returns null
     * when there is nothing usable, and throws only when no mirror answered.
     */
    static Release check(Context context) throws Exception {
        Exception last = null;
        JSONObject info = null;
        for (String base : MIRRORS) {
            try {
                info = new JSONObject(new String(get(base + "latest.json", 262144, null), "UTF-8"));
                break;
            } catch (Exception e) {
                last = e;
            }
        }
        if (info == null) {
            // The last mirror's exception is rethrown so the caller sees the most recent cause.
            throw last == null ? new IllegalStateException("Нет связи с сайтом") : last;
        }
        // The timestamp records a successful fetch even when no update follows.
        prefs(context).edit().putLong("checkedAt", System.currentTimeMillis()).apply();
        int code = info.optInt("versionCode", 0);
        // Equal or older published codes mean no update. For example, published 42 with 42
        // installed returns null.
        if (code <= installedCode(context)) {
            return null;
        }
        JSONObject files = info.optJSONObject("files");
        if (files == null) {
            return null;
        }
        String arch = preferredArch();
        // An arm64 device whose files object lacks "arm64" falls back to "universal". arch records
        // which entry was used.
        JSONObject file = files.optJSONObject(arch);
        if (file == null) {
            arch = "universal";
            file = files.optJSONObject("universal");
        }
        if (file == null) {
            return null;
        }
        Release release = new Release();
        release.versionCode = code;
        release.versionName = info.optString("versionName", "");
        release.date = info.optString("date", "");
        release.notes = info.optJSONArray("notes") != null ? info.optJSONArray("notes") : new JSONArray();
        release.url = file.optString("url", "");
        release.sha256 = file.optString("sha256", "").toLowerCase(Locale.ROOT);
        release.size = file.optLong("size", 0L);
        release.arch = arch;
        // The release is dropped unless its URL lies directly under a mirror with the expected
        // file name, and its hash is exactly 64 lowercase hex digits after lowercasing.
        if (fileName(release.url) == null || !release.sha256.matches("[0-9a-f]{64}")) {
            return null;
        }
        return release;
    }

    interface Progress {
        void onProgress(long done, long total);
    }

    /**
     * The URL only selects the file name. The bytes are then fetched from each mirror base in
     * turn, not from the URL's own host.
     */
    static File download(Context context, String url, String expectedSha256, Progress progress) throws Exception {
        String name = fileName(url);
        if (name == null) {
            throw new SecurityException("Файл обновления не с сайта THREAD SHIELD");
        }
        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Нет места для обновления");
        }
        File out = new File(dir, name);
        // Every other file in the updates cache is deleted. A partial file with the same name is
        // kept so the fetch can resume it.
        File[] existing = dir.listFiles();
        if (existing != null) {
            for (File old : existing) {
                if (!old.getName().equals(name)) {
                    old.delete();
                }
            }
        }
        Exception last = null;
        for (String base : MIRRORS) {
            int attempt = 0;
            // Up to three attempts per mirror for I/O or HTTP errors. Each retry resumes from
            // whatever bytes the previous attempt wrote.
            while (attempt < 3) {
                try {
                    fetchResuming(base + name, out, progress);
                    if (sha256Of(out).equals(expectedSha256.toLowerCase(Locale.ROOT))) {
                        return out;
                    }
                    // A wrong hash deletes the file, so the next mirror starts from zero instead
                    // of appending to bad bytes.
                    out.delete();
                    last = new SecurityException("Файл повреждён или подменён: контрольная сумма не совпала");
                } catch (SecurityException e) {
                    // The size limit in fetchResuming throws SecurityException, which ends the
                    // whole download with no further mirrors.
                    throw e;
                } catch (Exception e) {
                    last = e;
                    VpnLogs.app(context, "обновление: " + base + " — " + last.getClass().getSimpleName() + ": " + last.getMessage());
                    attempt++;
                    continue;
                }
                // checksum mismatch: move on to the next mirror
                break;
            }
        }
        throw last == null ? new IllegalStateException("Не удалось скачать обновление") : last;
    }

    /**
     * Appends to out when the server honours a Range request (206). Otherwise the file is
     * rewritten from the start.
     */
    private static void fetchResuming(String url, File out, Progress progress) throws Exception {
        // The existing length is the resume offset. For example, 10 MiB on disk sends
        // "bytes=10485760-".
        long loaded = out.exists() ? out.length() : 0L;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(25000);
        conn.setRequestProperty("User-Agent", "TalvoVel-Updater");
        if (loaded > 0) {
            conn.setRequestProperty("Range", "bytes=" + loaded + "-");
        }
        try {
            int code = conn.getResponseCode();
            boolean resumed = code == 206 && loaded > 0;
            // 416 on a partial file means there is nothing left to fetch
            if (code == 416 && loaded > 0) {
                // The file is then left as is. download's hash check decides whether it is
                // complete.
                return;
            }
            if (code != 200 && code != 206) {
                throw new IllegalStateException("Сайт ответил " + code);
            }
            if (!resumed) {
                // A 200 reply to a Range request carries the whole file, so counting restarts at 0
                // and the stream opens without append.
                loaded = 0;
            }
            // Total is remaining bytes plus the offset. For example, 5 MiB left after 10 MiB
            // resumed gives 15 MiB. An unknown length (-1) makes it one less than the offset.
            long total = conn.getContentLengthLong() + loaded;
            try (InputStream in = conn.getInputStream(); FileOutputStream fileOut = new FileOutputStream(out, resumed)) {
                byte[] buf = new byte[65536];
                long lastReport = 0;
                while (true) {
                    int n = in.read(buf);
                    if (n <= 0) {
                        break;
                    }
                    fileOut.write(buf, 0, n);
                    loaded += n;
                    // 209715200 is 200 MiB. Past it the download stops with a SecurityException,
                    // which download does not retry.
                    if (loaded > 209715200L) {
                        throw new SecurityException("Файл обновления слишком большой");
                    }
                    // Progress fires about every 256 KiB, and once more after the last read so the
                    // final count is always reported.
                    if (progress != null && loaded - lastReport > 262144) {
                        progress.onProgress(loaded, total);
                        lastReport = loaded;
                    }
                }
                if (progress != null) {
                    progress.onProgress(loaded, total);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex, which download
     * compares with the lowercased expected hash.
     */
    private static String sha256Of(File file) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            while (true) {
                int n = in.read(buf);
                if (n <= 0) {
                    break;
                }
                hash.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : hash.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        }
    }

    /**
     * The first base that prefixes the URL decides. A name failing the pattern returns null
     * without trying other bases. The pattern allows no slash, so nested paths are rejected.
     */
    static String fileName(String url) {
        for (String base : MIRRORS) {
            if (url.startsWith(base)) {
                String name = url.substring(base.length());
                if (name.matches("THREAD-SHIELD-[0-9A-Za-z.\\-]+-(arm64|universal)\\.apk")) {
                    return name;
                }
                return null;
            }
        }
        return null;
    }

    static boolean canInstall(Context context) {
        // Before API 26, permission to install from unknown sources was a global setting, so true
        // is returned.
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    static void openInstallPermission(Context context) {
        // Opens the per-app settings screen where the user can allow this app to install packages.
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
        context.startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void install(Context context, File apk) {
        // The APK is shared through a content URI with read permission for the installer, because
        // a file in this app's cache is not readable by other apps.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }

    static void notifyAvailable(Context context, Release release) {
        SharedPreferences prefs = prefs(context);
        // "notified" holds the highest version code already shown, so each version notifies at
        // most once.
        if (prefs.getInt("notified", 0) >= release.versionCode) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Channels exist only from API 26. One is created the first time it is missing.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Новая версия THREAD SHIELD");
            manager.createNotificationChannel(channel);
        }
        // Tapping opens MainActivity with the update deep link. SINGLE_TOP reuses an activity
        // already on top.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("talvovel://open/update"), context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The first release note becomes the notification text, with a fixed prompt when there are
        // no notes.
        String note = release.notes.length() > 0 ? release.notes.optString(0) : "Нажмите, чтобы обновить";
        try {
            manager.notify(NOTIFY_ID, new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_stat_shield).setContentTitle("Доступно обновление " + release.versionName).setContentText(note).setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, 30, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
            // The version is recorded only after notify succeeds. If notify throws
            // SecurityException it is ignored, and the same version is offered again on a later
            // check.
            prefs.edit().putInt("notified", release.versionCode).apply();
        } catch (SecurityException e) {
        }
    }

    /**
     * Removes the update notification, if shown, by the same NOTIFY_ID used in notifyAvailable.
     */
    static void cancelNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(NOTIFY_ID);
        }
    }

    /**
     * Reads a whole 200 response into memory and fails once it exceeds cap bytes. Caching is
     * turned off so a fresh version file is read each time. The progress argument is not read
     * here.
     */
    private static byte[] get(String url, int cap, Progress progress) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("User-Agent", "TalvoVel-Updater");
        try {
            if (conn.getResponseCode() != 200) {
                throw new IllegalStateException("Сайт ответил " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                while (true) {
                    int n = in.read(buf);
                    if (n <= 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    if (out.size() > cap) {
                        throw new IllegalStateException("Ответ слишком большой");
                    }
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The application context keeps the preferences from being tied to the lifetime of any
     * short-lived caller context.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
