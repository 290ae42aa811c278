/*
 * Carries one stored key record: the token, the key and IV encrypted under the master, hashes of
 * the plain key and IV, and the master id. Arrays are kept as passed and returned directly, so
 * every holder shares them.
 */
package com.zoho.ear.agent.kmsagent.util;

public class KMSAgentKeyMeta
{
	private String keyToken = null;
	private byte[] encryptedKeyBytes = null;
	private byte[] encryptedIVBytes = null;
	private byte[] keyHash = null;
	private byte[] ivHash = null;
	private int masterId = 0;
	
	public KMSAgentKeyMeta(String keyToken, byte[] encryptedKeyBytes,byte[] encryptedIVBytes,byte[] keyHash,byte[] ivHash,int masterId)
	{
		this.keyToken=keyToken;
		this.encryptedKeyBytes=encryptedKeyBytes;
		this.encryptedIVBytes=encryptedIVBytes;
		this.keyHash=keyHash;
		this.ivHash=ivHash;
		this.masterId=masterId;
	}

	public String getKeyToken()
	{
		return keyToken;
	}

	public byte[] getEncryptedKeyBytes()
	{
		return encryptedKeyBytes;
	}

	public byte[] getEncryptedIVBytes()
	{
		return encryptedIVBytes;
	}

	public byte[] getKeyHash()
	{
		return keyHash;
	}

	public byte[] getIvHash()
	{
		return ivHash;
	}

	public int getMasterId() 
	{
		return masterId;
	}
	
	
}
