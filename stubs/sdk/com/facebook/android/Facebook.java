// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): authorize signs the one
// local account of this device in at once, without any dialog or network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	/** The one local account that this stand-in signs in. */
	static final String ACCOUNT_ID = "100000000000001";
	static final String ACCOUNT_NAME = "Local Rider";
	static final String ACCOUNT_EMAIL = "local.rider@example.com";
	static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Calls onComplete with an empty Bundle; the SDK's login passes the token and its expiry in
	 * it.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		listener.onComplete(new Bundle());
	}

	/**
	 * Empty here; the SDK finishes a single-sign-on login from this result.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener) {
		if (isSessionValid()) {
			accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
			return true;
		}
		return false;
	}

	boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
