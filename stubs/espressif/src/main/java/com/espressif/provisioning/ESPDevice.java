package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;
import java.io.IOException;
import java.util.ArrayList;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for com.espressif.provisioning (see {@link ESPProvisionManager}): one controller.
 * Connecting posts a {@link DeviceConnectionEvent}; the first exchange after it opens a session
 * with the proof of possession, as security 1 does.
 */
public class ESPDevice {

    private String deviceName;
    private String proofOfPossession = "";
    private String session;
    private boolean connected;

    ESPDevice() {
    }

    public void connectBLEDevice(BluetoothDevice device, String primaryServiceUuid) {
        short event = ESPConstants.EVENT_DEVICE_CONNECTION_FAILED;
        try {
            StandInLink reply = StandInLink.exchange("/prov/connect", StandInLink.json("address", device.getAddress()), null);
            if (reply.code == 200) {
                deviceName = reply.json().getString("name");
                connected = true;
                session = null;
                event = ESPConstants.EVENT_DEVICE_CONNECTED;
            }
        } catch (IOException | JSONException e) {
            // Reported as a failed connection.
        }
        EventBus.getDefault().post(new DeviceConnectionEvent(event));
    }

    public void setProofOfPossession(String pop) {
        proofOfPossession = pop;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void scanNetworks(WiFiScanListener listener) {
        ArrayList<WiFiAccessPoint> list = new ArrayList<>();
        try {
            JSONArray networks = call("/prov/scan", new byte[0]).json().getJSONArray("networks");
            for (int i = 0; i < networks.length(); i++) {
                JSONObject n = networks.getJSONObject(i);
                list.add(new WiFiAccessPoint(n.getString("ssid"), n.optInt("rssi"), n.optInt("auth")));
            }
        } catch (IOException | JSONException e) {
            listener.onWiFiScanFailed(e);
            return;
        }
        listener.onWifiListReceived(list);
    }

    /** Gives the controller Wi-Fi credentials; it answers once it has joined or failed to. */
    public void provision(String ssid, String passphrase, ProvisionListener listener) {
        try {
            openSession();
        } catch (IOException | JSONException e) {
            listener.createSessionFailed(e);
            return;
        }
        JSONObject answer;
        try {
            answer = call("/prov/wifi", StandInLink.json("ssid", ssid, "passphrase", passphrase)).json();
        } catch (IOException | JSONException e) {
            listener.wifiConfigFailed(e);
            return;
        }
        listener.wifiConfigSent();
        listener.wifiConfigApplied();
        String reason = answer.optString("reason");
        if ("connected".equals(answer.optString("state"))) {
            listener.deviceProvisioningSuccess();
        } else if ("auth_failed".equals(reason)) {
            listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED);
        } else if ("network_not_found".equals(reason)) {
            listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND);
        } else {
            listener.onProvisioningFailed(new IOException("Wi-Fi not joined: " + answer));
        }
    }

    public void sendDataToCustomEndpoint(String path, byte[] data, ResponseListener listener) {
        byte[] answer;
        try {
            answer = call("/prov/custom/" + path, data).body;
        } catch (IOException | JSONException e) {
            listener.onFailure(e);
            return;
        }
        listener.onSuccess(answer);
    }

    public void disconnectDevice() {
        if (!connected) return;
        connected = false;
        session = null;
        try {
            StandInLink.exchange("/prov/disconnect", new byte[0], null);
        } catch (IOException e) {
            // Gone already.
        }
        EventBus.getDefault().post(new DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_DISCONNECTED));
    }

    private void openSession() throws IOException, JSONException {
        if (!connected) throw new IOException("not connected");
        if (session != null) return;
        StandInLink reply = StandInLink.exchange("/prov/session", StandInLink.json("pop", proofOfPossession), null);
        if (reply.code != 200) throw new IOException("session refused (" + reply.code + "): " + new String(reply.body));
        session = reply.json().getString("session");
    }

    private StandInLink call(String path, byte[] body) throws IOException, JSONException {
        openSession();
        StandInLink reply = StandInLink.exchange(path, body, session);
        if (reply.code == 401) session = null;
        if (reply.code != 200) throw new IOException(path + " answered " + reply.code + ": " + new String(reply.body));
        return reply;
    }
}
