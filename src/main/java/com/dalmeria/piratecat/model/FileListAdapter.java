package com.dalmeria.piratecat.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.storage.StorageBackend;
import com.dalmeria.cattorrent.storage.StorageManager;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.Chooser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Directory browser for the chooser: the parent entry comes first, then folders, then files by
 * name.
 */
public class FileListAdapter extends BaseAdapter {
    private final List<HierarchicalUri> entries = new ArrayList<>();
    private final Chooser chooser;
    private final StorageManager browser;
    /**
     * With this filter, files pass only when the name equals "torrent"; folders always pass.
     */
    private final StorageBackend.EntryFilter torrentOnlyFilter = (isDir, name) -> acceptTorrents(isDir, name);
    /**
     * Despite the name, this filter accepts folders only, never plain files.
     */
    private final StorageBackend.EntryFilter allFilesFilter = (isDir, name) -> acceptAll(isDir, name);
    private final boolean showAll;
    private final Comparator<HierarchicalUri> sorter = new Comparator<HierarchicalUri>() {
        @Override
        public int compare(HierarchicalUri lhs, HierarchicalUri rhs) {
            return compareEntries(lhs, rhs);
        }

        public int compareEntries(HierarchicalUri lhs, HierarchicalUri rhs) {
            // The parent entry always sorts first so ".." stays at the top.
            if (lhs.equals(currentDirectory.getParent())) {
                return -1;
            } else if (rhs.equals(currentDirectory.getParent())) {
                return 1;
            } else if (lhs.isTrailingSlash() != rhs.isTrailingSlash()) {
                return lhs.isTrailingSlash() ? -1 : 1;
            } else {
                return lhs.getLastSegment().compareTo(rhs.getLastSegment());
            }
        }
    };

    private FileActionListener listener;
    private HierarchicalUri currentDirectory;

    public FileListAdapter(Chooser chooser, StorageManager browser, boolean showAll) {
        this.chooser = chooser;
        this.browser = browser;
        this.showAll = showAll;
    }

    /**
     * Folders are opened in place; anything else is handed to the listener, which must be set
     * first.
     */
    private void onEntryClicked(HierarchicalUri u, View v) {
        if (u.isTrailingSlash()) {
            setCurrentDirectory(u);
        } else {
            listener.onFileSelected(u);
        }
    }

    private static boolean acceptAll(boolean isDir, String name) {
        return isDir;
    }

    private static boolean acceptTorrents(boolean isDir, String name) {
        return isDir || name.equals("torrent");
    }

    /**
     * Rebuilds the listing for uri and notifies the listener, so setListener must come before the
     * first call.
     */
    public void setCurrentDirectory(HierarchicalUri uri) {
        currentDirectory = uri;
        entries.clear();
        HierarchicalUri parent = currentDirectory.getParent();
        // No parent entry is shown at a root whose last segment ends in ':' or when the parent
        // cannot be read.
        if (parent != null && !currentDirectory.getLastSegment().endsWith(":")) {
            if (browser.isReadable(parent)) {
                entries.add(parent);
            }
        }
        List<HierarchicalUri> files = browser.listFiles(currentDirectory, showAll ? allFilesFilter : torrentOnlyFilter);
        // A null listing leaves only the parent entry and skips sorting; the listener is still
        // told about the change.
        if (files != null) {
            entries.addAll(files);
            Collections.sort(entries, sorter);
        }
        listener.onDirectoryChanged(currentDirectory);
        notifyDataSetChanged();
    }

    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return entries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row has id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(chooser).inflate(R.layout.file_item, parent, false);
        }
        HierarchicalUri u = entries.get(i);
        TextView filenameView = (TextView) convertView.findViewById(R.id.filelist_filename);
        filenameView.setText(u.getLastSegment());
        ImageView imageView = (ImageView) convertView.findViewById(R.id.filelist_image);
        // The parent entry is labelled ".." instead of its own name.
        if (u.equals(currentDirectory.getParent())) {
            imageView.setImageResource(R.drawable.ic_folder_black_48dp);
            imageView.setColorFilter(chooser.getResources().getColor(android.R.color.darker_gray));
            filenameView.setText("..");
        } else if (u.isTrailingSlash()) {
            imageView.setImageResource(R.drawable.ic_folder_black_48dp);
            imageView.setColorFilter(chooser.getResources().getColor(android.R.color.darker_gray));
        } else {
            imageView.setImageResource(R.drawable.ic_app);
            imageView.clearColorFilter();
        }
        convertView.setOnClickListener((v) -> onEntryClicked(u, v));
        return convertView;
    }

    public interface FileActionListener {
        void onFileSelected(HierarchicalUri uri);

        void onDirectoryChanged(HierarchicalUri uri);
    }
}
