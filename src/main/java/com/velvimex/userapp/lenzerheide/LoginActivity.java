/*
 * Runs the sign-in screen: users log in by email and password, register through an overlay form,
 * or sign in with Facebook. Each path builds a JSON payload on the UI thread and hands it to an
 * AsyncTask. That task posts it through JSONClient with its own app_action fragment and reads
 * post_status.action_complete from the reply. A successful login stores the returned user_data in
 * the shared DatabaseInstance.userData field and in default SharedPreferences under "userData",
 * then opens UserAppTabWidget and finishes this activity. Facebook sign-in authorizes first, then
 * fetches the /me profile, merges it with the token, and only then posts.
 */
package com.velvimex.userapp.lenzerheide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.UserAppTabWidget;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Log tag; getName yields the fully qualified class name.
	 */
	private static final String TAG = LoginActivity.class.getName();
	/**
	 * Request code passed to the Play services error dialog shown by checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 123;
	private EditText loginPasswordEditText;
	private EditText loginEmailEditText;
	private Button loginRegisterButton;
	private EditText registerUsernameEditText;
	private EditText registerEmailEditText;
	private EditText registerPasswordEditText;
	private View registerView;
	private ScrollView scrollview;
	private RelativeLayout root;
	/**
	 * Set to "male" or "female" only by the register form's radio button clicks; while it is null
	 * the register OK button sends nothing.
	 */
	private String selectedGender;
	/**
	 * Default shared preferences, holding "userData" and, after a Facebook login, "access_token"
	 * and "access_expires".
	 */
	private SharedPreferences preferences;
	private ImageButton loginOKButton;
	private ImageButton registerOKButton;
	private ImageButton registerCancelButton;
	private ImageButton loginFacebookButton;
	/**
	 * Filled across two Facebook callbacks: first the token and expiry, then every key of the /me
	 * profile. It is replaced with a new object on each Facebook button press.
	 */
	private JSONObject facebookData;
	/**
	 * Spinner shown while the /me profile request runs; each of that request's callbacks dismisses
	 * it.
	 */
	private ProgressDialog progressDialog;
	private View loginView;
	private RadioButton registerMaleRadioButton;
	private RadioButton registerFemaleRadiobutton;

	@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.login_main);
		scrollview = (ScrollView) findViewById(R.id.scrollview);

		// Letting the scroll view take focus ahead of its children, also in touch mode, lets a
		// touch anywhere on it pull focus away from the text fields.
		scrollview.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollview.setFocusable(true);
		scrollview.setFocusableInTouchMode(true);
		scrollview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so scrolling and child clicks still
				// get it.
				v.requestFocusFromTouch();
				return false;
			}
		});

		root = (RelativeLayout) findViewById(R.id.root);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		loginFacebookButton = (ImageButton) findViewById(R.id.login_bt_facebook);
		loginOKButton = (ImageButton) findViewById(R.id.login_bt_ok);
		loginEmailEditText = (EditText) findViewById(R.id.login_et_email);
		loginPasswordEditText = (EditText) findViewById(R.id.login_et_password);
		loginRegisterButton = (Button) findViewById(R.id.login_bt_register);

		// All five login views must be found in the layout, or no listener is attached and only
		// the error is logged.
		if (loginOKButton != null && loginEmailEditText != null && loginPasswordEditText != null && loginRegisterButton != null && loginFacebookButton != null) {

			loginEmailEditText.clearFocus();
			loginPasswordEditText.clearFocus();

			if (null != loginFacebookButton) {
				loginFacebookButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both branches start the Facebook flow; the keyboard is hidden first only
						// when some view holds focus.
						if (getCurrentFocus() == null) {
							facebookLoginButtonClicked();
						} else {
							hideKeyBoard();
							facebookLoginButtonClicked();
						}
					}
				});
			}

			if (null != loginOKButton) {
				loginOKButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						hideKeyBoard();
						String email = loginEmailEditText.getText().toString();
						String password = loginPasswordEditText.getText().toString();
						// If the email or the password is empty, the click does nothing and no
						// request is sent.
						if (email.length() > 0 && password.length() > 0) {
							try {
								JSONObject json = new JSONObject();
								json.put("qpu_email_adress", email);
								json.put("qpu_password", password);
								json.put("setsession", true);
								new LoginTask(json).execute();
							} catch (JSONException ex) {
								Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
							}
						}
					}
				});
			}
			if (null != loginRegisterButton) {
				loginRegisterButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							hideKeyBoard();
							// Each press inflates and adds a new register overlay on top of the
							// login views.
							registerButtonClicked();
						} catch (NullPointerException npe) {
						}
					}
				});
			}

			hideKeyBoard();
		} else {
			Log.e(TAG, "could not retrieve login resources - this should not happen at all");
		}
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
	 * platform's resolution dialog; any other error finishes the activity. Both failure cases
	 * return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private void registerButtonClicked() {
		Log.i(TAG, "registerButtonClicked");
		// Inflating with a null parent means the LayoutParams below set the size: full width and
		// the height of its content.
		registerView = LayoutInflater.from(this).inflate(R.layout.register, null);
		if (null != registerView) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			root.addView(registerView, params);
			// Keeps the form drawn above the login views already in root.
			registerView.bringToFront();
			registerCancelButton = (ImageButton) registerView.findViewById(R.id.register_bt_cancel);
			registerOKButton = (ImageButton) registerView.findViewById(R.id.register_bt_ok);
			registerUsernameEditText = (EditText) registerView.findViewById(R.id.register_et_username);
			registerEmailEditText = (EditText) registerView.findViewById(R.id.register_et_email);
			registerPasswordEditText = (EditText) registerView.findViewById(R.id.register_et_password);
			registerMaleRadioButton = (RadioButton) registerView.findViewById(R.id.register_rb_gender_male);
			registerFemaleRadiobutton = (RadioButton) registerView.findViewById(R.id.register_rb_gender_female);

			// Listeners are attached only if all seven form views exist; otherwise the overlay
			// stays shown but inert.
			if (null != registerCancelButton && null != registerOKButton && null != registerUsernameEditText && null != registerEmailEditText && null != registerPasswordEditText && null != registerMaleRadioButton
					&& null != registerFemaleRadiobutton) {
				registerCancelButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// Removing the view and dropping its reference closes the overlay.
						// selectedGender is not reset, so a reopened form starts with the last
						// choice.
						root.removeView(registerView);
						registerView = null;
					}
				});
				registerOKButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						String username = registerUsernameEditText.getText().toString();
						String email = registerEmailEditText.getText().toString();
						String password = registerPasswordEditText.getText().toString();
						// all fields, including the gender, are required
						if (selectedGender != null && selectedGender.length() > 0 && username.length() > 0 && email.length() > 0 && password.length() > 0) {
							try {
								JSONObject json = new JSONObject();
								json.put("qpu_user_name", username);
								json.put("qpu_email_adress", email);
								json.put("qpu_password", password);
								// The repeat fields get the same email and password because the
								// form has no confirmation inputs.
								json.put("qpu_email_adress_repeat", email);
								json.put("qpu_password_repeat", password);
								json.put("qpu_gender", selectedGender);
								// The form stays open during and after the request; only Cancel
								// removes it.
								new RegistrationTask(json).execute();
							} catch (JSONException ex) {
								Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
							}
						}
					}
				});
				registerMaleRadioButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						selectedGender = "male";
					}
				});
				registerFemaleRadiobutton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						selectedGender = "female";
					}
				});
			} else {
				Log.i(TAG, "register view not properly loaded");
			}
		}
	}

	private void facebookLoginButtonClicked() {
		// refresh is set back to true only at the end of FacebookLoginTask.onPostExecute.
		DatabaseInstance.refresh = false;
		facebookData = new JSONObject();
		// Asks for the publish_stream and email permissions. On completion the token and expiry
		// are read back from the same shared Facebook object.
		DatabaseInstance.facebook.authorize(this, new String[] { "publish_stream", "email" }, new DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				try {
					Log.i(TAG, "Facebook: onComplete");
					facebookData.put("access_token", DatabaseInstance.facebook.getAccessToken());
					facebookData.put("expiration_date", DatabaseInstance.facebook.getAccessExpires());
					progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setTitle("Loading...");
					progressDialog.setMessage("Please wait...");
					progressDialog.show();
					AsyncFacebookRunner fbThread = new AsyncFacebookRunner(DatabaseInstance.facebook);
					fbThread.request("me", new RequestListener() {
						@Override
						public void onComplete(String response, Object state) {
							try {
								JSONObject json = new JSONObject(response);
								Iterator<String> it = json.keys();
								// Copies each profile field next to the token; a profile key named
								// access_token or expiration_date would overwrite the value put
								// there earlier.
								while (it.hasNext()) {
									String key = it.next();
									facebookData.put(key, json.get(key));
								}
								progressDialog.dismiss();
								// The task starts only after the merge, so the server gets the
								// token and the profile in one payload.
								new FacebookLoginTask(facebookData).execute();
							} catch (JSONException ex) {
								Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
							}
						}

						@Override
						public void onIOException(IOException e, Object state) {
							// Transport and Facebook request errors only dismiss the spinner; no
							// login is posted and no message is shown.
							progressDialog.dismiss();
						}

						@Override
						public void onFileNotFoundException(FileNotFoundException e, Object state) {
							progressDialog.dismiss();
						}

						@Override
						public void onMalformedURLException(MalformedURLException e, Object state) {
							progressDialog.dismiss();
						}

						@Override
						public void onFacebookError(FacebookError e, Object state) {
							Log.e(TAG, e.getErrorType());
							progressDialog.dismiss();
						}
					});
				} catch (JSONException ex) {
					Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

			@Override
			public void onFacebookError(FacebookError error) {
				// Authorization errors are only logged; cancelling the dialog does nothing.
				Log.i(TAG, error.getErrorType());
			}

			@Override
			public void onError(DialogError e) {
				Log.i(TAG, e.getMessage());
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Hides the soft keyboard for whichever view holds focus; with no focused view there is
	 * nothing to hide. HIDE_NOT_ALWAYS keeps a keyboard the user opened explicitly. Any exception
	 * is swallowed, so callers never fail here.
	 */
	private void hideKeyBoard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (null != inputManager) {
				View currentFocus = this.getCurrentFocus();
				if (null != currentFocus) {
					inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		} catch (Exception ex) {
			// just ignore it
		}
	}

	private void enableFeatures() {
	}

	/**
	 * Signs the user out locally by clearing userData in memory and in preferences; commit writes
	 * synchronously.
	 */
	private void disableFeatures() {
		DatabaseInstance.userData = null;
		preferences.edit().remove("userData").commit();
	}

	/**
	 * Forgets the Facebook token and expiry in preferences and in DatabaseInstance, then asks the
	 * SDK to log out. Every logout callback ignores its outcome.
	 */
	private void logoutFacebook() {
		preferences.edit().remove("access_token").remove("access_expires").commit();
		DatabaseInstance.userData = null;
		DatabaseInstance.fbAccessExpires = 0;
		DatabaseInstance.fbAccessToken = null;
		AsyncFacebookRunner fbThread = new AsyncFacebookRunner(DatabaseInstance.facebook);
		fbThread.logout(this.getParent(), new RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
			}

			@Override
			public void onIOException(IOException e, Object state) {
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
			}

			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}
		});
	}

	/**
	 * Posts the registration payload with app_action=register behind a spinner that can't be
	 * cancelled. On success it only shows a toast asking the user to log in; nothing is stored and
	 * the screen does not change.
	 */
	class RegistrationTask extends AsyncTask<Void, Void, JSONObject> {

		private JSONObject json;
		ProgressDialog pd;

		public RegistrationTask(JSONObject json) {
			this.json = json;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(LoginActivity.this);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle("Loading...");
			pd.setMessage("Please wait...");
			pd.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return JSONClient.sendHttpPost("&app_action=register", json);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// The spinner is dismissed before any outcome, so every branch below runs with the
			// dialog gone.
			pd.dismiss();
			if (json != null) {
				try {
					// A missing post_status or action_complete throws JSONException and leads to
					// the malformed-response toast.
					boolean actionComplete = json.getJSONObject("post_status").getBoolean("action_complete");
					if (actionComplete) {
						Toast.makeText(LoginActivity.this, "Registration successful, now please login!", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(LoginActivity.this, "Registration failed, username and/or email already taken!", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException ex) {
					Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
					Toast.makeText(LoginActivity.this, "Registration failed because of a malformed response from server, try again!", Toast.LENGTH_LONG).show();
				}
			} else {
				// A null result from JSONClient is treated as a server error.
				Toast.makeText(LoginActivity.this, "Registration failed because of a server error, try again!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Posts the merged Facebook token and profile with app_action=facebook_connect. It shows no
	 * spinner of its own, because the profile spinner was dismissed before execute.
	 */
	class FacebookLoginTask extends AsyncTask<Void, Void, JSONObject> {

		private JSONObject json;
		ProgressDialog pd;

		public FacebookLoginTask(JSONObject json) {
			this.json = json;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return JSONClient.sendHttpPost("&app_action=facebook_connect", json);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// The previous user is cleared before the reply is read, so a rejected, malformed or
			// missing reply leaves nobody signed in.
			DatabaseInstance.userData = null;
			preferences.edit().remove("userData").commit();
			disableFeatures();
			if (json != null) {
				try {
					JSONObject post_status = json.getJSONObject("post_status");
					boolean actionComplete = post_status.getBoolean("action_complete");
					if (actionComplete) {
						DatabaseInstance.userData = post_status.getJSONObject("user_data");
						Editor edit = preferences.edit();
						edit.putString("userData", DatabaseInstance.userData.toString());
						// Token and expiry are saved with userData so a later launch can reuse the
						// Facebook session.
						edit.putString("access_token", DatabaseInstance.facebook.getAccessToken());
						edit.putLong("access_expires", DatabaseInstance.facebook.getAccessExpires());
						edit.commit();
						// toString(2) pretty-prints the whole reply with two-space indent.
						Log.i(TAG, json.toString(2));
						Toast.makeText(LoginActivity.this, "Login successful, have fun!", Toast.LENGTH_LONG).show();
						startActivity(new Intent(getApplicationContext(), UserAppTabWidget.class));
						LoginActivity.this.finish();
					} else {
						// A server rejection also drops the Facebook session, so the next try
						// authorizes again.
						logoutFacebook();
						Toast.makeText(LoginActivity.this, "Login failed, please check your input!", Toast.LENGTH_LONG).show();
						Log.i(TAG, post_status.toString(2));
					}
				} catch (JSONException ex) {
					Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
					Toast.makeText(LoginActivity.this, "Login failed because of a malformed response from server!", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(LoginActivity.this, "Login failed because of a server error, try again", Toast.LENGTH_LONG).show();
			}
			// Reached after every outcome handled above, so refresh is restored even on errors.
			DatabaseInstance.refresh = true;
		}
	}

	/**
	 * Posts the email and password with app_action=login behind a spinner that can't be cancelled,
	 * and on success moves to the tab screen.
	 */
	class LoginTask extends AsyncTask<Void, Void, JSONObject> {

		private JSONObject json;
		ProgressDialog pd;

		public LoginTask(JSONObject json) {
			this.json = json;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(LoginActivity.this);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle("Loading...");
			pd.setMessage("Please wait...");
			pd.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return JSONClient.sendHttpPost("&app_action=login", json);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			pd.dismiss();
			// Clearing the stored user before parsing means any failure below leaves the app
			// signed out.
			DatabaseInstance.userData = null;
			preferences.edit().remove("userData").commit();
			disableFeatures();
			if (json != null) {
				try {
					JSONObject post_status = json.getJSONObject("post_status");
					boolean actionComplete = post_status.getBoolean("action_complete");
					if (actionComplete) {
						DatabaseInstance.userData = post_status.getJSONObject("user_data");
						Editor edit = preferences.edit();
						edit.putString("userData", DatabaseInstance.userData.toString());
						edit.commit();
						// Hidden again in case a field regained focus while the request was
						// running.
						hideKeyBoard();
						Toast.makeText(LoginActivity.this, "Login successful, have fun!", Toast.LENGTH_LONG).show();
						startActivity(new Intent(getApplicationContext(), UserAppTabWidget.class));
						// Finishing removes the login screen, so Back from the tab screen does not
						// return to it.
						LoginActivity.this.finish();
					} else {
						Toast.makeText(LoginActivity.this, "Login failed, please check your input!", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException ex) {
					Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
					Toast.makeText(LoginActivity.this, "Login failed because of a malformed response from server!", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(LoginActivity.this, "Login failed because of a server error, try again", Toast.LENGTH_LONG).show();
			}
		}
	}
}
