/*
 * Stand-in for the Xray core library (libv2ray), which no registry here serves. It proxies
 * nothing: a delay is the measured time of a direct HTTP GET of the url, a non-2xx reply fails
 * with "invalid status: <code>", and a config that is not JSON fails.
 */
package libv2ray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class Libv2ray {
    private Libv2ray() {}

    /** The stand-in reads no geo files and needs no xudp key. */
    public static void initCoreEnv(String dir, String key) {
    }

    public static String checkVersionX() {
        return "Libv2ray stand-in (stubs/), no Xray core";
    }

    public static long measureOutboundDelay(String config, String url) throws Exception {
        new JSONObject(config);
        return get(url, null);
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /** Times one direct GET of url; counts, when given, gains the request's and the reply's bytes. */
    static long get(String url, long[] counts) throws Exception {
        long started = System.nanoTime();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) throw new Exception("invalid status: " + code);
            long read = 0;
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) read += n;
            }
            if (counts != null) {
                String request = "GET " + conn.getURL().getFile() + " HTTP/1.1\r\nHost: " + conn.getURL().getHost() + "\r\n\r\n";
                synchronized (counts) {
                    counts[0] += request.length();
                    counts[1] += read;
                }
            }
            return (System.nanoTime() - started) / 1_000_000;
        } finally {
            conn.disconnect();
        }
    }
}
