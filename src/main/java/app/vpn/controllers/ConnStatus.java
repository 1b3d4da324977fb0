/*
 * Connection states that VpnStub reports to listeners through onConnecting, starting at IDLE.
 */
package app.vpn.controllers;

public enum ConnStatus {
    IDLE, CONNECTING, CONNECTED, ERROR, FAIL, DISCONNECT, NET_ERROR
}
