/*
 * Checks BleConnectionSession's generation rules with plain objects standing in for gatts. A newer
 * begin supersedes an older one, owners match by identity, generation 0 is never current, and end
 * succeeds once only for the attached owner.
 */
package com.cyribex.ble.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BleConnectionSessionTest
{
	private final BleConnectionSession session = new BleConnectionSession();
	private final Object gatt = new Object();

	@Test
	public void beginSupersedesAndAttachOnlyForTheCurrentGeneration()
	{
		int first = session.begin();
		int second = session.begin();

		// Attach is refused both for a superseded generation and for a null owner.
		assertFalse(session.attach(first, gatt));
		assertFalse(session.attach(second, null));
		assertTrue(session.attach(second, gatt));
		assertEquals(second, session.currentGeneration());
		assertFalse(session.isCurrent(first, gatt));
		assertTrue(session.isCurrent(second, gatt));
	}

	@Test
	public void isCurrentMatchesOwnersByIdentityAndNeverZero()
	{
		int generation = session.begin();
		String owner = new String("gatt");
		session.attach(generation, owner);

		assertFalse(session.isCurrent(generation, new String("gatt")));
		assertFalse(session.isCurrent(0, owner));

		session.cancelActive();
		assertFalse(session.isCurrent(generation, owner));
		// After cancelActive, no generation is current and currentGeneration reports 0.
		assertEquals(0, session.currentGeneration());
	}

	@Test
	public void endOnlyForTheCurrentOwner()
	{
		int generation = session.begin();
		session.attach(generation, gatt);

		assertFalse(session.end(generation, new Object()));
		assertTrue(session.isCurrent(generation, gatt));
		assertTrue(session.end(generation, gatt));
		assertFalse(session.isCurrent(generation, gatt));
		assertFalse(session.end(generation, gatt));
	}
}
