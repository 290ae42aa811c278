/*
 * Moves a resource's data key from one org to another. It fetches the key and IV under the old
 * org, gets or creates the new org's key-encryption key, and stores the decoded key and IV under
 * the new org, turning the failures it catches into EARException codes E009_1 to E009_4.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationHandler
{
	// Initializing the Logger
	static final Logger LOGGER = Logger.getLogger(MigrationHandler.class.getName());
	
	/**
	 * Moves the key of a resource from the old org to the new org
	 * @param resourceId
	 * @param oldOrgId
	 * @param newOrgId
	 * @throws EARException 
	 * @throws JSONException 
	 */
	public static void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId, String refreshToken) throws EARException, JSONException
	{
		JSONObject	responseJson = RemoteKeyManagement.getDEK(resourceId,oldOrgId,EncryptUtil.DECRYPTMODE, refreshToken);
		if(responseJson.getString("status").equals("success"))
		{
			JSONObject orgKeyIv = new JSONObject();
			int kmsPartitionId = -1;
			try
			{
				kmsPartitionId = KeyManagementDBUtil.getKMSPartitionId(newOrgId);
				// A partition id of -1 means none is recorded for the new org, so a key-encryption
				// key is created and its partition id saved.
				if(kmsPartitionId != -1)
				{
					orgKeyIv = KeyManagementCache.getKEK(newOrgId, kmsPartitionId, refreshToken);
				}
				else
				{
					orgKeyIv = KeyManagementCache.addKEK(newOrgId, refreshToken);
					KeyManagementDBUtil.storeKMSPartitionId(newOrgId, orgKeyIv.getInt("partition_id"));
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "KMS Module Migration:::KEK Not fetched from KMS Server:::",e);
				throw new EARException("E009_1");
			}
			try 
			{
				KeyManagementDBUtil.storeKey(resourceId, newOrgId, orgKeyIv, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")) );
			}
			catch (JSONException e)
			{
				LOGGER.log(Level.SEVERE, "KMS Module Migration:::JSON Exception while migrating key:::",e);
				throw new EARException("E009_2");
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "KMS Module Migration:::Exception while storing in new Org Space:::",e);
				throw new EARException("E009_3");
			}
		}
		else
		{
			LOGGER.log(Level.SEVERE, "KMS Module Migration:::KeyIv not found in Old Org:::" + responseJson.getString("err_msg"));
			throw new EARException("E009_4");
		}
	}
}
