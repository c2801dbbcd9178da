package com.brsp;

/**
 * Stand-in for the callback interface of BlueRadios' BRSP library (serial port over BLE), which no
 * registry serves: the events that Brsp, the replacement beside it, reports.
 */
public interface BrspCallback {
    void onConnectionStateChanged(Brsp brsp);

    void onBrspStateChanged(Brsp brsp);

    void onBrspModeChanged(Brsp brsp);

    void onSendingStateChanged(Brsp brsp);

    void onDataReceived(Brsp brsp);

    void onError(Brsp brsp, Exception e);
}
