package com.espressif.provisioning;

/**
 * Replacement for com.espressif.provisioning (see {@link ESPProvisionManager}): posted on
 * EventBus's default bus when a connection to a controller is made, fails or ends.
 */
public class DeviceConnectionEvent {

    private final short eventType;

    public DeviceConnectionEvent(short eventType) {
        this.eventType = eventType;
    }

    /** One of the ESPConstants.EVENT_DEVICE_* values. */
    public short getEventType() {
        return eventType;
    }
}
