/*
 * Adapter for the normal server list that refills its rows from VpnHelper.getNormalServers under a
 * freshly generated session ID.
 */
package fast.vpn.unblock.proxy.adapter;

import android.content.Context;

import app.vpn.controllers.VpnHelper;
import app.vpn.model.response.ServerListResponse;

public class NormalServersAdapter extends BaseServerAdapter {

    public NormalServersAdapter(Context context) {
        super(context);
    }

    @Override
    public void setData(ServerListResponse serverListResponse) {
        // A null response, or one with no server list, keeps the existing rows, yet
        // notifyDataSetChanged below still runs.
        if (serverListResponse != null && serverListResponse.getServer() != null) {
            this.servers.clear();
            // A new session per refresh; getView later scores rows with this same value.
            this.sessionId = VpnHelper.generateId();
            this.servers.addAll(VpnHelper.getNormalServers(serverListResponse, this.sessionId));
        }
        notifyDataSetChanged();
    }
}
