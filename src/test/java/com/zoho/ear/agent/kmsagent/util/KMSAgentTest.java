/*
 * Tests the standalone agent, which runs with no refresh token. A @BeforeAll starts the test
 * servers and names TestMaster as the master interface class. CipherHandler then creates a key on
 * encryption (operation 1) and gives it back for decryption (operation 0, or 2 with the caller's
 * iv). A key token that was never created is refused. Once a remote Redis host is set, the test
 * reads the stored key entry and decrypts it with the master itself.
 */
package com.zoho.ear.agent.kmsagent.util;

import static com.zoho.ear.agent.util.TestServers.ALGORITHM;
import static com.zoho.ear.agent.util.TestServers.TEXT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.agent.util.TestServers;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class KMSAgentTest {

	@BeforeAll
	static void configureAgent() throws Exception {
		TestServers.start();
		// Registered before any cipher call. TestMaster's single static MASTER keeps the master
		// the same on every call, as the interface requires.
		KMSAgentConfiguration.setKMSMasterInterfaceClass(TestMaster.class.getName());
	}

	@Test
	void agentCipherForDecryptionGivesTheTextBack() throws Exception {
		String keytoken = "agent-" + UUID.randomUUID();
		// The UUID makes the key token new, so operation 1 must create its key rather than find
		// one from another test or run.
		byte[] cipherText = CipherHandler.generateCipher(keytoken, 1, ALGORITHM).doFinal(TEXT);

		assertArrayEquals(TEXT, CipherHandler.generateCipher(keytoken, 0, ALGORITHM).doFinal(cipherText));
		// The long argument is the byte offset the cipher starts at. Decrypting cipherText from
		// byte 21 onward must therefore give TEXT from byte 21 onward.
		assertArrayEquals(Arrays.copyOfRange(TEXT, 21, TEXT.length),
				CipherHandler.generateCipher(keytoken, 0, 21L, ALGORITHM).doFinal(cipherText, 21, cipherText.length - 21));
	}

	@Test
	void agentCipherTakesTheCallersIv() throws Exception {
		String keytoken = "agent-iv-" + UUID.randomUUID();
		byte[] iv = RandomGenerator.getAESIV();
		byte[] cipherText = CipherHandler.generateCipher(keytoken, 1, iv, ALGORITHM).doFinal(TEXT);

		// Text encrypted with a caller's iv is decrypted with operation 2 and the same iv.
		assertArrayEquals(TEXT, CipherHandler.generateCipher(keytoken, 2, iv, ALGORITHM).doFinal(cipherText));
	}

	@Test
	void agentRefusesWhatItCannotServe() {
		EARException unknown = assertThrows(EARException.class, () -> CipherHandler.generateCipher("agent-unknown-" + UUID.randomUUID(), 0, ALGORITHM));
		assertTrue(unknown.getMessage().startsWith("E010_9:::"));
		// A null class name is refused with E010_1.
		EARException noMaster = assertThrows(EARException.class, () -> KMSAgentConfiguration.setKMSMasterInterfaceClass(null));
		assertTrue(noMaster.getMessage().startsWith("E010_1:::"));
	}

	@Test
	void agentWritesTheKeyToRedisUnderTheMasterKey() throws Exception {
		// Set before the key is created, so that creating it writes the entry to the test Redis.
		KMSAgentConfiguration.setRemoteRedisHost("localhost", TestServers.redisPort());
		String keytoken = "agent-redis-" + UUID.randomUUID();
		byte[] cipherText = CipherHandler.generateCipher(keytoken, 1, ALGORITHM).doFinal(TEXT);

		Map<String, String> entry;
		try (Jedis jedis = TestServers.redis()) {
			// The entry is a Redis hash under the plain key token, with "key" and "iv" fields.
			entry = jedis.hgetAll(keytoken);
		}
		byte[] key = decryptWithMaster(entry.get("key"));
		byte[] iv = decryptWithMaster(entry.get("iv"));
		// The raw key and iv read back from Redis must decrypt the earlier cipher text. This shows
		// that the stored pair is the pair that encrypted it.
		assertArrayEquals(TEXT, CipherHandler.generateCipher(key, iv, 0, ALGORITHM).doFinal(cipherText));
	}

	/**
	 * Hex-decodes a Redis field and decrypts it with ALGORITHM under TestMaster's key and iv,
	 * without going through the agent.
	 */
	private static byte[] decryptWithMaster(String hex) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(TestMaster.MASTER.getMasterKey(), "AES"), new IvParameterSpec(TestMaster.MASTER.getMasterIv()));
		return cipher.doFinal(HexConverterUtil.BASE16_DECODE(hex));
	}
}
