package com.cyribex.ble.main;

import static com.cyribex.ble.main.Peripherals.SERVICE_UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleUtilitiesDeviceTest
{
	private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

	private Activity activity;
	private final RecordingCallbacks callBacks = new RecordingCallbacks();

	@Before
	public void setUp()
	{
		activity = Peripherals.host();
	}

	@Test
	public void deviceFoundByScanConnectsThenDisconnectsOnce()
	{
		BluetoothDevice peripheral = Peripherals.peripheral(ADDRESS, Peripherals.service(SERVICE_UUID));
		Peripherals.advertise(peripheral, "OVR-One", SERVICE_UUID);
		new BleUtilitiesScanner(activity, callBacks).startScan(null);
		BleUtilitiesDevice device = callBacks.devices.get(0);

		device.connect(callBacks);
		ShadowBluetoothGatt gatt = Peripherals.gatt(peripheral);
		gatt.notifyConnection(ADDRESS);
		device.disconnect();

		assertEquals(List.of("onAdvertisementReceived " + ADDRESS + " OVR-One",
				"onDeviceConnect " + ADDRESS + " OVR-One",
				"onDeviceDisconnect " + ADDRESS + " OVR-One"), callBacks.events);
		assertTrue(gatt.isClosed());
	}

	@Test
	public void failedAttemptsAreReportedAndClosed()
	{
		// The link is refused before it came up.
		BluetoothDevice refusing = Peripherals.peripheral(ADDRESS, Peripherals.service(SERVICE_UUID));
		new BleUtilitiesDevice(activity, refusing, SERVICE_UUID, "OVR-One").connect(callBacks);
		shadowOf(refusing).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals("onDeviceConnectionFailed " + ADDRESS, callBacks.last());
		assertTrue(Peripherals.gatt(refusing).isClosed());

		// The link comes up, but the peripheral lacks the service.
		BluetoothDevice other = Peripherals.peripheral("AA:BB:CC:DD:EE:02", Peripherals.service("0000180d-0000-1000-8000-00805f9b34fb"));
		new BleUtilitiesDevice(activity, other, SERVICE_UUID, "OVR-Two").connect(callBacks);
		Peripherals.gatt(other).notifyConnection("AA:BB:CC:DD:EE:02");
		assertEquals("onDeviceConnectionFailed AA:BB:CC:DD:EE:02", callBacks.last());
		assertTrue(Peripherals.gatt(other).isClosed());
		assertEquals(2, callBacks.events.size());
	}

	@Test
	public void newAttemptSupersedesTheEarlierOneAndALinkDropDisconnects()
	{
		BluetoothDevice peripheral = Peripherals.peripheral(ADDRESS, Peripherals.service(SERVICE_UUID));
		BleUtilitiesDevice device = new BleUtilitiesDevice(activity, peripheral, SERVICE_UUID, "OVR-One");
		device.connect(callBacks);
		ShadowBluetoothGatt first = Peripherals.gatt(peripheral);
		device.connect(callBacks);
		ShadowBluetoothGatt second = Peripherals.gatt(peripheral);

		first.notifyConnection(ADDRESS);
		assertTrue(first.isClosed());
		assertEquals(List.of(), callBacks.events);

		second.notifyConnection(ADDRESS);
		second.notifyDisconnection(ADDRESS);
		assertEquals(List.of("onDeviceConnect " + ADDRESS + " OVR-One", "onDeviceDisconnect " + ADDRESS + " OVR-One"), callBacks.events);
		assertTrue(second.isClosed());
	}
}
