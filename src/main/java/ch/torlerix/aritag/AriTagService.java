/*
 * A started and bound Android service that owns the Bluetooth adapter and the phone's reactions to
 * tags. Screens bind through LocalBinder and must call initialize before addDevice or
 * setBleDevice, since both use the adapter it stores. The first successful initialize also turns
 * on the tags the controller loaded as active. List changes go through AriTagController and are
 * written at once with storeAriTags, and screens hear of new data through the
 * ACTION_DATA_AVAILABLE broadcast from updateData. An out-of-range alarm raises one notification
 * with a fixed id plus an ACTION_OUT_OF_RANGE broadcast.
 */
package ch.torlerix.aritag;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the Bluetooth side of the tags running while the screens come and go, and raises the
 * phone's alarms for them.
 */
public class AriTagService extends Service {
    private final static String TAG = AriTagService.class.getSimpleName();

    public final static String ACTION_DATA_AVAILABLE = "ch.torlerix.aritag.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_OUT_OF_RANGE = "ch.torlerix.aritag.OUT_OF_RANGE";
    private final static int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate so code without a binding can reach the running service; null before the
     * service is first created.
     */
    private static AriTagService mInstance;

    private final IBinder mBinder = new LocalBinder();
    private AriTagController mAriTagController;
    private BluetoothAdapter mBluetoothAdapter;
    private MediaPlayer mPhoneFindAlarm;
    /**
     * Description of the tag in the latest out-of-range notification, read back through
     * getAlarminTagName.
     */
    private String mAlarmingTagName;

    public class LocalBinder extends Binder {
        /**
         * Hands out the service object itself, so it works only for clients in the same process.
         */
        AriTagService getService() {
            return AriTagService.this;
        }
    }

    public static AriTagService getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Application context, so the shared controller never holds this service.
        mAriTagController = AriTagController.getInstance(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Gets the Bluetooth adapter; the first time, the tags stored as active are connected again.
     */
    public boolean initialize() {
        // Later calls return at once, so stored active tags are turned on once per service
        // instance, not on every rebind.
        if (mBluetoothAdapter != null) {
            return true;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // On a device without Bluetooth the field stays null and the next call tries again.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Turns on the tags whose ACTIVE column was set when the controller loaded the table.
        for (ariTag tag : mAriTagController.getStoredActive()) {
            tag.setActivated(true);
        }
        return true;
    }

    /**
     * Adds the tag found by scanActivity and connects it. A null address, when no tag was heard,
     * adds nothing.
     */
    public void addDevice(String address) {
        if (address == null) {
            return;
        }
        // Needs initialize to have set the adapter; getRemoteDevice rejects a string that is not a
        // valid Bluetooth address with IllegalArgumentException.
        ariTag tag = new ariTag(this, mBluetoothAdapter.getRemoteDevice(address));
        mAriTagController.add(tag);
        tag.setActivated(true);
        // Stored after setActivated, so isAcitve already reports the new state and the row is
        // written with active 1.
        mAriTagController.storeAriTags();
    }

    /**
     * Attaches the Bluetooth device for a tag whose mId holds its address, such as a tag loaded
     * from the table, and points its context at this service.
     */
    public void setBleDevice(ariTag tag) {
        tag.device = mBluetoothAdapter.getRemoteDevice(tag.mId);
        tag.mContext = this;
    }

    public void removeAriTag(ariTag tag) {
        // An active tag is turned off before it leaves the list; then the table is rewritten
        // without it and open screens are told to refresh.
        if (tag.isAcitve()) {
            tag.setActivated(false);
        }
        mAriTagController.remove(tag);
        mAriTagController.storeAriTags();
        updateData();
    }

    public void showNotification(ariTag tag) {
        // A later alarm overwrites this name, just as its notification replaces this one under the
        // same id.
        mAlarmingTagName = tag.mDescription;

        Intent intent = new Intent(this, DetailActivity.class);
        // The tag's index in the controller, so the notification opens this tag's detail screen;
        // -1 if the tag is no longer listed.
        intent.putExtra(DetailActivity.SELECTED_INDEX, mAriTagController.getIndex(tag));
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the notification opens the most recent alarming tag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.aritag)
                .setContentTitle("Out of range")
                .setContentText(tag.mDescription)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);

        // The broadcast carries no extras; the tag's name is available from getAlarminTagName.
        sendBroadcast(new Intent(ACTION_OUT_OF_RANGE));
    }

    public void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    public String getAlarminTagName() {
        return mAlarmingTagName;
    }

    /**
     * The phone's last known location becomes the lost location of each tag that asked for it.
     */
    public void updateLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS's last fix is preferred, the network provider is the fallback; with neither, flagged
        // tags keep their request and a later call tries again.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        for (int i = 0; i < mAriTagController.count(); i++) {
            ariTag tag = mAriTagController.get(i);
            // updateLocation works as a one-shot request: it is cleared once filled, so the lost
            // location stays the fix from that moment.
            if (tag.updateLocation && location != null) {
                tag.mLostLocation = location;
                tag.updateLocation = false;
            }
        }
        // Sent even when no tag changed.
        updateData();
    }

    public void updateData() {
        sendBroadcast(new Intent(ACTION_DATA_AVAILABLE));
    }

    /**
     * Rings the phone when a tag's button is pressed; the next press stops it.
     */
    public synchronized void togglePhoneFindAlarm() {
        // First call creates and starts a looping player; the next call sees it playing, stops and
        // releases it, and clears the field, so the third call creates a new player.
        if (mPhoneFindAlarm != null && mPhoneFindAlarm.isPlaying()) {
            mPhoneFindAlarm.stop();
            mPhoneFindAlarm.release();
            mPhoneFindAlarm = null;
        } else {
            mPhoneFindAlarm = MediaPlayer.create(this, R.raw.aritag_alarm);
            mPhoneFindAlarm.setLooping(true);
            mPhoneFindAlarm.start();
        }
    }
}
