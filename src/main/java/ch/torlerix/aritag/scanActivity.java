/*
 * Picks one tag by scanning for Bluetooth LE devices and hands its address to AriTagService for
 * adding. It binds to the service in onCreate. The scan runs between onResume and onPause. Each
 * scan result updates bestDevice, the strongest signal seen so far. A result above -48 dBm is
 * added at once and ends the screen. If none comes, a 5000 ms timer stops the scan, closes the
 * screen and adds bestDevice. The timer and the scan callback share bestDevice and the timer, and
 * whichever path runs first cancels the other.
 */
package ch.torlerix.aritag;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Timer;
import java.util.TimerTask;

public class scanActivity extends Activity {

	
	
    private BluetoothAdapter mBluetoothAdapter;
    private AriTagController mAriTagController;
    private AriTagService mAriTagService;
    
    private Timer timer;
    
    /**
     * Mutable record of the strongest result so far; only one instance exists, reused for the
     * whole scan.
     */
    private class scanedTag
    {
    	public int rssi;
    	public String address;
    	scanedTag()
    	{
    		// The start value is lower than any reading the callback compares against, so the
    		// first scan result always replaces it.
    		rssi=-256;
    	}
    	scanedTag(int rssi, String addr)
    	{
    		this.rssi=rssi;
    		address=addr;
    	}
    };
    
    private scanedTag bestDevice;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works for a binder from a service in the same process that returns a
            // LocalBinder.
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

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

        	// Strict comparison keeps the first device on a tie: readings of -70, -60, -60 from A,
        	// B, C leave B as best.
        	if (bestDevice.rssi < rssi)
        	{
        		bestDevice.rssi = rssi;
        		bestDevice.address = device.getAddress();
        	}
        	
        	// A very strong signal means the tag is right next to the phone: take it at once
        	if (rssi > -48)
        	{

				// addDevice runs on its own thread, off the scan callback thread. The service
				// runs from the launcher on, even before this screen's binding completes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						AriTagService.getInstance().addDevice(device.getAddress());
					}
				}).start();
				

	        	// Cancelling the timer keeps its 5000 ms task from later adding bestDevice and
	        	// calling finish a second time.
	        	timer.cancel();
	        	timer.purge();
	            mBluetoothAdapter.stopLeScan(mLeScanCallback);
	            finish();
        	}
        	

        }
    };	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        
        
        BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mAriTagController= AriTagController.getInstance(getApplicationContext());
        
        final Intent gattServiceIntent = new Intent(this, AriTagService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        
        bestDevice= new scanedTag();
        
        
        // Timer runs its task on its own background thread, not the UI thread.
        timer =new Timer();
        
        // After the scan period, take the strongest device seen so far
        timer.schedule(new TimerTask(){

			@Override
			public void run() {
		        // The scan stops before bestDevice is read, so no later result can change it after
		        // the period.
		        mBluetoothAdapter.stopLeScan(mLeScanCallback);
		        finish();

				new Thread(new Runnable() {
					@Override
					public void run() {
						// This path uses the bound service reference set in onServiceConnected,
						// not AriTagService.getInstance().
						mAriTagService.addDevice(bestDevice.address);
					}
				}).start();
			}}, 5000);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Scanning runs only while the screen is in the foreground; onPause stops the same callback.
     */
    protected void onResume()
    {
    	mBluetoothAdapter.startLeScan(mLeScanCallback);
    	super.onResume();
    }
    
    protected void onPause()
    {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    	super.onPause();
    }
    
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Leaving before the scan period ends adds nothing.
    	timer.cancel();
    	// Pairs with bindService in onCreate.
    	unbindService(mServiceConnection);
    	mBluetoothAdapter=null;
    }
}
