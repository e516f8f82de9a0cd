/*
 * Runs the torrent client inside an Android service and exposes it to bound components and to
 * start intents. On the first start command that isn't a stop, startClient builds the ongoing
 * status notification, the network monitor, the database store, the client and its engine
 * subscriptions, a one-second notification refresher, a clipboard listener, and wake and Wi-Fi
 * locks; stop tears these down. Most public methods check that the session field isn't null and
 * then forward to the client or to one engine looked up by info hash. Methods that change state
 * then call updateWakeLocks, so the locks follow whether any torrent is active. Engines post
 * events back to the @Subscribe methods, which rescan media files, post completion notifications
 * and may stop the service.
 */
package com.dalmeria.piratecat.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.collect.Table;
import com.dalmeria.cattorrent.analytics.Analytics;
import com.dalmeria.cattorrent.analytics.AnalyticsEvent;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.events.FileMove;
import com.dalmeria.cattorrent.events.Failure;
import com.dalmeria.cattorrent.events.PathChangeErrorEvent;
import com.dalmeria.cattorrent.events.TorrentIsDoneEvent;
import com.dalmeria.cattorrent.model.Condition;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.model.PeerInfo;
import com.dalmeria.cattorrent.model.Tracker;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.files.FileNode;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.filetree.TorrentFile;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.storage.SqliteTorrentStore;
import com.dalmeria.cattorrent.storage.TorrentStorage;
import com.dalmeria.cattorrent.stats.CompletedTorrentCounter;
import com.dalmeria.cattorrent.storage.StorageManager;
import com.dalmeria.cattorrent.engine.TorrentClient;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.TorrentFilter;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TorrentService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(TorrentService.class);

    /**
     * Ids for completion notifications. incrementAndGet starts at 2, so these never reuse id 1,
     * which the ongoing status notification holds.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(1);

    /**
     * Returned by onBind; bound clients in this process call getService to reach this instance
     * directly.
     */
    class LocalBinder extends Binder {
        public TorrentService getService() { return TorrentService.this; }
    }

    /**
     * Single thread that runs updateNotification; the future below is kept so stop can cancel it.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> updateTask;
    /**
     * Null until startClient runs, and set back to null by stop when the client was running; most
     * callers check it before use.
     */
    private TorrentClient session;
    private final LocalBinder binder = new LocalBinder();


    private NetworkStateMonitor networkMonitor;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private ClipboardMagnetListener clipboardListener;

    /**
     * When true, torrentIsDone stops the service once no torrent is active, and updateNotification
     * adds an extra notice line.
     */
    private boolean exitWhenComplete = false;
    /**
     * Channel id shared by the ongoing status notification and the completion notifications.
     */
    private String channelId = "CatTorrent";

    /**
     * Asks the media scanner to index a torrent's files under downloadPath. A single-file torrent
     * is one path, named after the torrent. A multi-file torrent sends each file under a directory
     * named after the torrent, plus that directory itself, so 3 files send 4 paths. A null file
     * list scans nothing.
     */
    private void scanMediaFiles(HierarchicalUri downloadPath, Torrent torrent) {
        if (torrent.isSingleFile()) {
            String path = downloadPath.appendSegment(torrent.getName(), false).toString();
            MediaScannerConnection.scanFile(this, new String[] {path}, null, null);
        } else {
            HierarchicalUri root = downloadPath.appendSegment(torrent.getName(), true);
            List<TorrentFile> files = torrent.getFiles();

            if (files != null) {
                List<String> paths = new ArrayList<>(files.size());

                for (TorrentFile file : files) {
                    paths.add(root.appendSegments(file.getPath(), true).toString());
                }

                paths.add(root.toString());

                // The array sized to the file count is one element short because of the added
                // root, so toArray allocates a new array of the right size instead.
                MediaScannerConnection.scanFile(this, paths.toArray(new String[files.size()]), null, null);
            }
        }
    }

    // Moves torrents kept in the file storage into the database store.
    private void restoreTorrents(SqliteTorrentStore sqliteStore, File localTorrentsDir) {
        // Storage for the file-based layout kept under the private torrents directory.
        TorrentStorage torrentStorage = new TorrentStorage(localTorrentsDir, this);

        // For each stored hash, the state, metainfo, piece bitfield and relocation table are
        // copied into the SQLite store.
        for (String torrentHash : torrentStorage.listTorrentHashes()) {
            try {
                TorrentConfig torrentConfig = torrentStorage.loadState(torrentHash);
                Torrent torrentInfo = torrentStorage.loadTorrent(torrentHash);
                BitSet pieces = torrentStorage.loadPieces(torrentHash);
                Table<Integer, Integer, Integer> relocations = torrentStorage.loadRelocations(torrentHash);

                sqliteStore.putEntry(torrentHash, torrentConfig);
                sqliteStore.saveTorrent(torrentInfo);
                sqliteStore.setBitfield(torrentHash, pieces);
                sqliteStore.saveRelocations(torrentHash, relocations);

                // Analytics errors are logged and swallowed, so they don't abort the copy.
                try {
                    int piecesCount = torrentInfo.getPieceCount();
                    // Share of pieces already present: 30 of 120 pieces gives 30*100/120 = 25. A
                    // torrent reporting zero pieces yields 0 instead of dividing by zero.
                    int percent = (piecesCount == 0) ? 0 : pieces.cardinality() * 100 / piecesCount;

                    Analytics.getInstance().send(new AnalyticsEvent("Upgrade")
                            .put("infoHash", torrentHash)
                            .put("status", torrentConfig.getState().toString())
                            .put("finished", percent));
                } catch (Throwable suppress) {
                    Crashlytics.logException(suppress);
                }
            } catch (StateManipulationException ex) {
                Crashlytics.logException(ex);
            } finally {
                // Runs in finally, so removeTorrentFiles is called for each listed hash even when
                // loading or saving threw.
                torrentStorage.removeTorrentFiles(torrentHash);
            }
        }
    }

    /**
     * Builds the running client. onStartCommand calls this only while session is null, and logs an
     * UnknownHostException if one escapes.
     */
    private void startClient() throws UnknownHostException {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the shutdown action sends this stop action back to onStartCommand, which calls
        // stop.
        Intent shutdownIntent = new Intent(this, TorrentService.class);
        shutdownIntent.setAction("com.dalmeria.piratecat.service.stop");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 10, shutdownIntent, PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, so the user can't swipe it away. setOnlyAlertOnce keeps the once-a-second
        // refreshes from alerting again.
        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, Main.class), PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText("Initializing")
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .addAction(R.drawable.ic_clear_white_36dp, getString(R.string.shutdown), stopPendingIntent)
                .setOnlyAlertOnce(true);

        // From Android O a channel is required, and startForeground promotes the service using id
        // 1. Older versions only post the notification under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);

            startForeground(1, notificationBuilder.build());
        } else {
            notificationManager.notify(1, notificationBuilder.build());
        }

        // Turns off Netty's pooled object recycler. It is set before the client is created because
        // Netty reads this property when its recycler initialises.
        System.setProperty("io.netty.recycler.maxCapacity.default", "0");

        networkMonitor = new NetworkStateMonitor(this);
        // These receivers stay registered until stop unregisters them.
        networkMonitor.registerReceivers();

        // This runs after networkMonitor is assigned just above, so the conditions come from the
        // monitor and not the empty fallback.
        EnumSet<Condition> initialConditions = getCurrentConditions();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The port range and the active-download cap fall back to 5000-6000 and 5 when those
        // settings were never saved.
        int minPort = settings.getInt("min_port", 5000);
        int maxPort = settings.getInt("max_port", 6000);
        int downloadsMax = settings.getInt("downloads_max", 5);
        boolean isRandomPort = settings.getBoolean("random_port", false);

        File localTorrents = getDir("torrents", Context.MODE_PRIVATE);

        InetAddress localAddr = InetAddress.getByAddress(new byte[] {0, 0, 0, 0});

        SqliteTorrentStore store = new SqliteTorrentStore(this);

        // Runs before the client is built, so migrated torrents are already in the store the
        // client is given.
        restoreTorrents(store, localTorrents);
        restoreDownloadPath();

        session = new TorrentClient(localAddr, isRandomPort, minPort, maxPort, downloadsMax,
                App.getInstance().getClientResources(), store);
        // The client starts with the network conditions read above.
        session.start(initialConditions);

        int downloadLimit = settings.getInt("download_limit", 0);
        int uploadLimit = settings.getInt("upload_limit", 0);

        // Stored limits are multiplied by 1024 before they reach the client, so a setting of 50
        // becomes 51200. The default 0 stays 0.
        session.setDownloadLimit(downloadLimit * 1024);
        session.setUploadLimit(uploadLimit * 1024);

        // Subscribes this service to each existing engine; engines added later are registered in
        // addTorrent.
        for (TorrentSession engine : session.getEngines()) {
            engine.register(this);
        }

        scheduler = Executors.newSingleThreadScheduledExecutor(new DefaultThreadFactory("NotificationUpdater"));
        // With a fixed delay, each refresh starts one second after the previous one ends. The
        // first runs after one second, on the NotificationUpdater thread rather than the main
        // thread.
        updateTask = scheduler.scheduleWithFixedDelay(() -> updateNotification(), 1, 1, TimeUnit.SECONDS);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardListener = new ClipboardMagnetListener(this);
        // The listener stays attached until stop removes it.
        clipboard.addPrimaryClipChangedListener(clipboardListener);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Locks are created once per service instance. A later start reuses them, and only
        // updateWakeLocks decides whether they are held.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CatTorrent:WakeLock");
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CatTorrent:WifiLock");
            updateWakeLocks();
        }
    }

    /**
     * Rewrites a stored default download path that has no URI scheme, such as a bare file path,
     * into the form StorageManager.toRemoteLocation returns. The setting is removed when it can't
     * be parsed as a URI, and a missing setting is left alone.
     */
    private void restoreDownloadPath() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String downloadPath = preferences.getString("default_download_path", null);

        if (downloadPath != null) {
            try {
                if (HierarchicalUri.parse(downloadPath).getScheme() == null) {
                    HierarchicalUri hierarchicalUri = StorageManager.toRemoteLocation(downloadPath, this);
                    preferences.edit().putString("default_download_path", hierarchicalUri.toString()).apply();
                }
            } catch (URISyntaxException ex) {
                preferences.edit().remove("default_download_path").apply();
            }
        }
    }

    /**
     * Returns an empty set when the monitor doesn't exist yet.
     */
    private EnumSet<Condition> getCurrentConditions() {
        if (networkMonitor != null) {
            return networkMonitor.currentConditions();
        }

        return EnumSet.noneOf(Condition.class);
    }

    /**
     * Makes the partial wake lock and the Wi-Fi lock held exactly when the client has an active
     * torrent, and returns that flag. Each lock is touched only when its state differs, so
     * repeated calls don't stack acquisitions on Android's reference-counted locks. With no
     * session, both locks are released.
     */
    private boolean updateWakeLocks() {
        boolean hasActive = (session != null) && session.hasActive();

        if (wakeLock != null) {
            if (hasActive && !wakeLock.isHeld()) {
                LOG.info("Acquiring wakelock");

                wakeLock.acquire();
            } else if (!hasActive && wakeLock.isHeld()) {
                LOG.info("Releasing wakelock");

                wakeLock.release();
            }
        }

        if (wifiLock != null) {
            if (hasActive && !wifiLock.isHeld()) {
                LOG.info("Acquiring wifilock");

                wifiLock.acquire();
            } else if (!hasActive && wifiLock.isHeld()) {
                LOG.info("Releasing wifilock");

                wifiLock.release();
            }
        }

        return hasActive;
    }

    /**
     * Rebuilds the status notification from every engine's statistics: one inbox line per torrent,
     * plus a summary used both as the expanded title and as the collapsed text.
     */
    private void updateNotification() {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        int activeDownloaders = 0;
        int activeSeeders = 0;
        int totalDownloadSpeed = 0;
        int totalUploadSpeed = 0;

        if (session != null) {
            for (TorrentSession engine : session.getEngines()) {
                TorrentStatistics status = engine.getStatus();

                // While metadata is still being fetched the name can be null, so a fixed label is
                // shown instead.
                String name = (status.getStatus() == TorrentState.DOWNLOADING_METADATA) && (status.getName() == null)
                        ? getResources().getString(R.string.status_downloading_metadata)
                        : status.getName();

                // The percentage is truncated, so 99.7 shows as 99%.
                style.addLine(String.format(Locale.US, "%d%% %s", (int) status.getPercentDone(), name));

                if (TorrentState.DOWNLOADING == status.getStatus()) {
                    ++activeDownloaders;
                } else if (TorrentState.SEEDING == status.getStatus()) {
                    ++activeSeeders;
                }

                // Speeds are summed over all engines, whatever their state.
                totalDownloadSpeed += status.getDownloadSpeed();
                totalUploadSpeed += status.getUploadSpeed();
            }
        }

        String speedStatus;

        // The counts of downloading, else seeding, torrents lead the speeds.
        if (activeDownloaders > 0) {
            speedStatus = String.format("%s: %d ↓%s ↑%s", getString(R.string.menu_downloading), activeDownloaders,
                    Formatter.formatShortFileSize(getApplicationContext(), totalDownloadSpeed),
                    Formatter.formatShortFileSize(getApplicationContext(), totalUploadSpeed));
        } else if (activeSeeders > 0) {
            speedStatus = String.format("%s: %d ↓%s ↑%s", getString(R.string.menu_seeding), activeSeeders,
                    Formatter.formatShortFileSize(getApplicationContext(), totalDownloadSpeed),
                    Formatter.formatShortFileSize(getApplicationContext(), totalUploadSpeed));
        } else {
            // With nothing downloading or seeding, only the two speed totals appear.
            speedStatus = String.format("↓%s ↑%s",
                    Formatter.formatShortFileSize(getApplicationContext(), totalDownloadSpeed),
                    Formatter.formatShortFileSize(getApplicationContext(), totalUploadSpeed));
        }

        style.setBigContentTitle(speedStatus);

        // The exit notice comes after the per-torrent lines.
        if (exitWhenComplete) {
            style.addLine(getString(R.string.exit_when_complete_description));
        }

        notificationBuilder.setStyle(style);
        notificationBuilder.setContentText(speedStatus);

        // Reposts under id 1, replacing the ongoing notification rather than adding another.
        notificationManager.notify(1, notificationBuilder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears every notification of this app when its task is removed; it does not call stop.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Tears down in a fixed order: locks, the update timer, the clipboard listener, engine
     * subscriptions and the client, the notification, the network receivers, then a local "close"
     * broadcast. The service stops itself last. Each step is null-guarded, so calling stop twice is harmless.
     */
    public void stop() {
        // The isHeld checks avoid releasing a lock that isn't held, which Android rejects with an
        // exception.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (scheduler != null) {
            scheduler.shutdown();
        }

        // cancel(true) also interrupts a refresh that is already running.
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }

        if (clipboardListener != null) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipboardListener);
            clipboardListener = null;
        }

        // Engines are unregistered before the client stops, so no further events reach this
        // service during shutdown.
        if (session != null && session.isRunning()) {
            for (TorrentSession engine : session.getEngines()) {
                try {
                    engine.unregister(this);
                } catch (IllegalArgumentException ex) {
                    Log.e("SERVICE", "Couldn't unsubscribe", ex);
                    Crashlytics.logException(ex);
                }
            }

            session.stop();
            // Cleared so that a later start command builds a new client.
            session = null;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes only the status notification; completion notifications keep their own ids.
        nm.cancel(1);

        if (networkMonitor != null) {
            networkMonitor.unregisterReceivers();
        }

        // Tells local broadcast receivers that the service is closing.
        Intent messageIntent = new Intent("com.dalmeria.action.close");
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

        // stopForeground(true) also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Returns the statistics of the engines that match filter, or an empty list when no client
     * runs. DONE requires exactly 100 percent, ACTIVE and INACTIVE split on the active peer count,
     * and any other filter value matches nothing.
     */
    public List<TorrentStatistics> getTorrentsByFilter(TorrentFilter filter) {
        if (session == null) {
            return Collections.emptyList();
        }

        List<TorrentStatistics> filteredTorrents = new ArrayList<>();
        Collection<TorrentSession> torrents = session.getEngines();

        // ALL skips the per-state checks.
        if (filter == TorrentFilter.ALL) {
            for (TorrentSession torrent : torrents) {
                filteredTorrents.add(torrent.getStatus());
            }

            return filteredTorrents;
        }

        for (TorrentSession engine : torrents) {
            TorrentStatistics stats = engine.getStatus();

            if (filter == TorrentFilter.DOWNLOADING && stats.getStatus() == TorrentState.DOWNLOADING) {
                filteredTorrents.add(stats);
            } else if (filter == TorrentFilter.SEEDING && stats.getStatus() == TorrentState.SEEDING) {
                filteredTorrents.add(stats);
            } else if (filter == TorrentFilter.DONE && stats.getPercentDone() == 100D) {
                filteredTorrents.add(stats);
            } else if (filter == TorrentFilter.ACTIVE && stats.getActivePeers() > 0) {
                filteredTorrents.add(stats);
            } else if (filter == TorrentFilter.INACTIVE && stats.getActivePeers() == 0) {
                filteredTorrents.add(stats);
            }
        }

        return filteredTorrents;
    }

    /**
     * Adds a torrent to the running client and subscribes this service to the new engine.
     * onStartCommand passes a null enabledFiles when no file choice was sent. Nothing is added
     * while session is null, but the locks are still updated.
     */
    public void addTorrent(Torrent torrent, HierarchicalUri downloadPath,
                           BitSet enabledFiles, boolean downloadSequential) throws StateManipulationException {
        if (session != null) {
            TorrentSession engine = session.addTorrent(torrent, downloadPath, enabledFiles, downloadSequential);

            // If no engine comes back, nothing is subscribed and no analytics event is sent.
            if (engine != null) {
                engine.register(this);

                Analytics.getInstance().send(new AnalyticsEvent("AddNewTorrent")
                        .put("InfoHash", torrent.getInfoHashString())
                        .put("Size", torrent.getTotalLength())
                        .put("Version", "0.7.0"));
            }
        }

        updateWakeLocks();
    }

    /**
     * A failure is logged to Crashlytics and not rethrown.
     */
    public void setAllFilesEnabled(String torrentHash, boolean enabled) {
        if (session != null) {
            try {
                session.setAllFilesWanted(torrentHash, enabled);
            } catch (StateManipulationException ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Calls moveData on the engine for this hash; an unknown hash or a missing client is ignored.
     */
    public void setDownloadPath(String torrentHash, HierarchicalUri newPath) {
        TorrentSession engine = null;

        if (session != null) {
            engine = session.getEngine(torrentHash);
        }

        if (engine != null) {
            engine.moveData(newPath);
        }
    }

    /**
     * Calls scheduleStart on the engine for this hash; it does nothing for an unknown hash.
     */
    public void verifyTorrent(String torrentHash) {
        TorrentSession engine = null;

        if (session != null) {
            engine = session.getEngine(torrentHash);
        }

        if (engine != null) {
            engine.scheduleStart();
        }
    }

    /**
     * Forwards to the network monitor, which exists once startClient has run.
     */
    public void applyConditions() {
        if (networkMonitor != null) {
            networkMonitor.applyConditions();
        }
    }

    /**
     * Passes both hashes to the client; ignored while no client runs.
     */
    public void swapTorrents(String torrentHash, String otherHash) {
        if (session != null) {
            session.swapTorrents(torrentHash, otherHash);
        }
    }

    /**
     * Returns the engine's progress as a FileNode tree, or null for an unknown hash or a missing
     * client.
     */
    public FileNode getFileTree(String torrentHash) {
        TorrentSession engine = null;

        if (session != null) {
            engine = session.getEngine(torrentHash);
        }

        if (engine != null) {
            return engine.getProgress();
        }

        return null;
    }

    public void setFileEnabled(String torrentHash, int index, boolean enabled) {
        if (session != null) {
            try {
                session.setFileWanted(torrentHash, index, enabled);
            } catch (StateManipulationException ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Returns null when no client runs or the hash is unknown.
     */
    public Torrent getMetainfo(String torrentHash) {
        if (session != null) {
            TorrentSession engine = session.getEngine(torrentHash);

            if (engine != null) {
                return engine.getTorrentInfo();
            }
        }

        return null;
    }

    /**
     * Removes a torrent from the client, then rescans its files so the media index reflects the
     * change.
     */
    public void removeTorrent(String torrentHash, boolean deleteLocalTorrent) throws IOException {
        if (session != null) {
            TorrentSession engine = session.getEngine(torrentHash);

            if (engine != null) {
                // The metainfo and the download location are read before removal, so the rescan
                // uses the values the engine last held.
                Torrent torrent = engine.getTorrentInfo();
                HierarchicalUri downloadLocation = engine.getStatus().getDownloadPath();

                session.removeTorrent(torrentHash, deleteLocalTorrent);
                scanMediaFiles(downloadLocation, torrent);

                // After removal, the engine, its peer and piece managers and its metainfo are
                // passed to App.watch.
                App.getInstance().watch(engine);
                App.getInstance().watch(engine.getPeerManager());
                App.getInstance().watch(engine.getPieceManager());
                App.getInstance().watch(engine.getTorrentInfo());
            }
        }

        updateWakeLocks();
    }

    public void setSequentialDownload(String torrentHash, boolean sequential) {
        if (session != null) {
            try {
                session.setSequential(torrentHash, sequential);
            } catch (StateManipulationException ex) {
                LOG.error("Exception during setSequentialDownload", ex);
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Returns the client's result, or false when no client runs; the locks are updated only when a
     * client exists.
     */
    public boolean stopTorrent(String torrentHash) {
        if (session != null) {
            boolean stopped = session.stopTorrent(torrentHash);

            updateWakeLocks();

            return stopped;
        }

        return false;
    }

    public void setExitWhenComplete(boolean exitWhenComplete) {
        this.exitWhenComplete = exitWhenComplete;
    }

    /**
     * A client that isn't limited yet gets setFlags; one that is already limited gets replaceFlags
     * instead.
     */
    public void setConditions(EnumSet<Condition> limitedBy) {
        if (session != null) {
            if (!session.isLimited()) {
                session.setFlags(limitedBy);
            } else {
                session.replaceFlags(limitedBy);
            }
        }

        updateWakeLocks();
    }

    /**
     * Returns an empty set while no client runs.
     */
    public EnumSet<Condition> getConditions() {
        if (session != null) {
            return session.getFlags();
        }

        return EnumSet.noneOf(Condition.class);
    }

    public void setFilesEnabled(String torrentHash, List<String> torrentPath, boolean shouldDownload) {
        if (session != null) {
            try {
                session.setFilesWanted(torrentHash, torrentPath, shouldDownload);
            } catch (StateManipulationException ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Returns an empty list for an unknown hash or a missing client.
     */
    public List<PeerInfo> getPeers(String torrentHash) {
        TorrentSession engine = null;

        if (session != null) {
            engine = session.getEngine(torrentHash);
        }

        if (engine != null) {
            return engine.getPeers();
        }

        return Collections.emptyList();
    }

    /**
     * Resumes suspended torrents only when the client reports that it is limited.
     */
    public void resumeAll() {
        if (session != null && session.isLimited()) {
            session.resumeSuspended();
        }

        updateWakeLocks();
    }

    /**
     * Registers object on one engine's event bus, and unsubscribe reverses this; unknown hashes
     * are ignored.
     */
    public void subscribe(String torrentHash, Object object) {
        TorrentSession engine = null;

        if (session != null) {
            engine = session.getEngine(torrentHash);
        }

        if (engine != null) {
            engine.register(object);
        }
    }

    /**
     * An IllegalArgumentException from unregister is logged and not passed on.
     */
    public void unsubscribe(String torrentHash, Object object) {
        TorrentSession engine = null;

        if (session != null) {
            engine = session.getEngine(torrentHash);
        }

        if (engine != null) {
            try {
                engine.unregister(object);
            } catch (IllegalArgumentException ex) {
                LOG.error("Can't unsubscribe", ex);
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Passes force to the client's startTorrent and returns its result, or false when no client
     * runs.
     */
    public boolean setTorrentActive(String torrentHash, boolean force) {
        if (session != null) {
            boolean running = session.startTorrent(torrentHash, force);

            updateWakeLocks();

            return running;
        }

        return false;
    }

    /**
     * Returns an empty list for an unknown hash or a missing client.
     */
    public List<Tracker> getTrackers(String torrentHash) {
        TorrentSession engine = null;

        if (session != null) {
            engine = session.getEngine(torrentHash);
        }

        if (engine != null) {
            return engine.getTrackers();
        }

        return Collections.emptyList();
    }

    /**
     * Returns null when no engine has this hash.
     */
    public TorrentStatistics getTorrentInfo(String torrentHash) {
        TorrentSession engine = null;

        if (session != null) {
            engine = session.getEngine(torrentHash);
        }

        if (engine != null) {
            return engine.getStatus();
        }

        return null;
    }

    public boolean isExitWhenComplete() {
        return exitWhenComplete;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Only logs; the teardown happens in stop.
        super.onDestroy();

        LOG.info("Service is destroying");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled the same as the stop action.
        if (intent == null || "com.dalmeria.piratecat.service.stop".equals(intent.getAction())) {
            stop();
        } else {
            // Any other action first builds the client if none exists. An UnknownHostException
            // leaves session null for the branches below.
            if (session == null) {
                try {
                    startClient();
                } catch (UnknownHostException ex) {
                    LOG.error("Exception client starting", ex);
                    Crashlytics.logException(ex);
                }
            }

            if ("com.dalmeria.piratecat.service.addTorrent".equals(intent.getAction())) {
                // The torrent to add is read from a fixed file in the app's files directory, which
                // the finally block deletes whatever the outcome.
                String filePath = getApplicationContext().getFilesDir() + File.separator + "toOpen.torrent";

                try {
                    byte[] infoHash = intent.getByteArrayExtra("com.dalmeria.piratecat.service.infoHash");
                    TorrentParser parser = new TorrentParser();
                    Torrent torrent = parser.parseFile(new File(filePath), infoHash);

                    HierarchicalUri downloadPathUri = HierarchicalUri.parse(
                            intent.getStringExtra("com.dalmeria.piratecat.service.torrentDownloadPath"));

                    boolean[] downloadFiles = intent.getBooleanArrayExtra("com.dalmeria.piratecat.service.torrentDownloadFiles");
                    boolean downloadSequential = intent.getBooleanExtra("com.dalmeria.piratecat.service.torrentSequentialDownload", false);

                    BitSet bitSet = null;

                    // Converts the per-file choices to bits: [true, false, true] sets bits 0 and
                    // 2. Without the extra, the null BitSet is passed to addTorrent.
                    if (downloadFiles != null) {
                        bitSet = new BitSet(downloadFiles.length);

                        for (int j = 0; j < downloadFiles.length; j++) {
                            bitSet.set(j, downloadFiles[j]);
                        }
                    }

                    addTorrent(torrent, downloadPathUri, bitSet, downloadSequential);
                } catch (StateManipulationException | IOException | InvalidBEncodingException ex) {
                    LOG.error("Exception during addtorrent", ex);
                    Crashlytics.logException(ex);
                } catch (URISyntaxException ex) {
                    LOG.error("Exception during addtorrent", ex);
                    Crashlytics.logException(ex);
                } finally {
                    new File(filePath).delete();
                }
            } else if ("com.dalmeria.piratecat.service.updateSpeedLimits".equals(intent.getAction())) {
                // A value of -1 marks an extra that wasn't sent. A sent value is multiplied by
                // 1024, like the stored limits in startClient.
                int upLimit = intent.getIntExtra("upload_limit", -1);
                if (upLimit != -1) {
                    session.setUploadLimit(upLimit * 1024);
                }

                int downLimit = intent.getIntExtra("download_limit", -1);
                if (downLimit != -1) {
                    session.setDownloadLimit(downLimit * 1024);
                }
            } else if ("com.dalmeria.piratecat.service.updateDownloadsMax".equals(intent.getAction())) {
                // The value is passed to setMaxActive; -1 means the extra is absent.
                int newLimit = intent.getIntExtra("downloads_max", -1);

                if (newLimit != -1) {
                    session.setMaxActive(newLimit);
                }
            }
        }

        super.onStartCommand(intent, flags, startId);

        // With START_NOT_STICKY, a service killed by the system isn't recreated until another
        // start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the engine event bus when a torrent finishes. The event carries the info hash,
     * which is used for lookup and analytics. It throws if the client or the engine is already
     * gone.
     */
    @Subscribe
    public void torrentIsDone(TorrentIsDoneEvent message) {
        LOG.info(String.format("Torrent %s is done", message.getInfoHash()));

        Analytics.getInstance().send(new AnalyticsEvent("Downloaded")
                .put("InfoHash", message.getInfoHash())
                .put("Version", "0.7.0"));

        TorrentSession torrentSession = Preconditions.checkNotNull(session).getEngine(message.getInfoHash());
        Torrent torrentInfo = Preconditions.checkNotNull(torrentSession).getTorrentInfo();

        // Rescans the finished files so the media index includes them.
        scanMediaFiles(torrentSession.getStatus().getDownloadPath(), torrentInfo);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean shouldSendNotification = sharedPreferences.getBoolean("downloaded_notification", true);

        if (shouldSendNotification) {
            // The channel is created again here; creating a channel whose id already exists
            // doesn't add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(getString(R.string.app_name));
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The vibration pattern alternates off and on durations in milliseconds: wait 0, buzz
            // 300, pause 100, buzz 100, pause 100, buzz 100. Auto-cancel dismisses the
            // notification when it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, Main.class), PendingIntent.FLAG_IMMUTABLE))
                    .setContentTitle(getString(R.string.download_finished_notification_title))
                    .setContentText(torrentSession.getTorrentInfo().getName())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVibrate(new long[] {0, 300, 100, 100, 100, 100})
                    .setAutoCancel(true);

            notificationManager.notify(notificationIdCounter.incrementAndGet(), builder.build());
        }

        CompletedTorrentCounter.incrementCompletedCount(this);

        // The steps run in order: optional stop, optional removal, lock update, then a service
        // stop when nothing is active and exit-when-complete is set.
        if (sharedPreferences.getBoolean("stop_when_complete", false)) {
            torrentSession.stop();
        }

        if (sharedPreferences.getBoolean("remove_when_complete", false)) {
            try {
                removeTorrent(message.getInfoHash(), false);
            } catch (IOException ex) {
                Crashlytics.logException(ex);
            }
        }

        updateWakeLocks();

        // With exitWhenComplete set, the first completion that leaves no active torrent shuts the
        // service down.
        if (!(session != null && session.hasActive()) && exitWhenComplete) {
            stop();
        }
    }

    @Subscribe
    public void changePathError(PathChangeErrorEvent message) {
        // Relays the error's cause to local receivers as the changePathError broadcast.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        Intent errorIntent = new Intent("com.dalmeria.action.changePathError");
        errorIntent.putExtra("cause", message.getCause());

        manager.sendBroadcast(errorIntent);
    }

    @Subscribe
    public void exceptionCaught(Failure event) {
        Throwable cause = event.getCause();

        // SLF4J treats a trailing Throwable as the exception to log, so the stack trace is kept
        // with the message.
        LOG.error("Exception caught on torrent {}", event.getMessage(), cause);

        Crashlytics.logException(cause);
    }

    @Subscribe
    public void downloadPathChanged(FileMove event) {
        // The event name is used as the info hash, and this throws if no client runs. Both the
        // source and the target are rescanned, so the moved-away paths and the new ones are both
        // re-indexed.
        TorrentSession engine = Preconditions.checkNotNull(session).getEngine(event.getName());

        if (engine != null) {
            Torrent torrent = engine.getTorrentInfo();

            scanMediaFiles(event.getSource(), torrent);
            scanMediaFiles(event.getTarget(), torrent);
        }
    }
}
