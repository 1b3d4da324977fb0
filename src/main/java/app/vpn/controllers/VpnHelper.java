/*
 * Picks and orders servers from a fetched list. Each call of getVpnServer takes a new id, sorts
 * the chosen part of the list by score and returns the first entry. getServer finds a selected
 * server's entry in a newer list by comparing its fields, so VpnStub can tell whether a session's
 * server is still offered.
 */
package app.vpn.controllers;

import app.vpn.model.Server;
import app.vpn.model.VpnServer;
import app.vpn.model.response.ServerListResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ranks the servers of a list. Each load of a list gets its own id, which the score is derived
 * from, so the order and the signal icons of one load agree.
 */
public final class VpnHelper {

    /**
     * Seeded with the current time, so ids also differ between process runs; incrementAndGet gives
     * each caller a distinct id even across threads.
     */
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());

    public static long generateId() {
        return LAST_ID.incrementAndGet();
    }

    /**
     * Scores a server, lower is better: the ping weighted by the load, plus a jitter below 10 that
     * the load's id fixes, so servers that score alike may swap places between loads.
     */
    public static float score(int ping, int load, long id) {
        // E.g. ping 80 and load 25 give 80 × 1.25 = 100, plus 0 to 9, so 100 to 109. The same id,
        // ping and load always give the same jitter, so the comparator stays consistent within one
        // sort, and two servers with equal ping and load get equal jitter.
        return ping * (1 + load / 100f) + new Random(id * 31 + ping * 7L + load).nextInt(10);
    }

    public static List<Server> getFastServers(ServerListResponse response, long id) {
        // A response without its vip part yields an empty list, not null.
        return sorted(response.getVip() == null ? null : response.getVip().getServer(), id);
    }

    public static List<Server> getNormalServers(ServerListResponse response, long id) {
        return sorted(response.getServer(), id);
    }

    private static List<Server> sorted(List<Server> servers, long id) {
        // Sorts a copy, so the response's own list keeps its order.
        List<Server> list = servers == null ? new ArrayList<>() : new ArrayList<>(servers);
        list.sort(Comparator.comparingDouble(s -> score(s.randomPing(), s.getLoad(), id)));
        return list;
    }

    /**
     * The best VIP or normal server of the list, or null when that list is empty or missing.
     */
    public static VpnServer getVpnServer(ServerListResponse response, boolean vip) {
        if (response == null) return null;
        long id = generateId();
        List<Server> servers = vip ? getFastServers(response, id) : getNormalServers(response, id);
        if (servers.isEmpty()) return null;
        VpnServer vpnServer = new VpnServer();
        vpnServer.server = servers.get(0);
        return vpnServer;
    }

    /**
     * The entry of response that stands for the same server, or null when the list no longer
     * holds it.
     */
    public static Server getServer(Server server, ServerListResponse response) {
        if (server == null || response == null) return null;
        // Normal entries are searched before VIP ones; comparing isVip keeps an address that
        // appears in both lists apart.
        List<Server> all = new ArrayList<>(response.getServer());
        if (response.getVip() != null) all.addAll(response.getVip().getServer());
        for (Server s : all) {
            if (s.isVip() == server.isVip() && s.country().equals(server.country())
                    && s.area().equals(server.area()) && s.address().equals(server.address())) {
                return s;
            }
        }
        return null;
    }
}
