package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.EARException;

/**
 * Implemented by the caller of the standalone KMS agent and named with
 * KMSAgentConfiguration.setKMSMasterInterfaceClass: it gives the master key (32 bytes) and iv
 * (16 bytes) under which the agent keeps its keys. It must give the same master on every call.
 */
public interface KMSAgentMasterInterface
{
	public KMSAgentMaster getMasterKey() throws EARException;
}
