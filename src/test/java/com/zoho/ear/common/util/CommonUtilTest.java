/*
 * Tests common utilities that need no servers: a cipher from the caller's own key and iv, the text
 * of error codes, and LRUCacheMap eviction and expiry.
 */
package com.zoho.ear.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class CommonUtilTest {

	private static final byte[] TEXT = "Encryption at rest with the caller's own key.".getBytes();

	@Test
	void cipherFromCallersOwnKeyGivesTheTextBack() throws Exception {
		byte[] key = RandomGenerator.getAESKey();
		byte[] iv = RandomGenerator.getAESIV();
		byte[] cipherText = CipherHandler.generateCipher(key, iv, 1, "AES/CBC/PKCS5Padding").doFinal(TEXT);

		assertArrayEquals(TEXT, CipherHandler.generateCipher(key, iv, 0, "AES/CBC/PKCS5Padding").doFinal(cipherText));
		// The test expects mode 2 to decrypt just as mode 0 does.
		assertArrayEquals(TEXT, CipherHandler.generateCipher(key, iv, 2, "AES/CBC/PKCS5Padding").doFinal(cipherText));
		// A 5-byte key is no valid AES length, since AES takes 16, 24 or 32 bytes, so the code
		// E003_3 is expected in front of the ":::" separator.
		EARException wrongKey = assertThrows(EARException.class, () -> CipherHandler.generateCipher(new byte[5], iv, 1, "AES/CBC/PKCS5Padding"));
		assertTrue(wrongKey.getMessage().startsWith("E003_3:::"));
	}

	@Test
	void errorCodesCarryTheirDescription() {
		assertEquals("KMS Agent:::Wrong Decrypt Request(no key present for decrypt call)", EARErrorCodes.getErrorDescription("E010_9"));
		// The message is code, component and description joined by ":::".
		assertEquals("E008_11:::KMS Module:::Exception While Deleting DEK in KMS Module", new EARException("E008_11").getMessage());
		// An unknown code gives a fixed text with the code appended directly, with no space.
		assertEquals("No description Available for the specific errorCodeE099", EARErrorCodes.getErrorDescription("E099"));
	}

	@Test
	void cacheEvictsTheLeastRecentlyUsedBatchPastMaxEntries() {
		// Trace: after a, b and c, reading a leaves b the oldest, then c; putting d makes 4
		// entries, past the 3 allowed, and b and c go together, leaving a and d.
		LRUCacheMap<String, Integer> cache = new LRUCacheMap<>(3, 2, 1, TimeUnit.HOURS);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.put("c", 3);
		cache.get("a");
		cache.put("d", 4);

		assertFalse(cache.containsKey("b"));
		assertFalse(cache.containsKey("c"));
		assertEquals(1, cache.get("a"));
		assertEquals(4, cache.get("d"));
	}

	@Test
	void cacheEntryExpiresAfterTheValidity() throws Exception {
		// The validity is 50 ms and the test sleeps 120 ms; containsKey and get both treat the
		// expired entry as absent.
		LRUCacheMap<String, Integer> cache = new LRUCacheMap<>(10, 1, 50, TimeUnit.MILLISECONDS);
		cache.put("a", 1);
		assertTrue(cache.containsKey("a"));
		Thread.sleep(120);

		assertFalse(cache.containsKey("a"));
		assertNull(cache.get("a"));
	}
}
