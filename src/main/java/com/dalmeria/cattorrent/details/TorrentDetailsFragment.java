/*
 * Shows the header of a torrent's details screen (name, progress, status, peers, speeds, and ETA
 * or error) with an options menu and four tabs for info, files, peers and trackers. refresh()
 * reads the torrent's statistics and the service conditions from TorrentService, then on the UI
 * thread updates the menu through updateMenu and the views through bindTorrentViews. The info hash
 * and statistics are saved in the bundle, so a recreated fragment can draw at once without the
 * service. Menu actions call the service and then refresh. When no statistics are available, the
 * screen pops itself off the back stack.
 */
package com.dalmeria.cattorrent.details;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.crashlytics.android.Crashlytics;
import com.dalmeria.cattorrent.dialogs.RemoveTorrentDialog;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.model.Condition;
import com.dalmeria.cattorrent.model.StorageError;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.Refreshable;
import com.dalmeria.piratecat.service.TorrentService;

import java.util.EnumSet;
import java.util.Locale;

public class TorrentDetailsFragment extends Fragment implements Refreshable {

    /**
     * Taken from the arguments or from the saved bundle in onCreateView, and passed to every tab.
     */
    private String infoHash;
    private Main main;
    /**
     * The last statistics read from the service or restored from the bundle. A null value makes
     * bindTorrentViews pop the screen.
     */
    private TorrentStatistics torrent;
    private View rootView;
    /**
     * Set in onCreateOptionsMenu. Until then refreshAll skips updateMenu.
     */
    private Menu menu;
    private EnumSet<Condition> suspendedCauses;

    public static final String packageName = App.getInstance().getPackageName();

    /**
     * The info tab uses torrentStatusKey in its own bundle, and the files tab uses
     * torrentFilesPathKey.
     */
    public static final String torrentStatusKey = packageName + ".torrentStatus";
    public static final String suspendedCausesKey = packageName + ".suspendedCauses";
    public static final String torrentPeersStatusKey = packageName + ".torrentPeersStatus";
    public static final String torrentFilesStatusKey = packageName + ".torrentFilesStatus";
    public static final String torrentFilesPathKey = packageName + ".torrentFilesPath";
    public static final String torrentTrackersStatusKey = packageName + "torrentTrackersStatus";

    /**
     * Retrieve human readable text for torrent state
     * @param main Main activity
     * @param status Torrent state
     * @return String containing torrent state
     */
    public static String getStatusText(Main main, TorrentState status) {
        // NONE, STARTING and STOPPED all read as paused. A state not listed gives null, which
        // String.format in bindTorrentViews prints as null.
        switch (status) {
            case NONE:
                return main.getResources().getString(R.string.status_paused);
            case INIT_PIECES:
                return main.getResources().getString(R.string.status_verifying);
            case STARTING:
                return main.getResources().getString(R.string.status_paused);

            case DOWNLOADING:
                return main.getResources().getString(R.string.status_downloading);

            case DOWNLOADING_METADATA:
                return main.getResources().getString(R.string.status_downloading_metadata);
            case MOVING:
                return main.getString(R.string.status_moving);

            case SUSPENDED:
                return main.getResources().getString(R.string.status_suspended);

            case SEEDING:
                return main.getResources().getString(R.string.status_seeding);

            case STOPPED:
                return main.getResources().getString(R.string.status_paused);

            case ERROR:
                return main.getResources().getString(R.string.status_error);

            case QUEUED:
                return main.getString(R.string.status_queued);
            default:
                return null;
        }
    }

    /**
     * Retrieve a human readable text for torrent error
     * @param main Activity
     * @param error Torrent error
     * @return String, containing human readable text for torrent error
     */
    public static String getErrorText(Main main, StorageError error) {
        // A null error and any value not listed both map to the unknown-error text.
        if (error != null) {
            switch (error) {
                case NO_RIGHTS:
                    return main.getResources().getString(R.string.error_type_no_rights);
                case NO_SPACE:
                    return main.getResources().getString(R.string.error_type_no_space);
                case FILE_TOO_LARGE:
                    return main.getResources().getString(R.string.error_file_too_large);
                default:
                    return main.getResources().getString(R.string.error_type_unknown);
            }
        } else {
            return main.getResources().getString(R.string.error_type_unknown);
        }
    }

    /**
     * Needs menu to be set; refreshAll checks that before calling.
     */
    private void updateMenu() {
        MenuItem startTorrentItem = menu.findItem(R.id.menu_start_torrent);
        MenuItem forceStartTorrentItem = menu.findItem(R.id.menu_force_start_torrent);
        MenuItem pauseTorrentItem = menu.findItem(R.id.menu_pause_torrent);
        MenuItem recheckTorrentItem = menu.findItem(R.id.menu_recheck_torrent);

        // Without statistics, all four torrent actions are hidden.
        if (torrent == null) {
            startTorrentItem.setVisible(false);
            forceStartTorrentItem.setVisible(false);
            pauseTorrentItem.setVisible(false);
            recheckTorrentItem.setVisible(false);
        } else {
            // A torrent in an active state can be paused. Recheck is offered unless only the
            // metadata is being downloaded.
            if (TorrentState.activeStates.contains(torrent.getStatus())) {
                startTorrentItem.setVisible(false);
                forceStartTorrentItem.setVisible(false);
                pauseTorrentItem.setVisible(true);

                if(!torrent.getStatus().equals(TorrentState.DOWNLOADING_METADATA)) {
                    recheckTorrentItem.setVisible(true);
                } else {
                    recheckTorrentItem.setVisible(false);
                }
            } else if (TorrentState.QUEUED.equals(torrent.getStatus())) {
                // A queued torrent can be force-started or rechecked, but not started normally or
                // paused.
                startTorrentItem.setVisible(false);
                forceStartTorrentItem.setVisible(true);
                pauseTorrentItem.setVisible(false);
                recheckTorrentItem.setVisible(true);
            } else if (TorrentState.MOVING.equals(torrent.getStatus()) || TorrentState.INIT_PIECES.equals(torrent.getStatus())) {
                // While the data is moving or pieces are being verified, all four actions are
                // hidden.
                startTorrentItem.setVisible(false);
                forceStartTorrentItem.setVisible(false);
                pauseTorrentItem.setVisible(false);
                recheckTorrentItem.setVisible(false);
            } else {
                // Every remaining state offers start and recheck only.
                startTorrentItem.setVisible(true);
                forceStartTorrentItem.setVisible(false);
                pauseTorrentItem.setVisible(false);
                recheckTorrentItem.setVisible(true);
            }
        }
    }

    private void refreshAll() {
        // This runs as a posted task after refresh(), so it is skipped once the fragment is no
        // longer added.
        if (isAdded()) {
            // update menu
            if (menu != null) {
                updateMenu();
            }

            bindTorrentViews(rootView);
        }
    }

    private void refreshDetails() {
        // Like refreshAll, but leaves the menu alone. It is used when restoring from the bundle,
        // before the menu exists.
        if (isAdded()) {
            bindTorrentViews(rootView);
        }
    }

    public static TorrentDetailsFragment newInstance(String infoHash) {
        TorrentDetailsFragment fragment = new TorrentDetailsFragment();
        Bundle args = new Bundle();
        args.putString("INFO_HASH", infoHash);
        fragment.setArguments(args);

        return fragment;
    }

    private void bindTorrentViews(View view) {
        if (torrent == null) {
            try {
                // With no statistics there is nothing to show, so the details screen leaves by
                // popping the back stack. If the fragment manager throws IllegalStateException,
                // the exception is only logged.
                main.getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException exception) {
                Log.i("UI", "BUG", exception);
                Crashlytics.logException(exception);
            }
        } else {
            TextView textName = view.findViewById(R.id.torrentItemName);
            // the name may still be null while metadata is being downloaded
            if (torrent.getStatus() == TorrentState.DOWNLOADING_METADATA && torrent.getName() == null) {
                textName.setText(main.getResources().getString(R.string.status_downloading_metadata));
            } else {
                textName.setText(torrent.getName());
            }
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            // The percentage is truncated to an int for the bar, so 42.9 shows as 42.
            progressBar.setProgress((int) torrent.getPercentDone());

            TextView textStatus = view.findViewById(R.id.torrentItemStatus);
            TextView textPeers = view.findViewById(R.id.torrentItemPeers);
            TextView textUp = view.findViewById(R.id.torrentItemUpload);
            TextView textDown = view.findViewById(R.id.torrentItemDownload);
            TextView textEstimate = view.findViewById(R.id.torrentItemEstimate);
            TextView textError = view.findViewById(R.id.torrentItemError);
            // Produces a status line such as "Downloading - 42.90%", with two decimals.
            textStatus.setText(String.format("%s - %.2f%%", getStatusText(main, torrent.getStatus()), torrent.getPercentDone()));

            Resources resources = main.getResources();
            // Shows active peers over all peers, for example "Peers: 3 / 25".
            textPeers.setText(String.format("%s: %d / %d",
                    resources.getString(R.string.peers),
                    torrent.getActivePeers(),
                    torrent.getPeers()));

            if (torrent.getStatus() != TorrentState.ERROR) {
                // An ETA appears only while downloading with a positive estimate in seconds. The
                // estimate is turned into a moment that far ahead of now (90 becomes 90000 ms),
                // and DateUtils formats the span relative to the current time.
                if (torrent.getStatus() == TorrentState.DOWNLOADING && torrent.getEta() > 0) {
                    textEstimate.setVisibility(View.VISIBLE);
                    CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(
                            System.currentTimeMillis() + torrent.getEta() * 1000L,
                            System.currentTimeMillis(),
                            DateUtils.SECOND_IN_MILLIS);
                    textEstimate.setText(String.format("%s %s", main.getString(R.string.eta), timeSpan));
                } else {
                    // INVISIBLE rather than GONE keeps the view's space in the layout.
                    textEstimate.setVisibility(View.INVISIBLE);
                }

                textUp.setVisibility(View.VISIBLE);
                // Each speed is formatted as a short size followed by the per-second label, such
                // as 1.2 MB/s.
                textUp.setText(String.format("%s %s/%s",
                        resources.getString(R.string.arrow_up),
                        Formatter.formatShortFileSize(main, torrent.getUploadSpeed()),
                        resources.getString(R.string.short_second)));

                textDown.setVisibility(View.VISIBLE);
                textDown.setText(String.format("%s %s/%s",
                        resources.getString(R.string.arrow_down),
                        Formatter.formatShortFileSize(main, torrent.getDownloadSpeed()),
                        resources.getString(R.string.short_second)));

                textError.setVisibility(View.INVISIBLE);
                textError.setVisibility(View.INVISIBLE);
            } else {
                // In the error state, the ETA and both speeds are hidden and the text from
                // getErrorText is shown instead.
                textEstimate.setVisibility(View.INVISIBLE);

                textUp.setVisibility(View.INVISIBLE);
                textDown.setVisibility(View.INVISIBLE);

                textError.setVisibility(View.VISIBLE);
                textError.setText(getErrorText(main, torrent.getErrorType()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_torrent_details, container, false);
        // main is assigned here, before refresh() or refreshDetails use it.
        main = (Main) getActivity();

        DetailsPagerAdapter detailsPagerAdapter = new DetailsPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(detailsPagerAdapter);

        // A restore needs both the hash and the statistics. The saved statistics are drawn at
        // once, because runOnUiThread runs immediately on the main thread, and the service is not
        // queried.
        if (savedInstanceState != null && savedInstanceState.containsKey("INFO_HASH") && savedInstanceState.containsKey(torrentStatusKey)) {
            infoHash = savedInstanceState.getString("INFO_HASH");
            torrent = (TorrentStatistics) savedInstanceState.getSerializable(torrentStatusKey);
            suspendedCauses = (EnumSet<Condition>) savedInstanceState.getSerializable(suspendedCausesKey);
            main.runOnUiThread(this::refreshDetails);
        } else {
            // On first creation, the hash comes from the arguments of newInstance and the service
            // is queried.
            infoHash = getArguments().getString("INFO_HASH");
            refresh();
        }

        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        // The tab titles come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would never be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so that later refreshes can change item visibility.
        this.menu = menu;
        inflater.inflate(R.menu.menu_details, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        TorrentService torrentService = main.getTorrentService();

        // With no bound service, the item is not consumed.
        if (torrentService == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_start_torrent:
                // Start and force start call the same setTorrentActive method and differ only in
                // its boolean argument. Each service action is followed by refresh(), so the menu
                // and views are redrawn from fresh statistics.
                torrentService.setTorrentActive(infoHash, false);
                refresh();
                break;
            case R.id.menu_force_start_torrent:
                torrentService.setTorrentActive(infoHash, true);
                refresh();
                break;
            case R.id.menu_pause_torrent:
                torrentService.stopTorrent(infoHash);
                refresh();
                break;
            case R.id.menu_recheck_torrent:
                torrentService.verifyTorrent(infoHash);
                refresh();
                break;
            case R.id.menu_delete_torrent:
                // Removal is handed to a dialog for this single hash, with no refresh here.
                RemoveTorrentDialog.newInstance(new String[]{infoHash}).show(main.getSupportFragmentManager(), "removedata");
                break;

            default:
                // Items not listed go to the default handler, and its result is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void refresh() {
        // Does nothing while the service is not bound. Otherwise the statistics are read on the
        // calling thread and the views are updated on the UI thread.
        TorrentService torrentService = main.getTorrentService();

        if (torrentService != null) {
            torrent = torrentService.getTorrentInfo(infoHash);
            suspendedCauses = torrentService.getConditions();
            main.runOnUiThread(this::refreshAll);
        }
    }

    /**
     * Supplies the four tabs: positions 0 to 3 map to info, files, peers and trackers. getCount
     * must stay equal to the cases handled in getItem and getPageTitle.
     */
    private class DetailsPagerAdapter extends FragmentPagerAdapter {

        DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return TorrentDetailsInfoFragment.newInstance(infoHash);
                case 1:
                    return TorrentDetailsFilesFragment.newInstance(infoHash);
                case 2:
                    return PeersFragment.newInstance(infoHash);
                case 3:
                    return TrackersFragment.newInstance(infoHash);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale.
            Locale locale = Locale.getDefault();

            switch (position) {
                case 0:
                    return getString(R.string.details_title_info).toUpperCase(locale);
                case 1:
                    return getString(R.string.files).toUpperCase(locale);
                case 2:
                    return getString(R.string.peers).toUpperCase(locale);
                case 3:
                    return getString(R.string.trackers).toUpperCase(locale);
                default:
                    return main.getString(R.string.unknown);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INFO_HASH", infoHash);
        // The statistics are stored even when they are null.
        outState.putSerializable(torrentStatusKey, torrent);
        outState.putSerializable(suspendedCausesKey, suspendedCauses);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for refresh() calls while the fragment is resumed; onPause removes the
        // registration again.
        main.addRefreshable(this);
        main.setScreenName("details");
        main.setTitle(R.string.details);
    }

    @Override
    public void onPause() {
        super.onPause();

        main.removeRefreshable(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        App.getInstance().trackFragment(this);
    }
}
