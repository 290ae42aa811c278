package com.zoho.ear.common.util;

import java.util.Hashtable;

/**
 * Central table of the error codes carried by EARException. Each code's value equals its constant
 * name, and that string is the key looked up in errorDescriptionHash.
 */
public class EARErrorCodes {

	
	/**
	 * Hashtable rejects null keys, so looking up a null code throws NullPointerException instead
	 * of reaching the fallback text. Every description put below must also be non-null.
	 */
	private static Hashtable<String, String> errorDescriptionHash = new Hashtable<String, String>();
	
	/**
	 * E000 codes cover a missing refresh token, access token or KMS domain, which are needed
	 * before any remote call can be made.
	 */
	public static final String E000 = "E000";		//Refresh Token Not Set
	public static final String E000_1 = "E000_1";	//Access Token Not Set
	public static final String E000_2 = "E000_2";	//KMS Domain Not Set for non - IAM case
	public static final String E000_3 = "E000_3";	//NULL KMS Domain case from IAM
	
	/**
	 * E001 codes cover calls to the remote KMS server and the outcomes of key delete and archive
	 * requests. E001_1 to E001_9 share the "Remote Server Call Failed" summary in their
	 * descriptions.
	 */
	public static final String E001_1 = "E001_1";	//Remote KMS Server call failed - callResponse is Failure
	public static final String E001_2 = "E001_2";	//HTTP_GATEWAY_TIMEOUT
	public static final String E001_3 = "E001_3";	//HTTP_UNAVAILABLE
	public static final String E001_4 = "E001_4";	//Response Code is not 200
	public static final String E001_5 = "E001_5";	//MalformedURLException while making HTTP call to KMS Server
	public static final String E001_6 = "E001_6";	//ConnectException while making HTTP call to KMS Server
	public static final String E001_7 = "E001_7";	//ProtocolException while making HTTP call to KMS Server
	public static final String E001_8 = "E001_8";	//JSONException while constructing urlParams
	public static final String E001_9 = "E001_9";	//IOException while making HTTP call to KMS Server
	public static final String E001_10 = "E001_10";	//IOException while Closing HTTP handler
	public static final String E001_11 = "E001_11";	//JSONException while fetching key and iv from Response Json
	
	public static final String E001_12 = "E001_12";	//Exception While Deleting Key
	public static final String E001_13 = "E001_13";	//Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1)
	public static final String E001_14 = "E001_14";	//Wrong KeyToken - token not present in KMS 
	public static final String E001_15 = "E001_15";	//Wrong OrgId - OrgId not present in KMS
	public static final String E001_16 = "E001_16";	//Exception While Deleting DEK
	public static final String E001_17 = "E001_17";	//Exception While Deleting KEK
	
	public static final String E001_18 = "E001_18";	//Exception While Archiving KeyToken
	public static final String E001_19 = "E001_19";	//Exception While Archiving DEK
	public static final String E001_20 = "E001_20";	//Exception While Archiving KEK
	
	public static final String E001_21 = "E001_21";	//The given KeyToken is archived and scheduled to delete
	public static final String E001_22 = "E001_22";	//The given OrgId is archived and scheduled to delete
	
	public static final String E001_23 = "E001_23";	//The fileIdList should not be greater than 1000
	
	public static final String E001_24 = "E001_24";	//KMS - Encrypted Data validity expired
	/**
	 * The same corrupted-DEK condition also has E008_1 (KMS Module) and E010_10 (KMS Agent). The
	 * prefix of the description tells the reporting component apart, so these codes are not
	 * interchangeable.
	 */
	public static final String E001_25 = "E001_25";	//KMS - DEK is Corrupted
	public static final String E001_26 = "E001_26";	//KMS - Encrypted data has no expiry time prefix
	
	/**
	 * E002 codes cover the clientId, access token and ZAAID/RedisMaster fetches. E002_9 is the
	 * overall KMSInit failure.
	 */
	public static final String E002_1 = "E002_1"; 	//clientId Fetch call to KMS Server failed - callResponse is Failure
	public static final String E002_2 = "E002_2"; 	//AccessToken Generation Failed
	public static final String E002_3 = "E002_3"; 	//AccessToken Generation Failed - UnknownHostException while accessToken generation
	public static final String E002_4 = "E002_4"; 	//AccessToken Generation Failed - IAMException while creating accessToken from IAM 
	public static final String E002_5 = "E002_5"; 	//ClientId Fetch call to KMS Server Returned Failure Response
	public static final String E002_6 = "E002_6"; 	//ClientId Fetch Failed due to JSONException while reading JSON
	public static final String E002_7 = "E002_7"; 	//ZAAID/RedisMasterFetch call to KMS Server Returned Failure Response
	public static final String E002_8 = "E002_8"; 	//ZAAID/RedisMaster Fetch Failed due to JSONException while reading JSON
	
	public static final String E002_9 = "E002_9"; 	//KMSInit Failed
	
	/**
	 * EncryptUtil.getCipherInstance throws E003_1 to E003_4, one code for each checked exception
	 * that Cipher.getInstance or Cipher.init can raise there. It does not throw E003_5 or E003_6.
	 */
	public static final String E003_1 = "E003_1";	//NoSuchAlgorithmException while generating cipher
	public static final String E003_2 = "E003_2";	//NoSuchPaddingException while generating cipher
	public static final String E003_3 = "E003_3";	//InvalidKeyException while generating cipher
	public static final String E003_4 = "E003_4";	//InvalidAlgorithmParameterException while generating cipher
	public static final String E003_5 = "E003_5";	//Null Cipher
	public static final String E003_6 = "E003_6";	//ShortBufferException while decrypting
	
	/**
	 * Both EncryptUtil.getHash overloads throw E004_1. Only the String overload throws E004_2,
	 * because its UTF-8 conversion is the only step that can raise UnsupportedEncodingException.
	 */
	public static final String E004_1 = "E004_1";	//NoSuchAlgorithmException while Calculating Hash
	public static final String E004_2 = "E004_2";	//UnsupportedEncodingException while Calculating Hash
	public static final String E004_3 = "E004_3";	//BCryptHash RoundSize < 4 
	
	/**
	 * EncryptUtil.encryptBytes uses these codes in both directions, since the same doFinal call
	 * serves an encrypting or a decrypting cipher.
	 */
	public static final String E005_1 = "E005_1";	//IllegalBlockSizeException while Encrypting/Decrypting
	public static final String E005_2 = "E005_2";	//BadPaddingException while Encrypting/Decrypting
	
	/**
	 * E006 codes cover the orgId and service name supplied through the EAROrgIdInterface
	 * implementation. An orgId of zero is rejected with its own code.
	 */
	public static final String E006_1 = "E006_1";	//OrgId Interface Implementation Error
	public static final String E006_2 = "E006_2";	//OrgId from Interface is Zero
	public static final String E006_3 = "E006_3";	//ServiceName from Interface is NULL
	public static final String E006_4 = "E006_4";	//EAROrgIdInterface classname is NULL in DBEncryptAgent
	
	public static final String E007_1 = "E007_1";	//Exception while fetching AppAccounts
	public static final String E007_2 = "E007_2";	//Exception while generating refresh token for existing account
	public static final String E007_3 = "E007_3";	//Exception while creating new AppAccount
	public static final String E007_4 = "E007_4";	//Exception while generating refresh token after new signup
	
	/**
	 * E008 codes belong to the KMS Module. E008_5 and E010_9 both mean no key is present for a
	 * decrypt call, but they stay separate so the module and the agent can be told apart.
	 */
	public static final String E008 = "E008";		//NulL RefreshToken for KMS Module
	public static final String E008_1 = "E008_1";	//KMS Module - DEK is Corrupted
	public static final String E008_2 = "E008_2";	//KEK is not fetched Properly
	public static final String E008_3 = "E008_3";	//Problem while fetching kek from KMS
	public static final String E008_4 = "E008_4";	//Problem while inserting encrypted Key in DB
	public static final String E008_5 = "E008_5";	//Wrong Decrypt Request
	public static final String E008_6 = "E008_6";	//Redis IP is not Set
	public static final String E008_7 = "E008_7";	//KMS Module URL Not Set
	public static final String E008_8 = "E008_8";	//RefreshToken is NULL
	public static final String E008_9 = "E008_9";	//The given KeyId is invalid
	public static final String E008_10 = "E008_10";	//Delete Key can be called only by Owner
	public static final String E008_11 = "E008_11";	//Exception While Deleting DEK
	
	public static final String E009_1 = "E009_1";	//exception while fetching KEK for new Org
	public static final String E009_2 = "E009_2";	//JSONException while storing encrypted DEK for new Org
	public static final String E009_3 = "E009_3";	//exception while storing encrypted DEK for new Org
	public static final String E009_4 = "E009_4";	//Encrypted Key is not present in the old Org - can not migrate
	
	/**
	 * E010 codes belong to the KMS Agent, from loading its Master, Redis and DB interface
	 * implementations to key lookup, generation and storage.
	 */
	public static final String E010_1 = "E010_1";	//MasterInterface classname is NULL in KMS Agent
	public static final String E010_2 = "E010_2";	//KMS Master Interface Implementation Error
	public static final String E010_3 = "E010_3";	//KMS Redis Interface Implementation Error
	public static final String E010_4 = "E010_4";	//KMS DB Interface Implementation Error
	public static final String E010_5 = "E010_5";	//Key Management Exception while searching for key in DB
	public static final String E010_6 = "E010_6";	//Key Management Exception while generating new DEK
	public static final String E010_7 = "E010_7";	//Key Management Exception while encrypting DEK with master key
	public static final String E010_8 = "E010_8";	//Key Management Exception while inserting key in DB
	public static final String E010_9 = "E010_9";	//Wrong Decrypt Request
	public static final String E010_10 = "E010_10";	//KMS - DEK is Corrupted
	public static final String E010_11 = "E010_11";	//KMS Agent - Local KMS DB call callResponse is Failure
	public static final String E010_12 = "E010_12";	//KMS Agent - UnSupported Format for Long Value of KeyToken
	public static final String E010_13 = "E010_13";	//KMS Agent - UnSupported API for StandAlone KMSAgent
	
	/**
	 * The description for E011_1 expects a 256-bit key, that is 32 bytes.
	 */
	public static final String E011_1 = "E011_1";	//KMS CSK - Invalid Key Given
	public static final String E011_2 = "E011_2";	//KMS CSK - IV Not Present in Encrypted File. 

	public static final String E012_1 = "E012_1";	//KMS File Encrypt - No IVBytes Prefixed to File
	public static final String E012_2 = "E012_2";	//KMS FileEncrypt Support Only for nonCompressed file
	
	
	/**
	 * E013 codes report a value read as null from configuration.properties. Each description names
	 * the property to check.
	 */
	public static final String E013_1 = "E013_1";	//configuration.properties File Value - KMS Domain Null
	public static final String E013_2 = "E013_2";	//configuration.properties File Value - IAM Domain Null
	public static final String E013_3 = "E013_3";	//configuration.properties File Value - KMSClientId Null
	public static final String E013_4 = "E013_4";	//configuration.properties File Value - KMSClientSecret Null
	public static final String E013_5 = "E013_5";	//configuration.properties File Value - KMSFileRedisIP Null
	public static final String E013_6 = "E013_6";	//configuration.properties File Value - KMSDBRedisIP Null
	public static final String E013_7 = "E013_7";	//configuration.properties File Value - KMSRedisPort Null
	public static final String E013_8 = "E013_8";	//configuration.properties File Value - KMSCommonRefreshToken Null
	
	
	/**
	 * Runs once when the class is loaded. Static initializers run in textual order, so the map
	 * declared above exists before these puts. A constant added above without a matching put here
	 * still works as a code but gets the fallback text.
	 */
	static
	{
		errorDescriptionHash.put(E000, "Refresh Token Not Set:::KMS Refresh Token must be SET.");
		errorDescriptionHash.put(E000_1, "Access Token Not Set:::KMS Access Token must be set for Non IAM case.");
		errorDescriptionHash.put(E000_2, "KMS Domain Not Set:::KMS Domain must be set for Non IAM case.");
		errorDescriptionHash.put(E000_3, "KMS Domain is NULL:::KMS Domain from IAM is null.");
		
		errorDescriptionHash.put(E001_1, "Failure Response from Remote Server:::Remote Server call returned failure status.");
		errorDescriptionHash.put(E001_2, "Remote Server Call Failed:::HTTP call to Remote Server failed:::<HTTP_GATEWAY_TIMEOUT>");
		errorDescriptionHash.put(E001_3, "Remote Server Call Failed:::HTTP call to Remote Server failed:::<HTTP_UNAVAILABLE>");
		errorDescriptionHash.put(E001_4, "Remote Server Call Failed:::HTTP call to Remote Server failed:::Response code is not 200");
		errorDescriptionHash.put(E001_5, "Remote Server Call Failed:::HTTP call to Remote Server failed due to MalformedURLException");
		errorDescriptionHash.put(E001_6, "Remote Server Call Failed:::Remote Server is not responding:::ConnectException");
		errorDescriptionHash.put(E001_7, "Remote Server Call Failed:::ProtocolException");
		errorDescriptionHash.put(E001_8, "Remote Server Call Failed:::JSONException While constructing url params");
		errorDescriptionHash.put(E001_9, "Remote Server Call Failed:::IOException While contacting Remote Server");
		errorDescriptionHash.put(E001_10, "IOException While closing HttpHandler streams");
		errorDescriptionHash.put(E001_11, "JSONException while fetching key and iv from Response Json");
		
		errorDescriptionHash.put(E001_12, "Exception While Deleting Key");
		errorDescriptionHash.put(E001_13, "Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1)");
		errorDescriptionHash.put(E001_14, "The given keytoken is not present in KMS");
		errorDescriptionHash.put(E001_15, "The given orgId is not present in KMS");
		errorDescriptionHash.put(E001_16, "Exception While Deleting DEK");
		errorDescriptionHash.put(E001_17, "Exception While Deleting KEK");
		
		errorDescriptionHash.put(E001_18, "Exception While Archiving Key in KMS");
		errorDescriptionHash.put(E001_19, "Exception While Archiving DEK in KMS");
		errorDescriptionHash.put(E001_20, "Exception While Archiving KEK in KMS");
		
		errorDescriptionHash.put(E001_21, "The given keyToken is archived and scheduled to delete");
		errorDescriptionHash.put(E001_22, "The given orgId is archived and scheduled to delete");
		
		errorDescriptionHash.put(E001_23, "Size of the fileId List should not be greater than 1000");
		
		errorDescriptionHash.put(E001_24, "Encrypted Data validity expired");
		errorDescriptionHash.put(E001_25, "KMS:::DEK is Corrupted");
		errorDescriptionHash.put(E001_26, "Encrypted data has no expiry time prefix");
 
		errorDescriptionHash.put(E002_1, "ClientId Fetch call to KMS Server failed.");
		errorDescriptionHash.put(E002_2, "AccessToken Generation Failed");
		errorDescriptionHash.put(E002_3, "AccessToken Generation Failed:::UnknownHostException while getting host address for creating accessToken");
		errorDescriptionHash.put(E002_4, "AccessToken Generation Failed:::IAMException while creating accessToken from IAM");
		errorDescriptionHash.put(E002_5, "ClientId Fetch call to KMS Server Returned Failure Response");
		errorDescriptionHash.put(E002_6, "ClientId Fetch Failed:::JSONException while fetching ClientId from response.");
		errorDescriptionHash.put(E002_7, "ZAAID/RedisMaster Fetch call to KMS Server Returned Failure Response");
		errorDescriptionHash.put(E002_8, "ZAAID/RedisMaster Fetch Failed:::JSONException while fetching ZAAID/RedisMaster from response.");
		errorDescriptionHash.put(E002_9, "KMSInit Failed");
		
		errorDescriptionHash.put(E003_1, "Exception while generating cipher:::NoSuchAlgorithmException");
		errorDescriptionHash.put(E003_2, "Exception while generating cipher:::NoSuchPaddingException");
		errorDescriptionHash.put(E003_3, "Exception while generating cipher:::InvalidKeyException");
		errorDescriptionHash.put(E003_4, "Exception while generating cipher:::InvalidAlgorithmParameterException");
		errorDescriptionHash.put(E003_5, "Cipher is NULL");
		errorDescriptionHash.put(E003_6, "Exception while Decrypting with Offset:::ShortBufferException");
		
		errorDescriptionHash.put(E004_1, "Hashing Failed:::NoSuchAlgorithmException while calculating KeyToken Hash");
		errorDescriptionHash.put(E004_2, "Hashing Failed:::UnsupportedEncodingException while calculating KeyToken Hash");
		errorDescriptionHash.put(E004_3, "Weak BCrypt Hashing:::Hash Rounds Must Not be less than 4");
		
		errorDescriptionHash.put(E005_1, "Encryption/Decryption Failed:::IllegalBlockSizeException while Encrypting/Decrypting");
		errorDescriptionHash.put(E005_2, "Encryption/Decryption Failed:::BadPaddingException while Encrypting/Decrypting");
		
		errorDescriptionHash.put(E006_1, "Encryption/Decryption Failed:::OrgId Interface Implementation Error");
		errorDescriptionHash.put(E006_2, "Encryption/Decryption Failed:::OrgId from Interface is ZERO");
		errorDescriptionHash.put(E006_3, "Encryption/Decryption Failed:::ServiceName is NULL");
		errorDescriptionHash.put(E006_4, "DBEncryptAgent:::EAROrgIdInterface classname is NULL");
		
		errorDescriptionHash.put(E007_1, "KMS Signup:::Exception while fetching AppAccounts for given Email");
		errorDescriptionHash.put(E007_2, "KMS Signup:::Exception while generating refresh token for existing account");
		errorDescriptionHash.put(E007_3, "KMS Signup:::Exception while creating new App Account");
		errorDescriptionHash.put(E007_4, "KMS Signup:::Exception while generating refresh token after new signup");
	    
		errorDescriptionHash.put(E008, "KMS Module:::Refresh Token Not Set for KMS Module:::KMS Module Refresh Token must be SET.");
		errorDescriptionHash.put(E008_1, "KMS Module:::DEK is Corrupted");
		errorDescriptionHash.put(E008_2, "KMS Module:::KEK is not fetched properly");
		errorDescriptionHash.put(E008_3, "KMS Module:::problem while fetching KEK from KMS");
		errorDescriptionHash.put(E008_4, "KMS Module:::problem while inserting encrypted DEK in DB");
		errorDescriptionHash.put(E008_5, "KMS Module:::Wrong Decrypt Request(no key present for decrypt call)");
		errorDescriptionHash.put(E008_6, "KMS Module:::Redis IP is not Set");
		errorDescriptionHash.put(E008_7, "KMS Module:::Remote KMS Module URL Not Set");
		errorDescriptionHash.put(E008_8, "KMS Module:::RefreshToken is NULL:::Please send valid refreshToken to the API");
		errorDescriptionHash.put(E008_9, "KMS Module:::The given KeyId is not present in KMS Module");
		errorDescriptionHash.put(E008_10, "KMS Module:::Delete Key can be called only by Module Owner");
		errorDescriptionHash.put(E008_11, "KMS Module:::Exception While Deleting DEK in KMS Module");
		
		errorDescriptionHash.put(E009_1, "KMS Module Key Migration:::Exception while fetching KEK for new Org");
		errorDescriptionHash.put(E009_2, "KMS Module Key Migration:::JSONException while storing encrypted DEK for new Org");
		errorDescriptionHash.put(E009_3, "KMS Module Key Migration:::Exception while storing encrypted DEK for new Org");
		errorDescriptionHash.put(E009_4, "KMS Module Key Migration:::Encrypted DEK not present in old Org");
		
		errorDescriptionHash.put(E010_1, "KMS Agent:::MasterInterface classname is NULL");
		errorDescriptionHash.put(E010_2, "KMS Agent:::KMS Master Interface Implementation Error");
		errorDescriptionHash.put(E010_3, "KMS Agent:::KMS Redis Interface Implementation Error");
		errorDescriptionHash.put(E010_4, "KMS Agent:::KMS DB Interface Implementation Error");
		errorDescriptionHash.put(E010_5, "KMS Agent:::KeyManagement Exception Caught While searching for Key in DB");
		errorDescriptionHash.put(E010_6, "KMS Agent:::KeyManagement Exception while generating DEK");
		errorDescriptionHash.put(E010_7, "KMS Agent:::KeyManagement Exception Caught While Encrypting DEK with MasterKey");
		errorDescriptionHash.put(E010_8, "KMS Agent:::KeyManagement Exception Caught While inserting Key in DB");
		errorDescriptionHash.put(E010_9, "KMS Agent:::Wrong Decrypt Request(no key present for decrypt call)");
		errorDescriptionHash.put(E010_10, "KMS Agent:::DEK is Corrupted");
		errorDescriptionHash.put(E010_11, "KMS Agent:::Local KMS DB call returned failure status.");
		errorDescriptionHash.put(E010_12, "KMS Agent:::UnSupported Format for Long Value of KeyToken.");
		errorDescriptionHash.put(E010_13, "KMS Agent:::UnSupported API for StandAlone KMSAgent.");
		
		errorDescriptionHash.put(E011_1, "CSK:::Invalid Key Given (Check if the given key size is 256 Bits [32 Bytes])");
		errorDescriptionHash.put(E011_2, "CSK:::IV Not Present in the Encrypted File");
		
		errorDescriptionHash.put(E012_1, "FileEncryptAgent:::No IVBytes Prefixed to the given File");
		errorDescriptionHash.put(E012_2, "FileEncryptAgent:::This API is NOT supported for Compressed File");
		
		
		errorDescriptionHash.put(E013_1, "KMS Domain Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put(E013_2, "IAM Domain Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put(E013_3, "KMSClientId Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put(E013_4, "KMSClientSecret Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put(E013_5, "KMSFileRedisIp Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put(E013_6, "KMSDBRedisIp Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put(E013_7, "KMSRedisPort Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put(E013_8, "KMS Common RefreshToken Fetched from ZAC is NULL:::Check configuration.properties File"); 
	}
	
	
	/**
	 * Descriptions use ":::" to separate a summary from further detail. For example, E001_7 gives
	 * "Remote Server Call Failed:::ProtocolException".
	 */
	public static String getErrorDescription(String errorCode)
	{
		// Unknown codes fall through to a generated message. For example, "E099" gives "No
		// description Available for the specific errorCodeE099", with no space before the code.
		if(errorDescriptionHash.get(errorCode) !=  null )
		{
			return errorDescriptionHash.get(errorCode);
		}
		else
		{
			return "No description Available for the specific errorCode" +  errorCode;
		}
		
	}
	
	
	
	
}
