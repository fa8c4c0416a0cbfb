package com.espressif.provisioning;

/**
 * Replacement for com.espressif.provisioning (see {@link ESPProvisionManager}): one Wi-Fi network
 * the controller sees.
 */
public class WiFiAccessPoint {

    private final String wifiName;
    private final int rssi;
    private final int security;

    WiFiAccessPoint(String wifiName, int rssi, int security) {
        this.wifiName = wifiName;
        this.rssi = rssi;
        this.security = security;
    }

    public String getWifiName() {
        return wifiName;
    }

    public int getRssi() {
        return rssi;
    }

    /** 0 for an open network, else the kind of protection (3 = WPA2-PSK). */
    public int getSecurity() {
        return security;
    }
}
