package com.dalmeria.cattorrent.util;

import android.os.Build;

/**
 * Which storage backend this device can run, from the API levels VolumeStorage and
 * DocumentStorage target.
 */
public class StorageSupport {

    /**
     * Volume access grants exist from Android N; StorageVolume.createAccessIntent does nothing
     * from Android Q on.
     */
    public static boolean isVolumeStorageSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static boolean isDocumentStorageSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
