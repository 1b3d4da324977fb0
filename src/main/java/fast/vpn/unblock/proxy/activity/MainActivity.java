/*
 * Drives the main VPN screen: a connect button, the selected server's flag and name, a ping
 * readout, a running connection timer, a navigation drawer, and native and interstitial ads.
 * Clicks and the operation-107 broadcast go through startConnection or disconnectVpn into the
 * shared vpnStub. Its VpnListener callbacks (vpnListener) then call back into
 * updateConnectionState, updateConnectButton and the server views. A java.util.Timer ticks every
 * second and posts updateTimeRunnable to statusHandler, so the time text is set from that
 * handler's thread. onCreate must run first, because it creates vpnStub and drawerToggle, which
 * later callbacks use without null checks.
 */
package fast.vpn.unblock.proxy.activity;

import ad.inflater.channel.admob.AdMobInterstitialOptions;
import ad.inflater.channel.admob.AdMobNativeOptions;
import ad.inflater.interstitial.InterstitialAdInflater;
import ad.inflater.nativead.GenericNativeAd;
import ad.inflater.nativead.NativeAdInflater;
import ad.inflater.nativead.NativeAdInflaterListenerImpl;
import ad.inflater.nativead.NativeAdInflaterView;
import ad.inflater.nativead.template.NativeTemplate;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.consent.Consent;
import app.vpn.controllers.ConnStatus;
import app.vpn.controllers.VpnHelper;
import app.vpn.controllers.VpnListener;
import app.vpn.controllers.VpnStub;
import app.vpn.main.BaseActivity;
import app.vpn.model.VpnServer;
import app.vpn.pref.VpnPref;
import app.vpn.tasks.BaseTask;
import app.vpn.utils.NotificationUtil;
import app.vpn.views.dialog.DisconnectDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.navigation.NavigationView;
import com.imba.sdk.sub.ui.IABActivity;
import com.imba.sdk.sub.util.PremiumConfig;

import fast.vpn.unblock.proxy.R;
import fast.vpn.unblock.proxy.ad.AdUtil;
import fast.vpn.unblock.proxy.ad.NativeAdInflaterViewListenerImpl;

import fastezvpn.vpn.core.http.Tools;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

	/**
	 * Obtained in onCreate. vpnListener is added to it there and removed in onDestroy, so the
	 * listener is registered only between those two calls.
	 */
	public VpnStub vpnStub;

	@BindView(R.id.layout_server_list)
	public ViewGroup layoutServerList;
	@BindView(R.id.layout_connect)
	public ViewGroup layoutConnect;
	@BindView(R.id.iv_connect)
	public AppCompatImageView ivConnect;
	@BindView(R.id.layout_ad)
	public NativeAdInflaterView nativeAdInflaterView;
	@BindView(R.id.tv_server)
	public TextView tvServer;
	@BindView(R.id.iv_server)
	public ImageView ivServer;
	@BindView(R.id.progress_bar)
	public ProgressBar progressBar;
	@BindView(R.id.toolbar)
	public Toolbar toolbar;
	@BindView(R.id.drawer_layout)
	public DrawerLayout drawerLayout;
	@BindView(R.id.navigation_view)
	public NavigationView navigationView;

	public ActionBarDrawerToggle drawerToggle;

	/**
	 * True while a Timer started by restartTimer is running. restartTimer reads it with timer to
	 * avoid starting a second Timer, and cancelTimer clears both.
	 */
	public boolean timerActive;

	public Timer timer;

	/**
	 * The no-argument Handler binds to the thread that constructs the activity, the main thread.
	 * It carries the timer ticks and the 30-second connect timeout, and updateConnectionState
	 * clears all its pending work on each call.
	 */
	@SuppressLint("HandlerLeak")
	public Handler statusHandler = new Handler();

	/**
	 * Built in initAds only when the user is not subscribed, so it stays null otherwise and every
	 * use checks for null.
	 */
	public InterstitialAdInflater interstitialAd;

	public NativeAdInflater nativeAd;

	/**
	 * Set on every vpnListener.onConnecting call. onResume compares it with vpnStub's current
	 * status to decide whether to force CONNECTED.
	 */
	public ConnStatus lastConnStatus;
	/**
	 * Posted on statusHandler with a 30000 ms delay when the status is CONNECTING. Any later
	 * updateConnectionState call removes it before it fires.
	 */
	public Runnable connectTimeoutRunnable = () -> vpnStub.onConnectTimeout();
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	public OperationReceiver operationReceiver;
	public ViewGroup navHeader;
	public ImageView accountIcon;
	public TextView paymentStatusText;

	@Override
	public int getLayout() {
		return R.layout.activity_main;
	}

	@Override
	public boolean canUpdateView() {
		return true;
	}

	@Override
	public void updateView() {
	}

	/* Called after request vpn permission */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 19990 is the request code onPrepare uses with the intent from vpnStub.prepare(). An OK
		// result means permission was granted, so the connection starts right away.
		if (requestCode == 19990 && resultCode == RESULT_OK) {
			vpnStub.connectVpn();
		} else if (requestCode == 19990 && resultCode == RESULT_CANCELED) {
			// permission denied: point the user to the VPN settings
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.alwayson_title))
					.setMessage(getString(R.string.alwayson_message))
					.setPositiveButton(getString(R.string.settings), (dialog, which) -> {
						try {
							// If no activity handles this settings action, the exception is only
							// logged and the dialog simply closes.
							startActivity(new Intent("android.net.vpn.SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} catch (Exception e) {
							e.printStackTrace();
						}
					})
					.create()
					.show();
		} else if (requestCode == 1001 && resultCode == RESULT_OK) {
			// Request code 1001 with an OK result goes to disconnectVpn, which closes the session
			// and then starts a new connection.
			disconnectVpn();
		} else {
			// All other request codes and results are left to BaseActivity.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@OnClick({R.id.btn_connect, R.id.layout_connect, R.id.layout_server_list})
	public void onButtonClick(View view) {
		switch (view.getId()) {
			case R.id.btn_connect:
			case R.id.layout_connect: {
				startConnection();
			}
			break;
			case R.id.layout_server_list: {
				// With no interstitial, or for a subscriber, the list opens directly. Otherwise a
				// loaded ad is shown first, and the list is opened later in onResume once
				// isAdShowed reports it. An unloaded ad opens the list at once and starts a reload
				// for the next tap.
				if (interstitialAd != null && !PremiumConfig.get(this).isSubscribed()) {
					if (interstitialAd.isAdLoaded()) {
						interstitialAd.show();
					} else {
						openServerList();
						interstitialAd.reload();
					}
				} else {
					openServerList();
				}
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the drawer toggle's icon state in step with the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The toolbar must become the action bar before getSupportActionBar is used, or the next
		// two calls would dereference null.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The two 0 arguments are the open and close description resource ids.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
		drawerLayout.addDrawerListener(drawerToggle);

		// Navigation header
		View headerView = navigationView.getHeaderView(0);
		navHeader = headerView.findViewById(R.id.nav_header);
		// Tapping the header starts the subscription screen through IABActivity.startIfNotSubs and
		// then closes the drawer.
		navHeader.setOnClickListener(v -> {
			IABActivity.startIfNotSubs(MainActivity.this, "main");
			drawerLayout.closeDrawers();
		});

		accountIcon = headerView.findViewById(R.id.iv_account);
		paymentStatusText = headerView.findViewById(R.id.tv_payment_status);
		// The subscription state is read only here, so the header shows the plan as it was when
		// the activity was created.
		if(PremiumConfig.get(this).isSubscribed()){
			accountIcon.setImageResource(R.drawable.ic_premium_wrapped);
			ImageViewCompat.setImageTintList(accountIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));
			paymentStatusText.setText("Premium Plan");
		} else {
			accountIcon.setImageResource(R.drawable.ic_free_wrapped);
			ImageViewCompat.setImageTintList(accountIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_white)));

			paymentStatusText.setText("Free Plan");
		}

		// Navigation item click listener
		navigationView.setNavigationItemSelectedListener(menuItem -> {
			drawerLayout.closeDrawers();

			switch (menuItem.getItemId()) {
				case R.id.nav_item_eula: {
					Consent.instance().showConsent("eula");
				}
				break;
				case R.id.nav_item_policy: {
					Consent.instance().showConsent("policy");
				}
				break;
			}

			// Unchecking on a later message clears the highlight after returning true has marked
			// the item as selected.
			new Handler().post(() -> menuItem.setChecked(false));
			return true;
		});

		vpnStub = VpnStub.instance(this);
		// Must pair with removeListener in onDestroy.
		vpnStub.addVpnListener(vpnListener);

		timerActive = false;

		resetInfo();
		initAds();

		// Shows the flag and name of the server vpnStub already holds. Nothing changes if it holds
		// none.
		updateSelectedCountryFlag();

		operationReceiver = new OperationReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("handler_operation");
		// RECEIVER_NOT_EXPORTED limits delivery of the handler_operation action to broadcasts from
		// this app.
		ContextCompat.registerReceiver(this, operationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		if (operationReceiver != null) {
			try {
				// unregisterReceiver throws if the receiver is not registered. The exception is
				// logged and the field is nulled, so a repeat call does nothing.
				unregisterReceiver(operationReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			operationReceiver = null;
		}

		vpnStub.removeListener(vpnListener);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the drawer toggle consume the home-icon tap so it opens or closes the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the indicator with the drawer's restored open or closed state.
		drawerToggle.syncState();
	}

	@Override
	public void onResume() {
		super.onResume();

		// show() is only called from the server-list click, so a shown interstitial means that
		// click's server list is still owed. The list is opened now, a new ad is requested, and
		// the rest of onResume is skipped.
		if (interstitialAd != null && interstitialAd.isAdShowed()) {
			openServerList();
			interstitialAd.reload();
			return;
		}
		// Preloads the interstitial for non-subscribers so the next server-list tap can show it.
		if (interstitialAd != null && !interstitialAd.isAdLoaded() && !PremiumConfig.get(this).isSubscribed()) {
			interstitialAd.reload();
		}

		if (nativeAd != null) {
			nativeAd.reload();
		}

		/*
		 * If the status differs from the one last reported to the listener,
		 * force the connected state; otherwise just refresh the info.
		 */
		if (vpnStub.isConnectedOrIdle()) {
			// When the statuses match and disconnectVpn has set disconnecting, the ping text is
			// left unchanged.
			if (vpnStub.getCurrentConnectStatus() != lastConnStatus)
				vpnStub.changeVpnStatus(ConnStatus.CONNECTED);
			else if (!disconnecting)
				updateInfo();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// restartTimer returns early unless vpnStub reports connected-or-idle, so starting here is
		// harmless when disconnected.
		restartTimer();

		Tools.startService(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops ticks while the activity is not visible. onStart starts them again.
		cancelTimer();
	}

	/**
	 * Timer.cancel stops future ticks, but a tick already posted to statusHandler can still run
	 * once.
	 */
	public void cancelTimer() {
		timerActive = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void enableConnectButton(boolean enable) {
		layoutConnect.setEnabled(enable);
	}

	/**
	 * Set by disconnectVpn and cleared by startConnection.
	 */
	public boolean disconnecting = false;

	/**
	 * Maps the current status to one action, then refreshes the button. Removing every
	 * statusHandler callback first cancels any pending connect timeout, so only the CONNECTING
	 * branch re-arms it. For example, CONNECTING followed by CONNECTED within 30 s removes the
	 * timeout before it can fire.
	 */
	public void updateConnectionState() {
		statusHandler.removeCallbacksAndMessages(null);
		layoutConnect.setEnabled(true);

		// update the UI for the current connection status
		ConnStatus connStatus = vpnStub.getCurrentConnectStatus();
		if (connStatus == ConnStatus.IDLE) {
			// An IDLE status with a live service keeps the timer running. Without the service, the
			// ping and time are reset and the timer stops.
			if (vpnStub.isServiceAlive()) {
				restartTimer();
			} else {
				resetConnection();
			}
		} else if (connStatus == ConnStatus.CONNECTING) {
			statusHandler.postDelayed(connectTimeoutRunnable, 30000);
		} else if (connStatus == ConnStatus.CONNECTED) {
			restartTimer();
		} else if (connStatus == ConnStatus.ERROR) {
			// ERROR and FAIL both ask vpnStub to disconnect with no completion listener.
			vpnStub.syncDisconnVpn(null);
		} else if (connStatus == ConnStatus.FAIL) {
			vpnStub.syncDisconnVpn(null);
		} else if (connStatus == ConnStatus.DISCONNECT) {
			resetConnection();
		} else if (connStatus == ConnStatus.NET_ERROR) {
			onNetworkError();
		}

		updateConnectButton();
	}

	public void onNetworkError() {

	}

	/**
	 * Formats the time elapsed since the stored connected time as HH:MM:SS, with hours counting
	 * past 24. A stored value of 0 or less is replaced by now. A stored time later than now is
	 * reset to now and shown as zero. Example: 90061 s gives 1 day, 1 hour, 1 min and 1 sec, and
	 * hours then become 25, so it shows 25:01:01.
	 */
	public Runnable updateTimeRunnable = () -> {
		long connectedTime = VpnPref.getConnectedTime(this);
		if (connectedTime <= 0) {
			connectedTime = System.currentTimeMillis();
			VpnPref.setConnectedTime(this, connectedTime);
		}
		long timestampSeconds = (System.currentTimeMillis() - connectedTime) / 1000;

		if (timestampSeconds < 0) {
			VpnPref.setConnectedTime(this, System.currentTimeMillis());
			timestampSeconds = 0;
		}

		int hours = 0;
		int min = 0;
		int sec = 0;
		int days = 0;

		if (timestampSeconds >= 86400) {
			days = (int) (timestampSeconds / 3600 / 24);
			hours = (int) ((timestampSeconds - days * 24 * 3600) / 3600);
			min = (int) ((timestampSeconds - days * 3600 * 24 - hours * 3600) / 60);
			sec = (int) ((timestampSeconds - days * 3600 * 24 - hours * 3600) % 60);
		} else if (timestampSeconds < 86400 && timestampSeconds >= 3600) {
			hours = (int) (timestampSeconds / 3600);
			min = (int) ((timestampSeconds - hours * 3600) / 60);
			sec = (int) ((timestampSeconds - hours * 3600) % 60);
		} else if (timestampSeconds < 3600 && timestampSeconds >= 60) {
			min = (int) (timestampSeconds / 60);
			sec = (int) (timestampSeconds % 60);
		} else {
			sec = (int) timestampSeconds;
		}

		// Days are folded back into hours, so no day field is shown. %02d prints more digits once
		// hours exceed 99.
		if (days > 0) {
			hours += 24 * days;
		}

		String h = String.format(Locale.US, "%02d", hours);
		String m = String.format(Locale.US, "%02d", min);
		String s = String.format(Locale.US, "%02d", sec);

		setConnectTimeText(String.format(Locale.US, "%s:%s:%s", h, m, s));
	};

	/**
	 * Posted by onRefresh 60 s later. It fetches only when vpnStub reports connected-or-idle, and
	 * any exception is logged rather than thrown onto the handler thread.
	 */
	public Runnable retryFetchRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (vpnStub.isConnectedOrIdle()) {
					Tools.retryFetchingServers(MainActivity.this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void resetConnection() {
		resetInfo();
		cancelTimer();
	}

	/**
	 * Starts a fixed-delay Timer that first ticks after 1 s and then every 1 s, unless one is
	 * already active. The Timer thread only posts updateTimeRunnable to statusHandler, so views
	 * are touched on that handler's thread. A leftover timer without timerActive is cancelled
	 * before the new one is created.
	 */
	public void restartTimer() {
		if (vpnStub == null || !vpnStub.isConnectedOrIdle()) return;

		if (this.timer != null && timerActive) return;

		if (timer != null) {
			timer.cancel();
			this.timer = null;
		}

		timerActive = true;
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				statusHandler.post(updateTimeRunnable);
			}
		}, 1000, 1000);
	}

	public void updateInfo() {
		// Outside connected-or-idle, or with no server, the previous ping text stays.
		if (vpnStub.isConnectedOrIdle() && vpnStub.getVpnServer() != null) {
			setPingDelay(vpnStub.getPing());
		}
	}

	/**
	 * Auto mode always shows the auto label. Otherwise an empty area falls back to the country's
	 * display name in the default locale; for example, "de" gives "Germany" in English. If that
	 * throws, the raw country code is shown. With no server selected, nothing changes.
	 */
	public final void updateServerName() {
		if (vpnStub.getSelectMode() == VpnStub.MODE_AUTO) {
			tvServer.setText(R.string.label_auto);
		} else if (vpnStub.getVpnServer() != null && vpnStub.getVpnServer().server != null) {
			String area = vpnStub.getVpnServer().server.area();
			if (TextUtils.isEmpty(area)) {
				try {
					String iso = vpnStub.getVpnServer().server.country();
					tvServer.setText(new Locale("", iso).getDisplayCountry());
				} catch (Exception e) {
					e.printStackTrace();
					tvServer.setText(vpnStub.getVpnServer().server.country());
				}
			} else {
				tvServer.setText(area);
			}
		}
	}

	public void updateSelectedCountryFlag() {
		VpnServer vpnServer = vpnStub.getVpnServer();
		if (vpnServer != null && vpnServer.server != null) {
			String iso = vpnServer.server.country();
			// Flags are looked up by name, for example "US" becomes flag_us. getIdentifier returns
			// 0 when no such drawable exists, so the generic servers icon is used instead.
			String id = "flag_" + iso.toLowerCase(Locale.US);
			int resId = getResources().getIdentifier(id, "drawable", getPackageName());
			if (resId == 0) resId = R.drawable.icon_fast_servers;
			updateServerName();
			ivServer.setImageResource(resId);
		}
	}

	/* Implementation of VpnListener*/
	public VpnListener vpnListener = new VpnListener() {
		@Override
		public void onChangedServer(VpnServer server) {
			updateSelectedCountryFlag();
		}

		@Override
		public void onConnecting(ConnStatus connStatus) {
			// The status is recorded for onResume on every call, but the UI is refreshed only when
			// vpnStub.isConnecting() is false.
			lastConnStatus = connStatus;

			if (!vpnStub.isConnecting()) {
				updateConnectionState();
			}
		}

		@Override
		public void onPrepare() {
			try {
				// The result comes back through onActivityResult with code 19990. Any exception
				// shows a no-support toast and forces the status back to IDLE.
				Intent intent = vpnStub.prepare();
				startActivityForResult(intent, 19990);
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, R.string.no_vpn_support_system, Toast.LENGTH_LONG).show();
				vpnStub.changeVpnStatus(ConnStatus.IDLE);
			}
		}

		@Override
		public void onDisconnect() {
			// The dialog and its native ad options are built once and reused. Later calls only
			// show it if it is not already showing. Confirming disconnects, restores the auto-mode
			// icon, and cancels the notification unless the net-speed notification is allowed.
			if (disconnectDialog == null) {
				disconnectDialog = new DisconnectDialog(MainActivity.this)
						.setNativeOptions(new NativeAdInflater.Builder(MainActivity.this)
								.setEnabled(true)
								.setAdPlacementName("disconnect")
								.setNativeTemplate(NativeTemplate.INFEED_3_NEW)
								.setAdMobOptions(AdMobNativeOptions.create()
										.setEnabled(true)
										.setAdUnitId("YOUR_NATIVE_DISCONNECT_AD_UNIT_ID")
										.setDeviceList(AdUtil.testDeviceList())
								)
						);
				disconnectDialog.setOnBtnClickListener(() -> {
					disconnectDialog.dismiss();
					vpnStub.disconnect();
					if (vpnStub.getSelectMode() == VpnStub.MODE_AUTO) {
						ivServer.setImageResource(R.drawable.icon_fast_servers);
					}
					if (!VpnPref.allowShowNetSpeedNotification(MainActivity.this)) {
						try {
							NotificationUtil.instance().cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			if (!disconnectDialog.isShowing()) {
				disconnectDialog.show();
			}
		}

		@Override
		public void onUpdateConnectButtonState(boolean enable) {
			enableConnectButton(enable);
		}

		@Override
		public void onRefresh(VpnServer selectServer) {
			// Replacing any pending retry keeps a single fetch, 60 s after the latest refresh.
			handler.removeCallbacks(retryFetchRunnable);
			handler.postDelayed(retryFetchRunnable, 60000);
		}

		@Override
		public void onBtDetected() {
			// In auto mode the flag reverts to the generic icon before the warning dialog appears.
			if (vpnStub.getSelectMode() == VpnStub.MODE_AUTO) {
				ivServer.setImageResource(R.drawable.icon_fast_servers);
			}
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.tip_tips)
					.setMessage(R.string.tip_p2p_waring)
					.setNegativeButton(R.string.label_ok, null)
					.create()
					.show();
		}

		@Override
		public void onUnavailableServer() {
			Toast.makeText(MainActivity.this, R.string.label_services_invalid, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError() {
		}

		@Override
		public void onFailed() {
			updateAutoServerIcon();
		}

		@Override
		public void onSwitchToAutoMode() {
			vpnStub.setSelectMode(VpnStub.MODE_AUTO);
			// Picks a non-VIP server from the current list (false argument). It then sends
			// operation 107 through Tools.sendBroadcast, the operation code that OperationReceiver
			// acts on when it arrives with the handler_operation action.
			vpnStub.updateSelectedServerInfo(VpnHelper.getVpnServer(vpnStub.getServerListResponse(), false));
			Tools.sendBroadcast(MainActivity.this, 107);
		}

		@Override
		public void onServerUpdated(VpnServer vpnServer) {

		}

		@Override
		public void onClearPendingTasks() {
			// Drops every pending task on handler, including fetch retries and the delayed
			// connect, reconnect and timer-cancel steps this class posts.
			handler.removeCallbacksAndMessages(null);
		}

		@Override
		public void onStopped() {
			updateAutoServerIcon();
		}
	};

	/**
	 * Returns at once when IABActivity.startIfNotSubs returns true. Otherwise, after 100 ms, in
	 * auto mode with no session or attempt in progress, a server is chosen. VIP is picked if the
	 * list has a VIP server and either none is selected or the selected one is VIP; otherwise
	 * non-VIP. With no server list, a toast appears and it returns without connecting. In every
	 * other case connectVpn runs, including in manual mode.
	 */
	public final synchronized void startConnection() {
		if(IABActivity.startIfNotSubs(this, "main")) {
			return;
		}
		disconnecting = false;
		handler.postDelayed(() -> {
			if (vpnStub.getSelectMode() == VpnStub.MODE_AUTO && !vpnStub.isConnectedOrIdle() && !vpnStub.isConnecting()) {
				if (vpnStub.getServerListResponse() == null) {
					Toast.makeText(this, "Server isn't ready!", Toast.LENGTH_LONG).show();
					return;
				}
				VpnServer vpnServer;
				if(vpnStub.getServerListResponse().getVip() != null
						&& vpnStub.getServerListResponse().getVip().getServer() != null) {
					if(vpnStub.getVpnServer() != null){
						vpnServer = VpnHelper.getVpnServer(vpnStub.getServerListResponse(), vpnStub.getVpnServer().server.isVip());
					} else {
						vpnServer = VpnHelper.getVpnServer(vpnStub.getServerListResponse(), true);
					}
				} else  {
					vpnServer = VpnHelper.getVpnServer(vpnStub.getServerListResponse(), false);
				}
				vpnStub.updateSelectedServerInfo(vpnServer);
			}
			vpnStub.connectVpn();
		}, 100);
	}

	/**
	 * The home native ad is built for everyone and made visible only when it loads. The
	 * interstitial is built only when the user is not subscribed; the early return otherwise is
	 * why interstitialAd can be null.
	 */
	public final void initAds() {
		nativeAd = new NativeAdInflater.Builder(this)
				.setEnabled(true)
				.setAdPlacementName("home")
				.setAdView(nativeAdInflaterView, new NativeAdInflaterViewListenerImpl())
				.setNativeTemplate(NativeTemplate.INFEED_3_NEW)
				.setAdMobOptions(AdMobNativeOptions.create()
						.setEnabled(true)
						.setAdUnitId("YOUR_NATIVE_HOME_AD_UNIT_ID")
						.setDeviceList(AdUtil.testDeviceList())
				)
				.setListener(new NativeAdInflaterListenerImpl() {
					@Override
					public void onAdLoaded(GenericNativeAd ad) {
						super.onAdLoaded(ad);
						nativeAdInflaterView.setVisibility(View.VISIBLE);
					}
				})
				.build();

		if (PremiumConfig.get(this).isSubscribed()) {
			return;
		}

		interstitialAd = new InterstitialAdInflater.Builder(this)
				.setEnabled(true)
				.setAdPlacementName("select_country")
				.setAdMobOptions(AdMobInterstitialOptions.create()
						.setEnabled(true)
						.setAdUnitId("YOUR_INTERSTITIAL_SELECT_COUNTRY_AD_UNIT_ID")
						.setDeviceList(AdUtil.testDeviceList())
				)
				.build();
	}

	/**
	 * Disconnects the current session and connects again once it is closed.
	 *
	 * @return false if there was no connection to close
	 */
	public final boolean disconnectVpn() {
		// Returns false with no side effects unless vpnStub reports connected-or-idle. Otherwise
		// it cancels the timer after 400 ms if still connected-or-idle. On success it forces IDLE
		// and calls startConnection 100 ms later. An error triggers no reconnect.
		if (!vpnStub.isConnectedOrIdle()) {
			return false;
		}

		disconnecting = true;
		handler.postDelayed(() -> {
			if (vpnStub.isConnectedOrIdle()) {
				cancelTimer();
			}
		}, 400);

		vpnStub.syncDisconnVpn(new BaseTask.OnTaskListener() {
			@Override
			public void onPrepare() {

			}

			@Override
			public void onSuccess(Object result) {
				vpnStub.changeVpnStatus(ConnStatus.IDLE);
				handler.postDelayed(() -> startConnection(), 100);
			}

			@Override
			public void onError() {

			}
		});
		return true;
	}

	public final void updateAutoServerIcon() {
		// The generic icon replaces the flag only in auto mode while not CONNECTED and not
		// CONNECTING.
		if (vpnStub.getSelectMode() == VpnStub.MODE_AUTO
				&& vpnStub.getCurrentConnectStatus() != ConnStatus.CONNECTED
				&& vpnStub.getCurrentConnectStatus() != ConnStatus.CONNECTING) {
			ivServer.setImageResource(R.drawable.icon_fast_servers);
		}
	}

	/***
	 * Reset the ping delay and the connection time
	 */
	public final void resetInfo() {
		setPingDelay(0);
		setConnectTimeText("00:00:00");
	}

	public final void openServerList() {
		// Does nothing while a connection attempt is in progress, which also affects the deferred
		// open from onResume.
		if (vpnStub.isConnecting()) {
			return;
		}
		Intent intent = new Intent(this, ServerListActivity.class);
		startActivity(intent);
	}

	/**
	 * Branches are checked in order, so connected-or-idle wins over the status checks. A status
	 * that matches none leaves the tint and progress bar unchanged. The ping is refreshed at the
	 * end in every case.
	 */
	public final void updateConnectButton() {
		ConnStatus connStatus = vpnStub.getCurrentConnectStatus();
		if (vpnStub.isConnectedOrIdle()) {
			ImageViewCompat.setImageTintList(ivConnect, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));
			progressBar.setVisibility(View.GONE);
		} else if (connStatus == ConnStatus.CONNECTING) {
			progressBar.setVisibility(View.VISIBLE);
		} else if (connStatus == ConnStatus.DISCONNECT || connStatus == ConnStatus.NET_ERROR) {
			progressBar.setVisibility(View.GONE);
			ImageViewCompat.setImageTintList(ivConnect, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
		} else if (connStatus == ConnStatus.IDLE || (connStatus == ConnStatus.CONNECTED && !vpnStub.isServiceAlive())) {
			progressBar.setVisibility(View.GONE);
			ImageViewCompat.setImageTintList(ivConnect, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
		}

		updateInfo();
	}

	public final void setPingDelay(int delay) {
		// Shows the raw number with no unit. resetInfo passes 0.
		vpn_pingdelay.setText(String.valueOf(delay));
	}

	@BindView(R.id.vpn_connect_time)
	public TextView vpn_connect_time;
	@BindView(R.id.vpn_pingdelay)
	public TextView vpn_pingdelay;

	public final void setConnectTimeText(String time) {
		vpn_connect_time.setText(time);
	}

	public DisconnectDialog disconnectDialog;

	public class OperationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the handler_operation action with operation 107 is acted on. A missing extra
			// reads as -1 and is ignored.
			if (!TextUtils.equals(action, "handler_operation")) {
				return;
			}
			int operation = intent.getIntExtra("operation", -1);
			if (operation == 107) {
				if(IABActivity.startIfNotSubs(MainActivity.this, "main")) {
					return;
				}
				// With no session to close, it connects directly after 100 ms. Otherwise
				// disconnectVpn reconnects once the disconnect succeeds.
				if (!disconnectVpn()) {
					handler.postDelayed(() -> vpnStub.connectVpn(), 100);
				}
			}
		}
	}
}
