package com.espressif.provisioning;

/**
 * Replacement for com.espressif.provisioning (see {@link ESPProvisionManager}): the constants the
 * app uses.
 */
public class ESPConstants {

    public enum TransportType { TRANSPORT_BLE }

    public enum SecurityType { SECURITY_1 }

    /** Why the controller could not join the Wi-Fi it was given. */
    public enum ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND }

    public static final short EVENT_DEVICE_CONNECTED = 1;
    public static final short EVENT_DEVICE_CONNECTION_FAILED = 2;
    public static final short EVENT_DEVICE_DISCONNECTED = 3;
}
