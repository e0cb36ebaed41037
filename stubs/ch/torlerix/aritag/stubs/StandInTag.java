/*
 * Runs one tag from a single scheduled radio thread. About every 100 ms, tick() reports the device
 * to each LE scan callback that has been registered for at least 300 ms, connects each Link that
 * the app wants connected, and notifies the battery level to subscribed links. Each GATT
 * connection that the app opens becomes a Link, which puts itself in as the shadow's callback, so
 * the app's calls reach the tag first and the tag's answers are passed on to the app's own
 * callback. Writes go through the synchronized written(), which keeps the alert levels and the
 * three SUOTA steps. One more memory-device write after a verified image reboots the tag: it stays
 * off for rebootMillis and then takes its revision from a version string found in the image. The
 * radio thread keeps running until shutdown().
 */
package ch.torlerix.aritag.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowBluetoothGatt;

import ch.torlerix.aritag.ariTagGattAttributes;

/**
 * STAND-IN for one ariTag, the Bluetooth LE key-finder tag: a device, so it is not rebuilt. It
 * plays the tag through Robolectric's own Bluetooth shadows so that the app's real code does the
 * work: it advertises to the LE scan callbacks, accepts the GATT connections that the app opens,
 * serves the tag's services (alert levels, device information, battery, SUOTA), notifies its
 * battery level and button presses, and takes a firmware image over SUOTA. Its events come from
 * its own radio thread, a little after the app's calls, as from a real radio.
 */
public class StandInTag {
    static final int SUOTA_IMG_STARTED = 16;
    static final int SUOTA_CMP_OK = 2;
    static final int SUOTA_CRC_ERR = 4;
    static final int BUTTON_PRESSED = 129;
    private static final Pattern VERSION = Pattern.compile("[\\x21-\\x7e]{2}\\d+(\\.\\d+){3}");

    public final String address;
    public volatile String model = "ARITAG 1";
    public volatile String revision;
    public volatile int battery = 87;
    public volatile int rssi = -55;
    public volatile boolean beeping;
    /** How long a reboot keeps the tag silent. */
    public volatile long rebootMillis = 3000;
    /** How often a connected tag notifies its battery level. */
    public volatile long batteryPeriodMillis = 300;

    private volatile boolean on = true;
    private volatile boolean inRange = true;
    private volatile int linkLossLevel;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private final Map<BluetoothAdapter.LeScanCallback, Long> scanStarts = new HashMap<>();
    private long lastBattery;

    // SUOTA: 0 idle, 1 receiving an image, 2 image verified and waiting for the reboot command;
    // a new connection starts idle
    private volatile int suotaStep;
    private ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int blockLength;
    private int inBlock;

    public StandInTag(Context context, String address, String name, String revision) {
        this.address = address;
        this.revision = revision;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> links.add(new Link(gatt)));
        radio.scheduleWithFixedDelay(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    /** Moves the tag: a weaker RSSI is farther away. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setOn(boolean on) {
        this.on = on;
        radio.execute(this::dropIfGone);
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        radio.execute(this::dropIfGone);
    }

    /** The tag's button: notifies SUOTA status 129 to each subscribed link. */
    public void pressButton() {
        radio.execute(() -> {
            for (Link link : links) {
                link.notify(ariTagGattAttributes.SUOTA_SERV_STATUS_CHARACTERISTIC, new byte[] {(byte) BUTTON_PRESSED});
            }
        });
    }

    public boolean isConnected() {
        for (Link link : links) {
            if (link.linked) {
                return true;
            }
        }
        return false;
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    private boolean available() {
        return on && inRange;
    }

    private void tick() {
        try {
            if (!available()) {
                return;
            }
            long now = System.currentTimeMillis();
            // a scan hears the tag from its first scan window on, some 300 ms after it started
            scanStarts.keySet().retainAll(shadowOf(adapter).getLeScanCallbacks());
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                if (now - scanStarts.computeIfAbsent(callback, c -> now) >= 300) {
                    callback.onLeScan(device, rssi, new byte[0]);
                }
            }
            for (Link link : links) {
                link.connectIfWanted(now);
            }
            if (now - lastBattery >= batteryPeriodMillis) {
                lastBattery = now;
                for (Link link : links) {
                    link.notify(ariTagGattAttributes.BATTERY_LEVEL_CHARACTERISTIC, new byte[] {(byte) battery});
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void dropIfGone() {
        if (available()) {
            return;
        }
        for (Link link : links) {
            if (link.linked) {
                link.drop();
                beeping |= on && linkLossLevel != 0;
            }
        }
    }

    private void status(Link link, int status) {
        radio.schedule(() -> link.notify(ariTagGattAttributes.SUOTA_SERV_STATUS_CHARACTERISTIC, new byte[] {(byte) status}),
                10, TimeUnit.MILLISECONDS);
    }

    /** One BluetoothGatt that the app opened: the callback between the shadow and the app's. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Thread opener = Thread.currentThread();
        final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
        volatile boolean wanted = true;
        volatile boolean linked;
        volatile boolean handingOn;
        volatile long wantedSince = System.currentTimeMillis();

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            service(ariTagGattAttributes.IMMEDIATE_ALERT_SERVICE, ariTagGattAttributes.ALERT_LEVEL_CHARACTERISTIC);
            service(ariTagGattAttributes.LINK_LOSS_SERVICE, ariTagGattAttributes.ALERT_LEVEL_CHARACTERISTIC);
            service(ariTagGattAttributes.DEVICE_INFORMATION_SERVICE, ariTagGattAttributes.MODEL_NUMBER_CHARACTERISTIC,
                    ariTagGattAttributes.SOFTWARE_REVISION_CHARACTERISTIC);
            service(ariTagGattAttributes.BATTERY_SERVICE, ariTagGattAttributes.BATTERY_LEVEL_CHARACTERISTIC);
            service(ariTagGattAttributes.SUOTA_SERVICE, ariTagGattAttributes.SUOTA_SERV_STATUS_CHARACTERISTIC,
                    ariTagGattAttributes.SUOTA_MEM_DEV_CHARACTERISTIC, ariTagGattAttributes.SUOTA_GPIO_MAP_CHARACTERISTIC,
                    ariTagGattAttributes.SUOTA_PATCH_LEN_CHARACTERISTIC, ariTagGattAttributes.SUOTA_PATCH_DATA_CHARACTERISTIC,
                    ariTagGattAttributes.SUOTA_MEM_INFO_CHARACTERISTIC);
        }

        private void service(UUID uuid, UUID... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID c : characteristics) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(ariTagGattAttributes.CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                characteristic.setValue(new byte[] {0, 0, 0, 0});
                service.addCharacteristic(characteristic);
                shadow.allowCharacteristicNotification(characteristic);
            }
            shadow.addDiscoverableService(service);
        }

        /** The connection comes only once connectGatt has returned to the app, and the tag is there. */
        void connectIfWanted(long now) {
            if (wanted && !linked && !shadow.isClosed() && now - wantedSince >= 150 && !opener.isAlive()) {
                linked = true;
                subscribed.clear();
                suotaStep = 0;
                handingOn = true;
                shadow.notifyConnection(address);
            }
        }

        void drop() {
            linked = false;
            handingOn = true;
            shadow.notifyDisconnection(address);
        }

        void notify(UUID uuid, byte[] value) {
            if (!linked || !subscribed.contains(uuid)) {
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                if (characteristic != null) {
                    characteristic.setValue(value);
                    app.onCharacteristicChanged(gatt, characteristic, value);
                    return;
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (handingOn) {
                handingOn = false;
                app.onConnectionStateChange(g, status, newState);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // the app called connect(): a pending connection, made once the tag is there
                wanted = true;
                wantedSince = System.currentTimeMillis();
            } else {
                // the app called disconnect()
                wanted = false;
                if (linked) {
                    linked = false;
                    radio.execute(() -> app.onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            UUID uuid = c.getUuid();
            if (uuid.equals(ariTagGattAttributes.MODEL_NUMBER_CHARACTERISTIC)) {
                c.setValue(model);
            } else if (uuid.equals(ariTagGattAttributes.SOFTWARE_REVISION_CHARACTERISTIC)) {
                c.setValue(revision);
            } else if (uuid.equals(ariTagGattAttributes.BATTERY_LEVEL_CHARACTERISTIC)) {
                c.setValue(new byte[] {(byte) battery});
            } else if (uuid.equals(ariTagGattAttributes.SUOTA_MEM_INFO_CHARACTERISTIC)) {
                c.setValue(image.size(), BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            }
            app.onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(this, c.getService().getUuid(), c.getUuid(), c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(ariTagGattAttributes.CLIENT_CHARACTERISTIC_CONFIG) && d.getValue() != null && d.getValue()[0] != 0) {
                subscribed.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    /** What the tag does with a write, in the order of the app's writes (they carry no commands). */
    private synchronized void written(Link link, UUID service, UUID uuid, byte[] value) {
        if (uuid.equals(ariTagGattAttributes.ALERT_LEVEL_CHARACTERISTIC)) {
            if (service.equals(ariTagGattAttributes.IMMEDIATE_ALERT_SERVICE)) {
                beeping = value[0] != 0;
            } else {
                linkLossLevel = value[0];
            }
        } else if (uuid.equals(ariTagGattAttributes.SUOTA_MEM_DEV_CHARACTERISTIC)) {
            if (suotaStep == 0) {
                suotaStep = 1;
                image = new ByteArrayOutputStream();
                status(link, SUOTA_IMG_STARTED);
            } else if (suotaStep == 1) {
                byte[] data = image.toByteArray();
                byte crc = 0;
                for (int i = 0; i < data.length - 1; i++) {
                    crc ^= data[i];
                }
                boolean ok = data.length > 1 && crc == data[data.length - 1];
                suotaStep = ok ? 2 : 0;
                status(link, ok ? SUOTA_CMP_OK : SUOTA_CRC_ERR);
            } else {
                suotaStep = 0;
                radio.schedule(this::reboot, 50, TimeUnit.MILLISECONDS);
            }
        } else if (uuid.equals(ariTagGattAttributes.SUOTA_PATCH_LEN_CHARACTERISTIC)) {
            blockLength = (value[0] & 0xff) | (value[1] & 0xff) << 8;
            inBlock = 0;
        } else if (uuid.equals(ariTagGattAttributes.SUOTA_PATCH_DATA_CHARACTERISTIC) && suotaStep == 1) {
            image.write(value, 0, value.length);
            inBlock += value.length;
            if (inBlock >= blockLength) {
                inBlock = 0;
                status(link, SUOTA_CMP_OK);
            }
        }
    }

    /** The received image, its CRC byte included. */
    public synchronized byte[] receivedImage() {
        return image.toByteArray();
    }

    private void reboot() {
        byte[] data = receivedImage();
        Matcher version = VERSION.matcher(new String(data, 0, data.length - 1, StandardCharsets.ISO_8859_1));
        on = false;
        dropIfGone();
        radio.schedule(() -> {
            if (version.find()) {
                revision = version.group();
            }
            on = true;
        }, rebootMillis, TimeUnit.MILLISECONDS);
    }
}
