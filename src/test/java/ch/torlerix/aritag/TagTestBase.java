/*
 * Helpers shared by the Robolectric tests of the tag app. tag() builds tags and records them, so
 * that the @After method stops each tag's radio thread. store() and table() write and read rows of
 * the ariTags table through ariTagDbHelper. detail() clicks the first launcher row, opens the
 * detail screen and, when asked, presses the toggle and waits until the first tag of the
 * controller turns GREEN. await() fails the test when its condition still does not hold after
 * about 10 seconds of looper runs.
 */
package ch.torlerix.aritag;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import ch.torlerix.aritag.stubs.Phone;
import ch.torlerix.aritag.stubs.StandInTag;
import db.ariTagDbHelper;

/** What the tests share: stand-in tags, rows in the table, and the app's screens. */
public abstract class TagTestBase {
    static final String KEYS = "C0:FF:EE:00:00:01";
    private final List<StandInTag> tags = new ArrayList<StandInTag>();

    StandInTag tag(String address, String name, String revision) {
        StandInTag tag = new StandInTag(RuntimeEnvironment.getApplication(), address, name, revision);
        tags.add(tag);
        return tag;
    }

    @After
    public void switchOffTags() {
        for (StandInTag tag : tags) {
            tag.shutdown();
        }
    }

    static void store(String address, String name, boolean active) {
        ContentValues values = new ContentValues();
        // SQLite has no boolean column, so the flag is stored as 1 or 0, and table() reads it back
        // as that number.
        values.put(ariTagDbHelper.ACTIVE_FIELD, active ? 1 : 0);
        values.put(ariTagDbHelper.DESRIPTION_FIELD, name);
        values.put(ariTagDbHelper.UID_FIELD, address);
        values.put(ariTagDbHelper.ALERTLOSS_FIELD, 0);
        // Each row gets link-loss alerts off (0) and a loss level of -90, which table() reports as
        // the third field.
        values.put(ariTagDbHelper.LOSSLEVEL_FIELD, -90);
        // Each call opens its own helper and closes it through try-with-resources once the insert
        // is done.
        try (ariTagDbHelper helper = new ariTagDbHelper(RuntimeEnvironment.getApplication())) {
            helper.getWritableDatabase().insert(ariTagDbHelper.TABLE, null, values);
        }
    }

    /** The table's rows as "description active loss-level". */
    static List<String> table() {
        List<String> rows = new ArrayList<String>();
        try (ariTagDbHelper helper = new ariTagDbHelper(RuntimeEnvironment.getApplication());
             Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT Description, Active, LossLevel FROM ariTags", null)) {
            while (cursor.moveToNext()) {
                // For example, store(KEYS, "Keys", true) yields the row "Keys 1 -90".
                rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2));
            }
        }
        return rows;
    }

    static ariTag first() {
        // Goes through the controller singleton of the running application, so it sees the tags
        // that the app itself holds.
        return AriTagController.getInstance(RuntimeEnvironment.getApplication()).get(0);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void await(BooleanSupplier condition) {
        assertTrue(Phone.waitFor(condition, 10000));
    }

    /** From the launcher, with the first stored tag, its detail screen; connected on request. */
    static DetailActivity detail(Activity launcher, boolean connect) {
        ListView list = launcher.findViewById(R.id.container);
        org.robolectric.Shadows.shadowOf(list).performItemClick(0);
        DetailActivity detail = (DetailActivity) Phone.next(launcher);
        if (connect) {
            detail.findViewById(R.id.toggleButton).performClick();
            // This blocks for at most 10 seconds. The idle() that follows runs what the connection
            // posted to the main looper, so the screen shows the connected state before it is
            // returned.
            await(() -> first().mCondition == ariTag.ariTagCondition.GREEN);
            Phone.idle();
        }
        return detail;
    }
}
