/*
 * Both tabs show fragments made once with the activity and kept in fragments. A listener on the
 * shared VpnStub pushes each newly fetched list into both, so a refresh from either tab redraws
 * both.
 */
package fast.vpn.unblock.proxy.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.vpn.controllers.VpnListener;
import app.vpn.controllers.VpnStub;
import app.vpn.main.BaseActivity;
import app.vpn.model.VpnServer;

import butterknife.BindView;

import com.google.android.material.tabs.TabLayout;

import fast.vpn.unblock.proxy.R;
import fast.vpn.unblock.proxy.fragment.BaseServerFragment;
import fast.vpn.unblock.proxy.fragment.FastServerFragment;
import fast.vpn.unblock.proxy.fragment.NormalServerFragment;

import fastezvpn.vpn.core.http.Tools;

/**
 * The fast (VIP) and the full server list as two tabs. A choice is handed to the main screen
 * through VpnStub and operation 107.
 */
public class ServerListActivity extends BaseActivity {

    @BindView(R.id.tab_layout)
    public TabLayout tabLayout;
    @BindView(R.id.view_pager)
    public ViewPager viewPager;

    /**
     * The pager adapter returns these same instances, so index 0 is the fast tab and 1 the full
     * list.
     */
    public final BaseServerFragment[] fragments = {FastServerFragment.instance(), NormalServerFragment.instance()};

    public VpnStub vpnStub;

    public VpnListener vpnListener = new VpnListener() {
        @Override
        public void onServerUpdated(VpnServer vpnServer) {
            for (BaseServerFragment fragment : fragments) {
                fragment.setData(vpnStub.getServerListResponse());
            }
        }
    };

    @Override
    public int getLayout() {
        return R.layout.activity_server_list;
    }

    @Override
    public boolean canUpdateView() {
        return true;
    }

    @Override
    public void updateView() {
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Position 0 gets the fast title; every other position gets the full-list title.
                return getString(position == 0 ? R.string.label_fast : R.string.label_all);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate runs updateView before vpnStub is set here, so updateView must
        // not use it.
        super.onCreate(savedInstanceState);
        vpnStub = VpnStub.instance(this);
        vpnStub.addVpnListener(vpnListener);
    }

    @Override
    public void onDestroy() {
        // The stub outlives this screen; removing the listener stops it from calling into a
        // destroyed screen's fragments.
        vpnStub.removeListener(vpnListener);
        super.onDestroy();
    }

    public void refreshServer() {
        // The result arrives later through vpnListener.
        Tools.retryFetchingServers(this);
    }

    public void selectServer(VpnServer vpnServer) {
        // Stored before the broadcast so the receiver of 107 reads the new server.
        vpnStub.updateSelectedServerInfo(vpnServer);
        Tools.sendBroadcast(this, 107);
        finish();
    }
}
