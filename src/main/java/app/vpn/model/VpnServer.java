/*
 * Mutable holder shared by reference between VpnStub and the screens.
 */
package app.vpn.model;

/**
 * The server that a session uses, or null in server when none is chosen.
 */
public class VpnServer {
    public Server server;
}
