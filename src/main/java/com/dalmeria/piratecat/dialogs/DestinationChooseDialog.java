/*
 * Lists destination folders: the fixed entries from a string array resource, then one "SD Card #n"
 * entry per app-specific external files directory. Choosing one of the first four fixed entries
 * resolves a public storage directory and hands it to the listener. The fifth fixed entry, or a
 * writable SD card, instead starts the Chooser activity for a result. The caller sets the info
 * hash, activity and listener before showing the dialog; after recreation the hash comes back from
 * saved state.
 */
package com.dalmeria.piratecat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.Chooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DestinationChooseDialog extends DialogFragment {

    /**
     * Called only with a public directory; choices that open Chooser never reach this callback.
     */
    public interface Listener {
        void onDestinationChosen(File destination);
    }

    private Listener listener;
    private String infoHash;
    private Activity activity;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After the system recreates the dialog, the caller's fields are taken from the host
        // activity (the listener too, if it is one) and the saved state.
        if (activity == null) {
            activity = getActivity();
        }
        if (listener == null && activity instanceof Listener) {
            listener = (Listener) activity;
        }
        // The saved value is used only when the hash is still unset, so one given through
        // setInfoHash takes precedence.
        if (savedInstanceState != null && infoHash == null) {
            infoHash = savedInstanceState.getString("infoHash");
        }
        // The resource order must match the switch below: indices 0 to 3 are Downloads, Pictures,
        // Movies and Music, and 4 opens Chooser; any further resource entry selects nothing.
        final String[] stringArray = getResources().getStringArray(R.array.destination_paths);
        final List<String> externalMounts = new ArrayList<>();

        // getExternalFilesDirs needs API 19, so older devices list no SD entries; null entries for
        // storage that is currently unavailable are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] externalFilesDirs = getContext().getExternalFilesDirs(null);
            for (File ext :
                    externalFilesDirs) {
                if (ext == null) {
                    continue;
                }
                externalMounts.add(ext.getAbsolutePath());
            }
        }

        // For example, 5 resource entries and 2 external dirs give 7 items, the last two labelled
        // SD Card #0 and SD Card #1.
        final String[] paths = new String[stringArray.length + externalMounts.size()];
        System.arraycopy(stringArray, 0, paths, 0, stringArray.length);
        int pathIndex = stringArray.length;
        int sdCardNumber = 0;
        for (String f : externalMounts) {
            paths[pathIndex] = "SD Card #" + sdCardNumber;
            pathIndex++;
            sdCardNumber++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.pick_destinaton_folder)
                .setItems(paths, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File path = null;
                        if (which < stringArray.length) {
                            switch (which) {
                                case 0:
                                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    break;
                                case 1:
                                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                    break;
                                case 2:
                                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                                    break;
                                case 3:
                                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                                    break;
                                case 4:
                                    Intent intent = new Intent(activity, Chooser.class);
                                    intent.putExtra("save", true);
                                    intent.putExtra("infoHash", infoHash);
                                    // The result is delivered to this activity's onActivityResult,
                                    // not to the fragment or the listener.
                                    activity.startActivityForResult(intent, 6385);

                                    break;
                            }
                        } else {
                            // Maps the list position back to an external dir; e.g. with 5 resource
                            // entries, item 6 is externalMounts index 1.
                            int index = which - stringArray.length;
                            File file = new File(externalMounts.get(index));
                            // A mount that is not writable does nothing: Chooser is not opened and
                            // the listener is not called.
                            if (file.canWrite()) {
                                Intent intent = new Intent(activity, Chooser.class);
                                intent.putExtra("save", true);
                                intent.putExtra("root", file.getAbsolutePath());
                                intent.putExtra("infoHash", infoHash);
                                activity.startActivityForResult(intent, 6385);
                            }
                        }

                        // Only the four public-directory cases set path; with a null listener the
                        // choice is dropped.
                        if (path != null && listener != null) {
                            listener.onDestinationChosen(path);
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("infoHash", infoHash);
    }

    public void setInfoHash(String infoHash) {
        this.infoHash = infoHash;
    }

    /**
     * The activity given here, not necessarily the host, receives Chooser results; if none is set,
     * onCreateDialog falls back to the host activity.
     */
    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
