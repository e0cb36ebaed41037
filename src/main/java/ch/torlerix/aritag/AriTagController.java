/*
 * Holds the app's one shared list of tags in memory and mirrors it to the ariTags table. The
 * constructor runs once through getInstance and reads every row. For each row it builds an ariTag
 * with its description, id, loss alarm flag and loss level, loads its image, and remembers the
 * rows marked active in a second list. add and remove change only the list; nothing reaches the
 * database until storeAriTags rewrites the whole table from it. Each instance method locks the
 * controller.
 */
package ch.torlerix.aritag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import db.ariTagDbHelper;

/**
 * The app's list of tags, one for the app. It is loaded from the ariTags table on first use and
 * written back by storeAriTags.
 */
public class AriTagController {
    /**
     * Created lazily under the class lock and never replaced, so every caller shares one list.
     */
    private static AriTagController mInstance;

    private final ariTagDbHelper mDbHelper;
    /**
     * A tag's position here is its index for get, getIndex and the DetailActivity.SELECTED_INDEX
     * extra; new tags are appended at the end.
     */
    private final List<ariTag> mAriTags = new ArrayList<ariTag>();
    /**
     * Only the constructor adds to it, so it reflects the ACTIVE column as it was at load time.
     */
    private final List<ariTag> mStoredActive = new ArrayList<ariTag>();

    /**
     * Callers here pass the application context, so the long-lived singleton holds no activity;
     * the context of the first call is the one given to every loaded tag.
     */
    public static synchronized AriTagController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AriTagController(context);
        }
        return mInstance;
    }

    private AriTagController(Context context) {
        mDbHelper = new ariTagDbHelper(context);

        // All columns and all rows, ordered by ID_FIELD, so the list comes back in a fixed order
        // from one start to the next.
        Cursor cursor = mDbHelper.getReadableDatabase().query(ariTagDbHelper.TABLE, null, null, null, null, null, ariTagDbHelper.ID_FIELD);
        while (cursor.moveToNext()) {
            ariTag tag = new ariTag(cursor.getString(cursor.getColumnIndexOrThrow(ariTagDbHelper.DESRIPTION_FIELD)),
                    cursor.getString(cursor.getColumnIndexOrThrow(ariTagDbHelper.UID_FIELD)));
            // SQLite has no boolean type, so flags are integers and any non-zero value reads as
            // true; storeAriTags writes 1 or 0.
            tag.mAlertLoss = cursor.getInt(cursor.getColumnIndexOrThrow(ariTagDbHelper.ALERTLOSS_FIELD)) != 0;
            tag.mLossAlertLevel = cursor.getInt(cursor.getColumnIndexOrThrow(ariTagDbHelper.LOSSLEVEL_FIELD));
            tag.mContext = context;
            tag.loadImage();
            mAriTags.add(tag);
            // Active tags are only remembered here, not connected; AriTagService.initialize turns
            // them on once it has a Bluetooth adapter.
            if (cursor.getInt(cursor.getColumnIndexOrThrow(ariTagDbHelper.ACTIVE_FIELD)) != 0) {
                mStoredActive.add(tag);
            }
        }
        cursor.close();
    }

    public synchronized ariTag get(int index) {
        return mAriTags.get(index);
    }

    /**
     * Returns -1 when the tag is not in the list.
     */
    public synchronized int getIndex(ariTag tag) {
        return mAriTags.indexOf(tag);
    }

    public synchronized int count() {
        return mAriTags.size();
    }

    public synchronized void add(ariTag tag) {
        mAriTags.add(tag);
    }

    /**
     * The table keeps the tag's row until storeAriTags runs.
     */
    public synchronized void remove(ariTag tag) {
        mAriTags.remove(tag);
    }

    /**
     * The tags that were stored as active when the table was loaded.
     */
    synchronized List<ariTag> getStoredActive() {
        // A copy, so the caller can loop over it without holding the controller's lock.
        return new ArrayList<ariTag>(mStoredActive);
    }

    /**
     * Replaces the table's rows with the tags as they are now.
     */
    public synchronized void storeAriTags() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The delete and all inserts share one transaction: endTransaction commits only if
        // setTransactionSuccessful was reached, so an exception midway leaves the old rows in
        // place.
        db.beginTransaction();
        try {
            // Every row is dropped and written again, so rows of removed tags disappear and the
            // new rows follow the list order.
            db.delete(ariTagDbHelper.TABLE, null, null);
            for (ariTag tag : mAriTags) {
                ContentValues values = new ContentValues();
                values.put(ariTagDbHelper.ACTIVE_FIELD, tag.isAcitve() ? 1 : 0);
                values.put(ariTagDbHelper.DESRIPTION_FIELD, tag.mDescription);
                values.put(ariTagDbHelper.UID_FIELD, tag.mId);
                values.put(ariTagDbHelper.ALERTLOSS_FIELD, tag.mAlertLoss ? 1 : 0);
                values.put(ariTagDbHelper.LOSSLEVEL_FIELD, tag.mLossAlertLevel);
                db.insert(ariTagDbHelper.TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
