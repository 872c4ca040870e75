package standin.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Host part: the phone's contacts provider, which Robolectric lacks, filled with the people a
 * user has in the address book (name and number). It answers the phone-number query with each
 * row's display name, number, contact id and sort key (made as a Chinese-locale device makes it:
 * "WANG 王 FANG 芳"), ordered by sort key. Like the device's provider it refuses an app that does
 * not hold READ_CONTACTS: one whose manifest does not ask for it (an app targeting SDK 22 holds
 * what it asks for from its install), or whose user has turned it off ({@link #deny()}).
 */
public class DeviceContacts extends ContentProvider {
    private static final List<String[]> ROWS = new ArrayList<String[]>();
    private static boolean denied;

    /** An address book with no one in it, readable by an app that asks for READ_CONTACTS. */
    public static void install() {
        fill();
    }

    /** Puts these contacts ("name", "number" pairs) on the phone. */
    public static void fill(String[]... people) {
        denied = false;
        ROWS.clear();
        for (String[] p : people) {
            ROWS.add(new String[]{p[0], p[1], sortKey(p[0])});
        }
        Collections.sort(ROWS, (a, b) -> a[2].compareToIgnoreCase(b[2]));
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** The user has turned the app's contacts permission off: every query is refused. */
    public static void deny() {
        denied = true;
    }

    /** The sort key of a name: each Chinese character after its pinyin in capitals, as "WANG 王 FANG 芳". */
    static String sortKey(String name) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder key = new StringBuilder();
        for (char ch : name.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            } catch (Exception e) {
                // not a Chinese character
            }
            if (pinyin != null && pinyin.length > 0) {
                key.append(key.length() > 0 && key.charAt(key.length() - 1) != ' ' ? " " : "")
                        .append(pinyin[0]).append(' ').append(ch).append(' ');
            } else {
                key.append(ch);
            }
        }
        return key.toString().trim();
    }

    private boolean allowed() {
        if (denied) {
            return false;
        }
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.READ_CONTACTS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!allowed()) {
            throw new SecurityException("Permission Denial: reading contacts requires android.permission.READ_CONTACTS");
        }
        String[] columns = projection == null ? new String[]{"display_name", "data1", "contact_id", "sort_key"} : projection;
        MatrixCursor c = new MatrixCursor(columns);
        int id = 1;
        for (String[] p : ROWS) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case "display_name": row[i] = p[0]; break;
                    case "data1": row[i] = p[1]; break;
                    case "sort_key": row[i] = p[2]; break;
                    case "contact_id": row[i] = String.valueOf(id); break;
                    default: row[i] = null;
                }
            }
            id++;
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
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
