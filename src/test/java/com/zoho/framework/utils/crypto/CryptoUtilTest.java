/*
 * Encrypts a password with non-ASCII characters twice, then installs a new EnDecryptAES256Impl, as
 * after a restart, and checks that the first value still decrypts. It decrypts both by default and
 * by naming AES256. Finally it alters one character and expects IllegalArgumentException.
 */
package com.zoho.framework.utils.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.test.SDTestServer;

import org.junit.Test;

/** Stored secrets decrypt with the installation's key, also after a restart, and altered ones do not. */
public class CryptoUtilTest
{
	@Test
	public void secretsRoundTripAcrossInstancesAndTamperingIsDetected() throws Exception
	{
		SDTestServer.start();
		String stored = CryptoUtil.encrypt("p@ss wörd");
		assertNotEquals("a fresh IV each time", stored, CryptoUtil.encrypt("p@ss wörd"));

		CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		assertEquals("p@ss wörd", CryptoUtil.decrypt(stored));
		assertEquals("p@ss wörd", CryptoUtil.decrypt(stored, CryptoUtil.AES256));

		char[] altered = stored.toCharArray();
		// Position 20 is flipped between A and B, so the value always changes.
		altered[20] = altered[20] == 'A' ? 'B' : 'A';
		try
		{
			CryptoUtil.decrypt(new String(altered));
			fail("an altered value must not decrypt");
		}
		catch (IllegalArgumentException expected)
		{
			// refused
		}
	}
}
