/*
 * Backs a list of one torrent's files. setDetailsStatus stores the torrent's hash, its layout and
 * download folder, and a sorted copy of its file statuses, and getView renders each row from these
 * fields. A row shows the path, the size and the percent downloaded; an icon opens the file in the
 * first app that handles its MIME type, or shows a dialog when none does; a checkbox tells the
 * TorrentService whether to fetch that file. After a checkbox change the adapter re-reads the
 * statuses from the service and redraws. Until setDetailsStatus runs, the list is empty.
 */
package com.dalmeria.piratecat.model;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dalmeria.cattorrent.common.model.TorrentDetailsStatus;
import com.dalmeria.cattorrent.common.model.TorrentFileStatus;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.service.TorrentService;
import com.dalmeria.piratecat.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TorrentFileAdapter extends BaseAdapter {

    private final Main main;
    /**
     * Stays null until setDetailsStatus runs, which getCount, getItem and getView check for.
     */
    private List<TorrentFileStatus> statuses;
    private String infoHash;
    private boolean singleFile;
    private String name;
    private String downloadPath;

    public TorrentFileAdapter(Main main) {
        this.main = main;
    }

    /**
     * Takes the text after the last dot as the extension; a name with no dot has lastIndexOf -1,
     * so the whole name is looked up. The result can be null, for example for an unknown
     * extension.
     */
    private static String getMimeType(final String url) {
        String extension = url.substring(url.lastIndexOf(".") + 1);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }

    @Override
    public int getCount() {
        // Reports an empty list before any details have been set.
        return statuses == null ? 0 : statuses.size();
    }

    @Override
    public TorrentFileStatus getItem(int position) {
        return statuses == null ? null : statuses.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return statuses.get(position).getIndex();
    }

    /**
     * Rows are recycled, so every listener, icon and color filter is reassigned here, otherwise a
     * reused row would keep the previous file's handlers.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (statuses == null) {
            return null;
        }
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(main);
            v = inflater.inflate(R.layout.torrent_file_item, parent, false);
        }
        ImageView imageView = (ImageView) v.findViewById(R.id.file_exec_image);
        final TorrentFileStatus torrentFileStatus = statuses.get(position);
        String path = torrentFileStatus.getPath();

        // A single-file torrent sits directly in the download folder, while a multi-file torrent
        // adds its name as a folder: with downloadPath "/dl", name "show" and path "a.mkv" this
        // gives "/dl/show/a.mkv".
        final File file;
        if (singleFile) {
            file = new File(downloadPath + File.separator + path);
        } else {
            file = new File(downloadPath + File.separator + name + File.separator + path);
        }
        final String mimeType = getMimeType(file.getName());
        Drawable intentIcon = getIntentIcon(file, mimeType);
        if (intentIcon != null) {
            final File targetFile = file;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Answers.getInstance().logCustom(new CustomEvent("Execute Content")
                            .putCustomAttribute("Type", (mimeType == null ? "unknown" : mimeType)));
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.setDataAndType(Uri.fromFile(targetFile), mimeType);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    main.startActivity(newIntent);
                }
            });
            imageView.setImageDrawable(intentIcon);
            // Clears any tint left from a recycled row that took the default-icon branch below.
            imageView.clearColorFilter();
        } else {
            Drawable defaultIcon = main.getResources().getDrawable(R.drawable.ic_insert_drive_file_black_48dp);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(main).create();
                    alertDialog.setTitle(main.getString(R.string.cant_open_file));
                    alertDialog.setMessage(main.getString(R.string.not_associated));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, main.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            imageView.setImageDrawable(defaultIcon);
            // Tints the generic icon to the theme's secondary text color so that it reads as
            // unavailable.
            imageView.setColorFilter(Utils.fetchStyleColor(main, android.R.attr.textColorSecondary));
        }
        TextView pathText = (TextView) v.findViewById(R.id.file_item);
        pathText.setText(path);

        // Fraction of the file downloaded, for example 512 of 2048 bytes gives 0.25, shown as
        // "25.00%". Because this is double division, a size of zero yields NaN or infinity rather
        // than throwing.
        double fileProgress = ((double) torrentFileStatus.getDownloaded()) / ((double) torrentFileStatus.getSize());

        TextView fileInfoBox = (TextView) v.findViewById(R.id.file_item_info);

        fileInfoBox.setText(String.format("%s (%s%%)", Formatter.formatShortFileSize(v.getContext(), torrentFileStatus.getSize()),
                String.format("%.2f", fileProgress * 100)));

        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.file_item_checkbox);
        checkBox.setChecked(torrentFileStatus.isDownloading());
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no service is connected the click changes nothing in the torrent's state.
                TorrentService service = main.getService();
                if (service != null) {
                    service.setToDownloadFiles(infoHash, torrentFileStatus.getIndex(), checkBox.isChecked());
                    TorrentDetailsStatus status = service.getTorrentFilesStatus(infoHash);
                    // Pulls fresh statuses from the service after the change so that the rows
                    // match what the service now holds, then redraws.
                    TorrentFileAdapter.this.setDetailsStatus(status);
                    TorrentFileAdapter.this.notifyDataSetChanged();
                }
            }
        };
        checkBox.setOnClickListener(onClickListener);
        return v;
    }

    /**
     * Uses the icon of the first activity that can view this file with this type; returns null
     * when no activity resolves, which makes getView use the default icon and the dialog.
     */
    private Drawable getIntentIcon(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);

        PackageManager manager = main.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        Drawable drawable = null;
        if (!infos.isEmpty()) {
            ResolveInfo info = infos.iterator().next();
            drawable = info.loadIcon(manager);
        }
        return drawable;
    }


    /**
     * Copies the file statuses into a new list before sorting, so the order of the given status's
     * list is left alone. This method does not redraw the list, so callers call
     * notifyDataSetChanged afterwards.
     */
    public void setDetailsStatus(TorrentDetailsStatus detailsStatus) {
        infoHash = detailsStatus.getInfohash();
        singleFile = detailsStatus.isSingleFile();
        this.name = detailsStatus.getName();
        this.downloadPath = detailsStatus.getDownloadPath();

        statuses = new ArrayList<>(detailsStatus.getFileStatuses());
        // Paths containing File.pathSeparator sort after those without it; paths in the same group
        // sort by plain string order.
        Collections.sort(statuses, new Comparator<TorrentFileStatus>() {
            @Override
            public int compare(TorrentFileStatus lhs, TorrentFileStatus rhs) {
                boolean lContains = lhs.getPath().contains(File.pathSeparator);
                boolean rContains = rhs.getPath().contains(File.pathSeparator);
                return lContains == rContains ? lhs.getPath().compareTo(rhs.getPath()) : (lContains ? 1 : -1);
            }
        });
    }
}
