/*
 * Callbacks through which VpnStub tells screens about status, server and list changes; a screen
 * registers with addVpnListener and should remove itself when it goes away.
 */
package app.vpn.controllers;

import app.vpn.model.VpnServer;

/**
 * Callbacks of VpnStub, always called on the main thread. Each has an empty default, so a screen
 * overrides only what it shows.
 */
public interface VpnListener {
    default void onChangedServer(VpnServer server) {}

    /**
     * Receives every status passed to VpnStub.changeVpnStatus, in order.
     */
    default void onConnecting(ConnStatus connStatus) {}

    default void onPrepare() {}

    default void onDisconnect() {}

    /**
     * False while an attempt runs, true again once it connects or fails.
     */
    default void onUpdateConnectButtonState(boolean enable) {}

    default void onRefresh(VpnServer selectServer) {}

    default void onBtDetected() {}

    default void onUnavailableServer() {}

    default void onError() {}

    default void onFailed() {}

    default void onSwitchToAutoMode() {}

    default void onServerUpdated(VpnServer vpnServer) {}

    default void onClearPendingTasks() {}

    default void onStopped() {}
}
