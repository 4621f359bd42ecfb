/*
 * Wraps one BLE peripheral's GATT connection for a host's BleCallbacks, turning framework
 * callbacks into host events. connect opens a GATT link tagged with a generation from
 * BleConnectionSession. GattCallback posts every framework callback to the UI thread and runs it
 * only while its gatt is still current. An accepted link leads to service discovery, and finding
 * the configured service sets _service and reports onDeviceConnect. Every data job first needs
 * _service: subscribe and unsubscribe run a queue of descriptor writes one at a time, while read
 * and write go straight to the gatt. Failures reach the host as reason strings. resetConnection
 * clears all per-connection state at once.
 */
package com.cyribex.ble.main;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * One peripheral as the scanner hands it to the host. Each connection attempt is a generation of
 * the BleConnectionSession, and GATT callbacks that do not belong to the current one are dropped.
 */
public class BleUtilitiesDevice
{
	private Activity _activity;
	private BluetoothDevice _device;
	/**
	 * Parsed with UUID.fromString only when discovery reports, so a malformed string throws
	 * IllegalArgumentException at that point rather than here.
	 */
	private String _serviceUuid;
	private String _name;
	private BleCallbacks _callBacks;
	/**
	 * The session tests show its rules: begin supersedes the earlier generation, attach binds one
	 * non-null owner to the current generation, and isCurrent compares owners by identity and
	 * never matches generation 0.
	 */
	private final BleConnectionSession _session = new BleConnectionSession();
	/**
	 * Null whenever no attempt is active. It is set only after connectGatt has returned a gatt.
	 */
	private BluetoothGatt _gatt;
	/**
	 * Set once the link of the current gatt is up, so that a later drop is reported as a
	 * disconnection rather than as a failed attempt.
	 */
	private boolean _isLinkUp;
	private BluetoothGattService _service;
	/**
	 * GATT takes one descriptor write at a time, so the characteristics wait here and
	 * onDescriptorWrite starts the next one.
	 */
	private final ArrayDeque<String> _descriptorQueue = new ArrayDeque<>();
	/**
	 * Sets the direction of the running queue, and both writeNextDescriptor and
	 * onDescriptorWritten read it. A subscribe call made while an unsubscribe is still running
	 * flips it for the write that is still pending.
	 */
	private boolean _isEnablingNotifications;
	/**
	 * Holds only the characteristics whose enabling write succeeded. The linked set collapses
	 * duplicates and keeps subscription order, and unsubscribe disables them in that order.
	 */
	private final Set<BluetoothGattCharacteristic> _subscribed = new LinkedHashSet<>();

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
		// Stored before the attempt starts, because a connectGatt that fails reports through these
		// callbacks before openConnection returns.
		this._callBacks = callBacks;
		openConnection();
	}

	/**
	 * On an open connection the services are discovered again, so the host hears onDeviceConnect
	 * again. Otherwise a connection is opened with the callbacks this device has, if any.
	 */
	public void discoverService()
	{
		// Tests _isLinkUp and not _service, so a link whose first discovery failed to find the
		// service can still be asked to discover again.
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
		// Captured first because resetConnection nulls the field, and the close and disconnect
		// below still need it.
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
		// This is the only disconnection the host hears for this attempt, because the framework's
		// own callback is dropped. With no gatt, nothing is reported.
		notifyDisconnect();
	}

	public void subscribe(String[] characteristicUuids)
	{
		if (_service == null)
		{
			notifyNotificationError("NotConnected: " + getAddress());
			return;
		}

		_isEnablingNotifications = true;
		// Clearing drops whatever an earlier run left queued. A null array leaves the queue empty,
		// so writeNextDescriptor reports setup complete at once.
		_descriptorQueue.clear();
		if (characteristicUuids != null)
			_descriptorQueue.addAll(Arrays.asList(characteristicUuids));
		writeNextDescriptor();
	}

	public void unsubscribe()
	{
		if (_service == null)
		{
			notifyNotificationError("NotConnected: " + getAddress());
			return;
		}

		_isEnablingNotifications = false;
		_descriptorQueue.clear();
		for (BluetoothGattCharacteristic characteristic : _subscribed)
			_descriptorQueue.add(characteristic.getUuid().toString());
		// The set is cleared before any disabling write runs, so a write that fails is only logged
		// and is never retried.
		_subscribed.clear();
		writeNextDescriptor();
	}

	public void read(String characteristicUuid)
	{
		BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
		if (characteristic == null)
		{
			notifyReadError(missingCharacteristicReason(characteristicUuid));
			return;
		}

		try
		{
			// A false return means the request never started. When it succeeds, the value arrives
			// later through onCharacteristicRead.
			if (!_gatt.readCharacteristic(characteristic))
				notifyReadError("ReadRefused: " + characteristicUuid);
		}
		catch (SecurityException exception)
		{
			notifyReadError("PermissionDenied: " + exception.toString());
		}
	}

	public void write(String characteristicUuid, byte[] data)
	{
		BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
		if (characteristic == null)
		{
			notifyWriteError(missingCharacteristicReason(characteristicUuid));
			return;
		}

		// The value is set on the characteristic object held by the service. A default-type write
		// waits for the peripheral's response, which onCharacteristicWrite reports.
		characteristic.setValue(data);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		try
		{
			if (!_gatt.writeCharacteristic(characteristic))
				notifyWriteError("WriteRefused: " + characteristicUuid);
		}
		catch (SecurityException exception)
		{
			notifyWriteError("PermissionDenied: " + exception.toString());
		}
	}

	/**
	 * A new generation supersedes an earlier attempt, whose gatt is closed.
	 */
	private void openConnection()
	{
		// Its callbacks fail isCurrent once begin below has advanced the generation, so they are
		// closed rather than run.
		if (_gatt != null)
			closeGatt(_gatt);
		resetConnection();

		// The generation is taken before connectGatt so that the callback object carries it from
		// its first event.
		int generation = _session.begin();
		BluetoothGatt gatt = null;
		try
		{
			// Passing false asks for a direct connection attempt rather than an automatic
			// reconnect.
			gatt = _device.connectGatt(_activity, false, new GattCallback(generation));
		}
		catch (SecurityException exception)
		{
			Log.e("BLEDEVICE", "connectGatt rejected for " + getAddress() + ": " + exception.toString());
		}

		if (gatt == null)
		{
			// Without this, a generation would stay active with no gatt attached to it.
			_session.cancelActive();
			notifyConnectionFailed("ConnectGattFailed");
			return;
		}

		_gatt = gatt;
		// Posted callbacks match on this generation and gatt pair. Until the pair is attached,
		// isCurrent rejects them.
		_session.attach(generation, gatt);
		Log.i("BLEDEVICE", "Connecting to " + getAddress());
	}

	/**
	 * Neither closes a gatt nor touches the session. Every caller does those itself, in its own
	 * order.
	 */
	private void resetConnection()
	{
		_gatt = null;
		_isLinkUp = false;
		_service = null;
		_descriptorQueue.clear();
		_subscribed.clear();
	}

	private void startDiscovery(int generation, BluetoothGatt gatt)
	{
		boolean started = false;
		try
		{
			// A false return means discovery did not start, so onServicesDiscovered will not
			// follow.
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
		// Only a successful move to connected counts as the link coming up. Every other
		// combination falls through to the checks below.
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
		{
			_isLinkUp = true;
			startDiscovery(generation, gatt);
			return;
		}

		// A state change before the link came up is a failed attempt. For example, status 133 with
		// STATE_DISCONNECTED in the tests gives onDeviceConnectionFailed and a closed gatt.
		if (!_isLinkUp)
		{
			failConnection(generation, gatt, "ConnectionFailed: status " + status);
			return;
		}

		endConnection(generation, gatt);
		notifyDisconnect();
	}

	private void onServicesDiscovered(int generation, BluetoothGatt gatt, int status)
	{
		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			failConnection(generation, gatt, "ServiceDiscoveryFailed: status " + status);
			return;
		}

		// Discovery can succeed while the service is absent. In that case the attempt fails, and
		// the host never hears onDeviceConnect.
		BluetoothGattService service = gatt.getService(UUID.fromString(_serviceUuid));
		if (service == null)
		{
			failConnection(generation, gatt, "ServiceNotFound: " + _serviceUuid);
			return;
		}

		_service = service;
		Log.i("BLEDEVICE", "Connected to " + getAddress() + " name=" + _name);
		// The check covers discoverService, which can open a connection before connect has ever
		// set callbacks.
		if (_callBacks != null)
			_callBacks.onDeviceConnect(getAddress(), _name);
	}

	private void failConnection(int generation, BluetoothGatt gatt, String reason)
	{
		endConnection(generation, gatt);
		notifyConnectionFailed(reason);
	}

	private void endConnection(int generation, BluetoothGatt gatt)
	{
		// Ending the session first makes any later callback of this gatt stale, and post closes
		// such a gatt again rather than running it.
		_session.end(generation, gatt);
		resetConnection();
		closeGatt(gatt);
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

	private BluetoothGattCharacteristic findCharacteristic(String characteristicUuid)
	{
		// A null service yields null, so after a disconnect every read, write and subscription
		// reports NotConnected.
		return (_service == null) ? null : _service.getCharacteristic(UUID.fromString(characteristicUuid));
	}

	private String missingCharacteristicReason(String characteristicUuid)
	{
		return (_service == null) ? "NotConnected: " + getAddress() : "CharacteristicNotFound: " + characteristicUuid;
	}

	/**
	 * Starts the next queued descriptor write and returns; onDescriptorWrite calls back here. A
	 * characteristic that can't be written is reported and skipped. The end of the queue completes
	 * the subscribe or unsubscribe call.
	 */
	private void writeNextDescriptor()
	{
		// Entries that fail synchronously are reported and skipped, and the loop stops at the
		// first write that starts. Example: with {NOTIFY, MISSING} queued, NOTIFY starts and the
		// method returns. onDescriptorWritten then calls back here, MISSING fails with
		// CharacteristicNotFound, and the empty queue reports setup complete.
		while (!_descriptorQueue.isEmpty())
		{
			String uuid = _descriptorQueue.poll();
			String failure = writeNotificationDescriptor(uuid, _isEnablingNotifications);
			if (failure == null)
				return;

			if (_isEnablingNotifications)
				notifySubscriptionFailed(uuid, failure);
			else
				Log.w("BLEDEVICE", "Unable to unsubscribe " + uuid + ": " + failure);
		}

		// Completion is reported even when every entry failed, or when the queue started empty.
		if (_isEnablingNotifications)
		{
			Log.i("BLEDEVICE", "Notification setup complete for " + getAddress());
			if (_callBacks != null)
				_callBacks.onNotificationSetupComplete();
		}
		else
		{
			Log.i("BLEDEVICE", "Unsubscribed from " + getAddress());
			if (_callBacks != null)
				_callBacks.onUnsubscribed();
		}
	}

	private String writeNotificationDescriptor(String uuid, boolean enable)
	{
		BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
		if (characteristic == null)
			return missingCharacteristicReason(uuid);

		// The Client Characteristic Configuration descriptor switches the peripheral's notifications.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUtils.intToUUID(0x2902));
		if (descriptor == null)
			return "DescriptorNotFound: " + uuid;

		try
		{
			// This switches notification delivery only on the local side. The descriptor write
			// below is what tells the peripheral.
			if (!_gatt.setCharacteristicNotification(characteristic, enable))
				return "NotificationRefused: " + uuid;

			// The tests read back these values as {1, 0} when enabling and {0, 0} when disabling.
			descriptor.setValue(enable
					? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			if (!_gatt.writeDescriptor(descriptor))
				return "DescriptorWriteRefused: " + uuid;
		}
		catch (SecurityException exception)
		{
			return "PermissionDenied: " + exception.toString();
		}

		// A null return means a write is in flight, and onDescriptorWrite will continue the queue.
		return null;
	}

	private void onDescriptorWritten(BluetoothGattDescriptor descriptor, int status)
	{
		// The UUID is taken from the written descriptor rather than from the queue, because the
		// queue has already moved past it.
		BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
		String uuid = characteristic.getUuid().toString();
		if (!_isEnablingNotifications)
		{
			if (status != BluetoothGatt.GATT_SUCCESS)
				Log.w("BLEDEVICE", "Unsubscribe of " + uuid + " failed: status " + status);
		}
		else if (status == BluetoothGatt.GATT_SUCCESS)
		{
			_subscribed.add(characteristic);
			Log.i("BLEDEVICE", "Subscribed to " + uuid);
			if (_callBacks != null)
				_callBacks.onNotificationSubscribed(uuid);
		}
		else
		{
			notifySubscriptionFailed(uuid, "DescriptorWriteFailed: status " + status);
		}

		// The queue goes on whatever the status, so one failed write never stalls the remaining
		// entries.
		writeNextDescriptor();
	}

	private void notifySubscriptionFailed(String uuid, String reason)
	{
		Log.e("BLEDEVICE", "Subscription to " + uuid + " failed: " + reason);
		if (_callBacks != null)
			_callBacks.onNotificationSubscriptionFailed(uuid, reason);
	}

	private void notifyNotificationError(String reason)
	{
		Log.e("BLEDEVICE", "Notification error: " + reason);
		if (_callBacks != null)
			_callBacks.onNotificationError(reason);
	}

	private void notifyReadError(String reason)
	{
		Log.e("BLEDEVICE", "Read failed: " + reason);
		if (_callBacks != null)
			_callBacks.onReadError(reason);
	}

	private void notifyWriteError(String reason)
	{
		Log.e("BLEDEVICE", "Write failed: " + reason);
		if (_callBacks != null)
			_callBacks.onWriteError(reason);
	}

	/**
	 * It may run twice on one gatt, once in endConnection and again when a stale callback is
	 * posted.
	 */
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
				// runOnUiThread runs the job at once when called on the UI thread, and queues it
				// otherwise. The generation check happens when the job runs, not when it is
				// posted.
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

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			post(gatt, () -> onDescriptorWritten(descriptor, status));
		}

		/**
		 * This older form is the one overridden: before SDK 33 the framework calls it directly, and
		 * from 33 the three-argument form's default calls it. The framework has set the
		 * characteristic's value by then; it is copied here, before a later notification replaces it.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			final byte[] value = characteristic.getValue();
			post(gatt, () -> {
				if (_callBacks != null)
					_callBacks.onNotificationReceived(characteristic.getUuid().toString(), value);
			});
		}

		/**
		 * Overridden in this older form for the same reason as onCharacteristicChanged.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			final byte[] value = characteristic.getValue();
			post(gatt, () -> {
				// The value is copied before the status is known. It is passed on only when the
				// read succeeded.
				if (status != BluetoothGatt.GATT_SUCCESS)
					notifyReadError("ReadFailed: status " + status);
				else if (_callBacks != null)
					_callBacks.onReadSuccess(value);
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			post(gatt, () -> {
				if (status != BluetoothGatt.GATT_SUCCESS)
					notifyWriteError("WriteFailed: status " + status);
				else if (_callBacks != null)
					_callBacks.onWriteSuccess();
			});
		}
	}
}
