/*
 * Fetching and parsing both run on BaseTask's pool, and the outcome is passed to VpnStub on the
 * main thread, which notifies its listeners. Operations reach the screens as broadcasts limited to
 * this package.
 */
package fastezvpn.vpn.core.http;

import android.content.Context;
import android.content.Intent;

import app.vpn.controllers.VpnStub;
import app.vpn.model.response.ServerListResponse;
import app.vpn.pref.VpnPref;
import app.vpn.tasks.BaseTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the server list for VpnStub and sends operations to the app's screens.
 */
public class Tools {

    /** Fetches the server list unless one is loaded already. */
    public static void startService(Context context) {
        // A loaded list is kept; only retryFetchingServers fetches it again.
        if (VpnStub.instance(context).getServerListResponse() == null) {
            retryFetchingServers(context);
        }
    }

    /** Fetches the list from VpnPref's address off the main thread and hands it to VpnStub. */
    public static void retryFetchingServers(Context context) {
        VpnStub vpnStub = VpnStub.instance(context);
        String url = VpnPref.getServerListUrl(context);
        // Network errors, HTTP error statuses and parse errors all end in onServerListFailed.
        BaseTask.execute(() -> new ServerListResponse(download(url)), new BaseTask.OnTaskListener() {
            @Override
            public void onSuccess(Object result) {
                vpnStub.onServerListFetched((ServerListResponse) result);
            }

            @Override
            public void onError() {
                vpnStub.onServerListFailed();
            }
        });
    }

    private static String download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 s each for connecting and for reading, so a stalled server fails the fetch instead of
        // holding a pool thread indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\\A" matches only at the start of input, so the whole body is one token; an empty
            // body makes next() throw, which also fails the fetch.
            return scanner.useDelimiter("\\A").next();
        } finally {
            // Runs after the streams have been closed.
            connection.disconnect();
        }
    }

    /** Sends operation to this app alone, as the "handler_operation" broadcast. */
    public static void sendBroadcast(Context context, int operation) {
        // setPackage limits delivery to this app's receivers.
        context.sendBroadcast(new Intent("handler_operation")
                .putExtra("operation", operation)
                .setPackage(context.getPackageName()));
    }
}
