/*
 * Hands the TorrentService obtained from the bind to the Main activity on connection, and clears
 * it with null on disconnection, so Main holds the service only while it is bound. The cast
 * assumes the binder is the service's LocalBinder.
 */
package com.dalmeria.piratecat.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalmeria.piratecat.Main;

public class TorrentServiceConnection implements ServiceConnection
{
    private final Main mainActivity;

    public TorrentServiceConnection(Main mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    @Override
    public synchronized void onServiceConnected(final ComponentName name, final IBinder service)
    {
        mainActivity.setTorrentService(((TorrentService.LocalBinder) service).getService());
    }

    @Override
    public synchronized void onServiceDisconnected(final ComponentName name)
    {
        mainActivity.setTorrentService(null);
    }
}
