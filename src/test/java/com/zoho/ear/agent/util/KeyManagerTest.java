/*
 * Tests KeyManager's delete and archive calls against TestServers. Keys are made first through
 * CipherHandler, or through KeyManagementCache.addKEK for KEKs, and their presence is then checked
 * with KeyUtil.isKeyTokenPresent. Inputs that must not be sent are refused with their error codes.
 * A second archive is checked through a log handler. assertCode matches only the code prefix of an
 * EARException message.
 */
package com.zoho.ear.agent.util;

import static com.zoho.ear.agent.util.TestServers.ALGORITHM;
import static com.zoho.ear.agent.util.TestServers.OWNER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class KeyManagerTest {

	@BeforeAll
	static void startServers() throws Exception {
		TestServers.start();
	}

	/**
	 * Encrypting with operation 1 makes the KMS create the key for a fresh token. The returned
	 * cipher is not used.
	 */
	private static String newKeyToken() throws Exception {
		String keytoken = "managed-" + UUID.randomUUID();
		CipherHandler.generateCipher(keytoken, 1, OWNER, ALGORITHM);
		return keytoken;
	}

	@Test
	void deletedKeysAreGoneFromTheKMS() throws Exception {
		String single = newKeyToken();
		String first = newKeyToken();
		String second = newKeyToken();

		assertTrue(KeyManager.getInstance().deleteKMSKey(single, OWNER));
		// The single and the JSONArray forms both return true, and afterwards none of the three
		// tokens is present.
		assertTrue(KeyManager.getInstance().deleteKMSKey(new JSONArray().put(first).put(second), OWNER));
		assertFalse(KeyUtil.isKeyTokenPresent(single, OWNER));
		assertFalse(KeyUtil.isKeyTokenPresent(first, OWNER));
		assertFalse(KeyUtil.isKeyTokenPresent(second, OWNER));
		// Deleting a token that is already gone is refused with E001_12.
		assertCode("E001_12", () -> KeyManager.getInstance().deleteKMSKey(single, OWNER));

		// the parameters reach the KMS whole when a key token holds a space, "&" or "="
		String named = "report & notes=" + UUID.randomUUID();
		CipherHandler.generateCipher(named, 1, OWNER, ALGORITHM);
		assertTrue(KeyManager.getInstance().deleteKMSKey(named, OWNER));
		assertFalse(KeyUtil.isKeyTokenPresent(named, OWNER));
	}

	@Test
	void deletedDEKAndKEKAreGoneFromTheKMS() throws Exception {
		long orgId = TestServers.newOrgId();
		// Operation 1 creates the org's DEK and addKEK creates a KEK, so both exist to be deleted.
		CipherHandler.generateCipher(orgId, 1, OWNER, ALGORITHM);
		KeyManagementCache.addKEK(String.valueOf(orgId), OWNER);

		assertTrue(KeyManager.getInstance().deleteKMSDEK(orgId, OWNER));
		assertTrue(KeyManager.getInstance().deleteKMSKEK(String.valueOf(orgId), OWNER));
		// Deleting either a second time is refused, with E001_16 and E001_17.
		assertCode("E001_16", () -> KeyManager.getInstance().deleteKMSDEK(orgId, OWNER));
		assertCode("E001_17", () -> KeyManager.getInstance().deleteKMSKEK(String.valueOf(orgId), OWNER));
	}

	@Test
	void keyManagerRefusesWhatItMustNotSend() {
		JSONArray tooMany = new JSONArray();
		// 1001 key tokens, which both the delete and the archive refuse with E001_23.
		for (int i = 0; i < 1001; i++) {
			tooMany.put("file-" + i);
		}
		// with an unknown refresh token, any call to the KMS would fail with E002_2
		assertCode("E001_23", () -> KeyManager.getInstance().deleteKMSKey(tooMany, "unknown-refresh-token"));
		assertCode("E001_23", () -> KeyManager.getInstance().archiveKMSKey(tooMany, "unknown-refresh-token"));
		// These org ids, -1, "70001" and "not-an-org", are refused with E001_13 even under the
		// known OWNER token.
		assertCode("E001_13", () -> KeyManager.getInstance().deleteKMSDEK(-1, OWNER));
		assertCode("E001_13", () -> KeyManager.getInstance().deleteKMSKEK("70001", OWNER));
		assertCode("E001_13", () -> KeyManager.getInstance().archiveKMSKEK("not-an-org", OWNER));
	}

	@Test
	void archivingTwiceListsTheKeyAsInactive() throws Exception {
		String keytoken = newKeyToken();
		List<LogRecord> records = new ArrayList<>();
		// Collects every record KeyManager's logger publishes while the archives run.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler is removed in finally, so a failing assertion does not leave it attached for
		// later tests.
		Logger.getLogger(KeyManager.class.getName()).addHandler(handler);
		try {
			assertTrue(KeyManager.getInstance().archiveKMSKey(keytoken, OWNER));
			// A first archive logs no "Already Key Archived" record.
			assertEquals(0, records.stream().filter(r -> r.getMessage().startsWith("KMS:::Already Key Archived")).count());
			assertTrue(KeyManager.getInstance().archiveKMSKey(new JSONArray().put(keytoken), OWNER));
		} finally {
			Logger.getLogger(KeyManager.class.getName()).removeHandler(handler);
		}
		// The second archive, in array form, logs the record. Its first parameter is the JSONArray
		// holding the token.
		assertEquals(new JSONArray().put(keytoken).toString(), records.stream().filter(r -> r.getMessage().startsWith("KMS:::Already Key Archived"))
				.findFirst().get().getParameters()[0].toString());
		// An archived key is still present at the KMS.
		assertTrue(KeyUtil.isKeyTokenPresent(keytoken, OWNER));
	}

	@Test
	void archivingDEKAndKEKOfAKnownOrgSucceeds() throws Exception {
		long orgId = TestServers.newOrgId();
		CipherHandler.generateCipher(orgId, 1, OWNER, ALGORITHM);
		KeyManagementCache.addKEK(String.valueOf(orgId), OWNER);

		assertTrue(KeyManager.getInstance().archiveKMSDEK(orgId, OWNER));
		assertTrue(KeyManager.getInstance().archiveKMSKEK(String.valueOf(orgId), OWNER));
		long unknownOrgId = TestServers.newOrgId();
		// An org with no DEK or KEK is refused, with E001_19 for the DEK and E001_20 for the KEK.
		assertCode("E001_19", () -> KeyManager.getInstance().archiveKMSDEK(unknownOrgId, OWNER));
		assertCode("E001_20", () -> KeyManager.getInstance().archiveKMSKEK(String.valueOf(unknownOrgId), OWNER));
	}

	/**
	 * The exception's message is passed as the failure text, so a wrong code shows in full.
	 */
	static void assertCode(String code, Executable call) {
		EARException e = assertThrows(EARException.class, call);
		assertTrue(e.getMessage().startsWith(code + ":::"), e.getMessage());
	}
}
