/*
 * Robolectric tests of AppUpdater against a local HttpServer that serves as its three mirrors. The
 * fixture serves the bytes put in files by path, logs every Range header, and breaks off the first
 * APK download from m1 halfway, so tests can check mirror fallback, resumption and hash checks.
 * Calls go through the page bridge: checkUpdate must offer only a newer release hosted on the
 * mirrors with a valid hash and notify once per version, setUpdateAuto must schedule the job, and
 * installUpdate must ask for install permission, resume a broken download, verify it and open the
 * installer.
 */
package top.talvovel.lk.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.talvovel.lk.vpn.Page.data;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Build;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private static final String APK = "THREAD-SHIELD-2.0-arm64.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Served bodies keyed by request path such as /m1/latest.json; any other path gets 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Every Range header received, in order, so a test can count resumes.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * True until the first cut; the handler clears it so every later request gets the full
     * remainder.
     */
    private volatile boolean cut = true;
    private HttpServer server;
    private String base;
    private Page page;

    /** Three mirrors m0, m1, m2 on one local server; Range is honoured; the first APK from m1 breaks off halfway. */
    @Before
    public void mirrors() throws IOException {
        // Port 0 lets the system pick a free port, read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) ranges.add(range);
            // Keeps only the digits, so it handles open ranges such as bytes=300000-, which gives
            // 300000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Only the m1 APK is broken off, and only while cut is still set.
            boolean cutNow = body != null && cut && exchange.getRequestURI().getPath().equals("/m1/" + APK);
            // the cut reply is chunked: the JVM's client, like Android's, then fails on the early end
            exchange.sendResponseHeaders(body == null ? 404 : range == null ? 200 : 206, body == null ? -1 : cutNow ? 0 : body.length - from);
            if (cutNow) {
                cut = false;
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                // Throwing out of the handler abandons the exchange after half the body, so the
                // client sees an early end.
                throw new IOException("cut");
            }
            if (body != null) exchange.getResponseBody().write(body, from, body.length - from);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // MIRRORS is overwritten in place so the updater's lookups go to m0, m1 and m2 on this
        // server.
        for (int i = 0; i < 3; i++) AppUpdater.MIRRORS[i] = base + "/m" + i + "/";
        page = new Page();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Lowercase hex SHA-256, the form passed to the updater in latest.json and installUpdate.
     */
    private static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Builds a latest.json with the given versionCode, versionName code.0, one note and a single
     * universal file with url, sha256 and size 10.
     */
    private byte[] latest(int code, String url, String sha) {
        return ("{\"versionCode\":" + code + ",\"versionName\":\"" + code + ".0\",\"notes\":[\"Быстрее\"],\"files\":{\"universal\":"
            + "{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\",\"size\":10}}}").getBytes();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void checkUpdateOffersOnlyANewerReleaseFromTheMirrorsAndNotifiesOncePerVersion() throws Exception {
        // Before any latest.json exists every mirror answers 404, which checkUpdate reports as a
        // NETWORK error.
        assertEquals("NETWORK", page.call("checkUpdate", "{}").getJSONObject("error").getString("code"));
        // The device reports only arm64-v8a, yet the universal file is offered because it is the
        // only one listed.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        String url = base + "/m0/THREAD-SHIELD-5.0-universal.apk";
        String sha = sha(new byte[1]);
        // Only m1 serves latest.json, so m0's 404 must be passed over.
        files.put("/m1/latest.json", latest(5, url, sha));
        JSONObject found = data(page.call("checkUpdate", "{\"notify\":true}"));
        assertTrue(found.getBoolean("available"));
        assertEquals("universal", found.getJSONObject("release").getString("arch"));
        assertEquals(url, found.getJSONObject("release").getString("url"));
        assertEquals("Доступно обновление 5.0", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // After clearing, a second check of the same version with notify must post nothing.
        app.getSystemService(NotificationManager.class).cancelAll();
        data(page.call("checkUpdate", "{\"notify\":true}"));
        assertTrue(notifications().isEmpty());

        // Each must be refused: version 0 is not newer, the first version 6 is hosted off the
        // mirrors, and the second has a hash that is not a SHA-256 hex string.
        for (byte[] none : List.of(latest(0, url, sha), latest(6, "https://elsewhere.example/THREAD-SHIELD-6.0-universal.apk", sha), latest(6, url, "abc"))) {
            files.put("/m1/latest.json", none);
            assertFalse(data(page.call("checkUpdate", "{}")).getBoolean("available"));
        }
    }

    @Test
    public void setUpdateAutoSchedulesTheJobThatChecksAndNotifies() throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        page.call("setUpdateAuto", "{\"on\":false}");
        // 7102 is the job id checked for; with auto off no job is pending.
        assertNull(jobs.getPendingJob(7102));
        page.call("setUpdateAuto", "{\"on\":true}");
        assertNotNull(jobs.getPendingJob(7102));

        files.put("/m0/latest.json", latest(7, base + "/m0/THREAD-SHIELD-7.0-universal.apk", sha(new byte[1])));
        // The job is run directly; onStartJob returning true means it continues in the background,
        // hence the polling below for up to 10 s.
        AppUpdater job = Robolectric.setupService(AppUpdater.class);
        assertTrue(job.onStartJob(null));
        for (long end = System.currentTimeMillis() + 10_000; notifications().isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertEquals("Доступно обновление 7.0", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void installUpdateDownloadsResumesChecksAndOpensTheInstaller() throws Exception {
        // Without install permission the call stops early and opens the unknown-sources settings
        // screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(data(page.call("installUpdate", "{}")).getBoolean("needPermission"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = new byte[600_000];
        new Random(1).nextBytes(apk);
        // m0 serves a body of the same length with the wrong hash, while m1 serves the real bytes
        // but breaks off the first time, so the expected file can only come from m1 after a break.
        files.put("/m0/" + APK, new byte[600_000]);
        files.put("/m1/" + APK, apk);
        String progress = page.listen("updateProgress");
        JSONObject done = data(page.call("installUpdate", "{\"url\":\"" + base + "/m0/" + APK + "\",\"sha256\":\"" + sha(apk) + "\"}"));
        assertFalse(done.getBoolean("needPermission"));
        // Exactly one ranged request was made: the resume after the cut.
        assertEquals(1, ranges.size());
        // The finished file in cache/updates must equal the m1 bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "updates/" + APK).toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets the file through the FileProvider content Uri under the updates path.
        assertEquals("content://top.talvovel.lk.fileprovider/updates/" + APK, installer.getDataString());
        JSONObject last = null;
        // Drains the queued progress events; the last one must report 600000 done of 600000.
        for (JSONObject event; (event = page.next(progress)) != null; ) last = event.getJSONObject("data");
        assertEquals(600_000, last.getLong("done"));
        assertEquals(600_000, last.getLong("total"));

        // Refused even though it points at a mirror with a matching hash; the message names the
        // source check.
        JSONObject refused = page.call("installUpdate", "{\"url\":\"" + base + "/m0/evil.apk\",\"sha256\":\"" + sha(apk) + "\"}");
        assertEquals("Файл обновления не с сайта THREAD SHIELD", refused.getJSONObject("error").getString("message"));
    }
}
