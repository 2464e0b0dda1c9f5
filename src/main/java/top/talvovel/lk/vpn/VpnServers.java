/*
 * Caches the server list as a JSON array under the "servers" key of the same preferences file
 * VpnOptions uses. It switches the saved connection to a neighbouring server by rewriting and
 * saving those VpnOptions.
 */
package top.talvovel.lk.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

// Кэш списка серверов для переключения между ними.
final class VpnServers {
  private static final String PREFS = "thread_vpn";
  private static final String KEY = "servers";

  private VpnServers() {}

  static void save(Context c, JSONArray servers) {
    prefs(c).edit().putString(KEY, servers.toString()).apply();
  }

  static JSONArray list(Context c) {
    try {
      return new JSONArray(prefs(c).getString(KEY, "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  static String selectedId(Context c) {
    VpnOptions options = VpnOptions.load(c);
    return options != null ? options.serverId : "";
  }

  static VpnOptions step(Context c, int direction) {
    JSONArray servers = list(c);
    VpnOptions options = VpnOptions.load(c);
    if (servers.length() == 0 || options == null) return null;
    // If the saved serverId is not in the list, stepping starts from index 0.
    int current = 0;
    for (int i = 0; i < servers.length(); i++) {
      JSONObject server = servers.optJSONObject(i);
      if (server != null && server.optString("id").equals(options.serverId)) {
        current = i;
        break;
      }
    }
    // Adding the length before the second modulo keeps negative directions in range. With three
    // servers, current 0 and direction -1 give (-1 + 3) % 3 = 2, the last server.
    int next = ((current + direction) % servers.length() + servers.length()) % servers.length();
    JSONObject server = servers.optJSONObject(next);
    // Returns null without saving when the target entry is missing or has no config.
    if (server == null || server.optString("config").isEmpty()) return null;
    options.serverId = server.optString("id");
    options.name = server.optString("name", options.name);
    options.config = server.optString("config");
    options.save(c);
    return options;
  }

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
