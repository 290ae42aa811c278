/*
 * Resolves the data encryption key and IV for a key token, creating and storing a new pair when an
 * encrypt request finds none. getDEK first gets the org's key-encryption key from
 * KeyManagementCache, recording the org's KMS partition id on its first use, and then asks
 * KeyManagementDBUtil.getKey for a stored key under that KEK. getKMSModuleDEK follows the same
 * path but takes a module-level KEK chosen by the operation, with no partition lookup. Both return
 * a JSONObject that carries "status" and "err_msg", plus hex "key" and "iv" when a key is
 * available. When remote Redis is configured, setRedisKey also writes the key and IV there,
 * encrypted under the Redis master key.
 */
package com.zoho.ear.agent.util;

import com.adventnet.persistence.DataAccessException;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category This class is responsible for fetching encryption key,iv
 */
public class RemoteKeyManagement {

	/**
	 * Shared by every method here; each failure path logs through it before returning a "failed"
	 * response.
	 */
	static final Logger LOGGER = Logger.getLogger(RemoteKeyManagement.class.getName());

	/**
	 * Returns a JSONObject instead of throwing: "status" is "failed" with an "err_msg" text on
	 * error, or carries hex "key" and "iv" on success. operation is compared against
	 * EncryptUtil.ENCRYPTMODE and DECRYPTMODE to decide whether a missing key may be generated.
	 */
	public static JSONObject getDEK(String keyToken, String orgId, int operation, String refreshToken) {
		JSONObject responseJson = new JSONObject();
		JSONObject orgKeyIv = new JSONObject();
		// -1 stands for no partition recorded for this org, and the lookup result is compared
		// against it.
		int kmsPartitionId = -1;
		try {
			kmsPartitionId = KeyManagementDBUtil.getKMSPartitionId(orgId);
			// A known partition reads the KEK through the cache; otherwise addKEK creates it and
			// its "partition_id" is persisted, so the next call for the org takes the first
			// branch.
			if (kmsPartitionId != -1) {
				orgKeyIv = KeyManagementCache.getKEK(orgId, kmsPartitionId, refreshToken);
			} else {
				orgKeyIv = KeyManagementCache.addKEK(orgId, refreshToken);
				KeyManagementDBUtil.storeKMSPartitionId(orgId, orgKeyIv.getInt("partition_id"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Module:::KEK Not fetched from KMS Server:::", e);
			try {
				responseJson.put("status", "failed");
				responseJson.put("err_msg", "KMS Module:::KEK Not fetched from KMS Server");
			} catch (JSONException e1) {
				LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught :", e1);
			}
			// Returns early so the DB lookup never runs without a KEK.
			return responseJson;
		}
		try {
			// The lookup result replaces responseJson, and whether it holds "key" selects one of
			// the four branches below.
			responseJson = KeyManagementDBUtil.getKey(keyToken, orgId, orgKeyIv);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KeyManagement Exception Caught While searching for Key in DB:", e);
			try {
				responseJson.put("status", "failed");
				responseJson.put("err_msg", "KMS Module:::KeyManagement Exception Caught While searching for Key in DB");
			} catch (JSONException e1) {
				LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught :", e1);
			}
			return responseJson;
		}
		// Only an encrypt request may create a key; a new random AES key and IV are made for this
		// token.
		if (!(responseJson.has("key")) && operation == EncryptUtil.ENCRYPTMODE) {
			byte[] keyBytes = null;
			byte[] ivBytes = null;
			LOGGER.log(Level.INFO, "KMS Module::New Encryption Request Recieved:::" + keyToken);
			try {
				keyBytes = RandomGenerator.getAESKey();
				ivBytes = RandomGenerator.getAESIV();
			} catch (Throwable e) {
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, "KMS MODULE:::KeyManagement Exception while generating DEK::::", e);
			}
			try {
				// The new pair is saved under the org KEK before it is returned, so later decrypt
				// calls for the same token find it.
				KeyManagementDBUtil.storeKey(keyToken, orgId, orgKeyIv, keyBytes, ivBytes);
			} catch (DataAccessException dae) {
				LOGGER.log(Level.SEVERE, "KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::", dae);
				// On a DataAccessException the method calls itself in decrypt mode to re-read the
				// stored key instead of generating another. If that read also finds no key, the
				// decrypt-without-key branch returns "failed", so the retry does not loop.
				return getDEK(keyToken, orgId, EncryptUtil.DECRYPTMODE, refreshToken);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "KeyManagement Exception Caught While inserting Key in DB:", e);
				try {
					responseJson.put("status", "failed");
					responseJson.put("err_msg", "KMS Module:::KeyManagement Exception Caught While inserting Key in DB");
				} catch (JSONException e1) {
					LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught :", e1);
				}
				return responseJson;
			}
			try {
				// The caller receives the raw key and IV as hex text, not the KEK-wrapped form.
				responseJson.put("key", HexConverterUtil.BASE16_ENCODE(keyBytes));
				responseJson.put("iv", HexConverterUtil.BASE16_ENCODE(ivBytes));
				responseJson.put("status", "success");
				// -1 in "err_msg" marks success, matching the numeric sentinel used for the
				// partition id.
				responseJson.put("err_msg", -1);
				// The Redis copy is written after the DB insert; a failure there is only logged,
				// and the response keeps status "success".
				if (AgentConfiguration.isRemoteRedisUsed()) {
					setRedisKey(orgId + keyToken, keyBytes, ivBytes, refreshToken);
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught While adding Key,iv in json:", e);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
		} else if (!(responseJson.has("key")) && operation == EncryptUtil.DECRYPTMODE) {
			// Decrypting a token that has no stored key cannot succeed, so it ends with "failed"
			// and no key is created.
			LOGGER.log(Level.INFO, "KMS Module:::Wrong Decrypt Request(no key present) for decrypt call:::" + keyToken);
			try {
				responseJson.put("status", "failed");
				responseJson.put("err_msg", "KMS Module:::Wrong Decrypt Request(no key present for decrypt call)");
			} catch (JSONException e1) {
				LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught :", e1);
			}
			return responseJson;
		} else if (responseJson.has("key") && operation == EncryptUtil.DECRYPTMODE) {
			try {
				if (AgentConfiguration.isRemoteRedisUsed()) {
					// The stored hex key and IV are decoded back to bytes so that setRedisKey can
					// encrypt them and refresh the Redis copy on every decrypt read.
					setRedisKey(orgId + keyToken, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")), refreshToken);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
			LOGGER.log(Level.INFO, ":::::::::::Existing Key Returned for Decrypt Request::::::::::::" + keyToken);
		} else {
			try {
				if (AgentConfiguration.isRemoteRedisUsed()) {
					setRedisKey(orgId + keyToken, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")), refreshToken);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
			LOGGER.log(Level.INFO, ":::::::::::Existing Key Returned for encrypt request::::::::::::" + keyToken);
		}

		return responseJson;

	}

	/**
	 * Same flow as getDEK, but scopeId takes the place of orgId in the DB lookup, the insert and
	 * the Redis key, and the KEK comes from getKMSModuleKEK keyed by operation.
	 */
	public static JSONObject getKMSModuleDEK(String keyToken, String scopeId, int operation, String refreshToken) {
		JSONObject responseJson = new JSONObject();
		JSONObject orgKeyIv = new JSONObject();
		try {
			// No partition id is read or stored here, unlike getDEK.
			orgKeyIv = KeyManagementCache.getKMSModuleKEK(operation, refreshToken);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Module:::KEK Not fetched from KMS Server:::", e);
			try {
				responseJson.put("status", "failed");
				responseJson.put("err_msg", "KMS Module:::KEK Not fetched from KMS Server");
			} catch (JSONException e1) {
				LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught :", e1);
			}

			return responseJson;
		}

		try {
			responseJson = KeyManagementDBUtil.getKey(keyToken, scopeId, orgKeyIv);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KeyManagement Exception Caught While searching for Key in DB:", e);
			try {
				responseJson.put("status", "failed");
				responseJson.put("err_msg", "KMS Module:::KeyManagement Exception Caught While searching for Key in DB");
			} catch (JSONException e1) {
				LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught :", e1);
			}

			return responseJson;
		}

		// An encrypt request that finds no key for the scope creates a new AES key and IV.
		if (!(responseJson.has("key")) && operation == EncryptUtil.ENCRYPTMODE) {
			byte[] keyBytes = null;
			byte[] ivBytes = null;
			LOGGER.log(Level.INFO, "KMS Module::New Encryption Request Recieved:::" + keyToken);
			try {
				keyBytes = RandomGenerator.getAESKey();
				ivBytes = RandomGenerator.getAESIV();
			} catch (Throwable e) {
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, "KMS MODULE:::KeyManagement Exception while generating DEK::::", e);
			}
			try {
				KeyManagementDBUtil.storeKey(keyToken, scopeId, orgKeyIv, keyBytes, ivBytes);
			} catch (DataAccessException dae) {
				LOGGER.log(Level.SEVERE, "KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::", dae);
				// Retries as a decrypt read after an insert failure, just as getDEK does; a second
				// miss returns "failed".
				return getKMSModuleDEK(keyToken, scopeId, EncryptUtil.DECRYPTMODE, refreshToken);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "KeyManagement Exception Caught While inserting Key in DB:", e);
				try {
					responseJson.put("status", "failed");
					responseJson.put("err_msg", "KMS Module:::KeyManagement Exception Caught While inserting Key in DB");
				} catch (JSONException e1) {
					LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught :", e1);
				}
				return responseJson;
			}

			try {
				responseJson.put("key", HexConverterUtil.BASE16_ENCODE(keyBytes));
				responseJson.put("iv", HexConverterUtil.BASE16_ENCODE(ivBytes));
				responseJson.put("status", "success");
				responseJson.put("err_msg", -1);
				if (AgentConfiguration.isRemoteRedisUsed()) {
					// The Redis entry is named by scopeId followed by keyToken, e.g. scope "s1"
					// and token "t9" give "s1t9".
					setRedisKey(scopeId + keyToken, keyBytes, ivBytes, refreshToken);
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught While adding Key,iv in json:", e);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
		} else if (!(responseJson.has("key")) && operation == EncryptUtil.DECRYPTMODE) {
			LOGGER.log(Level.INFO, "KMS Module:::Wrong Decrypt Request(no key present) for decrypt call:::" + keyToken);
			try {
				responseJson.put("status", "failed");
				responseJson.put("err_msg", "KMS Module:::Wrong Decrypt Request(no key present for decrypt call)");
			} catch (JSONException e1) {
				LOGGER.log(Level.SEVERE, "KeyManagement JSON Exception Caught :", e1);
			}

			return responseJson;

		} else if (responseJson.has("key") && operation == EncryptUtil.DECRYPTMODE) {
			try {
				if (AgentConfiguration.isRemoteRedisUsed()) {
					// Re-encrypts the stored pair and writes it to Redis whenever an existing key
					// is read for decryption.
					setRedisKey(scopeId + keyToken, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")), refreshToken);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
			LOGGER.log(Level.INFO, ":::::::::::Existing Key Returned for Decrypt Request::::::::::::" + keyToken);
		} else {
			try {
				if (AgentConfiguration.isRemoteRedisUsed()) {
					// Reached when a key already exists for a non-decrypt request, so that key is
					// returned unchanged and copied to Redis.
					setRedisKey(scopeId + keyToken, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")), refreshToken);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
			LOGGER.log(Level.INFO, ":::::::::::Existing Key Returned for encrypt request::::::::::::" + keyToken);
		}

		return responseJson;

	}

	/**
	 * Throws any cipher or Redis error to its callers, which log it and still return their
	 * response.
	 */
	private static void setRedisKey(String keyToken, byte[] key, byte[] iv, String refreshToken) throws Exception {
		// AES/CTR with no padding keeps the ciphertext the same length as its input, so no padding
		// is added to the key or the IV.
		Cipher encryptCipher = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken), AgentConfiguration.getRedisMasterIvSpec(refreshToken), Cipher.ENCRYPT_MODE, "AES/CTR/NoPadding");
		// The key and IV are each encrypted with the same cipher and hex-encoded; for example, a
		// 16-byte input gives 16 bytes of ciphertext and 32 hex characters.
		KMSRedisUtil.setRemoteRedisKey(keyToken, HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptCipher, key, key.length)), HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptCipher, iv, iv.length)), refreshToken);
	}

}
