package net.melderio.djsoda;

import android.os.Environment;

/**
 * Whether the cache's folder on external storage can be used.
 */
public final class StorageChecker {

    private StorageChecker() {
    }

    /**
     * External storage is mounted and writable.
     */
    public static boolean isReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Caching on storage is on while the storage is ready.
     */
    public static boolean isEnabled() {
        return isReady();
    }
}
