/*
 * Shows the details of a torrent before it is added: name, download path, info hash, file count
 * and total size. It lets the user change the download path or turn on sequential download. Values
 * come in as fragment arguments and are copied into fields in onCreate, and onCreateView fills the
 * views from them. A path can change through the destination dialog (onDestinationChosen), an
 * activity result, or setDownloadPath. Path changes and the switch state go to the host activity
 * through TorrentInfoInteractionListener, which onAttach requires the host to implement.
 */
package com.dalmeria.piratecat.fragment.add_torrent_dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.dialogs.DestinationChooseDialog;
import com.dalmeria.cattorrent.util.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

public class TorrentInfo extends Fragment implements DestinationChooseDialog.Listener {

    /**
     * These keys name the argument values; newInstance writes them and onCreate reads them back.
     */
    private static final String TORRENT_NAME = "torrentName";
    private static final String DOWNLOAD_PATH = "downloadPath";
    private static final String INFO_HASH = "infoHash";
    private static final String FILES_COUNT = "files";
    private static final String SIZE = "size";
    private String downloadPath;
    private TextView downloadPathView;
    private TorrentInfoInteractionListener mListener;
    private String torrentName;
    private String infoHash;
    private int filesCount;
    private long totalSize;
    /**
     * Fragment tag for the destination dialog.
     */
    public static final String SET_PATH = "setPath";

    public TorrentInfo() {
        // Required empty public constructor
    }

    public static TorrentInfo newInstance(String torrentName, String downloadPath, String infoHash, long totalSize,
                                          int filesCount) {
        TorrentInfo fragment = new TorrentInfo();
        Bundle args = new Bundle();
        args.putString(TORRENT_NAME, torrentName);
        args.putString(DOWNLOAD_PATH, downloadPath);
        args.putString(INFO_HASH, infoHash);
        args.putLong(SIZE, totalSize);
        args.putInt(FILES_COUNT, filesCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the fields keep their defaults: null strings and zero counts, which
        // onCreateView shows as not found or unknown.
        if (getArguments() != null) {
            torrentName = getArguments().getString(TORRENT_NAME);
            downloadPath = getArguments().getString(DOWNLOAD_PATH);
            infoHash = getArguments().getString(INFO_HASH);
            filesCount = getArguments().getInt(FILES_COUNT);
            totalSize = getArguments().getLong(SIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_torrent_info, container, false);
        //set download path
        downloadPathView = view.findViewById(R.id.download_path_value);
        downloadPathView.setText(downloadPath);
        //set torrent name
        TextView torrentNameView = view.findViewById(R.id.torrent_name);
        if (torrentName == null || torrentName.isEmpty()) {
            torrentNameView.setText(R.string.name_not_found);
        } else {
            try {
                // URL-decodes the name with the platform's default charset, so "my%20file+1"
                // becomes "my file 1". Any decoding exception falls back to showing the raw name.
                String decodedName = URLDecoder.decode(torrentName, Charset.defaultCharset().name());
                torrentNameView.setText(decodedName);
            } catch (Exception ex) {
                torrentNameView.setText(torrentName);
            }
        }
        //set infohash
        TextView infoHashText = view.findViewById(R.id.info_hash_value);
        infoHashText.setText(infoHash);
        //set total files count
        TextView totalFilesView = view.findViewById(R.id.total_files_value);
        // A count of zero or less is treated as unknown, not shown as a number.
        if (filesCount > 0) {
            totalFilesView.setText(String.valueOf(filesCount));
        } else {
            totalFilesView.setText(R.string.unknown);
        }
        //Set total size
        TextView totalSizeView = view.findViewById(R.id.total_size_value);
        if (totalSize > 0) {
            totalSizeView.setText(Formatter.formatShortFileSize(getContext(), totalSize));
        } else {
            totalSizeView.setText(R.string.unknown);
        }
        //Setup new download path button
        ImageButton changeDownloadPathButton = view.findViewById(R.id.change_download_path_button);
        // MULTIPLY tints the button icon with the theme's secondary text color.
        changeDownloadPathButton.getDrawable().setColorFilter(ThemeUtils.resolveColorAttr(getContext(),
                android.R.attr.textColorSecondary), PorterDuff.Mode.MULTIPLY);
        changeDownloadPathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DestinationChooseDialog dialog = new DestinationChooseDialog();
                // The info hash and listener go to the dialog, so the chosen destination comes
                // back through onDestinationChosen.
                dialog.setInfoHash(infoHash);
                dialog.setListener(getActivity(), TorrentInfo.this);
                dialog.show(getActivity().getSupportFragmentManager(), SET_PATH);
            }
        });
        //Setup sequential download switch
        final Switch switchView = view.findViewById(R.id.sequential_download_switch);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reports every change of the switch to the host right away, including changes
                // made from the label below.
                mListener.onSequentialDownloadSet(isChecked);
            }
        });
        TextView sequentialDownloadText = view.findViewById(R.id.sequential_download_text);
        sequentialDownloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label acts as part of the switch; toggling fires the checked-change listener
                // above.
                switchView.toggle();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 6385 with a successful result and data is handled.
        if (requestCode == 6385 && resultCode == Activity.RESULT_OK && data != null) {
            String resultPath = data.getStringExtra("resultFilePath");
            String hash = data.getStringExtra("infoHash");
            // The path is applied only when the returned hash matches this fragment's torrent, so
            // results for another torrent are ignored.
            if (hash.equals(infoHash)) {
                downloadPath = resultPath;
                downloadPathView.setText(resultPath);
                mListener.onDownloadPathChanged(resultPath);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TorrentInfoInteractionListener) {
            mListener = (TorrentInfoInteractionListener) context;
        } else {
            // Failing here stops the fragment from attaching to a host that cannot receive its
            // callbacks.
            throw new RuntimeException(context.toString() + " must implement TorrentInfoInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference to the activity is dropped once the fragment detaches.
        mListener = null;
    }

    @Override
    public void onDestinationChosen(File destination) {
        try {
            // The canonical path resolves relative parts and links. If it throws, the path stays
            // unchanged and the error is only logged and reported.
            downloadPath = destination.getCanonicalPath();
            downloadPathView.setText(downloadPath);
            mListener.onDownloadPathChanged(downloadPath);
        } catch (IOException e) {
            Log.e("INTENT", "Cant change download path", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Call this only after onCreateView, because it writes to downloadPathView, which is set
     * there. Unlike the other path changes, it does not notify the listener.
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
        downloadPathView.setText(downloadPath);
    }

    /**
     * Implemented by the host activity to receive the user's choices from this screen.
     */
    public interface TorrentInfoInteractionListener {
        public void onDownloadPathChanged(String path);

        public void onSequentialDownloadSet(boolean set);

    }
}
