/*
 * Shows a dialog listing the storage roots by name and routes the pick. A system root opens the
 * Chooser activity to pick a folder inside it, and any other root goes straight to the
 * DestinationListener. setListener and setInfoHash should be called before the dialog is shown,
 * since the click handler reads both fields.
 */
package com.dalmeria.cattorrent.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.common.collect.Iterables;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.storage.StorageRoot;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.Chooser;

import java.util.ArrayList;
import java.util.List;

public class PickDestinationDialog extends DialogFragment {

    private DestinationListener listener;
    private String infoHash;

    public void setListener(DestinationListener listener) {
        this.listener = listener;
    }

    public void setInfoHash(String infoHash) {
        this.infoHash = infoHash;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // names is filled in the same order as roots, so the clicked item index which picks the
        // matching root in onDestinationChosen.
        final List<StorageRoot> roots = App.getInstance().getStorageManager().getRoots();
        final List<String> names = new ArrayList<>(roots.size());
        for (StorageRoot r : roots) {
            names.add(r.getName());
        }

        final AlertDialog.Builder mBuilder = ThemeUtils.createAlertBuilder(getActivity());
        mBuilder
                .setTitle(R.string.pick_destination_folder)
                .setItems(Iterables.toArray(names, String.class), (dialog, which) -> onDestinationChosen(roots, dialog, which));
        return mBuilder.create();
    }

    private void onDestinationChosen(List<StorageRoot> roots, DialogInterface dialog, int which) {
        final StorageRoot root = roots.get(which);
        final HierarchicalUri location = root.getLocation();
        if (root.isSystem()) {
            // The Chooser is started from the host activity, so its result arrives in that
            // activity's onActivityResult, not in this fragment. infoHash is passed as an extra
            // and is null if setInfoHash was never called.
            final Intent intent = new Intent(getContext(), Chooser.class);
            intent.putExtra("save", true);
            intent.putExtra("root", location.toString());
            intent.putExtra("infoHash", infoHash);
            // request code of the save-location chooser
            getActivity().startActivityForResult(intent, 6385);
        } else {
            // A listener must have been set for a non-system root, since it is called here without
            // a null check.
            listener.onDestinationSelected(location);
        }
    }

    public interface DestinationListener {
        void onDestinationSelected(HierarchicalUri destination);
    }
}
