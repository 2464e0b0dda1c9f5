package top.talvovel.lk.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.MessageHandler;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import top.talvovel.lk.MainActivity;

/** Test helper in the web page's part: posts calls to the bridge as the page's JS does and reads the replies from the WebView. */
public class Page {
    public final MainActivity activity;
    private final MessageHandler handler;
    private int ids;

    public Page() {
        // the service's state is static and outlives a test
        ThreadVpnService.state = "disconnected";
        ThreadVpnService.lastError = null;
        ThreadVpnService.activeConnection = null;
        ReflectionHelpers.setStaticField(ThreadVpnService.class, "running", null);
        // so is FileProvider's cache of roots, which name the previous test's folders
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // Capacitor checks WebView.getCurrentWebViewPackage(), null under Robolectric
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        PageWebView.scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handler = (MessageHandler) ((ShadowWebView) shadowOf(activity.getBridge().getWebView())).getJavascriptInterface("androidBridge");
    }

    /** Posts a call of the ThreadVpn plugin; returns its callbackId. */
    public String post(String method, String options) {
        String id = "c" + ++ids;
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"ThreadVpn\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and returns its reply (success, data or error). */
    public JSONObject call(String method, String options) {
        return reply(post(method, options));
    }

    /** The data of a successful reply ({} when it has none). */
    public static JSONObject data(JSONObject reply) throws Exception {
        org.junit.Assert.assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    /** Adds a listener for the event; each event then arrives under the returned callbackId. */
    public String listen(String event) {
        return post("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The next message sent under callbackId, waiting up to 10 s. */
    public JSONObject reply(String id) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            JSONObject message = next(id);
            if (message != null) return message;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply for " + id);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next message already sent under callbackId, or null. */
    public JSONObject next(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        for (String js : PageWebView.scripts) {
            if (!js.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject message = new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
                if (!id.equals(message.optString("callbackId"))) continue;
                PageWebView.scripts.remove(js);
                return message;
            } catch (Exception e) {
                throw new AssertionError(js, e);
            }
        }
        return null;
    }
}
