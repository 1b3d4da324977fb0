/*
 * connectVpn starts an attempt whose socket a worker thread opens. Every result is posted back to
 * the main thread and acts only if its socket is still the current attempt or tunnel, so results
 * of abandoned attempts are dropped. closeTunnel clears those fields before closing sockets in the
 * background, which is what makes a tunnel closed locally end quietly while one closed by the
 * server becomes ERROR.
 */
package app.vpn.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import app.vpn.model.Server;
import app.vpn.model.VpnServer;
import app.vpn.model.response.ServerListResponse;
import app.vpn.pref.VpnPref;
import app.vpn.tasks.BaseTask;
import app.vpn.utils.NotificationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The app's VPN session: the selected server, the tunnel to it and the connection status. The
 * tunnel is a TCP connection to the server's address; it is up once the server answers "OK" to
 * "CONNECT", and the server may later send "P2P" when it sees P2P traffic. Listeners are called on
 * the main thread, where all state changes happen.
 */
public class VpnStub {

    /**
     * Stored for the screens through setSelectMode; the stub itself never reads it.
     */
    public static final int MODE_AUTO = 0;
    public static final int MODE_SELECT = 1;

    /**
     * Replaced by instance() whenever it is called with a different application context.
     */
    private static VpnStub instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified; each
     * notification walks the list as it was when it began.
     */
    private final List<VpnListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Changed only through changeVpnStatus, so every change reaches the listeners.
     */
    private ConnStatus status = ConnStatus.IDLE;
    private int selectMode = MODE_AUTO;
    private VpnServer vpnServer;
    private ServerListResponse serverListResponse;
    /**
     * Round trip of the last successful CONNECT in whole ms; kept after the tunnel closes until
     * the next connect.
     */
    private int ping;
    /**
     * True from the start of an attempt until it connects, fails or is closed; while true,
     * connectVpn ignores further taps.
     */
    private boolean connecting;
    /** The socket of the running connect attempt, and the tunnel once it is up; null when none. */
    private Socket attempt;
    private Socket tunnel;

    private VpnStub(Context context) {
        this.context = context;
    }

    /** One stub per application. */
    public static synchronized VpnStub instance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a fresh stub, without the old one's listeners,
        // server or session state.
        if (instance == null || instance.context != app) {
            instance = new VpnStub(app);
        }
        return instance;
    }

    public void addVpnListener(VpnListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VpnListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(Consumer<VpnListener> call) {
        for (VpnListener listener : listeners) {
            call.accept(listener);
        }
    }

    public void changeVpnStatus(ConnStatus connStatus) {
        status = connStatus;
        notifyListeners(l -> l.onConnecting(connStatus));
    }

    public ConnStatus getCurrentConnectStatus() {
        return status;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isServiceAlive() {
        // Only the tunnel counts; a running attempt does not.
        return tunnel != null;
    }

    public boolean isConnectedOrIdle() {
        // Decides whether the connect button means disconnect.
        return isServiceAlive() && (status == ConnStatus.CONNECTED || status == ConnStatus.IDLE);
    }

    /**
     * A non-null intent means the user has not yet allowed this app's VPN, and launching it asks
     * them.
     */
    public Intent prepare() {
        return VpnService.prepare(context);
    }

    /**
     * The checks run in this order: a live session asks to disconnect, a running attempt is
     * ignored, a missing VPN permission asks for it and a missing server is reported; only then
     * does an attempt start.
     */
    public void connectVpn() {
        if (isConnectedOrIdle()) {
            notifyListeners(VpnListener::onDisconnect);
        } else if (connecting) {
            return;
        } else if (prepare() != null) {
            notifyListeners(VpnListener::onPrepare);
        } else if (vpnServer == null || vpnServer.server == null) {
            notifyListeners(VpnListener::onUnavailableServer);
        } else {
            changeVpnStatus(ConnStatus.CONNECTING);
            connecting = true;
            notifyListeners(l -> l.onUpdateConnectButtonState(false));
            open(vpnServer.server);
        }
    }

    /** Opens the tunnel off the main thread, then reads the server's notices until it closes. */
    private void open(Server server) {
        // Created on the main thread so attempt already holds it before the worker can report
        // back.
        Socket socket = new Socket();
        attempt = socket;
        new Thread(() -> {
            BufferedReader in;
            int ms;
            try {
                String address = server.address();
                // Splits at the last colon, so "h:8" gives host "h" and port 8; an address without
                // a colon or with a bad port throws and ends as a failed attempt.
                int colon = address.lastIndexOf(':');
                socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Timing starts after the TCP connect, so ping covers only the CONNECT/OK
                // exchange; ceil turns any nonzero time into at least 1 ms, e.g. 2.3 ms becomes 3.
                long start = System.nanoTime();
                socket.getOutputStream().write("CONNECT\n".getBytes(StandardCharsets.UTF_8));
                // Any reply other than the line "OK", including end of stream (null), counts as a
                // refusal.
                if (!"OK".equals(in.readLine())) throw new IOException("refused by " + address);
                ms = (int) Math.ceil((System.nanoTime() - start) / 1e6);
            } catch (Exception e) {
                // Connect errors, bad addresses and refusals all end here in onAttemptFailed.
                handler.post(() -> onAttemptFailed(socket));
                return;
            }
            handler.post(() -> onAttemptConnected(socket, ms));
            try {
                String line;
                // Blocks until the server closes the stream or the socket is closed locally, which
                // makes readLine throw.
                while ((line = in.readLine()) != null) {
                    if (line.equals("P2P")) handler.post(() -> {
                        // A notice that arrives after this socket stopped being the tunnel is
                        // ignored.
                        if (tunnel == socket) notifyListeners(VpnListener::onBtDetected);
                    });
                }
            } catch (IOException ignored) {
            }
            handler.post(() -> {
                // A tunnel that closeTunnel already dropped ends quietly; only a still-current
                // tunnel was lost from the server side and becomes ERROR.
                if (tunnel != socket) return;
                closeTunnel(null);
                changeVpnStatus(ConnStatus.ERROR);
                notifyListeners(VpnListener::onError);
            });
        }).start();
    }

    private void onAttemptConnected(Socket socket, int ms) {
        // The attempt was abandoned by a timeout or disconnect while the socket connected, so this
        // late success only closes it.
        if (attempt != socket) {
            close(socket);
            return;
        }
        connecting = false;
        attempt = null;
        tunnel = socket;
        ping = ms;
        // The connected-time label counts from this value.
        VpnPref.setConnectedTime(context, System.currentTimeMillis());
        NotificationUtil.instance().show(context, vpnServer.server);
        changeVpnStatus(ConnStatus.CONNECTED);
        notifyListeners(l -> l.onUpdateConnectButtonState(true));
    }

    private void onAttemptFailed(Socket socket) {
        // A failure of an abandoned attempt changes nothing.
        if (attempt != socket) return;
        endAttemptAsFailure();
        notifyListeners(l -> l.onUpdateConnectButtonState(true));
    }

    /**
     * Shared by a refused attempt and a timeout: drops the sockets, reports FAIL, then onFailed.
     */
    private void endAttemptAsFailure() {
        closeTunnel(null);
        changeVpnStatus(ConnStatus.FAIL);
        notifyListeners(VpnListener::onFailed);
    }

    /**
     * Acts only while CONNECTING. Closing the attempt socket makes the worker fail, and its later
     * onAttemptFailed is ignored because attempt is by then null.
     */
    public void onConnectTimeout() {
        if (status == ConnStatus.CONNECTING) {
            endAttemptAsFailure();
        }
    }

    /** Drops the tunnel and any attempt at once and closes their sockets off the main thread. */
    private void closeTunnel(BaseTask.OnTaskListener listener) {
        Socket oldTunnel = tunnel;
        Socket oldAttempt = attempt;
        // Cleared before the closes so that reader-thread posts arriving later find their socket
        // no longer current and do nothing.
        tunnel = null;
        attempt = null;
        connecting = false;
        // listener, when given, gets onSuccess on the main thread after both sockets are closed.
        BaseTask.execute(() -> {
            close(oldTunnel);
            close(oldAttempt);
            return null;
        }, listener);
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    public void disconnect() {
        // Unlike syncDisconnVpn, DISCONNECT is reported at once while the sockets still close in
        // the background.
        notifyListeners(VpnListener::onClearPendingTasks);
        closeTunnel(null);
        changeVpnStatus(ConnStatus.DISCONNECT);
        notifyListeners(VpnListener::onStopped);
    }

    /** Closes the session off the main thread, then reports DISCONNECT and calls listener. */
    public void syncDisconnVpn(BaseTask.OnTaskListener listener) {
        // The status stays as it was until the sockets are closed; listener is called only after
        // DISCONNECT has been reported.
        closeTunnel(result -> {
            changeVpnStatus(ConnStatus.DISCONNECT);
            if (listener != null) listener.onSuccess(result);
        });
    }

    public void updateSelectedServerInfo(VpnServer server) {
        // Holds the caller's object itself, so later changes to its server field show through
        // getVpnServer.
        vpnServer = server;
        notifyListeners(l -> l.onChangedServer(server));
    }

    public VpnServer getVpnServer() {
        return vpnServer;
    }

    public int getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(int mode) {
        selectMode = mode;
    }

    public int getPing() {
        return ping;
    }

    public ServerListResponse getServerListResponse() {
        return serverListResponse;
    }

    /** A fetched list: listeners redraw, and a session whose server left the list switches to auto. */
    public void onServerListFetched(ServerListResponse response) {
        serverListResponse = response;
        // Listeners redraw with the current selection before any switch to auto.
        notifyListeners(l -> l.onServerUpdated(vpnServer));
        // Only a live tunnel switches; with no session the selection stays even if the list
        // dropped it. The match is VpnHelper.getServer, so an entry whose area or address changed
        // counts as gone.
        if (isServiceAlive() && vpnServer != null && VpnHelper.getServer(vpnServer.server, response) == null) {
            notifyListeners(VpnListener::onSwitchToAutoMode);
        }
    }

    public void onServerListFailed() {
        // Listeners get the selection unchanged and the stub keeps its previous list.
        notifyListeners(l -> l.onRefresh(vpnServer));
    }
}
