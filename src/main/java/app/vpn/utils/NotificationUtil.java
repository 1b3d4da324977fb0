/*
 * Singleton that posts and removes the session's ongoing notification; show remembers the manager
 * so that cancel can find it.
 */
package app.vpn.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.vpn.model.Server;

import fast.vpn.unblock.proxy.R;

import java.util.Locale;

/**
 * The ongoing notification of a connected session.
 */
public class NotificationUtil {

    private static final NotificationUtil INSTANCE = new NotificationUtil();
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Null until the first show, so cancel does nothing before then.
     */
    private NotificationManager manager;

    public static NotificationUtil instance() {
        return INSTANCE;
    }

    public void show(Context context, Server server) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; creating a channel that already exists keeps it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Turns the code into a country name in the device language, e.g. "GB" into "United
        // Kingdom" in English.
        String country = new Locale("", server.country()).getDisplayCountry();
        // A fixed id, so each show replaces the previous notification instead of adding one;
        // setOngoing keeps the user from swiping it away.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_fast_servers)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_connected, country))
                .setOngoing(true)
                .build());
    }

    public void cancel() {
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
