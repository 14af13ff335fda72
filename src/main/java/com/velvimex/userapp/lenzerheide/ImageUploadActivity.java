/*
 * Shows a photo from the library or the camera, collects a title, a description, one showroom
 * category and a style code, and uploads them as a multipart post. onCreate decodes the bitmap
 * from a content Uri or from DatabaseInstance.capturedImagePath, rotating camera shots by their
 * EXIF orientation, and then clears the shared capture fields in DatabaseInstance. The category
 * spinner is filled from DatabaseInstance.showroom with a blank first entry, so spinner positions
 * are one ahead of the JSON array indexes. On upload the form is checked, then ImageUploadTask
 * compresses the bitmap to JPEG, adds credentials from DatabaseInstance.userData and posts it. On
 * success it asks the parent TabGroupActivity to reload the showroom and go to its first tab.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;
import com.velvimex.userapp.lenzerheide.utilities.ProgressMultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadActivity extends Activity {

    private static final String TAG = "ImageUploadActivity";
    private Bitmap bitmap;
    private ImageView imageView;
    private TextView titleTextView;
    private PanningEditText titleEditText;
    private TextView descriptionTextView;
    private PanningEditText descriptionEditText;
    private Spinner selectCategorySpinner;
    private ImageButton uploadImageButton;
    private ProgressDialog progress;
    private RadioButton snowboardButton;
    private RadioButton freeskiButton;
    private RadioButton bothButton;
    private ImageButton selectCategoryButton;
    /**
     * Zero means no category is chosen; the upload button refuses to send while it stays zero, and
     * the blank spinner entry resets it to zero.
     */
    private int selectedCategoryId = 0;
    /**
     * Sent as qup_upload_snowboard_freeski; the snowboard button sets "2", freeski sets "1" and
     * both sets "3", so the default matches the both button.
     */
    private String selectedStyle = "3";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Inflates with the parent activity's context, so this activity must run inside a parent,
        // such as a tab group, for getParent() to be non-null.
        View contentView = LayoutInflater.from(getParent()).inflate(R.layout.image_upload, null);
        setContentView(contentView);

        imageView = (ImageView) findViewById(R.id.showroom_image_upload_imageview);
        titleTextView = (TextView) findViewById(R.id.showroom_image_upload_tv_title);
        titleEditText = (PanningEditText) findViewById(R.id.showroom_image_upload_et_title);
        descriptionTextView = (TextView) findViewById(R.id.showroom_image_upload_tv_description);
        descriptionEditText = (PanningEditText) findViewById(R.id.showroom_image_upload_et_description);
        selectCategorySpinner = (Spinner) findViewById(R.id.showroom_image_upload_spinner_select_category);
        uploadImageButton = (ImageButton) findViewById(R.id.showroom_image_upload_ib_upload);
        snowboardButton = (RadioButton) findViewById(R.id.showroom_image_upload_rb_snowboard);
        freeskiButton = (RadioButton) findViewById(R.id.showroom_image_upload_rb_freeski);
        bothButton = (RadioButton) findViewById(R.id.showroom_image_upload_rb_both);

        // The launching intent must carry extras holding "uri" and "isLibrary"; getExtras()
        // returns null when it has none.
        Uri imageUri = getIntent().getExtras().getParcelable("uri");
        boolean isLibrary = getIntent().getExtras().getBoolean("isLibrary");
        if (isLibrary) {
           
            try {
                // If the Uri cannot be opened, bitmap stays null, and the upload later reports the
                // image as corrupted instead of sending it.
                bitmap = decodeUri(imageUri);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ImageUploadActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            
            try {
                bitmap = bitmapFromFile();
                int angle = 0;
                // The bitmap is already decoded at this point, so an IOException while reading
                // EXIF leaves it set but unrotated.
                ExifInterface exif = new ExifInterface(DatabaseInstance.capturedImagePath);
                int orientation =
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                Log.i(TAG, "orientation: " + orientation);

                // -1 is the default returned when the tag is absent; normal and mirrored
                // orientations leave angle at 0, so no rotation is done.
                if (orientation != -1) {
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            angle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            angle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            angle = 270;
                            break;

                    }



                    // For 90 and 270 degrees the rotated copy swaps width and height, so an
                    // 816x612 decode becomes 612x816.
                    if (angle != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(angle);

                        // Rotate the bitmap
                        bitmap =
                                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(ImageUploadActivity.class.getName()).log(Level.SEVERE, null, ex);

            }
        }

        imageView.setImageBitmap(bitmap);

        // Clears the shared capture state only after decoding, because bitmapFromFile reads
        // capturedImagePath; clearing it earlier would leave nothing to decode.
        DatabaseInstance.capturedImage = null;
        DatabaseInstance.capturedImagePath = null;
        DatabaseInstance.uri = null;

        uploadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadImageButtonClicked();
            }
        });

        ArrayList<String> showroomCategories = new ArrayList<String>();



        try {
            JSONArray categories = DatabaseInstance.showroom.getJSONArray("showroom_categories");
            // The blank first entry lets position 0 mean "no category", so the category at spinner
            // position p is array index p - 1.
            showroomCategories.add("");

            for (int i = 0; i < categories.length(); i++) {

                JSONObject categoryObject = categories.getJSONObject(i);
                String categoryName = categoryObject.getString("sca_name");
                showroomCategories.add(categoryName);

            }
        } catch (JSONException ex) {
            // If parsing fails partway, the spinner still shows the blank entry and any names read
            // before the failure.
            Logger.getLogger(ImageUploadActivity.class.getName()).log(Level.SEVERE, null, ex);

        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getParent(),
                android.R.layout.simple_spinner_item,
                showroomCategories);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        selectCategorySpinner.setAdapter(spinnerArrayAdapter);

        selectCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
                try {
                    if (position == 0) {
                        selectedCategoryId = 0;
                    } else {

                        // Reads the array again at selection time, which assumes
                        // DatabaseInstance.showroom still lists categories in the order used to
                        // build the spinner; position 3 maps to index 2 and takes its sca_id.
                        JSONArray categories = DatabaseInstance.showroom.getJSONArray("showroom_categories");
                        JSONObject category = categories.getJSONObject(position - 1);

                        selectedCategoryId = category.getInt("sca_id");

                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ImageUploadActivity.class.getName()).log(Level.SEVERE, null, ex);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each radio button only overwrites selectedStyle, and the last one clicked wins when the
        // upload is sent.
        snowboardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedStyle = "2";
            }
        });

        freeskiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedStyle = "1";
            }
        });

        bothButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedStyle = "3";
            }
        });
    }

    /**
     * Returns the same alert for any id, titled "Choose Categories" with one Ok button handled by
     * DialogButtonClickHandler.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this).setTitle("Choose Categories")
                .setPositiveButton("Ok", new DialogButtonClickHandler())
                .create();
    }

    /**
     * The first decode only reads dimensions. The loop then halves both sides while each half
     * stays at least 400. For 3264x2448 it goes 1632x1224 at scale 2, then 816x612 at scale 4, and
     * stops because 306 is under 400, so inSampleSize is 4. Images whose shorter side is under 800
     * decode at scale 1.
     */
    private Bitmap bitmapFromFile() {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(DatabaseInstance.capturedImagePath, options);
        int tempWidth = options.outWidth;
        int tempHeight = options.outHeight;
        int scale = 1;
        while (true) {
            if ((tempWidth / 2 < 400) || (tempHeight / 2 < 400)) {
                break;
            }
            tempWidth /= 2;
            tempHeight /= 2;
            scale *= 2;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = scale;

        decodeOptions.inDither = true;
        decodeOptions.inPurgeable = true;

        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888, which
        // suits an opaque photo.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(DatabaseInstance.capturedImagePath, decodeOptions);

        return bitmap;
    }

    /**
     * Uses the same power-of-two scaling as bitmapFromFile, but reads the image through the
     * content resolver.
     */
    private Bitmap decodeUri(Uri selectedImage)
            throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, options);

        // The new size we want to scale to
        int REQUIRED_SIZE = 400;

        // Find the correct scale value. It should be the power of 2.
        int tempWidth = options.outWidth, tempHeight = options.outHeight;
        int scale = 1;
        while (true) {
            if (tempWidth / 2 < REQUIRED_SIZE
                    || tempHeight / 2 < REQUIRED_SIZE) {
                break;
            }
            tempWidth /= 2;
            tempHeight /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = scale;
        decodeOptions.inDither = true;
        decodeOptions.inPurgeable = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // Opens a second stream because the bounds pass has already read the first; a missing Uri
        // throws FileNotFoundException to the caller.
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, decodeOptions);
    }

    private void uploadImageButtonClicked() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard, where a field has the focus, before the toast or progress dialog
        // appears.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        JSONObject jsonPost;
        try {
            jsonPost = new JSONObject();

            String title = titleEditText.getText().toString();
            String description = descriptionEditText.getText().toString();

            // Only length is checked, so a title or description made of spaces passes; a category
            // must also be chosen.
            if ((title.length() == 0) || (description.length() == 0) || (selectedCategoryId == 0)) {

                Toast.makeText(this, "Please fill all forms and choose options!", Toast.LENGTH_LONG).show();
                return;
            }

            jsonPost.put("qup_title", title);
            jsonPost.put("qup_description", description);

            JSONArray selectedCategories = new JSONArray();
            // The single chosen category is sent as a one-element array under module_categories.
            selectedCategories.put(selectedCategoryId);
            jsonPost.put("module_categories", selectedCategories);


            jsonPost.put("qup_upload_snowboard_freeski", selectedStyle);

            if (bitmap == null) {
                Toast.makeText(ImageUploadActivity.this, "your image is corrupted", Toast.LENGTH_LONG).show();
            } else {
                // A new task is built per click because an AsyncTask instance can be executed only
                // once; its non-cancelable dialog blocks further clicks while it runs.
                new ImageUploadTask(bitmap, jsonPost).execute();
            }

        } catch (JSONException ex) {
            Logger.getLogger(ImageUploadActivity.class.getName()).log(Level.SEVERE, null, ex);

        }

    }

    class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        }
    }

    class DialogButtonClickHandler implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int clicked) {

            // Both branches dismiss, so every button closes the dialog the same way.
            switch (clicked) {
                case Dialog.BUTTON_POSITIVE:
                    dialog.dismiss();

                    break;

                case Dialog.BUTTON_NEGATIVE:
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }

    class DownloadShowroomJSON extends AsyncTask<Void, Void, JSONObject> {

        private String url;

        /**
         * A null url becomes an empty suffix, so the request then asks for the plain
         * showroom_overview action.
         */
        public DownloadShowroomJSON(String url) {
            if (url == null) {
                this.url = "";
            } else {
                this.url = url;
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Cleared before the request and set true only after a non-null response, so a failed
            // download leaves it false.
            DatabaseInstance.didParseShowroom = false;

            return JSONClient.sendHttpPost("&app_action=showroom_overview" + url);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            
            Log.i("JSON Download", "showroom complete");

            if (jsonResponse != null) {
                DatabaseInstance.showroom = jsonResponse;
                // Reset first so that a response without "user_data" leaves userData null instead
                // of keeping the previous user's data.
                DatabaseInstance.userData = null;
                try {
                    DatabaseInstance.userData = jsonResponse.getJSONObject("user_data");
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);

                }
               
                DatabaseInstance.didParseShowroom = true;
                // Tells any registered receivers, through the "showroomComplete" action, that
                // DatabaseInstance.showroom has been replaced.
                Intent intent = new Intent("showroomComplete");
                ImageUploadActivity.this.sendBroadcast(intent);

                TabGroupActivity parent = (TabGroupActivity) ImageUploadActivity.this.getParent();
                // Switch to the first tab
                parent.goToFirstOne();
            }
        }
    }

    class ImageUploadTask extends AsyncTask<Void, Integer, JSONObject> {

        /**
         * Set from the entity's content length just before sending, so the listener can turn
         * transferred byte counts into percentages.
         */
        long totalSize;
        ProgressDialog pd;
        private Bitmap bitmap;
        private JSONObject jsonPost;

        public ImageUploadTask(Bitmap bm, JSONObject json) {

            bitmap = bm;
            jsonPost = json;
        }

        @Override
        protected void onPreExecute() {

            // Uses the parent as context because this activity is nested in a parent. The
            // horizontal style shows 0 to 100, and the dialog is not cancelable so it stays until
            // onPostExecute dismisses it.
            pd = new ProgressDialog(ImageUploadActivity.this.getParent());
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("Uploading piq ...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... unused) {

            JSONObject jsonResponse;

            try {
                
                ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                    @Override
                    public void transferred(final long num) {
                        // Converts bytes sent to a percentage, so 150000 of 600000 bytes publishes
                        // 25; the float division keeps the fraction before the int cast.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                // sending the image as a byte array
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Recompresses the downsampled bitmap as JPEG at quality 75, so the uploaded file
                // is smaller than the original photo.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                byte[] data = bos.toByteArray();
                entity.addPart("qup_image", new ByteArrayBody(data, "image.jpg"));

                // Add the user credentials to the post data
                if (DatabaseInstance.userData != null) {

                    // Throws JSONException if either key is missing, which the catch below turns
                    // into a null response.
                    String userId = DatabaseInstance.userData.getString("qpu_id");
                    String sessionId = DatabaseInstance.userData.getString("qpu_validation");

                    // Credentials are added to jsonPost before it is serialized into post_json
                    // below, so this order matters; without userData the post carries no
                    // credentials.
                    jsonPost.put("qpu_user_id", userId);
                    jsonPost.put("qpu_user_validation", sessionId);
                }

                entity.addPart("returnformat", new StringBody("json"));
                entity.addPart("post_json", new StringBody(jsonPost.toString(), Charset.forName("UTF-8")));
                entity.addPart("input_data", new StringBody("json"));


                // Measured after every part is added; adding a part after this line would make the
                // published percentages wrong.
                totalSize = entity.getContentLength();


                // Sending the image data and extra params
                jsonResponse = JSONClient.sendMultipartPost("&app_action=showroom_upload", data, jsonPost, entity);

            } catch (Exception ex) {

                // Any failure while building or sending becomes a null result, which onPostExecute
                // reports as a failed upload.
                jsonResponse = null;
                Logger.getLogger(ImageUploadActivity.class.getName()).log(Level.SEVERE, null, ex);

            }

            return jsonResponse;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the value from publishProgress, so it may update the
            // dialog directly.
            pd.setProgress((int) (progress[0]));
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            pd.dismiss();

            // A null response, or one carrying an "error" key, closes the dialog and says that the
            // upload failed.
            if ((jsonResponse != null) && (!jsonResponse.has("error"))) {
                try {
                    // Throws JSONException if post_status or action_complete is missing, which the
                    // catch reports as a network error.
                    boolean actionComplete = jsonResponse.getJSONObject("post_status").getBoolean("action_complete");

                    if (actionComplete) {

                        Toast.makeText(ImageUploadActivity.this, "Image uploaded successfully!", Toast.LENGTH_LONG).show();
                        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(ImageUploadActivity.this.getParent());

                        // Drops the stored gridPosition preference after a successful upload.
                        customSharedPreference.edit().remove("gridPosition").commit();

                        TabGroupActivity parent = (TabGroupActivity) ImageUploadActivity.this.getParent();
                        // Asks the parent to download the showroom again, then switches to its
                        // first tab.
                        parent.downloadShowroomJSON();
                        // Switch to the first tab
                        parent.goToFirstOne();
                    } else {

                        // A response without an error key but with action_complete false is
                        // treated as an expired session. The in-memory userData and the stored
                        // "userData" preference are both cleared, so the next upload carries no
                        // credentials.
                        Toast.makeText(ImageUploadActivity.this, "Upload failed because your session has expired, please login!", Toast.LENGTH_LONG).show();
                        Log.i(TAG, jsonResponse.toString(2));
                        // Wipe out the userData
                        DatabaseInstance.userData = null;
                        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(ImageUploadActivity.this.getParent());
                        customSharedPreference.edit().remove("userData").commit();
                    }
                } catch (JSONException ex) {

                    Logger.getLogger(ImageUploadActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(ImageUploadActivity.this, "Upload failed because of a network error!", Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached for a null response, from any failure in doInBackground, or for a
                // response that has an "error" key.
                Toast.makeText(ImageUploadActivity.this, "Upload failed because of a server error, try again!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
