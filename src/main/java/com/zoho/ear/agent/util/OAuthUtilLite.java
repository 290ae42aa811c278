package com.zoho.ear.agent.util;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthUtilLite
{
	static final Logger LOGGER = Logger.getLogger(OAuthUtilLite.class.getName());
	
	private static String earDomain = null;
	private static String iamDomain = null;
	
	/**
	 * Holds one access token, with its creation time, per refresh token.
	 */
	private static Map<String,OAuthToken> tokenMap = new ConcurrentHashMap<>();
	/**
	 * This method is used to fetch the access token for HTTP calls to KMS Server
	 * Checks if the accessToken is generated, If not generates one and stores in the static variable
	 * Checks whether the accessToken has expired, If so Generates a new AccessToken and stores in the static variable
	 * @return
	 * @throws EARException
	 */
	public static String getAccessToken(String refreshToken) throws EARException
	{
		// 3300000 ms is 55 minutes, so a token is replaced once it is older than that. This check
		// takes no lock, and generateAccessToken repeats it under the class lock so concurrent
		// callers do not each call IAM.
		if( tokenMap == null || !tokenMap.containsKey(refreshToken) || (System.currentTimeMillis() - (tokenMap.get(refreshToken)).getTokenCreatedTime()) > 3300000)
		{
			generateAccessToken(refreshToken);
		}
		
		return ((tokenMap.get(refreshToken)).getAccessToken());
		
	}
	
	/**
	 * This method is used to generate new Access Token and Creation Time
	 * @throws EARException
	 */
	private static synchronized void generateAccessToken(String refreshToken) throws EARException
	{
		try
		{
			if(tokenMap != null && tokenMap.containsKey(refreshToken))
			{
				
				// A token another thread renewed while this one waited for the lock is left as it
				// is.
				if ( (System.currentTimeMillis() - (tokenMap.get(refreshToken)).getTokenCreatedTime()) > 3300000)
				{
					
					// Only the last five characters of the refresh token are logged.
					LOGGER.log(Level.INFO, "KMS::::Access Token Validity expired::::Regenerating access token::::" + refreshToken.substring(refreshToken.length()-5));
					tokenMap.put(refreshToken, new OAuthToken(getAccessTokenFromIAM(refreshToken), System.currentTimeMillis()));
					LOGGER.log(Level.INFO, "KMS:::LITE::::Access Token Regenerated:::");
				}
			}
			else
			{
				LOGGER.log(Level.INFO, "KMS::::LITE:::Access Token is null:::Creating AccessToken for the first time:::" + refreshToken.substring(refreshToken.length()-5));
				tokenMap.put(refreshToken, new OAuthToken(getAccessTokenFromIAM(refreshToken), System.currentTimeMillis()));
				LOGGER.log(Level.INFO, "KMS::::LITE:::Access Token created for the first time:::");
			}
		}
		catch(JSONException e)
		{
			LOGGER.log(Level.SEVERE, "::::LITE:::JSONException while generating access token via http call:::",e);
			throw new EARException(e,"E002_2");
		}
	}

	/**
	 * This method hits the IAM endpoint and returns the AccessToken
	 * @return
	 * @throws JSONException
	 * @throws EARException
	 */
	private static String getAccessTokenFromIAM(String refreshToken) throws JSONException, EARException
	{
			JSONObject params = new JSONObject();
			params.put("refresh_token",refreshToken);
			params.put("client_id",AgentConfiguration.getKMSClientId());
			params.put("client_secret",AgentConfiguration.getKMSClientSecret());
			params.put("grant_type","refresh_token");
			params.put("redirect_uri", "ear://");
			
			JSONObject response = HttpHandler.getHTTPResponse(getIAMDomain() + "/oauth/v2/token", params, "POST", false, refreshToken);
			// A response without access_token raises E002_2, the same code used for a JSON
			// failure.
			if(response.has("access_token"))
			{
				return response.getString("access_token");
			}
			else
			{
				LOGGER.log(Level.SEVERE, "KMS::::LITE:::Access Token Generation Failed:::Response from IAM has no accesstoken::"+ response);
				throw new EARException("E002_2");
			}
	}
	
	/**
	 * This method gets the IAM Domain name from configuration.properties
	 * @return protocol://IAM_DOMAIN
	 * @throws EARException
	 */
	private static String getIAMDomain() throws EARException
	{
		// Once set, the domain is returned without reading configuration again.
		if(iamDomain != null)
		{
			return iamDomain;
		}
		else
		{
			LOGGER.log(Level.INFO, "KMS::::Fetching IAM Domain from ZAC Configuration:::");
			String domain = Configuration.getString("accounts.internal.domain");
			if(domain != null && !domain.isEmpty())
			{
				iamDomain = "https://"+domain;
				LOGGER.log(Level.INFO, "KMS::::IAM Domain Fetched from ZAC::::::{0}",iamDomain);
				return iamDomain;
			}
			else
			{
				LOGGER.log(Level.INFO, "KMS::::IAM Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",domain);
				throw new EARException("E013_2");
			}
		}
	}
	
	/**
	 * This method fetches the KMS Domain name from configuration.properties
	 * @return protocol://KMS_DOMAIN
	 * @throws EARException
	 */
	public static String getEARDomain() throws EARException
	{
		if(earDomain != null)
		{
			return earDomain;
		}
		else
		{
			LOGGER.log(Level.INFO, "KMS::::::Fetching KMS Domain from ZAC Configuration:::");
			String domain = Configuration.getString("encryption.internal.domain");
			if(domain != null && !domain.isEmpty())
			{
				// The KMS domain follows the same rules as the IAM domain. A null or empty value
				// raises E013_1.
				earDomain = "https://"+domain;
				LOGGER.log(Level.INFO, "KMS::::KMS Domain Fetched from ZAC::::::{0}",earDomain);
				return earDomain;
			}
			else
			{
				LOGGER.log(Level.INFO, "KMS::::KMS Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",domain);
				throw new EARException("E013_1");
			}
		}
	}
	
}
