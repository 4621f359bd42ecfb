/*
 * Checks OVRPlugin's clock and BleUtils.intToUUID: elapsed time counts in seconds kept to whole
 * milliseconds, and a 16-bit value fills the first UUID group.
 */
package com.cyribex.ble.main;

import static org.junit.Assert.assertEquals;

import com.cyribex.ble.OVRPlugin;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginHelpersTest
{
	@Test
	public void elapsedTimeGrowsInSecondsToTheMillisecond() throws InterruptedException
	{
		double before = OVRPlugin.getInstance().getElapsedTime();
		Thread.sleep(300);
		double after = OVRPlugin.getInstance().getElapsedTime();

		// The gap may drift 0.15 s either way; the next checks need seconds times 1000 within 1e-6
		// of a whole number, as 1.234 gives 1234.
		assertEquals(0.3, after - before, 0.15);
		assertEquals(Math.rint(before * 1000), before * 1000, 1e-6);
		assertEquals(Math.rint(after * 1000), after * 1000, 1e-6);
	}

	@Test
	public void intToUuidPlacesTheShortUuidInTheBluetoothBase()
	{
		assertEquals(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BleUtils.intToUUID(0x180D));
	}
}
