package fast.vpn.unblock.proxy.fragment;

import android.view.View;
import android.widget.AdapterView;

import app.vpn.controllers.VpnHelper;
import app.vpn.controllers.VpnStub;
import app.vpn.model.Server;

import fast.vpn.unblock.proxy.adapter.BaseServerAdapter;
import fast.vpn.unblock.proxy.adapter.NormalServersAdapter;

/**
 * Normal server tab: supplies a NormalServersAdapter and turns header and row taps into server
 * selections on ServerListActivity, setting VpnStub's select mode to auto or manual to match.
 */
public class NormalServerFragment extends BaseServerFragment {

    /**
     * Each call returns a new fragment with no arguments.
     */
    public static NormalServerFragment instance() {
        return new NormalServerFragment();
    }

    @Override
    public void clickAutoItem() {
        // Auto selection runs only when the list is non-empty. It passes false to
        // VpnHelper.getVpnServer, where the fast tab passes true.
        if (this.baseServerAdapter != null && this.baseServerAdapter.getCount() > 0) {
            this.vpnStub.setSelectMode(VpnStub.MODE_AUTO);
            this.serverListActivity.selectServer(VpnHelper.getVpnServer(this.vpnStub.getServerListResponse(), false));
        }
    }

    @Override
    public void clickItem(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            this.vpnStub.setSelectMode(VpnStub.MODE_SELECT);
            // The position counts the header row. adapterView.getAdapter() is the header-wrapping
            // adapter, so getItem(position) lines up where baseServerAdapter would not. Cast or
            // lookup failures are only logged.
            this.serverListActivity.selectServer(toVpnServer((Server) adapterView.getAdapter().getItem(position)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BaseServerAdapter getAdapter() {
        // Uses serverListActivity as the context, so it depends on onAttach having stored it.
        return new NormalServersAdapter(this.serverListActivity);
    }
}
