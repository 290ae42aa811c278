package com.zoho.ear.common.util;

import com.zoho.conf.Configuration;
import com.zoho.ear.agent.util.HttpHandler;
import com.zoho.ear.agent.util.OAuthUtilLite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of the KMS client: the cache sizes and HTTP timeouts, the values read once from
 * configuration.properties, and the account data the KMS gives per refresh token at /kms/init.
 */
public class AgentConfiguration {

	static final Logger LOGGER = Logger.getLogger(AgentConfiguration.class.getName());

	public static int maxEntries = 1000;
	public static int evictionBatchSize = 100;
	public static int cacheValidity = 43200000;
	public static int connectionTimeOut = 10000;
	public static int readTimeOut = 30000;

	private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();
	private static Boolean remoteRedisUsed = null;
	/**
	 * The /kms/init answer per refresh token, with the Redis master key and iv as specs.
	 */
	private static final Map<String, JSONObject> KMS_INIT = new ConcurrentHashMap<>();

	public static String getKMSClientId() throws EARException {
		return getSetting("kms.client.id", "E013_3");
	}

	public static String getKMSClientSecret() throws EARException {
		return getSetting("kms.client.secret", "E013_4");
	}

	public static String getKMSFileRedisHost() throws EARException {
		return getSetting("kms.file.redis.ip", "E013_5");
	}

	public static String getKMSDBRedisHost() throws EARException {
		return getSetting("kms.db.redis.ip", "E013_6");
	}

	public static int getKMSRedisPort() throws EARException {
		return Integer.parseInt(getSetting("kms.redis.port", "E013_7").trim());
	}

	public static boolean isRemoteRedisUsed() {
		if (remoteRedisUsed == null) {
			remoteRedisUsed = "true".equals(Configuration.getString("kms.remote.redis"));
		}
		return remoteRedisUsed;
	}

	/**
	 * Reads a value of configuration.properties once and keeps it, as OAuthUtilLite does for the
	 * domains; a null or empty value throws the given code.
	 */
	private static String getSetting(String key, String errorCode) throws EARException {
		String value = SETTINGS.get(key);
		if (value == null) {
			value = Configuration.getString(key);
			if (value == null || value.isEmpty()) {
				LOGGER.log(Level.SEVERE, "KMS::::{0} Fetched from ZAC is NULL:::Check configuration.properties File:::", key);
				throw new EARException(errorCode);
			}
			SETTINGS.put(key, value);
		}
		return value;
	}

	public static String getZaaid(String refreshToken) throws EARException {
		return getKMSInit(refreshToken).getString("zaaid");
	}

	public static int getKMSType(String refreshToken) throws EARException {
		return getKMSInit(refreshToken).getInt("kms_type");
	}

	public static boolean getLocalKMSFlag(String refreshToken) throws EARException {
		return getKMSInit(refreshToken).getBoolean("local_kms");
	}

	public static SecretKeySpec getRedisMasterKeySpec(String refreshToken) throws EARException {
		return (SecretKeySpec) getKMSInit(refreshToken).get("redis_master_key");
	}

	public static IvParameterSpec getRedisMasterIvSpec(String refreshToken) throws EARException {
		return (IvParameterSpec) getKMSInit(refreshToken).get("redis_master_iv");
	}

	/**
	 * Gives null when the host cannot be had, so that KMSRedisUtil makes no remote pool.
	 */
	public static String getRemoteRedisHost(String refreshToken) {
		try {
			return getKMSInit(refreshToken).getString("remote_redis_host");
		} catch (EARException | JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS Module::::Remote Redis Host not fetched from KMS::::", e);
			return null;
		}
	}

	public static int getRemoteRedisPort(String refreshToken) {
		try {
			return getKMSInit(refreshToken).getInt("remote_redis_port");
		} catch (EARException | JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS Module::::Remote Redis Port not fetched from KMS::::", e);
			return -1;
		}
	}

	/**
	 * One /kms/init call per refresh token. A failure status throws E002_7 and an answer without
	 * the account's fields E002_8; an EARException of the call itself passes through.
	 */
	private static JSONObject getKMSInit(String refreshToken) throws EARException {
		JSONObject kmsInit = KMS_INIT.get(refreshToken);
		if (kmsInit != null) {
			return kmsInit;
		}
		kmsInit = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/init", new JSONObject(), "POST", true, refreshToken);
		if (!"success".equals(kmsInit.opt("status"))) {
			LOGGER.log(Level.SEVERE, "KMS::::ZAAID/RedisMaster Fetch call to KMS Server Returned Failure Response:::{0}", kmsInit.opt("err_msg"));
			throw new EARException("E002_7");
		}
		try {
			kmsInit.getString("zaaid");
			kmsInit.getInt("kms_type");
			kmsInit.getBoolean("local_kms");
			kmsInit.put("redis_master_key", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(kmsInit.getString("redis_master_key")), "AES"));
			kmsInit.put("redis_master_iv", new IvParameterSpec(HexConverterUtil.BASE16_DECODE(kmsInit.getString("redis_master_iv"))));
		} catch (JSONException | IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "KMS::::ZAAID/RedisMaster Fetch Failed:::JSONException while reading the response:::", e);
			throw new EARException(e, "E002_8");
		}
		KMS_INIT.put(refreshToken, kmsInit);
		return kmsInit;
	}
}
