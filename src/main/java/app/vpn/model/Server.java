/*
 * Immutable list entry built from one JSON object; VpnHelper sorts and matches entries by these
 * fields.
 */
package app.vpn.model;

import org.json.JSONObject;

/**
 * One entry of the server list: where it is, how busy it is, and the "host:port" address that the
 * tunnel opens.
 */
public class Server {
    private final String country;
    private final String area;
    private final String address;
    private final int ping;
    private final int load;
    private final boolean vip;

    /**
     * Missing keys become "" for strings and 0 for numbers, so the getters never return null; vip
     * comes from the part of the list that held the entry, not from the JSON.
     */
    public Server(JSONObject json, boolean vip) {
        this.country = json.optString("country");
        this.area = json.optString("area");
        this.address = json.optString("address");
        this.ping = json.optInt("ping");
        this.load = json.optInt("load");
        this.vip = vip;
    }

    /** ISO country code, e.g. "DE". */
    public String country() {
        return country;
    }

    public String area() {
        return area;
    }

    public String address() {
        return address;
    }

    public boolean isVip() {
        return vip;
    }

    /** The ping that the list reports for this server, in ms. */
    public int randomPing() {
        // A fixed value from the list, so scores that use it repeat for the same load id.
        return ping;
    }

    /** Load in percent. */
    public int getLoad() {
        return load;
    }
}
