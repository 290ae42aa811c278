/*
 * Serves the data encryption key and IV for a token from three tiers: an in-process LRU map, then
 * Redis when enabled, then the DB path in KMSAgentKeyManagement. A Redis hit is decrypted with the
 * master key and IV and copied into the map. A DB result is cut down to its key and IV and stored
 * in the map too, and the DB path itself refreshes Redis. Each result is a JSONObject holding a
 * SecretKeySpec under "key" and an IvParameterSpec under "iv".
 */
package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class KMSAgentKeyManagementCache
{
	static final Logger LOGGER = Logger.getLogger(KMSAgentKeyManagementCache.class.getName());
	/**
	 * Sized from KMSAgentConfiguration when this class is initialised; entries expire after
	 * cacheValidity milliseconds.
	 */
	private static final LRUCacheMap<String, JSONObject> KMS_DEK_KEY_CACHE = new LRUCacheMap<>(KMSAgentConfiguration.maxEntries, KMSAgentConfiguration.evictionBatchSize, KMSAgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
	public static JSONObject getDEK(String keyToken,int operation) throws JSONException, EARException 
	{
        	// A hit is returned whatever the operation. The cached object itself goes back to the
        	// caller, so changes made to it show up in later hits.
        	JSONObject keyIv = KMS_DEK_KEY_CACHE.get(keyToken);
        	if(keyIv != null)
        	{
        		LOGGER.log(Level.FINE,":::KMS Agent:::KeyIv returned from Cache:::Keytoken:::"+keyToken);
        		return keyIv;
        	}
        	if(KMSAgentConfiguration.isRedisUsed())
        	{
        		Map<String,String> keymap = KMSAgentConfiguration.getKMSRedisInterface().getKMSAgentRedisKey(keyToken);
        		if(keymap != null && !keymap.isEmpty())
        		{
        			try
				{
        				keyIv =decryptWithMaster(keymap.get("key"),keymap.get("iv"));
        				LOGGER.log(Level.FINE,":::KMS Agent:::DEK returned from Redis Cache::::Keytoken:::"+keyToken);
        				KMS_DEK_KEY_CACHE.put(keyToken, keyIv);
        				return keyIv;
				}
				catch (Exception e)
				{
					// A Redis entry that fails to decrypt is logged, and the lookup falls through
					// to the DB.
					LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception While Decrypting RedisKey with RedisMaster::::",e);
				} 
        		}
        	}
         	keyIv = getDEKFromDB(keyToken,operation);
         	KMS_DEK_KEY_CACHE.put(keyToken, keyIv);
         	LOGGER.log(Level.FINE,":::KMS Agent:::DEK returned from Local KMS DB:::Populated in cache:::");
        	return keyIv;
	}
	private static JSONObject decryptWithMaster(String eKey,String eIv) throws Exception
	{
		JSONObject returnJson = new JSONObject();
		// Reverses setRedisKey: hex-decode both values, then decrypt key then IV with one master
		// cipher.
		byte[] key = HexConverterUtil.BASE16_DECODE(eKey);
		byte[] iv = HexConverterUtil.BASE16_DECODE(eIv);
		Cipher decryptCipher= EncryptUtil.getCipherInstance(KMSAgentConfiguration.getMasterKeySpec(),KMSAgentConfiguration.getMasterIVSpec(), EncryptUtil.DECRYPTMODE,"AES/CTR/NoPadding");
		returnJson.put("key", new SecretKeySpec(EncryptUtil.encryptBytes(decryptCipher, key, key.length),"AES"));
		returnJson.put("iv", new IvParameterSpec(EncryptUtil.encryptBytes(decryptCipher, iv, iv.length)));
		 return returnJson;
	}
	private static JSONObject getDEKFromDB(String keyToken, int operation) throws JSONException, EARException
	{
		JSONObject keyIv = new JSONObject();
		JSONObject response = KMSAgentKeyManagement.getDEK(keyToken, operation);
		// Only key and iv are kept. A non-success status throws E010_11 after logging err_msg.
		if(response.get("status").equals("success"))
		{
			keyIv.put("key", response.get("key"));
			keyIv.put("iv", response.get("iv"));
			return keyIv;
		}
		else
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent:::DEK NOT returned from KMS DB:::ERROR While Populating in cache:::"+response.getString("err_msg"));
			throw new EARException("E010_11");
		}
	}
}
