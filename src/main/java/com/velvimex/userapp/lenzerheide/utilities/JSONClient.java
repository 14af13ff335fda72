/*
 * Talks to the park server over HTTP with Apache HttpClient, exchanging JSON objects and
 * downloading images. The three POST methods build a JSON body holding an MD5 handshake and, when
 * DatabaseInstance.userData is set, the user's id and validation, send it, and parse the reply
 * through convertStreamToString into a JSONObject. sendHttpGet and sendMultipartPost parse replies
 * the same way, while the two downloadBitmapFromUrl overloads decode image bytes into RGB_565
 * bitmaps. Each call builds its own DefaultHttpClient, so only DatabaseInstance's static fields
 * are shared between calls.
 */
package com.velvimex.userapp.lenzerheide.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the connection between the client and the server by
 * 	using JSONObject sending Requests from the client via HTTP / HTTP POST
 * 	Using JSONObjects for data exchange
 * 
 */
public class JSONClient {

	/**
	 * Sent both as the park_id query parameter and, in POST bodies, as a body field.
	 */
	private static final int PARK_ID = 18;
	// The server's address comes from the system property "park.server" where one is set.
	private static final String SERVER = System.getProperty("park.server", "http://pv.parkhost.example");
	/**
	 * Callers' suffixes are appended verbatim after park_id=18, so they need a leading "&": a
	 * suffix "x=1" would yield "park_id=18x=1".
	 */
	private static final String BASE_URL = SERVER + "/ajax.php?ajax_action=userapp&park_id=" + PARK_ID;
	private static final String REGISTER_URL = SERVER + "/ajax.php?&ajax_action=register_handy";
	private static final String TAG = "JSONClient";


	/**
	 * Sends a body carrying only the handshake and user fields to BASE_URL plus the suffix.
	 * Returns the parsed reply, or null when the reply has no entity or a digest, JSON or I/O
	 * exception occurs; an empty body reads as "", which JSONObject rejects, so that also ends in
	 * null.
	 */
	public static JSONObject sendHttpPost(String url) {

		try {

			DefaultHttpClient httpClient = new DefaultHttpClient();

			String postURL = BASE_URL;
			postURL = postURL + url;

			Log.i(TAG, postURL);

			HttpPost postRequest = new HttpPost(postURL);

			JSONObject jsonPost = new JSONObject();

			// Create MD5 Handshake
			String handshake = "<HANDSHAKE_SECRET>";
			byte[] bytesOfMessage = handshake.getBytes("UTF-8");

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(bytesOfMessage);

			byte[] theMD5digest = md.digest();
			// Signum 1 keeps the 128-bit digest positive; toString(16) drops leading zero digits,
			// so a digest whose first byte is 0x0a gives 31 characters and the loop prepends one
			// "0" to restore 32.
			BigInteger bigInt = new BigInteger(1, theMD5digest);
			String md5Handshake = bigInt.toString(16);
			while (md5Handshake.length() < 32) {
				md5Handshake = "0" + md5Handshake;
			}
            
			jsonPost.put("handshake", md5Handshake);
			
			// Add the current user to the Server request (so that the server
			// knows who is requesting)
			if(DatabaseInstance.userData != null){
				String qpk_user_id = DatabaseInstance.userData.getString("qpu_id");
				String qpk_user_validation = DatabaseInstance.userData.getString("qpu_validation");
				jsonPost.put("qpu_user_id", qpk_user_id);
				jsonPost.put("qpu_user_validation", qpk_user_validation);
				jsonPost.put("qrh_velvimex_parks", PARK_ID);
				jsonPost.put("app_type", "android");
				jsonPost.put("qrh_handy_id", DatabaseInstance.deviceId);
				jsonPost.put("qrh_android_registration_id", DatabaseInstance.registrationId);
			}
			
			StringEntity se = new StringEntity(jsonPost.toString(), "UTF-8");
			se.setContentEncoding("UTF-8");
			se.setContentType("application/json");

			postRequest.setEntity(se);
			postRequest.addHeader("Content-Type",
					"application/x-www-form-urlencoded");

			long before = System.currentTimeMillis();
			// execute blocks the calling thread until the reply arrives, and Android disallows
			// network calls on the main thread, so callers run these methods in the background.
			HttpResponse response = httpClient.execute(postRequest);
			long after = System.currentTimeMillis();
			Log.i(TAG, "HTTPResponse received in [" + (after - before)
					+ " ms ]");
			HttpEntity responseEntity = response.getEntity();

			String resultString = "";
			if (responseEntity != null) {
				InputStream is = responseEntity.getContent();

				response.getFirstHeader("Content-Encoding");

				resultString = convertStreamToString(is);

				is.close();
				// The reply must be a JSON object; a top-level array or plain text throws
				// JSONException, caught below, so null is returned.
				return new JSONObject(resultString);
			}

		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
        } 
		catch (JSONException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IOException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		return null;

	}

	/**
	 * Works like the one-argument form but adds the handshake and user fields to the caller's
	 * jsonPost, which is changed in place and keeps them after the call; a null jsonPost throws
	 * NullPointerException, which is not caught.
	 */
	public static JSONObject sendHttpPost(String url, JSONObject jsonPost) {

		try {

			DefaultHttpClient httpClient = new DefaultHttpClient();

			String postURL = BASE_URL;
			postURL = postURL + url;

			Log.i(TAG, postURL);

			HttpPost postRequest = new HttpPost(postURL);

			// Create MD5 Handshake
			String handshake = "<HANDSHAKE_SECRET>";
			byte[] bytesOfMessage = handshake.getBytes("UTF-8");

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(bytesOfMessage);

			byte[] theMD5digest = md.digest();
			BigInteger bigInt = new BigInteger(1, theMD5digest);
			String md5Handshake = bigInt.toString(16);
			while (md5Handshake.length() < 32) {
				md5Handshake = "0" + md5Handshake;
			}
            
			jsonPost.put("handshake", md5Handshake);
			
			// Add the current user to the Server request (so that the server
			// knows who is requesting)
			if(DatabaseInstance.userData != null){
				String qpk_user_id = DatabaseInstance.userData.getString("qpu_id");
				String qpk_user_validation = DatabaseInstance.userData.getString("qpu_validation");
				jsonPost.put("qpu_user_id", qpk_user_id);
				jsonPost.put("qpu_user_validation", qpk_user_validation);
				jsonPost.put("qrh_velvimex_parks", PARK_ID);
				jsonPost.put("app_type", "android");
				jsonPost.put("qrh_handy_id", DatabaseInstance.deviceId);
				jsonPost.put("qrh_android_registration_id", DatabaseInstance.registrationId);
			}
			
			StringEntity se = new StringEntity(jsonPost.toString(), "UTF-8");
			se.setContentEncoding("UTF-8");
			se.setContentType("application/json");

			postRequest.setEntity(se);
			postRequest.addHeader("Content-Type",
					"application/x-www-form-urlencoded");

			
			long before = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(postRequest);
			long after = System.currentTimeMillis();
			Log.i(TAG, "HTTPResponse received in [" + (after - before)
					+ " ms ]");
			HttpEntity responseEntity = response.getEntity();

			String resultString = "";
			if (responseEntity != null) {
				InputStream is = responseEntity.getContent();

				response.getFirstHeader("Content-Encoding");

				resultString = convertStreamToString(is);

				is.close();
				return new JSONObject(resultString);
			}

		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
        } 
		catch (JSONException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IOException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		return null;

	}
	
	/**
	 * This method is used to contact the registration php (usually used if a user-provided info is modified)
	 * @param jsonPost
	 * @return
	 */
	public static JSONObject sendHttpRegistrationPost(JSONObject jsonPost) {

		try {

			DefaultHttpClient httpClient = new DefaultHttpClient();

			// REGISTER_URL carries no park_id parameter; here the park field and app type are
			// added to the body even without a user, and the device and registration ids are never
			// sent.
			String postURL = REGISTER_URL;

			HttpPost postRequest = new HttpPost(postURL);


			// Create MD5 Handshake
			String handshake = "<HANDSHAKE_SECRET>";
			byte[] bytesOfMessage = handshake.getBytes("UTF-8");

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(bytesOfMessage);

			byte[] theMD5digest = md.digest();
			BigInteger bigInt = new BigInteger(1, theMD5digest);
			String md5Handshake = bigInt.toString(16);
			while (md5Handshake.length() < 32) {
				md5Handshake = "0" + md5Handshake;
			}
            
			jsonPost.put("handshake", md5Handshake);
			
			// Add the current user to the Server request (so that the server
			// knows who is requesting)
			if(DatabaseInstance.userData != null){
				String qpk_user_id = DatabaseInstance.userData.getString("qpu_id");
				String qpk_user_validation = DatabaseInstance.userData.getString("qpu_validation");
				jsonPost.put("qpu_user_id", qpk_user_id);
				jsonPost.put("qpu_user_validation", qpk_user_validation);
			}
			
			jsonPost.put("qrh_velvimex_parks", PARK_ID);
			jsonPost.put("app_type", "android");
			
			StringEntity se = new StringEntity(jsonPost.toString(), "UTF-8");
			se.setContentEncoding("UTF-8");
			se.setContentType("application/json");

			postRequest.setEntity(se);
			postRequest.addHeader("Content-Type",
					"application/x-www-form-urlencoded");

			long before = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(postRequest);
			long after = System.currentTimeMillis();
			Log.i(TAG, "HTTPResponse received in [" + (after - before)
					+ " ms ]");
			HttpEntity responseEntity = response.getEntity();

			String resultString = "";
			if (responseEntity != null) {
				InputStream is = responseEntity.getContent();

				response.getFirstHeader("Content-Encoding");

				resultString = convertStreamToString(is);

				is.close();
				return new JSONObject(resultString);
			}

		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
        } 
		catch (JSONException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IOException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		return null;

	}
    
    /**
     * GET on BASE_URL plus the suffix; returns the parsed reply after logging it in full, or null
     * on a missing entity, an unparseable body or an I/O failure.
     */
    public static JSONObject sendHttpGet(String URL){
        
        try{

            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            String getURL = BASE_URL;
			getURL = getURL + URL;
			
            HttpGet httpGet = new HttpGet(getURL);

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity responseEntity = response.getEntity();

            String resultString = "";

                if (responseEntity != null) {

                    InputStream is = responseEntity.getContent();
                    response.getFirstHeader("Content-Encoding");

                    resultString = convertStreamToString(is);
                    is.close();
					// Strip the U+2028 line separator before parsing the response
					resultString = resultString.replace("\u2028", "");
                    JSONObject data = new JSONObject(resultString);
                    Log.i(TAG, "<jsonobject>\n"+data.toString()+"\n</jsonobject>");
                    return data;

                }

            }

        catch (JSONException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IOException ex) {
			Logger.getLogger(JSONClient.class.getName()).log(Level.SEVERE,
					null, ex);
		}

        return null;
    }
    
   /**
    * Sends the given entity as the whole request body, so its progress listener sees each byte
    * written. This method catches nothing: I/O and JSON failures propagate to the caller, and null
    * comes back only when the reply has no entity.
    */
   public static JSONObject sendMultipartPost(String URL, byte[] data,
			JSONObject json, ProgressMultipartEntity entity) throws Exception {
		
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpContext localContext = new BasicHttpContext();
	    HttpPost request = new HttpPost(BASE_URL + URL);
	    
	    request.setEntity(entity);
	    HttpResponse response = httpClient.execute(request, localContext);
	    HttpEntity responseEntity = response.getEntity();
	    
    	String responseText="";
        if (responseEntity!=null){
        	InputStream is = responseEntity.getContent();
            responseText = convertStreamToString(is);
            Log.i(TAG, responseText);
            is.close();
            JSONObject jsonRet = new JSONObject(responseText);
            Log.i(TAG, "<multipart json>\n" +
            		jsonRet.toString(2) + 
            		"\n</multipart json>");
            return jsonRet;
        }

        return null;
 
	}
    

   
	/**
	 * Prefixes url with DatabaseInstance.BASE_IMAGE_URL and returns null without a request when
	 * that is null. The whole body is buffered before decoding; a sampleSize of 2 turns a
	 * 1600x1200 image into 800x600, which at RGB_565's 2 bytes per pixel takes 960,000 bytes. An
	 * I/O failure or OutOfMemoryError aborts the request and yields null, and bytes BitmapFactory
	 * cannot decode also give null.
	 */
	public static Bitmap downloadBitmapFromUrl(String url, int sampleSize) {

			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			Bitmap resultBitmap = null;
			
			if(DatabaseInstance.BASE_IMAGE_URL != null){
				String imageURL = DatabaseInstance.BASE_IMAGE_URL;
				imageURL = imageURL + url;
				InputStream inputStream = null;
			
				HttpGet getRequest = new HttpGet(imageURL);
				HttpResponse response;
				try {
					response = httpClient.execute(getRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					if (bufHttpEntity != null) {
						inputStream = bufHttpEntity.getContent();
						
						BitmapFactory.Options options = new BitmapFactory.Options();
					    options.inPurgeable = true;
					    options.inInputShareable = true;
					    // 0 means unset and maps to 1, full size; BitmapFactory rounds other
					    // values down to a power of two.
					    options.inSampleSize = sampleSize == 0 ? 1 : sampleSize;
					    options.inDither = true;
					    options.inPreferredConfig = Bitmap.Config.RGB_565;
					    resultBitmap = BitmapFactory.decodeStream(inputStream, null, options);
					    inputStream.close();
					    bufHttpEntity.consumeContent();
					}
				} catch (IOException ex) {
					Logger.getLogger(JSONClient.class.getName())
							.log(Level.SEVERE, null, ex);
					getRequest.abort();
					resultBitmap = null;
				} catch(OutOfMemoryError err){
					Logger.getLogger(JSONClient.class.getName())
					.log(Level.SEVERE, null, err);
					getRequest.abort();
				}
			} else{
				Log.i(TAG, "baseimageurl null for url: " + url);
			}
			return resultBitmap;
		}

	

  
	/**
	 * Decodes at full size against the given base URL. After a null baseUrl, an exception or an
	 * OutOfMemoryError, control reaches the same log line and null is returned.
	 */
	public static Bitmap downloadBitmapFromUrl(String url, String baseUrl) {

			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			if(baseUrl != null){
				String imageURL = baseUrl;
				imageURL = imageURL + url;
				InputStream inputStream = null;
			
				HttpGet getRequest = new HttpGet(imageURL);
				HttpResponse response;
				try {
					response = httpClient.execute(getRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					if (bufHttpEntity != null) {
						inputStream = bufHttpEntity.getContent();

						BitmapFactory.Options options = new BitmapFactory.Options();
					    options.inPurgeable = true;
					    options.inInputShareable = true;
					    options.inSampleSize = 1;
					    options.inDither = true;
					    options.inPreferredConfig = Bitmap.Config.RGB_565;
					    Bitmap resultBitmap = BitmapFactory.decodeStream(inputStream, null, options);
					    
					    inputStream.close();
					    bufHttpEntity.consumeContent();
					    return resultBitmap;
					}
					return null;
				} catch (Exception ex) {
					Logger.getLogger(JSONClient.class.getName())
							.log(Level.SEVERE, null, ex);
					getRequest.abort();
				} catch(OutOfMemoryError err){
					Logger.getLogger(JSONClient.class.getName())
					.log(Level.SEVERE, null, err);
			getRequest.abort();
				}
			}
			Log.i(TAG, "baseimageurl null for " +
					"url: " + url);
			return null;
		}


	/**
	 * Reads the stream as UTF-8 line by line and ends each line with "\n", so CRLF becomes LF and
	 * a final newline is added: "a\r\nb" gives "a\nb\n", and an empty stream gives "". An
	 * IOException returns what was read so far. The stream is closed here, so the callers' own
	 * close() is a second one.
	 */
	private static String convertStreamToString(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    inputStream, "utf-8"));
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	  try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

		return sb.toString();
	}

}
