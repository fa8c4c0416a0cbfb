package com.espressif.provisioning.listeners;

/** Replacement for com.espressif.provisioning (see ESPProvisionManager): a custom endpoint's answer. */
public interface ResponseListener {

    void onSuccess(byte[] returnData);

    void onFailure(Exception e);
}
