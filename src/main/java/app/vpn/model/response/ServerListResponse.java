/*
 * Parses the whole list eagerly in the constructor, so a bad body fails at once with JSONException
 * instead of later on access.
 */
package app.vpn.model.response;

import app.vpn.model.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The fetched server list: {"server": [...], "vip": {"server": [...]}}. The vip part may be missing.
 */
public class ServerListResponse {
    private final List<Server> server;
    private final Vip vip;

    public ServerListResponse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        server = servers(root, false);
        JSONObject vipJson = root.optJSONObject("vip");
        // Only entries of a present vip object get isVip true.
        vip = vipJson == null ? null : new Vip(servers(vipJson, true));
    }

    private static List<Server> servers(JSONObject json, boolean vip) throws JSONException {
        // getJSONArray throws when "server" is missing or not an array, in the root and in a
        // present vip object alike.
        JSONArray array = json.getJSONArray("server");
        List<Server> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Server(array.getJSONObject(i), vip));
        }
        return list;
    }

    /**
     * Returned as parsed, not copied.
     */
    public List<Server> getServer() {
        return server;
    }

    public Vip getVip() {
        return vip;
    }

    public static class Vip {
        private final List<Server> server;

        Vip(List<Server> server) {
            this.server = server;
        }

        public List<Server> getServer() {
            return server;
        }
    }
}
