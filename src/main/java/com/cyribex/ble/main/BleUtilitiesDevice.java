package com.cyribex.ble.main;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

/**
 * One peripheral as the scanner hands it to the host. Each connection attempt is a generation of
 * the BleConnectionSession, and GATT callbacks that do not belong to the current one are dropped.
 */
public class BleUtilitiesDevice
{
	private Activity _activity;
	private BluetoothDevice _device;
	private String _serviceUuid;
	private String _name;
	private BleCallbacks _callBacks;
	private final BleConnectionSession _session = new BleConnectionSession();
	private BluetoothGatt _gatt;
	/**
	 * Set once the link of the current gatt is up, so that a later drop is reported as a
	 * disconnection rather than as a failed attempt.
	 */
	private boolean _isLinkUp;
	private BluetoothGattService _service;

	public BleUtilitiesDevice(Activity activity, BluetoothDevice device, String serviceUuid)
	{
		this(activity, device, serviceUuid, BleUtilitiesScanner.safeGetDeviceName(device));
	}

	public BleUtilitiesDevice(Activity activity, BluetoothDevice device, String serviceUuid, String name)
	{
		this._activity = activity;
		this._device = device;
		this._serviceUuid = serviceUuid;
		this._name = name;
	}

	public String getAddress()
	{
		return _device.getAddress();
	}

	public String getName()
	{
		return _name;
	}

	public void connect(BleCallbacks callBacks)
	{
		this._callBacks = callBacks;
		openConnection();
	}

	/**
	 * On an open connection the services are discovered again, so the host hears onDeviceConnect
	 * again. Otherwise a connection is opened with the callbacks this device has, if any.
	 */
	public void discoverService()
	{
		if (_gatt != null && _isLinkUp)
			startDiscovery(_session.currentGeneration(), _gatt);
		else
			openConnection();
	}

	/**
	 * The session is cancelled first, so the disconnection callback that follows no longer matches
	 * and is dropped.
	 */
	public void disconnect()
	{
		BluetoothGatt gatt = _gatt;
		_session.cancelActive();
		resetConnection();

		if (gatt == null)
			return;

		try
		{
			gatt.disconnect();
		}
		catch (SecurityException exception)
		{
			Log.w("BLEDEVICE", "Unable to disconnect " + getAddress() + ": " + exception.toString());
		}
		closeGatt(gatt);
		notifyDisconnect();
	}

	/**
	 * A new generation supersedes an earlier attempt, whose gatt is closed.
	 */
	private void openConnection()
	{
		if (_gatt != null)
			closeGatt(_gatt);
		resetConnection();

		int generation = _session.begin();
		BluetoothGatt gatt = null;
		try
		{
			gatt = _device.connectGatt(_activity, false, new GattCallback(generation));
		}
		catch (SecurityException exception)
		{
			Log.e("BLEDEVICE", "connectGatt rejected for " + getAddress() + ": " + exception.toString());
		}

		if (gatt == null)
		{
			_session.cancelActive();
			notifyConnectionFailed("ConnectGattFailed");
			return;
		}

		_gatt = gatt;
		_session.attach(generation, gatt);
		Log.i("BLEDEVICE", "Connecting to " + getAddress());
	}

	private void resetConnection()
	{
		_gatt = null;
		_isLinkUp = false;
		_service = null;
	}

	private void startDiscovery(int generation, BluetoothGatt gatt)
	{
		boolean started = false;
		try
		{
			started = gatt.discoverServices();
		}
		catch (SecurityException exception)
		{
			Log.e("BLEDEVICE", "discoverServices rejected: " + exception.toString());
		}

		// Discovery may already have reported, and replaced this gatt, before the call returns.
		if (!started && _session.isCurrent(generation, gatt))
			failConnection(generation, gatt, "ServiceDiscoveryFailed");
	}

	private void onConnectionStateChanged(int generation, BluetoothGatt gatt, int status, int newState)
	{
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
		{
			_isLinkUp = true;
			startDiscovery(generation, gatt);
			return;
		}

		if (!_isLinkUp)
		{
			failConnection(generation, gatt, "ConnectionFailed: status " + status);
			return;
		}

		_session.end(generation, gatt);
		resetConnection();
		closeGatt(gatt);
		notifyDisconnect();
	}

	private void onServicesDiscovered(int generation, BluetoothGatt gatt, int status)
	{
		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			failConnection(generation, gatt, "ServiceDiscoveryFailed: status " + status);
			return;
		}

		BluetoothGattService service = gatt.getService(UUID.fromString(_serviceUuid));
		if (service == null)
		{
			failConnection(generation, gatt, "ServiceNotFound: " + _serviceUuid);
			return;
		}

		_service = service;
		Log.i("BLEDEVICE", "Connected to " + getAddress() + " name=" + _name);
		if (_callBacks != null)
			_callBacks.onDeviceConnect(getAddress(), _name);
	}

	private void failConnection(int generation, BluetoothGatt gatt, String reason)
	{
		_session.end(generation, gatt);
		resetConnection();
		closeGatt(gatt);
		notifyConnectionFailed(reason);
	}

	private void notifyConnectionFailed(String reason)
	{
		Log.e("BLEDEVICE", "Connection to " + getAddress() + " failed: " + reason);
		if (_callBacks != null)
			_callBacks.onDeviceConnectionFailed(getAddress());
	}

	private void notifyDisconnect()
	{
		Log.i("BLEDEVICE", "Disconnected from " + getAddress());
		if (_callBacks != null)
			_callBacks.onDeviceDisconnect(getAddress(), _name);
	}

	private static void closeGatt(BluetoothGatt gatt)
	{
		try
		{
			gatt.close();
		}
		catch (SecurityException exception)
		{
			Log.w("BLEDEVICE", "Unable to close gatt: " + exception.toString());
		}
	}

	/**
	 * Hands every callback to the UI thread, as the scanner does with scan results, where it runs
	 * only if its gatt still belongs to the current generation; a superseded gatt is closed.
	 */
	private final class GattCallback extends BluetoothGattCallback
	{
		private final int _generation;

		GattCallback(int generation)
		{
			this._generation = generation;
		}

		private void post(final BluetoothGatt gatt, final Runnable job)
		{
			_activity.runOnUiThread(() -> {
				if (_session.isCurrent(_generation, gatt))
					job.run();
				else
					closeGatt(gatt);
			});
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			post(gatt, () -> onConnectionStateChanged(_generation, gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			post(gatt, () -> BleUtilitiesDevice.this.onServicesDiscovered(_generation, gatt, status));
		}
	}
}
