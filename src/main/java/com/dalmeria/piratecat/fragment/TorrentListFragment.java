/*
 * Shows the torrents that match one filter in a RecyclerView and keeps that list in step with the
 * torrent service owned by the host Main activity. onResume registers the fragment as a
 * Refreshable, and each refresh pulls statistics for this screen's filter and merges them into the
 * ItemList on the UI thread. Users can swipe right to remove a torrent, long-press to enter
 * multi-select deletion, drag rows to reorder them in the service, and use a floating menu to add
 * torrents by file, magnet link or search. Warning icons in the options menu are shown or hidden
 * from service conditions and shared preferences, and each one opens a dialog that can switch its
 * mode off.
 */
package com.dalmeria.piratecat.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.dalmeria.cattorrent.adapter.ItemHelper;
import com.dalmeria.cattorrent.adapter.ItemViewInfo;
import com.dalmeria.cattorrent.analytics.Analytics;
import com.dalmeria.cattorrent.analytics.AnalyticsEvent;
import com.dalmeria.cattorrent.model.Condition;
import com.dalmeria.cattorrent.details.TorrentDetailsFragment;
import com.dalmeria.cattorrent.dialogs.RemoveTorrentDialog;
import com.dalmeria.cattorrent.drag.TouchHelper;
import com.dalmeria.cattorrent.items.ItemList;
import com.dalmeria.cattorrent.multiselect.MultiSelect;
import com.dalmeria.cattorrent.select.SelectionExtension;
import com.dalmeria.cattorrent.selection.SelectionMode;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.swipe.SwipeActionCallback;
import com.dalmeria.cattorrent.swipe.SwipeActionTouchCallback;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.cattorrent.drag.ItemMover;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.AddTorrentDialog;
import com.dalmeria.piratecat.activities.Chooser;
import com.dalmeria.piratecat.model.Refreshable;
import com.dalmeria.piratecat.model.TorrentFilter;
import com.dalmeria.piratecat.model.TorrentItem;
import com.dalmeria.piratecat.service.TorrentService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class TorrentListFragment extends Fragment implements TouchHelper, SwipeActionCallback.OnSwipeListener, Refreshable {
    /**
     * Read once when the class loads; used only as a prefix so the saved-state key cannot clash
     * with keys from other components.
     */
    public static final String packageName = App.getInstance().getPackageName();
    /**
     * Bundle key under which onSaveInstanceState stores the list of TorrentStatistics that
     * onCreateView reads back after recreation.
     */
    public static final String STATUSES_BUNDLE_KEY = packageName + ".torrentStatuses";

    /**
     * Filter derived from the menu id in newInstance; refresh passes it to the service to choose
     * which torrents this screen lists.
     */
    private TorrentFilter screenType;

    /**
     * Host activity, cast in onCreate; it supplies the torrent service, the fragment manager and
     * the context for item creation, colors and formatting.
     */
    private Main mainActivity;
    /**
     * Backing list for the adapter; updateTorrentList, the swipe removal listener and the
     * multi-select removal listener all change it.
     */
    private ItemList<TorrentItem> torrentList;
    private ItemHelper<TorrentItem> torrentAdapter;
    /**
     * Set in onCreateOptionsMenu and null before that, which is why updateMenuItemsIfReady checks
     * it before touching menu items.
     */
    private Menu optionsMenu;

    private MultiSelect multiSelect;

    /**
     * Stores the raw menu id, which updateTitle uses, and the filter derived from it in the
     * arguments bundle, so both survive recreation of the fragment.
     */
    public static TorrentListFragment newInstance(int sectionNumber) {
        TorrentListFragment fragment = new TorrentListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putSerializable("screen_type", TorrentFilter.fromMenuId(sectionNumber));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        RecyclerView mRecyclerView = rootView.findViewById(R.id.torrentListView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(), LinearLayoutManager.VERTICAL));
        // Read from the arguments on every view creation, so a recreated fragment keeps the same
        // filter without extra saved state.
        screenType = (TorrentFilter) getArguments().getSerializable("screen_type");
        torrentList = new ItemList<>();
        // A restored list lets the screen show the last known torrents at once, before the first
        // refresh from the service has arrived.
        if (savedInstanceState != null) {
            //Getting our torrent list from save state.
            if (savedInstanceState.containsKey(STATUSES_BUNDLE_KEY)) {
                // The stored value is the ArrayList built in onSaveInstanceState, so this
                // unchecked cast matches what was written.
                List<TorrentStatistics> statistics = (List<TorrentStatistics>) savedInstanceState.getSerializable(STATUSES_BUNDLE_KEY);
                if (statistics != null) {
                    for (TorrentStatistics stat : statistics) {
                        torrentList.add(new TorrentItem(stat, mainActivity));
                    }
                }
            }
        }
        // The adapter wraps torrentList, so later changes to the list go through it; selection is
        // enabled, and a long click is what starts selecting.
        torrentAdapter = ItemHelper.create(torrentList);
        torrentAdapter.setSelectable(true);
        torrentAdapter.setMultiSelect(true);
        torrentAdapter.setSelectOnLongClick(true);

        // The pre-click hook passes each tap to multiSelect first, and isItemChecked turns a null
        // answer into false.
        torrentAdapter.setOnPreClickListener((touchviewHolder, itemViewInfo, model, position) -> isItemChecked(touchviewHolder, itemViewInfo, model, position));

        // A plain tap opens the details screen; openDetails itself refuses while multi-select is
        // active.
        torrentAdapter.setOnClickListener((touchviewHolder, itemViewInfo, model, position) -> openDetails(touchviewHolder, itemViewInfo, model, position));

        torrentAdapter.setOnLongClickListener((touchviewHolder, itemViewInfo, model, position) -> startActionMode(touchviewHolder, itemViewInfo, model, position));
        // Ties the adapter to the contextual menu for multi-select; ActionModeCallback handles the
        // items of that menu.
        multiSelect = new MultiSelect<>(torrentAdapter, R.menu.menu_multiselect_torrent, new ActionModeCallback());

        mRecyclerView.setAdapter(torrentAdapter);
        // Only right swipes are enabled; the row shows a dark red background with a delete icon,
        // and this fragment serves as both the touch helper and the swipe listener, so onSwiped
        // and onItemMove get the events.
        final SwipeActionTouchCallback callback = new SwipeActionTouchCallback(this, this, null, ItemTouchHelper.RIGHT)
                .setSwipeRightColor(ContextCompat.getColor(mainActivity, R.color.md_red_900))
                .setSwipeRightIcon(ContextCompat.getDrawable(mainActivity, R.drawable.ic_delete));
        new ItemTouchHelper(callback).attachToRecyclerView(mRecyclerView);

        // Init FAB
        initFabMenu(rootView);

        return rootView;
    }

    /**
     * Returns true, consuming the long click, only when multiSelect hands back a non-null result
     * for this position.
     */
    private boolean startActionMode(View v, ItemViewInfo itemViewInfo, TorrentItem obj,
                                    int position) {
        return multiSelect.onLongClick((AppCompatActivity) getActivity(), position) != null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, and the warning icons would
        // never appear.
        setHasOptionsMenu(true);
        // Assumes the host is always Main; any other activity would throw a ClassCastException
        // here.
        mainActivity = (Main) getActivity();
    }

    /**
     * Inflates the warning menu and tints the icons: red (alpha 255, red 192) for the Wi-Fi,
     * charger and battery conditions and gray for the informative ones. Each click opens the
     * matching dialog and returns false. The doze item keeps its icon as inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
        inflater.inflate(R.menu.menu_notifications, menu);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_signal_wifi_off_white_24dp);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, Color.argb(255, 192, 0, 0));
        Drawable noChargerDrawable = getResources().getDrawable(R.drawable.ic_flash_off_white_24dp);
        noChargerDrawable = DrawableCompat.wrap(noChargerDrawable);
        DrawableCompat.setTint(noChargerDrawable, Color.argb(255, 192, 0, 0));
        Drawable batteryAlertDrawable = getResources().getDrawable(R.drawable.ic_battery_alert_white_24dp);
        batteryAlertDrawable = DrawableCompat.wrap(batteryAlertDrawable);
        DrawableCompat.setTint(batteryAlertDrawable, Color.argb(255, 192, 0, 0));
        Drawable exitOnDoneDrawable = getResources().getDrawable(R.drawable.ic_exit_to_app_white_36dp);
        exitOnDoneDrawable = DrawableCompat.wrap(exitOnDoneDrawable);
        DrawableCompat.setTint(exitOnDoneDrawable, Color.GRAY);
        Drawable speedometerDrawable = getResources().getDrawable(R.drawable.ic_speedometer_white_36dp);
        speedometerDrawable = DrawableCompat.wrap(speedometerDrawable);
        DrawableCompat.setTint(speedometerDrawable, Color.GRAY);
        Drawable unsafeDrawable = getResources().getDrawable(R.drawable.ic_warning_white_36dp);
        unsafeDrawable = DrawableCompat.wrap(unsafeDrawable);
        DrawableCompat.setTint(unsafeDrawable, Color.GRAY);
        MenuItem speedLimitsItem = menu.findItem(R.id.notifications_menu_speed_limit);
        speedLimitsItem.setIcon(speedometerDrawable);
        speedLimitsItem.setOnMenuItemClickListener(item -> showSpeedLimitsDialog(item));
        MenuItem exitOnDone = menu.findItem(R.id.notifications_menu_exit_on_done);
        exitOnDone.setIcon(exitOnDoneDrawable);
        exitOnDone.setOnMenuItemClickListener(item -> showExitDialog(item));
        MenuItem noWifiItem = menu.findItem(R.id.notifications_menu_no_wifi);
        noWifiItem.setIcon(drawable);
        noWifiItem.setOnMenuItemClickListener(item -> showWifiDialog(item));
        MenuItem noChargerItem = menu.findItem(R.id.notifications_menu_no_charger);
        noChargerItem.setIcon(noChargerDrawable);
        noChargerItem.setOnMenuItemClickListener(item -> showPluggedDialog(item));
        MenuItem batteryAlertItem = menu.findItem(R.id.notifications_menu_battery_low);
        batteryAlertItem.setIcon(batteryAlertDrawable);
        batteryAlertItem.setOnMenuItemClickListener(item -> showBatteryLowDialog(item));
        MenuItem noDozeItem = menu.findItem(R.id.notifications_menu_doze_warning);
        noDozeItem.setOnMenuItemClickListener(item -> showDozeWarning(item));

        // The service can still be unbound here; the items then keep their inflated visibility
        // until a refresh calls updateMenuItemsIfReady.
        TorrentService service = mainActivity.getTorrentService();
        if (service != null) {
            updateMenuItems(service);
        }
    }

    private void initFabMenu(View rootView) {
        final FloatingActionMenu fam = rootView.findViewById(R.id.fap_menu_main);
        // Touching anywhere outside the floating menu closes it.
        fam.setClosedOnTouchOutside(true);
        final FloatingActionButton addTorrentButton = rootView.findViewById(R.id.fap_menu_file);
        addTorrentButton.setOnClickListener(v -> chooseTorrentFile(fam, v));
        final FloatingActionButton addMagnetButton = rootView.findViewById(R.id.fap_menu_magnet);
        addMagnetButton.setOnClickListener(v -> showMagnetDialog(fam, v));
        final FloatingActionButton addSearchButton = rootView.findViewById(R.id.fap_menu_search);
        addSearchButton.setOnClickListener(v -> showSearch(v));
    }

    /**
     * Replaces the list with the search screen and adds it to the back stack, so Back returns to
     * this list with the reverse animation.
     */
    private void showSearch(View v) {
        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
        SearchFragment searchFragment = SearchFragment.newInstance();
        try {
            transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                    R.anim.pull_in_left, R.anim.push_out_right)
                    .replace(R.id.container, searchFragment, "search")
                    .addToBackStack("Search")
                    .commit();
        } catch (IllegalStateException e) {
            //Can be cause by button pressed after onSave
            Crashlytics.logException(e);
        }
    }

    /**
     * Closes the menu at once without animation, then opens the chooser only if storage permission
     * is already granted. Otherwise it only requests the permission, and the answer goes to the
     * activity under Main's request code.
     */
    private void chooseTorrentFile(FloatingActionMenu fam, View v) {
        fam.close(false);

        if(ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Main.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            openFileChooser();
        }

    }

    /**
     * Started from the activity rather than the fragment, so the chosen file arrives in Main's
     * onActivityResult under the given request code; "save" false asks the chooser to open a file.
     */
    private void openFileChooser() {
        Intent openFolderIntent = new Intent(mainActivity, Chooser.class);
        openFolderIntent.putExtra("save", false);
        mainActivity.startActivityForResult(openFolderIntent, Main.CHOOSE_TORRENT_FILE_REQUEST_CODE);
    }

    private void showMagnetDialog(FloatingActionMenu fam, View v) {
        fam.close(false);
        Context context = getContext();
        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with a null parent because the dialog supplies the container when setView is
        // applied.
        final View linkDialog = factory.inflate(R.layout.dialog_add_magnet, null);

        final AlertDialog.Builder addLinkDialog = ThemeUtils.createAlertBuilder(context)
                .setTitle("Open Magent link")
                .setView(linkDialog);
        final EditText linkText = linkDialog.findViewById(R.id.url_text);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Pre-fills the field from the first clipboard item only. A text clip must begin with
        // "magnet:"; a clip with no text is used only if its URI has the scheme "magnet". Anything
        // else leaves the field empty.
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null) {
            ClipData.Item clipboardItem = clip.getItemAt(0);
            if (clipboardItem.getText() == null) {
                Uri uri = clipboardItem.getUri();
                if (uri != null && "magnet".equals(uri.getScheme())) {
                    linkText.setText(uri.toString());
                }
            } else {
                String clipboardText = clipboardItem.getText().toString();
                if(clipboardText.startsWith("magnet:")) {
                    linkText.setText(clipboardText);
                }
            }
        }
        addLinkDialog.setPositiveButton(R.string.ok, (d, w) -> openMagnetLink(linkText, context, d, w));
        addLinkDialog.setNegativeButton(R.string.cancel, (d, w) -> dismissMagnetDialog(d, w));
        final AlertDialog alertDialog = addLinkDialog.create();
        alertDialog.show();
        // The window exists and accepts a layout only after show; setting MATCH_PARENT width here
        // stretches the dialog across the screen.
        Window window = alertDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


    }

    private static void dismissMagnetDialog(DialogInterface d, int w) {
        d.cancel();
    }

    /**
     * Strips every carriage return, line feed and space before checking, so "magnet:?xt=a b\n"
     * becomes "magnet:?xt=ab". Input without the "magnet:" prefix is dropped with no message.
     */
    private static void openMagnetLink(EditText linkText, Context context, DialogInterface d, int w) {
        String link = linkText.getText().toString().replaceAll("[\\r\\n ]+", "");
        if (link.startsWith("magnet:")) {
            Intent addTorrentDialog = new Intent(context, AddTorrentDialog.class);
            addTorrentDialog.setData(Uri.parse(link));
            // NEW_TASK lets the start succeed even when the context is not an Activity.
            addTorrentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(addTorrentDialog);
        }
    }

    /**
     * Both info hashes are read before the move, because afterwards the positions point at swapped
     * items. The service then swaps the same two torrents, so its order matches the list;
     * returning true accepts the move.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        String fromItemHash = torrentAdapter.getItem(fromPosition).getTorrent().getInfoHash();
        String toItemHash = torrentAdapter.getItem(toPosition).getTorrent().getInfoHash();
        ItemMover.moveItem(torrentList, fromPosition, toPosition);
        mainActivity.getTorrentService().swapTorrents(fromItemHash, toItemHash);
        return true;
    }

    @Override
    public void onItemDrop(int position, int action) {

    }

    /**
     * Runs from onResume and whenever Main refreshes its registered Refreshables. The UI work is
     * posted with runOnUiThread, so a caller on another thread works too; with no service bound,
     * nothing happens.
     */
    @Override
    public void refresh() {
        TorrentService service = mainActivity.getTorrentService();
        if (service != null) {
            List<TorrentStatistics> newTorrents = service.getTorrentsByFilter(screenType);
            // Snapshot of the current items, taken before posting, that updateTorrentList compares
            // position by position with the new statistics.
            List<TorrentItem> old = torrentList.getItems();
            mainActivity.runOnUiThread(() -> updateTorrentList(old, newTorrents));
            mainActivity.runOnUiThread(() -> updateMenuItemsIfReady(service));
        }

    }

    /**
     * A posted refresh can run after the fragment is detached or before the menu exists; both
     * cases are skipped here.
     */
    private void updateMenuItemsIfReady(TorrentService service) {
        if (!isAdded() || optionsMenu == null) {
            return;
        }
        updateMenuItems(service);
    }

    /**
     * If the counts differ, every item is rebuilt. Otherwise items are matched by index, not by
     * hash: a new statistics object is set on the item and that row gets a payload update, and the
     * same object is redrawn only when it reports isChanged. Example: 3 old and 4 new rebuilds
     * all; 3 and 3 with only index 1 replaced updates row 1 alone.
     */
    private void updateTorrentList(List<TorrentItem> old, List<TorrentStatistics> newTorrents) {
        if (old.size() != newTorrents.size()) {
            torrentList.clear();
            for (TorrentStatistics tStatus : newTorrents) {
                torrentList.add(new TorrentItem(tStatus, mainActivity));
            }
        } else {
            for (int i = 0; i < newTorrents.size(); i++) {
                TorrentStatistics newTorrent = newTorrents.get(i);
                TorrentItem oldTorrent = old.get(i);
                if (oldTorrent.getTorrent() != newTorrent) {
                    oldTorrent.setTorrent(newTorrent);
                    torrentList.getAdapter().notifyItemChanged(i, newTorrent);
                } else {
                    if (oldTorrent.getTorrent().isChanged()) {
                        torrentList.getAdapter().notifyItemChanged(i, oldTorrent.getTorrent());
                    }
                }
            }
        }
    }

    /**
     * Marks the item with the swipe type and redraws the row before showing the confirmation
     * dialog. The item and its hash are captured now because the list may change while the dialog
     * is open.
     */
    @Override
    public void onSwiped(int viewHolderPosition, int itemType) {
        TorrentItem item = torrentList.getAdapter().getItem(viewHolderPosition);
        item.setSwipeState(itemType);
        String infoHash = torrentList.getAdapterItem(viewHolderPosition).getTorrent().getInfoHash();
        RemoveTorrentDialog dialog = RemoveTorrentDialog.newInstance(new String[]{infoHash});
        dialog.setListener(new RemoveTorrentDialog.RemoveListener() {

            @Override
            public void onTorrentRemoved() {
                // Looks the item up again because refreshes may have moved or removed it while the
                // dialog was showing.
                int position = torrentList.getPosition(item);
                //Remove only if the position still holds the same torrent
                if (position != -1 && infoHash.equals(torrentList.getAdapterItem(position).getTorrent().getInfoHash())) {
                    torrentList.remove(position);
                }
            }

            @Override
            public void onDialogCancelled() {
                // A swipe state of 0 puts the row back to normal; it is redrawn only if the item
                // is still listed.
                item.setSwipeState(0);
                int position = torrentList.getPosition(item);
                if (position != -1) {
                    torrentList.getAdapter().notifyItemChanged(position);
                }
            }
        });
        // Redraws the swiped row so it is drawn again after the swipe, in line with its new swipe
        // state.
        torrentList.getAdapter().notifyItemChanged(viewHolderPosition);
        dialog.show(mainActivity.getSupportFragmentManager(), "removedata");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies into an ArrayList, which is Serializable; the cast is needed because
        // putSerializable does not accept the List interface type.
        List<TorrentStatistics> stats = new ArrayList<>(torrentList.getItems().size());
        for (TorrentItem item : torrentList.getItems()) {
            stats.add(item.getTorrent());
        }
        outState.putSerializable(STATUSES_BUNDLE_KEY, (Serializable) stats);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets each warning item's visibility from the current state. Speed limits show when either
     * stored limit is nonzero, for example download 500 and upload 0. The Wi-Fi, charger and
     * battery items follow the service conditions, and the doze item shows when the app is
     * battery-optimized and the user has not chosen to ignore the warning. optionsMenu must
     * already be set; both callers make sure it is.
     */
    private void updateMenuItems(TorrentService service) {
        if(!isAdded()) return;
        EnumSet<Condition> conditions = service.getConditions();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        MenuItem speedLimitsItem = optionsMenu.findItem(R.id.notifications_menu_speed_limit);
        if (speedLimitsItem != null) {
            speedLimitsItem.setVisible(sharedPreferences.getInt("download_limit", 0) != 0 ||
                    sharedPreferences.getInt("upload_limit", 0) != 0);
        }
        MenuItem noWifiItem = optionsMenu.findItem(R.id.notifications_menu_no_wifi);
        if (noWifiItem != null) {
            noWifiItem.setVisible(conditions.contains(Condition.NO_WIFI));
        }
        MenuItem noPlugItem = optionsMenu.findItem(R.id.notifications_menu_no_charger);

        if (noPlugItem != null) {
            noPlugItem.setVisible(conditions.contains(Condition.NO_CHARGER));
        }

        MenuItem lowBatteryItem = optionsMenu.findItem(R.id.notifications_menu_battery_low);
        if (lowBatteryItem != null) {
            lowBatteryItem.setVisible(conditions.contains(Condition.BATTERY_LOW));
        }

        MenuItem exitOnDone = optionsMenu.findItem(R.id.notifications_menu_exit_on_done);
        if (exitOnDone != null) {
            exitOnDone.setVisible(service.isExitWhenComplete());
        }
        MenuItem noDozeItem = optionsMenu.findItem(R.id.notifications_menu_doze_warning);
        if (noDozeItem != null) {
            noDozeItem.setVisible(isBatteryOptimized() && !sharedPreferences.getBoolean("dont_show_doze_warning", false));
        }
    }

    /**
     * These dismiss helpers back the OK buttons of the warning dialogs and only close the dialog,
     * leaving every setting unchanged.
     */
    private static void dismissExitDialog(DialogInterface d, int which) {
        d.cancel();
    }

    private static void dismissWifiDialog(DialogInterface dialog, int i) {
        dialog.cancel();
    }

    private static void dismissPluggedDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void dismissBatteryLowDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void dismissLimitsDialog(DialogInterface dialog, int i) {
        dialog.cancel();
    }

    /**
     * Returns false so the menu click is still handled in the normal way.
     */
    private boolean showSpeedLimitsDialog(MenuItem item) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final AlertDialog alertDialog = ThemeUtils.createAlertBuilder(getActivity())
                .setTitle(getString(R.string.current_speed_limits_title))
                .setView(R.layout.dialog_limits)
                .setPositiveButton(android.R.string.ok, (dialog, i) -> dismissLimitsDialog(dialog, i))
                .setNegativeButton(getString(R.string.turn_off_limits), (dialog, i) -> turnOffSpeedLimits(sharedPreferences, dialog, i))
                .create();

        // Stored limits are multiplied by 1024 before formatting, because formatShortFileSize
        // expects bytes; a stored 500 becomes 512000 bytes shown per second.
        final int downLimit = sharedPreferences.getInt("download_limit", 0);
        final int upLimit = sharedPreferences.getInt("upload_limit", 0);

        // The layout passed to setView is inflated only when the dialog is shown, so the limit
        // views can be found only after this call. A limit of zero leaves that row's default text.
        alertDialog.show();
        if (downLimit > 0) {
            TextView limitText = alertDialog.findViewById(R.id.limits_dialog_download);
            Preconditions.checkNotNull(limitText);
            limitText.setText(String.format("%s/%s", Formatter.formatShortFileSize(mainActivity, downLimit * 1024), mainActivity.getString(R.string.short_second)));
        }
        if (upLimit > 0) {
            TextView limitText = alertDialog.findViewById(R.id.limits_dialog_upload);
            Preconditions.checkNotNull(limitText);
            limitText.setText(String.format("%s/%s", Formatter.formatShortFileSize(mainActivity, upLimit * 1024), mainActivity.getString(R.string.short_second)));
        }
        return false;
    }

    /**
     * The "do not exit" button; with no service bound the choice is dropped.
     */
    private void disableExitOnDone(DialogInterface d, int which) {
        TorrentService service = mainActivity.getTorrentService();
        if (service == null) {
            return;
        }
        service.setExitWhenComplete(false);
    }

    private boolean showExitDialog(MenuItem item) {
        final AlertDialog alertDialog = ThemeUtils.createAlertBuilder(getActivity())
                .setTitle(getResources().getString(R.string.exit_when_complete_description))
                .setPositiveButton(android.R.string.ok, (d, which) -> dismissExitDialog(d, which))
                .setNegativeButton(getString(R.string.do_not_exit), (d, which) -> disableExitOnDone(d, which))
                .create();

        alertDialog.show();
        return false;
    }

    /**
     * Zeroing the preferences hides the speed-limit icon on the next updateMenuItems, and the
     * intent tells the running service to apply zero limits at once.
     */
    private void turnOffSpeedLimits(SharedPreferences sharedPreferences, DialogInterface d, int i) {
        SharedPreferences.Editor settings = sharedPreferences.edit();
        settings.putInt("download_limit", 0);
        settings.putInt("upload_limit", 0);
        settings.apply();
        final Intent updateSpeedLimitsIntent = new Intent(getContext(), TorrentService.class);
        updateSpeedLimitsIntent.setAction("com.dalmeria.piratecat.service.updateSpeedLimits");
        updateSpeedLimitsIntent.putExtra("download_limit", 0);
        updateSpeedLimitsIntent.putExtra("upload_limit", 0);
        getActivity().startService(updateSpeedLimitsIntent);
    }

    /**
     * With no service bound, this returns before writing the preference, so Wi-Fi-only mode stays
     * on.
     */
    private void disableWifiOnly(DialogInterface d, int which) {
        final TorrentService service = mainActivity.getTorrentService();
        if (service == null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("wifi_only", false);
        editor.apply();
        // The preference is written before applyConditions, so the service reads the new value.
        service.applyConditions();

    }

    private boolean showWifiDialog(MenuItem item) {
        final AlertDialog alertDialog = ThemeUtils.createAlertBuilder(getActivity())
                .setTitle(getResources().getString(R.string.wifi_only_title))
                .setMessage(getResources().getString(R.string.no_wifi))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissWifiDialog(dialog, which))
                .setNegativeButton(getString(R.string.disable_mode), (dialog, which) -> disableWifiOnly(dialog, which))
                .create();
        alertDialog.show();
        return false;
    }

    /**
     * Same pattern as disableWifiOnly for the charger condition: nothing changes if the service is
     * unbound.
     */
    private void disablePluggedOnly(DialogInterface d, int which) {
        final TorrentService service = mainActivity.getTorrentService();
        if (service == null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("plugged_only", false);
        editor.apply();
        service.applyConditions();
    }

    private boolean showPluggedDialog(MenuItem item) {
        final AlertDialog alertDialog = ThemeUtils.createAlertBuilder(getActivity())
                .setTitle(getResources().getString(R.string.plugged_only_title))
                .setMessage(getResources().getString(R.string.no_charger))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissPluggedDialog(dialog, which))
                .setNegativeButton(getString(R.string.disable_mode), (dialog, which) -> disablePluggedOnly(dialog, which))
                .create();

        alertDialog.show();
        return false;
    }

    /**
     * Same pattern for the low-battery condition; the preference is cleared before applyConditions
     * so the service sees it.
     */
    private void disableBatteryOkOnly(DialogInterface d, int which) {
        final TorrentService service = mainActivity.getTorrentService();
        if (service == null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("battery_ok_only", false);
        editor.apply();
        service.applyConditions();
    }

    private boolean showBatteryLowDialog(MenuItem item) {
        final AlertDialog alertDialog = ThemeUtils.createAlertBuilder(getActivity())
                .setTitle(getResources().getString(R.string.battery_ok_only_title))
                .setMessage(getResources().getString(R.string.battery_low))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissBatteryLowDialog(dialog, which))
                .setNegativeButton(getString(R.string.disable_mode), (dialog, which) -> disableBatteryOkOnly(dialog, which))
                .create();

        alertDialog.show();
        return false;
    }

    /**
     * Logs the choice, then opens the system battery-optimization settings if the app is still
     * optimized.
     */
    private void confirmDozeWarning(DialogInterface d, int which) {
        Analytics.getInstance().logEvent(new AnalyticsEvent("DozeModeWarningDialog").putAttribute("Action", "OK"));
        requestBatteryExemption();
    }

    private static void cancelDozeWarning(DialogInterface dialog, int which) {
        Analytics.getInstance().logEvent(new AnalyticsEvent("DozeModeWarningDialog").putAttribute("Action", "Cancel"));
        dialog.cancel();
    }

    /**
     * The analytics event is logged even when the service is unbound, but the preference that
     * hides the doze icon is written only when a service exists.
     */
    private void ignoreDozeWarning(DialogInterface dialog, int which) {
        Analytics.getInstance().logEvent(new AnalyticsEvent("DozeModeWarningDialog").putAttribute("Action", "Ignore"));
        final TorrentService service = mainActivity.getTorrentService();
        if (service == null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("dont_show_doze_warning", true);
        editor.apply();
    }

    /**
     * Offers three buttons: OK goes to the exemption settings, Cancel only closes the dialog, and
     * Ignore hides the warning from now on.
     */
    private boolean showDozeWarning(MenuItem item) {
        final AlertDialog alertDialog = ThemeUtils.createAlertBuilder(getActivity())
                .setTitle(getResources().getString(R.string.doze_mode_warning_title))
                .setMessage(getResources().getString(R.string.doze_mode_warning))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmDozeWarning(dialog, which))
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> cancelDozeWarning(dialog, which))
                .setNeutralButton(getString(R.string.ignore), (dialog, which) -> ignoreDozeWarning(dialog, which))
                .create();
        alertDialog.show();
        return false;
    }

    /**
     * Before Android M there is no doze mode, so this answers false. A missing context or
     * PowerManager also counts as not optimized, which hides the doze warning.
     */
    private boolean isBatteryOptimized() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Context context = getContext();
        PowerManager powerManager = (PowerManager) (context != null ?
                context.getSystemService(Context.POWER_SERVICE) : null);
        boolean isIgnoringBatteryOptimizations = powerManager == null
                || powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        return !isIgnoringBatteryOptimizations;
    }

    /**
     * Any Throwable is logged rather than thrown, for example when no activity handles the
     * settings action.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestBatteryExemption() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isBatteryOptimized()) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Refreshes once right away, then registers, so Main sends updates only while this screen is
     * in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        mainActivity.addRefreshable(this);
        updateTitle();
    }

    /**
     * Unregistering here stops Main from refreshing a fragment that is no longer visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        mainActivity.removeRefreshable(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().onFragmentDestroyed(this);
    }

    /**
     * The section number is the menu id given to newInstance; an id not listed here gets the
     * "unknown" title.
     */
    private void updateTitle() {

        int sectionNumber = getArguments().getInt("section_number");
        String title;
        switch (sectionNumber) {
            case R.id.menu_item_all:
                title = getString(R.string.menu_all);
                break;
            case R.id.menu_item_active:
                title = getString(R.string.menu_active);
                break;
            case R.id.menu_item_inactive:
                title = getString(R.string.menu_inactive);
                break;
            case R.id.menu_item_done:
                title = getString(R.string.menu_done);
                break;
            case R.id.menu_item_seeding:
                title = getString(R.string.menu_seeding);
                break;
            case R.id.menu_item_downloading:
                title = getString(R.string.menu_downloading);
                break;
            default:
                title = getString(R.string.unknown);
                break;
        }
        getActivity().setTitle(title);
    }

    /**
     * Drives the contextual menu used during multi-select. onCreate returns true so the menu is
     * shown, and onPrepare returns false because the menu never changes.
     */
    class ActionModeCallback implements SelectionMode.Callback {

        @Override
        public boolean onCreate(SelectionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepare(SelectionMode mode, Menu menu) {
            return false;
        }

        /**
         * Any item click ends selection mode, even while the delete dialog is still open, except
         * when the selection extension is missing.
         */
        @Override
        public boolean onItemClicked(SelectionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_delete_torrent) {
                SelectionExtension<TorrentItem> sel = torrentAdapter.getExtension(SelectionExtension.class);
                if (sel == null) {
                    return true;
                }
                ImmutableList.Builder<String> builder = ImmutableList.builder();
                // The info hashes of the selected items are gathered now, so the dialog and the
                // later removal both work on this fixed set.
                for (TorrentItem item2 : sel.getSelectedItems()) {
                    builder.add(item2.getTorrent().getInfoHash());
                }
                final ImmutableList<String> names = builder.build();
                final RemoveTorrentDialog removeTorrentDialog = RemoveTorrentDialog.newInstance(names.toArray(new String[0]));
                removeTorrentDialog.setListener(new RemoveTorrentDialog.RemoveListener() {

                    @Override
                    public void onTorrentRemoved() {
                        // Iterates over a copy because removeByIdentifier changes the list; each
                        // local item whose hash was in the deleted set is removed.
                        for (TorrentItem item : Lists.newArrayList(torrentList.getItems())) {
                            for (Iterator<String> iterator = names.iterator(); iterator.hasNext();) {
                                String name = iterator.next();
                                if (item.getTorrent().getInfoHash().equals(name)) {
                                    torrentList.removeByIdentifier(item.getIdentifier());
                                }
                            }
                        }

                    }

                    @Override
                    public void onDialogCancelled() {

                    }
                });
                removeTorrentDialog.show(mainActivity.getSupportFragmentManager(), "removedata");
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroy(SelectionMode mode) {

        }
    }

    /**
     * A null answer from multiSelect is treated as false.
     */
    private boolean isItemChecked(View v, ItemViewInfo itemViewInfo, TorrentItem obj, int position) {
        Boolean aBoolean = multiSelect.onClick(obj);
        return aBoolean != null ? aBoolean : false;
    }

    /**
     * Returns false while the activity is finishing or selection is active; otherwise it opens the
     * details for this torrent's info hash and adds them to the back stack.
     */
    private boolean openDetails(View v, ItemViewInfo itemViewInfo, TorrentItem obj, int position) {
        if (mainActivity.isFinishing() || multiSelect.isActive()) return false;

        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
        TorrentDetailsFragment detailsFragment = TorrentDetailsFragment.newInstance(obj.getTorrent().getInfoHash());
        try {
            transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                    R.anim.pull_in_left, R.anim.push_out_right)
                    .replace(R.id.container, detailsFragment, "details")
                    .addToBackStack("Details")
                    .commit();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
        return true;
    }

}
