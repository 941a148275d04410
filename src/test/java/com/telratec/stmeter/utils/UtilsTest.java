/*
 * Checks the serial handler against a StandIn reporting model ST2830, the unit prefixes UnitUtils
 * picks for an exponent, and the licence check. The handler test sends commands, reads the replies
 * from getValues, then confirms that a closed port collects nothing and that a non-existent path
 * cannot be opened.
 */
package com.telratec.stmeter.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.stmeter.StandIn;

import org.junit.jupiter.api.Test;

class UtilsTest {

	private static void waitForReply(SerialPortHandler handler) throws InterruptedException {
		// Polls up to 200 times with 25 ms pauses, about 5 s, and returns quietly, leaving the
		// caller's assertions to report a missing reply.
		for (int i = 0; i < 200 && handler.getValues().isEmpty(); i++)
			Thread.sleep(25);
	}

	@Test
	void serialPortHandlerTalksToTheInstrument() throws Exception {
		SerialPortHandler handler = SerialPortHandler.getInstance(0);
		try (StandIn lcr = new StandIn("lcr", "utils", "ST2830")) {
			assertTrue(handler.openSerialPort(lcr.link));
			handler.sendSerialPort("*IDN?");
			waitForReply(handler);
			assertEquals(1, handler.getValues().size());
			// The identification reply carries the model between commas.
			assertTrue(handler.getValues().get(0).contains(",ST2830,"));
			// resetValues empties the collected replies, so the next reply lands at index 0.
			handler.resetValues();
			assertTrue(handler.getValues().isEmpty());

			handler.sendSerialPort("FUNC:IMP?");
			waitForReply(handler);
			assertEquals("cpd", handler.getValues().get(0));

			handler.closeSerialPort();
			assertFalse(handler.serialPortOpen);
			handler.resetValues();
			handler.sendSerialPort("*IDN?");
			// There is no reply to wait for, so a fixed 300 ms pause gives any stray reply time to
			// arrive.
			Thread.sleep(300);
			assertTrue(handler.getValues().isEmpty());
		}
		// Checked after the StandIn is closed, on a path that names no device.
		assertFalse(handler.openSerialPort("/tmp/stmeter-test-no-such-port"));
	}

	@Test
	void unitPrefixesGoByGroupsOfThree() {
		// The expected prefixes follow the exponent floored to a multiple of three: -8 floors to
		// -9 (n), -5 to -6 (µ), -1 to -3 (m), +2 to 0 (none) and +14 to +12 (T).
		assertEquals("nF", UnitUtils.getUnit("F", "-08"));
		assertEquals("nF", UnitUtils.getUnit("F", "-09"));
		assertEquals("\u00b5H", UnitUtils.getUnit("H", "-5"));
		assertEquals("m\u03a9", UnitUtils.getUnit("\u03a9", "-01"));
		assertEquals("\u03a9", UnitUtils.getUnit("\u03a9", "+02"));
		assertEquals("k\u03a9", UnitUtils.getUnit("\u03a9", "+03"));
		assertEquals("fF", UnitUtils.getUnit("F", "-15"));
		// -16 floors to -18, beyond the prefixes listed here, and the bare unit comes back.
		assertEquals("F", UnitUtils.getUnit("F", "-16"));
		assertEquals("TΩ", UnitUtils.getUnit("Ω", "+14"));
	}

	@Test
	void licenceCheckRefusesAWrongOrMissingKey() {
		// null, empty and wrong keys are all refused.
		assertFalse(LicenceUitls.checkLicence(null));
		assertFalse(LicenceUitls.checkLicence(""));
		assertFalse(LicenceUitls.checkLicence("0123456789abcdef0123456789abcdef"));
		assertFalse(LicenceUitls.getMotherboardSN().isEmpty());
	}
}
