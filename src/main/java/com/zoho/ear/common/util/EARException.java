package com.zoho.ear.common.util;

/**
 * The one checked exception of the library. Its message is the error code followed by the
 * description EARErrorCodes gives for it, e.g. "E010_9:::KMS Agent:::Wrong Decrypt Request(...)".
 */
public class EARException extends Exception {

	private static final long serialVersionUID = 1L;

	public EARException(String errorCode) {
		super(errorCode + ":::" + EARErrorCodes.getErrorDescription(errorCode));
	}

	public EARException(Throwable cause, String errorCode) {
		super(errorCode + ":::" + EARErrorCodes.getErrorDescription(errorCode), cause);
	}
}
