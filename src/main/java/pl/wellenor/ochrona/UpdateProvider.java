/*
 * Serves one read-only file, verified-update.apk from the app's private files directory, under the
 * single path /update.apk. getType and openFile recognise only that path, and openFile also
 * accepts only mode "r"; any other path or mode fails with FileNotFoundException. query, insert,
 * update and delete do nothing and report no rows.
 */
package pl.wellenor.ochrona;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Gives the installer read access to the verified update as content://pl.wellenor.ochrona.update/update.apk.
 * UpdateActivity grants the read permission on the intent; nothing else is served.
 */
public final class UpdateProvider extends ContentProvider {
    static final String APK = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "/update.apk".equals(uri.getPath()) ? APK : null; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A mode such as "rw" or "w" is refused even for the right path, so the file can't be
        // changed through this provider.
        if (!"/update.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        // The file is opened anew on each call, so ParcelFileDescriptor.open throws
        // FileNotFoundException until the file exists.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "verified-update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
