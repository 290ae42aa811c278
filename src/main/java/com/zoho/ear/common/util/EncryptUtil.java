/*
 * Wraps the Java cryptography API for key-and-IV ciphers and SHA-256 hashing. Callers first obtain
 * a cipher from getCipherInstance, then pass it with each buffer to encryptBytes. Each checked JCA
 * exception is logged and rethrown as an EARException carrying its EARErrorCodes constant.
 */
package com.zoho.ear.common.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
	
	/**
	 * Mode flags understood by getCipherInstance; they are separate from Cipher.ENCRYPT_MODE and
	 * Cipher.DECRYPT_MODE.
	 */
	public static final int ENCRYPTMODE = 1;
	
	public	static final int DECRYPTMODE = 0;
	
	final static Logger LOGGER = Logger.getLogger(EncryptUtil.class.getName());
	
	/**
	 * The algorithm string is passed straight to Cipher.getInstance, and each failure maps to one
	 * code from E003_1 to E003_4.
	 */
	public static Cipher getCipherInstance(SecretKeySpec serverKey,IvParameterSpec serverIV,int mode,String algorithm) throws EARException{
		
		Cipher cipher=null;
		
		try {
			
			cipher = Cipher.getInstance(algorithm);
			
			if(mode == ENCRYPTMODE) {
				
				cipher.init(Cipher.ENCRYPT_MODE, serverKey, serverIV);
			}
			else if ( mode == DECRYPTMODE ) {
				
				cipher.init(Cipher.DECRYPT_MODE, serverKey, serverIV);
			}
				
		} catch (NoSuchAlgorithmException e) {
			
			LOGGER.log(Level.SEVERE, "KMS:::NoSuchAlgorithmException while generating cipher:::");
			throw new EARException(e,EARErrorCodes.E003_1);
		} catch (NoSuchPaddingException e) {
			
			LOGGER.log(Level.SEVERE, "KMS:::NoSuchPaddingException while generating cipher:::");
			throw new EARException(e,EARErrorCodes.E003_2);
		} catch (InvalidKeyException e) {
			
			LOGGER.log(Level.SEVERE, "KMS:::InvalidKeyException while generating cipher:::");
			throw new EARException(e,EARErrorCodes.E003_3);
		} catch (InvalidAlgorithmParameterException e) {
			
			LOGGER.log(Level.SEVERE, "KMS:::InvalidAlgorithmParameterException while generating cipher:::");
			throw new EARException(e,EARErrorCodes.E003_4);
		}
		
		
		return cipher;
		
		
	}
	
	/**
	 * Serves decryption as well, since the cipher's own init mode decides the direction.
	 */
	public static byte[] encryptBytes(Cipher cipher, byte[] plainBytes, int bytes_read) throws EARException{
		
		byte[] cipherBytes=null;
		
		try {
			
			// Only the first bytes_read bytes are processed. For example, with a 4096-byte read
			// buffer holding 100 bytes, only those 100 are used. After doFinal the cipher resets
			// to its init state, so it can be reused.
			cipherBytes = cipher.doFinal(plainBytes, 0, bytes_read);
			
		} catch (IllegalBlockSizeException e) {
			
			LOGGER.log(Level.SEVERE, "IllegalBlockSizeException while Encrypting/Decrypting::::", e);
			throw new EARException(e,EARErrorCodes.E005_1);
		} catch (BadPaddingException e) {
			
			LOGGER.log(Level.SEVERE, "BadPaddingException while Encrypting/Decrypting::::", e);
			throw new EARException(e,EARErrorCodes.E005_2);
		}
		
		return cipherBytes;
		
	}
	

	/**
	 * A null plainText throws NullPointerException at getBytes, since it is not caught here.
	 */
	public static String getHash(String plainText) throws EARException
	{
		byte[] hashed = null;
		MessageDigest digest = null;
		
		try {
			digest = MessageDigest.getInstance("SHA-256");
			// Hashing the UTF-8 bytes gives the same digest for equal strings on any platform
			// charset.
			hashed = digest.digest(plainText.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException while calculating Hash::::", e);
			throw new EARException(e,EARErrorCodes.E004_1);
		
		} catch (UnsupportedEncodingException e) {
			
			LOGGER.log(Level.SEVERE, "UnsupportedEncodingException while calculating Hash::::", e);
			throw new EARException(e,EARErrorCodes.E004_2);
		} 
		
		return HexConverterUtil.BASE16_ENCODE(hashed);
		
	}
	
	/**
	 * Unlike the String overload, returns the raw 32-byte SHA-256 digest without hex encoding.
	 */
	public static byte[] getHash(byte[] plainBytes) throws EARException
	{
		byte[] hashed = null;
		MessageDigest digest = null;
		
		try {
			digest = MessageDigest.getInstance("SHA-256");
			hashed = digest.digest(plainBytes);
		} catch (NoSuchAlgorithmException e) {
			
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException while calculating Hash::::", e);
			throw new EARException(e,EARErrorCodes.E004_1);
		
		} 
		
		return hashed;
		
	}

}
