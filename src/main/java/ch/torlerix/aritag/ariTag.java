/*
 * Models one Bluetooth LE tag: it tracks its connection condition, raises loss and find alarms,
 * and drives firmware patching over GATT. setActivated opens the link, the GATT callback passes
 * connection changes to setConnected, and service discovery then turns on battery and status
 * notifications and reads the device information. Each battery notification starts an RSSI read,
 * whose result feeds updateRSSI; there the GREEN/ORANGE/RED state changes and alarms are raised
 * through AriTagService. All GATT requests go through three queues so that only one is
 * outstanding, and each completion callback issues the next. The firmware methods block their
 * calling thread until the callback thread changes suotaStatus or free2send.
 */
package ch.torlerix.aritag;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class ariTag extends Observable {
    public String mDescription;
    public Integer mBatteryLevel = 100;
    public Integer mRSSI = 0;
    /**
     * RSSI threshold in dBm that updateRSSI compares readings against; RED is left only above this
     * value plus 10.
     */
    public Integer mLossAlertLevel = -90;
    public String mId;
    /**
     * Volatile because the GATT callback thread, timer threads and UI callers all read and change
     * it.
     */
    public volatile ariTagCondition mCondition = ariTagCondition.INACTIVE;
    public BluetoothGatt mGatt = null;
    public boolean mAlertLoss;
    public Context mContext;
    public boolean updateLocation = false;
    public Location mLostLocation;
    private boolean mAlarming = false;
    public File picFile;
    public Bitmap scaledImage;
    public String mSoftwareRevision = "";
    public String mModelNumber = "";
    public BluetoothDevice device;
    /**
     * True when no GATT request is outstanding and all queues are empty. Set false by each
     * characteristic write and back to true by handleNextQueue or a connection change; the
     * firmware loops spin on it.
     */
    private volatile boolean free2send = true;
    
    private final static String TAG = ariTag.class.getSimpleName();
    private boolean mShutDown = false;
    private Timer disconnectTimer;
    private Timer alarmTimer;
    private boolean ariTagFindAlarmFired = false;
    private boolean linkLossAlarmFired = false;
    
    /**
     * Last value notified on the SUOTA status characteristic; startFwUpdate and finishFwUpdate
     * poll it from another thread.
     */
    private volatile int suotaStatus;
    private boolean atFwUpdate = false;
    /**
     * Filled by a memory-info read as an unsigned 32-bit value; readMemInfo uses -1 as "not yet
     * answered".
     */
    private volatile int totalNumberOfReceivedByte;
    /**
     * The head of each queue is the request in flight or waiting; a completion callback removes
     * it, and handleNextQueue serves reads first, then descriptor writes, then characteristic
     * writes.
     */
    private Queue<BluetoothGattCharacteristic> readCharacteristicQueue = new LinkedList<BluetoothGattCharacteristic>();
    private Queue<BluetoothGattCharacteristic> writeCharacteristicQueue = new LinkedList<BluetoothGattCharacteristic>();
	private Queue<BluetoothGattDescriptor> writeDescriptorQueue = new LinkedList<BluetoothGattDescriptor>();
    
	/**
	 * One-shot task scheduled 500 ms after a link drop; it runs only if the link does not come
	 * back first, because reconnecting cancels disconnectTimer.
	 */
	public class ariTagTimerTask extends TimerTask {
		private ariTag mTag;
		
		public ariTagTimerTask(ariTag tag) {
			mTag = tag;
		}
		
		/**
		 * Shows the loss notification, cancels itself so the timer does not reuse it, then asks
		 * for the phone's current location.
		 */
		public void run() {
			Log.i(TAG, mDescription + " alarm fired.");
			AriTagService.getInstance().showNotification(mTag);
			cancel();
			
			setLocation();
		}
	}
	
    /**
     * Condition of the tag; getValue exposes a fixed number per state, from 0 for INACTIVE up to 4
     * for RED.
     */
    public enum ariTagCondition {
    	INACTIVE(0),
    	CONNECTING(1),
    	GREEN(2),
    	ORANGE(3),
    	RED(4);
    	private int value;
    	ariTagCondition(int value) {
    		this.value = value; 
    	}
    	public int getValue() {
    		return this.value;
    	}
    };
    
    ariTag() {
    	super();
    }
    
    ariTag(String description, String Id) {
    	this();
    	mDescription = description;
    	mId = Id;
    }
    
    /**
     * mId is the device's Bluetooth address, which loadImage also uses to name the picture file.
     */
    ariTag(Context context, BluetoothDevice device) {
    	super();
	    
		this.device = device;
		this.mDescription = device.getName();
    	this.mId = device.getAddress();
	    this.mContext = context;
    }

    /**
     * An id such as "AA:BB:CC:DD:EE:FF" gives "aa_bb_cc_dd_ee_ff.jpeg" in the app's external files
     * directory; scaledImage becomes null when that file is missing or cannot be decoded.
     */
    public void loadImage() {
		// pic file
		picFile = new File(mContext.getExternalFilesDir(null) + "/" + mId.replaceAll(":", "_").toLowerCase() + ".jpeg");
		scaledImage = BitmapFactory.decodeFile(picFile.getPath());
    }
    
    public void updateBatteryLevel(Integer batteryLevel) {
    	mBatteryLevel = batteryLevel;
    }

    public boolean isAcitve() {
    	return (mCondition != ariTagCondition.INACTIVE);
    }
    
    private void setLocation() {
		updateLocation = true;
		AriTagService.getInstance().updateLocation();    	
    }
    
    /**
     * Only the three signal states count as connected; CONNECTING does not.
     */
    public boolean isConnected() {
    	boolean retValue = false;
    	
    	switch(mCondition) {
			case INACTIVE:
			case CONNECTING:
				retValue = false;
				break;
			case GREEN:
			case ORANGE:
			case RED:
				retValue = true;
				break;
    	}
    	
    	return retValue;
    }
    
    /**
     * Runs on each RSSI reading. With the default threshold of -90, a reading of -95 moves GREEN
     * to ORANGE, and the next reading at or below -90 moves it to RED; a reading above -90 instead
     * returns it to GREEN. So two weak readings in a row are needed before the alarm starts.
     */
    public void updateRSSI(Integer RSSI) {
    	mRSSI = RSSI;
    	
		switch (mCondition) {
			case GREEN:
		    	if (RSSI < mLossAlertLevel) {
					mCondition = ariTagCondition.ORANGE;
		    	}
		    	break;
			case ORANGE:
		    	if (RSSI <= mLossAlertLevel) {
					mCondition = ariTagCondition.RED;
					
					if (mAlertLoss) {
						Log.i(TAG, mDescription + " alarm fired!");
						linkLossAlarmFired = true;
						AriTagService.getInstance().showNotification(this);
						// The tag's own link-loss alert is switched off and its immediate alert
						// on, both as queued characteristic writes.
						setLinkLossAlarm(false);
						
						setImediateAlarm(true);
					}
					
					setLocation();
		    	} else {
		    		mCondition = ariTagCondition.GREEN;
		    	}
				break;
			case RED:
				// Hysteresis: with the threshold at -90, RED is left only for readings above -80,
				// so a signal near the limit does not flip the alarm on and off.
				if (RSSI > mLossAlertLevel + 10) {
					// connection restored
					mCondition = ariTagCondition.GREEN;
					
					// stop alarms
					setImediateAlarm(false);
					AriTagService.getInstance().cancelNotification();

					if (mAlertLoss) {
						setLinkLossAlarm(true);
					} else {
						setLinkLossAlarm(false);
					}
				}
				break;
			case INACTIVE:
			case CONNECTING:
				break;
		}
		
		setChanged();
		notifyObservers();
		
		// updata data in activity
		AriTagService.getInstance().updateData();
    }
    
    /**
     * Activation starts a connection only from INACTIVE. Deactivation sets INACTIVE before
     * disconnecting, so the callbacks that follow see the tag as inactive.
     */
    public void setActivated(Boolean state) {
    	Log.i(TAG, mDescription + " changed activated to " + state.toString());
    	if (state) {
    		switch(mCondition) {
    		case INACTIVE:
    			if (device == null) {
    				AriTagService.getInstance().setBleDevice(this);
    			}
    			
    			// Connect to tag
    			// This line should result with a call to onServicesDiscovered ...
    		    new Thread(new Runnable() {
    		        public void run() {
    		    		if (mGatt == null) {
    		    			mGatt = device.connectGatt(mContext, true, mGattCallback);
    	    			} else {
    	    				mGatt.connect();
    	    			}
    		        }
    		    }).start();
    			
    			// Set right after the thread starts, so the condition is CONNECTING before the
    			// link is up; setConnected(true) relies on this to begin discovery.
    			mCondition = ariTagCondition.CONNECTING;
    			break;
			case CONNECTING:
			case GREEN:
			case ORANGE:
			case RED:
				break;
    		}
    	} else {
    		ariTagCondition oldCondition = mCondition;
    		mCondition = ariTagCondition.INACTIVE;
    		
    		switch(oldCondition) {
    		case INACTIVE:
    			break;
    		case CONNECTING:
    		case GREEN:
    		case ORANGE:
    			// the connect thread may not have opened mGatt yet; then the connection that it
    			// opens finds the tag inactive and drops itself
    			if (mGatt != null) {
    				setImediateAlarm(false);
    				mGatt.disconnect();
    			}
    			break;
			case RED:
    			setImediateAlarm(false);
				mGatt.disconnect();
    			break;
    		}
    	}
    	
		setChanged();
		notifyObservers();
		
		// updata data in activity
		AriTagService.getInstance().updateData();
    }
    
    /**
     * Driven by onConnectionStateChange. On connect it starts discovery or drops an unwanted link;
     * on a drop it schedules the loss notification and reconnects unless the tag is shut down.
     */
    public void setConnected(Boolean state) {
    	if (state) {
    		switch(mCondition) {
    		// A link that comes up after the user deactivated the tag is dropped at once.
    		case INACTIVE:
    			mGatt.disconnect();
    			break;
    		case CONNECTING:
    			// Attempts to discover services after successful connection.
    			mCondition = ariTagCondition.RED;
    			Log.i(TAG, "Attempting to start service discovery:" + mGatt.discoverServices());
    			
    			// Cancels the delayed loss notification if the link returned within 500 ms of
    			// dropping.
    			if (disconnectTimer != null) {
    				disconnectTimer.cancel();
    			}
    			AriTagService.getInstance().cancelNotification();
    			break;
			case GREEN:
			case ORANGE:
			case RED:
				AriTagService.getInstance().cancelNotification();
    			break;
			}
    	} else {
    		switch (mCondition) {
    		case INACTIVE:
    			setChanged();
    			notifyObservers();
    			
    			// updata data in activity
    			AriTagService.getInstance().updateData();
    			return;
    		case CONNECTING:
    		case GREEN:
    		case ORANGE:
    			// RED skips this because reaching RED in updateRSSI has already run the alarm
    			// path.
    			if (!mShutDown && mAlertLoss) {
				    disconnectTimer = new Timer();
				    disconnectTimer.schedule(new ariTagTimerTask(this), 500);
    			}
    			break;
			case RED:
				break;
    		}
    		
    		// Setting CONNECTING before reconnecting makes the next connected event start
    		// discovery again.
    		if (!mShutDown) {
    			mCondition = ariTagCondition.CONNECTING;
    			mGatt.disconnect();
    			mGatt.connect();
    		} else {
    			mGatt.disconnect();
    			mGatt.close();
    		}
    	}
    	
		setChanged();
		notifyObservers();
		
		// updata data in activity
		AriTagService.getInstance().updateData();
	}
    
	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A change of link state leaves no request in flight, so the queues are emptied and
			// free2send is reset; otherwise the next request would wait forever and the firmware
			// loops would never end.
			synchronized (ariTag.this) {
				writeCharacteristicQueue.clear();
				readCharacteristicQueue.clear();
				writeDescriptorQueue.clear();
				free2send = true;
			}
			
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT " + mId + " server.");
				
				setConnected(true);
				
				atFwUpdate = false;
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT " + mId + " server.");
				
				setConnected(false); 
			}
		}
	
		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (BluetoothGattService gattService : gatt.getServices()) {
					Log.d(TAG, "Discovered service: " + gattService.getUuid());
					for (final BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
						Log.d(TAG, "  - Characteristics: " + gattCharacteristic.getUuid());
					}
				}
				
				BluetoothGattService batteryService = gatt.getService(ariTagGattAttributes.BATTERY_SERVICE);
				BluetoothGattCharacteristic gattBatteryLevel = batteryService == null ? null : batteryService.getCharacteristic(ariTagGattAttributes.BATTERY_LEVEL_CHARACTERISTIC);
				if (gattBatteryLevel != null) {
					// Notifications need both the local setting and the client configuration
					// descriptor written on the tag.
					gatt.setCharacteristicNotification(gattBatteryLevel, true);
					BluetoothGattDescriptor descriptor = gattBatteryLevel.getDescriptor(ariTagGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					writeGattDescriptor(descriptor);
				}
				
				BluetoothGattService suotaService = gatt.getService(ariTagGattAttributes.SUOTA_SERVICE);
				BluetoothGattCharacteristic gattSpotaStatusLevel = suotaService == null ? null : suotaService.getCharacteristic(ariTagGattAttributes.SUOTA_SERV_STATUS_CHARACTERISTIC);
				if (gattSpotaStatusLevel != null) {
					gatt.setCharacteristicNotification(gattSpotaStatusLevel, true);
					
					BluetoothGattDescriptor descriptor = gattSpotaStatusLevel.getDescriptor(ariTagGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					writeGattDescriptor(descriptor);
				}
				
				BluetoothGattService deviceInformationService = gatt.getService(ariTagGattAttributes.DEVICE_INFORMATION_SERVICE);
				BluetoothGattCharacteristic gattModelNumber = deviceInformationService == null ? null : deviceInformationService.getCharacteristic(ariTagGattAttributes.MODEL_NUMBER_CHARACTERISTIC);
				if (gattModelNumber != null) {
					readGattCharacteristic(gattModelNumber);
					// The software revision is read only when the model-number characteristic
					// exists in the same service.
					BluetoothGattCharacteristic gattSoftwareVersion = gatt.getService(ariTagGattAttributes.DEVICE_INFORMATION_SERVICE).getCharacteristic(ariTagGattAttributes.SOFTWARE_REVISION_CHARACTERISTIC);
					readGattCharacteristic(gattSoftwareVersion);
				}
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
	
		// Called with the lock held after a completion has removed its request; it issues the next
		// head without removing it, or sets free2send when all three queues are empty.
		private void handleNextQueue() {
			if (readCharacteristicQueue.size() > 0) {
				mGatt.readCharacteristic(readCharacteristicQueue.element());
			} else if (writeDescriptorQueue.size() > 0 ) {
				mGatt.writeDescriptor(writeDescriptorQueue.element());
			} else if (writeCharacteristicQueue.size() > 0 ) {
				mGatt.writeCharacteristic(writeCharacteristicQueue.element());
			} else {
				free2send = true;
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicRead.");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(ariTagGattAttributes.SOFTWARE_REVISION_CHARACTERISTIC)) {
					mSoftwareRevision = characteristic.getStringValue(0);
				} else if (characteristic.getUuid().equals(ariTagGattAttributes.MODEL_NUMBER_CHARACTERISTIC)) {
					mModelNumber = characteristic.getStringValue(0);
				} else if (characteristic.getUuid().equals(ariTagGattAttributes.SUOTA_MEM_INFO_CHARACTERISTIC)) {
					totalNumberOfReceivedByte = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
				}
			}
			
			synchronized (ariTag.this) {
				readCharacteristicQueue.remove();
				handleNextQueue();
			}
		}
		
		@Override
		// Characteristic notification
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.d(TAG, "onCharacteristicChanged.");
			Log.i(TAG, "Update characteristic: " + characteristic + "/" + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			
			// Each battery notification also starts an RSSI read; its callback runs updateRSSI, so
			// signal checks follow the tag's notification rate.
			if (characteristic.getUuid().equals(ariTagGattAttributes.BATTERY_LEVEL_CHARACTERISTIC)) {
				updateBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				
				new Thread(new Runnable() {
			        public void run() {
				    	// update RSSI
				    	mGatt.readRemoteRssi();
			        }
			    }).start();
			} else if (characteristic.getUuid().equals(ariTagGattAttributes.SUOTA_SERV_STATUS_CHARACTERISTIC)) {
				Log.i(TAG, "User pressed key.");
				
				int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				// A key press on the tag is ignored during a firmware update; otherwise it ends a
				// pending link-loss notification or toggles the phone finder.
				if ((status == 129 || status == 130) && !atFwUpdate) {
					if (linkLossAlarmFired) {
						Log.i(TAG, "Link Loss Alarm off.");
						AriTagService.getInstance().cancelNotification();
					} else {
						Log.i(TAG, "Phone finder.");
						AriTagService.getInstance().togglePhoneFindAlarm();
					}
				}
				
				Log.i(TAG, String.format("SUOTA status: %d", status));
				// Stored for every notified value, not only key presses, so the firmware loops can
				// see the values they wait for.
				suotaStatus = status;
			}
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d(TAG, "onReadRemoteRssi.");
			updateRSSI(rssi);
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorRead.");
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite.");
			synchronized (ariTag.this) {
				writeDescriptorQueue.remove();
				handleNextQueue();
			}
		}
		
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onReliableWriteCompleted.");
		}
	
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicWrite.");
			synchronized (ariTag.this) {
				writeCharacteristicQueue.remove();
				handleNextQueue();
			}
		}
	};
	
	/**
	 * Count of requests waiting or in flight across all three queues.
	 */
	public synchronized int bufferedPackagaes() {
		return readCharacteristicQueue.size() + writeCharacteristicQueue.size() + writeDescriptorQueue.size();
	}
	
	/**
	 * Called right after an add under the lock: a total of exactly 1 means nothing else is
	 * pending, so the caller must send now; otherwise a completion callback sends it later.
	 */
	private boolean sendQueue() {
		return ((readCharacteristicQueue.size() + writeCharacteristicQueue.size() + writeDescriptorQueue.size()) == 1);
	}
	
	private synchronized void writeGattDescriptor(BluetoothGattDescriptor descriptor){
		writeDescriptorQueue.add(descriptor);
		
		if (sendQueue()) {
			mGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Clears free2send before queueing so a waiting loop cannot pass before this write completes.
	 */
	private synchronized void writeGattCharacteristic(BluetoothGattCharacteristic characteristic){
		free2send = false;
		
		writeCharacteristicQueue.add(characteristic);
		
		if (sendQueue()) {
			mGatt.writeCharacteristic(characteristic);
		}
	}

	private synchronized void readGattCharacteristic(BluetoothGattCharacteristic characteristic){
		readCharacteristicQueue.add(characteristic);

		if (sendQueue()) {
			mGatt.readCharacteristic(characteristic);
		}
	}

	/**
	 * Switching on also starts a 30-second timer that switches the alarm off and notifies
	 * observers; switching off early cancels that timer.
	 */
	public void toggleImediateAlarm() {
		if (mAlarming) {
			mAlarming = false;
			alarmTimer.cancel();
		} else {
			mAlarming = true;
			alarmTimer = new Timer();
		    alarmTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// make shure user gets informed
					mAlarming = false;
					setImediateAlarm(false);
					
					setChanged();
					notifyObservers();
					
					// updata data in activity
					AriTagService.getInstance().updateData();
					
					cancel();	
				}
		    }, 30000);
		}
	    setImediateAlarm(mAlarming);
	}
	
	/**
	 * Writes a one-byte level of 2 to switch the tag's alert on or 0 to switch it off; nothing is
	 * written when the service is absent.
	 */
	public void setImediateAlarm(boolean state) {
		BluetoothGattService immediateService = mGatt.getService(ariTagGattAttributes.IMMEDIATE_ALERT_SERVICE);
		if (immediateService != null) {
			BluetoothGattCharacteristic immideatAlarm = immediateService.getCharacteristic(ariTagGattAttributes.ALERT_LEVEL_CHARACTERISTIC);
			if (state) {
				immideatAlarm.setValue(new byte[] {2});
			} else {
				immideatAlarm.setValue(new byte[] {0});
				// Clearing this makes the next key press toggle the phone finder instead of ending
				// a loss alarm.
				linkLossAlarmFired = false;
			}
			writeGattCharacteristic(immideatAlarm);
		}
	}

	/**
	 * Same one-byte write as setImediateAlarm, on the link-loss service, whose value the tag uses
	 * when the link drops.
	 */
	public void setLinkLossAlarm(boolean state) {
		BluetoothGattService lossAlertService = mGatt.getService(ariTagGattAttributes.LINK_LOSS_SERVICE);
		if (lossAlertService != null) {
			BluetoothGattCharacteristic lossAlert = lossAlertService.getCharacteristic(ariTagGattAttributes.ALERT_LEVEL_CHARACTERISTIC);
			if (state) {
				lossAlert.setValue(new byte[] {2});
			} else {
				lossAlert.setValue(new byte[] {0});
			}
			writeGattCharacteristic(lossAlert);
		}
	}

	public boolean isAlarming() {
		return mAlarming;
	}
	
	/**
	 * Blocks the calling thread until a SUOTA status notification sets suotaStatus to 16, then
	 * queues the GPIO map write; atFwUpdate makes key-press notifications be ignored meanwhile.
	 */
	public void startFwUpdate() {
		atFwUpdate = true;
		suotaStatus = 0;
		
		BluetoothGattService suotaService = mGatt.getService(ariTagGattAttributes.SUOTA_SERVICE);
		if (suotaService != null) {
			BluetoothGattCharacteristic MemDevCharacterstic = suotaService.getCharacteristic(ariTagGattAttributes.SUOTA_MEM_DEV_CHARACTERISTIC);
			MemDevCharacterstic.setValue(new byte[] {});
			writeGattCharacteristic(MemDevCharacterstic);

			while (suotaStatus != 16) {
			}

			BluetoothGattCharacteristic GpioMapCharacterstic = suotaService.getCharacteristic(ariTagGattAttributes.SUOTA_GPIO_MAP_CHARACTERISTIC);
			GpioMapCharacterstic.setValue(new byte[] {});
			writeGattCharacteristic(GpioMapCharacterstic);
		}
	}
	
	/**
	 * A call with sentLength true first queues a two-byte length and then the data in chunks of 20
	 * bytes, each sent without response. Every chunk waits until all queues are empty before the
	 * next one is written.
	 */
	public void sendPatchData(byte[] data, boolean sentLength) {
		byte[] block = new byte[20];
		
		BluetoothGattService suotaService = mGatt.getService(ariTagGattAttributes.SUOTA_SERVICE);
		if (suotaService != null) {
			if (sentLength) {
				BluetoothGattCharacteristic characterstic = suotaService.getCharacteristic(ariTagGattAttributes.SUOTA_PATCH_LEN_CHARACTERISTIC);
				// Written as little endian: a length of 300 (0x012C) becomes the bytes 0x2C, 0x01.
				byte[] lengthBytes = ByteBuffer.allocate(2).putShort(Short.reverseBytes((short)data.length)).array();
				characterstic.setValue(lengthBytes);
				writeGattCharacteristic(characterstic);
			}
			
			BluetoothGattCharacteristic characterstic = suotaService.getCharacteristic(ariTagGattAttributes.SUOTA_PATCH_DATA_CHARACTERISTIC);
			characterstic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			ByteArrayInputStream stream=new ByteArrayInputStream(data);

			
			Log.i(TAG, String.format("send block of %d bytes.", stream.available()));
			while (stream.available() > 0) {
				int blocksize;
				
				// A 45-byte array is sent as 20, 20 and 5 bytes; only the last chunk gets a
				// smaller array, so the whole array is sent.
				if (stream.available() >= 20) {
					blocksize = 20;
				} else {
					blocksize = stream.available();
					block = new byte[blocksize];
				}
				
				stream.read(block, 0, blocksize);
				characterstic.setValue(block);
				
				suotaStatus = 0;
				writeGattCharacteristic(characterstic);
				
				while (!free2send) {
				}
			}
		}
	}

	/**
	 * Queues the end write, waits until status 2 is notified and the queues are empty, queues a
	 * second write on the same characteristic, then clears atFwUpdate so key presses are handled
	 * again.
	 */
	public void finishFwUpdate() {
		BluetoothGattService suotaService = mGatt.getService(ariTagGattAttributes.SUOTA_SERVICE);
		if (suotaService != null) {
			BluetoothGattCharacteristic EndCharacterstic = suotaService.getCharacteristic(ariTagGattAttributes.SUOTA_MEM_DEV_CHARACTERISTIC);
			suotaStatus = 0;
			EndCharacterstic.setValue(new byte[] {});
			writeGattCharacteristic(EndCharacterstic);
			
			while (suotaStatus != 2) {
			}

			while (!free2send) {
			}

			BluetoothGattCharacteristic BootCharacterstic = suotaService.getCharacteristic(ariTagGattAttributes.SUOTA_MEM_DEV_CHARACTERISTIC);
			BootCharacterstic.setValue(new byte[] {});
			writeGattCharacteristic(BootCharacterstic);
		}
		
		atFwUpdate = false;
	}

	/**
	 * Blocks the calling thread until onCharacteristicRead stores the value, then logs it.
	 */
	public void readMemInfo() {
		BluetoothGattService suotaService = mGatt.getService(ariTagGattAttributes.SUOTA_SERVICE);
		if (suotaService != null) {
			totalNumberOfReceivedByte = -1;
			BluetoothGattCharacteristic characterstic = suotaService.getCharacteristic(ariTagGattAttributes.SUOTA_MEM_INFO_CHARACTERISTIC);
			readGattCharacteristic(characterstic);
			
			// until the read is answered: a failed read leaves -1, a lost link clears the queues
			while (totalNumberOfReceivedByte == -1 && bufferedPackagaes() > 0) {
			}
			
			Log.i(TAG, String.format("Total number of received byte: %d", totalNumberOfReceivedByte));
		}
	}

	public int getSuotaStatus() {
		return suotaStatus;
	}

	public boolean atFwUpdate() {
		return atFwUpdate;
	}
}
