/*
 * Stands in for the host's callbacks so tests can check what the plug-in reported and in what
 * order. Each callback appends one string to events: its name, then its arguments joined by
 * spaces. Advertisements also keep the device object in devices. Tests read events directly or
 * through last.
 */
package com.cyribex.ble.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's BleCallbacks in the tests: each call is kept as its name and arguments, bytes as a list.
 */
public class RecordingCallbacks implements BleCallbacks
{
	/**
	 * Strings come from concatenation, so a null argument appears as the word null, as in
	 * "onDeviceConnectionFailed null".
	 */
	public final List<String> events = new ArrayList<>();
	public final List<BleUtilitiesDevice> devices = new ArrayList<>();

	/**
	 * Every callback below goes through here, so a subclass that overrides it sees each event in
	 * order.
	 */
	protected void record(String event)
	{
		events.add(event);
	}

	public String last()
	{
		// Returns null instead of throwing when nothing has been recorded yet.
		return events.isEmpty() ? null : events.get(events.size() - 1);
	}

	@Override
	public void onAdvertisementReceived(BleUtilitiesDevice device)
	{
		// Only advertisements add to devices, so the nth onAdvertisementReceived event refers to
		// devices.get(n - 1).
		devices.add(device);
		record("onAdvertisementReceived " + device.getAddress() + " " + device.getName());
	}

	@Override
	public void onDeviceConnect(String deviceAddress, String deviceName) { record("onDeviceConnect " + deviceAddress + " " + deviceName); }

	@Override
	public void onDeviceConnectionFailed(String deviceAddress) { record("onDeviceConnectionFailed " + deviceAddress); }

	@Override
	public void onDeviceDisconnect(String deviceAddress, String deviceName) { record("onDeviceDisconnect " + deviceAddress + " " + deviceName); }

	@Override
	public void onNotificationSetupComplete() { record("onNotificationSetupComplete"); }

	@Override
	public void onNotificationSubscribed(String characteristicUUID) { record("onNotificationSubscribed " + characteristicUUID); }

	@Override
	public void onNotificationSubscriptionFailed(String characteristicUUID, String error) { record("onNotificationSubscriptionFailed " + characteristicUUID + " " + error); }

	@Override
	public void onUnsubscribed() { record("onUnsubscribed"); }

	@Override
	public void onCompanionPairingFailed(String reason) { record("onCompanionPairingFailed " + reason); }

	/**
	 * Arrays.toString renders bytes as signed decimals, so {1, -1} is recorded as "[1, -1]" and
	 * null data as "null".
	 */
	@Override
	public void onNotificationReceived(String characteristicUUID, byte[] data) { record("onNotificationReceived " + characteristicUUID + " " + Arrays.toString(data)); }

	@Override
	public void onNotificationError(String error) { record("onNotificationError " + error); }

	@Override
	public void onReadSuccess(byte[] data) { record("onReadSuccess " + Arrays.toString(data)); }

	@Override
	public void onReadError(String error) { record("onReadError " + error); }

	@Override
	public void onWriteSuccess() { record("onWriteSuccess"); }

	@Override
	public void onWriteError(String error) { record("onWriteError " + error); }

	@Override
	public void onScanFailed(String error) { record("onScanFailed " + error); }
}
