package standin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Host part: the device's media store, which Robolectric lacks. It holds the pictures on the
 * device's storage (the photos the device has, and those its camera takes), answers the image
 * query of a gallery and the scan the framework asks for when an app hands the camera a file to
 * write (it gets a content Uri back, which the camera writes to).
 */
public class DeviceMedia extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};
    private static final List<File> PICTURES = new ArrayList<File>();

    /** The media store of a device with no pictures yet. */
    public static void install() {
        PICTURES.clear();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** Adds a picture file on the device's storage (as the media scanner does) and gives its Uri. */
    public static synchronized Uri add(File file) {
        file = file.getAbsoluteFile();
        if (!PICTURES.contains(file)) {
            PICTURES.add(file);
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PICTURES.indexOf(file) + 1);
    }

    /** The file behind one of the store's picture Uris. */
    static synchronized File file(Uri uri) throws FileNotFoundException {
        try {
            return PICTURES.get((int) ContentUris.parseId(uri) - 1);
        } catch (RuntimeException e) {
            throw new FileNotFoundException("no picture " + uri);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method) || arg == null) {
            return null;
        }
        Bundle out = new Bundle();
        String name = arg.toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor c = new MatrixCursor(columns);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < PICTURES.size(); i++) {
            if (PICTURES.get(i).exists()) {
                ids.add(i + 1);
            }
        }
        if (sortOrder != null && sortOrder.toLowerCase(Locale.ROOT).startsWith("date_modified desc")) {
            Collections.sort(ids, (a, b) -> Long.compare(PICTURES.get(b - 1).lastModified(), PICTURES.get(a - 1).lastModified()));
        }
        String one = uri.getLastPathSegment();
        for (int id : ids) {
            if (one != null && one.matches("\\d+") && Integer.parseInt(one) != id) {
                continue;
            }
            File f = PICTURES.get(id - 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.Images.Media._ID: row[i] = id; break;
                    case MediaStore.Images.Media.DATA: row[i] = f.getPath(); break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = f.getParentFile().getName(); break;
                    case MediaStore.Images.Media.DISPLAY_NAME: row[i] = f.getName(); break;
                    case MediaStore.Images.Media.DATE_MODIFIED: row[i] = f.lastModified() / 1000; break;
                    case MediaStore.Images.Media.MIME_TYPE: row[i] = mime(f); break;
                    case MediaStore.Images.Media.SIZE: row[i] = f.length(); break;
                    default: row[i] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mime(file(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static String mime(File f) {
        return f.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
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
