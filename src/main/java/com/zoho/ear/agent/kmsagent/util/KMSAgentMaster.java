/*
 * Holds the master key and iv that a KMSAgentMasterInterface gives, returning the very arrays it
 * was built with.
 */
package com.zoho.ear.agent.kmsagent.util;

public class KMSAgentMaster
{
	private byte[] masterKey = null;
	private byte[] masterIv = null;

	public KMSAgentMaster(byte[] masterKey, byte[] masterIv)
	{
		this.masterKey = masterKey;
		this.masterIv = masterIv;
	}

	public byte[] getMasterKey()
	{
		return masterKey;
	}

	public byte[] getMasterIv()
	{
		return masterIv;
	}
}
