/*
 * Stand-in for the Xray core library's controller (libv2ray). It checks its config, holds no
 * tunnel traffic, and its counters move only by the bytes of its own delay requests.
 */
package libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    /** Bytes not yet queried: [0] uplink, [1] downlink. */
    private final long[] counts = new long[2];
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        try {
            new JSONObject(config);
        } catch (JSONException e) {
            throw new Exception("failed to parse json config: " + e.getMessage());
        }
        running = true;
        handler.startup();
    }

    public void stopLoop() {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    /** Bytes moved in one direction ("uplink" or "downlink") since the last query of it. */
    public long queryStats(String tag, String direct) {
        int index = "uplink".equals(direct) ? 0 : 1;
        synchronized (counts) {
            long value = counts[index];
            counts[index] = 0;
            return value;
        }
    }

    public long measureDelay(String url) throws Exception {
        if (!running) throw new Exception("core instance is nil");
        return Libv2ray.get(url, counts);
    }
}
