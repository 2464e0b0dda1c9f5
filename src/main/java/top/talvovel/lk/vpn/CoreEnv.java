package top.talvovel.lk.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.system.Os;
import android.util.Base64;
import android.util.Log;

import go.Seq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import libv2ray.Libv2ray;

/**
 * Разворачивание рантайма Xray: geo-базы и xudp-база через initCoreEnv.
 */
final class CoreEnv {

    private static final String TAG = "ThreadVpn";

    /** Имена файлов = имена assets. */
    private static final String[] GEO_FILES = { "geoip.dat", "geosite.dat" };

    /**
     * Set only after initCoreEnv returns. If an earlier step throws, it stays false and the next
     * call runs the whole setup again.
     */
    private static final AtomicBoolean ready = new AtomicBoolean(false);

    private CoreEnv() {}

    /** Каталог для initCoreEnv и geo-баз. */
    static File assetDir(Context context) {
        return new File(context.getFilesDir(), "xray");
    }

    /** Разворачивает geo-базы и xudp-базу до старта демона. Идемпотентно. */
    static void ensure(Context context) {
        // This check runs without the lock. The second check under the lock keeps two threads from
        // both copying assets and calling initCoreEnv.
        if (ready.get()) return;
        synchronized (ready) {
            if (ready.get()) return;
            Context app = context.getApplicationContext();
            File dir = assetDir(app);
            // A failure here is only logged. The copies below then fail and log one by one.
            if (!dir.exists() && !dir.mkdirs()) Log.w(TAG, "не создать " + dir);

            long stamp = appStamp(app);
            File stampFile = new File(dir, ".stamp");
            // Geo files are reused only while the stored stamp matches the current install time.
            // An APK update changes it and forces a recopy. If the package lookup fails, a stored
            // 0 matches a new 0.
            boolean fresh = stampFile.exists() && String.valueOf(stamp).equals(read(stampFile));

            for (String name : GEO_FILES) {
                File target = new File(dir, name);
                // A missing file is recopied even when the stamp is fresh.
                if (!fresh || !target.exists()) copyAsset(app, name, target);
            }
            // The stamp is rewritten on every first call in a process, even when nothing was
            // copied.
            write(stampFile, String.valueOf(stamp));

            // Лимит памяти Go из настроек VPN.
            VpnOptions options = VpnOptions.load(app);
            if (options != null && options.memoryLimitMb > 0) {
                try {
                    // Set before the core is initialized, and only for a positive limit. For
                    // example, 256 becomes "256MiB".
                    Os.setenv("GOMEMLIMIT", options.memoryLimitMb + "MiB", true);
                } catch (Exception e) {
                    Log.w(TAG, "GOMEMLIMIT: " + e.getMessage());
                }
            }
            // The application context goes to Seq before the first call into Libv2ray.
            Seq.setContext(app);
            Libv2ray.initCoreEnv(dir.getAbsolutePath(), xudpBaseKey(app));
            ready.set(true);
        }
    }

    /** xudp base key: SHA-256 от ANDROID_ID в URL-safe Base64. */
    private static String xudpBaseKey(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // When ANDROID_ID is null, a fixed string is hashed, so all such devices get the same
            // key. The 32-byte digest gives 43 characters in unpadded Base64.
            byte[] raw = MessageDigest.getInstance("SHA-256").digest((id == null ? "thread-shield" : id).getBytes("UTF-8"));
            return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Метка версии приложения для проверки geo-баз; lastUpdateTime меняется при
     * обновлении APK.
     */
    private static long appStamp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.lastUpdateTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Копирует asset `name` в `target`; при ошибке пишет предупреждение, а неполный файл удаляет. */
    private static void copyAsset(Context context, String name, File target) {
        // The target is truncated on open. A copy that fails after that is deleted, so the next
        // start copies it again even when the stamp is fresh; ensure goes on with the next file.
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        } catch (Exception e) {
            Log.w(TAG, "гео-база " + name + " не скопирована: " + e.getMessage());
            // Not found means the asset or the target never opened, so nothing was truncated.
            if (!(e instanceof FileNotFoundException)) target.delete();
        }
    }

    private static String read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            // trim drops trailing whitespace so the text compares exactly with
            // String.valueOf(stamp).
            return out.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static void write(File file, String value) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes());
        } catch (Exception e) {
            // Без штампа в следующий раз просто переложим geo ещё раз.
        }
    }
}
