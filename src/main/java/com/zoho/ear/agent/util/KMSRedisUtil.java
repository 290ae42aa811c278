/*
 * Reads and writes key material held in Redis hashes through three lazily built, class-wide pools.
 * The file and DB pools share the KMS port, and the remote pool's host and port are looked up with
 * a refresh token. init builds only the file and DB pools; the remote pool is built the first time
 * a remote method or getRemoteJedisPool runs with a usable host. Each borrowed connection is
 * wrapped by instrumentJedis before use. Reads and writes log failures and return null or nothing;
 * only deleteRemoteRedisKey passes a connection failure up to its caller.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.redis.instrument.WrappedJedis;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class KMSRedisUtil {
	
	private static final Logger LOGGER = Logger.getLogger(KMSRedisUtil.class.getName());

	/**
	 * Each pool stays null until its configured host is non-null. All three are created under the
	 * same class lock.
	 */
	private static JedisPool kms_File_JedisPool = null;
	private static JedisPool kms_DB_JedisPool = null;
	private static JedisPool remoteJedisPool = null;

	/**
	 * Shared limits for all three pools: at most 28 connections and 8 idle ones. TIMEOUT, in
	 * milliseconds, is both the borrow wait and the socket timeout.
	 */
	private static final int MAXTOTAL = 28;
	private static final int MAXIDLE  = 8;
	private static final int TIMEOUT  = 1000;
	
	public static void init(){
		getKMSFileJedisPool();
		getKMSDBJedisPool();
	}
	
	/**
	 * kmsType 3 selects the file cache, and every other value, including unknown ones, selects the
	 * DB cache.
	 */
	protected static Map<String, String> getRedisKey(String keytoken,int kmsType) {
        if(kmsType == 3){
		return getKMSFileRedisKey(keytoken);
        	} else {
		return getKMSDBRedisKey(keytoken);
        	}
    	}
    	
    	/**
    	 * Returns the fields of the hash at keytoken from the file pool. It returns null when the
    	 * pool does not exist or the read fails. A missing pool is only requested here, so a later
    	 * call may succeed.
    	 */
    	private static Map<String, String> getKMSFileRedisKey(String keytoken) {
        	Map<String,String> map =null;
        	Jedis jedis = null;
        	boolean broken = false;
        	if(kms_File_JedisPool!=null){
			try {
				jedis = instrumentJedis(getKMSFileJedisPool().getResource(),AgentConfiguration.getKMSFileRedisHost());
				map = jedis.hgetAll(keytoken);
				LOGGER.log(Level.FINE,"::::Key fetched from File Redis Cache::::"+keytoken);
			} catch (JedisConnectionException e) {
				// Marks the connection broken so the pool destroys it rather than lending it
				// again.
				broken = true;
				LOGGER.log(Level.WARNING, ":::Exception while connecting to File Redis:::"+e);
			} catch (Exception e) {	
				LOGGER.log(Level.SEVERE, "::::Exception while fetching "+keytoken+" key from File Redis Cache::::"+e);
			} finally{
				// Broken connections go back through the pool; otherwise the wrapper is closed. A
				// null connection, left when borrowing failed, is skipped.
				if(broken){
					kms_File_JedisPool.returnBrokenResource(jedis);
				} else if(jedis != null){
					jedis.close();
				}
			}
        	} else {
        		LOGGER.log(Level.WARNING,":::Unable to make connection with File Redis:::RedisHost is null:::Key will be Fetched from DB");
        		getKMSFileJedisPool();
        	}
        	return map;
    	}
    	
    	/**
    	 * Follows the same flow as the file read, using the DB pool and DB host.
    	 */
    	private static Map<String, String> getKMSDBRedisKey(String keytoken) {
        	Map<String,String> map =null;
        	Jedis jedis = null;
        	boolean broken = false;
        	if(kms_DB_JedisPool!=null){
        		try {
			jedis = instrumentJedis(getKMSDBJedisPool().getResource(),AgentConfiguration.getKMSDBRedisHost() );
			map = jedis.hgetAll(keytoken);
			LOGGER.log(Level.FINE,"::::Key fetched from DB Redis Cache::::"+keytoken);
		   } catch (JedisConnectionException e) {
			broken = true;
			LOGGER.log(Level.WARNING, ":::Exception while connecting to DB Redis:::"+e);
		   } catch (Exception e) { 	
			LOGGER.log(Level.SEVERE, "::::Exception while fetching "+keytoken+" key from DB Redis Cache::::"+e);
		   } finally {
			if(broken) {
				kms_DB_JedisPool.returnBrokenResource(jedis);
			} else if(jedis != null){
				jedis.close();
			}
		   }
        	} else {
        		LOGGER.log(Level.WARNING,":::Unable to make connection with DB Redis:::RedisHost is null:::Key will be Fetched from DB");
        		getKMSDBJedisPool();
        	}
        	return map;
    	}
    	
    	/**
    	 * Follows the same flow using the remote pool. refreshToken only chooses the host and port
    	 * when the pool is first built; later calls reuse the existing pool whatever token they
    	 * pass.
    	 */
    	protected static Map<String, String> getRemoteRedisKey(String keytoken,String refreshToken) {
        	Map<String,String> map =null;
        	Jedis jedis = null;
        	boolean broken = false;
        	if(remoteJedisPool!=null){
        		try {
			jedis = instrumentJedis(getRemoteJedisPool(refreshToken).getResource(),AgentConfiguration.getRemoteRedisHost(refreshToken) );
			map = jedis.hgetAll(keytoken);
			LOGGER.log(Level.FINE,"KMS Module::::Key fetched from Remote Redis Cache::::"+keytoken);
		   } catch (JedisConnectionException e) {
			broken = true;
			LOGGER.log(Level.WARNING, "KMS Module::::Exception while connecting to Remote Redis:::"+e);
		   } catch (Exception e) { 	
			LOGGER.log(Level.SEVERE, "KMS Module:::::Exception while fetching "+keytoken+" key from Remote Redis Cache::::"+e);
		   } finally {
			if(broken) {
				remoteJedisPool.returnBrokenResource(jedis);
			} else if(jedis != null){
				jedis.close();
			}
		   }
        	} else {
        		LOGGER.log(Level.WARNING,"KMS Module::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will be Fetched from DB");
        		getRemoteJedisPool(refreshToken);
        	}
        	return map;
    	}
    	
    	/**
    	 * Stores key and iv as the fields "key" and "iv" of the hash keytoken, leaving its other
    	 * fields untouched. With no pool the value is not cached, and the pool is only requested
    	 * for later calls.
    	 */
    	public static void setRemoteRedisKey(String keytoken, String key, String iv, String refreshToken) {
        	Map<String, String> keymap = new HashMap<String, String>();
        	keymap.put("key", key);
        	keymap.put("iv", iv);
        	Jedis jedis = null;
        	boolean broken = false;
        	if(remoteJedisPool!=null){
        	try {
			jedis = instrumentJedis(getRemoteJedisPool(refreshToken).getResource(),AgentConfiguration.getRemoteRedisHost(refreshToken) );
			jedis.hmset(keytoken, keymap);
			LOGGER.log(Level.INFO,"::::Key Added to Remote Redis Cache::::"+keytoken);
		} catch (JedisConnectionException e) {
			broken = true;
			LOGGER.log(Level.WARNING,":::Exception while connecting to Remote Redis:::"+e);
		} catch (Exception e) {	
			LOGGER.log(Level.SEVERE,"::::Exception while adding key in Remote Redis Cache::::",e);
		} finally{
			if(broken){
				remoteJedisPool.returnBrokenResource(jedis);
			} else if(jedis != null){
				jedis.close();
			}
		}
        	} else {
        		LOGGER.log(Level.WARNING,"KMS Module::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will not be cached in Redis");
        		getRemoteJedisPool(refreshToken);
        	}
    	}
    	
    	/**
    	 * Removes the whole hash at keytoken. It does not test for a pool first: when none can be
    	 * built, the failed borrow is caught and logged by the general handler.
    	 */
    	public static void deleteRemoteRedisKey(String keytoken, String refreshToken) {
        	Jedis jedis = null;
        	boolean broken = false;
        	try {
			jedis = instrumentJedis(getRemoteJedisPool(refreshToken).getResource(),AgentConfiguration.getRemoteRedisHost(refreshToken) );
			jedis.del(keytoken);
		} catch (JedisConnectionException e) {
			broken = true;
			LOGGER.log(Level.WARNING, ":::Exception while connecting to Redis:::"+e);
			// The finally block first returns the connection as broken, and then the exception
			// reaches the caller.
			throw e;
		} catch (Exception e) {	
			LOGGER.log(Level.SEVERE, "::::Exception while deleting key from Redis Cache::::",e);
		} finally {
			if(broken){
				remoteJedisPool.returnBrokenResource(jedis);
			} else if(jedis != null){
				jedis.close();
			}
		}
    	}
    	
    	/**
    	 * The outer null test avoids the lock once the pool is built, and the inner one keeps two
    	 * racing threads from creating two pools. The pool uses database 1 and no password. An
    	 * EARException from the configuration lookups is logged, and the current, possibly null,
    	 * pool is returned.
    	 */
    	private static JedisPool getKMSFileJedisPool() {
    		try {
			if(kms_File_JedisPool == null){
				synchronized (KMSRedisUtil.class) {
					String redisHost = AgentConfiguration.getKMSFileRedisHost();
					if(kms_File_JedisPool == null && redisHost != null){
						LOGGER.log(Level.INFO,"::::Creating Jedis Pool::::For File Redis:::");
						JedisPoolConfig poolConfig = new JedisPoolConfig();
						poolConfig.setMaxTotal(MAXTOTAL);
						poolConfig.setMaxWaitMillis(TIMEOUT);
						poolConfig.setMaxIdle(MAXIDLE);
						kms_File_JedisPool = new JedisPool(poolConfig, redisHost, AgentConfiguration.getKMSRedisPort(), TIMEOUT, null, 1,"KMSFileRedisPool");
					}
				}
			}
    		} catch (EARException e) { 
    			LOGGER.log(Level.WARNING,":::KMS File Redis IP/Port is NULL:::{0}", e.getMessage());
    		}
    		return kms_File_JedisPool;
    	}
    	
    	/**
    	 * Mirrors the file pool for the DB host, with the same port and limits.
    	 */
    	private static JedisPool getKMSDBJedisPool() {
    		try {
			if(kms_DB_JedisPool == null){
				synchronized (KMSRedisUtil.class) {
					String redisHost = AgentConfiguration.getKMSDBRedisHost();
					if(kms_DB_JedisPool == null && redisHost != null){
						LOGGER.log(Level.INFO,"::::Creating Jedis Pool::::For DB Redis:::");
						JedisPoolConfig poolConfig = new JedisPoolConfig();
						poolConfig.setMaxTotal(MAXTOTAL);
						poolConfig.setMaxWaitMillis(TIMEOUT);
						poolConfig.setMaxIdle(MAXIDLE);
						kms_DB_JedisPool = new JedisPool(poolConfig, redisHost, AgentConfiguration.getKMSRedisPort(), TIMEOUT, null, 1,"KMSDBRedisPool");
					}
				}
			}
    		} catch (EARException e) {
    			LOGGER.log(Level.WARNING, ":::KMS DB Redis IP/PORT is NULL:::{0}",e.getMessage());
    		}
    		return kms_DB_JedisPool;
    	}
    	
    	/**
    	 * Builds the pool from the host and port for the given refreshToken only while no remote
    	 * pool exists. Once built, the same pool is returned for every token.
    	 */
    	public static JedisPool getRemoteJedisPool(String refreshToken) {
        	if(remoteJedisPool == null) {
			synchronized (KMSRedisUtil.class) {
				String remoteRedisHost = AgentConfiguration.getRemoteRedisHost(refreshToken);
				if(remoteJedisPool == null && remoteRedisHost != null) {
					LOGGER.log(Level.INFO,"::::Creating Jedis Pool for KMS Module::::For Remote Redis:::");
					JedisPoolConfig poolConfig = new JedisPoolConfig();
					poolConfig.setMaxTotal(MAXTOTAL);
					poolConfig.setMaxWaitMillis(TIMEOUT);
					poolConfig.setMaxIdle(MAXIDLE);
					remoteJedisPool = new JedisPool(poolConfig, remoteRedisHost, AgentConfiguration.getRemoteRedisPort(refreshToken), TIMEOUT, null,1,"KMSModuleRedisPool");
				}
			}
        	}
        	return remoteJedisPool;
    	}
    	
    	/**
    	 * Wraps the pooled connection together with its host address, so this class's commands run
    	 * through the WrappedJedis. Callers close that wrapper, not the raw connection.
    	 */
    	private static Jedis instrumentJedis(Jedis jedis,String ip) {
    		WrappedJedis wrappedJedis = new WrappedJedis("");
    		wrappedJedis.setWrappedJedis(jedis,ip);
    		return wrappedJedis;
    	}
}
