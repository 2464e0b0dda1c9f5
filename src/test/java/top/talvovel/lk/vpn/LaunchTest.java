/*
 * Starts the app's main activity under Robolectric through Page and checks what loading the
 * ThreadVpn plugin leaves behind: the plugin registered with the bridge, a network callback, a
 * pending job under id 7102 and the service listener. It then sends a first getState call and
 * expects the plugin to report disconnected with no server.
 */
package top.talvovel.lk.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.net.ConnectivityManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void mainActivityLoadsThePluginAndAnswersThePage() throws Exception {
        Page page = new Page();
        assertTrue(page.activity.getBridge().getPlugin("ThreadVpn").getInstance() instanceof ThreadVpnPlugin);
        // load() ran: network callback, update job, service listener
        assertFalse(shadowOf(page.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertNotNull(page.activity.getSystemService(JobScheduler.class).getPendingJob(7102));
        assertNotNull(ThreadVpnService.listener);

        JSONObject reply = page.call("getState", "{}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("disconnected", reply.getJSONObject("data").getString("state"));
        // Page's constructor resets the service's static state, so an empty serverId holds
        // whichever tests ran before.
        assertEquals("", reply.getJSONObject("data").getString("serverId"));
    }
}
