/*
 * Shows the newest bundled firmware version next to the one installed on the chosen tag, and on a
 * button press runs a background thread that flashes the raw firmware resource to that tag. The
 * tag is looked up in the shared AriTagController by the index from the intent, and the thread
 * reads its revision, connection and condition fields while driving it through reconnect, start,
 * chunked data transfer, finish and a second reconnect. All progress text and the installed
 * revision are posted to the UI thread, so the worker can call updateProgress and updateFwRevision
 * directly.
 */
package ch.torlerix.aritag;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class FirmwareUpdate extends Activity {
	/**
	 * Intent extra key holding the tag's index in the controller; without extras index 0 is used.
	 */
	public static final String SELECTED_INDEX = "selectedIndex";

    private ariTag mAriTag;
    private TextView progressText;
    private ProgressBar updateProgress;
    private Thread updateThread;
    private Button startButton;
	private AriTagController mAriTagController;
	private int mPosition;

	private static final String TAG = FirmwareUpdate.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        updateThread = null;

        progressText = findViewById(R.id.textProgress);
        updateProgress = findViewById(R.id.progressBar);
        startButton = findViewById(R.id.startButton);

        TextView latestVersionView = findViewById(R.id.txtLatestVersion);
        latestVersionView.setText(ariTagFirmware.getVersion());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPosition = extras.getInt(SELECTED_INDEX);
		} else {
			mPosition = 0;
		}

		mAriTagController = AriTagController.getInstance(getApplicationContext());
		mAriTag = mAriTagController.get(mPosition);
        // The start button is disabled while the tag already reports a firmware update in
        // progress.
        startButton.setEnabled(!mAriTag.atFwUpdate());
        updateFwRevision();
    }

    /**
     * Runs on the UI thread so the worker thread can refresh the installed version after the tag
     * reboots.
     */
    private void updateFwRevision() {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView installedVersionView = findViewById(R.id.txtInstalledVersion);
                installedVersionView.setText(mAriTag.mSoftwareRevision);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    public void startButtonClicked(View view) {
        // Disabling at once keeps a second click from starting a second worker thread.
        startButton.setEnabled(false);
        updateThread = new Thread(new Runnable() {
            public void run() {
                // At most two attempts; needUpdate is re-evaluated with the tag's revision after
                // each reboot and reconnect.
                int tries = 2;
                while (tries-- > 0 && ariTagFirmware.needUpdate(mAriTag.mModelNumber, mAriTag.mSoftwareRevision)) {
                    byte[] image_data = new byte[240];
                    boolean start_update = true;
                    byte crc = 0;
                    updateProgress("Setup update devices...", 2);

                    updateProgress("Reconnect to " + mAriTag.mDescription + " ...", 4);

                    // Deactivating, spinning until disconnected, then reactivating and spinning
                    // until GREEN forces a fresh connection before the update starts.
                    mAriTag.setActivated(false);

                    while (mAriTag.isConnected()) ;
                    updateProgress("Reconnect to " + mAriTag.mDescription + " ...", 6);
                    mAriTag.setActivated(true);

                    while (mAriTag.mCondition != ariTag.ariTagCondition.GREEN) ;

                    updateProgress("Start FW update", 10);
                    mAriTag.startFwUpdate();
                    mAriTag.readMemInfo();
                    while (mAriTag.bufferedPackagaes() > 0) ;
                    InputStream inputStream;
                    try {
                        inputStream = getResources().openRawResource(R.raw.aritag);
                        // The size is taken before any read and serves as the progress
                        // denominator.
                        int fwSize = inputStream.available();
                        while (inputStream.available() > 0) {
                            Log.i(TAG, String.format("Image data to send %d", inputStream.available()));
                            int read_bytes = 240;
                            if (inputStream.available() < 240) {
                                read_bytes = inputStream.available();
                            }
                            // When the rest fits in this chunk, the buffer gets one extra byte for
                            // the checksum and start_update is set again; for a 500-byte image the
                            // chunks are 240, 240, then 20 in a 21-byte buffer.
                            if (inputStream.available() == read_bytes) {
                                start_update = true;
                                image_data = new byte[read_bytes + 1];
                            }
                            read_bytes = inputStream.read(image_data, 0, read_bytes);
                            // crc is the running XOR of every image byte across all chunks.
                            for (int x = 0; x < read_bytes; x++) {
                                crc = (byte) (image_data[x] ^ crc);
                            }
                            if (inputStream.available() == 0) {
                                // The checksum goes right after the last data byte of the final
                                // chunk.
                                image_data[read_bytes] = crc;
                            }
                            // Progress is scaled to 97 so the closing steps fill the rest; 500
                            // bytes with 260 left gives 97*240/500 = 46.
                            updateProgress("send data", 97 * (fwSize - inputStream.available()) / fwSize);
                            mAriTag.sendPatchData(image_data, start_update);
                            start_update = false;

                            // With the workaround the final chunk is followed directly by
                            // finishFwUpdate; otherwise the thread spins after every chunk until
                            // getSuotaStatus returns 2.
                            if (ariTagFirmware.fw_update_needs_workaround(mAriTag.mModelNumber, mAriTag.mSoftwareRevision) && inputStream.available() == 0) {
                                mAriTag.finishFwUpdate();
                            } else {
                                while (mAriTag.getSuotaStatus() != 2) ;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        Log.i(TAG, "File load exception");
                        return;
                    }
                    // Only without the workaround is memory info read again and the update
                    // finished here, since the workaround path already finished it inside the
                    // loop.
                    if (!ariTagFirmware.fw_update_needs_workaround(mAriTag.mModelNumber, mAriTag.mSoftwareRevision)) {
                        updateProgress("Verify Image", 98);
                        mAriTag.readMemInfo();
                        updateProgress("Reboot", 99);
                        mAriTag.finishFwUpdate();
                    }
                    else {
                        updateProgress("Reboot", 99);
                    }

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Two-second pause before waiting for the tag to drop the connection.
                        Thread.sleep(2000, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // After the reboot the tag must disconnect, be reactivated and reach GREEN
                    // before its revision is read again.
                    updateProgress("Reconnect to " + mAriTag.mDescription + " ...", 99);
                    while (mAriTag.isConnected()) ;
                    mAriTag.setActivated(true);

                    while (mAriTag.mCondition != ariTag.ariTagCondition.GREEN) ;

                    updateFwRevision();
                }
                // Shown once needUpdate is false or both attempts are used, including when no
                // update was needed.
                updateProgress("Update completed.", 100);
            }
        });
        updateThread.start();
    }

    /**
     * Callers pass done in the 0–100 range of the progress bar.
     */
    private void updateProgress(final String message, final int done) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, message);
                progressText.setText(message);
                updateProgress.setProgress(done);
            }
        });
    }
}
