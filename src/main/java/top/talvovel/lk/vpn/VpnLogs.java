/*
 * Keeps log files in one "logs" directory under the app files dir. App lines are appended to one
 * file per day, and corePaths hands out timestamped paths for core error and access logs. read
 * collects the newest lines across files with a given prefix, starting from the newest file and
 * reading at most the last 512 KiB of each. prune deletes files by age and clear deletes them all.
 */
package top.talvovel.lk.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Логи приложения по дням и файлы логов ядра с меткой времени. */
final class VpnLogs {

    private static final long MAX_READ_BYTES = 512 * 1024;
    private static final SimpleDateFormat FILE_TS = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final SimpleDateFormat LINE_TS = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    private VpnLogs() {}

    static File dir(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "logs");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    static String[] corePaths(Context context) {
        String stamp = FILE_TS.format(new Date());
        File dir = dir(context);
        return new String[]{
            new File(dir, "core-error-" + stamp + ".log").getAbsolutePath(),
            new File(dir, "core-access-" + stamp + ".log").getAbsolutePath()
        };
    }

    static synchronized void app(Context context, String line) {
        File file = new File(dir(context), "app-" + DAY.format(new Date()) + ".log");
        String entry = LINE_TS.format(new Date()) + " " + line + "\n";
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(entry.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    static void prune(Context context, int hours) {
        // An hours value below 1 is treated as 1. For example, 24 deletes every file, whatever its
        // prefix, that was not modified in the last 86,400,000 ms.
        long limit = System.currentTimeMillis() - Math.max(1, hours) * 3_600_000L;
        File[] files = dir(context).listFiles();
        if (files == null) return;
        for (File file : files) if (file.lastModified() < limit) file.delete();
    }

    static void clear(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    /**
     * The result is the joined lines, the file count and the byte total. A prefix of "core"
     * matches both core-error and core-access files.
     */
    static String[] read(Context context, String prefix, int limit) {
        File[] files = dir(context).listFiles((dir, name) ->
                name.startsWith(prefix + "-") && name.endsWith(".log"));
        if (files == null || files.length == 0) return new String[]{"", "0", "0"};
        Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        List<String> lines = new ArrayList<>();
        long bytes = 0;
        // Files are walked from newest to oldest, and each tail is prepended so the output stays
        // chronological. bytes adds the full length of every file visited, not just the part that
        // was read.
        for (int i = files.length - 1; i >= 0 && lines.size() < limit; i--) {
            bytes += files[i].length();
            lines.addAll(0, tail(files[i], limit - lines.size()));
        }
        return new String[]{String.join("\n", lines), String.valueOf(files.length), String.valueOf(bytes)};
    }

    private static List<String> tail(File file, int limit) {
        List<String> lines = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            long start = Math.max(0, length - MAX_READ_BYTES);
            raf.seek(start);
            byte[] buf = new byte[(int) (length - start)];
            raf.readFully(buf);
            String[] split = new String(buf, StandardCharsets.UTF_8).split("\n");
            // When reading started mid-file, the first piece is a partial line and is dropped.
            // Example: limit 100 and 250 pieces gives from = 150. Empty pieces are skipped, so
            // fewer than limit lines can come back.
            int from = Math.max(start > 0 ? 1 : 0, split.length - limit);
            for (int i = from; i < split.length; i++) if (!split[i].isEmpty()) lines.add(split[i]);
        } catch (Exception ignored) {}
        return lines;
    }
}
