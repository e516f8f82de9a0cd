/*
 * Confirms removal of one or more torrents, offering to remove them with their downloaded files,
 * keep the data, or cancel. newInstance packs the info hashes into the fragment arguments, and
 * onCreateDialog reads them back and wires the buttons to removeSelected. removeSelected asks the
 * host Main activity's TorrentService to remove each torrent and tracks one analytics event per
 * hash. The RemoveListener is told once after all removals finish, or told of cancellation.
 */
package com.dalmeria.cattorrent.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.dalmeria.cattorrent.analytics.Analytics;
import com.dalmeria.cattorrent.analytics.AnalyticsEvent;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.IOException;

public class RemoveTorrentDialog extends DialogFragment {

    private RemoveListener listener;

    /**
     * The hashes go into the arguments Bundle so they are restored when the framework recreates
     * the fragment; the listener is a plain field and is not.
     */
    public static RemoveTorrentDialog newInstance(String... infoHash) {

        final RemoveTorrentDialog fragment = new RemoveTorrentDialog();

        final Bundle args = new Bundle();
        args.putStringArray("infohash", infoHash);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(RemoveListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();
        final String[] infoHash = args != null ? args.getStringArray("infohash") : null;

        // The host activity must be Main; any other activity fails this cast.
        final Main main = (Main) getActivity();

        AlertDialog.Builder mBuilder = ThemeUtils.createAlertBuilder(main);
        // The neutral button, labelled ok, removes the torrents with their files, while the
        // positive button keeps the data.
        mBuilder
                .setMessage(R.string.remove_with_downloaded_files)
                .setTitle(R.string.remove_torrent)
                .setNeutralButton(R.string.ok, (dialog, which) -> onRemoveWithFilesClicked(infoHash, main, dialog, which))
                .setPositiveButton(R.string.keep_data, (dialog, which) -> onKeepDataClicked(infoHash, main, dialog, which))
                .setNegativeButton(R.string.cancel, this::onCancelClicked);
        return mBuilder.create();
    }

    /**
     * Runs on back press or outside touch. The Cancel button goes through onCancelClicked instead,
     * so both paths report onDialogCancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDialogCancelled();
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (listener != null) {
            listener.onDialogCancelled();
        }
    }

    private void onKeepDataClicked(String[] infoHash, Main main, DialogInterface dialog, int which) {
        if (infoHash != null) {
            removeSelected(main, false, infoHash);
        }
    }

    private void onRemoveWithFilesClicked(String[] infoHash, Main main, DialogInterface dialog, int which) {
        if (infoHash != null) {
            removeSelected(main, true, infoHash);
        }
    }

    private void removeSelected(Main main, boolean withFiles, String[] infoHash) {
        // Nothing happens when Main has no TorrentService.
        final TorrentService torrentService = main.getTorrentService();
        if (torrentService != null && infoHash != null) {
            try {
                for (String t : infoHash) {
                    // Statistics are read before removeTorrent so the completion percentage is
                    // still there for the event; a null result just leaves the Completed parameter
                    // out.
                    final TorrentStatistics torrentInfo = torrentService.getTorrentInfo(t);
                    AnalyticsEvent ae = new AnalyticsEvent("RemoveTorrent")
                            .addParam("WithFiles", Boolean.toString(withFiles))
                            .addParam("InfoHash", t)
                            .addParam("Version", "0.7.0");
                    if (torrentInfo != null) {
                        ae.addParam("Completed", torrentInfo.getPercentDone());
                    }
                    torrentService.removeTorrent(t, withFiles);
                    Analytics.getInstance().track(ae);
                }
                // Reached once after every hash is processed, including for an empty array.
                if (this.listener != null) {
                    this.listener.onTorrentRemoved();
                }
            } catch (IOException e) {
                // An IOException from any hash ends the loop: later hashes are not removed, the
                // current event is not tracked and the listener is not notified. The exception
                // only goes to Crashlytics.
                Crashlytics.logException(e);
            }
        }
    }

    public interface RemoveListener {
        void onTorrentRemoved();
        void onDialogCancelled();
    }
}
