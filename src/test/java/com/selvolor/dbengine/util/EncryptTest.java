/*
 * Checks that encodeText gives the same output each time for one key, marks it with a leading !-
 * and contains no single quote, and that decodeText reverses it while text without the mark passes
 * through.
 */
package com.selvolor.dbengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncryptTest {

	@Test
	public void encodeIsDeterministicAndDecodes() {
		String sKey = "TEST_KEY";
		String sEncoded = Encrypt.encodeText("pass'word 1", sKey);

		assertEquals(sEncoded, Encrypt.encodeText("pass'word 1", sKey));
		assertNotEquals("pass'word 1", sEncoded);
		assertTrue(sEncoded.startsWith("!-"));
		assertTrue(sEncoded.indexOf('\'') < 0);
		assertEquals("pass'word 1", Encrypt.decodeText(sEncoded, sKey));
		// a value stored without the flag is passed through
		assertEquals("plain", Encrypt.decodeText("plain", sKey));
	}
}
