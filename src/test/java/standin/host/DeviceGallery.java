package standin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host part: a device's media store over the pictures in its shared storage (DCIM and Pictures),
 * with the photo its camera roll holds, and the pictures scanned into it elsewhere. Robolectric has
 * no media provider; this one answers the image queries a gallery makes (id, path, folder, name,
 * date, size, type) from those files, newest first, and the scan the framework asks for when an
 * app hands the camera a file to write: the file is in the store from then on, under the content
 * Uri the scan gives back (the one the camera writes to, see {@link #file}).
 */
public class DeviceGallery extends ContentProvider {
    private static final Map<Long, File> SCANNED = new LinkedHashMap<Long, File>();

    /** Installs the store and puts one photo into the camera roll (DCIM/Camera). */
    public static void install() {
        SCANNED.clear();
        File roll = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File photo = new File(roll, "IMG_20260101_090000.jpg");
        if (!photo.exists() && (roll.isDirectory() || roll.mkdirs())) {
            Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(70, 130, 180));
            try (FileOutputStream out = new FileOutputStream(photo)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
    }

    /** The file behind a picture's content Uri that a scan gave. */
    static synchronized File file(Uri uri) throws FileNotFoundException {
        File f = SCANNED.get(ContentUris.parseId(uri));
        if (f == null) {
            throw new FileNotFoundException("no picture " + uri);
        }
        return f;
    }

    private static long id(File f) {
        return Math.abs((long) f.getAbsolutePath().hashCode());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] cols = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE};
        MatrixCursor c = new MatrixCursor(cols);
        List<File> files = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        collect(new File(root, Environment.DIRECTORY_DCIM), files);
        collect(new File(root, Environment.DIRECTORY_PICTURES), files);
        for (File f : SCANNED.values()) {
            if (f.isFile() && f.length() > 0 && !files.contains(f)) {
                files.add(f);
            }
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : files) {
            String name = f.getName().toLowerCase();
            c.addRow(new Object[]{id(f), f.getAbsolutePath(), f.getParentFile().getName(),
                    f.getName(), f.lastModified() / 1000, f.length(), name.endsWith(".png") ? "image/png" : "image/jpeg"});
        }
        return c;
    }

    private static void collect(File dir, List<File> into) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) collect(f, into);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) into.add(f.getAbsoluteFile());
        }
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        File f = new File(String.valueOf(arg)).getAbsoluteFile();
        SCANNED.put(id(f), f);
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id(f)));
        return out;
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
