package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.RandomGenerator;

/**
 * The caller's part of the standalone agent in the tests: one master key and iv for the JVM.
 */
public class TestMaster implements KMSAgentMasterInterface {

	static final KMSAgentMaster MASTER = new KMSAgentMaster(RandomGenerator.getAESKey(), RandomGenerator.getAESIV());

	@Override
	public KMSAgentMaster getMasterKey() {
		return MASTER;
	}
}
