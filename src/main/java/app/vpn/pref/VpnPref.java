/*
 * Static accessors over the private "vpn_pref" preferences file; each call looks the file up by
 * name, so this class keeps no state of its own.
 */
package app.vpn.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class VpnPref {

    /** Where the server list is fetched; by default the stub server of stubs/ on this machine. */
    public static final String DEFAULT_SERVER_LIST_URL = "http://localhost:18080/servers";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn_pref", Context.MODE_PRIVATE);
    }

    /** When the session connected, in ms since the epoch; 0 when unknown. */
    public static long getConnectedTime(Context context) {
        return prefs(context).getLong("connected_time", 0);
    }

    public static void setConnectedTime(Context context, long time) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        prefs(context).edit().putLong("connected_time", time).apply();
    }

    /** Whether the notification may stay after a disconnect to show the net speed; off by default. */
    public static boolean allowShowNetSpeedNotification(Context context) {
        // Only read here; the key defaults to false.
        return prefs(context).getBoolean("net_speed_notification", false);
    }

    public static String getServerListUrl(Context context) {
        // Read at each fetch, so a changed URL takes effect on the next fetch.
        return prefs(context).getString("server_list_url", DEFAULT_SERVER_LIST_URL);
    }

    public static void setServerListUrl(Context context, String url) {
        prefs(context).edit().putString("server_list_url", url).apply();
    }
}
