/*
 * A read-only provider with a single path: openFile maps /update.apk to verified-update.apk in the
 * app's cache directory and refuses every other path with FileNotFoundException. The remaining
 * provider operations do nothing.
 */
package net.torvodex.updates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified download to the system installer as content://<package>.updates/update.apk;
 * only a caller holding the read grant that ApkUpdater.install() gives can open it.
 */
public final class ApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // There is nothing to set up, and returning true tells Android the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the URI path is compared. A cache file that does not exist also ends in
        // FileNotFoundException, thrown by ParcelFileDescriptor.open.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "verified-update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /**
     * Query, insert, delete and update are unsupported here: they return null or zero rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
