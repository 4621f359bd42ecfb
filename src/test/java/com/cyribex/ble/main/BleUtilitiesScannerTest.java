/*
 * Exercises BleUtilitiesScanner on Robolectric. Scans filter on advertised names, or on the
 * service UUID when no names are given, and report each device once. A failure carries a reason
 * and leaves room for a later scan. The bonded check reports only some LE devices. The companion
 * chooser reports its outcome and saves the picked address, and the saved result survives a
 * re-created activity. Existing associations are reused without the chooser, and the readiness
 * checks turn true once their conditions hold. Every callback is read back from RecordingCallbacks
 * as a string.
 */
package com.cyribex.ble.main;

import static com.cyribex.ble.main.Peripherals.SERVICE_UUID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowCompanionDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class BleUtilitiesScannerTest
{
	private final RecordingCallbacks callBacks = new RecordingCallbacks();

	/**
	 * Sets a cached name and a device type on the default adapter's remote device. The scanner's
	 * name and LE checks read these.
	 */
	private static BluetoothDevice device(String address, String name, int type)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(type);
		return device;
	}

	private static ShadowBluetoothLeScanner leScanner()
	{
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
	}

	/**
	 * Sorted because the order of reports within one scan is not what these tests check.
	 */
	private List<String> sortedEvents()
	{
		List<String> events = new ArrayList<>(callBacks.events);
		Collections.sort(events);
		return events;
	}

	@Test
	public void scanFiltersReportEachMatchingDeviceOnce()
	{
		BleUtilitiesScanner scanner = new BleUtilitiesScanner(Peripherals.host(), callBacks);
		// The cached name differs from the advertised one, and the report uses the advertised
		// name.
		ScanResult first = Peripherals.advertise(device("AA:00:00:00:00:01", "OVR-Cached", BluetoothDevice.DEVICE_TYPE_LE), "OVR-A", null);
		Peripherals.advertise(device("AA:00:00:00:00:02", null, BluetoothDevice.DEVICE_TYPE_LE), "ION-B", null);
		Peripherals.advertise(device("AA:00:00:00:00:03", null, BluetoothDevice.DEVICE_TYPE_LE), "Other", null);
		// This device advertises the service UUID but is outside the name filter, so only the
		// later scan with no names reports it.
		Peripherals.advertise(device("AA:00:00:00:00:04", null, BluetoothDevice.DEVICE_TYPE_LE), "OVR-S", SERVICE_UUID);

		assertTrue(scanner.startScan(new String[] {"OVR-A", "ION-B"}));
		// Delivering the same result a second time adds no event, so each address is reported once
		// per scan.
		leScanner().getActiveScans().get(0).scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, first);
		// Calling startScan while a scan runs returns true without registering another scan. The
		// running filter stays in force, so "Other" is never reported.
		assertTrue(scanner.startScan(new String[] {"Other"}));
		assertEquals(1, leScanner().getActiveScans().size());
		assertEquals(List.of("onAdvertisementReceived AA:00:00:00:00:01 OVR-A",
				"onAdvertisementReceived AA:00:00:00:00:02 ION-B"), sortedEvents());

		// Without names the service UUID filters, and devices seen before may be reported again.
		scanner.stopScan();
		callBacks.events.clear();
		scanner.startScan(null);
		assertEquals(List.of("onAdvertisementReceived AA:00:00:00:00:04 OVR-S"), callBacks.events);
	}

	@Test
	public void scanFailuresGiveTheirReasonsAndALaterScanStarts()
	{
		// A bare activity without the grants fails before scanning, and the reason names both
		// required permissions.
		new BleUtilitiesScanner(Robolectric.buildActivity(Activity.class).setup().get(), callBacks).startScan(null);
		assertEquals("onScanFailed MissingPermissions: BLE scan requires [android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT].", callBacks.last());

		BleUtilitiesScanner scanner = new BleUtilitiesScanner(Peripherals.host(), callBacks);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With Bluetooth off, startScan returns false and reports BluetoothDisabled.
		assertFalse(scanner.startScan(null));
		assertTrue(callBacks.last().startsWith("onScanFailed BluetoothDisabled:"));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(scanner.startScan(null));
		// An internal error reported by the running scan reaches the host as ScanInternalError.
		leScanner().getActiveScans().get(0).scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		assertTrue(callBacks.last().startsWith("onScanFailed ScanInternalError:"));
		assertTrue(scanner.startScan(null));
		// The second registered scan shows that the failed scan no longer counts as running.
		assertEquals(2, leScanner().getActiveScans().size());
	}

	@Test
	public void bondedCheckReportsOnlySupportedLeDevices()
	{
		BleUtilitiesScanner scanner = new BleUtilitiesScanner(Peripherals.host(), callBacks);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(
				device("BB:00:00:00:00:01", "ovr-One", BluetoothDevice.DEVICE_TYPE_LE),
				device("BB:00:00:00:00:02", "Omara Two", BluetoothDevice.DEVICE_TYPE_LE),
				device("BB:00:00:00:00:03", "ION3", BluetoothDevice.DEVICE_TYPE_LE),
				device("BB:00:00:00:00:04", "My OVR", BluetoothDevice.DEVICE_TYPE_LE),
				device("BB:00:00:00:00:05", "OVR-Classic", BluetoothDevice.DEVICE_TYPE_DUAL)));

		// Three of the five bonded devices are reported. The one named "My OVR" is left out, and
		// so is the dual-mode device, which has an accepted name but is not an LE device.
		scanner.checkForDeviceConnectedViaOS();

		assertEquals(List.of("onAdvertisementReceived BB:00:00:00:00:01 ovr-One",
				"onAdvertisementReceived BB:00:00:00:00:02 Omara Two",
				"onAdvertisementReceived BB:00:00:00:00:03 ION3"), sortedEvents());
	}

	@Test
	public void companionChooserResults()
	{
		Activity activity = Peripherals.host();
		BleUtilitiesScanner scanner = new BleUtilitiesScanner(activity, callBacks);
		LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		ShadowCompanionDeviceManager companion = shadowOf(activity.getSystemService(CompanionDeviceManager.class));

		// With location off, pairing fails before any association request is made.
		shadowOf(location).setLocationEnabled(false);
		scanner.ionCompanionDevicePairing();
		assertTrue(callBacks.last().startsWith("onCompanionPairingFailed LocationServicesDisabled:"));
		assertNull(companion.getLastAssociationRequest());

		shadowOf(location).setLocationEnabled(true);
		scanner.ionCompanionDevicePairing();
		assertNotNull(companion.getLastAssociationRequest());

		// A cancelled chooser and an OK result with no device each report their own reason.
		scanner.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals("onCompanionPairingFailed Canceled", callBacks.last());
		scanner.onActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals("onCompanionPairingFailed NoDeviceReturned", callBacks.last());

		BluetoothDevice picked = device("CC:00:00:00:00:01", "ION-Picked", BluetoothDevice.DEVICE_TYPE_LE);
		scanner.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, picked));
		assertEquals("onAdvertisementReceived CC:00:00:00:00:01 ION-Picked", callBacks.last());
		// The picked device is reported like an advertisement, and its address is saved as the
		// preferred companion.
		assertEquals("CC:00:00:00:00:01", preferences(activity).getString("preferred_companion_address", null));
	}

	@Test
	public void aRecreatedHostKeepsTheChooserResult()
	{
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		new BleUtilitiesScanner(controller.get(), callBacks);
		// Idling the main looper lets the scanner attach as a fragment before the activity is
		// re-created.
		shadowOf(Looper.getMainLooper()).idle();

		// The system re-creates the attached fragment, and the chooser's result reaches that copy.
		Activity activity = controller.recreate().get();
		// The restored copy is found by its tag, and the chooser result it receives is saved in
		// the same preferences.
		BleUtilitiesScanner restored = (BleUtilitiesScanner) activity.getFragmentManager().findFragmentByTag(BleUtilitiesScanner.TAG);
		BluetoothDevice picked = device("CC:00:00:00:00:02", "ION-Picked", BluetoothDevice.DEVICE_TYPE_LE);
		restored.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, picked));
		assertEquals("CC:00:00:00:00:02", preferences(activity).getString("preferred_companion_address", null));
	}

	@Test
	public void companionAssociationsAreReusedWithoutTheChooser()
	{
		Activity activity = Peripherals.host();
		BleUtilitiesScanner scanner = new BleUtilitiesScanner(activity, callBacks);
		ShadowCompanionDeviceManager companion = shadowOf(activity.getSystemService(CompanionDeviceManager.class));

		// A sole association is used under its fallback name, and becomes the preference.
		companion.addAssociation("AA:BB:CC:DD:EE:FF");
		scanner.ionCompanionDevicePairing();
		// The fallback name is the prefix "OVR-" plus the address with its colons removed:
		// AA:BB:CC:DD:EE:FF gives OVR-AABBCCDDEEFF.
		assertEquals("onAdvertisementReceived AA:BB:CC:DD:EE:FF OVR-AABBCCDDEEFF", callBacks.last());

		companion.addAssociation("11:22:33:44:55:66");
		callBacks.events.clear();
		scanner.ionCompanionDevicePairing();
		// With two associations, the saved preference picks the device, and no chooser request is
		// made.
		assertEquals(List.of("onAdvertisementReceived AA:BB:CC:DD:EE:FF OVR-AABBCCDDEEFF"), callBacks.events);
		assertNull(companion.getLastAssociationRequest());

		// A preference that is no longer associated is cleared, and the chooser is asked for.
		preferences(activity).edit().putString("preferred_companion_address", "99:99:99:99:99:99").commit();
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		scanner.ionCompanionDevicePairing();
		assertNull(preferences(activity).getString("preferred_companion_address", null));
		assertNotNull(companion.getLastAssociationRequest());
	}

	private static SharedPreferences preferences(Activity activity)
	{
		// The same preference file the scanner writes, read directly by the tests.
		return activity.getSharedPreferences("com.cyribex.ble.preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void checksTurnTrueWithTheirConditions()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BleUtilitiesScanner scanner = new BleUtilitiesScanner(activity, callBacks);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(false);
		assertFalse(scanner.deviceSupportsBle());
		assertFalse(scanner.isBleEnabled());
		assertFalse(scanner.isLocationServicesEnabled());
		// A bare activity with BLE support, Bluetooth and location all off fails every check.
		assertFalse(scanner.hasRequiredScanPermissions());

		scanner.requestScanPermission();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The permission request uses code 101 and asks for both scan permissions together.
		assertEquals(101, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(location).setLocationEnabled(true);
		// Once the feature, the adapter, location and both grants are in place, each check turns
		// true.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		assertTrue(scanner.deviceSupportsBle());
		assertTrue(scanner.isBleEnabled());
		assertTrue(scanner.isLocationServicesEnabled());
		assertTrue(scanner.hasRequiredScanPermissions());
	}
}
