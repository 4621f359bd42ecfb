/*
 * Finds BLE devices three ways: bonded devices known to the OS, companion-device association
 * through the system chooser or a stored association, and an active LE scan filtered by device
 * names or by the service UUID. Each route wraps a found device in BleUtilitiesDevice, stores it
 * in devicesMap keyed by address and reports it through BleCallbacks.onAdvertisementReceived.
 * Failures reach onCompanionPairingFailed or onScanFailed as short text reasons. The class is a
 * fragment with no UI, so the chooser launched here returns its result to this object's
 * onActivityResult. Scan results are posted to the UI thread before devicesMap is touched, and
 * _isScanning keeps startScan and stopScan paired.
 */
package com.cyribex.ble.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class BleUtilitiesScanner extends Fragment
{
	/**
	 * Also serves as the tag under which the constructor adds this fragment to the activity.
	 */
	public static String TAG = "BLEScanner";

	private static final String PREFERENCES_NAME = "com.cyribex.ble.preferences";
	private static final String PREFERRED_COMPANION_ADDRESS_KEY = "preferred_companion_address";
	/**
	 * Case-insensitive match of the whole name against three prefixes. It filters the companion
	 * chooser, bonded devices and display names. Example: "ovr-12" matches; "XOVR" does not,
	 * because the name must start with a prefix.
	 */
	private static final Pattern SUPPORTED_DEVICE_NAME_PATTERN = Pattern.compile("^(ION|OVR|Omara).*", Pattern.CASE_INSENSITIVE);
	/**
	 * Used as the failure reason when companion pairing is refused, and only as a warning when
	 * startScan runs with location off.
	 */
	private static final String LOCATION_SERVICES_DISABLED_REASON =
			"LocationServicesDisabled: Android/Quest Location Services are disabled. Enable Location Services in system settings before using InApp companion pairing.";

	private Activity _activity;
	private BluetoothLeScanner _scanner;
	private String _serviceUuid;
	private BleCallbacks _callBacks;
	/**
	 * Keyed by device address. It is cleared at the start of each bonded query, companion
	 * notification and scan, so it holds only the current round's devices and stops repeats from
	 * being reported twice.
	 */
	private Map<String, BleUtilitiesDevice> devicesMap = new HashMap<>();
	/**
	 * Written by callers of startScan and stopScan and by the scan failure callback.
	 */
	private volatile boolean _isScanning;

	private long _callbackAddr;

	/**
	 * Used by the system to re-create the attached fragment with a re-created host activity. That
	 * copy takes its activity in onAttach and has no callbacks.
	 */
	public BleUtilitiesScanner()
	{
	}

	/**
	 * Sets the fixed service UUID used for filters and device setup, then commits the fragment so
	 * it can receive activity results. The commit is asynchronous, so onAttach may run later.
	 */
	public BleUtilitiesScanner(Activity activity, BleCallbacks callBacks)
	{
		this._activity = activity;
		this._callBacks = callBacks;

		this._serviceUuid = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.add(this, TAG).commit();
	}

	/**
	 * Refreshes the activity reference, which the re-created no-argument instance needs because it
	 * never had one set.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this._activity = activity;
	}
	
	//Only used to query BLE devices bonded via the OS
	public void checkForDeviceConnectedViaOS()
	{
		final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) _activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		// Looks only at bonded devices and starts no scan, so a supported device that is not
		// bonded is never reported here.
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		devicesMap.clear();

		for(BluetoothDevice device: bondedDevices)
		{
			// Classic and dual-mode devices are skipped; only pure LE devices pass.
			if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
			{

				BleUtilitiesDevice ble = new BleUtilitiesDevice(_activity, device, _serviceUuid);
				ble.discoverService();

				String name = "unknown";

				if(device.getUuids() != null)
					name = device.getUuids()[0].toString();

				// getName() may return null, and isSupportedDeviceName treats null as unsupported.
				if(isSupportedDeviceName(device.getName())) {
					devicesMap.put(device.getAddress(), ble);
					_callBacks.onAdvertisementReceived(ble);
					Log.i("BLESCAN:", "Found " + device.getAddress());
				}
			}
		}
	}

	/**
	 * An existing association is checked first and short-circuits everything, so no location check
	 * and no chooser appear. Only without one does it require location services and ask the system
	 * to associate one device whose name fits the pattern. The chosen device arrives in
	 * onActivityResult with request code 1.
	 */
	public void ionCompanionDevicePairing() {
		// CompanionDevice pairing filtered on supported device names
		final ParcelUuid parcelUuid = ParcelUuid.fromString(_serviceUuid);

		CompanionDeviceManager deviceManager =
				(CompanionDeviceManager) _activity.getSystemService(Context.COMPANION_DEVICE_SERVICE);

		if (deviceManager == null) {
			Log.e("BLESCAN", "CompanionDeviceManager unavailable.");
			notifyCompanionPairingFailed("CompanionDeviceManagerUnavailable");
			return;
		}

		if (tryNotifyExistingCompanionAssociation(deviceManager)) {
			return;
		}

		if (!isLocationServicesEnabled()) {
			notifyCompanionPairingFailed(LOCATION_SERVICES_DISABLED_REASON);
			return;
		}

		BluetoothDeviceFilter deviceFilter = new BluetoothDeviceFilter.Builder()
				.setNamePattern(SUPPORTED_DEVICE_NAME_PATTERN)
				.build();

		AssociationRequest pairingRequest = new AssociationRequest.Builder()
				.addDeviceFilter(deviceFilter)
				.setSingleDevice(true)
				.build();

		deviceManager.associate(
				pairingRequest,
				new CompanionDeviceManager.Callback() {
					@Override
					public void onDeviceFound(IntentSender chooserLauncher)
					{
						try
						{
							// Launched through the fragment, not the activity, so the result comes
							// back to this fragment's onActivityResult. Request code 1 is the
							// value checked there.
							BleUtilitiesScanner.this.startIntentSenderForResult(
									chooserLauncher,
									1,
									null, 0, 0, 0,
									null
							);
						}
						catch (IntentSender.SendIntentException exception)
						{
							String reason = "ChooserLaunchFailed:" + exception.toString();
							Log.e("BLESCAN", reason);
							notifyCompanionPairingFailed(reason);
						}
					}

					@Override
					public void onFailure(CharSequence error)
					{
						String reason = "AssociateFailed:" + error;
						Log.e("BLESCAN", "CDM Failure: " + error);
						notifyCompanionPairingFailed(reason);
					}

				}
				,null
		);
	}

	/**
	 * Request code 1 is the companion chooser. Example: if the user backs out, the result is
	 * RESULT_CANCELED and the reason is "Canceled"; any other non-OK code, say 7, gives
	 * "ActivityResult:7".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Non-OK results for other request codes return here and never reach super.
		if(resultCode != Activity.RESULT_OK)
		{
			if (requestCode == 1) {
				String reason = (resultCode == Activity.RESULT_CANCELED)
						? "Canceled"
						: "ActivityResult:" + resultCode;
				Log.e("BLESCAN", "CDM pairing canceled or failed. resultCode=" + resultCode);
				notifyCompanionPairingFailed(reason);
			}
			return;
		}

		if(requestCode == 1 && data != null)
		{
			BluetoothDevice pickedDevice = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
			if (pickedDevice != null) {
				// Saved as preferred, so later pairing calls report this device without showing
				// the chooser.
				notifyCompanionDevice(pickedDevice, "picker", true);
			} else {
				notifyCompanionPairingFailed("NoDeviceReturned");
			}
			return;
		}

		if (requestCode == 1) {
			notifyCompanionPairingFailed("NoActivityResultData");
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true only after a device has been reported from an existing association; false tells
	 * the caller to go on to the chooser. The stored preferred address wins if it is still
	 * associated. Otherwise the association is used only if exactly one exists. With two or more
	 * and no valid preference, it returns false.
	 */
	private boolean tryNotifyExistingCompanionAssociation(CompanionDeviceManager deviceManager) {
		if (deviceManager == null) {
			Log.e("BLESCAN", "CompanionDeviceManager unavailable while checking associations.");
			return false;
		}

		List<String> associations;
		try {
			// A SecurityException is treated the same as having no associations.
			associations = deviceManager.getAssociations();
		} catch (SecurityException exception) {
			Log.e("BLESCAN", "Unable to read CDM associations: " + exception.toString());
			return false;
		}

		List<String> uniqueAssociations = getDistinctNonEmptyAddresses(associations);
		if (uniqueAssociations.isEmpty()) {
			Log.i("BLESCAN", "No existing CDM associations for this app.");
			return false;
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Log.e("BLESCAN", "Can't use existing CDM association, BluetoothAdapter null.");
			return false;
		}

		String preferredAddress = getPreferredCompanionAddress();
		// Both sides were trimmed before being stored, so an exact contains() comparison works.
		if (!isNullOrEmpty(preferredAddress) && uniqueAssociations.contains(preferredAddress)) {
			return notifyAssociatedAddress(adapter, preferredAddress, "preferred CDM association");
		}

		// A stored address that is no longer associated is removed, so this call and later ones
		// fall back to the association list.
		if (!isNullOrEmpty(preferredAddress)) {
			Log.i("BLESCAN", "Stored preferred CDM association is no longer present: " + preferredAddress);
			clearPreferredCompanionAddress();
		}

		// Example: one association "AA:BB:CC:DD:EE:FF" is reported and also saved as the preferred
		// address.
		if (uniqueAssociations.size() == 1) {
			return notifyAssociatedAddress(adapter, uniqueAssociations.get(0), "single CDM association");
		}

		Log.i("BLESCAN", "Multiple CDM associations exist and no preferred device is stored. Showing picker.");
		return false;
	}

	/**
	 * Null or blank reasons become "Unknown". With no callbacks set, as in a re-created instance,
	 * the failure is only logged.
	 */
	private void notifyCompanionPairingFailed(String reason) {
		if (reason == null || reason.trim().isEmpty()) {
			reason = "Unknown";
		}

		Log.e("BLESCAN", "Companion pairing failed: " + reason);
		if (_callBacks != null) {
			_callBacks.onCompanionPairingFailed(reason);
		}
	}

	private void notifyScanFailed(String reason)
	{
		// Trimmed; a null or blank reason becomes "UnknownScanFailure".
		String safeReason = isNullOrEmpty(reason) ? "UnknownScanFailure" : reason.trim();
		Log.e("BLESCAN", "BLE scan failed: " + safeReason);
		if (_callBacks != null)
		{
			_callBacks.onScanFailed(safeReason);
		}
	}

	/**
	 * Each reason has a fixed prefix before the colon. Unknown codes keep their number, e.g. 99
	 * gives "ScanFailed: Android BLE scan error code 99.".
	 */
	private static String formatScanFailureReason(int errorCode)
	{
		switch (errorCode)
		{
			case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
				return "ScanAlreadyStarted: Android reports that this application already has an active BLE scan.";
			case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
				return "ScanApplicationRegistrationFailed: Android could not register the application BLE scan.";
			case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
				return "ScanInternalError: Android reported an internal BLE scanning error.";
			case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
				return "ScanFeatureUnsupported: The requested BLE scan configuration is unsupported.";
			default:
				return "ScanFailed: Android BLE scan error code " + errorCode + ".";
		}
	}

	/**
	 * getRemoteDevice throws IllegalArgumentException for a malformed address. Both caught cases
	 * return false, so the caller falls back to the chooser.
	 */
	private boolean notifyAssociatedAddress(BluetoothAdapter adapter, String address, String source) {
		try {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			notifyCompanionDevice(device, source, true);
			return true;
		} catch (IllegalArgumentException exception) {
			Log.e("BLESCAN", "Invalid CDM association address: " + address + " error=" + exception.toString());
		} catch (SecurityException exception) {
			Log.e("BLESCAN", "Unable to use CDM association address: " + address + " error=" + exception.toString());
		}

		return false;
	}

	/**
	 * Replaces the whole map with this one device. If the address can't be read, it returns
	 * without a callback and without saving a preference.
	 */
	private void notifyCompanionDevice(BluetoothDevice device, String source, boolean saveAsPreferred) {
		if (device == null) {
			Log.e("BLESCAN", "Cannot notify companion device from " + source + ": device null.");
			return;
		}

		String deviceAddress = safeGetDeviceAddress(device);
		if (deviceAddress == null || deviceAddress.trim().isEmpty()) {
			Log.e("BLESCAN", "Cannot notify companion device from " + source + ": address unavailable.");
			return;
		}

		String displayName = getSupportedDisplayName(device, deviceAddress);
		devicesMap.clear();
		BleUtilitiesDevice ble = new BleUtilitiesDevice(_activity, device, _serviceUuid, displayName);
		devicesMap.put(deviceAddress, ble);

		if (saveAsPreferred) {
			savePreferredCompanionAddress(deviceAddress);
		}

		if (_callBacks != null)
			_callBacks.onAdvertisementReceived(ble);
		Log.i("BLESCAN", "Found companion device from " + source + " address=" + deviceAddress + " name=" + displayName);
	}

	/**
	 * Trims entries, drops null and blank ones and removes duplicates, keeping first-seen order.
	 * Example: [" A ", "A", "", null, "B"] gives ["A", "B"].
	 */
	private static List<String> getDistinctNonEmptyAddresses(List<String> associations) {
		LinkedHashSet<String> uniqueAssociations = new LinkedHashSet<>();
		if (associations != null) {
			for (String address : associations) {
				if (!isNullOrEmpty(address)) {
					uniqueAssociations.add(address.trim());
				}
			}
		}

		return new ArrayList<>(uniqueAssociations);
	}

	private String getPreferredCompanionAddress() {
		SharedPreferences preferences = _activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Returns null when nothing has been saved.
		return preferences.getString(PREFERRED_COMPANION_ADDRESS_KEY, null);
	}

	private void savePreferredCompanionAddress(String address) {
		if (isNullOrEmpty(address)) {
			return;
		}

		SharedPreferences preferences = _activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// apply() writes to disk in the background, but the next getString already sees the new
		// value.
		preferences.edit().putString(PREFERRED_COMPANION_ADDRESS_KEY, address.trim()).apply();
		Log.i("BLESCAN", "Saved preferred companion device address=" + address);
	}

	private void clearPreferredCompanionAddress() {
		SharedPreferences preferences = _activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		preferences.edit().remove(PREFERRED_COMPANION_ADDRESS_KEY).apply();
	}

	/**
	 * Used when the real name is missing, unreadable or off-pattern. Example: AA:BB:CC:DD:EE:FF
	 * becomes "OVR-AABBCCDDEEFF".
	 */
	private static String getSupportedDisplayName(BluetoothDevice device, String address) {
		String deviceName = safeGetDeviceName(device);
		if (isSupportedDeviceName(deviceName)) {
			return deviceName;
		}

		return "OVR-" + address.replace(":", "");
	}

	/**
	 * A SecurityException becomes null, which every caller here treats as "no name".
	 */
	static String safeGetDeviceName(BluetoothDevice device) {
		try {
			return device.getName();
		} catch (SecurityException exception) {
			Log.w("BLESCAN", "Unable to read BLE device name: " + exception.toString());
			return null;
		}
	}

	private static String safeGetDeviceAddress(BluetoothDevice device) {
		try {
			return device.getAddress();
		} catch (SecurityException exception) {
			Log.w("BLESCAN", "Unable to read BLE device address: " + exception.toString());
			return null;
		}
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	private static boolean isNullOrEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
	
	/**
	 * Requests only the missing permissions, with code 101. The answer goes to the activity, not
	 * this fragment, and this method returns before the user answers, so a startScan right after
	 * it still reports MissingPermissions until they are granted.
	 */
	public void requestScanPermission()
	{
		// Android S and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need fine
		// location instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			Log.i("BLESCAN:","Checking Bluetooth runtime permissions.");
			
			List<String> permissions = new ArrayList<>();
			
			int check = _activity.checkSelfPermission("android.permission.BLUETOOTH_SCAN");
			if (check != PackageManager.PERMISSION_GRANTED)
				permissions.add("android.permission.BLUETOOTH_SCAN");
				
			check = _activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
			if (check != PackageManager.PERMISSION_GRANTED)
				permissions.add("android.permission.BLUETOOTH_CONNECT");
		
			if(!permissions.isEmpty())
			{
				Log.i("BLESCAN:","Bluetooth permissions not valid, requesting: " + permissions.toString());
				_activity.requestPermissions(permissions.toArray(new String[0]), 101);
			}
		}
		else if (_activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Legacy Android devices still require ACCESS_FINE_LOCATION for BLE scan.
			Log.i("BLESCAN:", "Legacy BLE scan requires fine location permission; requesting it.");
			_activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 101);
		}
	}

	/**
	 * Runs the same checks as requestScanPermission but requests nothing.
	 */
	public boolean hasRequiredScanPermissions()
	{
		return getMissingScanPermissions() == null;
	}
	
	/**
	 * Returns true when a scan is running, including one already running; returns false after
	 * reporting the reason through onScanFailed. Checks run in order: permissions, adapter
	 * present, adapter enabled, scanner present. Location services being off only logs a warning.
	 */
	public boolean startScan(String[] deviceNames)
	{
		try
		{
			// A second call neither restarts the scan nor changes its filters; stopScan must run
			// first for new names to take effect.
			if (_isScanning)
			{
				Log.i("BLESCAN:", "Start scan ignored because this scanner already has an active scan.");
				return true;
			}

			String missingPermission = getMissingScanPermissions();
			if (missingPermission != null)
			{
				notifyScanFailed("MissingPermissions: BLE scan requires " + missingPermission + ".");
				return false;
			}

			if (!isLocationServicesEnabled()) {
				Log.w("BLESCAN:", LOCATION_SERVICES_DISABLED_REASON + " Regular BLE scan may return no results on this Android/Quest OS version.");
			}

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null)
			{
				notifyScanFailed("BluetoothUnavailable: Android did not provide a Bluetooth adapter.");
				return false;
			}

			if (!bluetoothAdapter.isEnabled())
			{
				notifyScanFailed("BluetoothDisabled: Enable Bluetooth in system settings before scanning.");
				return false;
			}

			// Kept in a field so stopScan stops the same scanner.
			_scanner = bluetoothAdapter.getBluetoothLeScanner();
			if (_scanner == null)
			{
				notifyScanFailed("ScannerUnavailable: Android did not provide a BLE scanner.");
				return false;
			}

			ScanSettings.Builder settingsBuilder =
					new ScanSettings.Builder()
							.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

			// Every advertisement triggers onScanResult; devicesMap keeps each address from being
			// reported more than once.
			settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

			ScanSettings settings = settingsBuilder.build();
			// Cleared before starting, so devices found in an earlier scan are reported again.
			devicesMap.clear();

			if (deviceNames == null)
				deviceNames = new String[0];

			// A null or empty name list gives one service-UUID filter. Otherwise one exact-name
			// filter is built per entry, and a device matching any of them is reported.
			if(deviceNames.length == 0)
			{
				List<ScanFilter> filters = new ArrayList<>();

				// Without name filters, filter on the shared service UUID
				ParcelUuid serviceUuid = ParcelUuid.fromString(_serviceUuid);

				ScanFilter.Builder sf_builder = new ScanFilter.Builder().setServiceUuid(serviceUuid);

				ScanFilter sf = sf_builder.build();

				filters.add(sf);

				_scanner.startScan(filters, settings, _scanCallback);
				// Set only after startScan returns without throwing. Errors reported later arrive
				// in onScanFailed, which clears the flag again.
				_isScanning = true;
				Log.i("BLESCAN:","Start Scan Called");

				Log.i("BLESCAN", "Filter Set For: " + serviceUuid.toString());
			}
			else
			{
				List<ScanFilter> filters = new ArrayList<>();
					
				for(String name : deviceNames)
				{
					ScanFilter.Builder sf_builder = new ScanFilter.Builder().setDeviceName(name);
					ScanFilter sf = sf_builder.build();
					filters.add(sf);
				}

				_scanner.startScan(filters, settings, _scanCallback);
				_isScanning = true;
			}

			return true;
		}
		catch (SecurityException exception)
		{
			_isScanning = false;
			notifyScanFailed("ScanPermissionDenied: Android rejected the BLE scan. " + exception.toString());
			return false;
		}
		catch (Exception exception)
		{
			_isScanning = false;
			notifyScanFailed("ScanStartException: " + exception.toString());
			return false;
		}
	}

	/**
	 * Returns null when everything is granted, "ActivityUnavailable" before an activity is known,
	 * or the missing names. On S and later this is the list's text, such as
	 * "[android.permission.BLUETOOTH_SCAN]".
	 */
	private String getMissingScanPermissions()
	{
		if (_activity == null)
			return "ActivityUnavailable";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			List<String> permissions = new ArrayList<>();
			if (_activity.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED)
				permissions.add("android.permission.BLUETOOTH_SCAN");
			if (_activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)
				permissions.add("android.permission.BLUETOOTH_CONNECT");
			return permissions.isEmpty() ? null : permissions.toString();
		}

		if (_activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return "android.permission.ACCESS_FINE_LOCATION";

		return null;
	}
	
	
	/**
	 * Does nothing when no scan is active. The finally block clears the flag even if stopping
	 * throws, so a later startScan is not ignored.
	 */
	public void stopScan()
	{
		if (_isScanning)
		{
			try
			{
				if (_scanner != null)
					_scanner.stopScan(_scanCallback);
			}
			catch (SecurityException e)
			{
				Log.w("BLESCAN STOP:", "Unable to stop BLE scan because permission is unavailable: " + e.toString());
			}
			catch (Exception e)
			{
				Log.w("BLESCAN STOP:", "Unable to stop BLE scan: " + e.toString());
			}
			finally
			{
				_isScanning = false;
			}
		}
	}

	public native static void onAdvertisementReceived(long callbackAddr, BleUtilitiesDevice device);
	
	private ScanCallback _scanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			// Handling is posted to the UI thread; result is captured from the enclosing
			// parameter.
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (result == null || result.getDevice() == null)
					{
						Log.w("BLESCAN:", "Ignoring scan result without a Bluetooth device.");
						return;
					}

					BluetoothDevice btDevice = result.getDevice();
					String key = safeGetDeviceAddress(btDevice);
					if (isNullOrEmpty(key))
					{
						Log.w("BLESCAN:", "Ignoring scan result because the device address is unavailable.");
						return;
					}

					Log.i("BLESCAN:", "On scan result for device: " + key + " map count: " + devicesMap.size());

					// Only the first advertisement for each address in a scan creates a device and
					// fires the callback.
					if(!devicesMap.containsKey(key))
					{
						ScanRecord scanRecord = result.getScanRecord();

						// The advertised name from the scan record is preferred; the device's
						// cached name is used when that is missing or blank.
						String deviceName =
								(scanRecord == null)
										? null : scanRecord.getDeviceName();
						
						if (isNullOrEmpty(deviceName))
						{
							deviceName = safeGetDeviceName(btDevice);
						}

						Log.i("BLESCAN:",
								"Scan record: "
										+ ((scanRecord == null)
										? "<null>"
										: scanRecord.toString()));
						
						BleUtilitiesDevice ble = new BleUtilitiesDevice(_activity, btDevice, _serviceUuid, deviceName);

						devicesMap.put(key, ble);

						if(_callBacks != null)
							_callBacks.onAdvertisementReceived(ble);
					}
				}
			});
			
			
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			// Clearing the flag lets a later startScan try again instead of being ignored as
			// already running.
			_isScanning = false;
			notifyScanFailed(formatScanFailureReason(errorCode));
		}
	};
	/**
	 * Logs and returns the result of areLocationServicesEnabled.
	 */
	public boolean isLocationServicesEnabled() {
		boolean enabled = areLocationServicesEnabled();
		Log.i("OVRBLE", "isLocationServicesEnabled() => result=" + enabled);
		return enabled;
	}

	/**
	 * Returns false whenever it can't tell: no activity, no LocationManager, or a provider check
	 * that throws. Android P and later read the single location switch; older versions accept
	 * either the GPS or the network provider.
	 */
	private boolean areLocationServicesEnabled() {
		if (_activity == null) {
			Log.w("OVRBLE", "Unable to check Location Services, Activity is null.");
			return false;
		}

		LocationManager locationManager = (LocationManager)
				_activity.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager == null) {
			Log.w("OVRBLE", "Unable to check Location Services, LocationManager is null.");
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return locationManager.isLocationEnabled();
		}

		try {
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception exception) {
			Log.w("OVRBLE", "Unable to check legacy Location Services provider state: " + exception.toString());
			return false;
		}
	}

	/**
	 * Needs both an adapter and the LE system feature; the feature is not queried when there is no
	 * adapter.
	 */
	public boolean deviceSupportsBle()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean hasAdapter = (adapter != null);
		boolean hasBleFeature = (hasAdapter) && _activity.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		boolean result = hasAdapter && hasBleFeature;
		Log.i("OVRBLE","deviceSupportsBle()  hasAdapter=" + hasAdapter + " hasBleFeature=" + hasBleFeature + " => result=" + result);
		return result;
	}

	/**
	 * False when there is no adapter or the adapter is off.
	 */
	public boolean isBleEnabled()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean hasAdapter = (adapter != null);
		boolean adapterIsEnabled = hasAdapter && adapter.isEnabled();
		boolean result = hasAdapter && adapterIsEnabled;
		Log.i("OVRBLE","isBleEnabled() hasAdapter=" + hasAdapter + " adapterIsEnabled=" + (hasAdapter ? adapter.isEnabled() : "N/A") + " => result=" + result);
		return result;
	}

	/**
	 * Null-safe whole-string match against the supported-name pattern.
	 */
	private static boolean isSupportedDeviceName(String deviceName) {
		return deviceName != null && SUPPORTED_DEVICE_NAME_PATTERN.matcher(deviceName).matches();
	}
}
