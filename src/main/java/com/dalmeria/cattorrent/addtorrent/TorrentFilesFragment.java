/*
 * Shows the files of a torrent that is being added as a list, and keeps the selection and the
 * opened folder across recreation. onAttach requires the host to implement FilesSelectionListener
 * and stores it, so onCreateView can pass it to a new FileListAdapter2 together with any selection
 * and path restored from the bundle. onSaveInstanceState reads both values back from the adapter,
 * and onDetach drops the listener.
 */
package com.dalmeria.cattorrent.addtorrent;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.FileListAdapter2;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class TorrentFilesFragment extends Fragment {

    /**
     * Bundle keys are prefixed with the application package name.
     */
    public static final String packageName = App.getInstance().getPackageName();
    private static final String selectedKey = packageName + ".selected";
    private static final String pathKey = packageName + ".path";

    private FileListAdapter2 adapter;
    private FilesSelectionListener listener;

    public static TorrentFilesFragment newInstance() {
        return new TorrentFilesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are the defaults when nothing was saved: no selection array and an empty folder
        // path.
        boolean[] selection = null;
        List<String> path = Collections.emptyList();
        if (savedInstanceState != null && savedInstanceState.containsKey(selectedKey)) {
            selection = savedInstanceState.getBooleanArray(selectedKey);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(pathKey)) {
            // This key is present only when a non-empty path was saved, and the stored value is
            // cast back to a string list.
            path = (List<String>) savedInstanceState.getSerializable(pathKey);
        }
        // The listener is already set here because onAttach runs before onCreateView.
        adapter = new FileListAdapter2(getActivity(), selection, path, listener);

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_torrent_files, container, false);
        ListView listView = view.findViewById(R.id.files_list);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FilesSelectionListener) {
            listener = (FilesSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    //saves the selection and the opened folder
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each entry is written only when it has content, so a restore falls back to the defaults
        // in onCreateView.
        if (adapter.getSelected() != null) {
            outState.putBooleanArray(selectedKey, adapter.getSelected());
        }
        if (!adapter.getPath().isEmpty()) {
            outState.putSerializable(pathKey, (Serializable) adapter.getPath());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().watch(this);
    }

    /**
     * The host activity must implement this interface; onAttach checks for it and throws a
     * RuntimeException otherwise.
     */
    public interface FilesSelectionListener {
        void onSelectionChanged(boolean[] selection);
    }

}
