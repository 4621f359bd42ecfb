/*
 * Runs BleUtilitiesDevice against peripherals simulated through Robolectric, with a
 * RecordingCallbacks that logs each host callback as a string. Each test checks the exact order of
 * those strings, and checks that every gatt the device gave up was closed. connectedDevice brings
 * a device through connection and discovery and then clears the log, so data tests see only their
 * own events.
 */
package com.cyribex.ble.main;

import static com.cyribex.ble.main.Peripherals.NOTIFY_UUID;
import static com.cyribex.ble.main.Peripherals.SERVICE_UUID;
import static com.cyribex.ble.main.Peripherals.WRITE_UUID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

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
		// The scan with no names matches on the advertised service UUID and adds the found device
		// to the recorded devices list.
		new BleUtilitiesScanner(activity, callBacks).startScan(null);
		BleUtilitiesDevice device = callBacks.devices.get(0);

		device.connect(callBacks);
		ShadowBluetoothGatt gatt = Peripherals.gatt(peripheral);
		gatt.notifyConnection(ADDRESS);
		// Only one disconnection is expected, because the framework's later callback belongs to a
		// cancelled generation.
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
		// The link drops with status 133 before it ever came up, so the attempt counts as failed
		// and not as a disconnection.
		shadowOf(refusing).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals("onDeviceConnectionFailed " + ADDRESS, callBacks.last());
		assertTrue(Peripherals.gatt(refusing).isClosed());

		// The link comes up, but the peripheral lacks the service.
		BluetoothDevice other = Peripherals.peripheral("AA:BB:CC:DD:EE:02", Peripherals.service("0000180d-0000-1000-8000-00805f9b34fb"));
		new BleUtilitiesDevice(activity, other, SERVICE_UUID, "OVR-Two").connect(callBacks);
		Peripherals.gatt(other).notifyConnection("AA:BB:CC:DD:EE:02");
		assertEquals("onDeviceConnectionFailed AA:BB:CC:DD:EE:02", callBacks.last());
		assertTrue(Peripherals.gatt(other).isClosed());
		// Two events in all: neither attempt produced a connect or a disconnect.
		assertEquals(2, callBacks.events.size());
	}

	@Test
	public void newAttemptSupersedesTheEarlierOneAndALinkDropDisconnects()
	{
		BluetoothDevice peripheral = Peripherals.peripheral(ADDRESS, Peripherals.service(SERVICE_UUID));
		BleUtilitiesDevice device = new BleUtilitiesDevice(activity, peripheral, SERVICE_UUID, "OVR-One");
		device.connect(callBacks);
		ShadowBluetoothGatt first = Peripherals.gatt(peripheral);
		// The second connect closes the first gatt and begins a newer generation.
		device.connect(callBacks);
		ShadowBluetoothGatt second = Peripherals.gatt(peripheral);

		// The first gatt's callback is stale. It is closed on arrival, and nothing reaches the
		// host.
		first.notifyConnection(ADDRESS);
		assertTrue(first.isClosed());
		assertEquals(List.of(), callBacks.events);

		second.notifyConnection(ADDRESS);
		// A drop after the link came up is reported as onDeviceDisconnect, and that gatt is closed
		// too.
		second.notifyDisconnection(ADDRESS);
		assertEquals(List.of("onDeviceConnect " + ADDRESS + " OVR-One", "onDeviceDisconnect " + ADDRESS + " OVR-One"), callBacks.events);
		assertTrue(second.isClosed());
	}

	private static final String MISSING_UUID = "6e400009-b5a3-f393-e0a9-e50e24dcca9e";

	private BleUtilitiesDevice connectedDevice(BluetoothDevice peripheral)
	{
		BleUtilitiesDevice device = new BleUtilitiesDevice(activity, peripheral, SERVICE_UUID, "OVR-One");
		device.connect(callBacks);
		Peripherals.gatt(peripheral).notifyConnection(ADDRESS);
		callBacks.events.clear();
		return device;
	}

	@Test
	public void subscribeReceivesNotificationsUntilUnsubscribed()
	{
		BluetoothDevice peripheral = Peripherals.peripheral(ADDRESS, Peripherals.uartService());
		BleUtilitiesDevice device = connectedDevice(peripheral);
		ShadowBluetoothGatt gatt = Peripherals.gatt(peripheral);

		// NOTIFY's enabling write completes first. MISSING then fails synchronously, before setup
		// completes.
		device.subscribe(new String[] {NOTIFY_UUID, MISSING_UUID});
		assertArrayEquals(new byte[] {1, 0}, gatt.getLatestWrittenBytes());
		Peripherals.notify(peripheral, NOTIFY_UUID, new byte[] {5, 6});
		device.unsubscribe();
		assertArrayEquals(new byte[] {0, 0}, gatt.getLatestWrittenBytes());

		assertEquals(List.of("onNotificationSubscribed " + NOTIFY_UUID,
				"onNotificationSubscriptionFailed " + MISSING_UUID + " CharacteristicNotFound: " + MISSING_UUID,
				"onNotificationSetupComplete",
				"onNotificationReceived " + NOTIFY_UUID + " [5, 6]",
				"onUnsubscribed"), callBacks.events);
	}

	@Test
	public void writeAndReadReportTheirResults()
	{
		BluetoothGattService service = Peripherals.uartService();
		BluetoothDevice peripheral = Peripherals.peripheral(ADDRESS, service);
		BleUtilitiesDevice device = connectedDevice(peripheral);
		// The value is set on the simulated characteristic, and the successful read reports it
		// back.
		service.getCharacteristic(UUID.fromString(NOTIFY_UUID)).setValue(new byte[] {7, 8});

		device.read(NOTIFY_UUID);
		// The simulated gatt refuses this read, so the error comes from the false return rather
		// than from a callback status.
		device.read(WRITE_UUID);
		device.read(MISSING_UUID);
		device.write(WRITE_UUID, new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, Peripherals.gatt(peripheral).getLatestWrittenBytes());
		// The write is refused in the same way for the notify characteristic.
		device.write(NOTIFY_UUID, new byte[] {4});

		assertEquals(List.of("onReadSuccess [7, 8]",
				"onReadError ReadRefused: " + WRITE_UUID,
				"onReadError CharacteristicNotFound: " + MISSING_UUID,
				"onWriteSuccess",
				"onWriteError WriteRefused: " + NOTIFY_UUID), callBacks.events);
	}

	@Test
	public void dataJobsReportErrorsAfterDisconnect()
	{
		BleUtilitiesDevice device = connectedDevice(Peripherals.peripheral(ADDRESS, Peripherals.uartService()));
		// Disconnecting clears the service, so every job afterwards reports NotConnected with the
		// device address.
		device.disconnect();
		callBacks.events.clear();

		device.subscribe(new String[] {NOTIFY_UUID});
		device.unsubscribe();
		device.read(NOTIFY_UUID);
		device.write(WRITE_UUID, new byte[] {1});

		assertEquals(List.of("onNotificationError NotConnected: " + ADDRESS, "onNotificationError NotConnected: " + ADDRESS,
				"onReadError NotConnected: " + ADDRESS, "onWriteError NotConnected: " + ADDRESS), callBacks.events);
	}
}
