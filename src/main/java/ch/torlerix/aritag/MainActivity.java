/*
 * The launcher screen shows one row per tag in AriTagController and redraws them whenever
 * AriTagService broadcasts ACTION_DATA_AVAILABLE. onCreate starts the service as well as binding
 * to it, and initialize runs on each connection; if Bluetooth cannot be set up the screen closes.
 * The adapter reads straight from the controller on every call, so rows follow the shared list
 * with no copy of their own. Tapping a row passes its position, the tag's index in the controller,
 * to DetailActivity, and the add menu item opens scanActivity.
 */
package ch.torlerix.aritag;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The launcher: lists the tags of AriTagController and opens DetailActivity for a tapped one.
 */
public class MainActivity extends Activity {
    private AriTagController mAriTagController;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private AriTagService mAriTagService;
    private ariTagAdapter mAdapter;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mAriTagService = ((AriTagService.LocalBinder) service).getService();
            // Runs on each connection; only the first call per service sets up Bluetooth and turns
            // on the stored active tags.
            if (!mAriTagService.initialize()) {
                Log.e("ariTag", "Unable to initialize Bluetooth");
                // Without an adapter no tag can connect, so the launcher closes.
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mAriTagService = null;
        }
    };

    private class ariTagAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAriTagController.count();
        }

        @Override
        public Object getItem(int position) {
            return mAriTagController.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, as the rows map one to one onto the controller's indexes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused; every view in it is set below, so nothing of the previous
            // tag stays visible.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.aritaglistlayout, parent, false);
            }
            ariTag tag = mAriTagController.get(position);

            ((TextView) row.findViewById(R.id.device_name)).setText(tag.mDescription);
            ImageView image = row.findViewById(R.id.imageView);
            // Without a scaled photo the app icon is shown, as the launcher test checks.
            if (tag.scaledImage != null) {
                image.setImageBitmap(tag.scaledImage);
            } else {
                image.setImageResource(R.drawable.aritag);
            }
            RssiBalken rssiBar = row.findViewById(R.id.rssiBar);
            rssiBar.alarm = tag.mCondition == ariTag.ariTagCondition.RED;
            rssiBar.setEnabled(tag.isConnected());
            // RSSI is a negative dBm value, so it is negated for the bar: -55 shows as progress
            // 55, and a stronger signal gives a smaller number.
            rssiBar.setProgress(tag.mRSSI * -1);
            TextView battery = row.findViewById(R.id.battery);
            if (tag.isConnected()) {
                // The battery level is an object whose text gets a percent sign, e.g. 87 gives
                // 87%; a disconnected row shows ---.
                battery.setText(tag.mBatteryLevel.toString() + "%");
            } else {
                battery.setText("---");
            }
            return row;
        }
    }

    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast says nothing of what changed, so every visible row is rebuilt from the
            // controller.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAriTagController = AriTagController.getInstance(getApplicationContext());
        mAdapter = new ariTagAdapter();
        ListView list = findViewById(R.id.container);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detail = new Intent(MainActivity.this, DetailActivity.class);
                // The row position is the tag's index in the controller, because getItem maps
                // positions directly.
                detail.putExtra(DetailActivity.SELECTED_INDEX, position);
                startActivity(detail);
            }
        });

        Intent gattServiceIntent = new Intent(this, AriTagService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds.
        startService(gattServiceIntent);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while visible; the refresh right after covers broadcasts missed while
        // paused.
        registerReceiver(mUpdateReceiver, new IntentFilter(AriTagService.ACTION_DATA_AVAILABLE));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            startActivity(new Intent(this, scanActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
