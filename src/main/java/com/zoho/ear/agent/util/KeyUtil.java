package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyUtil 
{
	// Initializing the Logger
	static final Logger LOGGER = Logger.getLogger(KeyUtil.class.getName());
	
	
	/**
	 * Entries are keyed by zaaid plus the plain key token. Size, eviction batch and validity come
	 * from AgentConfiguration, and validity is read as milliseconds.
	 */
	private static final LRUCacheMap<String, JSONObject> KMS_KEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);


	/**
	 * This method is used to fetch the KeyIv
	 * 1.Initially checks Agent Cache and returns if present
	 * 2.If not present then checks the KMS External Cache (Redis)
	 * 3.If read fails, then gets from the Actual KMS Server
	 * 4.The fetched KeyIv is stored in the Agent Cache
	 * @param keyToken
	 * @param operation
	 * @return KeyIv in a JSon Object with Base16 decoded values
	 * @exception throws EARException if GetKey fails
	 */
	public static JSONObject getKey(String keyToken, int operation, String refreshToken) throws JSONException, EARException
	{
		long startTime = System.currentTimeMillis();
		
		// The zaaid prefix keeps the same key token under different zaaids apart, both in this
		// cache and in Redis.
		String zaaid = AgentConfiguration.getZaaid(refreshToken);
		//The Agent KeyCache Uses KeyToken, but the underlying KMS works with KeyTokenHash
		String prefixedKeytoken = zaaid + keyToken; 
		
		JSONObject keyIv = KMS_KEY_CACHE.get(prefixedKeytoken);
		
		// A cache hit returns before any hashing and is reported as fetch type 1.
		if(keyIv != null)
		{
			generateReport(operation,1,(System.currentTimeMillis()-startTime));
			return keyIv;
		}
		
		String keytoken_hash = EncryptUtil.getHash(keyToken);
		
		int kmsType = AgentConfiguration.getKMSType(refreshToken);
		
		// Redis is looked up by zaaid plus the token hash. A null result means the entry is
		// missing or could not be decrypted, and either way the KMS server is asked next.
		if((keyIv = getKeyFromRedis((zaaid+keytoken_hash),2, refreshToken, kmsType)) != null)
		{
			LOGGER.log(Level.FINE, ":::KMS Agent:::KeyIv returned from KMS Redis Cache:::Zaaid:::"+zaaid+"::::Keytoken:::"+keytoken_hash);
			generateReport(operation,2,(System.currentTimeMillis()-startTime));
		}
		else
		{
			keyIv = getKeyFromKMSServer(keytoken_hash, operation, 3, refreshToken, kmsType);
			
			LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
			generateReport(operation,3,(System.currentTimeMillis()-startTime));
		}
		
		// Results from Redis and from the server are both cached under the plain-token key, not
		// the hash, so the next call for this token hits at the check above.
		KMS_KEY_CACHE.put(prefixedKeytoken, keyIv);
		return keyIv;
	}
	
	/**
	 * This method is used to fetch KeyIv by hitting the KMS Server
	 * @param keyToken
	 * @param operation
	 * @param type
	 * @return KeyIv JSON with base16 decoded values
	 * @throws JSONException
	 * @throws EARException
	 */
	private static JSONObject getKeyFromKMSServer(String keyToken, int operation, int type, String refreshToken, int kmsType) throws JSONException, EARException
	{
		JSONObject params = new JSONObject();
		JSONObject keyIv = new JSONObject();
		String remoteURL = null;
		// Only type 3 fills the request parameters and the URL.
		if(type == 3)
		{
			params.put("keytoken", keyToken);
			params.put("operation", String.valueOf(operation));
			params.put("kms_type", String.valueOf(kmsType));
			remoteURL = OAuthUtilLite.getEARDomain() + "/getKeyIv";
		}
		
		JSONObject response = HttpHandler.getHTTPResponse(remoteURL,params,"POST",true, refreshToken);
		
		// Any status other than "success" is logged with err_msg and raised as E001_1.
		if(response.get("status").equals("success"))
		{
			keyIv.put("key", HexConverterUtil.BASE16_DECODE(response.getString("key")));
			keyIv.put("iv", HexConverterUtil.BASE16_DECODE(response.getString("iv")));
			return keyIv;
		}
		LOGGER.log(Level.SEVERE, ":::KMS:::KeyIv NOT returned from KMS:::ERROR While Populating in cache:::"+response.getString("err_msg"));
		throw new EARException("E001_1");
		
	}
	
	/**
	 * This method is used to fetch the KeyIv from Redis
	 * Checks redis and decrypt the value which is encrypted
	 * @param keyToken
	 * @param type
	 * @return KeyIv JSON with base16 decoded Values
	 */
	private static JSONObject getKeyFromRedis(String keyToken, int type, String refreshToken, int kmsType)
	{
		Map<String,String> keymap = null;
		if(type == 2)
		{
			// Redis entries are named "e" followed by zaaid and the token hash.
			keymap = KMSRedisUtil.getRedisKey("e" + keyToken, kmsType);
		}
		// A null or empty map and a failed decrypt all return null rather than throwing, so getKey
		// can fall back to the server.
		if(keymap != null && !keymap.isEmpty())
		{
			try
			{
				return decryptWithRedisMaster(keymap.get("key"),keymap.get("iv"),refreshToken);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Decrypting RedisKey with RedisMaster::::", e);
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * This method is used to Decrypt the Key and IV which is stored in the REDIS using the RedisMasterKeyIv
	 * @param eKey
	 * @param eIv
	 * @return KeyIv JSON with Base16 decoded values
	 * @throws Exception
	 */
	static JSONObject decryptWithRedisMaster(String eKey, String eIv, String refreshToken) throws Exception
	{
		JSONObject returnJson = new JSONObject();
		byte[] key = HexConverterUtil.BASE16_DECODE(eKey);
		byte[] iv = HexConverterUtil.BASE16_DECODE(eIv);
		// With AES/CTR/NoPadding the same keystream operation serves both directions, so
		// encryptBytes here recovers the plain key and iv at their input lengths.
		Cipher decryptCipher = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken), AgentConfiguration.getRedisMasterIvSpec(refreshToken) , EncryptUtil.DECRYPTMODE, "AES/CTR/NoPadding");
		returnJson.put("key", EncryptUtil.encryptBytes(decryptCipher,key,key.length));
		returnJson.put("iv", EncryptUtil.encryptBytes(decryptCipher,iv,iv.length));
		return returnJson;
	}
	
	/**
	 * This method hits the KMS /isTokenPresent endpoint to get the Key existence
	 * @param keyToken
	 * @return true if key is present
	 * @throws JSONException
	 * @throws EARException
	 */
	public static boolean isKeyTokenPresent(String keyToken, String refreshToken) throws JSONException, EARException
	{
		// The server is asked with the token hash, never the raw token.
		String keytoken_hash = EncryptUtil.getHash(keyToken);
		String remoteURL = OAuthUtilLite.getEARDomain() + "/isTokenPresent";
		JSONObject response = HttpHandler.getHTTPResponse(remoteURL, (new JSONObject().put("keytoken", keytoken_hash)), "POST",true, refreshToken);
		return response.getBoolean("isEncrypted");
	}
	
	/**
	 * keyfetch_type is 1 for the agent cache, 2 for Redis and 3 for the KMS server. The custom
	 * fields apply only to this one log record and are cleared in finally so they do not attach to
	 * later logs on the same thread.
	 */
	private static void generateReport(int mode, int keyfetch_type, long keyfetch_time) 
	{
		Map<String,Object> customFields = new HashMap<>();
		customFields.put("_c_mode",mode);
		customFields.put("_c_keyfetch_type",keyfetch_type);
		customFields.put("_c_keyfetch_time",keyfetch_time);
		LogClientThreadLocal.setCustomFields(customFields);
		try
		{
			LOGGER.log(Level.FINE,":::::KMS Report:::::");
		}
		finally
		{
			LogClientThreadLocal.clearCustomFields();
		}
	}
}
