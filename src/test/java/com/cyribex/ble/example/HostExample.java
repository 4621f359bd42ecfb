/*
 * Drives a full round trip through the plug-in on a simulated phone. The phone finds one
 * advertising peripheral, connects, subscribes, writes, receives one notification, unsubscribes
 * and disconnects. Host starts each step from the callback of the step before it, so the calls in
 * run only set the scene and fire the first two events. Every callback is printed as it is
 * recorded.
 */
package com.cyribex.ble.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.cyribex.ble.OVRPlugin;
import com.cyribex.ble.main.BleUtilitiesDevice;
import com.cyribex.ble.main.BleUtilitiesScanner;
import com.cyribex.ble.main.Peripherals;
import com.cyribex.ble.main.RecordingCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The example host: an engine's Android app driving the plug-in, with Robolectric standing in for
 * the phone, its Bluetooth stack and the peripheral. It is not a test, and plain `mvn test` leaves
 * it out; run it with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	private static final String ADDRESS = "C0:FF:EE:00:00:01";

	@Test
	public void run()
	{
		OVRPlugin plugin = OVRPlugin.getInstance();

		// The phone: the user's grants, Bluetooth and location on, one peripheral advertising.
		Activity activity = Peripherals.host();
		// BLE support and location are switched on so that the printed checks show the phone as
		// ready.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		BluetoothDevice peripheral = Peripherals.peripheral(ADDRESS, Peripherals.uartService());
		Peripherals.advertise(peripheral, "OVR-Example", Peripherals.SERVICE_UUID);

		Host host = new Host();
		host.scanner = new BleUtilitiesScanner(activity, host);
		System.out.println("deviceSupportsBle() = " + host.scanner.deviceSupportsBle());
		System.out.println("isBleEnabled() = " + host.scanner.isBleEnabled());
		System.out.println("hasRequiredScanPermissions() = " + host.scanner.hasRequiredScanPermissions());
		// With no names, the scan filters on the service UUID and finds the advertised peripheral.
		// Host then stops the scan and connects.
		host.scanner.startScan(null);

		// The peripheral accepts the connection, then answers the host's write with one notification.
		ShadowBluetoothGatt gatt = Peripherals.gatt(peripheral);
		// This runs the connection, discovery, subscription and write before it returns. So the
		// latest written bytes are already the host's own write.
		gatt.notifyConnection(ADDRESS);
		// The peripheral sends those bytes back as the notification, and onNotificationReceived
		// then starts the unsubscribe and the disconnect.
		Peripherals.notify(peripheral, Peripherals.NOTIFY_UUID, gatt.getLatestWrittenBytes());

		System.out.println("getElapsedTime() = " + plugin.getElapsedTime());
	}

	/**
	 * The host's BleCallbacks: prints each callback with its arguments and drives the device the way
	 * a host script does.
	 */
	private static class Host extends RecordingCallbacks
	{
		/**
		 * Must be set before startScan, because onAdvertisementReceived calls stopScan on it.
		 */
		BleUtilitiesScanner scanner;
		BleUtilitiesDevice device;

		@Override
		protected void record(String event)
		{
			System.out.println(event);
		}

		@Override
		public void onAdvertisementReceived(BleUtilitiesDevice found)
		{
			// The super call records the event, which record here prints.
			super.onAdvertisementReceived(found);
			scanner.stopScan();
			device = found;
			device.connect(this);
		}

		@Override
		public void onDeviceConnect(String deviceAddress, String deviceName)
		{
			super.onDeviceConnect(deviceAddress, deviceName);
			device.subscribe(new String[] {Peripherals.NOTIFY_UUID});
		}

		@Override
		public void onNotificationSetupComplete()
		{
			super.onNotificationSetupComplete();
			// The write waits for setup complete, so that the subscription is in place before the
			// peripheral answers.
			device.write(Peripherals.WRITE_UUID, new byte[] {0x48, 0x69});
		}

		@Override
		public void onNotificationReceived(String characteristicUUID, byte[] data)
		{
			super.onNotificationReceived(characteristicUUID, data);
			device.unsubscribe();
		}

		@Override
		public void onUnsubscribed()
		{
			super.onUnsubscribed();
			device.disconnect();
		}
	}
}
