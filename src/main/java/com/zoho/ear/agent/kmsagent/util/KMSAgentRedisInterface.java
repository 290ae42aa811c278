/*
 * Declares an init plus a read and a write of a key and iv per key token.
 */
package com.zoho.ear.agent.kmsagent.util;

import java.util.Map;

public interface KMSAgentRedisInterface
{
	public void init();
	public Map<String, String> getKMSAgentRedisKey(String keytoken);
	public void setKMSAgentRedisKey(String keytoken, String key, String iv);
}
