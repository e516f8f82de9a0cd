/*
 * Tracks Wi-Fi, charger and battery-level state for TorrentService and tells the service whether
 * torrents may run under the user's preferences. Two broadcast receivers update the shared flags
 * and call applyConditions, which combines the flags with the wifi_only, plugged_only and
 * battery_ok_only preferences into a set of unsatisfied conditions. The constructor seeds the
 * Wi-Fi flag, while registerReceivers seeds batteryOk and subscribes to the broadcasts, so the
 * battery flags are only meaningful after it runs. unregisterReceivers removes both subscriptions
 * again.
 */
package com.dalmeria.piratecat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import androidx.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dalmeria.cattorrent.model.Condition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

class NetworkStateMonitor
{
    private final TorrentService service;
    /**
     * Shared between the receivers and currentConditions; all start false, so until a broadcast
     * arrives the charger counts as unplugged and the battery as low.
     */
    private boolean wifiConnected;
    private boolean chargerConnected;
    private boolean batteryOk;

    private final BatteryReceiver batteryReceiver;
    private final ConnectivityReceiver connectivityReceiver;

    NetworkStateMonitor(TorrentService service)
    {
        this.service = service;
        batteryReceiver = new BatteryReceiver();
        connectivityReceiver = new ConnectivityReceiver();
        updateWifiState();
    }

    private void updateWifiState()
    {
        NetworkInfo activeNetwork = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or any active network other than Wi-Fi, counts as no Wi-Fi.
        wifiConnected = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateWifiState();
            applyConditions();
        }
    }

    public class BatteryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                boolean updated = false;
                // EXTRA_PLUGGED defaults to -1 when absent, which matches no plug type, so the
                // charger then counts as disconnected.
                int i = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean connected = i == BatteryManager.BATTERY_PLUGGED_AC || i == BatteryManager.BATTERY_PLUGGED_USB;
                // Wireless charging is only counted on API 17 and later, where the constant
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    connected |= i == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                }
                // BATTERY_CHANGED also fires for level and temperature changes, so conditions are
                // reapplied only when the plugged state actually flips.
                if (connected != chargerConnected)
                {
                    updated = true;
                    chargerConnected = connected;
                }

                if (updated)
                {
                    applyConditions();
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction()))
            {
                // Captures whether the flag was previously true, so a repeated LOW broadcast does
                // not reapply conditions.
                boolean updated = batteryOk;
                batteryOk = false;
                if (updated)
                {
                    applyConditions();
                }
            } else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction()))
            {
                boolean updated = !batteryOk;
                batteryOk = true;
                if (updated)
                {
                    applyConditions();
                }
            }
        }
    }


    /**
     * An empty set of unsatisfied conditions calls resumeAll; otherwise the full set goes to
     * setConditions.
     */
    void applyConditions()
    {
        final EnumSet<Condition> unsatisfied = currentConditions();
        if (unsatisfied.isEmpty())
        {
            service.resumeAll();
            return;
        }
        service.setConditions(unsatisfied);
    }

    void registerReceivers()
    {
        final IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        service.registerReceiver(connectivityReceiver, connectivityFilter);

        final IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        // BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the last battery
        // intent, which seeds batteryOk below without waiting for a LOW or OKAY broadcast.
        Intent batteryStatus = service.registerReceiver(batteryReceiver, batteryFilter);


        // Looks up the platform's low-battery warning threshold by resource name from the system
        // resources.
        int lowBatteryWarningLevelId = Resources.getSystem().getIdentifier("config_lowBatteryWarningLevel", "integer", "android");
        int lowBatteryWarningLevel = Resources.getSystem().getInteger(lowBatteryWarningLevelId);
        int level = batteryStatus.getIntExtra("level", -1);

        // Example: with a threshold of 15, level 15 gives false and level 16 gives true; a missing
        // level of -1 also gives false.
        batteryOk = lowBatteryWarningLevel < level;
    }

    void unregisterReceivers()
    {
        // Each receiver is unregistered in its own try block, so a failure on the first does not
        // skip the second. The error is logged and reported, not rethrown.
        try
        {
            service.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e)
        {
            Log.e("SERVICE", "Couldn't unsubscribe", e);
            Crashlytics.logException(e);
        }
        try
        {
            service.unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e)
        {
            Log.e("SERVICE", "Couldn't unsubscribe", e);
            Crashlytics.logException(e);
        }
    }

    EnumSet<Condition> currentConditions()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(service);
        final boolean wifiOnly = p.getBoolean("wifi_only", true);
        final boolean plugged = p.getBoolean("plugged_only", false);
        final boolean batteryOnly = p.getBoolean("battery_ok_only", false);


        final Collection<Condition> unsatisfied;
        unsatisfied = new ArrayList<Condition>();
        // wifi_only defaults to true, so with no preferences set and mobile data active the result
        // is {NO_WIFI}.
        if (wifiOnly && !wifiConnected)
            unsatisfied.add(Condition.NO_WIFI);
        if (plugged && !chargerConnected)
            unsatisfied.add(Condition.NO_CHARGER);
        // A low battery does not count as a condition while the charger is connected.
        if (batteryOnly && !batteryOk && !chargerConnected)
            unsatisfied.add(Condition.BATTERY_LOW);
        // EnumSet.copyOf throws on an empty plain collection, so the empty case is built with
        // noneOf instead.
        return unsatisfied.isEmpty() ? EnumSet.<Condition>noneOf(Condition.class) : EnumSet.copyOf(unsatisfied);
    }
}
