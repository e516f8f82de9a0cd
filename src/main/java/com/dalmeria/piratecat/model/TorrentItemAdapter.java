/*
 * Binds a list of torrent statuses to list rows and handles the multi-select action mode for that
 * list. setTorrentStatuses supplies the list; getView inflates or reuses a row, sets its pause or
 * resume icon and its background, and leaves the text fields to setViewVariables, which is public
 * and static and needs only a Main and a view with the same ids. Selection is a set of info hashes
 * shared by getView (highlight), the checked-state callback (add or remove) and the action-item
 * handler (pause or remove), and each action ends by clearing it. Icon clicks call the bound
 * service, if any, and then ask the callbacks for an update.
 */
package com.dalmeria.piratecat.model;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.ImmutableSet;
import com.dalmeria.cattorrent.common.model.EngineStatus;
import com.dalmeria.cattorrent.common.model.ErrorType;
import com.dalmeria.cattorrent.common.model.TorrentStatus;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.dialogs.RemoveDataDialog;
import com.dalmeria.piratecat.service.TorrentService;
import com.dalmeria.piratecat.utils.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TorrentItemAdapter extends BaseAdapter implements AbsListView.MultiChoiceModeListener {

	/**
	 * Told after every icon click, even when no service was bound, so the owner can refresh the
	 * statuses.
	 */
	private final TorrentItemAdapterCallbacks callbacks;
	private final Main main;
	/**
	 * Selection is keyed by info hash rather than position, so a highlight follows its torrent
	 * when the list is replaced or reordered.
	 */
	private final Set<String> selected;

	/**
	 * Starts as an empty list so getCount is zero before any statuses arrive.
	 */
	private List<TorrentStatus> torrentStatuses;

	public interface TorrentItemAdapterCallbacks {
		void needUpdate();
	}

	public TorrentItemAdapter(Main main, TorrentItemAdapterCallbacks callbacks) {
		this.selected = new HashSet<>();
		this.torrentStatuses = Collections.emptyList();

		this.main = main;
		this.callbacks = callbacks;
	}

	/**
	 * Fills the name, progress, status, peers, speeds, ETA and error views of a row from one
	 * status; the views must carry the torrent_item ids.
	 */
	public static void setViewVariables(final Main main,
										TorrentStatus torrentStatus,
										View v) {
		// Process the name.
		TextView name = (TextView) v.findViewById(R.id.torrentItemName);
		// A magnet with no metadata yet has no name, so the status text is shown in its place.
		if (torrentStatus.getStatus() == EngineStatus.DOWNLOADING_METADATA &&
				torrentStatus.getName() == null) { // Magnet whose metadata is still being downloaded
			name.setText(main.getResources().getString(R.string.status_downloading_metadata));
		} else
			name.setText(torrentStatus.getName());

		// Process the progress bar.
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// The fractional progress is truncated for the bar, e.g. 42.57 becomes 42, while the
		// status text keeps two decimals.
		progressBar.setProgress((int) torrentStatus.getProgress());

		final TextView statusTextView = (TextView) v.findViewById(R.id.torrentItemStatus);
		final TextView peersTextView = (TextView) v.findViewById(R.id.torrentItemPeers);
		final TextView uploadTextView = (TextView) v.findViewById(R.id.torrentItemUpload);
		final TextView downloadTextView = (TextView) v.findViewById(R.id.torrentItemDownload);
		final TextView estimateTextView = (TextView) v.findViewById(R.id.torrentItemEstimate);
		final TextView errorTextView = (TextView) v.findViewById(R.id.torrentItemError);

		String statusString = localizeStatus(main, torrentStatus.getStatus());
		// For example a downloading torrent at 42.5 progress reads "Downloading - 42.50%".
		statusTextView.setText(String.format("%s - %.2f%%", statusString, torrentStatus.getProgress()));

        Resources res = main.getResources();
        // Shows active over total peers, e.g. "Peers: 3 / 10".
        peersTextView.setText(String.format("%s: %d / %d", res.getString(R.string.peers),
				torrentStatus.getActivePeers(), torrentStatus.getPeers()));
		// An errored torrent hides the ETA and speeds and shows only the localized error; every
		// other state hides the error view.
		if (torrentStatus.getStatus() != EngineStatus.ERROR) {
			// An ETA is shown only while downloading and when it is positive; zero or negative
			// hides the view.
			if (torrentStatus.getStatus() == EngineStatus.DOWNLOADING &&
					torrentStatus.getEta() > 0) {
				estimateTextView.setVisibility(View.VISIBLE);

				// The ETA is in seconds, so it is scaled to milliseconds and added to now; a value
				// of 90 puts the target 90000 ms ahead, rounded to seconds.
				CharSequence relativeEta = DateUtils.getRelativeTimeSpanString(
						System.currentTimeMillis() + torrentStatus.getEta() * 1000,
						System.currentTimeMillis(),
						DateUtils.SECOND_IN_MILLIS);

				estimateTextView.setText(String.format("%s %s", main.getString(R.string.eta), relativeEta));
			} else {
				estimateTextView.setVisibility(View.INVISIBLE);
			}
			uploadTextView.setVisibility(View.VISIBLE);
			uploadTextView.setText(String.format("%s %s/%s", res.getString(R.string.arrow_up),
					Formatter.formatShortFileSize(main,  torrentStatus.getUploadSpeed()), res.getString(R.string.short_second)));
			downloadTextView.setVisibility(View.VISIBLE);
			downloadTextView.setText(String.format("%s %s/%s", res.getString(R.string.arrow_down),
					Formatter.formatShortFileSize(main, torrentStatus.getDownloadSpeed()), res.getString(R.string.short_second)));
			errorTextView.setVisibility(View.INVISIBLE);
			errorTextView.setVisibility(View.INVISIBLE);
		} else {
			estimateTextView.setVisibility(View.INVISIBLE);
			uploadTextView.setVisibility(View.INVISIBLE);
			downloadTextView.setVisibility(View.INVISIBLE);
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(localizeError(main, torrentStatus.getErrorType()));
		}
	}

	/**
	 * NO_RIGHTS and NO_SPACE get their own strings; every other error type falls back to the
	 * unknown-error string.
	 */
	private static String localizeError(Main main, ErrorType errorType) {
		String errorString = null;
		switch (errorType) {
		case NO_RIGHTS:
			errorString = main.getResources().getString(R.string.error_type_no_rights);
			break;
		case NO_SPACE:
			errorString = main.getResources().getString(R.string.error_type_no_space);
			break;
		default:
			errorString = main.getResources().getString(R.string.error_type_unknown);
		}
		return errorString;
	}

	/**
	 * NONE, STARTING and STOPPED all show as paused.
	 */
	private static String localizeStatus(Main main, EngineStatus status) {
		String statusString = null;
		switch (status) {
		case NONE:
			statusString = main.getResources().getString(R.string.status_paused);
			break;
		case INIT_PIECES:
			statusString = main.getResources().getString(R.string.status_verifying);
			break;
		case STARTING:
			statusString = main.getResources().getString(R.string.status_paused);
			break;
		case DOWNLOADING:
			statusString = main.getResources().getString(R.string.status_downloading);
			break;
		case DOWNLOADING_METADATA:
			statusString = main.getResources().getString(R.string.status_downloading_metadata);
			break;
		case SUSPENDED:
			statusString = main.getResources().getString(R.string.status_suspended);
			break;
		case SEEDING:
			statusString = main.getResources().getString(R.string.status_seeding);
			break;
		case STOPPED:
			statusString = main.getResources().getString(R.string.status_paused);
			break;
		case ERROR:
			statusString = main.getResources().getString(R.string.status_error);
			break;
		}
		return statusString;
	}

	@Override
	public int getCount() {
		return torrentStatuses.size();
	}

	@Override
	public TorrentStatus getItem(int position) {
		return torrentStatuses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Each bind rebuilds the click listener, because a reused row must act on its new torrent's
	 * info hash and on the service current at bind time.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Without a bound service the row is still drawn; its buttons do nothing until a redraw
		// after binding.
		final TorrentService service = main.getService();
		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = LayoutInflater.from(main);
			v = vi.inflate(R.layout.torrent_item, parent, false);
		}

		TorrentStatus torrentStatus = torrentStatuses.get(position);
		final String infoHash = torrentStatus.getInfoHash();

		ImageView imageView = (ImageView) v.findViewById(R.id.torrentItemIcon);
		// Active torrents get a pause button and the others a play button, so a click toggles the
		// state shown.
		if (EngineStatus.ACTIVE_STATUSES.contains(torrentStatus.getStatus())) {
			imageView.setImageResource(R.drawable.ic_pause_white_36dp);
			// The white icon is multiplied by the theme's secondary text color to tint it.
			imageView.getDrawable()
					.setColorFilter(
							Utils.fetchStyleColor(main, android.R.attr.textColorSecondary),
							PorterDuff.Mode.MULTIPLY);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (service != null) {
						service.pauseTorrent(infoHash);
					}
					callbacks.needUpdate();
				}
			});
		} else {
			imageView.setImageResource(R.drawable.ic_play_arrow_white_36dp);
			imageView.getDrawable()
					.setColorFilter(
							Utils.fetchStyleColor(main, android.R.attr.textColorSecondary),
							PorterDuff.Mode.MULTIPLY);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (service != null) {
						service.resumeTorrent(infoHash);
					}
					callbacks.needUpdate();
				}
			});
		}

		// Rows whose info hash is selected use the highlight color; the rest reset to the
		// background, which a reused row needs to clear an old highlight.
		if (selected.contains(infoHash)) {
			int colorAccent = Utils.fetchStyleColor(main, R.attr.colorControlHighlight);
			v.setBackgroundColor(colorAccent);
		} else {
			int colorAccent = Utils.fetchStyleColor(main, R.attr.background);
			v.setBackgroundColor(colorAccent);
		}

		setViewVariables(main, torrentStatus, v);

		return v;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode,
			int position, long id, boolean checked) {
		String infoHash = getItem(position).getInfoHash();
		if (checked) {
			selected.add(infoHash);
		} else {
			selected.remove(infoHash);
		}

		// Redraws the rows so the highlight set in getView matches the new selection.
		notifyDataSetInvalidated();
		// The count is put straight before the resource string with no separator, e.g. 2 and "
		// selected" gives "2 selected".
		mode.setTitle(selected.size() + main.getString(R.string.multichoice_selected_items));
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.multi_selection, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returns false because the menu inflated in onCreateActionMode never changes.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		final TorrentService service = main.getService();
		if (service != null) {
			if (item.getItemId() == R.id.menu_pause_torrent) {
				// Pause the selected torrents
				for (String infoHash : selected) {
					service.pauseTorrent(infoHash);
				}
			} else if (item.getItemId() == R.id.menu_delete_torrent) {
				// Delete the torrent(s)
				RemoveDataDialog dialog = new RemoveDataDialog();
				// The dialog gets a snapshot, because the shared set is cleared right after it is
				// shown.
				dialog.setToRemove(ImmutableSet.copyOf(selected));
				dialog.show(main.getSupportFragmentManager(), "removedata");
			}
		}
		mode.finish();
		selected.clear();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears the selection however the mode ends, including dismissal without an action.
		selected.clear();
	}

	/**
	 * Replaces the list reference only; the view shows it once the list next redraws, which this
	 * method does not trigger.
	 */
	public void setTorrentStatuses(List<TorrentStatus> torrentStatuses) {
		this.torrentStatuses = torrentStatuses;
	}

}
