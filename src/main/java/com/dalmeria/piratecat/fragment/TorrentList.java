/*
 * Shows the torrents of one screen type in a list, refreshes them from the torrent service, and
 * opens a details screen when a row is tapped. The section number passed to newInstance picks both
 * the screen type and the action bar title. Between onResume and onPause the fragment is
 * registered with the hosting Main activity as a Listener. Each notification goes through event(),
 * which swaps the adapter data and rebuilds the action menu with one red warning icon per known
 * suspend cause. The floating button asks for storage permission if needed, then opens the chooser
 * activity.
 */
package com.dalmeria.piratecat.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmeria.cattorrent.common.model.SuspendCause;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.Chooser;
import com.dalmeria.piratecat.model.Listener;
import com.dalmeria.piratecat.model.ScreenType;
import com.dalmeria.piratecat.model.TorrentItemAdapter;
import com.dalmeria.piratecat.service.TorrentService;

import java.util.EnumSet;

import javax.annotation.Nonnull;

/**
 * Fragment showing the list of torrents for one screen type.
 */
public class TorrentList extends Fragment implements Listener, TorrentItemAdapter.TorrentItemAdapterCallbacks {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * WRITE_EXTERNAL_STORAGE permissions request code
     */
    public static final int WRITE_EXTERNAL_STORAGE = 5;
    /**
     * Fragment argument. Needed for torrent filtering
     */
    private static final String ARG_SCREEN_TYPE = "screen_type";
    /**
     * Created in onCreateView; it also handles multi-select mode for the list.
     */
    private TorrentItemAdapter adapter;
    /**
     * Read from the arguments in onCreateView and passed to the service on each refresh to filter
     * the torrents.
     */
    private ScreenType screenType;
    /**
     * The hosting activity, cast in onCreate; it supplies the service and stores the listeners.
     */
    private Main main;
    /**
     * Stays null until onCreateOptionsMenu runs, so event() skips the menu refresh before then.
     */
    private Menu menu;

    public TorrentList() {

    }

    /**
     * Returns a new instance of this TorrentList.
     *
     * @param sectionNumber current tab
     * @return current instance of TorrentList
     */
    public static TorrentList newInstance(int sectionNumber) {
        // Stores the section number for the title lookup and the matching ScreenType for
        // filtering, so both survive when the fragment is recreated.
        TorrentList fragment = new TorrentList();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putSerializable(ARG_SCREEN_TYPE, ScreenType.getScreenType(sectionNumber));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        main = (Main) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.torrentListView);
        screenType = (ScreenType) getArguments().getSerializable(ARG_SCREEN_TYPE);
        // Passing this as the callback lets the adapter report back through
        // TorrentItemAdapterCallbacks.
        adapter = new TorrentItemAdapter((Main) getActivity(), this);
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(R.id.emptyListImage));
        // With modal multiple choice, a long press starts an action mode that the adapter controls
        // through the listener set on the next line.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The info hash is the only value handed to the details screen.
                String clickedTorrentHash = adapter.getItem(position).getInfoHash();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment currentFragment = TorrentDetails.newInstance(clickedTorrentHash);
                // The four animations are enter, exit, pop-enter and pop-exit. Adding the
                // transaction to the back stack lets Back pop the details fragment and bring this
                // list back.
                fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                        R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.container, currentFragment, "details")
                        .addToBackStack("Details")
                        .commit();
            }
        });

        //open torrent button
        FloatingActionButton fap = (FloatingActionButton) rootView.findViewById(R.id.fap);
        fap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If permission is missing, the request goes through the activity with request
                // code WRITE_EXTERNAL_STORAGE (5), so the answer reaches the activity's permission
                // callback and the chooser does not open on this click.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE);
                } else {
                    showChooser();
                }
            }
        });
        return rootView;
    }

    private void initActionBarTitle() {
        String title;
        // The section number is compared with menu item ids, so newInstance must get one of these
        // ids; any other value gives the "unknown" title.
        switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
            case R.id.menu_item_all:
                title = getString(R.string.menu_all);
                break;
            case R.id.menu_item_downloading:
                title = getString(R.string.menu_downloading);
                break;
            case R.id.menu_item_seeding:
                title = getString(R.string.menu_seeding);
                break;
            case R.id.menu_item_done:
                title = getString(R.string.menu_done);
                break;
            case R.id.menu_item_active:
                title = getString(R.string.menu_active);
                break;
            case R.id.menu_item_inactive:
                title = getString(R.string.menu_inactive);
                break;
            default:
                title = getString(R.string.unknown);

        }
        getActivity().setTitle(title);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here stops service updates from reaching a fragment that is not in the
        // foreground.
        main.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is filled right away instead of waiting for the first service notification.
        event();
        main.addListener(this);
        initActionBarTitle();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        final TorrentService service = main.getService();
        // The service can still be null when the menu is built; in that case the warnings first
        // appear on the next event().
        if (service != null) {
            fillMenuWithAlerts(service);
        }
    }

    /**
     * Show directory/torrent chooser Activity
     */
    private void showChooser() {
        Intent intent = new Intent(main, Chooser.class);
        intent.putExtra("save", false);
        // The activity's startActivityForResult is used, so the chooser's result is delivered to
        // Main, not to this fragment.
        main.startActivityForResult(intent, 6384);
    }

    @Override
    public void event() {
        // If the service is null, nothing is refreshed.
        final TorrentService service = main.getService();
        if (service != null) {
            // The data is swapped and notifyDataSetChanged called on the UI thread; this method may
            // be called from a service callback thread.
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The statuses are fetched inside the UI-thread runnable, so the list reflects
                    // the service state when the runnable runs.
                    adapter.setTorrentStatuses(service.getSpecificTorrentStatus(screenType));
                    adapter.notifyDataSetChanged();
                }
            });
            //refreshing action items
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (menu != null) {
                        fillMenuWithAlerts(service);
                    }
                }
            });
        }
    }

    /**
     * Fill action menu with warnings like "No WiFi".
     * If condition is matched, icon is added to menu.
     *
     * @param service Torrent service that can get information about Android state
     */
    private void fillMenuWithAlerts(@Nonnull TorrentService service) {
        // getResources and getString need an attached fragment, and posted runnables can run after
        // detach, so the whole rebuild is skipped then.
        if (isAdded()) {
            final EnumSet<SuspendCause> suspendedCauses = service.getSuspendedCauses();
            // Each call clears the menu and adds the items again, so repeated refreshes do not
            // pile up duplicate warnings.
            menu.clear();
            Drawable warningIcon;
            String warningMessage;

            for (final SuspendCause suspendCause : suspendedCauses) {
                warningIcon = null;
                warningMessage = "";
                // Only NO_WIFI and NO_CHARGER have an icon; any other cause leaves warningIcon
                // null and adds no menu item.
                switch (suspendCause) {
                    case NO_WIFI:
                        warningIcon = getResources().getDrawable(R.drawable.ic_signal_wifi_off_white_24dp);
                        warningMessage = getString(R.string.no_wifi);
                        break;
                    case NO_CHARGER:
                        warningIcon = getResources().getDrawable(R.drawable.ic_flash_off_white_24dp);
                        warningMessage = getString(R.string.no_charger);
                        break;
                }

                if (warningIcon != null) {
                    DrawableCompat.setTint(DrawableCompat.wrap(warningIcon), Color.RED);
                    // The menu item title is the enum constant's name.
                    MenuItem warning = menu.add(suspendCause.toString());
                    warning.setIcon(warningIcon);
                    // A final copy is needed because the anonymous listener cannot capture
                    // warningMessage, which is reassigned on each loop pass.
                    final String s = warningMessage;
                    warning.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Toast.makeText(TorrentList.this.main, s, Toast.LENGTH_LONG).show();
                            // Returning false lets normal menu handling, such as
                            // onOptionsItemSelected, still run for the item.
                            return false;
                        }
                    });
                    warning.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
    }

    @Override
    public void needUpdate() {
        // Service-driven update requests take the same path as listener events.
        event();
    }
}
