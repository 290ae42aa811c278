/*
 * Holds the static settings and lazily built collaborators of the key agent: cache limits read by
 * the key cache, the Redis endpoint and switch, the class names of the master, Redis and DB
 * interfaces, and the master AES key and IV. Setters are meant for startup. The getters build each
 * interface on first use by loading its class through the thread context class loader and calling
 * its no-argument constructor, then reuse that instance. The master key and IV are fetched from
 * the master interface on first request and kept for the life of the class.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

public class KMSAgentConfiguration
{
	static final Logger LOGGER = Logger.getLogger(KMSAgentConfiguration.class.getName());
	/**
	 * These three values are read only when KMSAgentKeyManagementCache is initialised, so
	 * configureKeyCache must run before that class is first used; later changes never reach the
	 * existing cache.
	 */
	public static int maxEntries = 1000;
	public static int evictionBatchSize = 100;
	/**
	 * Cache entry lifetime in milliseconds: 43200000 / 3600000 = 12 hours.
	 */
	public static int cacheValidity = 43200000;
	private static String remoteRedisHost = null;
	private static int remoteRedisPort = 6379;
	/**
	 * Must be set through setKMSMasterInterfaceClass before the master key or IV is first
	 * requested.
	 */
	public static String masterInterfaceClass = null;
	private static String kmsRedisInterfaceClass = "com.zoho.ear.agent.kmsagent.util.KMSAgentRedisUtil";
	private static String kmsDBInterfaceClass = "com.zoho.ear.agent.kmsagent.util.KMSAgentDBUtil";
	private static KMSAgentMasterInterface masterInterface = null;
	private static KMSAgentRedisInterface kmsRedisInterface = null;
	private static KMSAgentDBInterface kmsDBInterface = null;
	private static SecretKeySpec masterKeySpec = null;
	private static IvParameterSpec masterIVSpec = null;
	/**
	 * Turned on only by setRemoteRedisHost; while it is false the key management classes skip
	 * every Redis read and write.
	 */
	private static boolean useRedis = false;
	public static void configureKeyCache(int maxCount, int validity) 
	{
		maxEntries = maxCount;
		cacheValidity = validity;
	}
	/**
	 * Rejects a null name with E010_1. Only the name is stored, and an instance that already
	 * exists is not replaced.
	 */
	public static void setKMSMasterInterfaceClass(String className) throws EARException
	{
		if(className != null)
		{
			masterInterfaceClass = className;
		}
		else
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent:::MasterInterface classname is NULL:::Please provide valid classname:::");
			throw new EARException("E010_1");
		}
	}
	/**
	 * Unlike the master setter this accepts null, and it has no effect once the DB interface
	 * instance exists.
	 */
	public static void setKMSDBInterfaceClass(String className) throws EARException
	{
		kmsDBInterfaceClass = className;
		LOGGER.log(Level.INFO,"KMS Agent:::KMS DB Interface ClassPath is set:::");
	}
	/**
	 * Host, port and the Redis flag are set before the Redis interface is created and its init
	 * called, so if creation or init throws, the flag is already true.
	 */
	public static void setRemoteRedisHost(String redisHost, int redisPort) throws EARException
	{
		remoteRedisHost = redisHost;
		remoteRedisPort = redisPort;
		useRedis =  true;
		getKMSRedisInterface().init();
		LOGGER.log(Level.INFO,"KMS Agent:::Remote Redis Host Set for KMS Agent:::");
	}
	protected static int getRemoteRedisPort()
	{
		return remoteRedisPort;
	}
	/**
	 * Logs and returns null when no host has been set.
	 */
	protected static String getRemoteRedisHost()
	{
		if(remoteRedisHost != null)
		{
			return remoteRedisHost;
		}
		else
		{
			LOGGER.log(Level.SEVERE,"KMS::: RedisHost is not set for KMS Agent::::");
			return null;	
		}
	}
	protected static boolean isRedisUsed()
	{
		return useRedis;
	}
	/**
	 * Checks the field again under the class lock, so two threads that both saw null in the getter
	 * still create only one instance.
	 */
	private static synchronized KMSAgentRedisInterface createKMSRedisInterfaceInstance() throws EARException
	{
		if(kmsRedisInterface == null)
		{
			try
			{
				LOGGER.log(Level.INFO,":::KMS Agent:::Creating Instance for KMS Redis Interface:::");
				// The class needs a public no-argument constructor; any load or construction
				// failure is rethrown as EARException E010_3.
				kmsRedisInterface = (KMSAgentRedisInterface ) Thread.currentThread().getContextClassLoader().loadClass(kmsRedisInterfaceClass).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
			{
				LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception while Creating Instance for KMS Redis Interface:::"+e);
				throw new EARException(e,"E010_3");
				
			}
		}
		return kmsRedisInterface;
	}
	/**
	 * Unsynchronised fast path; only the creation step takes the lock.
	 */
	protected static KMSAgentRedisInterface getKMSRedisInterface() throws EARException
	{
		if(kmsRedisInterface != null)
		{
			return kmsRedisInterface;
		}
		else
		{
			return createKMSRedisInterfaceInstance();
		}
	}
	/**
	 * Same pattern as the Redis creator, failing with E010_4.
	 */
	private static synchronized KMSAgentDBInterface createKMSDBInterfaceInstance() throws EARException
	{
		if(kmsDBInterface == null)
		{
			try
			{
				LOGGER.log(Level.INFO,":::KMS Agent:::Creating Instance for KMS DB Interface:::");
				kmsDBInterface = (KMSAgentDBInterface) Thread.currentThread().getContextClassLoader().loadClass(kmsDBInterfaceClass).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
			{
				LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception while Creating Instance for KMS DB Interface:::"+e);
				throw new EARException(e,"E010_4");
				
			}
		}
		return kmsDBInterface;
	}
	protected static KMSAgentDBInterface getKMSDBInterface() throws EARException
	{
		if(kmsDBInterface != null)
		{
			return kmsDBInterface;
		}
		else
		{
			return createKMSDBInterfaceInstance();
		}
	}
	/**
	 * Same pattern; the listed failures, NullPointerException included, become E010_2.
	 */
	private static synchronized KMSAgentMasterInterface createMasterInterfaceInstance() throws EARException
	{
		if(masterInterface == null)
		{
			try
			{
				LOGGER.log(Level.INFO,":::KMS Agent:::Creating Instance for KMS Master Interface:::");
				masterInterface = (KMSAgentMasterInterface) Thread.currentThread().getContextClassLoader().loadClass(masterInterfaceClass).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NullPointerException e)
			{
				LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception while Creating Instance for KMS Master Interface:::"+e);
				throw new EARException(e,"E010_2");
				
			}
		}
		return masterInterface;
	}
	private static KMSAgentMasterInterface getMasterInterface() throws EARException
	{
		if(masterInterface != null)
		{
			return masterInterface;
		}
		else
		{
			return createMasterInterfaceInstance();
		}
	}
	/**
	 * Keeps the master record's key bytes as an AES key; the IV comes from a separate getMasterKey
	 * call in createMasterIVSpec.
	 */
	private static SecretKeySpec createMasterKeySpec() throws EARException, JSONException
	{
		KMSAgentMaster master = getMasterInterface().getMasterKey();
		masterKeySpec = new SecretKeySpec(master.getMasterKey(), "AES");
		return masterKeySpec;
	}
	private static IvParameterSpec createMasterIVSpec() throws EARException, JSONException
	{
		KMSAgentMaster master = getMasterInterface().getMasterKey();
		masterIVSpec = new IvParameterSpec(master.getMasterIv());
		return masterIVSpec;
	}
	/**
	 * Once built, the spec is returned for the life of the class; nothing here drops or refreshes
	 * it.
	 */
	protected static SecretKeySpec getMasterKeySpec() throws EARException, JSONException
	{
		if(masterKeySpec != null)
		{
			return masterKeySpec;
		}
		else
		{
			return createMasterKeySpec();
		}
	}
	protected static IvParameterSpec getMasterIVSpec() throws EARException, JSONException
	{
		if(masterIVSpec != null)
		{
			return masterIVSpec;
		}
		else
		{
			return createMasterIVSpec();
		}
	}
}
