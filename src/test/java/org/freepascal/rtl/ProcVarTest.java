/*
 * Checks that static class methods called through the base class run for the class passed in, and
 * that a progress event returns its handler's result and passes on its exceptions.
 */
package org.freepascal.rtl;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Office.EElOfficeError;
import ObnoRix.Office.TElOfficeBinaryRC4CryptoAPIEncryptionHandler;
import ObnoRix.Office.TElOfficeBinaryRC4EncryptionHandler;
import ObnoRix.Office.TElOfficeCustomSecurityHandler;
import ObnoRix.Office.TSBOfficeProgressEvent;
import org.junit.jupiter.api.Test;

/** The reflective procedure variables that the handler registry and the events rest on. */
class ProcVarTest
{
	@Test
	void classMethodsRunOnTheMostDerivedClass()
	{
		assertEquals("Binary RC4 CryptoAPI Encryption", TElOfficeCustomSecurityHandler.getName(TElOfficeBinaryRC4CryptoAPIEncryptionHandler.class));
		// create must return an instance of exactly the class passed, not of the base class.
		assertSame(TElOfficeBinaryRC4EncryptionHandler.class, TElOfficeCustomSecurityHandler.create(TElOfficeBinaryRC4EncryptionHandler.class).getClass());
	}

	@Test
	void eventsCallTheHandlerAndPassItsExceptionOn()
	{
		// The handler answers true below 50, so 10 gives true and 90 gives false.
		TSBOfficeProgressEvent event = new TSBOfficeProgressEvent((sender, percent) -> percent < 50);
		assertTrue(event.invoke(null, 10));
		assertFalse(event.invoke(null, 90));
		TSBOfficeProgressEvent failing = new TSBOfficeProgressEvent((sender, percent) -> { throw new EElOfficeError("stop"); });
		// The handler's exception must arrive unwrapped, with its type and message intact.
		assertEquals("stop", assertThrows(EElOfficeError.class, () -> failing.invoke(null, 1)).getMessage());
	}
}
