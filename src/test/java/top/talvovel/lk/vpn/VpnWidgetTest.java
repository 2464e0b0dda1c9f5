/*
 * Robolectric tests that drive a home-screen widget through its shadowed views. Each test places a
 * fresh small widget, clicks its buttons and checks both the rendered text and the options the app
 * saved. The tests cover stepping through a server list both ways with wraparound, starting and
 * stopping the VPN service, and the fallback when nothing is saved.
 */
package top.talvovel.lk.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;
import top.talvovel.lk.MainActivity;
import top.talvovel.lk.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class VpnWidgetTest {
    /**
     * Each server's config is a JSON string nested inside JSON, so once parsed, server b's config
     * reads {"b":2}.
     */
    private static final String SERVERS = "{\"servers\":[{\"id\":\"a\",\"name\":\"A\",\"config\":\"{\\\"a\\\":1}\"},"
        + "{\"id\":\"b\",\"name\":\"B2\",\"config\":\"{\\\"b\\\":2}\"},{\"id\":\"c\",\"name\":\"C\",\"config\":\"{\\\"c\\\":3}\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;
    private ShadowAppWidgetManager widgets;
    private int widget;

    @Before
    public void placeWidget() {
        // A null prepare result means VPN permission is already granted, so the toggle can start
        // the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        page = new Page();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widget = widgets.createWidget(VpnWidget.class, R.layout.widget_small);
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private void click(int id) {
        widgets.getViewFor(widget).findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the assertions read state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setServersUpdatesTheSelectedServerAndTheWidgetStepsThroughTheList() throws Exception {
        // The saved name "B" gives way to "B2", so setServers refreshes the selected entry by its
        // id.
        VpnOptions.fromJson(new JSONObject("{\"config\":\"{}\",\"serverId\":\"b\",\"name\":\"B\"}")).save(app);
        assertTrue(page.call("setServers", SERVERS).getBoolean("success"));
        assertEquals(3, VpnServers.list(app).length());
        assertEquals("{\"b\":2}", VpnOptions.load(app).config);
        assertEquals("B2", text(R.id.w_server));

        click(R.id.w_next);
        assertEquals("c", VpnOptions.load(app).serverId);
        assertEquals("C", text(R.id.w_server));
        click(R.id.w_next);
        assertEquals("a", VpnOptions.load(app).serverId);
        click(R.id.w_prev);
        // From a, two steps back go a, then c, then b, wrapping at the start of the list.
        click(R.id.w_prev);
        assertEquals("b", VpnOptions.load(app).serverId);
        assertEquals("{\"b\":2}", VpnOptions.load(app).config);
    }

    @Test
    public void theToggleStartsAndStopsTheService() throws Exception {
        VpnOptions.fromJson(new JSONObject("{\"config\":\"{}\",\"name\":\"B\"}")).save(app);
        click(R.id.w_toggle);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // Robolectric only records started services, so the test builds the service from the
        // captured intent and sends it one start command.
        Robolectric.buildService(ThreadVpnService.class, started).create().startCommand(0, 1);
        assertEquals("Подключено", text(R.id.w_status));
        assertEquals("Отключить", text(R.id.w_action));

        click(R.id.w_toggle);
        assertEquals("disconnected", ThreadVpnService.state);
        assertEquals("Отключено", text(R.id.w_status));
    }

    @Test
    public void withoutSavedOptionsTheWidgetIsOffAndTheToggleOpensTheApp() {
        assertEquals("Отключено", text(R.id.w_status));
        assertEquals("Сервер не выбран", text(R.id.w_server));
        click(R.id.w_toggle);
        // Without saved options the toggle starts no service and opens MainActivity instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
