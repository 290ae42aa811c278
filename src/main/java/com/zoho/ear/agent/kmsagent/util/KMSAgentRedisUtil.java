/*
 * Caches key material in Redis hashes through one class-wide connection pool that every instance
 * shares. The pool is built from the configured remote host and port, either by init or by the
 * first read or write. Reads return the hash for a token, and writes store the fields "key" and
 * "iv". While no pool exists, a call logs, tries to build the pool for the next call and carries
 * on without Redis. Connection failures are logged, never thrown.
 */
package com.zoho.ear.agent.kmsagent.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class KMSAgentRedisUtil implements KMSAgentRedisInterface{
	
	private static final Logger LOGGER = Logger.getLogger(KMSAgentRedisUtil.class.getName());

	/**
	 * Stays null while the configured host is null, and each later call retries creation.
	 */
	private static JedisPool kmsJedisPool = null;

	/**
	 * At most 28 connections and 8 idle ones. TIMEOUT, in milliseconds, is both the longest wait
	 * to borrow a connection and the socket timeout.
	 */
	private static final int MAXTOTAL = 28;
	private static final int MAXIDLE  = 8;
	private static final int TIMEOUT  = 1000;
	
	@Override
	public void init() {
		getKMSJedisPool();
	}
	
	/**
	 * Returns every field of the hash at keytoken. It returns null when the pool is absent or the
	 * read fails, so the caller must fall back to another source.
	 */
	@Override
	public Map<String, String> getKMSAgentRedisKey(String keytoken) {
        	Map<String, String> map = null;
        	Jedis jedis = null;
        	boolean broken = false;
        	if(kmsJedisPool!=null){
        		try {
				jedis = getKMSJedisPool().getResource();
				map = jedis.hgetAll(keytoken);
				LOGGER.log(Level.FINE,"KMS Agent::::Key fetched from Remote Redis Cache::::"+keytoken);
			} catch (JedisConnectionException e) {
				// Marking the connection broken makes the pool discard it instead of lending it
				// out again.
				broken = true;
				LOGGER.log(Level.WARNING,"KMS Agent::::Exception while connecting to Remote Redis:::"+e);
			} catch (Exception e) {	
				LOGGER.log(Level.SEVERE,"KMS Agent:::::Exception while fetching "+keytoken+" key from Remote Redis Cache::::"+e);
			} finally{
				if(broken){
					kmsJedisPool.returnBrokenResource(jedis);
				} else{
					kmsJedisPool.returnResource(jedis);
				}
			}
        	} else {
        		LOGGER.log(Level.WARNING,"KMS Agent::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will be Fetched from DB");
        		// This only attempts creation for later calls, so this call still returns null.
        		getKMSJedisPool();
        	}
        	return map;
    	}
    	
    	/**
    	 * Writes key and iv into the hash keytoken, overwriting only those two fields. Failures
    	 * are logged and otherwise ignored.
    	 */
    	@Override
	public void setKMSAgentRedisKey(String keytoken, String key, String iv) {
        	Map<String, String> keymap = new HashMap<String, String>();
        	keymap.put("key", key);
        	keymap.put("iv", iv);
        	Jedis jedis = null;
        	boolean broken = false;
        	if(kmsJedisPool!=null){
        	try {
			jedis = getKMSJedisPool().getResource();
			jedis.hmset(keytoken, keymap);
			LOGGER.log(Level.INFO,"KMS Agent::::Key Added to Remote Redis Cache::::"+keytoken);
		} catch (JedisConnectionException e) {
			broken = true;
			LOGGER.log(Level.WARNING,"KMS Agent:::Exception while connecting to Remote Redis:::"+e);
		} catch (Exception e) {	
			LOGGER.log(Level.SEVERE,"KMS Agent::::Exception while adding key in Remote Redis Cache::::",e);
		} finally{
			if(broken){
				kmsJedisPool.returnBrokenResource(jedis);
			} else{
				kmsJedisPool.returnResource(jedis);
			}
		}
        	} else {
        		LOGGER.log(Level.WARNING,"KMS Agent::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will not be cached in Redis");
        		getKMSJedisPool();
        	}
    	}


	/**
	 * The unlocked test skips the lock once the pool exists. The second test, inside the lock,
	 * stops two threads that both saw null from each building a pool. The pool uses database 1 and
	 * no password.
	 */
	private static JedisPool getKMSJedisPool() {
		if(kmsJedisPool == null){
			synchronized (KMSAgentRedisUtil.class) {
				String remoteRedisHost = KMSAgentConfiguration.getRemoteRedisHost();
				if(kmsJedisPool == null && remoteRedisHost != null){
					LOGGER.log(Level.INFO,"::::Creating Jedis Pool for KMS Agent::::For Remote Redis:::");
					JedisPoolConfig poolConfig = new JedisPoolConfig();
					poolConfig.setMaxTotal(MAXTOTAL);
					poolConfig.setMaxWaitMillis(TIMEOUT);
					poolConfig.setMaxIdle(MAXIDLE);
					kmsJedisPool = new JedisPool(poolConfig, remoteRedisHost, KMSAgentConfiguration.getRemoteRedisPort(), TIMEOUT, null,1);
				}
			}
		}
		return kmsJedisPool;
	}
}
