/*
 * Drives the real screens under Robolectric against a local stub server. Each test launches the
 * launcher activity, lets background fetches and sockets finish through waitFor, and checks both
 * the VpnStub state and what the views show. The seen list records every status change, so tests
 * assert exact transition sequences after clearing it.
 */
package fast.vpn.unblock.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ad.inflater.interstitial.InterstitialAdActivity;
import ad.inflater.nativead.NativeAdInflaterView;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.consent.ConsentActivity;
import app.vpn.controllers.ConnStatus;
import app.vpn.controllers.VpnListener;
import app.vpn.controllers.VpnStub;
import app.vpn.model.Server;
import app.vpn.model.VpnServer;
import app.vpn.model.response.ServerListResponse;
import app.vpn.pref.VpnPref;
import app.vpn.views.dialog.DisconnectDialog;

import com.imba.sdk.sub.ui.IABActivity;
import com.imba.sdk.sub.util.PremiumConfig;
import com.squareup.picasso.PicassoProvider;

import fast.vpn.unblock.proxy.activity.MainActivity;
import fast.vpn.unblock.proxy.activity.ServerListActivity;
import fast.vpn.unblock.proxy.adapter.FastServersAdapter;

import fastezvpn.vpn.core.http.Tools;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import vpnserver.StubServer;

/** The app as Android runs it, from its launcher intent, against the stub server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its context is also the one VpnStub.instance keys on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every status the stub reports, in order; tests clear it to look only at later changes.
     */
    private final List<ConnStatus> seen = new ArrayList<>();
    private StubServer server;
    private VpnStub vpnStub;
    /**
     * Kept so tests can drive lifecycle steps of the launched screen.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, "stubs/vpnserver/servers.json");
        // Set before any launch so the first fetch goes to the stub server.
        VpnPref.setServerListUrl(app, server.listUrl());
        // Android creates the manifest's providers before the first screen; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // instance() builds a new stub whenever the application differs, so with Robolectric's
        // fresh application per test each test starts at IDLE with only this listener.
        vpnStub = VpnStub.instance(app);
        vpnStub.addVpnListener(new VpnListener() {
            @Override
            public void onConnecting(ConnStatus connStatus) {
                seen.add(connStatus);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // ButterKnife takes no click until its posted re-enable has run.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }

    private MainActivity launch() throws Exception {
        // Starts whatever the manifest's launcher entry names; the cast below fails if that is not
        // MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() runs create, start and resume and makes the window visible.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        return (MainActivity) controller.get();
    }

    /** A subscriber who gave the VPN permission taps connect once the list is there. */
    private void tapConnect(MainActivity activity) throws Exception {
        PremiumConfig.get(app).setSubscribed(true);
        // A null prepare result is the granted case, so connectVpn skips onPrepare.
        ShadowVpnService.setPrepareResult(null);
        // Without a list the main screen has no server to pick.
        waitFor(() -> vpnStub.getServerListResponse() != null);
        activity.findViewById(R.id.btn_connect).performClick();
    }

    private MainActivity connect(MainActivity activity) throws Exception {
        tapConnect(activity);
        waitFor(() -> vpnStub.getCurrentConnectStatus() == ConnStatus.CONNECTED);
        // Drops CONNECTING and CONNECTED so callers see only what follows.
        seen.clear();
        return activity;
    }

    private ServerListActivity openList(MainActivity main) throws Exception {
        waitFor(() -> vpnStub.getServerListResponse() != null);
        // Robolectric records started activities without running them, so the list screen is built
        // from the recorded intent.
        main.layoutServerList.performClick();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The full-list tab's list view exists only once its fragment has been created.
        waitFor(() -> list.fragments[1].getListView() != null);
        return list;
    }

    /** Runs the main looper, 10 ms of its clock at a time, until condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Background threads run in real time and post to the main looper, so each round
            // advances the fake clock 10 ms and also sleeps 10 ms; 500 rounds give 5 s of each
            // before failing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String nextStarted() {
        // Consumes the next recorded start, so each call sees the following one.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private int notifications() {
        // Number of notifications currently posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    private int tint(MainActivity activity) {
        // The connect icon's tint, which tells connected from not connected.
        return ImageViewCompat.getImageTintList(activity.ivConnect).getDefaultColor();
    }

    private static int imageRes(ImageView view) {
        // Resource id the drawable was loaded from, compared with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The README's start command: it prints what the main screen shows. */
    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        NativeAdInflaterView ad = activity.nativeAdInflaterView;
        // Waits for both the list and the ad image, which load separately.
        waitFor(() -> vpnStub.getServerListResponse() != null && ad.icon.getDrawable() != null);
        assertEquals("Free Plan", text(activity.paymentStatusText));
        assertEquals("00:00:00", text(activity.vpn_connect_time));
        assertEquals("0", text(activity.vpn_pingdelay));
        assertEquals(R.drawable.icon_fast_servers, imageRes(activity.ivServer));
        assertEquals(View.VISIBLE, ad.getVisibility());
        System.out.println("Main screen: " + activity.toolbar.getTitle() + " | " + text(activity.paymentStatusText) + " | server "
                + text(activity.tvServer) + " | time " + text(activity.vpn_connect_time) + " | ping " + text(activity.vpn_pingdelay)
                + " ms | ad: " + text(ad.headline));
    }

    /** The account opens the purchase screen and closes the drawer; the menu shows the documents. */
    @Test
    public void drawer() throws Exception {
        MainActivity activity = launch();
        // false opens the drawer without its slide.
        activity.drawerLayout.openDrawer(activity.navigationView, false);
        activity.navHeader.performClick();
        // Robolectric draws no frames: drawing the window runs the drawer's closing slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return !activity.drawerLayout.isDrawerOpen(activity.navigationView);
        });
        IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IABActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals(1001, purchase.requestCode);

        for (int item : new int[] {R.id.nav_item_eula, R.id.nav_item_policy}) {
            // Each menu item starts the consent screen, which is then built from the recorded
            // intent.
            activity.navigationView.getMenu().performIdentifierAction(item, 0);
            Activity document = Robolectric.buildActivity(ConsentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // The first child of the content view holds the document's title text.
            String shown = text(((ViewGroup) document.findViewById(android.R.id.content)).getChildAt(0));
            assertEquals(item == R.id.nav_item_eula ? "End User License Agreement" : "Privacy Policy", shown);
        }
    }

    /** Permission, CONNECTING, then CONNECTED to the best VIP server with clock, ping and notification. */
    @Test
    public void connect() throws Exception {
        PremiumConfig.get(app).setSubscribed(true);
        MainActivity activity = launch();
        waitFor(() -> vpnStub.getServerListResponse() != null);
        // Before setPrepareResult(null) the tap asks for the VPN permission, with request code
        // 19990, instead of connecting.
        activity.layoutConnect.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(19990, permission.requestCode);

        ShadowVpnService.setPrepareResult(null); // the user allows the VPN
        // The granted result makes the screen try again, and the attempt starts synchronously, so
        // CONNECTING is set on return.
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);
        assertEquals(ConnStatus.CONNECTING, vpnStub.getCurrentConnectStatus());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals("GB", vpnStub.getVpnServer().server.country());

        waitFor(() -> vpnStub.getCurrentConnectStatus() == ConnStatus.CONNECTED);
        // The ceil in VpnStub turns any measured round trip into at least 1 ms.
        assertTrue(vpnStub.getPing() > 0);
        assertEquals(String.valueOf(vpnStub.getPing()), text(activity.vpn_pingdelay));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), tint(activity));
        assertEquals(1, notifications());
        // waitFor advances the fake clock, which lets the connected-time label tick past zero.
        waitFor(() -> !text(activity.vpn_connect_time).equals("00:00:00"));
    }

    /** The connect refusals: unpaid, no list yet, permission denied, a stopped server. */
    @Test
    public void connectRefusals() throws Exception {
        // With the server closed the first fetch fails, so no list is loaded.
        server.close();
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_connect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(IABActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // An unpaid tap opens the purchase screen without any status change.
        assertEquals(List.of(), seen);

        PremiumConfig.get(app).setSubscribed(true);
        activity.findViewById(R.id.btn_connect).performClick();
        // Subscribed, but still without a list.
        waitFor(() -> "Server isn't ready!".equals(ShadowToast.getTextOfLatestToast()));

        // Loads the stub's list text directly, since the closed server no longer serves it.
        vpnStub.onServerListFetched(new ServerListResponse(server.list));
        activity.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Denying the permission shows the always-on message instead of connecting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.alwayson_message), text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));

        // Now the attempt itself fails, because the closed server accepts no tunnel.
        tapConnect(activity);
        waitFor(() -> vpnStub.getCurrentConnectStatus() == ConnStatus.DISCONNECT);
        // FAIL and then DISCONNECT, never CONNECTED.
        assertEquals(Arrays.asList(ConnStatus.CONNECTING, ConnStatus.FAIL, ConnStatus.DISCONNECT), seen);
        // The button is enabled again for another try.
        assertTrue(activity.layoutConnect.isEnabled());
    }

    /** A server that never answers ends in FAIL after 30 s, then DISCONNECT. */
    @Test
    public void connectTimesOut() throws Exception {
        // The stub accepts the tunnel but never sends OK, so the attempt waits in readLine.
        server.answer = false;
        MainActivity activity = launch();
        tapConnect(activity);
        // The server has seen the socket, so the attempt is past its TCP connect.
        waitFor(() -> server.tunnelCount() == 1);
        // One second short of 30 s the attempt is still running; the next second crosses the
        // limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(ConnStatus.CONNECTING, vpnStub.getCurrentConnectStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // FAIL closes the attempt socket, so the server's count drops to zero.
        waitFor(() -> server.tunnelCount() == 0 && vpnStub.getCurrentConnectStatus() == ConnStatus.DISCONNECT);
        assertEquals(Arrays.asList(ConnStatus.CONNECTING, ConnStatus.FAIL, ConnStatus.DISCONNECT), seen);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    /** The dialog, with its ad, disconnects and resets the screen. */
    @Test
    public void disconnect() throws Exception {
        MainActivity activity = connect(launch());
        // A second tap while CONNECTED asks to disconnect, which shows the dialog.
        activity.findViewById(R.id.btn_connect).performClick();
        // Lets the posted dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DisconnectDialog dialog = (DisconnectDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.app_name), text(((NativeAdInflaterView) dialog.findViewById(R.id.dialog_ad)).headline));

        dialog.findViewById(R.id.btn_disconnect).performClick();
        // The status changes at once; the socket closes in the background, so the server's count
        // is awaited last.
        assertEquals(ConnStatus.DISCONNECT, vpnStub.getCurrentConnectStatus());
        assertEquals("00:00:00", text(activity.vpn_connect_time));
        assertEquals("0", text(activity.vpn_pingdelay));
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), tint(activity));
        assertEquals(0, notifications());
        waitFor(() -> server.tunnelCount() == 0);
    }

    /** The interstitial first for unpaid users, the list when they come back. */
    @Test
    public void serverListButton() throws Exception {
        MainActivity activity = launch();
        activity.layoutServerList.performClick();
        // Unpaid, the interstitial comes first.
        assertEquals(InterstitialAdActivity.class.getName(), nextStarted());
        // Pausing and resuming plays the return from the ad, after which the list screen starts.
        controller.pause().resume();
        assertEquals(ServerListActivity.class.getName(), nextStarted());
        assertTrue(activity.interstitialAd.isAdLoaded());
    }

    /** Both tabs under their auto row, rows with name, area and signal; refresh redraws both. */
    @Test
    public void serverList() throws Exception {
        PremiumConfig.get(app).setSubscribed(true);
        ServerListActivity activity = openList(launch());
        assertEquals(2, activity.tabLayout.getTabCount());
        ListView fast = activity.fragments[0].getListView();
        // The ListView's adapter also counts the auto header row: 1 header plus 2 VIP servers
        // here, 1 plus 4 in the full list.
        assertEquals(1 + 2, fast.getAdapter().getCount());
        assertEquals(1 + 4, activity.fragments[1].getListView().getAdapter().getCount());
        // baseServerAdapter has no header, so its position 0 is the first server.
        View row = activity.fragments[0].baseServerAdapter.getView(0, null, fast);
        assertEquals("United Kingdom", text(row.findViewById(R.id.tv_country)));
        assertEquals("London", text(row.findViewById(R.id.tv_area)));
        // Five bars for the best-scoring fast server.
        assertEquals(R.drawable.img_signal05, imageRes(row.findViewById(R.id.img_signal)));

        // Renaming countries in the served list shows whether the refetch reached both tabs.
        server.list = server.list.replace("\"GB\"", "\"IE\"").replace("\"BR\"", "\"FR\"");
        // The refresh is tapped on the full-list tab, yet both tabs update through
        // ServerListActivity's listener.
        activity.fragments[1].frameLayout.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> activity.fragments[0].baseServerAdapter.getItem(0).country().equals("IE"));
        assertEquals("FR", activity.fragments[1].baseServerAdapter.getItem(3).country());
    }

    /** A row or the auto row picks a server and 107 connects; unpaid, 107 opens the purchase screen. */
    @Test
    public void chooseServer() throws Exception {
        PremiumConfig.get(app).setSubscribed(true);
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = launch();
        ServerListActivity activity = openList(main);
        Server second = activity.fragments[1].baseServerAdapter.getItem(1);
        // List position 2 is item 1 of baseServerAdapter, because position 0 is the auto header.
        activity.fragments[1].getListView().performItemClick(null, 2, 0);
        assertEquals(VpnStub.MODE_SELECT, vpnStub.getSelectMode());
        // The very same Server object, not an equal copy.
        assertSame(second, vpnStub.getVpnServer().server);
        assertEquals(second.area(), text(main.tvServer));
        assertTrue(activity.isFinishing());
        // Operation 107 made the main screen connect to the chosen server.
        waitFor(() -> vpnStub.getCurrentConnectStatus() == ConnStatus.CONNECTED);

        seen.clear();
        // The auto header returns to auto mode and the best VIP server.
        openList(main).fragments[0].headerLayout.performClick();
        assertEquals(VpnStub.MODE_AUTO, vpnStub.getSelectMode());
        assertEquals("GB", vpnStub.getVpnServer().server.country());
        waitFor(() -> seen.contains(ConnStatus.CONNECTED));

        PremiumConfig.get(app).setSubscribed(false);
        // Sent directly, as the list screen would, while unpaid.
        Tools.sendBroadcast(main, 107);
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult purchase = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IABActivity.class.getName(), purchase.intent.getComponent().getClassName());

        // The purchase screen returns RESULT_OK once subscribed, and the session starts again.
        IABActivity screen = Robolectric.buildActivity(IABActivity.class, purchase.intent).setup().get();
        PremiumConfig.get(app).setSubscribed(true);
        screen.finish();
        seen.clear();
        // Feeds the purchase screen's result code back into the main screen as its activity
        // result.
        shadowOf(main).receiveResult(purchase.intent, shadowOf(screen).getResultCode(), null);
        waitFor(() -> seen.contains(ConnStatus.CONNECTED));
        // The running session is closed and reset to IDLE before the new attempt.
        assertEquals(Arrays.asList(ConnStatus.DISCONNECT, ConnStatus.IDLE, ConnStatus.CONNECTING, ConnStatus.CONNECTED), seen);
    }

    /** The P2P notice shows the tip; a lost tunnel is an ERROR and is torn down. */
    @Test
    public void serverNotices() throws Exception {
        MainActivity activity = connect(launch());
        // The stub server sends the "P2P" line on the open tunnel.
        server.sendP2pNotice();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.tip_p2p_waring), text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));

        // The server closes the tunnel: the reader reaches end of stream while the socket is still
        // current, so VpnStub reports ERROR.
        server.dropTunnels();
        waitFor(() -> vpnStub.getCurrentConnectStatus() == ConnStatus.DISCONNECT);
        // ERROR is followed by DISCONNECT, and the clock resets.
        assertEquals(Arrays.asList(ConnStatus.ERROR, ConnStatus.DISCONNECT), seen);
        assertEquals("00:00:00", text(activity.vpn_connect_time));
    }

    /** A list without the selected server switches to auto; a failed fetch is retried 60 s later. */
    @Test
    public void serverListChanges() throws Exception {
        MainActivity activity = connect(launch());
        String list = server.list;
        // The connected London server no longer matches any entry, since getServer compares the
        // area.
        server.list = list.replace("London", "Leeds");
        Tools.retryFetchingServers(activity);
        // The switch to auto reconnects to the best remaining server.
        waitFor(() -> seen.contains(ConnStatus.CONNECTED));
        assertEquals("US", vpnStub.getVpnServer().server.country());

        boolean[] refresh = {false};
        vpnStub.addVpnListener(new VpnListener() {
            @Override
            public void onRefresh(VpnServer selectServer) {
                refresh[0] = true;
            }
        });
        // An unparsable body makes the fetch fail, which listeners see as onRefresh.
        server.list = "not a list";
        Tools.retryFetchingServers(activity);
        waitFor(() -> refresh[0]);
        server.list = list;
        // 60 s of fake clock reaches the scheduled retry, which fetches the restored list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> vpnStub.getServerListResponse().getVip().getServer().get(0).area().equals("London"));
    }

    /** Days fold into hours. */
    @Test
    public void timeLabel() throws Exception {
        MainActivity activity = launch();
        // 90061 s is 25 h (90000 s) plus 1 min and 1 s; hours do not wrap at 24.
        VpnPref.setConnectedTime(activity, System.currentTimeMillis() - 90061_000L);
        // Runs one tick directly instead of waiting for the scheduled one.
        activity.updateTimeRunnable.run();
        assertEquals("25:01:01", text(activity.vpn_connect_time));
    }

    /** The signal bands of BaseServerAdapter: lower scores show more bars. */
    @Test
    public void signalBands() {
        FastServersAdapter adapter = new FastServersAdapter(app);
        ImageView view = new ImageView(app);
        // Scores on both sides of each band edge, e.g. 170 still shows five bars while 170.5 shows
        // four; a score of 0 expects one bar, like the worst band.
        float[] scores = {0, 170, 170.5f, 300, 570, 571, 1450, 1451};
        int[] bars = {1, 5, 4, 4, 3, 2, 2, 1};
        for (int i = 0; i < scores.length; i++) {
            adapter.setSignalIcon(view, scores[i]);
            // The expected drawable is named by its bar count, img_signal01 to img_signal05.
            assertEquals("img_signal0" + bars[i], app.getResources().getResourceEntryName(imageRes(view)));
        }
    }
}
