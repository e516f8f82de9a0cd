package com.dalmeria.piratecat.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.google.common.base.Preconditions;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.storage.FavouriteRoots;
import com.dalmeria.cattorrent.storage.StorageManager;
import com.dalmeria.cattorrent.storage.StorageRoot;
import com.dalmeria.piratecat.App;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.FileListAdapter;
import com.dalmeria.piratecat.model.RootSpinnerAdapter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Picks a directory (save mode, confirmed by the button) or a file, and returns the choice to the
 * caller as "resultFilePath" in a RESULT_OK intent.
 */
public class Chooser extends AppCompatActivity {
    private HierarchicalUri currentPath;
    private ImageView favoriteButton;
    private TextView currentFolderText;
    private StorageManager storageAccess;
    private FileListAdapter fileAdapter;
    private FavouriteRoots favorites;
    private boolean saveMode;
    private String infoHash;

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Toggling off removes the favourite at once, while toggling on only adds it when the dialog's
     * OK is pressed.
     */
    @SuppressWarnings("UnusedParameters")
    private void toggleFavorite(View view) {
        if (favorites.isFavourite(currentPath)) {
            favorites.removeFavourite(currentPath);
            updateFavoriteIcon();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.new_favorite_dialog_title);

            @SuppressWarnings("InflateParams") View inflate = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_add_favorite, null);

            builder.setView(inflate);

            // The inflated view is captured so the name is read from its EditText when OK is
            // clicked.
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> addFavorite(inflate, dialogInterface, i));

            builder.setNegativeButton(R.string.cancel, Chooser::cancelDialog);
            builder.show();
        }
    }

    private void addFavorite(View contextView, DialogInterface dialogInterface, int i) {
        EditText favoriteName = (EditText) contextView.findViewById(R.id.favorite_name);
        favorites.addFavourite(favoriteName.getText().toString(), currentPath);
        updateFavoriteIcon();
    }

    /**
     * The position indexes the same roots list handed to the popup adapter, so both must stay in
     * the same order.
     */
    private void pickFavorite(List roots, ListPopupWindow popup, AdapterView adapterView, View view, int i, long l) {
        StorageRoot root = (StorageRoot) roots.get(i);
        navigateTo(root.getLocation());
        popup.dismiss();
    }

    @SuppressWarnings("UnusedParameters")
    private void showFavorites(View view) {
        List roots = App.getInstance().getStorage().getRoots();

        ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(new RootSpinnerAdapter(this, roots));
        popup.setAnchorView(currentFolderText);
        popup.setOnItemClickListener((adapterView, view1, i, l) -> pickFavorite(roots, popup, adapterView, view1, i, l));
        popup.show();
    }

    /**
     * Save mode hands back the folder on screen, paired with the infoHash it was opened with.
     */
    private void returnResult(View fab) {
        Intent i = new Intent();
        i.putExtra("resultFilePath", currentPath.toString());
        i.putExtra("infoHash", infoHash);

        // When embedded in a parent activity, the result has to be set on the parent to reach the
        // caller.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, i);
        } else {
            getParent().setResult(Activity.RESULT_OK, i);
        }

        finish();
    }

    private void updateFavoriteIcon() {
        if (favorites.isFavourite(currentPath))
            favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
        else
            favoriteButton.setImageResource(R.drawable.ic_star_border_white_24dp);
    }

    public void navigateTo(HierarchicalUri path) {
        fileAdapter.setCurrentDirectory(path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only when the storage layer claims the result is it treated as a granted location, and
        // its data URI is opened.
        if (storageAccess.onActivityResult(this, requestCode, resultCode, data, currentPath)) {
            try {
                fileAdapter.setCurrentDirectory(HierarchicalUri.parse(data.getData().toString()));
            } catch (URISyntaxException e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both must exist before any directory change runs, since the adapter's listener uses
        // them.
        favorites = new FavouriteRoots(this);
        storageAccess = App.getInstance().getStorage();

        setTheme(ThemeUtils.getThemeRes(this, false));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooser);
        favoriteButton = (ImageView) findViewById(R.id.favoriter);

        Intent intent = getIntent();
        HierarchicalUri initialPath = null;

        try {
            // A fresh start reads the launching intent; a recreated activity reads the keys
            // written in onSaveInstanceState.
            if (savedInstanceState == null) {
                saveMode = intent.getBooleanExtra("save", false);
                infoHash = intent.hasExtra("infoHash") ? intent.getStringExtra("infoHash") : null;
                if (intent.hasExtra("root"))
                    initialPath = HierarchicalUri.parse(intent.getStringExtra("root"));
            } else {
                saveMode = savedInstanceState.getBoolean("save", false);
                infoHash = savedInstanceState.getString("infoHash", null);
                String root = savedInstanceState.getString("current_path");
                if (root != null)
                    initialPath = HierarchicalUri.parse(root);
            }
        } catch (URISyntaxException e) {
            Crashlytics.logException(e);
        }

        if (initialPath == null) {
            try {
                initialPath = HierarchicalUri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            } catch (URISyntaxException e) {
                Crashlytics.logException(e);
            }
        }

        // Save mode makes no sense without an infoHash to pair with the result; setup still runs
        // to the end after finish(), because finish() does not return early.
        if (saveMode && infoHash == null)
            finish();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.chooser_fap);

        if (saveMode) {
            setTitle(getString(R.string.choose_directory));
            fab.setVisibility(View.VISIBLE);

            fab.setOnClickListener(this::returnResult);
        } else {
            // In browse mode the missing-rights warning and confirm button are never used, so both
            // start hidden.
            findViewById(R.id.insufficient_rights_text).setVisibility(View.INVISIBLE);
            fab.setVisibility(View.INVISIBLE);
        }

        ListView lv = (ListView) findViewById(R.id.file_list);

        fileAdapter = new FileListAdapter(this, storageAccess, saveMode);

        currentFolderText = (TextView) findViewById(R.id.current_folder_text);
        currentFolderText.setOnClickListener(this::showFavorites);


        FileListAdapter.FileActionListener listener = new FileListAdapter.FileActionListener() {
            @Override
            public void onFileSelected(final HierarchicalUri f) {
                try {
                    Intent i = new Intent();
                    // file URIs are returned as they are, other URIs are converted by the storage layer
                    if ("file".equals(f.getScheme())) {
                        i.putExtra("resultFilePath", f.toString());
                    } else {
                        i.putExtra("resultFilePath", App.getInstance().getStorage().toUri(f).toString());
                    }

                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, i);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, i);
                    }

                    finish();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onDirectoryChanged(HierarchicalUri f) {
                currentPath = f;
                currentFolderText.setText(ThemeUtils.toExternalPath(currentPath));
                updateFavoriteIcon();
                View w = findViewById(R.id.insufficient_rights_text);
                if (!storageAccess.isReadable(f)) {
                    HierarchicalUri root = storageAccess.chooseLocation(Chooser.this, f);
                    // A non-null root re-enters this callback through setCurrentDirectory with the
                    // new location.
                    if (root != null) {
                        fileAdapter.setCurrentDirectory(root);
                    } else {
                        if (saveMode) {
                            fab.setVisibility(View.INVISIBLE);
                            w.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (saveMode) {
                    w.setVisibility(View.INVISIBLE);
                    fab.setVisibility(View.VISIBLE);
                }
            }
        };

        favoriteButton.setOnClickListener(this::toggleFavorite);

        // The listener is attached before the first directory is set, so the initial path already
        // updates currentPath and the label.
        fileAdapter.setListener(listener);
        // Fails fast if neither the saved path nor the Downloads fallback produced a path.
        fileAdapter.setCurrentDirectory(Preconditions.checkNotNull(initialPath));
        lv.setAdapter(fileAdapter);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow leaves the chooser without a result, as back does.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("infoHash", infoHash);
        // currentPath is set by the first directory change in onCreate, so it is expected to be
        // non-null here.
        outState.putString("current_path", currentPath.toString());
        outState.putBoolean("save", saveMode);
    }
}
