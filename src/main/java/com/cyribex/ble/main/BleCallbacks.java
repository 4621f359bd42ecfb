package com.cyribex.ble.main;

/**
 * Callback interface for asynchronous BLE operations.
 * Implement this interface to receive notifications from BleUtilities.
 *
 * Platform: Android Java
 */
public interface BleCallbacks {

    /**
     * Called when an advertisement is received.
     */
    void onAdvertisementReceived(BleUtilitiesDevice device);

    /**
     * Called when a device connects successfully.
     */
    void onDeviceConnect(String deviceAddress, String deviceName);

    /**
     * Called when device connection fails.
     */
    void onDeviceConnectionFailed(String deviceAddress);

    /**
     * Called when device disconnects.
     */
    void onDeviceDisconnect(String deviceAddress, String deviceName);

    /**
     * Called after notification setup completes.
     */
    void onNotificationSetupComplete();

    /**
     * Called when a notification is successfully subscribed.
     */
    void onNotificationSubscribed(String characteristicUUID);

    /**
     * Called when notification subscription fails.
     */
    void onNotificationSubscriptionFailed(String characteristicUUID, String error);

    /**
     * Called when unsubscribed from all notifications.
     */
    void onUnsubscribed();

    /**
     * Called when companion pairing fails.
     */
    void onCompanionPairingFailed(String reason);

    /**
     * Called when a notification is received.
     */
    void onNotificationReceived(String characteristicUUID, byte[] data);

    /**
     * Called when a notification error occurs.
     */
    void onNotificationError(String error);

    /**
     * Called when a read operation completes successfully.
     */
    void onReadSuccess(byte[] data);

    /**
     * Called when a read operation fails.
     */
    void onReadError(String error);

    /**
     * Called when a write operation completes successfully.
     */
    void onWriteSuccess();

    /**
     * Called when a write operation fails.
     */
    void onWriteError(String error);

    /**
     * Called when a scan fails.
     */
    void onScanFailed(String error);
}
