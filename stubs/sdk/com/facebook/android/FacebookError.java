// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): an error of a request.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private final String errorType;
	private final int errorCode;

	public FacebookError(String message) {
		this(message, null, 0);
	}

	public FacebookError(String message, String errorType, int errorCode) {
		super(message);
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
