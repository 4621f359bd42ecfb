/*
 * Builds a UUID with the int in its top 32 bits and fixed remaining bits.
 */
package com.cyribex.ble.main;

import java.util.UUID;

public class BleUtils
{
	public static UUID intToUUID(int value)
	{
		long longVal = (long) value << 32;
		longVal |= 0x1000L;

		return new UUID(longVal, 0x800000805F9B34FBL);
	}
}
