// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): answers "me" with the local
// account's profile and "me/friends" with an empty list; logout signs the account out.
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * Answers at once on the calling thread; the SDK sends the request from a background thread.
	 */
	public void request(String graphPath, RequestListener listener) {
		if (!facebook.isSessionValid()) {
			listener.onFacebookError(new FacebookError("not signed in", "OAuthException", 190), null);
			return;
		}
		try {
			JSONObject answer = new JSONObject();
			if ("me".equals(graphPath)) {
				answer.put("id", Facebook.ACCOUNT_ID);
				answer.put("name", Facebook.ACCOUNT_NAME);
				answer.put("email", Facebook.ACCOUNT_EMAIL);
			} else if ("me/friends".equals(graphPath)) {
				answer.put("data", new JSONArray());
			} else {
				listener.onFacebookError(new FacebookError("unknown path " + graphPath, "GraphMethodException", 100), null);
				return;
			}
			listener.onComplete(answer.toString(), null);
		} catch (JSONException ex) {
			listener.onFacebookError(new FacebookError(ex.getMessage()), null);
		}
	}

	public void logout(Context context, RequestListener listener) {
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		listener.onComplete("true", null);
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
