/*
 * Sends key lifecycle calls to a remote KMS service over HTTP and removes keys held locally by the
 * KMS module. Each remote method builds parameters with key tokens or an org id, plus a kms_type
 * that AgentConfiguration derives from the refresh token. It then calls a path under
 * OAuthUtilLite.getEARDomain() and counts the call as a success only when status is "success". Any
 * other status is logged with err_msg and raised as an EARException with a code specific to that
 * method. The local deletes clear the Redis entry through KMSRedisUtil when remote Redis is used,
 * then call KeyManagementDBUtil.deleteKey.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes and archives keys in KMS through API calls, and deletes keys
 * stored by the KMS module.
 */

public class KeyManager {

	static final Logger LOGGER = Logger.getLogger(KeyManager.class.getName());
	/**
	 * A lazily created shared instance: getInstance reads it without locking and falls back to
	 * createInstance, which checks it again under the class lock.
	 */
	private static KeyManager instance = null;

	/**
	 * Synchronizing Single instance
	 */

	private static synchronized KeyManager createInstance() {
		if (instance == null) {
			instance = new KeyManager();
		}
		return instance;
	}

	/**
	 * Getting Single Instance
	 */

	public static KeyManager getInstance() throws EARException {

		if (instance != null) {
			return instance;
		}
		LOGGER.log(Level.INFO,":::KMS:::DeleteKey:::Creating Single instance:::");
		instance = createInstance();

		return instance;
	}

	/**
	 * Deletes one key token remotely by sending it as a one-element JSON array string, the same
	 * format the list variant uses. It returns true or throws, never false: a failed status throws
	 * E001_12, and a response without status, keytokenlist or inactive_keytokenlist surfaces as
	 * JSONException.
	 */
	public boolean deleteKMSKey(String keyId, String refreshToken)
			throws EARException, JSONException {

		JSONObject params = new JSONObject();
		params.put("keytokenlist", new JSONArray().put(keyId).toString());
		params.put("kms_type",String.valueOf(AgentConfiguration.getKMSType(refreshToken)));

		JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain()
				+ "/kms/deleteKeyIv", params, "POST", true,refreshToken);

		if (response.get("status").equals("success")) {

			LOGGER.log(Level.INFO,":::KMS:::Key Deleted in KMS:::{0}",new Object[] {response.getJSONArray("keytokenlist")});

			// Tokens the service reports as already inactive still count as a success and are only
			// logged at SEVERE.
			if(response.getJSONArray("inactive_keytokenlist").length() > 0)
				LOGGER.log(Level.SEVERE,"KMS:::Already Archived Key deleted::::{0}",new Object[] {response.getJSONArray("inactive_keytokenlist")});

			return true;
		} else {

			LOGGER.log(Level.SEVERE,":::KMS:::Key Not Deleted in KMS:::{0}::::Exception:::{1}",
					new Object[] { new JSONArray().put(keyId), response.getString("err_msg") });
			throw new EARException("E001_12");
		}
	}

	/**
	 * Sends up to 1000 tokens in one request: 1000 is accepted, while 1001 is rejected with
	 * E001_23 before any request is made. An empty array is not rejected and is sent as "[]".
	 */
	public boolean deleteKMSKey(JSONArray keyIdList, String refreshToken) throws EARException, JSONException {
		if(keyIdList.length() <= 1000) {

			JSONObject params = new JSONObject();
			params.put("keytokenlist", keyIdList.toString());
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));

			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain()
							+ "/kms/deleteKeyIv", params, "POST", true, refreshToken);

			if (response.get("status").equals("success")) {

				LOGGER.log(Level.INFO, ":::KMS:::Key Deleted in KMS:::{0}", new Object[]{response.getJSONArray("keytokenlist")});

				if (response.getJSONArray("inactive_keytokenlist").length() > 0)
					LOGGER.log(Level.SEVERE, "KMS:::Already Archived Key deleted::::{0}", new Object[]{response.getJSONArray("inactive_keytokenlist")});

				return true;
			} else {

				LOGGER.log(Level.SEVERE, ":::KMS:::Key Not Deleted in KMS:::{0}::::Exception:::{1}",
						new Object[]{keyIdList, response.getString("err_msg")});
				throw new EARException("E001_12");
			}
		}
		else{
			LOGGER.log(Level.SEVERE, ":::KMS:::Size of the fileId List should not be greater than 1000:::");
			throw new EARException("E001_23");
		}
	}

	/**
	 * Deletes the org's DEK remotely with an HTTP DELETE. An orgId of -1, the value getLongOrgId
	 * gives for unparsable ids, is refused with E001_13 before any request.
	 */
	public boolean deleteKMSDEK(long orgId, String refreshToken)
			throws EARException, JSONException {

		if (orgId != -1) {

			JSONObject params = new JSONObject();
			params.put("org_id", String.valueOf(orgId));
			params.put("kms_type",
					String.valueOf(AgentConfiguration.getKMSType(refreshToken)));

			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite
					.getEARDomain() + "/kms/deleteDEK", params, "DELETE", true,
					refreshToken);

			if (response.get("status").equals("success")) {

				LOGGER.log(Level.INFO,":::KMS:::DEK Deleted in KMS:::{0}", new Object[] { orgId });
				return true;
			} else {

				LOGGER.log(Level.SEVERE, ":::KMS:::DEK Not Deleted in KMS:::{0}", new Object[] { response.getString("err_msg") });
				throw new EARException("E001_16");
			}
		} else {

			LOGGER.log(Level.SEVERE,":::KMS:::Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::");
			throw new EARException("E001_13");
		}

	}

	/*
	 * Wrapper to delete DEK in KMS Module
	 */

	public void deleteKMSModuleDEK(String keyId, String orgId,
			String refreshToken) throws EARException, JSONException {
		try {
			// This throw sits inside the try, so the catch below replaces E008_10 with E008_11,
			// and callers see only E008_11.
			if (!AgentConfiguration.getLocalKMSFlag(refreshToken)) {
				LOGGER.log(Level.SEVERE, ":::KMS Module:::Delete Key can be called only by Module Owner:::");
				throw new EARException("E008_10");
			}

			// The cache key is the plain concatenation orgId + keyId; for example, "42" and "k1"
			// give "42k1". The Redis entry is removed before the database row, so if the database
			// delete fails, the cache entry is already gone.
			if (AgentConfiguration.isRemoteRedisUsed())
				KMSRedisUtil.deleteRemoteRedisKey(orgId + keyId, refreshToken);

			KeyManagementDBUtil.deleteKey(keyId, orgId);

			LOGGER.log(
					Level.INFO,
					":::KMS Module:::DEK Deleted in KMS Module:::{0}:::For OrgId:::{1}",
					new Object[] { keyId, orgId });

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK Not Deleted in KMS Module:::", e);

			throw new EARException("E008_11");
		}
	}

	/**
	 * Does the same delete for a scope id, but without the local KMS flag check. scopeId + keyId
	 * is string concatenation, so 7 and "k1" give "7k1". The id reaches deleteKey as text and is
	 * parsed back there, and every failure becomes E008_11.
	 */
	public void deleteKMSModuleDEK(String keyId, long scopeId,
			String refreshToken) throws EARException, JSONException {
		try {

			if (AgentConfiguration.isRemoteRedisUsed())
				KMSRedisUtil.deleteRemoteRedisKey(scopeId + keyId, refreshToken);

			KeyManagementDBUtil.deleteKey(keyId, String.valueOf(scopeId));

			LOGGER.log(Level.INFO,
							":::KMS Module:::Key Deleted in KMS Module:::{0}:::For ScopeId:::{1}",
							new Object[] { keyId, scopeId });

		} catch (Exception e) {

			LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK Not Deleted in KMS Module:::", e);

			throw new EARException("E008_11");
		}

	}

	/**
	 * Deletes the org's KEK remotely only when orgId parses to a value other than -1 and differs
	 * from getZaaid for the refresh token; otherwise it throws E001_13. A null orgId gets -1 from
	 * getLongOrgId, so the short-circuit never calls equals on null. The check parses a trimmed
	 * copy, but the raw string is sent, so " 42" passes and goes out as " 42".
	 */
	public boolean deleteKMSKEK(String orgId, String refreshToken)
			throws EARException, JSONException {

		if (KeyManagementDBUtil.getLongOrgId(orgId) != -1 && (!orgId.equals(AgentConfiguration.getZaaid(refreshToken)))) {

			JSONObject params = new JSONObject();
			params.put("org_id", orgId);
			params.put("kms_type",String.valueOf(AgentConfiguration.getKMSType(refreshToken)));

			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite
					.getEARDomain() + "/kms/deleteKEK", params, "DELETE",true, refreshToken);

			if (response.get("status").equals("success")) {

				LOGGER.log(Level.INFO,":::KMS:::KEK Deleted in KMS:::{0}", new Object[] { orgId });
				return true;
			} else {

				LOGGER.log(Level.SEVERE,":::KMS:::KEK Not Deleted in KMS:::{0}",new Object[] { response.getString("err_msg") });
				throw new EARException("E001_17");
			}
		} else {

			LOGGER.log(Level.SEVERE,":::KMS:::Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::");
			throw new EARException("E001_13");
		}

	}

	/**
	 * Archives one token through /kms/archiveKeyIv; a failed status throws E001_18, and tokens
	 * that are already inactive are only logged.
	 */
	public boolean archiveKMSKey(String keyId, String refreshToken) throws EARException, JSONException {

		JSONObject params = new JSONObject();
		params.put("keytokenlist", new JSONArray().put(keyId).toString());
		params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));

		JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain()
				+ "/kms/archiveKeyIv", params, "POST", true,refreshToken);

		if (response.get("status").equals("success")) {

			LOGGER.log(Level.INFO,":::KMS:::Key Archived in KMS:::{0}", new Object[] {response.getJSONArray("keytokenlist")});
			if(response.getJSONArray("inactive_keytokenlist").length() > 0)
				LOGGER.log(Level.SEVERE,"KMS:::Already Key Archived::::{0}",new Object[] {response.getJSONArray("inactive_keytokenlist")});
			return true;
			} else {

				LOGGER.log(Level.SEVERE,":::KMS:::Key Not Archived in KMS:::{0}::::Exception:::{1}",
									new Object[] { new JSONArray().put(keyId), response.getString("err_msg") });
				throw new EARException("E001_18");
		}
	}

		/**
		 * Applies the same 1000-token limit and E001_23 as the list delete, checked before any
		 * request is made.
		 */
		public boolean archiveKMSKey(JSONArray keyIdList, String refreshToken) throws EARException, JSONException {

			if(keyIdList.length() <= 1000) {

			JSONObject params = new JSONObject();
			params.put("keytokenlist", keyIdList.toString());
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));

			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain()
							+ "/kms/archiveKeyIv", params, "POST", true, refreshToken);

			if (response.get("status").equals("success")) {

				LOGGER.log(Level.INFO,":::KMS:::Key Archived in KMS:::{0}", new Object[]{response.getJSONArray("keytokenlist")});
				if (response.getJSONArray("inactive_keytokenlist").length() > 0)
					LOGGER.log(Level.SEVERE, "KMS:::Already Key Archived::::{0}", new Object[]{response.getJSONArray("inactive_keytokenlist")});
				return true;
			} else {

				LOGGER.log(Level.SEVERE, ":::KMS:::Key Not Archived in KMS:::{0}::::Exception:::{1}",
									new Object[]{keyIdList, response.getString("err_msg")});
				throw new EARException("E001_18");
			}
		}
		else{
			LOGGER.log(Level.SEVERE, ":::KMS:::Size of the fileId List should not be greater than 1000:::");
			throw new EARException("E001_23");
			}
		}

	/**
	 * Archives the org's DEK with a POST; like deleteKMSDEK it refuses -1 with E001_13, but a
	 * failed status throws E001_19.
	 */
	public boolean archiveKMSDEK(long orgId, String refreshToken) throws EARException, JSONException {

		if (orgId != -1) {

			JSONObject params = new JSONObject();
			params.put("org_id", String.valueOf(orgId));
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));

			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain()
					+ "/kms/archiveDEK", params, "POST", true, refreshToken);

			if (response.get("status").equals("success")) {

				LOGGER.log(Level.INFO, ":::KMS:::DEK Archived in KMS:::{0}",	new Object[] { orgId });
				return true;
			} else {

				LOGGER.log(Level.SEVERE, ":::KMS:::DEK Not Archived in KMS:::{0}",
						new Object[]{response.getString("err_msg")});
				throw new EARException("E001_19");
			}
		} else {

			LOGGER.log(Level.SEVERE,":::KMS:::DEK will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::");
			throw new EARException("E001_13");
			}
	}

		/**
		 * Uses the same org checks as deleteKMSKEK and also sends the raw orgId; it throws E001_20
		 * when the service reports a failure.
		 */
		public boolean archiveKMSKEK(String orgId, String refreshToken) throws EARException, JSONException {

		if (KeyManagementDBUtil.getLongOrgId(orgId) != -1 && (!orgId.equals(AgentConfiguration.getZaaid(refreshToken)))) {

			JSONObject params = new JSONObject();
			params.put("org_id", orgId);
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));

			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain()
							+ "/kms/archiveKEK", params, "POST", true, refreshToken);

			if (response.get("status").equals("success")) {

				LOGGER.log(Level.INFO, ":::KMS:::KEK Archived in KMS:::{0}", new Object[] { orgId });
				return true;
			} else {

				LOGGER.log(Level.SEVERE, ":::KMS:::KEK Not Archived in KMS:::{0}",
						new Object[] { response.getString("err_msg") });
					throw new EARException("E001_20");
			}
		} else {

			LOGGER.log(Level.SEVERE, ":::KMS:::Key will NOT be Archived in KMS for COMMON/PUBLIC SPACE (-1):::");
			throw new EARException("E001_13");
		}
	}


}
