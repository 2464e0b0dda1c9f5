/*
 * Draws the home-screen widget from ThreadVpnService's static state and turns its button taps into
 * broadcasts back to itself. The service calls updateAll on every state change and stats tick, and
 * onReceive calls it after a server switch; each redraw builds one RemoteViews and applies it to
 * every placed instance. The toggle stops, starts, or opens the app when a server or VPN consent
 * is missing, and prev and next step through saved servers, restarting a connected tunnel on the
 * new one.
 */
package top.talvovel.lk.vpn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import top.talvovel.lk.MainActivity;
import top.talvovel.lk.R;

/** Виджет рабочего стола: состояние VPN, сервер, время и скорость; кнопки вкл/выкл и смены сервера. */
public class VpnWidget extends AppWidgetProvider {

    /**
     * Custom actions sent explicitly to this receiver by broadcast(); onReceive checks for them
     * after the base class handles the standard widget actions.
     */
    private static final String TOGGLE = "top.talvovel.lk.widget.TOGGLE";
    private static final String PREV = "top.talvovel.lk.widget.PREV";
    private static final String NEXT = "top.talvovel.lk.widget.NEXT";

    /** Redraws every placed widget from the service's state. */
    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, VpnWidget.class));
        // With no placed widgets nothing is built.
        if (ids.length > 0) manager.updateAppWidget(ids, views(context));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        updateAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (TOGGLE.equals(action)) {
            toggle(context);
        } else if (PREV.equals(action) || NEXT.equals(action)) {
            // NEXT steps forward one server and PREV back one; on a null result nothing is
            // restarted.
            VpnOptions options = VpnServers.step(context, NEXT.equals(action) ? 1 : -1);
            // A connected tunnel moves to the new server at once.
            if (options != null && "connected".equals(ThreadVpnService.state)) ThreadVpnService.startVpn(context);
            updateAll(context);
        }
    }

    private static void toggle(Context context) {
        String state = ThreadVpnService.state;
        if ("connected".equals(state) || "connecting".equals(state)) {
            ThreadVpnService.stopVpn(context);
        } else if (VpnOptions.load(context) != null && VpnService.prepare(context) == null) {
            ThreadVpnService.startVpn(context);
        } else {
            // No saved server or no VPN consent yet: the app asks for them.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static RemoteViews views(Context context) {
        String state = ThreadVpnService.state;
        boolean on = "connected".equals(state);
        boolean busy = "connecting".equals(state);
        // Saved settings are read only when not connected: a connected tunnel names its own server.
        VpnOptions saved = on ? null : VpnOptions.load(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);
        views.setTextViewText(R.id.w_status, on ? "Подключено" : busy ? "Подключение…" : "error".equals(state) ? "Ошибка" : "Отключено");
        views.setTextViewText(R.id.w_server, on ? ThreadVpnService.serverName : saved != null ? saved.name : "Сервер не выбран");
        // Converts wall-clock connect time into the elapsedRealtime base the chronometer counts
        // from: connected 90 s ago gives base = elapsed now − 90000, shown as 01:30.
        long base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - ThreadVpnService.connectedAt);
        // The timer runs only while connected and is hidden otherwise, when connectedAt is 0 and
        // the base means nothing.
        views.setChronometer(R.id.w_timer, base, null, on);
        views.setViewVisibility(R.id.w_timer, on ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.w_speed, on ? ThreadVpnService.speedText(ThreadVpnService.upSpeed, ThreadVpnService.downSpeed) : "");
        views.setInt(R.id.w_toggle, "setBackgroundResource", on ? R.drawable.widget_btn_on : busy ? R.drawable.widget_btn_busy : R.drawable.widget_btn_off);
        views.setTextViewText(R.id.w_action, on || busy ? "Отключить" : "Подключить");
        // Distinct request codes 1 to 3 keep the three pending intents separate, and
        // FLAG_UPDATE_CURRENT reuses each across redraws.
        views.setOnClickPendingIntent(R.id.w_toggle, broadcast(context, TOGGLE, 1));
        views.setOnClickPendingIntent(R.id.w_prev, broadcast(context, PREV, 2));
        views.setOnClickPendingIntent(R.id.w_next, broadcast(context, NEXT, 3));
        // Request code 4 keeps the open-app intent apart from the three broadcasts.
        views.setOnClickPendingIntent(R.id.w_open, PendingIntent.getActivity(context, 4, new Intent(context, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    private static PendingIntent broadcast(Context context, String action, int code) {
        Intent intent = new Intent(context, VpnWidget.class).setAction(action);
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
