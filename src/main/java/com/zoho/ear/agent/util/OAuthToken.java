package com.zoho.ear.agent.util;

/**
 * An access token from IAM with the time it was made, which OAuthUtilLite uses to renew it.
 */
public class OAuthToken
{
	private String accessToken = null;
	private long tokenCreatedTime = 0;

	public OAuthToken(String accessToken, long tokenCreatedTime)
	{
		this.accessToken = accessToken;
		this.tokenCreatedTime = tokenCreatedTime;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public long getTokenCreatedTime()
	{
		return tokenCreatedTime;
	}
}
