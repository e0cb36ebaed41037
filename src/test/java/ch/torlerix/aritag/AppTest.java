/*
 * Robolectric tests that drive the app from the launcher into DetailActivity. TagTestBase helpers
 * put rows into the ariTags table with store, make tags reachable over Bluetooth with tag, and
 * read rows back with table and first. The first test checks the list rows and the reconnection of
 * a tag stored as active; the others cover the camera photo, renaming, and delete with its
 * confirmation. Native graphics mode makes bitmaps real, so JPEG encoding, EXIF rotation and
 * scaled sizes can be measured.
 */
package ch.torlerix.aritag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ch.torlerix.aritag.stubs.Phone;

/** The list, the photo, the name and delete, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest extends TagTestBase {

    @Test
    public void launcherListsStoredTagsReconnectsActiveOnesAndOpensDetail() {
        // Only Keys can be reached over Bluetooth; Wallet has a row but no tag, so it stays
        // disconnected.
        tag(KEYS, "Keys", "V_1.0.4.2");
        store("C0:FF:EE:00:00:02", "Wallet", false);
        // Wallet is stored first, so it is row 0 and Keys row 1.
        store(KEYS, "Keys", true);
        Activity launcher = Phone.start();
        ListView list = launcher.findViewById(R.id.container);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Wallet", text(list.getChildAt(0), R.id.device_name));
        // Wallet is not connected and has no photo, so its row shows --- and the app icon.
        assertEquals("---", text(list.getChildAt(0), R.id.battery));
        assertEquals(R.drawable.aritag, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        // the stored active tag connects again, and the list follows the service's broadcasts
        await(() -> "87%".equals(text(list.getChildAt(1), R.id.battery)));

        // Tapping row 1 must open DetailActivity with index 1, the Keys tag.
        shadowOf(list).performItemClick(1);
        Intent detail = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra(DetailActivity.SELECTED_INDEX, -1));
    }

    @Test
    public void photoFromTheCameraIsTurnedScaledSavedAndLoadedOnTheNextStart() throws Exception {
        store(KEYS, "Keys", false);
        DetailActivity detail = detail(Phone.start(), false);
        // Registers a camera activity for ACTION_IMAGE_CAPTURE; the default category is needed for
        // an implicit intent passed to startActivity to match it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capturing);

        // A long press on the picture starts the capture for a result, with EXTRA_OUTPUT naming
        // the file the camera must write.
        detail.findViewById(R.id.pictureButton).performLongClick();
        Intent capture = shadowOf(detail).getNextStartedActivityForResult().intent;
        // the camera writes a 400 x 200 photo taken turned by 90 degrees
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Delivers the camera's RESULT_OK; the app must then read, turn, scale and save the photo.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);

        File saved = new File(detail.getExternalFilesDir(null), "c0_ff_ee_00_00_01.jpeg");
        // The photo is kept in the app's external files directory, and the capture file is
        // deleted.
        assertTrue(saved.exists());
        assertFalse(photo.exists());
        Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.pictureButton)).getDrawable()).getBitmap();
        // The 400 x 200 photo turned by 90 degrees is 200 x 400 upright, and the shown bitmap is
        // half of that, 100 x 200.
        assertEquals(Arrays.asList(100, 200), Arrays.asList(shown.getWidth(), shown.getHeight()));

        // After a new start the list row loads the saved photo at the same 100 x 200 size.
        Activity restarted = Phone.start();
        ListView list = restarted.findViewById(R.id.container);
        Bitmap listed = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(Arrays.asList(100, 200), Arrays.asList(listed.getWidth(), listed.getHeight()));

        // a capture's result that comes after the app was restarted keeps the saved photo
        detail(restarted, false).onActivityResult(DetailActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        // The late result must not delete or overwrite the saved photo.
        assertTrue(saved.exists());
    }

    /**
     * Rename goes through a dialog fragment, and a long press lets the description be edited in
     * place on the screen.
     */
    @Test
    public void renameStoresTheNameAndALongPressEditsItInPlace() {
        store(KEYS, "Keys", false);
        DetailActivity detail = detail(Phone.start(), false);

        shadowOf(detail).clickMenuItem(R.id.renameTag);
        Phone.idle();
        DialogFragment dialog = (DialogFragment) detail.getFragmentManager().findFragmentByTag("fragment_rename");
        EditText name = dialog.getView().findViewById(R.id.txt_description);
        name.setText("Bag");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.idle();
        // A table row reads as name, active flag and loss level, so Bag 0 -90 is the new name,
        // inactive, level -90; the dialog is gone after Done.
        assertEquals(Collections.singletonList("Bag 0 -90"), table());
        assertNull(detail.getFragmentManager().findFragmentByTag("fragment_rename"));

        TextView description = detail.findViewById(R.id.description);
        // The description is read-only until a long press gives it a key listener; losing focus
        // saves the text and makes it read-only again.
        assertNull(description.getKeyListener());
        description.performLongClick();
        assertNotNull(description.getKeyListener());
        description.setText("Car keys");
        description.getOnFocusChangeListener().onFocusChange(description, false);
        // The in-memory tag carries the name typed in place.
        assertEquals("Car keys", first().mDescription);
        assertNull(description.getKeyListener());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheTagFromListAndTable() {
        store(KEYS, "Keys", false);
        Activity launcher = Phone.start();
        DetailActivity detail = detail(launcher, false);

        shadowOf(detail).clickMenuItem(R.id.deleteTag);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        // Cancel keeps the row and the open screen.
        assertEquals(1, table().size());
        assertFalse(detail.isFinishing());

        shadowOf(detail).clickMenuItem(R.id.deleteTag);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Confirming removes the row and finishes the screen; the launcher's adapter reads the
        // controller, so its count drops to 0.
        assertTrue(table().isEmpty());
        assertTrue(detail.isFinishing());
        assertEquals(0, ((ListView) launcher.findViewById(R.id.container)).getAdapter().getCount());
    }
}
