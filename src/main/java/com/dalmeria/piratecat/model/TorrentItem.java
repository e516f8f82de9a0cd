/*
 * Represents one torrent as a swipeable list row and renders its live statistics. TorrentItem
 * holds the current TorrentStatistics and a swipe state, and bindHolder shows either the normal
 * row or the swipe result panel. The nested ViewHolder's render draws the name, progress, status,
 * peers, speeds, ETA or error. It also sets up one action button whose click goes to the
 * TorrentService taken from Main. Each action calls the service by info hash and then renders the
 * row again from the same item.
 */
package com.dalmeria.piratecat.model;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.dalmeria.cattorrent.adapter.ItemHelper;
import com.dalmeria.cattorrent.details.TorrentDetailsFragment;
import com.dalmeria.cattorrent.items.BaseItem;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.ui.BackgroundUtils;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.service.TorrentService;

import java.util.List;
import java.util.Locale;

public class TorrentItem extends BaseItem<TorrentItem, TorrentItem.ViewHolder> {
    private final Main main;
    /**
     * Zero shows the normal row and any other value shows the swipe result panel; a change takes
     * effect on the next bindHolder.
     */
    private int swipeState;
    private TorrentStatistics torrent;

    public TorrentItem(TorrentStatistics torrent, Main main) {
        this.torrent = torrent;
        // The identifier is the info hash's hashCode, so it stays the same for one torrent however
        // its statistics change; setTorrent computes it again.
        this.identifier = torrent.getInfoHash().hashCode();
        this.main = main;
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return createViewHolder(view);
    }

    public void setSwipeState(int swipeState) {
        this.swipeState = swipeState;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List payloads) {
        bindHolder(viewHolder, payloads);
    }

    public void setTorrent(TorrentStatistics torrent) {
        this.torrent = torrent;
        this.identifier = torrent.getInfoHash().hashCode();
    }

    /**
     * The base bind runs first, then exactly one of the two panels is made visible; GONE means the
     * hidden one takes no space.
     */
    public void bindHolder(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.itemLayout.setVisibility(swipeState == 0 ? View.VISIBLE : View.GONE);
        holder.swipeResult.setVisibility(swipeState == 0 ? View.GONE : View.VISIBLE);
    }

    public ViewHolder createViewHolder(View view) {
        return new ViewHolder(main, view);
    }

    @Override
    public int getType() {
        return R.id.adapter_torrent_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.torrent_item;
    }

    public TorrentStatistics getTorrent() {
        return torrent;
    }

    public static class ViewHolder extends ItemHelper.BaseViewHolder<TorrentItem> {
        private final Main main;
        @BindView(R.id.torrentItemName)
        TextView name;
        @BindString(R.string.status_downloading_metadata)
        String strStatusDownloadingMetadata;
        @BindView(R.id.progressBar)
        ProgressBar progressBar;
        @BindView(R.id.torrentItemStatus)
        TextView statusTextView;
        @BindView(R.id.torrentItemPeers)
        TextView peersTextView;
        @BindView(R.id.torrentItemDownload)
        TextView downloadTextView;
        @BindView(R.id.torrentItemUpload)
        TextView uploadTextView;
        @BindView(R.id.torrentItemEstimate)
        TextView estimateTextView;
        @BindView(R.id.torrentItemError)
        TextView errorTextView;

        @BindString(R.string.peers)
        String strPeers;
        @BindString(R.string.short_second)
        String strShortSecond;
        @BindString(R.string.arrow_up)
        String strArrowUp;
        @BindString(R.string.arrow_down)
        String strArrowDown;

        @BindView(R.id.torrentItemIcon)
        ImageView imageButton;

        @BindView(R.id.swipe_result_content)
        View swipeResult;
        @BindView(R.id.torrent_item_layout)
        View itemLayout;

        ViewHolder(Main main, View itemView) {
            super(itemView);
            this.main = main;
            // Binding after super() lets ButterKnife fill the annotated view and string fields
            // from itemView; until then they are null.
            ButterKnife.bind(this, itemView);
        }

        /**
         * Resumes with false, where forceStartTorrent passes true; the two buttons differ only in that
         * flag. A null service is logged and the row is left unchanged.
         */
        private void resumeTorrent(TorrentService torrentService, TorrentStatistics torrent, TorrentItem item, View view) {
            if (torrentService != null) {
                torrentService.setTorrentActive(torrent.getInfoHash(), false);
                render(item);
            } else {
                com.crashlytics.android.Crashlytics.log("Service is null");
            }
        }

        private void render(TorrentItem item) {
            TorrentStatistics torrent = item.torrent;
            // The service is fetched on every render and captured by the click listener, so a
            // button keeps the service as it was when the row was drawn, even if it was null then.
            TorrentService torrentService = main.getTorrentService();
            int color = ThemeUtils.resolveColorAttr(main, android.R.attr.textColorSecondary);

            // Active torrents get a pause button, queued ones a force-start button and every other
            // state a resume button, each icon tinted with the theme's secondary text color.
            if (TorrentState.activeStates.contains(torrent.getStatus())) {
                Drawable wrappedDrawable = DrawableCompat.wrap(main.getResources().getDrawable(R.drawable.ic_pause_white_36dp_for_tint));
                DrawableCompat.setTint(wrappedDrawable, color);
                imageButton.setImageDrawable(wrappedDrawable);
                imageButton.setOnClickListener(view -> pauseTorrent(torrentService, torrent, item, view));
            } else if (TorrentState.QUEUED.equals(torrent.getStatus())) {
                Drawable wrappedDrawable = DrawableCompat.wrap(main.getResources().getDrawable(R.drawable.ic_play_circle_outline_white_36dp_for_tint));
                DrawableCompat.setTint(wrappedDrawable, color);
                imageButton.setImageDrawable(wrappedDrawable);
                imageButton.setOnClickListener(view -> forceStartTorrent(torrentService, torrent, item, view));
            } else {
                Drawable wrappedDrawable = DrawableCompat.wrap(main.getResources().getDrawable(R.drawable.ic_play_arrow_white_36dp_for_tint));
                DrawableCompat.setTint(wrappedDrawable, color);
                imageButton.setImageDrawable(wrappedDrawable);
                imageButton.setOnClickListener(view -> resumeTorrent(torrentService, torrent, item, view));
            }
            // While metadata is still downloading a torrent may have no name yet, so a placeholder
            // string is shown instead.
            if (torrent.getStatus() == TorrentState.DOWNLOADING_METADATA && torrent.getName() == null) {
                name.setText(strStatusDownloadingMetadata);
            } else {
                name.setText(torrent.getName());
            }
            // The percentage is cut to an int for the bar, so 57.9 shows as 57, while the status
            // text keeps two decimals.
            progressBar.setProgress((int) torrent.getPercentDone());
            String statusString = TorrentDetailsFragment.getStatusText(main, torrent.getStatus());
            // Locale.US keeps a dot as the decimal separator, giving status - 57.90% on every
            // device.
            statusTextView.setText(String.format(Locale.US, "%s - %.2f%%", statusString, torrent.getPercentDone()));
            // Shows active peers over all peers, so 3 active of 12 appears as 3/12 after the peers
            // label.
            peersTextView.setText(String.format(Locale.US, "%s: %d/%d", strPeers, torrent.getActivePeers(), torrent.getPeers()));

            // An errored torrent swaps the ETA and speed fields for the error text; INVISIBLE
            // rather than GONE keeps the row layout from shifting.
            if (torrent.getStatus() == TorrentState.ERROR) {
                estimateTextView.setVisibility(View.INVISIBLE);
                uploadTextView.setVisibility(View.INVISIBLE);
                downloadTextView.setVisibility(View.INVISIBLE);
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(TorrentDetailsFragment.getErrorText(main, torrent.getErrorType()));
            } else {
                // ETA shows only while downloading with a positive estimate; getEta is in seconds,
                // so 90 becomes a target 90,000 ms ahead, shown with one-second resolution.
                if (torrent.getStatus() == TorrentState.DOWNLOADING && torrent.getEta() > 0) {
                    estimateTextView.setVisibility(View.VISIBLE);
                    CharSequence text = DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() + torrent.getEta() * 1000,
                            System.currentTimeMillis(), 1000);
                    estimateTextView.setText(String.format("%s %s", main.getString(R.string.eta), text));
                } else {
                    estimateTextView.setVisibility(View.INVISIBLE);
                }
                uploadTextView.setVisibility(View.VISIBLE);
                // Speeds are passed to formatShortFileSize as byte counts and shown as arrow,
                // short size and the short-second unit.
                uploadTextView.setText(String.format("%s %s/%s", strArrowUp,
                        Formatter.formatShortFileSize(main, torrent.getUploadSpeed()), strShortSecond));
                downloadTextView.setVisibility(View.VISIBLE);
                downloadTextView.setText(String.format("%s %s/%s", strArrowDown,
                        Formatter.formatShortFileSize(main, torrent.getDownloadSpeed()), strShortSecond));
                errorTextView.setVisibility(View.INVISIBLE);
                errorTextView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Used for queued torrents: the true flag forces the start, then the row is drawn again
         * from the item.
         */
        private void forceStartTorrent(TorrentService torrentService, TorrentStatistics torrent, TorrentItem item, View view) {
            if (torrentService != null) {
                torrentService.setTorrentActive(torrent.getInfoHash(), true);
                render(item);
            } else {
                com.crashlytics.android.Crashlytics.log("Service is null");
            }
        }

        /**
         * Stops the torrent by info hash and redraws the row; a null service is only logged.
         */
        private void pauseTorrent(TorrentService torrentService, TorrentStatistics torrent, TorrentItem item, View view) {
            if (torrentService != null) {
                torrentService.stopTorrent(torrent.getInfoHash());
                render(item);
            } else {
                com.crashlytics.android.Crashlytics.log("Service is null");
            }
        }

        @Override
        public void unbindItem(TorrentItem item) {

        }

        /**
         * Each bind also reapplies the grey row background through the view helper.
         */
        @Override
        public void bindItem(TorrentItem item, List<Object> payloads) {
            render(item);
            ViewCompat.setBackground(itemView, BackgroundUtils.createBackground(itemView.getContext(),
                    ContextCompat.getColor(itemView.getContext(), R.color.md_grey_500),
                    false));
        }

    }
}
