package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;
import com.espressif.provisioning.listeners.BleScanListener;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Replacement for com.espressif.provisioning, the library the app provisions a controller with
 * over Bluetooth LE. No registry here serves it and this machine has no radio, so it holds only
 * the classes and members the app calls, and carries each exchange over loopback HTTP to the
 * provisioning side of the controller stand-in (stubs/controller; the protocol is described at
 * the top of ControllerStandIn.kt), at the address in the system property
 * {@code pergola.stub.provisioning.url} (e.g. {@code http://127.0.0.1:PORT}).
 *
 * <p>Each call does its exchange at once on the calling thread and calls its listener before it
 * returns; connection events are posted on EventBus's default bus from that thread. A scan reports
 * what that address advertises as Android's own BluetoothDevice and ScanResult (under Robolectric,
 * the host this runs on).
 */
public class ESPProvisionManager {

    private static ESPProvisionManager instance;

    private final Context context;

    private ESPProvisionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One manager per application: a new application (as each Robolectric test starts) gets its own. */
    public static synchronized ESPProvisionManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ESPProvisionManager(context);
        }
        return instance;
    }

    /**
     * Reports the advertised controller when its name starts with {@code prefix}, then completes.
     * Without the address setting there is no radio: the scan fails to start.
     */
    public void searchBleEspDevices(String prefix, BleScanListener listener) {
        if (!StandInLink.configured()) {
            listener.scanStartFailed();
            return;
        }
        try {
            StandInLink advert = StandInLink.exchange("/prov/advert", null, null);
            if (advert.code == 200) {
                JSONObject ad = advert.json();
                String name = ad.getString("name");
                if (name.startsWith(prefix)) {
                    BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothDevice device = bluetooth.getAdapter().getRemoteDevice(ad.getString("address"));
                    Shadows.shadowOf(device).setName(name);
                    ScanRecord record = ScanRecord.parseFromBytes(advertisement(name, UUID.fromString(ad.getString("service_uuid"))));
                    listener.onPeripheralFound(device, new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos()));
                }
            }
        } catch (IOException e) {
            // Nothing answers at that address: nothing in range.
        } catch (JSONException e) {
            listener.onFailure(e);
            return;
        }
        listener.scanCompleted();
    }

    /** The scan is over once searchBleEspDevices returns. */
    public void stopBleScan() {
    }

    public ESPDevice createESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        return new ESPDevice();
    }

    /** Advertising data: flags, the 128-bit service UUID and the complete local name. */
    private static byte[] advertisement(String name, UUID service) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(3 + 18 + 2 + n.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 2).put((byte) 0x01).put((byte) 0x06)
                .put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits())
                .put((byte) (1 + n.length)).put((byte) 0x09).put(n)
                .array();
    }
}
