/*
 * Connects a TorrentItem.ViewHolder to the views of one torrent row: the constructor assigns every
 * view field by id and reads the holder's strings from the row's resources, and unbind clears the
 * view fields again. ButterKnife.bind(this, itemView) in TorrentItem.ViewHolder finds this class
 * by its name, so the fields it sets must match the @BindView and @BindString fields there. Each
 * instance binds one holder and can be unbound only once.
 */
package com.dalmeria.piratecat.model;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalmeria.piratecat.R;

public class TorrentItem$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Set to null once unbind has run; the null check in unbind relies on this.
     */
    private TorrentItem.ViewHolder target;

    /**
     * Every view id must exist in the row layout; the quoted field name is passed to Utils
     * with each lookup.
     */
    public TorrentItem$ViewHolder_ViewBinding(final TorrentItem.ViewHolder target, View view) {
        this.target = target;
        target.swipeResult = Utils.findRequiredView(view, R.id.swipe_result_content, "field 'swipeResult'");
        target.itemLayout = Utils.findRequiredView(view, R.id.torrent_item_layout, "field 'itemLayout'");
        // The AsType lookups also check the view's class, so a row layout with a different widget
        // for that id fails here rather than later.
        target.imageButton = Utils.findRequiredViewAsType(view, R.id.torrentItemIcon, "field 'imageButton'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(view, R.id.torrentItemName, "field 'name'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(view, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.statusTextView = Utils.findRequiredViewAsType(view, R.id.torrentItemStatus, "field 'statusTextView'", TextView.class);
        target.peersTextView = Utils.findRequiredViewAsType(view, R.id.torrentItemPeers, "field 'peersTextView'", TextView.class);
        target.uploadTextView = Utils.findRequiredViewAsType(view, R.id.torrentItemUpload, "field 'uploadTextView'", TextView.class);
        target.downloadTextView = Utils.findRequiredViewAsType(view, R.id.torrentItemDownload, "field 'downloadTextView'", TextView.class);
        target.estimateTextView = Utils.findRequiredViewAsType(view, R.id.torrentItemEstimate, "field 'estimateTextView'", TextView.class);
        target.errorTextView = Utils.findRequiredViewAsType(view, R.id.torrentItemError, "field 'errorTextView'", TextView.class);

        // Strings are read through the row's own context, so they follow that context's locale and
        // configuration.
        Resources resources = view.getContext().getResources();
        target.strStatusDownloadingMetadata = resources.getString(R.string.status_downloading_metadata);
        target.strPeers = resources.getString(R.string.peers);
        target.strShortSecond = resources.getString(R.string.short_second);
        target.strArrowUp = resources.getString(R.string.arrow_up);
        target.strArrowDown = resources.getString(R.string.arrow_down);
    }

    @Override
    public void unbind() {
        TorrentItem.ViewHolder target = this.target;
        // A second unbind throws, since the first one already dropped the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        // Only the view fields are set to null, so the holder stops referencing the row's views
        // while its string fields keep their values.
        target.swipeResult = null;
        target.itemLayout = null;
        target.imageButton = null;
        target.name = null;
        target.progressBar = null;
        target.statusTextView = null;
        target.peersTextView = null;
        target.uploadTextView = null;
        target.downloadTextView = null;
        target.estimateTextView = null;
        target.errorTextView = null;
    }
}
