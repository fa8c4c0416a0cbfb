package com.espressif.provisioning.listeners;

import com.espressif.provisioning.ESPConstants;

/** Replacement for com.espressif.provisioning (see ESPProvisionManager): the steps of giving a controller Wi-Fi. */
public interface ProvisionListener {

    void createSessionFailed(Exception e);

    void wifiConfigSent();

    void wifiConfigFailed(Exception e);

    void wifiConfigApplied();

    void wifiConfigApplyFailed(Exception e);

    void provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason failureReason);

    void deviceProvisioningSuccess();

    void onProvisioningFailed(Exception e);
}
