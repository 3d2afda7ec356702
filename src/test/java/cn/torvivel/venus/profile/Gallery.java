/*
 * A ContentProvider registered under MediaStore.AUTHORITY that answers every query with one row
 * per path given to holds(), with _ID numbered from 1 in that order and the path in DATA. holds()
 * has to run before the screen queries, since it replaces the paths and registers a provider
 * instance. Writes are not kept: insert returns null, and delete and update report 0 rows.
 */
package cn.torvivel.venus.profile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's photo gallery (MediaStore images) as ChoosePicActivity reads it: the pictures a test puts there. */
public class Gallery extends ContentProvider {

    /**
     * Static, so the instance Robolectric creates sees the paths set by holds(); it is shared
     * between tests and cleared by each holds call.
     */
    private static final List<String> PATHS = new ArrayList<>();

    /** Makes these files the gallery's pictures, the first being the newest. */
    static void holds(String... paths) {
        PATHS.clear();
        for (String path : paths) {
            PATHS.add(path);
        }
        // Registering under MediaStore.AUTHORITY routes the screen's MediaStore image queries to
        // this class.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; two paths, for example, give the rows
        // ("1", first path) and ("2", second path).
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        for (int i = 0; i < PATHS.size(); i++) {
            cursor.addRow(new Object[] {String.valueOf(i + 1), PATHS.get(i)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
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
