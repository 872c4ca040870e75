package com.velrotra.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts as the host holds them: a contacts provider filled with the people a user
 * has in the address book (name, number, sort key), answering the phone-number query.
 */
public class PhoneContacts extends ContentProvider {
    private static final List<String[]> ROWS = new ArrayList<String[]>();
    private static boolean denied;

    /** Puts these contacts ("name", "number", "sort key" triples) on the phone. */
    public static void fill(String[]... people) {
        denied = false;
        ROWS.clear();
        for (String[] p : people) {
            ROWS.add(p);
        }
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** The user has not let the app read the contacts: every query is refused. */
    public static void deny() {
        fill();
        denied = true;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (denied) {
            throw new SecurityException("Permission Denial: reading contacts requires android.permission.READ_CONTACTS");
        }
        MatrixCursor c = new MatrixCursor(projection);
        int id = 1;
        for (String[] p : ROWS) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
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
