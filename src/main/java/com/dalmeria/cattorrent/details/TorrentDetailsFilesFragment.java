/*
 * Lets the user browse the files of a torrent on the details screen and open a tapped file in
 * another app. The adapter is built in onCreate, reopening any saved folder, and is filled from
 * the service's file tree either in onCreateView or later by refresh. The event handlers for
 * completed metadata, new pieces and moved files only set reloadNeeded, and the next refresh()
 * call reloads the tree once on the UI thread. Tapping a file goes through onItemClick,
 * resolveIcon, buildIntent and openFile. A long press enables or disables every file of the
 * torrent.
 */
package com.dalmeria.cattorrent.details;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.dalmeria.cattorrent.adapter.FileListAdapter;
import com.dalmeria.cattorrent.analytics.Analytics;
import com.dalmeria.cattorrent.analytics.AnalyticsEvent;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.events.FileMove;
import com.dalmeria.cattorrent.events.MetadataCompleteEvent;
import com.dalmeria.cattorrent.events.NewPieceEvent;
import com.dalmeria.cattorrent.files.FileNode;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.Refreshable;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TorrentDetailsFilesFragment extends Fragment implements Refreshable{

    private Main mainActivity;

    private FileListAdapter filesAdapter;

    /**
     * Identifies the torrent in every service call. The saved bundle's value takes precedence over
     * the arguments.
     */
    private String infoHash;

    //set when the file list has to be reloaded on next refresh
    private AtomicBoolean reloadNeeded = new AtomicBoolean(true);

    /**
     * Only used as onClickListener
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openFile(HierarchicalUri path) {
        try {
            // resolveIcon is used here only as a check that some installed activity can handle the
            // file; the icon itself is not used.
            Drawable icon = resolveIcon(path);
            if (icon != null) {
                // The intent is built a second time here, the same way resolveIcon built it.
                final Intent intent = buildIntent(path);
                // The Type attribute is the MIME type guessed from the file name. It is null for
                // an unknown extension.
                Analytics.getInstance().logEvent(new AnalyticsEvent("Execute Content")
                        .putAttribute("Type", TorrentDetailsFilesFragment.mimeTypeOf(path.getLastSegment())));
                mainActivity.startActivity(intent);
            } else {
                //show alert there is not associated activity on this system to open given file
                AlertDialog dialog =
                        ThemeUtils.createAlertBuilder(mainActivity)
                        .create();
                dialog.setTitle(mainActivity.getString(R.string.cant_open_file));
                dialog.setMessage(mainActivity.getString(R.string.not_associated));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, mainActivity.getString(R.string.ok), (dialogInterface, i) -> dismissDialog(dialogInterface, i));
                dialog.show();
            }
        } catch (IOException e) {
            // buildIntent can throw IOException. In that case nothing is opened and the exception
            // is only logged.
            Crashlytics.logException(e); //FIXME: handle this
        }
    }

    /**
     * Handler when user long taps on an item. Show dialog to check or uncheck files
     * @return true, the long click is consumed
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder builder =
                ThemeUtils.createAlertBuilder(mainActivity);
        builder.setTitle(mainActivity.getString(R.string.choose_action));
        // The chosen index goes to onCheckChoiceChosen, which applies to all files of the torrent,
        // not only the item that was long-pressed.
        builder.setItems(R.array.check_uncheck, (dialogInterface, i) -> onCheckChoiceChosen(dialogInterface, i));
        builder.show();
        return true;
    }

    private void loadFilesOnUi() {
        // loadFiles touches the adapter, so it is always run on the UI thread, whether it is
        // called from refresh() or from the activity's postTask.
        mainActivity.runOnUiThread(this::loadFiles);
    }

    private void loadFiles() {
        TorrentService service = mainActivity.getTorrentService();
        if (service != null) {
            // The reload may run after the fragment has left its activity, so it is skipped once
            // the fragment is no longer added.
            if (isAdded()) {
                // The whole tree is replaced, and then the list is told to redraw.
                filesAdapter.setFolder(service.getFileTree(infoHash));
                filesAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshAdapter() {
        if (isAdded()) {
            // Only redraws the tree the adapter already holds; no new data is fetched.
            filesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Find suitable application to execute content at given path
     * @param path path to a file
     * @return drawable associated with application or null if there is no application
     * @throws IOException
     */
    private Drawable resolveIcon(HierarchicalUri path) throws IOException {
        Intent intent = buildIntent(path);
        PackageManager packageManager = mainActivity.getPackageManager();
        // An empty result means no installed activity accepts the intent, so null is returned.
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        if (!infos.isEmpty()) {
            // Only the first matching activity is used.
            ResolveInfo info = infos.iterator().next();
            return info.loadIcon(packageManager);
        } else {
            return null;
        }
    }

    /**
     * @param infoHash is used by activity to find proper torrent
     * @return new fragment
     */
    public static TorrentDetailsFilesFragment newInstance(String infoHash) {
        TorrentDetailsFilesFragment fragment = new TorrentDetailsFilesFragment();
        Bundle args = new Bundle();
        /* put info hash as extras so we can access it at oncreate method */
        args.putString("INFO_HASH", infoHash);
        fragment.setArguments(args);
        return fragment;
    }

    private void onCheckChoiceChosen(DialogInterface dialog, int which) {
        TorrentService service = mainActivity.getTorrentService();
        int count = filesAdapter.getCount();
        // Nothing happens while the service is not bound or the list is empty.
        if (service != null && count > 0) {
            // Index 0 of the check/uncheck array enables every file; any other index disables them
            // all.
            service.setAllFilesEnabled(infoHash, which == 0);
            filesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When user taps on item, which is folder: enter it
     * otherwise try to run associated program
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TorrentService service = mainActivity.getTorrentService();
        if (service != null) {
            // A node without children is either the UP entry or a file.
            FileNode node = filesAdapter.getNode(position);
            if (node.getChildren().isEmpty()) {
                if (FileNode.NodeType.UP.equals(node.getType())) {
                    //user clicked on "go up" option, handle it
                    filesAdapter.goUp();
                } else {
                    //it was a file open it somehow
                    Torrent info = service.getMetainfo(infoHash);
                    TorrentStatistics status = service.getTorrentInfo(infoHash);
                    // Both the metainfo and the statistics are needed, because the file's location
                    // is built from the current download path and the node's file index.
                    if (info != null && status != null) {
                        HierarchicalUri fileUri = info.getFileLocation(status.getDownloadPath(), node.getIndex());
                        openFile(fileUri);
                    }
                }
            } else {
                //enter folder
                filesAdapter.enterFolder(filesAdapter.getNode(position).getName());
            }
        }
    }

    /**
     * Tries to build intent which will open content at given path
     * @param path path to content which need to be opened
     * @return intent which may open path
     * @throws IOException
     */
    private Intent buildIntent(HierarchicalUri path) throws IOException {
        // The result is null when the extension is unknown; the intent then carries no type.
        String mimeType = mimeTypeOf(path.getLastSegment());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            //Android N and later need a content Uri instead of file://
            if ("file".equals(path.getScheme()))  {
                // getUriForFile accepts only the authority of a declared FileProvider and a file
                // inside that provider's configured paths.
                Uri uri = FileProvider.getUriForFile(mainActivity, "com.dalmeria.piratecat.provider", path.toFile());
                intent.setDataAndType(uri, mimeType);
            } else {
                // Paths with other schemes are converted by the app's file system.
                intent.setDataAndType(App.getInstance().getFileSystem().toUri(path), mimeType);
            }
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Before API 24, the path's own string form is used directly as the data URI.
            intent.setDataAndType(Uri.parse(path.toString()), mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static String mimeTypeOf(String path) {
        // Takes the text after the last dot. With no dot, lastIndexOf returns -1, so the whole
        // name is used: movie.mkv gives mkv, and README gives README.
        String ext = path.substring(path.lastIndexOf(".") + 1);
        MimeTypeMap map = MimeTypeMap.getSingleton();
        return map.getMimeTypeFromExtension(ext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_torrent_details_files, container, false);

        //setup list view
        ListView listView = rootView.findViewById(R.id.details_files_list);
        // filesAdapter already exists here because onCreate runs before onCreateView.
        listView.setAdapter(filesAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));

        // An adapter that still holds data, as when only the view was recreated, is just redrawn;
        // runOnUiThread runs this at once on the main thread. An empty adapter is loaded through
        // the activity's postTask instead.
        if (!filesAdapter.isEmpty()) {
            mainActivity.runOnUiThread(this::refreshAdapter);
        } else {
            mainActivity.postTask(this::loadFilesOnUi);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for service access, dialogs and posting work to the UI thread throughout the
        // fragment.
        mainActivity = (Main) getActivity();

        if (savedInstanceState != null && savedInstanceState.containsKey("INFO_HASH")) {
            infoHash = savedInstanceState.getString("INFO_HASH");
        } else {
            infoHash = getArguments().getString("INFO_HASH");
        }

        // The saved folder string is split back into segments, so music/live becomes [music,
        // live], and the adapter opens in that folder.
        if (savedInstanceState != null && savedInstanceState.containsKey(TorrentDetailsFragment.torrentFilesPathKey)) {
            ImmutableList<String> path = ImmutableList.copyOf(Splitter.on(File.separatorChar).split(
                    savedInstanceState.getString(TorrentDetailsFragment.torrentFilesPathKey, "")));
            filesAdapter = new FileListAdapter(mainActivity, infoHash, path);
        } else {
            filesAdapter = new FileListAdapter(mainActivity, infoHash);
        }
    }

    @Override
    public void refresh() {
        // getAndSet reads the flag and clears it in one step. Several events between two refreshes
        // therefore cause a single reload, and a refresh with no new event does nothing.
        if (reloadNeeded.getAndSet(false)) {
            loadFilesOnUi();
        }
    }

    //saves the info hash and the opened folder
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INFO_HASH", infoHash);
        // The folder path is joined with the file separator into one string. It is skipped when
        // the adapter is empty or the path is empty.
        if (!filesAdapter.isEmpty() && !filesAdapter.getPath().isEmpty()) {
            outState.putString(TorrentDetailsFragment.torrentFilesPathKey,
                    Joiner.on(File.separatorChar).join(filesAdapter.getPath()));
        }
    }

    @Subscribe
    public void gotEvent(MetadataCompleteEvent event) {
        // Each event only marks the list as stale; the reload itself happens in refresh().
        reloadNeeded.set(true);
    }

    @Subscribe
    public void gotEvent(NewPieceEvent event) {
        reloadNeeded.set(true);
    }

    @Subscribe
    public void gotEvent(FileMove fileMove) {
        reloadNeeded.set(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister and removeRefreshable in onPause.
        mainActivity.register(infoHash, this);
        mainActivity.addRefreshable(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.unregister(infoHash, this);
        mainActivity.removeRefreshable(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().watch(this);
    }
}
