/*
 * Base fragment for a server list tab inside ServerListActivity. onAttach stores the activity and
 * the VpnStub singleton. onViewCreated builds the list with a non-selectable "auto" header row,
 * creates the subclass adapter and loads it from VpnStub's cached server list response. Header
 * taps call clickAutoItem, row taps call clickItem, and the refresh button asks the activity to
 * refresh. The activity can push new data through setData, which only acts while the fragment is
 * added.
 */
package fast.vpn.unblock.proxy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.vpn.controllers.VpnHelper;
import app.vpn.controllers.VpnStub;
import app.vpn.model.Server;
import app.vpn.model.VpnServer;
import app.vpn.model.response.ServerListResponse;

import fast.vpn.unblock.proxy.R;
import fast.vpn.unblock.proxy.activity.ServerListActivity;
import fast.vpn.unblock.proxy.adapter.BaseServerAdapter;

public abstract class BaseServerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public BaseServerAdapter baseServerAdapter;
    public FrameLayout frameLayout;
    public FrameLayout headerLayout;
    public ListView listView;
    public ServerListActivity serverListActivity;
    public VpnStub vpnStub;
    public View autoHeaderView;

    /**
     * Creates the adapter only when none exists yet and the fragment is attached.
     */
    public final void initAdapter() {
        if (isAdded() && baseServerAdapter == null) {
            baseServerAdapter = getAdapter();
        }
    }

    public abstract void clickAutoItem();

    public abstract void clickItem(AdapterView<?> adapterView, View view, int position, long id);

    public abstract BaseServerAdapter getAdapter();

    public ListView getListView() {
        return this.listView;
    }

    /**
     * Rebuilds the full server entry by matching the list row against VpnStub's current server
     * list response.
     */
    public VpnServer toVpnServer(Server server) {
        VpnServer vpnServer = new VpnServer();
        vpnServer.server = VpnHelper.getServer(server, VpnStub.instance(getContext()).getServerListResponse());
        return vpnServer;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if this fragment is attached to any host other than
        // ServerListActivity.
        this.serverListActivity = (ServerListActivity) context;
        this.vpnStub = VpnStub.instance(context);
    }

    @Override
    public void onClick(View v) {
        if (v == this.headerLayout) {
            clickAutoItem();
        } else if (v == this.frameLayout.findViewById(R.id.btn_refresh)) {
            this.serverListActivity.refreshServer();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a host activity, no list layout is inflated; this relies on the superclass
        // behaviour.
        if (getActivity() == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflater.inflate(R.layout.fragment_server_list, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        clickItem(adapterView, view, position, id);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is inflated against the activity, which onAttach has already set, so this
        // must run after attach.
        this.autoHeaderView = View.inflate(this.serverListActivity, R.layout.view_server_list_header, null);
        this.listView = view.findViewById(R.id.server_list);
        this.frameLayout = view.findViewById(R.id.illegal_user_layout);
        this.baseServerAdapter = getAdapter();
        // Fills the adapter from cached data before it is attached to the ListView.
        setData(this.vpnStub.getServerListResponse());
        // The header is added before setAdapter so that the ListView wraps the adapter with it. As
        // a result, list positions include the header row.
        this.listView.addHeaderView(this.autoHeaderView, null, false);
        this.listView.setAdapter(this.baseServerAdapter);
        this.listView.setOnItemClickListener(this);
        this.headerLayout = this.autoHeaderView.findViewById(R.id.header_layout);
        this.headerLayout.setOnClickListener(this);
        // The adapter was just created above, so this call has no effect here.
        initAdapter();
        this.frameLayout.findViewById(R.id.btn_refresh).setOnClickListener(this);
    }

    /**
     * Calls arriving while the fragment is not added are dropped. The adapter is created lazily so
     * a push that arrives before onViewCreated still has a target.
     */
    public void setData(ServerListResponse serverListResponse) {
        if (isAdded()) {
            if (this.baseServerAdapter == null) {
                this.baseServerAdapter = getAdapter();
            }
            if (this.baseServerAdapter != null) {
                this.baseServerAdapter.setData(serverListResponse);
            }
            initAdapter();
        }
    }
}
