/*
 * Contract for loading a stored key record by token and saving one.
 */
package com.zoho.ear.agent.kmsagent.util;

public interface KMSAgentDBInterface
{
	public KMSAgentKeyMeta getKey(String kmsKeyToken) throws Exception;
	public void storeKey(KMSAgentKeyMeta kmsKeyMetaObject) throws Exception ;
}
