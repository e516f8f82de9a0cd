/*
 * Lists a torrent's files with one checkbox each for choosing which files to download, and reports
 * every change of choice to an OnFragmentInteractionListener. Each file is wrapped with its
 * position in the torrent's own file list and then sorted for display. The parallel checked array
 * therefore follows display order, while the arrays sent to the listener from row clicks are
 * indexed by the original torrent position. Every file starts selected, and a null torrent or null
 * file list gives an empty list.
 */
package com.dalmeria.piratecat.model;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmeria.cattorrent.common.Torrent;
import com.dalmeria.cattorrent.common.TorrentFile;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.fragment.add_torrent_dialog.TorrentFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TorrentFilesListAdapter extends BaseAdapter {
    private final List<TorrentFileInList> files;
    private final Context context;
    private final TorrentFiles.OnFragmentInteractionListener mListener;
    /**
     * Selection per row in display order, the same length as files.
     */
    private final boolean[] checked;

    public TorrentFilesListAdapter(Context context, Torrent torrent, TorrentFiles.OnFragmentInteractionListener mListener) {
        this.context = context;
        this.mListener = mListener;
        if (torrent != null && torrent.getFiles() != null) {
            List<TorrentFile> files = torrent.getFiles();
            this.files = new ArrayList<>(files.size());
            for (int i = 0; i < files.size(); i++) {
                TorrentFile file = files.get(i);
                // Records the original position i before sorting, so that the choices can be
                // mapped back to torrent file order later.
                this.files.add(new TorrentFileInList(i, file));
            }
            // Paths containing File.pathSeparator sort after those without it; within each group
            // the order is plain string order of the path.
            Collections.sort(this.files, new Comparator<TorrentFileInList>() {
                @Override
                public int compare(TorrentFileInList lhs, TorrentFileInList rhs) {
                    boolean lContains = lhs.getFile().getPath().contains(File.pathSeparator);
                    boolean rContains = rhs.getFile().getPath().contains(File.pathSeparator);
                    return lContains == rContains ? lhs.getFile().getPath().compareTo(rhs.getFile().getPath()) : (lContains ? 1 : -1);
                }
            });
        } else {
            this.files = Collections.emptyList();
        }
        checked = new boolean[this.files.size()];
        Arrays.fill(checked, true);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // TorrentFileInList does not override hashCode, so the id is the wrapper's identity hash.
        return files.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.fragment_torrent_files_file, parent, false);
        }
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.torrent_files_selected);
        TextView nameText = (TextView) v.findViewById(R.id.torrent_files_name);
        TextView sizeText = (TextView) v.findViewById(R.id.torrent_files_size);
        TorrentFile torrentFile = files.get(position).getFile();
        checkBox.setChecked(checked[position]);
        nameText.setText(torrentFile.getPath());
        sizeText.setText(Formatter.formatShortFileSize(v.getContext(), torrentFile.getLength()));

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-indexes the display-order choices by original file position; for example, if
                // the torrent lists [b, a], the display order is [a, b], and checked[0] for a goes
                // to checkedIndexs[1].
                checked[position] = checkBox.isChecked();
                boolean[] checkedIndexs = new boolean[checked.length];
                for (int i = 0; i < files.size(); i++) {
                    TorrentFileInList file = files.get(i);
                    int index = file.getIndex();
                    checkedIndexs[index] = checked[i];
                }
                mListener.selectedStateChanged(checkedIndexs);
            }
        };

        // A click on the row itself flips the box from the stored state and then runs the same
        // handler, which reads the box back into checked.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checked[position]);
                onClickListener.onClick(v);
            }
        });

        checkBox.setOnClickListener(onClickListener);

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Passes checked directly, without re-indexing; every entry holds the same value, so display
     * order and torrent order give the same array.
     */
    public void checkAll(boolean state) {
        Arrays.fill(checked, state);
        mListener.selectedStateChanged(checked);
        this.notifyDataSetChanged();
    }

    /**
     * Pairs a file with its position in the torrent's original file list.
     */
    private class TorrentFileInList {
        private final int index;
        private final TorrentFile file;

        public TorrentFileInList(int index, TorrentFile file) {
            this.index = index;
            this.file = file;
        }

        public int getIndex() {
            return index;
        }

        public TorrentFile getFile() {
            return file;
        }
    }
}
