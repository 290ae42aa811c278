/*
 * Resolves the data encryption key and IV for a token against the DB store, protecting them with
 * the master AES key and IV in CTR mode. getDEK reads the record through the DB interface. For an
 * unknown token on an encrypt request it generates a fresh key and IV, stores them encrypted
 * together with hashes of the plain bytes, and returns them. For a known token it decrypts the
 * stored pair and checks it against those hashes. When Redis is enabled, successful results are
 * also pushed there encrypted with the master, which is what KMSAgentKeyManagementCache reads
 * back.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.adventnet.persistence.DataAccessException;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class KMSAgentKeyManagement
{
	static final Logger LOGGER = Logger.getLogger(KMSAgentKeyManagement.class.getName());
	
	public static JSONObject getDEK(String keyToken,int operation) throws EARException,JSONException
	{
		JSONObject responseJson = new JSONObject();
		KMSAgentKeyMeta kmsKeyMetaObject = null ;
		// Master key and IV are loaded before the DB lookup, so a master failure fails the call
		// even for tokens already stored.
		SecretKeySpec keySpec = KMSAgentConfiguration.getMasterKeySpec();
		IvParameterSpec ivSpec = KMSAgentConfiguration.getMasterIVSpec();
		try
		{
			kmsKeyMetaObject = KMSAgentConfiguration.getKMSDBInterface().getKey(keyToken);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception Caught While searching for Key in DB:::",e);
			throw new EARException(e,"E010_5");
		}
		if(kmsKeyMetaObject==null && operation == EncryptUtil.ENCRYPTMODE)
		{
			byte[] keyBytes=null;
			byte[] ivBytes=null;
			byte[] encryptedKeyBytes=null; 
			byte[] encryptedIVBytes=null;
			LOGGER.log(Level.INFO,"KMS Agent:::New Encryption Request Recieved:::"+keyToken);
			try
			{
				keyBytes = RandomGenerator.getAESKey();
				ivBytes = RandomGenerator.getAESIV();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception while generating DEK:::",e);
				throw new EARException(e,"E010_6");
			}
			try
			{
				// One cipher encrypts the key and then the IV. Decryption below also uses one
				// cipher, key first, so the two orders must stay matched.
				Cipher encryptCipher= EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE,"AES/CTR/NoPadding");
				encryptedKeyBytes = EncryptUtil.encryptBytes(encryptCipher, keyBytes, keyBytes.length);
				encryptedIVBytes = EncryptUtil.encryptBytes(encryptCipher, ivBytes, ivBytes.length);
			}
			catch(EARException e)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception Caught While Encrypting DEK with MasterKey:::",e);
				throw new EARException(e,"E010_7");
			}
			try
			{
				// The hashes are of the plain key and IV, so a later read can confirm that
				// decryption under the current master gives back the same bytes; the master id is
				// 1 here.
				KMSAgentConfiguration.getKMSDBInterface().storeKey(new KMSAgentKeyMeta(keyToken,encryptedKeyBytes,encryptedIVBytes,EncryptUtil.getHash(keyBytes),EncryptUtil.getHash(ivBytes),1));
			}
			catch(DataAccessException dae)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::",dae);
				// A store failure of this type is handled by re-reading the token as a decrypt
				// request; if no row exists after all, that call ends with E010_9.
				return getDEK(keyToken,EncryptUtil.DECRYPTMODE);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception Caught While inserting Key in DB:::",e);
				throw new EARException(e,"E010_8");
			}
			try
			{
				responseJson.put("key", new SecretKeySpec(keyBytes,"AES"));
				responseJson.put("iv", new IvParameterSpec(ivBytes));
				responseJson.put("status", "success");
				responseJson.put("err_msg", -1);
				// Exceptions in this block, including from the Redis write, are only logged, and
				// the response is returned as built so far.
				if(KMSAgentConfiguration.isRedisUsed())
				{
					setRedisKey(keyToken,keyBytes,ivBytes);
				}
			}
			catch(JSONException e)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement JSON Exception Caught While adding KeyIv in Json:::",e);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception While Enrypting RedisKey with RedisMaster:::",e);
			}
			return responseJson;
		}
		else if(kmsKeyMetaObject == null && operation == EncryptUtil.DECRYPTMODE)
		{
			LOGGER.log(Level.INFO,"KMS Agent:::Wrong Decrypt Request(no key present for decrypt call):::"+keyToken);
			throw new EARException("E010_9");
		}
		else if((kmsKeyMetaObject.getEncryptedKeyBytes()!=null) && (operation == EncryptUtil.DECRYPTMODE))	
		{
			LOGGER.log(Level.INFO,"KMS Agent:::Existing Key Returned for Decrypt Request::::::::::::"+keyToken);
		}
		else
		{
			LOGGER.log(Level.INFO,"KMS Agent:::Existing Key Returned for Encrypt request::::::::::::"+keyToken);
		}
		byte[] encryptedKey =  kmsKeyMetaObject.getEncryptedKeyBytes();
		byte[] encryptedIV =  kmsKeyMetaObject.getEncryptedIVBytes();
		Cipher decryptCipher= EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE,"AES/CTR/NoPadding");
		byte[] key = EncryptUtil.encryptBytes(decryptCipher, encryptedKey, encryptedKey.length);
		byte[] iv = EncryptUtil.encryptBytes(decryptCipher, encryptedIV, encryptedIV.length);
		// Compares the hex form of each decrypted value's hash with the stored hash. Decrypting
		// under a different master yields other bytes, so the hashes differ and E010_10 is thrown.
		if(HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(key)).equals(HexConverterUtil.BASE16_ENCODE(kmsKeyMetaObject.getKeyHash())) && HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(iv)).equals(HexConverterUtil.BASE16_ENCODE(kmsKeyMetaObject.getIvHash())))
		{
			LOGGER.log(Level.INFO,"::::::::::KMS Agent::::Key Verified::::::::::::"+keyToken);
			responseJson.put("status", "success");
			responseJson.put("key", new SecretKeySpec(key,"AES"));
			responseJson.put("iv", new IvParameterSpec(iv));
			responseJson.put("err_msg", -1);
			if(KMSAgentConfiguration.isRedisUsed())
			{
				setRedisKey(keyToken,key,iv);
			}
			return responseJson;
		}
		else
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent:::Key Verification Failed::::::::::::"+keyToken);
			throw new EARException("E010_10");
		}
	}
	/**
	 * Encrypts key then IV with a fresh master cipher and stores both as hex strings;
	 * KMSAgentKeyManagementCache.decryptWithMaster reverses this in the same order.
	 */
	protected static void setRedisKey(String keyToken, byte[] key, byte[] iv) throws EARException, JSONException
	{
		Cipher encryptCipher= EncryptUtil.getCipherInstance(KMSAgentConfiguration.getMasterKeySpec(), KMSAgentConfiguration.getMasterIVSpec(), Cipher.ENCRYPT_MODE,"AES/CTR/NoPadding");
		KMSAgentConfiguration.getKMSRedisInterface().setKMSAgentRedisKey(keyToken,HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptCipher, key, key.length)),HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptCipher, iv, iv.length)));
	}
}
