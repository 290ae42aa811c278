/*
 * Sends one HTTP request and parses the reply body as a JSON object. getParams flattens the params
 * into a URL-encoded string, which goes onto the URL for GET and DELETE and into the body for
 * POST. When oAuth is set, an access token from OAuthUtilLite for the refresh token is sent in the
 * Authorization header. Only a 200 reply yields a result; other codes and every I/O or JSON
 * failure become an EARException with its own code. Nothing is sent unless OAuthUtilLite reports a
 * domain.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHandler {

	static final Logger LOGGER = Logger.getLogger(HttpHandler.class.getName());

	public static JSONObject getHTTPResponse(String url, JSONObject params, String method, boolean oAuth, String refreshToken) throws EARException{
		DataOutputStream wr =null;
		JSONObject responseJson = null;
		// Kept apart from url so the logs show the address without the query string appended
		// below.
		String displayurl = url;
		if(OAuthUtilLite.getEARDomain()!=null){
			try {
				String urlParameters = getParams(params);
				LOGGER.log(Level.INFO, "::::Contacting Remote Server({0})::::::",displayurl);
				// For example, params {"a":"x y"} with GET turn url into url + "?a=x+y". Methods
				// other than GET, DELETE and POST send the params nowhere.
				if( "GET".equals(method) || "DELETE".equals(method) ){
					url=url+"?"+urlParameters;
				}
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				con.setRequestMethod(method);
				con.setConnectTimeout(AgentConfiguration.connectionTimeOut);
				con.setReadTimeout(AgentConfiguration.readTimeOut);
				if(oAuth){
					con.addRequestProperty("Authorization", "Zoho-oauthtoken " + OAuthUtilLite.getAccessToken(refreshToken));
				}
				if("POST".equals(method)){
					con.setDoOutput(true);
					wr = new DataOutputStream(con.getOutputStream());
					wr.writeBytes(urlParameters);
				}
				// Reading the status makes the connection finish the request and wait for the
				// reply, bounded by the configured connect and read timeouts.
				switch(con.getResponseCode()){
				// Only 200 succeeds. Any other 2xx, such as 201, falls to default and becomes
				// E001_4.
				case HttpURLConnection.HTTP_OK:
					LOGGER.log(Level.INFO,"Success:::Response from Remote Server({0}):::: <HTTP_OK>",displayurl);
					BufferedReader in = new BufferedReader( new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();
					// Lines are joined without separators, so the body must hold one JSON object.
					// A malformed body raises JSONException, reported as E001_8.
					responseJson =new JSONObject(response.toString());
					con.disconnect();
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE:
					LOGGER.log(Level.SEVERE,"Failure:::Response from Remote Server({0}):::: <HTTP_UNAVAILABLE>",displayurl);
					throw new EARException("E001_3");
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					LOGGER.log(Level.SEVERE,"Failure:::Response from Remote Server({0}):::: <HTTP_GATEWAY_TIMEOUT>",displayurl);
					throw new EARException("E001_2");
				default:
					LOGGER.log(Level.SEVERE,":::Response from Remote Server({0})::: Connection returned {1} as response.",new Object[]{displayurl,con.getResponseCode()});
					throw new EARException("E001_4");
				}
			}
			catch (MalformedURLException e) {
				// This handler and the next two must come before the IOException handler, because
				// Java rejects catching a subclass after its superclass.
				LOGGER.log(Level.SEVERE,"::::Exception while contacting Remote Server({0})::::Invalid URL:::{1}",new Object[]{displayurl,e});
				throw new EARException(e,"E001_5");
			}
			catch (ConnectException e){
				LOGGER.log(Level.SEVERE,"::::Exception while contacting Remote Server({0})::::KMS Server is not responding:::{1}",new Object[]{displayurl,e});
				throw new EARException(e,"E001_6");
			}
			catch (ProtocolException e) {
				LOGGER.log(Level.SEVERE,"::::Exception while contacting Remote Server({0})::::Protocol Exception::::{1}",new Object[]{displayurl,e});
				throw new EARException(e,"E001_7");
			}
			catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"KMS::::JSONException while Forming url params:::",e);
				throw new EARException(e,"E001_8");
			}
			catch (IOException e) {
				LOGGER.log(Level.SEVERE,"::::IOException while contacting Remote Server({0}):::{1}",new Object[]{displayurl,e});
				throw new EARException(e,"E001_9");
			} finally {
				if(wr!=null){
					try {
						wr.flush();
						wr.close();
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE,"KMS:::Exception while closing HTTPHandler streams::::");
						throw new EARException(e,"E001_10");
					}
				}
			}
		} else {
			// Without a domain, no connection is opened.
			throw new EARException("E000_3");
		}
		return responseJson;
	}

	/**
	 * Joins entries as key=value, each value URL-encoded, with "&" and drops the final "&". An empty
	 * object yields "".
	 */
	private static String getParams(JSONObject params) throws JSONException, IOException{
		Iterator<?> keys = params.keys();
		StringBuilder urlParams = new StringBuilder();
		while(keys.hasNext()) {
			String key = keys.next().toString();
			urlParams.append(key).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8")).append("&");
		}
		if(urlParams.length()>0){
			urlParams.deleteCharAt(urlParams.length()-1);
		}
		return urlParams.toString();
	}

}
