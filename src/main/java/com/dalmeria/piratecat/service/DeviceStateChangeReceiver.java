/*
 * Turns device conditions into suspend or resume calls on a TorrentService. It caches whether
 * Wi-Fi is the active network and whether a charger is connected. Its two inner receivers refresh
 * that cache from connectivity and battery broadcasts and then call triggerStateChange, which
 * checks the cache against the wifi_only and plugged_only preferences. Broadcasts only reach it
 * between registerReceivers and unregisterReceivers.
 */
package com.dalmeria.piratecat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dalmeria.cattorrent.common.model.SuspendCause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

public class DeviceStateChangeReceiver {

	private final TorrentService torrentService;
	/**
	 * Starts false and is set only by PowerConnectionReceiver, so until the first battery
	 * broadcast a plugged_only preference yields NO_CHARGER.
	 */
	private boolean isPlugged;
	private boolean isWiFiOn;

	private final PowerConnectionReceiver powerConnectionReceiver;
	private final NetworkStateReceiver networkStateReceiver;

	public DeviceStateChangeReceiver(TorrentService torrentService) {
		this.torrentService = torrentService;
		powerConnectionReceiver = new PowerConnectionReceiver();
		networkStateReceiver = new NetworkStateReceiver();
		updateNetworkState();
	}

	private void updateNetworkState() {
		final ConnectivityManager manager =
			(ConnectivityManager) torrentService.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = manager.getActiveNetworkInfo();
		// No active network counts as no Wi-Fi, and only TYPE_WIFI qualifies, so mobile data and
		// other connection types leave this false.
		isWiFiOn = netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public void triggerStateChange() {
		EnumSet<SuspendCause> suspendCauses = getSuspendCauses();
		if (suspendCauses.isEmpty()) {
			torrentService.unsuspend();
		} else {
			torrentService.suspend(suspendCauses);
		}
	}

	public void registerReceivers() {
		final IntentFilter filters = new IntentFilter();
		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		torrentService.registerReceiver(networkStateReceiver, filters);

		final IntentFilter powerFilters = new IntentFilter();
		// Battery changes are a sticky broadcast, so registering here delivers the current plug
		// state straight away.
		powerFilters.addAction(Intent.ACTION_BATTERY_CHANGED);
		torrentService.registerReceiver(powerConnectionReceiver, powerFilters);
	}

	public void unregisterReceivers() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, for
		// example on a second call or without a prior registerReceivers. The exception is logged
		// and reported, and the second receiver is still unregistered.
		try {
			torrentService.unregisterReceiver(networkStateReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("SERVICE", "Couldn't unsubscribe", e);
			Crashlytics.logException(e);
		}
		try {
			torrentService.unregisterReceiver(powerConnectionReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("SERVICE", "Couldn't unsubscribe", e);
			Crashlytics.logException(e);
		}
	}

	public boolean isDownloadingAllowed() {
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(torrentService);
		boolean wifiOnly = preferences.getBoolean("wifi_only", true);
		boolean pluggedOnly = preferences.getBoolean("plugged_only", false);

		// Gives the same answer as getSuspendCauses().isEmpty(). With the defaults (wifi_only
		// true, plugged_only false) on mobile data, the first clause is false, so downloading is
		// not allowed.
		return ((wifiOnly && isWiFiOn) || !wifiOnly)
			&& ((pluggedOnly && isPlugged) || !pluggedOnly);
	}

	public EnumSet<SuspendCause> getSuspendCauses() {
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(torrentService);
		boolean wifiOnly = preferences.getBoolean("wifi_only", true);
		boolean pluggedOnly = preferences.getBoolean("plugged_only", false);
		Collection<SuspendCause> suspendCauses = new ArrayList<>();
		if (wifiOnly && !isWiFiOn) {
			suspendCauses.add(SuspendCause.NO_WIFI);
		}
		if (pluggedOnly && !isPlugged) {
			suspendCauses.add(SuspendCause.NO_CHARGER);
		}
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the separate
		// noneOf branch.
		return suspendCauses.isEmpty() ? EnumSet.noneOf(SuspendCause.class) :
			EnumSet.copyOf(suspendCauses);
	}

	public class PowerConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no plug type and counts as unplugged.
			int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean isUsbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			boolean isAcCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			boolean isPluggedNew = isAcCharge || isUsbCharge;
			// if android versions supports wireless charging check it too
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				boolean isWirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
				isPluggedNew |= isWirelessCharge;
			}
			// Battery broadcasts also arrive when only the charge level changes, so the service is
			// notified only when the plugged state actually flips.
			boolean changed = isPluggedNew != isPlugged;
			isPlugged = isPluggedNew;
			if (changed) {
				triggerStateChange();
			}
		}
	}

	public class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkState();
			triggerStateChange();
		}
	}
}
