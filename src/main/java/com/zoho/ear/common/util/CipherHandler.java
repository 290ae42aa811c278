/*
 * Builds ready-to-use javax.crypto Cipher objects for encryption or decryption. The key and IV
 * come from key-management caches, from caller-supplied bytes, or from a cached key paired with a
 * caller IV. Each public overload follows the same path: look up or wrap the key and IV, pass them
 * with the mode and algorithm name to EncryptUtil.getCipherInstance, and turn a null result into
 * EARException E003_5. A JSONException during lookup becomes E001_11. Offset overloads also place
 * the cipher mid-stream: they advance the IV by whole 16-byte blocks through calculateIVForOffset,
 * then push the leftover bytes through the cipher so the caller's first update lines up with the
 * requested byte.
 */
package com.zoho.ear.common.util;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagementCache;
import com.zoho.ear.agent.util.KeyManagementCache;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CipherHandler {

	/**
	 * Shared by every overload: failures are logged at SEVERE just before the matching
	 * EARException is thrown, and successful builds only at FINE.
	 */
	static final Logger LOGGER = Logger.getLogger(CipherHandler.class.getName());

	/**
	 * The null orgId can only bind to the String orgId overload, because null cannot convert to
	 * the long scopeId of the other five-argument form. The key and IV therefore come from
	 * KeyManagementCache.getKeyIv.
	 */
	public static Cipher generateCipher(String keytoken, int operation, String refreshToken, String algorithm)
			throws EARException {
		return generateCipher(keytoken, null, operation, refreshToken, algorithm);

	}

	public static Cipher generateCipher(String keytoken, String orgId, int operation, String refreshToken, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try {
			// orgId picks the source of the key and IV and also their encoding. A non-null orgId
			// reads hex strings from getKMSModuleDEK. A null orgId reads ready-made spec objects
			// from getKeyIv.
			if (orgId != null) {
				keyIv = KeyManagementCache.getKMSModuleDEK(keytoken, orgId, operation, refreshToken);

				// The decoded bytes are always wrapped as an AES key here, whatever algorithm
				// string is later passed to EncryptUtil. A missing "key" or "iv" entry makes
				// getString throw JSONException, which is reported as E001_11.
				keySpec = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
				ivSpec = new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv")));
			} else {
				keyIv = KeyManagementCache.getKeyIv(keytoken, operation, refreshToken);
				// These casts assume getKeyIv stored SecretKeySpec and IvParameterSpec objects
				// rather than strings; any other type throws ClassCastException, which is not
				// caught here.
				keySpec = (SecretKeySpec) keyIv.get("key");
				ivSpec = (IvParameterSpec) keyIv.get("iv");
			}

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}
		// Both Cipher.DECRYPT_MODE and EncryptUtil.DECRYPTMODE are normalised to
		// EncryptUtil.DECRYPTMODE. Any other operation value leaves cipher null and ends in E003_5
		// below.
		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE || operation == Cipher.DECRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Takes the key from getKeyIv but ignores the cached IV in favour of ivBytes. A decrypt must
	 * therefore be given the same ivBytes that the matching encrypt used.
	 */
	public static Cipher generateCipher(String keytoken, int operation, String refreshToken, byte[] ivBytes, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KeyManagementCache.getKeyIv(keytoken, operation, refreshToken);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = new IvParameterSpec(ivBytes);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}
		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE || operation == Cipher.DECRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Does no cache lookup: the raw bytes are wrapped directly. Their lengths must suit the
	 * algorithm EncryptUtil builds for, for example 16, 24 or 32 key bytes for AES.
	 */
	public static Cipher generateCipher(byte[] keyBytes, byte[] ivBytes, int operation, String algorithm) throws EARException {
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		Cipher cipher = null;
		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE || operation == Cipher.DECRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "CSK::::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Same as the orgId branch of the String overload, but keyed by a numeric scopeId. There is no
	 * null fallback here: getKMSModuleDEK is always used and its hex "key" and "iv" strings are
	 * always decoded.
	 */
	public static Cipher generateCipher(String keytoken, long scopeId, int operation, String refreshToken, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KeyManagementCache.getKMSModuleDEK(keytoken, scopeId, operation, refreshToken);

			keySpec = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
			ivSpec = new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv")));

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}

		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE || operation == Cipher.DECRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Key and IV come as spec objects from getKMSDEK, looked up by a numeric orgId.
	 */
	public static Cipher generateCipher(long orgId, int operation, String refreshToken, String algorithm) throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KeyManagementCache.getKMSDEK(orgId, operation, refreshToken);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = (IvParameterSpec) keyIv.get("iv");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}

		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Offset form of the delegate at the top. Null again selects the String orgId overload.
	 */
	public static Cipher generateCipher(String keytoken, int operation, String refreshToken, long offset, String algorithm)
			throws EARException {
		return generateCipher(keytoken, null, operation, refreshToken, offset, algorithm);
	}
	/**
	 * Returns a cipher already positioned at byte offset of the stream, so the next update
	 * processes data as if offset bytes had gone before it.
	 */
	public static Cipher generateCipher(String keytoken, String orgId, int operation, String refreshToken, long offset, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		// Splits the offset into whole blocks and a remainder. For offset 50, skip is 2 and the IV
		// is advanced by (50 - 2) / 16 = 3 blocks. With a negative offset Java's % keeps the sign,
		// skip is negative and new byte[skip] throws NegativeArraySizeException.
		int skip = (int) (offset % 16);
		JSONObject keyIv = new JSONObject();
		try {
			if (orgId != null) {
				keyIv = KeyManagementCache.getKMSModuleDEK(keytoken, orgId, operation, refreshToken);

				keySpec = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
				// Only the block-aligned part of the offset reaches the IV; the remainder is
				// consumed by the skip update further down.
				ivSpec = calculateIVForOffset(new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv"))), offset - skip);
			} else {
				keyIv = KeyManagementCache.getKeyIv(keytoken, operation, refreshToken);

				keySpec = (SecretKeySpec) keyIv.get("key");
				ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), offset - skip);
			}

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}
		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated with offset:::");
			// Processing skip zero bytes moves the cipher forward by the remainder. With offset 50
			// the caller's first byte is handled as stream byte 50. With skip 0 the array is empty
			// and the update processes nothing.
			byte[] skipBuffer = new byte[skip];
			try {
				// Input and output are the same array, so whatever the cipher emits overwrites the
				// zeros and is thrown away. A ShortBufferException maps to E003_4.
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			} catch (ShortBufferException e) {
				LOGGER.log(Level.SEVERE, "KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			// Overwrites the bytes update wrote into the buffer so that cipher output does not
			// remain in memory after the buffer is dropped.
			Arrays.fill(skipBuffer, (byte) 0);
		} else {
			LOGGER.log(Level.SEVERE, "KMS::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * scopeId variant with an offset: hex key and IV from getKMSModuleDEK, then the same block
	 * advance and skip as the orgId form.
	 */
	public static Cipher generateCipher(String keytoken, long scopeId, int operation, String refreshToken, long offset, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		int skip = (int) (offset % 16);
		JSONObject keyIv = new JSONObject();

		try {

			// The lookup is keyed by scopeId and always decodes hex strings. The IV is advanced
			// only after decoding, so the arithmetic works on raw bytes.
			keyIv = KeyManagementCache.getKMSModuleDEK(keytoken, scopeId, operation, refreshToken);
			keySpec = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
			ivSpec = calculateIVForOffset(new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv"))), offset - skip);

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}

		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try {
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			} catch (ShortBufferException e) {
				LOGGER.log(Level.SEVERE, "KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			Arrays.fill(skipBuffer, (byte) 0);
		} else {
			LOGGER.log(Level.SEVERE, "KMS::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * orgId variant with an offset. The cached IV from getKMSDEK is the starting counter value
	 * that gets advanced.
	 */
	public static Cipher generateCipher(long orgId, int operation, String refreshToken, long offset, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		int skip = (int) (offset % 16);
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KeyManagementCache.getKMSDEK(orgId, operation, refreshToken);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), offset - skip);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}

		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try {
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			} catch (ShortBufferException e) {
				LOGGER.log(Level.SEVERE, "KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			Arrays.fill(skipBuffer, (byte) 0);
		} else {
			LOGGER.log(Level.SEVERE, "KMS::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Callers pass a byte offset already rounded down to a multiple of 16, and this method divides
	 * it by 16 itself, so what is added is a block count. The resulting IV matches the stream
	 * position only when the algorithm advances its IV as a 128-bit big-endian counter once per
	 * 16-byte block.
	 */
	private static IvParameterSpec calculateIVForOffset(IvParameterSpec iv, long blockOffset) {

		// Consider IV as a 128bit integer and add the number of blocks offset to IV integer
		// to generate IV for the given offset.

		BigInteger ivBI = new BigInteger(1, iv.getIV());
		// The one argument in the BigInteger constructor reads the IV as unsigned. Offset 48 adds
		// 3, and a carry ripples into higher bytes when the low byte passes 0xFF.
		BigInteger ivForOffsetBI = ivBI.add(BigInteger.valueOf(blockOffset / 16));
		// toByteArray gives the minimal big-endian two's complement form. It has 17 bytes when bit
		// 127 is set, because of a leading 0x00 sign byte, or when the sum reaches 2^128. It has
		// fewer than 16 bytes when the value has leading zero bytes.
		byte[] ivForOffsetBA = ivForOffsetBI.toByteArray();

		// note that ivForOffsetBA might be size n*8(n=1, 2, 3, ...) + 1(for signed) and
		// supposed to be MSB as first element,
		// to ensure IV array is not bigger than 16B during the conversion, take the
		// last 16 bytes - least significant n bytes (n=2*8) (assuming IV array in 2's
		// complement).
		IvParameterSpec ivForOffset;
		// Keeping the last 16 bytes drops the sign byte and wraps an overflow modulo 2^128. For
		// example, sixteen 0xFF bytes plus one gives 0x01 followed by sixteen 0x00, so the new IV
		// is sixteen 0x00 bytes.
		if (ivForOffsetBA.length >= 16) {
			ivForOffset = new IvParameterSpec(ivForOffsetBA, ivForOffsetBA.length - 16, 16);
		} else {
			// A shorter array is right-aligned into a zeroed 16-byte array, restoring the leading
			// zero bytes that toByteArray omitted.
			byte[] ivForOffsetBASized = new byte[16];
			System.arraycopy(ivForOffsetBA, 0, ivForOffsetBASized, 16 - ivForOffsetBA.length, ivForOffsetBA.length);
			ivForOffset = new IvParameterSpec(ivForOffsetBASized);
		}
		LOGGER.log(Level.FINE, "::::IV has been Successfully Generated for offset:::");
		return ivForOffset;
	}

	/**
	 * Key from getKMSDEK, IV from the caller; the cached IV is not used. Like the other orgId
	 * overloads, decryption here matches only EncryptUtil.DECRYPTMODE.
	 */
	public static Cipher generateCipher(long orgId, int operation, String refreshToken, byte[] ivBytes, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KeyManagementCache.getKMSDEK(orgId, operation, refreshToken);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = new IvParameterSpec(ivBytes);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}
		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Combines a cached key with a caller IV and an offset. It is ivBytes, not the cached IV, that
	 * is advanced by the block count.
	 */
	public static Cipher generateCipher(long orgId, int operation, String refreshToken, byte[] ivBytes, long offset,
			String algorithm) throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		int skip = (int) (offset % 16);
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KeyManagementCache.getKMSDEK(orgId, operation, refreshToken);
			keySpec = (SecretKeySpec) keyIv.get("key");
			// The caller's IV is wrapped first so that calculateIVForOffset can read it.
			ivSpec = calculateIVForOffset(new IvParameterSpec(ivBytes), offset - skip);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}

		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try {
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			} catch (ShortBufferException e) {
				LOGGER.log(Level.SEVERE, "KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			Arrays.fill(skipBuffer, (byte) 0);
		} else {
			LOGGER.log(Level.SEVERE, "KMS::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * KMS agent path: KMSAgentKeyManagementCache.getDEK takes only the keytoken and operation,
	 * with no refresh token. It returns the key and IV as spec objects.
	 */
	public static Cipher generateCipher(String keytoken, int operation, String algorithm) throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try {

			keyIv = KMSAgentKeyManagementCache.getDEK(keytoken, operation);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = (IvParameterSpec) keyIv.get("iv");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS Agent:::JSONException while fetching key and iv from Response Json:::");
			throw new EARException(e, "E001_11");
		}
		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "KMS Agent:::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "KMS Agent:::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Agent variant with an offset. It uses the same block advance and skip update as the
	 * cache-backed offset overloads.
	 */
	public static Cipher generateCipher(String keytoken, int operation, long offset, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		int skip = (int) (offset % 16);
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KMSAgentKeyManagementCache.getDEK(keytoken, operation);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), offset - skip);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS Agent:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}

		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "KMS Agent:::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try {
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			} catch (ShortBufferException e) {
				LOGGER.log(Level.SEVERE, "KMS Agent:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			Arrays.fill(skipBuffer, (byte) 0);
		} else {
			LOGGER.log(Level.SEVERE, "KMS Agent:::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Agent key with a caller IV. Unlike the other agent overloads, this one also accepts
	 * Cipher.DECRYPT_MODE for decryption.
	 */
	public static Cipher generateCipher(String keytoken, int operation, byte[] ivBytes, String algorithm)
			throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KMSAgentKeyManagementCache.getDEK(keytoken, operation);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = new IvParameterSpec(ivBytes);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}
		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE || operation == Cipher.DECRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "KMSAgent::::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

	/**
	 * Uses the key from getCommonKey for the keytoken and owner pair. A caller IV overrides the
	 * cached one, so the same key can serve several IVs.
	 */
	public static Cipher generateCommonKeyCipher(String keytoken, String owner, int operation, String refreshToken,
			byte[] ivBytes, String algorithm) throws EARException {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try {
			keyIv = KeyManagementCache.getCommonKey(keytoken, owner, operation, refreshToken);
			keySpec = (SecretKeySpec) keyIv.get("key");
			// A null ivBytes falls back to the IV stored with the common key. A non-null array is
			// used as given, with its length unchecked here.
			if (ivBytes == null) {
				ivSpec = (IvParameterSpec) keyIv.get("iv");
			} else {
				ivSpec = new IvParameterSpec(ivBytes);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
			throw new EARException(e, "E001_11");
		}
		if (operation == Cipher.ENCRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, algorithm);
		} else if (operation == EncryptUtil.DECRYPTMODE || operation == Cipher.DECRYPT_MODE) {
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if (cipher != null) {
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
		} else {
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
		return cipher;
	}

}
