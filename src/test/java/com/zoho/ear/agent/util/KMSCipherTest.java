/*
 * Tests the KMS client against TestServers under two refresh tokens, OWNER and OTHER. It covers
 * key-token ciphers, the Redis entry the KMS writes under the Redis master key, the error codes
 * for unknown tokens, org DEK ciphers, and common keys shared across accounts. Each test takes a
 * fresh UUID key token or TestServers.newOrgId. State left by other tests and entries in
 * KeyManagementCache's static caches therefore cannot answer for it.
 */
package com.zoho.ear.agent.util;

import static com.zoho.ear.agent.util.TestServers.ALGORITHM;
import static com.zoho.ear.agent.util.TestServers.OTHER;
import static com.zoho.ear.agent.util.TestServers.OWNER;
import static com.zoho.ear.agent.util.TestServers.TEXT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class KMSCipherTest {

	/**
	 * The bytes of TEXT from offset 37 on, compared with what the 37L offset decryptions below
	 * return.
	 */
	private static final byte[] TAIL = Arrays.copyOfRange(TEXT, 37, TEXT.length);

	@BeforeAll
	static void startServers() throws Exception {
		TestServers.start();
	}

	@Test
	void keyTokenCipherForDecryptionGivesTheTextBack() throws Exception {
		String keytoken = "file-" + UUID.randomUUID();
		// The token is absent before its first use. Encrypting with operation 1 creates it at the
		// KMS.
		assertFalse(KeyUtil.isKeyTokenPresent(keytoken, OWNER));
		byte[] cipherText = CipherHandler.generateCipher(keytoken, 1, OWNER, ALGORITHM).doFinal(TEXT);

		assertTrue(KeyUtil.isKeyTokenPresent(keytoken, OWNER));
		assertArrayEquals(TEXT, CipherHandler.generateCipher(keytoken, 0, OWNER, ALGORITHM).doFinal(cipherText));
		// With offset 37L, only the TAIL.length bytes of cipherText that start at 37 are
		// decrypted, and they must equal TAIL.
		assertArrayEquals(TAIL, CipherHandler.generateCipher(keytoken, 0, OWNER, 37L, ALGORITHM).doFinal(cipherText, 37, TAIL.length));
		byte[] iv = RandomGenerator.getAESIV();
		byte[] ivCipherText = CipherHandler.generateCipher(keytoken, 1, OWNER, iv, ALGORITHM).doFinal(TEXT);
		// A caller-supplied iv is decrypted with operation 2 and the same iv.
		assertArrayEquals(TEXT, CipherHandler.generateCipher(keytoken, 2, OWNER, iv, ALGORITHM).doFinal(ivCipherText));
	}

	@Test
	void kmsRedisEntryHoldsTheKeyUnderTheRedisMasterKey() throws Exception {
		String keytoken = "redis-" + UUID.randomUUID();
		// The KMS is asked directly with the hash of the key token, bypassing the client's caches,
		// so the key it returns is the one that goes into Redis.
		String hash = EncryptUtil.getHash(keytoken);
		JSONObject params = new JSONObject().put("keytoken", hash).put("operation", "1").put("kms_type", "1");
		JSONObject fromKMS = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/getKeyIv", params, "POST", true, OTHER);
		Map<String, String> entry;
		try (Jedis jedis = TestServers.redis()) {
			// The KMS stores the entry under "e", then OTHER's zaaid, then the token hash.
			entry = jedis.hgetAll("e" + AgentConfiguration.getZaaid(OTHER) + hash);
		}
		// Operation 0 builds a decrypting cipher from the Redis master key and iv that /kms/init
		// gave for OTHER. The decrypted "key" field must equal the hex key in the KMS answer.
		Cipher redisMaster = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(OTHER), AgentConfiguration.getRedisMasterIvSpec(OTHER), 0, ALGORITHM);
		assertArrayEquals(HexConverterUtil.BASE16_DECODE(fromKMS.getString("key")), redisMaster.doFinal(HexConverterUtil.BASE16_DECODE(entry.get("key"))));

		KeyManager.getInstance().archiveKMSKey(keytoken, OTHER);
		// After the key is archived, KeyUtil.getKey for decryption still returns the same key and
		// iv bytes.
		JSONObject fromRedis = KeyUtil.getKey(keytoken, 0, OTHER);
		assertArrayEquals(HexConverterUtil.BASE16_DECODE(fromKMS.getString("key")), (byte[]) fromRedis.get("key"));
		assertArrayEquals(HexConverterUtil.BASE16_DECODE(fromKMS.getString("iv")), (byte[]) fromRedis.get("iv"));
	}

	@Test
	void kmsRefusesWhatItCannotServe() {
		EARException unknownToken = assertThrows(EARException.class, () -> CipherHandler.generateCipher("never-" + UUID.randomUUID(), 0, OWNER, ALGORITHM));
		assertTrue(unknownToken.getMessage().startsWith("E001_1:::"));
		// An unknown refresh token is refused with E002_2, even for an encryption that would
		// otherwise create a key.
		EARException unknownRefreshToken = assertThrows(EARException.class, () -> CipherHandler.generateCipher("any", 1, "unknown-refresh-token", ALGORITHM));
		assertTrue(unknownRefreshToken.getMessage().startsWith("E002_2:::"));
	}

	@Test
	void orgDEKCipherForDecryptionGivesTheTextBack() throws Exception {
		// A fresh org id has no DEK until the operation 1 call below creates it.
		long orgId = TestServers.newOrgId();
		byte[] cipherText = CipherHandler.generateCipher(orgId, 1, OTHER, ALGORITHM).doFinal(TEXT);

		assertArrayEquals(TEXT, CipherHandler.generateCipher(orgId, 0, OTHER, ALGORITHM).doFinal(cipherText));
		assertArrayEquals(TAIL, CipherHandler.generateCipher(orgId, 0, OTHER, 37L, ALGORITHM).doFinal(cipherText, 37, TAIL.length));
		byte[] iv = RandomGenerator.getAESIV();
		byte[] ivCipherText = CipherHandler.generateCipher(orgId, 1, OTHER, iv, ALGORITHM).doFinal(TEXT);
		// The org overload decrypts a caller-iv cipher text with operation 0, and with the same
		// iv.
		assertArrayEquals(TEXT, CipherHandler.generateCipher(orgId, 0, OTHER, iv, ALGORITHM).doFinal(ivCipherText));
		assertArrayEquals(TAIL, CipherHandler.generateCipher(orgId, 0, OTHER, iv, 37L, ALGORITHM).doFinal(ivCipherText, 37, TAIL.length));
		// Decrypting for an org that was never encrypted for is refused with E001_1.
		EARException noDEK = assertThrows(EARException.class, () -> CipherHandler.generateCipher(TestServers.newOrgId(), 0, OTHER, ALGORITHM));
		assertTrue(noDEK.getMessage().startsWith("E001_1:::"));
	}

	@Test
	void commonKeyOfAnOwnerIsTheSameForTwoAccounts() throws Exception {
		String keytoken = "common-" + UUID.randomUUID();
		// OWNER creates the common key for owner "payroll" with a null iv, and OTHER decrypts with
		// it. The client caches it under the owner and the token hash rather than the zaaid.
		byte[] cipherText = CipherHandler.generateCommonKeyCipher(keytoken, "payroll", 1, OWNER, null, ALGORITHM).doFinal(TEXT);

		assertArrayEquals(TEXT, CipherHandler.generateCommonKeyCipher(keytoken, "payroll", 0, OTHER, null, ALGORITHM).doFinal(cipherText));
		byte[] iv = RandomGenerator.getAESIV();
		byte[] ivCipherText = CipherHandler.generateCommonKeyCipher(keytoken, "payroll", 1, OTHER, iv, ALGORITHM).doFinal(TEXT);
		// Encrypted by OTHER with an explicit iv, then decrypted by OWNER with operation 2 and
		// that iv.
		assertArrayEquals(TEXT, CipherHandler.generateCommonKeyCipher(keytoken, "payroll", 2, OWNER, iv, ALGORITHM).doFinal(ivCipherText));
	}
}
