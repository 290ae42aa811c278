package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the keys of the KMS as {"key": SecretKeySpec, "iv": IvParameterSpec}, the form
 * CipherHandler reads; KMS-module DEKs come as hex strings from RemoteKeyManagement instead.
 */
public class KeyManagementCache
{
	static final Logger LOGGER = Logger.getLogger(KeyManagementCache.class.getName());
	/**
	 * KEKs keyed by zaaid, org id and partition id.
	 */
	private static final LRUCacheMap<String, JSONObject> KMS_KEK_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
	/**
	 * Org DEKs keyed by zaaid and org id, common keys by owner and key token.
	 */
	private static final LRUCacheMap<String, JSONObject> KMS_DEK_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

	public static JSONObject getKeyIv(String keyToken, int operation, String refreshToken) throws JSONException, EARException
	{
		JSONObject keyIv = KeyUtil.getKey(keyToken, operation, refreshToken);
		return new JSONObject().put("key", new SecretKeySpec((byte[]) keyIv.get("key"), "AES")).put("iv", new IvParameterSpec((byte[]) keyIv.get("iv")));
	}

	/**
	 * The module's own KEK is the KMS key whose key token is the account's zaaid.
	 */
	public static JSONObject getKMSModuleKEK(int operation, String refreshToken) throws JSONException, EARException
	{
		return getKeyIv(AgentConfiguration.getZaaid(refreshToken), operation, refreshToken);
	}

	public static JSONObject getKEK(String orgId, int partitionId, String refreshToken) throws JSONException, EARException
	{
		String cacheKey = getKEKCacheKey(orgId, partitionId, refreshToken);
		JSONObject kek = KMS_KEK_CACHE.get(cacheKey);
		if(kek == null)
		{
			kek = getKeyIvFromKMS("/kms/getKEK", new JSONObject().put("org_id", orgId).put("partition_id", String.valueOf(partitionId)), refreshToken, "E008_3");
			KMS_KEK_CACHE.put(cacheKey, kek);
		}
		return kek;
	}

	/**
	 * A new KEK for the org; the answer also carries its "partition_id".
	 */
	public static JSONObject addKEK(String orgId, String refreshToken) throws JSONException, EARException
	{
		JSONObject kek = getKeyIvFromKMS("/kms/addKEK", new JSONObject().put("org_id", orgId), refreshToken, "E008_3");
		KMS_KEK_CACHE.put(getKEKCacheKey(orgId, kek.getInt("partition_id"), refreshToken), kek);
		return kek;
	}

	private static String getKEKCacheKey(String orgId, int partitionId, String refreshToken) throws EARException
	{
		return AgentConfiguration.getZaaid(refreshToken) + ":" + orgId + ":" + partitionId;
	}

	public static JSONObject getKMSDEK(long orgId, int operation, String refreshToken) throws JSONException, EARException
	{
		String cacheKey = AgentConfiguration.getZaaid(refreshToken) + ":" + orgId;
		JSONObject dek = KMS_DEK_CACHE.get(cacheKey);
		if(dek == null)
		{
			dek = getKeyIvFromKMS("/kms/getDEK", new JSONObject().put("org_id", String.valueOf(orgId)).put("operation", String.valueOf(operation)), refreshToken, "E001_1");
			KMS_DEK_CACHE.put(cacheKey, dek);
		}
		return dek;
	}

	public static JSONObject getCommonKey(String keyToken, String owner, int operation, String refreshToken) throws JSONException, EARException
	{
		String keytoken_hash = EncryptUtil.getHash(keyToken);
		String cacheKey = "common:" + owner + ":" + keytoken_hash;
		JSONObject commonKey = KMS_DEK_CACHE.get(cacheKey);
		if(commonKey == null)
		{
			commonKey = getKeyIvFromKMS("/kms/getCommonKey", new JSONObject().put("keytoken", keytoken_hash).put("owner", owner).put("operation", String.valueOf(operation)), refreshToken, "E001_1");
			KMS_DEK_CACHE.put(cacheKey, commonKey);
		}
		return commonKey;
	}

	/**
	 * The org's module DEK: from the remote Redis entry when the remote Redis is used, else from
	 * RemoteKeyManagement, whose answer (a failed one has no "key") is returned as it is.
	 */
	public static JSONObject getKMSModuleDEK(String keyToken, String orgId, int operation, String refreshToken) throws JSONException, EARException
	{
		JSONObject keyIv = getKeyFromRemoteRedis(orgId + keyToken, refreshToken);
		return keyIv != null ? keyIv : RemoteKeyManagement.getDEK(keyToken, orgId, operation, refreshToken);
	}

	public static JSONObject getKMSModuleDEK(String keyToken, long scopeId, int operation, String refreshToken) throws JSONException, EARException
	{
		JSONObject keyIv = getKeyFromRemoteRedis(scopeId + keyToken, refreshToken);
		return keyIv != null ? keyIv : RemoteKeyManagement.getKMSModuleDEK(keyToken, String.valueOf(scopeId), operation, refreshToken);
	}

	/**
	 * Null when the remote Redis is not used, holds no entry, or the entry does not decrypt.
	 */
	private static JSONObject getKeyFromRemoteRedis(String redisKey, String refreshToken)
	{
		if(!AgentConfiguration.isRemoteRedisUsed())
		{
			return null;
		}
		Map<String,String> keymap = KMSRedisUtil.getRemoteRedisKey(redisKey, refreshToken);
		if(keymap == null || keymap.isEmpty())
		{
			return null;
		}
		try
		{
			JSONObject keyIv = KeyUtil.decryptWithRedisMaster(keymap.get("key"), keymap.get("iv"), refreshToken);
			LOGGER.log(Level.FINE, "KMS Module:::DEK returned from Remote Redis Cache:::"+redisKey);
			return keyIv.put("key", HexConverterUtil.BASE16_ENCODE((byte[]) keyIv.get("key"))).put("iv", HexConverterUtil.BASE16_ENCODE((byte[]) keyIv.get("iv")));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "KMS Module::::Exception While Decrypting RedisKey with RedisMaster::::", e);
			return null;
		}
	}

	/**
	 * One POST to the KMS with the account's kms_type. The answer is returned with its hex "key"
	 * and "iv" made specs; a failure status is logged and throws errorCode.
	 */
	private static JSONObject getKeyIvFromKMS(String path, JSONObject params, String refreshToken, String errorCode) throws JSONException, EARException
	{
		params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
		JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + path, params, "POST", true, refreshToken);
		if(!response.get("status").equals("success"))
		{
			LOGGER.log(Level.SEVERE, ":::KMS:::Key NOT returned from KMS("+path+"):::"+response.optString("err_msg"));
			throw new EARException(errorCode);
		}
		response.put("key", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(response.getString("key")), "AES"));
		response.put("iv", new IvParameterSpec(HexConverterUtil.BASE16_DECODE(response.getString("iv"))));
		return response;
	}
}
