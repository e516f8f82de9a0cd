/*
 * Confirms removal of a set of torrents, identified by info hash, with three choices: OK also
 * deletes downloaded files, the neutral button keeps them, and cancel does nothing. Both removal
 * buttons walk the set, log a RemoveTorrent analytics event per torrent, adding its progress when
 * a status is available, and then call TorrentService.removeTorrent with a flag for file deletion.
 * The set has to be given through setToRemove beforehand; it is not saved, so after recreation
 * both removal buttons do nothing.
 */
package com.dalmeria.piratecat.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dalmeria.cattorrent.common.model.TorrentStatus;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.IOException;
import java.util.Set;

public class RemoveDataDialog extends DialogFragment {
    /**
     * Held by reference as passed; if it is null, both removal buttons become no-ops.
     */
    private Set<String> toRemove;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.remowe_with_downloaded_files)
                .setTitle(R.string.remove_torrent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The host activity must be Main, or this cast throws ClassCastException;
                        // with no service available, nothing is removed.
                        TorrentService service = ((Main) getActivity()).getService();
                        if (service != null && toRemove != null) {
                            for (String torrent : toRemove) {

                                // Each torrent gets its own try, so an IOException is logged to
                                // Crashlytics and the loop goes on to the remaining torrents.
                                try {
                                    // When the service returns no status, the event is sent
                                    // without a Completed attribute.
                                    TorrentStatus torrentStatus = service.getTorrentStatus(torrent);
                                    CustomEvent customEvent = new CustomEvent("RemoveTorrent")
                                            .putCustomAttribute("WithFiles", "true")
                                            .putCustomAttribute("InfoHash", torrent);

                                    if (torrentStatus != null){
                                        customEvent.putCustomAttribute("Completed", torrentStatus.getProgress());
                                    }

                                    // The event is logged before removal, so it is recorded even
                                    // if removeTorrent then throws.
                                    Answers.getInstance().logCustom(customEvent);
                                    // true deletes the downloaded files along with the torrent,
                                    // matching WithFiles true.
                                    service.removeTorrent(torrent, true);
                                } catch (IOException e) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                    }
                })
                .setNeutralButton(R.string.keep_data, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TorrentService service = ((Main) getActivity()).getService();
                        if (service != null && toRemove != null) {
                            for (String torrent : toRemove) {

                                try {
                                    TorrentStatus torrentStatus = service.getTorrentStatus(torrent);
                                    CustomEvent customEvent = new CustomEvent("RemoveTorrent")
                                            .putCustomAttribute("WithFiles", "false")
                                            .putCustomAttribute("InfoHash", torrent);


                                    if (torrentStatus != null) {
                                        customEvent.putCustomAttribute("Completed", torrentStatus.getProgress());
                                    }

                                    Answers.getInstance().logCustom(customEvent);
                                    // false keeps the downloaded files, matching the WithFiles
                                    // attribute logged above.
                                    service.removeTorrent(torrent, false);
                                } catch (IOException e) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only closes the dialog; toRemove is left as it was set.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    public void setToRemove(Set<String> toRemove) {
        this.toRemove = toRemove;
    }
}
