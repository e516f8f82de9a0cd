/*
 * Shows one folder of a torrent's file tree in a list and keeps a per-file selection array that
 * the listener receives after each change. The current folder is a list of names starting at the
 * root. setPath loads that folder's entries from the torrent info, sorts them and redraws the
 * list, adding a ".." header row when the folder is not the root. getView builds file rows that
 * toggle one file, folder rows that toggle every file beneath them and open on tap, and a header
 * row that goes up a level or back to the root. A long press on any row offers checking or
 * unchecking everything shown.
 */
package com.dalmeria.piratecat.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.dalmeria.cattorrent.addtorrent.TorrentFilesFragment.FilesSelectionListener;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.cattorrent.filetree.TorrentFile;
import com.dalmeria.cattorrent.filetree.TorrentNode;
import com.dalmeria.cattorrent.filetree.TorrentNodeImpl;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.AddTorrentDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileListAdapter2 extends BaseAdapter {
    private final Activity activity;
    private final FilesSelectionListener listener;
    /**
     * Indexed by TorrentFile index across the whole torrent, not by row position, so a file keeps
     * its slot whichever folder is shown.
     */
    private final boolean[] selection;
    /**
     * Immutable, sorted, and with the ".." header at position 0 whenever path is non-empty.
     */
    private List<TorrentNode> entries;
    /**
     * Folder names from the root; an empty list means the root itself.
     */
    private List<String> path;
    private Torrent torrent;

    /**
     * The click has already flipped the box, so its new state is stored as is; the list is not
     * redrawn here.
     */
    private void setItemChecked(int idx, CheckBox item, View v) {
        selection[idx] = item.isChecked();
        listener.onSelectionChanged(selection);
    }

    /**
     * Covers every index that getFileIndices reports for the shown entries, then redraws so file
     * boxes and folder tri-states show the new values.
     */
    private void setAllChecked(boolean checked) {
        for (TorrentNode node : entries) {
            for (int idx : node.getFileIndices()) {
                selection[idx] = checked;
            }
        }
        listener.onSelectionChanged(selection);
        notifyDataSetChanged();
    }

    /**
     * The folder box already holds its post-click state, and every file under the folder takes
     * that value.
     */
    private void toggleFolderChecked(List<Integer> indices, IndeterminateCheckBox folderCheckBox, View v) {
        for (int idx : indices) {
            selection[idx] = folderCheckBox.isChecked();
        }

        listener.onSelectionChanged(selection);
    }

    /**
     * Appends the folder name, e.g. ["a"] plus "b" gives ["a", "b"], and setPath reloads the
     * entries.
     */
    private void openFolder(TorrentNode node, View v) {
        setPath(ImmutableList.<String>builder().addAll(path).add(node.getName()).build());
    }

    /**
     * The input is copied before sorting; the header node, built from path plus "..", is put first
     * and is not sorted.
     */
    private void updateEntries(List<TorrentNode> entries, boolean withHeader) {
        List<TorrentNode> sorted = new ArrayList<>(entries);
        Collections.sort(sorted, (TorrentNode f1, TorrentNode f2) -> compareEntries(f1, f2));

        if (withHeader) {
            this.entries = new ImmutableList.Builder<TorrentNode>()
                    .add(new TorrentNodeImpl(ImmutableList.<String>builder().addAll(path).add("..").build()))
                    .addAll(sorted)
                    .build();
        } else {
            this.entries = ImmutableList.copyOf(sorted);
        }
    }

    /**
     * isFile false sorts first, so folders come before files, then names compare ignoring case;
     * e.g. file "c.txt", folder "b", file "A.txt" sort as b, A.txt, c.txt.
     */
    private static int compareEntries(TorrentNode f1, TorrentNode f2) {
        return ComparisonChain.start()
                .compareFalseFirst(f1.isFile(), f2.isFile())
                .compare(f1.getName(), f2.getName(), String.CASE_INSENSITIVE_ORDER)
                .result();
    }

    /**
     * Without torrent info the path still changes but the old entries stay in place.
     */
    private void setPath(List<String> path) {
        this.path = path;

        if (torrent != null && torrent.getInfo() != null) {
            updateEntries(torrent.getInfo().findEntries(path), !path.isEmpty());
        }

        notifyDataSetChanged();
    }

    private void navigateUp(View item) {
        // At the root the path is kept; otherwise the last name is dropped, e.g. ["a", "b"]
        // becomes ["a"].
        setPath(path.isEmpty() ? path : path.subList(0, path.size() - 1));
    }

    private void navigateHome(View item) {
        setPath(Collections.emptyList());
    }

    private boolean showSelectionDialog(View item) {
        final Resources res = item.getResources();
        ThemeUtils.createAlertBuilder(activity)
                .setTitle(res.getString(R.string.choose_action))
                .setItems(R.array.check_uncheck, this::onCheckUncheckChosen)
                .show();
        // Returning true consumes the long click.
        return true;
    }

    private void onCheckUncheckChosen(DialogInterface dialog, int which) {
        // Item 0 of the check_uncheck array checks all; any other choice unchecks all.
        setAllChecked(which == 0);
    }

    /**
     * The activity must be an AddTorrentDialog, or the cast throws ClassCastException.
     */
    public FileListAdapter2(Activity activity, boolean[] checked, List<String> path, FilesSelectionListener listener) {
        this.activity = activity;
        this.torrent = ((AddTorrentDialog) activity).getTorrentInfo();
        this.path = ImmutableList.copyOf(path);
        this.listener = listener;

        if (torrent == null || torrent.getInfo() == null) {
            updateEntries(Collections.emptyList(), false);
        } else {
            updateEntries(torrent.getInfo().findEntries(this.path), !path.isEmpty());
        }

        // A caller-supplied selection is copied so outside changes don't affect the adapter.
        // Without one, every file starts selected. With no torrent, the array is empty.
        if (checked != null) {
            selection = Arrays.copyOf(checked, checked.length);
        } else if (torrent != null) {
            // One slot per file in the torrent.
            selection = new boolean[torrent.getFiles().size()];
            Arrays.fill(selection, true);
        } else {
            selection = new boolean[0];
        }

        // Sends the initial selection so the listener starts with the same state as the rows.
        listener.onSelectionChanged(selection);
    }

    public boolean[] getSelected() {
        // The array itself is returned, so the caller sees later changes made by the adapter.
        return selection;
    }

    public List<String> getPath() {
        return path;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the node's hash code.
        return entries.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TorrentNode item = entries.get(position);
        View v;

        if (item.isFile()) {
            v = LayoutInflater.from(activity).inflate(R.layout.fragment_torrent_files_file, parent, false);
            CheckBox checkBox = v.findViewById(R.id.torrent_files_selected);
            TextView name = v.findViewById(R.id.torrent_files_name);  // Имя файла или папки
            TextView size = v.findViewById(R.id.torrent_files_size);  // размер файла

            TorrentFile info = item.getFile();
            // A file row needs its TorrentFile; a null here throws NullPointerException.
            Preconditions.checkNotNull(info);
            int idx = info.getIndex();

            checkBox.setChecked(selection[idx]);
            name.setText(info.getName());
            size.setText(Formatter.formatShortFileSize(v.getContext(), info.getLength()));

            // The lambda captures idx, so each box writes only its own file's slot.
            checkBox.setOnClickListener((View l) -> setItemChecked(idx, checkBox, l));
        } else if ("..".equals(item.getName())) {
            v = LayoutInflater.from(activity).inflate(R.layout.fragment_torrent_files_folder_back, parent, false);
            TextView name = v.findViewById(R.id.torrent_files_name);
            // Parent folders are joined with the file separator, and the last name is shown in
            // bold, all HTML-escaped; e.g. ["a", "b", "c"] gives "/a/b/" then a bold "c", and
            // ["a"] gives "/" then a bold "a".
            name.setText(Html.fromHtml(String.format("/%s<b>%s</b>", path.size() < 2 ? "" : TextUtils.htmlEncode(Joiner.on(File.separatorChar).join(ImmutableList.<String>builder().addAll(path.subList(0, path.size() -1 )).build())) + "/", path.isEmpty() ? "" : TextUtils.htmlEncode(path.get(path.size() - 1)))));

            ImageView home = v.findViewById(R.id.torrent_folder_home);
            home.setOnClickListener(this::navigateHome);
            home.setColorFilter(ThemeUtils.resolveColorAttr(activity, android.R.attr.textColorSecondary), PorterDuff.Mode.MULTIPLY);

            // Tapping the header goes up one level; the home icon above jumps to the root.
            v.setOnClickListener(this::navigateUp);
            ((ImageView) v.findViewById(R.id.torrent_folder_back)).setColorFilter(
                    ThemeUtils.resolveColorAttr(activity, android.R.attr.textColorSecondary),
                    PorterDuff.Mode.MULTIPLY);

        } else {
            v = LayoutInflater.from(activity).inflate(R.layout.fragment_torrent_files_folder, parent, false);
            IndeterminateCheckBox folderCheckBox = v.findViewById(R.id.torrent_files_selected);
            TextView name = v.findViewById(R.id.torrent_files_name);  // Имя файла или папки
            TextView size = v.findViewById(R.id.torrent_files_size);  // размер файла
            // Indices of every file under this folder, looked up by the folder's full path.
            List<Integer> indices = torrent.getInfo().getFileIndices(new ImmutableList.Builder<String>().addAll(path).add(item.getName()).build());

            // The folder starts from its first file's state, and any file that differs makes it
            // indeterminate (null); e.g. true, true, false gives null, and an empty folder shows
            // unchecked.
            Boolean checked = indices.isEmpty() || !selection[indices.get(0)] ? Boolean.FALSE : Boolean.TRUE;

            for (int idx: indices) {
                if (checked != null && checked != selection[idx]) {
                    checked = null;
                }
            }

            if (checked != null) {
                folderCheckBox.setIndeterminate(false);
                folderCheckBox.setChecked(checked);
            } else {
                folderCheckBox.setIndeterminate(true);
                folderCheckBox.setState(null);
            }

            name.setText(item.getName());
            size.setText(Formatter.formatShortFileSize(v.getContext(), item.getLength()));
            View.OnClickListener checkListener = (View l) -> toggleFolderChecked(indices, folderCheckBox, l);

            // Tapping the row opens the folder, while a tap on the box only changes the selection.
            v.setOnClickListener((View l) -> openFolder(item, l));
            folderCheckBox.setOnClickListener(checkListener);

            ((ImageView) v.findViewById(R.id.torrent_folder_icon)).setColorFilter(
                    ThemeUtils.resolveColorAttr(activity, android.R.attr.textColorSecondary),
                    PorterDuff.Mode.MULTIPLY);
        }

        // Every row type, the header included, opens the check/uncheck dialog on long press.
        v.setOnLongClickListener(this::showSelectionDialog);

        return v;
    }
}
