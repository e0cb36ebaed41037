/*
 * Shows and edits one stored tag, picked by the list index passed under SELECTED_INDEX (index 0
 * when the intent has no extras), and keeps its screen in step with the tag and the background
 * service. onCreate takes the tag from the controller singleton and binds the service. Between
 * onResume and onPause the activity observes the tag and receives two service broadcasts, and both
 * paths redraw through updateView. Every user edit writes to the tag's fields and then calls
 * storeAriTags to persist all tags. A long press on the picture starts the camera, and
 * onActivityResult rotates, scales and saves the photo as the tag's single stored image.
 */
package ch.torlerix.aritag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.format.DateUtils;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that changes on the tag trigger a redraw, and RenameDialogListener so
 * that the rename dialog can hand back the new name.
 */
public class DetailActivity extends Activity implements Observer, RenameDialog.RenameDialogListener {
    private final static String TAG = DetailActivity.class.getSimpleName();

    /**
     * Tag object returned by the controller for mPosition; edits change its fields directly and
     * are saved through the controller.
     */
    private ariTag mAriTag;
    /**
     * Stays null until onServiceConnected runs, and again after a disconnect; binding is
     * asynchronous, so it is still null during onCreate and may be null on the first onResume.
     */
    private AriTagService mAriTagService;
    private AriTagController mAriTagController;

    /**
     * Intent extra key, read in onCreate and also used to pass the tag index to the firmware
     * update screen.
     */
    public static final String SELECTED_INDEX = "selectedIndex";
    private int mPosition;

    private TextView mDescription;
    private Switch mActiveButton;
    private TextView mBatteryLevel;
    private ImageButton mAlertButton;
    private ImageButton mLocationButton;
    private TextView mLocationTime;
    private ImageView mPictureButton;
    private RssiBalken mRssiBar;
    private SeekBar mAlertLossLevel;
    private Button mImediateAlertButton;
    private TextView mAriTagVersion;
    private TextView mAriTagId;
    private AnimationDrawable speakerAnimation;

    private MenuItem firmareUpdateMenuItem;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the service handing out its LocalBinder, which gives direct
            // access to the service object; if initialize fails the screen closes at once.
            mAriTagService = ((AriTagService.LocalBinder) service).getService();
            if (!mAriTagService.initialize()) {
                Log.e("ariTag", "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mAriTagService = null;
        }
    };

    @Override
    public void update(Observable o, Object arg) {
        updateView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_grid);

        mDescription = findViewById(R.id.description);
        mActiveButton = findViewById(R.id.toggleButton);
        mBatteryLevel = findViewById(R.id.batteryLevel);
        mAlertButton = findViewById(R.id.alertLoss);
        mRssiBar = findViewById(R.id.RssiBar);
        mAlertLossLevel = findViewById(R.id.lossLevel);
        mLocationButton = findViewById(R.id.locationButton);
        mLocationTime = findViewById(R.id.locationTime);
        mPictureButton  = findViewById(R.id.pictureButton);
        mImediateAlertButton = findViewById(R.id.immediateAlert);
        mAriTagVersion = findViewById(R.id.tvariTagVersion);
        mAriTagId = findViewById(R.id.tvAriTagId);

        // An activity started without extras falls back to the first tag.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPosition = extras.getInt(SELECTED_INDEX) ;
        }
        else{
            mPosition = 0;
        }

        mAriTagController = AriTagController.getInstance(getApplicationContext());
        mAriTag = mAriTagController.get(mPosition);

        Intent gattServiceIntent = new Intent(this, AriTagService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the matching unbind is in
        // onDestroy.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        mPictureButton.setOnLongClickListener(picOnLongListener);
        mDescription.setOnLongClickListener(descOnLongListener);
        mDescription.setOnFocusChangeListener(descOnFocusChangeListener);
        // Takes the first compound drawable of the alert button, so the layout must put an
        // AnimationDrawable there or this cast throws.
        speakerAnimation = (AnimationDrawable) mImediateAlertButton.getCompoundDrawables()[0];

        // First draw with the stored values, before any observer or broadcast update arrives.
        updateView();
    }

    public View.OnFocusChangeListener descOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus fires Done and locks the field again; it only becomes editable through
            // the long press handler below.
            if (!hasFocus)
            {
                mDescription.onEditorAction(EditorInfo.IME_ACTION_DONE);
                mDescription.setFocusable(false);
                mDescription.setClickable(false);
                mDescription.setFocusableInTouchMode(false);
                mDescription.setEnabled(false);
                mDescription.setKeyListener(null);

                // The edited text is copied to the tag and stored only when focus leaves the field.
                mAriTag.mDescription = mDescription.getText().toString();
                mAriTagController.storeAriTags();
            }
        }
    };

    public View.OnLongClickListener descOnLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Unlocks the description for editing; the reverse steps run in the focus listener
            // when editing ends.
            mDescription.setFocusable(true);
            mDescription.setEnabled(true);
            mDescription.setClickable(true);
            mDescription.setFocusableInTouchMode(true);
            mDescription.setSelected(true);
            mDescription.setKeyListener(desKey);

            return true;
        }
    };

    /**
     * Enter on key-up fires the Done action; every key-up is reported as handled, while typing
     * itself is left to the inherited key-down handling.
     */
    public TextKeyListener desKey = new TextKeyListener(TextKeyListener.Capitalize.NONE, true) {
        @Override
        public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                mDescription.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
            return true;
        }
    };

    public View.OnLongClickListener picOnLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                // Cleared first so that a failed createImageFile leaves it null and the camera is
                // not started.
                mAriTag.picFile = null;

                try {
                    mAriTag.picFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }

                // Continue only if the File was successfully created
                if (mAriTag.picFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(mAriTag.picFile));
                    // The captured photo comes back in onActivityResult under REQUEST_TAKE_PHOTO.
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
            return false;
        }
    };

    static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * createTempFile puts a unique part between prefix and suffix, so a tag with id "AA:BB" gets a
     * file like JPEG_aa_bb<unique>.jpg in the app's external files folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + mAriTag.mId.replaceAll(":", "_").toLowerCase();
        File storageDir = getExternalFilesDir(null);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {

            try {

                ExifInterface exif = new ExifInterface(mAriTag.picFile.getPath());
                // A missing orientation tag reads as 1 (normal); flipped orientations match no
                // case and leave rotate at 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                Matrix matrix = new Matrix();
                int rotate = 0;

                switch(orientation) {
                    case ExifInterface.ORIENTATION_NORMAL: rotate = 0; break;
                    case ExifInterface.ORIENTATION_ROTATE_90: rotate = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotate = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotate = 270; break;
                }
                matrix.postRotate(rotate);

                // Get the dimensions of the View
                int targetW = mPictureButton.getMaxWidth();
                int targetH = mPictureButton.getMaxHeight();
                //Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without loading the pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mAriTag.picFile.getPath(), bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Determine how much to scale down the image
                int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

                // Decode the image file into a Bitmap sized to fill the view
                bmOptions.inJustDecodeBounds = false;
                // The scale is the smaller integer ratio, e.g. a 4000x3000 photo into a 500x500
                // view gives min(8, 6) = 6; a result of 0 or 1 decodes at full size.
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;

                Bitmap b4rotation = BitmapFactory.decodeFile(mAriTag.picFile.getPath(), bmOptions);
                // Rotation is applied after the downscaled decode, so only the small bitmap is
                // rotated; the result is kept on the tag for later redraws.
                mAriTag.scaledImage  = Bitmap.createBitmap(b4rotation, 0, 0, b4rotation.getWidth(), b4rotation.getHeight(), matrix, true);

                // Each tag has one kept photo named from its id, e.g. "AA:BB:CC" becomes
                // aa_bb_cc.jpeg, so a new capture overwrites the previous one.
                File nFile = new File(getExternalFilesDir(null) + "/" + mAriTag.mId.replaceAll(":", "_").toLowerCase() + ".jpeg");
                nFile.createNewFile();

                FileOutputStream fos = new FileOutputStream(nFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    // Saved as JPEG at quality 100; closing in finally releases the streams even
                    // when compress or flush throws.
                    mAriTag.scaledImage.compress(Bitmap.CompressFormat.JPEG, 100,  bos);

                    bos.flush();
                } finally {
                    bos.close();
                    fos.close();
                }

                // The temporary capture is removed once the rotated, scaled copy has been written.
                // If the app was restarted during the capture, picFile is already the kept file.
                if (!mAriTag.picFile.equals(nFile)) {
                    mAriTag.picFile.delete();
                }
                // From here on the tag points at the kept file rather than the temporary capture.
                mAriTag.picFile = nFile;
                mPictureButton.setImageBitmap(mAriTag.scaledImage);
            }
            catch(Exception e) {
                // Any failure along the way is only printed, and the picture on screen is not
                // replaced.
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // A cancelled capture drops its temporary file; the tag keeps its stored photo.
            File capture = mAriTag.picFile;
            mAriTag.loadImage();
            // The temporary file is deleted only when loadImage has moved picFile to a different
            // file, so the stored photo is never removed here.
            if (!capture.equals(mAriTag.picFile)) {
                capture.delete();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receiver and observer are attached only while the screen is in the foreground, each
        // paired with its removal in onPause.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        mAriTag.addObserver(this);

        // cancel notification
        if (mAriTagService != null) {
            // Skipped when the service is not bound yet, which can happen on the first resume
            // after onCreate.
            mAriTagService.cancelNotification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        mAriTag.deleteObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate.
        unbindService(mServiceConnection);
    }

    public void activeButtonClicked(View v) {
        // Toggle, redraw, then persist, so the switch shows the new state even if storing is slow.
        mAriTag.setActivated(!mAriTag.isAcitve());
        updateView();
        mAriTagController.storeAriTags();
    }

    public void locationButtonClicked(View v) {
        // The button is enabled only when mLostLocation is set (see updateView), so this handler
        // expects a location to exist.
        final double latitude = mAriTag.mLostLocation.getLatitude();
        final double longitude = mAriTag.mLostLocation.getLongitude();
        final String label = mAriTag.mDescription;

        String uriBegin = "geo:" + latitude + "," + longitude;
        String query = latitude + "," + longitude + "(" + label + ")";
        // For latitude 47.1, longitude 8.5 and label Keys the URI becomes
        // geo:47.1,8.5?q=47.1%2C8.5(Keys)&z=16, which asks a map app to show a labelled pin at
        // zoom 16.
        String encodedQuery = Uri.encode(query);
        String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
        Uri uri = Uri.parse(uriString);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    public void toggleImediateAlarm(View v) {
        mAriTag.toggleImediateAlarm();
        // Starts the speaker animation from its first frame; updateView stops it again once the
        // tag reports it is no longer alarming.
        speakerAnimation.start();
        speakerAnimation.selectDrawable(0);
    }

    public void toggleAlertLoss(View v) {
        mAriTag.mAlertLoss = !mAriTag.mAlertLoss;
        updateView();
        mAriTagController.storeAriTags();
    }

    private void updateView() {

         // Posted to the UI thread because the observer and broadcast callbacks can run elsewhere;
         // on the UI thread it runs at once.
         runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 mActiveButton.setChecked(mAriTag.isAcitve());
                 mImediateAlertButton.setEnabled(mAriTag.isConnected());
                 mLocationButton.setEnabled(mAriTag.mLostLocation != null);
                 mRssiBar.alarm = mAriTag.mCondition == ariTag.ariTagCondition.RED;
                 // Loss levels are stored with the opposite sign of the seek bar, e.g. a level of
                 // -80 shows as progress 80; the seek bar listener turns it back.
                 mAlertLossLevel.setProgress(mAriTag.mLossAlertLevel * -1);

                 if (mAriTag.mAlertLoss) {
                     mAlertButton.setImageResource(R.drawable.bell_on);
                 }
                 else {
                     mAlertButton.setImageResource(R.drawable.bell_off);
                 }

                 if (mAriTag.mLostLocation != null) {
                     mLocationTime.setText(DateUtils.getRelativeTimeSpanString(mAriTag.mLostLocation.getTime()));
                 }

                 // Description, battery and signal are refreshed only while the tag is active and
                 // connected; otherwise the battery shows "---" and the signal bar is disabled.
                 if (!mAriTag.isAcitve() || !mAriTag.isConnected()) {
                     mBatteryLevel.setText("---");
                     mRssiBar.setEnabled(false);
                 }
                 else {
                    mDescription.setText(mAriTag.mDescription);
                    mBatteryLevel.setText(mAriTag.mBatteryLevel.toString() + "%");
                    mRssiBar.setProgress(mAriTag.mRSSI * -1);
                    // The level listener is attached only in this branch, so level changes are
                    // saved only after the tag has been active and connected while this screen was
                    // shown.
                    mAlertLossLevel.setOnSeekBarChangeListener(mAlertLossLevelListener);
                    mRssiBar.setEnabled(true);
                 }

                 // Keeps the animation matching the alarm state, resetting it to the first frame
                 // when it stops.
                 if (!mAriTag.isAlarming() && speakerAnimation.isRunning()) {
                     speakerAnimation.stop();
                     speakerAnimation.selectDrawable(0);
                 }
                 else if (mAriTag.isAlarming() && !speakerAnimation.isRunning()) {
                     speakerAnimation.start();
                 }
                 if (mAriTag.scaledImage != null) {
                     mPictureButton.setImageBitmap(mAriTag.scaledImage);
                 }
                 mAriTagVersion.setText(mAriTag.mModelNumber + " / " + mAriTag.mSoftwareRevision);
                 mAriTagId.setText(mAriTag.mId);
                 // During a firmware update the active switch and the loss level bar are locked.
                 mActiveButton.setEnabled(!mAriTag.atFwUpdate());
                 mAlertLossLevel.setEnabled(!mAriTag.atFwUpdate());
             }
         });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.firmwareUpdate);
        // Runs each time the menu is shown, so the firmware item appears only while needUpdate
        // reports a newer firmware for this model and revision.
        item.setVisible(ariTagFirmware.needUpdate(mAriTag.mModelNumber, mAriTag.mSoftwareRevision));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean intercept = true;
        int id = item.getItemId();

        if (id == R.id.deleteTag) {

            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

            dlgAlert.setTitle("Delete " + mAriTag.mDescription);
            dlgAlert.setMessage("Sure you wanna do this!");

            dlgAlert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}});

            dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Removal goes through the service, then the screen closes because its tag no
                    // longer exists.
                    mAriTagService.removeAriTag(mAriTag);
                    finish();
                }});

            dlgAlert.show();
        }
        else if (id == R.id.renameTag) {
            RenameDialog dialog = new RenameDialog();
            FragmentManager fragmentManger = getFragmentManager();
            dialog.show(fragmentManger, "fragment_rename");
        }
        else if (id == R.id.firmwareUpdate) {
            Intent firmwareUpdate = new Intent(DetailActivity.this, FirmwareUpdate.class);
            // The index is looked up again from the controller instead of reusing mPosition.
            firmwareUpdate.putExtra(SELECTED_INDEX, mAriTagController.getIndex(mAriTag));
            startActivity(firmwareUpdate);
        }
        else {
            intercept = super.onOptionsItemSelected(item);
        }
        return intercept;
    }

    public void viewNotification() {
        // Shows the name of the alarming tag as reported by the service singleton; pressing OK
        // cancels the service notification.
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Out of range");
        dlgAlert.setMessage(AriTagService.getInstance().getAlarminTagName());
        dlgAlert.setNeutralButton("OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // cancel notification
                        mAriTagService.cancelNotification();
                    }
                });
        dlgAlert.show();
    }

    private SeekBar.OnSeekBarChangeListener mAlertLossLevelListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.i(TAG, "Set Alert lecel to " + String.valueOf(progress));
            // Stores the negated progress, e.g. progress 70 becomes level -70, and persists on
            // every change whether or not the user moved the bar.
            mAriTag.mLossAlertLevel = progress * -1;
            mAriTagController.storeAriTags();
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The two checks are independent, so one broadcast runs only the branch that matches
            // its action.
            if (AriTagService.ACTION_DATA_AVAILABLE.equals(action)) {
                updateView();
            }
            if (AriTagService.ACTION_OUT_OF_RANGE.equals(action)) {
                viewNotification();
            }
        }
    };

    /**
     * Matches the two actions handled by mGattUpdateReceiver; both must be listed here or that
     * receiver never gets them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AriTagService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(AriTagService.ACTION_OUT_OF_RANGE);
        return intentFilter;
    }

    @Override
    public void onFinishRenameDialog(String name) {
        // The description field is not redrawn here; it shows the new name at the next updateView
        // that runs while the tag is active and connected.
        mAriTag.mDescription = name;
        mAriTagController.storeAriTags();
    }
}
