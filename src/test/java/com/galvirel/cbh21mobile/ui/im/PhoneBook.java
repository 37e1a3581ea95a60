/*
 * Serves a fixed address book as a content provider. Every query, whatever its URI, projection,
 * selection or sort order, returns the same four rows built from ENTRIES. insert returns null,
 * delete and update return 0, and getType returns null.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/** The host's part: the phone's address book (the contacts provider a phone has), with a few numbers. */
public class PhoneBook extends ContentProvider {

    /** name, number, sort key */
    static final String[][] ENTRIES = {
            {"老李", "+86 138-0000-0002", "LAO LI"},
            {"王老师", "139 0000 0009", "WANG LAO SHI"},
            {"我", "13800000001", "WO"},
            {"家里", "010-12345678", "JIA LI"},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The column names come from the contacts contract's phone columns, plus a literal
        // sort_key column that holds the pinyin key.
        MatrixCursor cursor = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key",
                Phone.CONTACT_ID, Phone.PHOTO_ID, Phone.LOOKUP_KEY});
        for (int i = 0; i < ENTRIES.length; i++) {
            // Row i gets _ID and CONTACT_ID i + 1, PHOTO_ID 0 and lookup key "key" + i. For
            // example, the third entry, 我, has id 3 and key2.
            cursor.addRow(new Object[] {i + 1, ENTRIES[i][0], ENTRIES[i][1], ENTRIES[i][2], i + 1, 0L, "key" + i});
        }
        return cursor;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
