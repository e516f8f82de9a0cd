package com.dalmeria.piratecat;

import android.app.Application;

import androidx.fragment.app.Fragment;

import com.dalmeria.cattorrent.storage.StorageManager;

/**
 * The application: one storage manager for the whole app (the engine's FileAccessor, the
 * choosers' roots, free space and content URIs) and the leak-watch hook the screens call.
 */
public class App extends Application {
    private static App instance;

    private StorageManager storage;

    // Set in the constructor, so static initialisers that read the package name find it.
    public App() {
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    // Leak-watch hook under the name SettingsFragment uses.
    public static App getRefWatcher() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new StorageManager(this);
    }

    public StorageManager getStorage() {
        return storage;
    }

    public StorageManager getStorageManager() {
        return getStorage();
    }

    public StorageManager getFileSystem() {
        return getStorage();
    }

    public StorageManager getClientResources() {
        return getStorage();
    }

    /**
     * Leak-watch hook for objects that should be garbage collected soon; no leak watcher is
     * installed, so it does nothing.
     */
    public void watch(Object watchedReference) {
    }

    public void trackFragment(Fragment fragment) {
        watch(fragment);
    }

    public void onFragmentDestroyed(Fragment fragment) {
        watch(fragment);
    }
}
