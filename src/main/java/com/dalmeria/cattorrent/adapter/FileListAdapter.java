/*
 * Backs a list view that browses a torrent's file tree one folder at a time and lets the user turn
 * downloading on or off for files and folders. setFolder supplies the tree root, and path holds
 * the folder names from that root down to the folder being shown. enterFolder, goUp and the home
 * button change path, and each change calls refresh, which rebuilds the sorted visibleItems list
 * that getCount, getNode and getView read. Checkbox clicks go through the activity's
 * TorrentService, which may be absent, and then redraw the list.
 */
package com.dalmeria.cattorrent.adapter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.google.common.base.Joiner;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.dalmeria.cattorrent.files.FileNode;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends BaseAdapter {

    private final Main activity;
    private final String torrentHash;

    /**
     * Tree root given by setFolder; while it is null, refresh produces an empty list.
     */
    private FileNode root = null;
    /**
     * Sorted, immutable snapshot of the rows for the current folder, replaced as a whole by
     * refresh.
     */
    private List<FileNode> visibleItems;
    /**
     * Folder names from the root to the shown folder, always an immutable or empty list, so it is
     * replaced rather than edited.
     */
    private List<String> path;

    public FileListAdapter(Main activity, String torrentHash) {
        this(activity, torrentHash, Collections.emptyList());
    }

    public FileListAdapter(Main activity, String torrentHash, List<String> path) {
        this.activity = activity;
        this.torrentHash = torrentHash;
        this.path = path;
        // Stays empty until setFolder triggers the first refresh.
        this.visibleItems = ImmutableList.of();
    }

    /**
     * Orders rows by node type, highest in NodeType's declared order first, then by name ignoring
     * case, so within one type "beta" sorts before "Gamma".
     */
    private static int compareNodes(FileNode lhs, FileNode rhs) {
        return ComparisonChain.start().compare(lhs.getType(), rhs.getType(), Ordering.natural().reverse())
                .compare(lhs.getName(), rhs.getName(), String.CASE_INSENSITIVE_ORDER)
                .result();
    }

    @Override
    public int getCount() {
        return this.visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getNode(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the node's torrent file index as the row id, or -1 past the end; the synthetic ".."
        // row also carries -1.
        if (this.visibleItems.size() > position)
            return this.visibleItems.get(position).getIndex();
        else return -1;
    }

    public FileNode getNode(int i) {
        // Unlike getItemId, an out-of-range position throws instead of returning a marker.
        if (this.visibleItems.size() <= i)
            throw new IndexOutOfBoundsException(String.format(Locale.US,
                    "Size: %d index: %d", this.visibleItems.size(), i));
        return this.visibleItems.get(i);
    }

    /**
     * Takes the icon of the first activity able to open the file with its guessed MIME type, or
     * null when none resolves, which getView reads as the cue to show the generic file icon.
     */
    private Drawable getFileIcon(HierarchicalUri file) {
        Intent intent = createOpenIntent(file);
        PackageManager pm = this.activity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        Drawable icon = null;
        if (!activities.isEmpty()) {
            final ResolveInfo resolveInfo = activities.iterator().next();
            icon = resolveInfo.loadIcon(pm);
        }
        return icon;
    }

    private void goHome(View v) {
        this.clearPath();
    }

    private static void expandTouchArea(final View parent, final View child) {
        // Posted so the hit rectangle is measured after the row is laid out, when the child's
        // bounds are set.
        parent.post(() -> extendHitRect(child, parent));
    }

    private void onFolderClicked(FileNode node, View view) {
        this.enterFolder(node.getName());
    }

    /**
     * The change is applied only while the service is available; the redraw then shows the node's
     * new selection.
     */
    private void onFileChecked(FileNode node, IndeterminateCheckBox cb, View view) {
        TorrentService tcs = activity.getTorrentService();
        if (tcs != null) {
            tcs.setFileEnabled(this.torrentHash, node.getIndex(), cb.isChecked());
            notifyDataSetChanged();
        }
    }

    private Intent createOpenIntent(HierarchicalUri file) {
        String mime = getMimeType(file.getLastSegment());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(file.toString()), mime);
        // The read-permission flag lets the receiving app read the URI, and NEW_TASK lets it start
        // outside this activity's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static String getMimeType(String filename) {
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole name
        // is looked up as the extension, so "README" is treated as an extension. An unknown
        // extension gives a null type.
        int idx = filename.lastIndexOf(".");
        String ext = filename.substring(idx + 1);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(ext);
    }

    // Widens the child's touch area to the right inside its parent
    private static void extendHitRect(View child, View parent) {
        Rect bounds = new Rect();
        child.getHitRect(bounds);
        // The 100 is in raw pixels, not dp, so the extra width depends on screen density.
        bounds.right += 100;
        parent.setTouchDelegate(new TouchDelegate(bounds, child));
    }

    private void onFolderChecked(FileNode node, IndeterminateCheckBox cb, View view) {
        TorrentService tcs = activity.getTorrentService();
        if (tcs != null) {
            // The service expects the full path from the torrent root, so the clicked folder's
            // name is appended to the shown folder's path; [docs] plus "img" gives [docs, img].
            List<String> path = ImmutableList.<String>builder()
                    .addAll(this.path)
                    .add(node.getName())
                    .build();
            tcs.setFilesEnabled(this.torrentHash, path, cb.isChecked());
            notifyDataSetChanged();
        }

    }


    private void clearPath() {
        path = Collections.emptyList();
        this.refresh();
    }

    /**
     * Walks path down from the root and stops at the first name with no matching child, so a stale
     * path shows the deepest folder still found. A root without children is shown as its own
     * single row. Any folder below the root gets a ".." row, whose path is path minus its last
     * name, followed by its children.
     */
    private void refresh() {
        FileNode node = this.root;
        List<FileNode> passed = new ArrayList<>();
        if (node != null) {
            for (String part : this.path) {
                FileNode child = node.getChild(part);
                if (child == null)
                    break;
                node = child;
            }
            if (node.getChildren().isEmpty() && node == this.root)
                passed.add(node);
            else {
                if (node != this.root)
                    passed.add(new FileNode(-1, "..", this.path.subList(0,
                            this.path.size() - 1), FileNode.NodeType.UP, 0, 0, true));
                passed.addAll(node.getChildren());
            }
        }
        // Sorts the rows, the ".." row included, with compareNodes, then freezes them so getView
        // reads a fixed snapshot.
        Collections.sort(passed, FileListAdapter::compareNodes);
        this.visibleItems = ImmutableList.copyOf(passed);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final FileNode node = this.visibleItems.get(position);
        Boolean checked =  node.isSelected();
        // A node with children is drawn as a folder, the UP node as the path header, and anything
        // else as a file. Folders and files share the "file" layout, so the tag of a recycled row
        // decides whether it must be inflated again.
        if (node.getChildren().size() > 0) {
            if (convertView == null ||
                    !"file".equals(convertView.getTag())) {
                convertView = LayoutInflater.from(this.activity).inflate(R.layout.torrent_file_item,
                        parent, false);
                convertView.setTag("file");
            }
            ImageView icon = convertView.findViewById(R.id.file_exec_image);
            icon.setOnClickListener(v -> FileListAdapter.this.onFolderClicked(node, v));
            icon.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.ic_folder_white_48dp));
            icon.setColorFilter(ThemeUtils.resolveColorAttr(this.activity, android.R.attr.textColorSecondary),
                    PorterDuff.Mode.MULTIPLY);

            final IndeterminateCheckBox cb = convertView.findViewById(R.id.file_item_checkbox);
            if (cb != null) {
                // A null selection is shown as the indeterminate state; true or false is shown as
                // a plain check.
                if (checked != null) {
                    cb.setIndeterminate(false);
                    cb.setChecked(checked);
                } else {
                    cb.setIndeterminate(true);
                    cb.setState(null);
                }
                cb.setOnClickListener(v -> FileListAdapter.this.onFolderChecked(node, cb, v));
                expandTouchArea(convertView, cb);
            }
        } else if (FileNode.NodeType.UP.equals(node.getType())) {

            if (convertView == null ||
                    !"parentFolder".equals(convertView.getTag())) {
                convertView = LayoutInflater.from(this.activity).inflate(R.layout.torrent_file_item_folder_back,
                        parent, false);
                convertView.setTag("parentFolder");
            }

            ImageView icon = convertView.findViewById(R.id.file_exec_image);
            icon.setColorFilter(ThemeUtils.resolveColorAttr(this.activity, android.R.attr.textColorSecondary),
                    PorterDuff.Mode.MULTIPLY);
            ImageView home = convertView.findViewById(R.id.file_folder_home);
            home.setColorFilter(ThemeUtils.resolveColorAttr(this.activity, android.R.attr.textColorSecondary),
                    PorterDuff.Mode.MULTIPLY);
            // The home button goes straight back to the root by clearing path.
            home.setOnClickListener(this::goHome);
            TextView tv = convertView.findViewById(R.id.path_text);
            // Builds the breadcrumb with the last folder in bold: [a, b, c] gives "/a/b/" plus a
            // bold "c", [a] gives "/" plus a bold "a", and an empty path gives just "/".
            String first = this.path.size() < 2 ? "" : Joiner.on(File.separatorChar)
                    .join(ImmutableList.builder().addAll(this.path.subList(0, this.path.size() - 1))
                            .build()) + "/";
            String last = this.path.isEmpty() ? "" : this.path.get(this.path.size() - 1);
            tv.setText(Html.fromHtml(String.format("/%s<b>%s</b>", first, last)));
        } else {
            if (convertView == null ||
                    !"file".equals(convertView.getTag())) {
                convertView = LayoutInflater.from(this.activity).inflate(R.layout.torrent_file_item,
                        parent, false);
                convertView.setTag("file");
            }

            ImageView icon = convertView.findViewById(R.id.file_exec_image);
            // A row reused from a folder keeps the folder's icon handler; a file's icon has none.
            icon.setOnClickListener(null);
            icon.setClickable(false);

            TorrentService tcs = activity.getTorrentService();
            Drawable drawable = null;
            if (tcs != null) {
                Torrent torrent = tcs.getMetainfo(this.torrentHash);
                TorrentStatistics status = tcs.getTorrentInfo(this.torrentHash);
                if (torrent != null && status != null) {
                    // The file's location is the torrent root plus the file's path. It is only
                    // resolved while the service and torrent are available.
                    drawable = getFileIcon(torrent.getFileLocation(status.getDownloadPath(), node.getIndex()));
                }
            }

            // The generic icon is tinted like the folder icon, while an app icon keeps its own
            // colours, so a reused row's tint must be cleared.
            if (drawable == null) {
                icon.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.ic_insert_drive_file_white_48dp));
                icon.setColorFilter(ThemeUtils.resolveColorAttr(this.activity, android.R.attr.textColorSecondary),
                        PorterDuff.Mode.MULTIPLY);
            } else {
                icon.setImageDrawable(drawable);
                icon.clearColorFilter();
            }

            final IndeterminateCheckBox cb = convertView.findViewById(R.id.file_item_checkbox);
            if (cb != null) {
                cb.setChecked(checked);
                cb.setOnClickListener(v -> FileListAdapter.this.onFileChecked(node, cb, v));
                expandTouchArea(convertView, cb);
            }
        }

        final TextView name = convertView.findViewById(R.id.file_item);
        if (name != null) {
            name.setText(node.getName());
        }

        // Fraction completed: 512 of 2048 bytes gives 0.25, shown after the short size as
        // "(25.00%)"; Locale.US keeps the decimal point a dot.
        double progress = (double) node.getCompletedBytes() / node.getLength();
        TextView info = convertView.findViewById(R.id.file_item_info);
        if (info != null) {
            info.setText(String.format(Locale.US, "%s (%.2f%%)",
                    Formatter.formatShortFileSize(convertView.getContext(),
                            node.getLength()), progress * 100));
        }


        return convertView;
    }

    public List<String> getPath() {
        return this.path;
    }

    /**
     * Compares by reference, so passing the same root again does not rebuild; an updated tree is
     * shown only when it arrives as a new object.
     */
    public void setFolder(FileNode node) {
        if (this.root != node) {
            this.root = node;
            this.refresh();
        }
    }

    /**
     * The name should match a child of the current folder, or refresh stops at the deepest folder
     * that does match.
     */
    public void enterFolder(String folderName) {
        this.path = ImmutableList.<String>builder()
                .addAll(this.path)
                .add(folderName)
                .build();
        this.refresh();
    }

    public void goUp() {
        // From the first level or from the root, goUp lands on the root with an empty path.
        this.path = this.path.size() > 1 ? ImmutableList.copyOf(this.path.subList(0, this.path.size() - 1)) : Collections.emptyList();
        this.refresh();
    }
}
