/*
 * Holds the VPN connection settings and persists them as one JSON string under the "last" key of a
 * private SharedPreferences file, next to a separate boolean "wanted" flag. fromJson clamps and
 * normalizes the numeric and enum-like fields, and toJson writes the same keys back. Because load
 * parses through fromJson, a stored value is normalized again on each read.
 */
package top.talvovel.lk.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Параметры подключения. Хранятся в SharedPreferences:
// 1) "last" — последние сохранённые параметры.
// 2) "wanted" — флаг «юзер хочет быть подключён».
final class VpnOptions {
  private static final String PREFS = "thread_vpn";
  private static final String KEY = "last";
  private static final String WANTED = "wanted";

  String config = "";
  String name = "THREAD SHIELD";
  String serverId = "";
  boolean notifyDrop = true;
  boolean notifyRestore = false;
  int mtu = 1500;
  boolean ipv6 = false;
  boolean bypassLan = true;
  boolean killSwitch = false;
  boolean notifySpeed = true;
  String performance = "balanced";
  boolean autoRestore = true;
  int memoryLimitMb = 0;
  int logRetentionHours = 24;
  List<String> dns = new ArrayList<>();

  // Режим обхода по приложениям, по умолчанию "all".
  String appsMode = "all";
  // Package-names приложений для appsMode.
  List<String> apps = new ArrayList<>();

  /**
   * Missing keys fall back to the field defaults. mtu is clamped to 1280..9000, so 1000 becomes
   * 1280 and 10000 becomes 9000.
   */
  static VpnOptions fromJson(JSONObject o) {
    VpnOptions r = new VpnOptions();
    r.config = o.optString("config", "");
    r.name = o.optString("name", r.name);
    r.serverId = o.optString("serverId", "");
    r.notifyDrop = o.optBoolean("notifyDrop", true);
    r.notifyRestore = o.optBoolean("notifyRestore", false);
    r.mtu = Math.max(1280, Math.min(9000, o.optInt("mtu", r.mtu)));
    r.ipv6 = o.optBoolean("ipv6", false);
    r.bypassLan = o.optBoolean("bypassLan", true);
    r.killSwitch = o.optBoolean("killSwitch", false);
    r.notifySpeed = o.optBoolean("notifySpeed", true);
    r.autoRestore = o.optBoolean("autoRestore", true);
    r.performance = o.optString("performance", "balanced");
    // Any other performance value, including a missing one, is replaced by "balanced".
    if (!"saver".equals(r.performance) && !"performance".equals(r.performance)) r.performance = "balanced";
    // memoryLimitMb stays within 0..1024 and logRetentionHours within 1..720, so a retention of 0
    // is stored as 1.
    r.memoryLimitMb = Math.max(0, Math.min(1024, o.optInt("memoryLimitMb", 0)));
    r.logRetentionHours = Math.max(1, Math.min(720, o.optInt("logRetentionHours", 24)));
    r.dns = strings(o.optJSONArray("dns"));
    // An empty or absent dns array gets a single fallback resolver, so dns is never empty after
    // parsing.
    if (r.dns.isEmpty()) r.dns.add("1.1.1.1");
    r.appsMode = o.optString("appsMode", "all");
    r.apps = strings(o.optJSONArray("apps"));
    return r;
  }

  JSONObject toJson() {
    JSONObject o = new JSONObject();
    // Exceptions from put are swallowed, so a failure returns a partially filled object instead of
    // throwing.
    try {
      o.put("config", config)
        .put("name", name)
        .put("serverId", serverId)
        .put("notifyDrop", notifyDrop)
        .put("notifyRestore", notifyRestore)
        .put("mtu", mtu)
        .put("ipv6", ipv6)
        .put("bypassLan", bypassLan)
        .put("killSwitch", killSwitch)
        .put("notifySpeed", notifySpeed)
        .put("performance", performance)
        .put("autoRestore", autoRestore)
        .put("memoryLimitMb", memoryLimitMb)
        .put("logRetentionHours", logRetentionHours)
        .put("dns", new JSONArray(dns))
        .put("appsMode", appsMode)
        .put("apps", new JSONArray(apps));
    } catch (Exception ignored) {}
    return o;
  }

  void save(Context c) {
    prefs(c).edit().putString(KEY, toJson().toString()).apply();
  }

  static VpnOptions load(Context c) {
    String raw = prefs(c).getString(KEY, null);
    if (raw == null) return null;
    try {
      VpnOptions r = fromJson(new JSONObject(raw));
      // Returns null when nothing is stored, when the JSON cannot be parsed, or when the config is
      // empty, so callers treat all three as "no saved connection".
      return r.config.isEmpty() ? null : r;
    } catch (Exception ignored) {
      return null;
    }
  }

  static void setWanted(Context c, boolean wanted) {
    prefs(c).edit().putBoolean(WANTED, wanted).apply();
  }

  static boolean isWanted(Context c) {
    // Defaults to false when the flag was never written.
    return prefs(c).getBoolean(WANTED, false);
  }

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static List<String> strings(JSONArray array) {
    List<String> result = new ArrayList<>();
    // Trims each entry and drops blanks. A missing array yields an empty mutable list, which
    // fromJson relies on when it adds the dns fallback.
    if (array == null) return result;
    for (int i = 0; i < array.length(); i++) {
      String value = array.optString(i, "").trim();
      if (!value.isEmpty()) result.add(value);
    }
    return result;
  }
}
