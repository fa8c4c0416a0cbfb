package com.espressif.provisioning.listeners;

import com.espressif.provisioning.WiFiAccessPoint;
import java.util.ArrayList;

/** Replacement for com.espressif.provisioning (see ESPProvisionManager): the controller's Wi-Fi scan. */
public interface WiFiScanListener {

    void onWifiListReceived(ArrayList<WiFiAccessPoint> wifiList);

    void onWiFiScanFailed(Exception e);
}
