/*
 * Builds the Bluetooth setup the plug-in tests run against, using Robolectric shadows. host
 * readies an activity with scan and connect permissions and the adapter turned on. peripheral and
 * uartService describe a device whose services appear once a GATT connection opens, and advertise
 * queues the result the next scan returns. After the plug-in has connected, gatt and notify reach
 * the newest BluetoothGatt opened to that device, so they must be called only after a connection.
 * notify also assumes the device serves the SERVICE_UUID service.
 */
package com.cyribex.ble.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The phone and the peripherals, as Robolectric's shadows give them to the tests.
 */
public final class Peripherals
{
	/**
	 * The three UUIDs differ only in their first group, and notify looks up its characteristic
	 * only under SERVICE_UUID.
	 */
	public static final String SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String WRITE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String NOTIFY_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

	private Peripherals() {}

	/** An activity whose user granted the scan permissions, with Bluetooth on. */
	public static Activity host()
	{
		// setup() runs the activity through create, start and resume before the permission and
		// adapter shadows are changed.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return activity;
	}

	/** A peripheral whose GATT server offers the given services once connected, and their notifications. */
	public static BluetoothDevice peripheral(String address, BluetoothGattService... services)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The interceptor runs when a GATT connection to this device is made, so services given
		// here show up only on a connected gatt; with no services the device connects but
		// discovers nothing.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			for (BluetoothGattService service : services)
			{
				shadowOf(gatt).addDiscoverableService(service);
				// Every characteristic is allowed to notify, the write one included, so a
				// subscription attempt on any of them can succeed in the shadow.
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
					shadowOf(gatt).allowCharacteristicNotification(characteristic);
			}
		});
		return device;
	}

	public static BluetoothGattService service(String uuid)
	{
		return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	/**
	 * The service with a write characteristic and a readable notify characteristic, which has its
	 * 0x2902 descriptor.
	 */
	public static BluetoothGattService uartService()
	{
		BluetoothGattService service = service(SERVICE_UUID);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE_UUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY_UUID),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BleUtils.intToUUID(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		return service;
	}

	/** The latest gatt the plug-in opened to the device. */
	public static ShadowBluetoothGatt gatt(BluetoothDevice device)
	{
		return shadowOf(latestGatt(device));
	}

	/** The peripheral notifies a value, handed on as the framework does from SDK 33. */
	public static void notify(BluetoothDevice device, String characteristicUuid, byte[] value)
	{
		BluetoothGatt gatt = latestGatt(device);
		BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(SERVICE_UUID)).getCharacteristic(UUID.fromString(characteristicUuid));
		// Setting the value on the characteristic too means code that reads getValue() sees the
		// same bytes that the three-argument callback hands over.
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
	}

	private static BluetoothGatt latestGatt(BluetoothDevice device)
	{
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// With no gatt opened to this device yet the index is -1 and get throws
		// IndexOutOfBoundsException.
		return gatts.get(gatts.size() - 1);
	}

	/** An advertisement the next startScan delivers; a null name or service is left out. */
	public static ScanResult advertise(BluetoothDevice device, String name, String serviceUuid)
	{
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		if (name != null)
		{
			byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
			// The length byte counts the type byte plus the payload, so a 4-byte name such as
			// "abcd" gives 5.
			record.write(bytes.length + 1);
			record.write(0x09);
			record.write(bytes, 0, bytes.length);
		}
		if (serviceUuid != null)
		{
			UUID uuid = UUID.fromString(serviceUuid);
			// 17 is one type byte plus the 16 UUID bytes.
			record.write(17);
			record.write(0x07);
			// The 128 bits go out low byte first: i from 0 to 7 shifts the least significant half
			// by 0, 8, up to 56 bits, then i from 8 to 15 does the same for the most significant
			// half; write keeps only the low 8 bits, so for SERVICE_UUID the first byte is 0x9e.
			for (int i = 0; i < 16; i++)
				record.write((int) ((i < 8 ? uuid.getLeastSignificantBits() : uuid.getMostSignificantBits()) >>> (8 * (i % 8))));
		}
		// RSSI -50 and timestamp 0 are fixed; with both name and service null the record is empty.
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0L);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
		return result;
	}
}
