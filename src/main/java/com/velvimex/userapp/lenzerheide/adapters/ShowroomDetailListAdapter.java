/*
 * Backs the list screen for one showroom upload. Row 0 is a toolbar with delete, camera, login and
 * logout buttons, and row 1 shows the upload's image, caption, author, date, votes, follow, share
 * and comment input. Each later row shows one comment. The list passed in holds the upload's JSON
 * first and its comments after it, so row n, for n of 2 or more, reads items[n-1]. Buttons either
 * add overlays (login, register, choose picture) to the host RelativeLayout, or start background
 * posts through JSONClient whose replies update the bound views and the shared upload JSON. Login
 * state lives in the static DatabaseInstance.userData, mirrored under the "userData" preference,
 * and enableFeatures and disableFeatures switch the controls to match it.
 */
package com.velvimex.userapp.lenzerheide.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvimex.userapp.lenzerheide.PanningEditText;
import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.ShowroomActivity;
import com.velvimex.userapp.lenzerheide.ShowroomDetailActivity;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The button and layout fields further down point at the views last bound by getView for rows 0
 * and 1. Click handlers, background tasks and enableFeatures or disableFeatures therefore act on
 * whichever of those rows was bound most recently.
 */
public class ShowroomDetailListAdapter extends BaseAdapter {

    private static final String TAG = "ShowroomDetailListAdapter";
    /**
     * Must be a ShowroomDetailActivity whose parent is a TabGroupActivity, because later casts
     * assume both. Dialogs, the Facebook dialog and the picture choosers are started through
     * getParent().
     */
    private Activity activity;
    /**
     * Index 0 is the upload's JSON and each later entry is one comment. The raw List passed to the
     * constructor is stored as a list of JSONObject without any check.
     */
    private List<JSONObject> items;
    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;
    /**
     * Draft of the comment box. It is saved when the box loses focus and written back each time
     * row 1 is bound, so typed text survives the row's view being rebuilt.
     */
    private String commentTextToSend;

    /**
     * The list must hold at least the upload JSON, since an empty list makes items.get(0) throw
     * IndexOutOfBoundsException. The layout is the RelativeLayout that every overlay is added to
     * and removed from.
     */
    public ShowroomDetailListAdapter(Activity parentActivity, List items, RelativeLayout layout) {

        this.activity = parentActivity;
        this.items = items;

        // uploadInfo is the very object stored at items[0], so later puts on it also change what
        // the list holds.
        this.uploadInfo = (JSONObject) items.get(0);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainLayout = layout;
        // Default preferences hold the saved login JSON under "userData" and, after a Facebook
        // login, the access token and its expiry.
        preferences = PreferenceManager.getDefaultSharedPreferences(parentActivity);
    }

    /**
     * Returns one row more than items, because the toolbar row has no entry of its own and
     * items[0] fills row 1. With three items (the upload and two comments) this returns 4: rows 0
     * and 1, then rows 2 and 3 for items[1] and items[2].
     */
    public int getCount() {
        return items.size() + 1;
    }

    /**
     * Takes an items index, not a row index. getView passes position - 1 for comment rows.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Three layouts are used: the toolbar, the content row and the comment row.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        // Giving each row its layout type makes the ListView hand back only a convertView of that
        // same layout, which is why getView can reuse it without checking its kind. Rows 0 and 1
        // get types 0 and 1, and every comment row shares type 2.
        int result = 0;

        if (position == 0) {
            result = 0;
        } else if (position == 1) {
            result = 1;
        } else {
            result = 2;
        }

        return result;
    }

    /**
     * First inflates or reuses the view for the row's type, then binds it. Binding rows 0 and 1
     * also reassigns the adapter's button fields, so after each bind they refer to the views now
     * on screen.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View view;

        if (position == 0) {
            if (convertView == null) {
                view = inflater.inflate(R.layout.showroom_detail_top, parent, false);
            } else {
                view = convertView;
            }
        } else if (position == 1) {
            if (convertView == null) {
                view = inflater.inflate(R.layout.showroom_detail_content, parent, false);
            } else {
                view = convertView;
            }
        } else {

            if (convertView == null) {
                view = inflater.inflate(R.layout.comments_list_item, parent, false);

                // Only comment rows keep a holder in the view tag, which spares findViewById calls
                // each time a recycled comment view is bound to another comment.
                CommentCellHolder holder = new CommentCellHolder();
                holder.ivUserImage = (ImageView) view.findViewById(R.id.showroom_comments_iv_imageview);
                holder.tvCommentText = (TextView) view.findViewById(R.id.showroom_comments_tv_comment);
                holder.btUserName = (Button) view.findViewById(R.id.showroom_comments_bt_username);
                // The listener is created once per inflated view, so it cannot capture a position.
                // It reads the row from the button's tag, which each bind below sets.
                holder.btUserName.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The button's tag is the row it is bound to now. Row 2 maps to items[1],
                        // so subtracting one turns the row position into an items index.
                        commentUsernameButtonClicked((Integer) v.getTag() - 1);
                    }
                });
                view.setTag(holder);
            } else {
                view = convertView;
            }
        }

        if (position == 0) {
            // The toolbar views are looked up again on every bind, because a new or recycled view
            // may hold other instances than the fields held before.
            deleteButton = (Button) view.findViewById(R.id.showroom_detail_bt_delete);
            cameraButton = (ImageButton) view.findViewById(R.id.showroom_detail_bt_camera);
            loginButton = (ImageButton) view.findViewById(R.id.showroom_detail_bt_login);
            logoutButton = (ImageButton) view.findViewById(R.id.showroom_detail_bt_logout);

            deleteButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    deleteButtonClicked();
                }
            });
            cameraButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    cameraButtonClicked();
                }
            });
            loginButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    loginButtonClicked();
                }
            });
            logoutButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    logoutButtonClicked();
                }
            });

            // The delete button is shown only to a logged-in user, and only when the server sets
            // "show_delete_button" to true. A missing flag hides it.
            if (DatabaseInstance.userData != null) {
                loginButton.setVisibility(View.INVISIBLE);
                logoutButton.setVisibility(View.VISIBLE);
                try {
                    boolean deleteButtonState = uploadInfo.getBoolean("show_delete_button");
                    if (deleteButtonState == true) {
                        deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                    deleteButton.setVisibility(View.INVISIBLE);
                }
            } else {
                loginButton.setVisibility(View.VISIBLE);
                logoutButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
            }

        } else if (position == 1) {

            // set image           
            imageButton = (ImageButton) view.findViewById(R.id.showroom_detail_ib_image);

            try {
                String imageUrlString = uploadInfo.getString("showroom_path_thumb");
                // Each bind starts a fresh download of the thumbnail through BitmapDownloader.
                // Unlike the comment avatars below, this image is not looked up in any cache
                // first.
                new BitmapDownloader(imageUrlString, imageButton).execute();
            } catch (JSONException ex) {
                Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
            }

            imageButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    imageButtonClicked();
                }
            });

            //set caption
            final TextView captionTextView = (TextView) view.findViewById(R.id.showroom_detail_tv_caption);
            // The text views are null-checked so a layout without them is tolerated. A missing
            // JSON key is logged and leaves the view's text as it was.
            if (captionTextView != null) {

                try {
                    String caption = uploadInfo.getString("qup_title");
                    captionTextView.setText(caption);
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            //set author
            final TextView authorTextView = (TextView) view.findViewById(R.id.showroom_detail_tv_author);
            if (authorTextView != null) {

                try {
                    // The author name comes from the nested user_data object, not from the top
                    // level of the upload JSON, and is shown after "by ".
                    JSONObject userData = uploadInfo.getJSONObject("user_data");
                    String author = userData.getString("qpu_user_name");
                    authorTextView.setText("by " + author);
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            //set datetime
            final TextView dateTimeTextView = (TextView) view.findViewById(R.id.showroom_detail_tv_datetime);
            if (dateTimeTextView != null) {

                try {
                    String dateTime = uploadInfo.getString("qup_upload_date");
                    // Parses a value in yyyy-MM-dd HH:mm:ss form and shows only day, month and
                    // year as dd.MM.yyyy after "on ". A value in any other form raises
                    // ParseException and leaves the field unchanged.
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
                    dateTime = new SimpleDateFormat("dd.MM.yyyy").format(date);
                    dateTimeTextView.setText("on " + dateTime);

                } catch (ParseException ex) {
                    Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            //set thumbs up
            thumbUpButton = (Button) view.findViewById(R.id.showroom_detail_social_bt_thumbup);
            thumbUpButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    thumbUpButtonClicked();
                }
            });
            try {
                // The vote counts are shown as the buttons' own text. A missing up-count shows 0.
                String thumbUpCount = uploadInfo.getString("qup_module_thumbs_up");
                thumbUpButton.setText(thumbUpCount);
            } catch (JSONException ex) {
                Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                thumbUpButton.setText("0");
            }

            //set thumbs down
            thumbDownButton = (Button) view.findViewById(R.id.showroom_detail_social_bt_thumbdown);
            thumbDownButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    thumbDownButtonClicked();
                }
            });
            try {
                String thumbDownCount = uploadInfo.getString("qup_module_thumbs_down");
                thumbDownButton.setText(thumbDownCount);
            } catch (JSONException ex) {
                Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
            }

            //set follow
            followButton = (Button) view.findViewById(R.id.showroom_detail_social_bt_follow);
            followButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    followButtonClicked();
                }
            });

            // share
            shareButton = (Button) view.findViewById(R.id.showroom_detail_social_bt_share);
            shareButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    shareButtonClicked();
                }
            });

            // set comments
            commentTextView = (TextView) view.findViewById(R.id.showroom_detail_tv_comments);

            // set comment part
            etComment = (PanningEditText) view.findViewById(R.id.showroom_detail_et_comment);
            // Restores the draft kept in commentTextToSend, because this EditText may be a new
            // instance after the row was rebuilt.
            etComment.setText(commentTextToSend);
            // When focus leaves the box, its text is copied into commentTextToSend so the next
            // bind can restore it.
            etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        PanningEditText commentEditText = (PanningEditText) v;
                        commentTextToSend = commentEditText.getText().toString();
                        commentEditText.clearFocus();
                    }
                }
            });
            // The keyboard's Done action drops focus, which fires the focus listener above and
            // saves the draft, then hides the keyboard. Returning false for other actions leaves
            // them to the default handling.
            etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    boolean result;

                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        etComment.clearFocus();
                        hideKeyBoard();

                        result = true;
                    } else {
                        result = false;
                    }

                    return result;
                }
            });
            sendCommentButton = (Button) view.findViewById(R.id.showroom_detail_bt_sendcomment);
            sendCommentButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendCommentButtonClicked();
                }
            });
            // The comment input and the login/register prompt take turns: enableFeatures shows the
            // input and hides the prompt, and disableFeatures does the reverse.
            commentInputLayout = (RelativeLayout) view.findViewById(R.id.showroom_detail_comment_input_layout);
            loginRegisterPromptLayout = (LinearLayout) view.findViewById(R.id.showroom_detail_prompt_layout);
            promptLoginButton = (Button) view.findViewById(R.id.showroom_detail_prompt_bt_login);
            promptLoginButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    loginButtonClicked();
                }
            });
            promptRegisterButton = (Button) view.findViewById(R.id.showroom_detail_prompt_bt_register);
            promptRegisterButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    registerButtonClicked();
                }
            });

            // This call comes last because the fields it touches were set for this bind just
            // above. In the logged-out branch, disableFeatures also removes the "userData"
            // preference again.
            if (DatabaseInstance.userData == null) {
                this.disableFeatures();
            } else {
                this.enableFeatures();
            }

        } else {

            // Row 2 maps to items[1], the first comment.
            JSONObject comment = (JSONObject) getItem(position - 1);
            CommentCellHolder holder = (CommentCellHolder) view.getTag();
            // The tag is set on every bind, so a recycled view's name button reports the row it
            // shows now.
            holder.btUserName.setTag(position);

            if (holder.ivUserImage != null || holder.btUserName != null || holder.tvCommentText != null) {

                String imageUrlString;
                // Each of the three fields is set only when its key is present in the comment
                // JSON.
                if (comment.has("qpu_profile_pic_small_path")) {

                    try {
                        imageUrlString = comment.getString("qpu_profile_pic_small_path");
                        // Avatars are looked up in the shared cache by their URL first. On a miss,
                        // AsyncBitmapTask loads the image into this ImageView with the extra
                        // arguments as given.
                        Bitmap bm = DatabaseInstance.showroomCommentImageCache.get(imageUrlString);
                        if (bm != null) {
                            holder.ivUserImage.setImageBitmap(bm);
                        } else {
                            new AsyncBitmapTask(holder.ivUserImage).execute(imageUrlString, "5", "2", "");
                        }
                    } catch (JSONException ex) {
                        Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                if (comment.has("mco_text_clean")) {

                    try {
                        String commentText = comment.getString("mco_text_clean");
                        holder.tvCommentText.setText(commentText);

                    } catch (JSONException ex) {
                        Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                if (comment.has("qpu_user_name")) {

                    try {
                        String username = comment.getString("qpu_user_name");
                        holder.btUserName.setText(username);
                        // OR-ing the underline flag keeps the other paint flags, and repeating it
                        // on a recycled view changes nothing.
                        holder.btUserName.setPaintFlags(holder.btUserName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    } catch (JSONException ex) {
                        Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            view.setTag(holder);
        }
        return view;
    }

    /**
     * Asks for confirmation in a dialog built on the parent activity. Only the Delete choice posts
     * showroom_delete with this upload's qup_id. On success, SocialAsyncTask shows a toast and
     * sends the tab group back to its first child.
     */
    private void deleteButtonClicked() {
        Log.i(TAG, "deleteButtonClicked");

        AlertDialog alertDialog = new AlertDialog.Builder(activity.getParent()).create();
        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Are you sure you want to delete this piq?");
        alertDialog.setButton("Delete", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    String uploadId = uploadInfo.getString("qup_id");
                    JSONObject jsonPost = new JSONObject();
                    jsonPost.put("qup_id_to_delete", uploadId);
                    // Passing deleteButton keeps it disabled until the reply arrives, so a second
                    // tap cannot send a second delete meanwhile.
                    new SocialAsyncTask("&app_action=showroom_delete", jsonPost, deleteButton).execute();
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        alertDialog.show();
    }

    /**
     * A logged-in user gets the picture-source overlay, and anyone else gets the login overlay
     * instead.
     */
    private void cameraButtonClicked() {
        Log.i(TAG, "cameraButtonClicked");
        if (DatabaseInstance.userData != null) {
            this.choosePiqButtonClicked();
        } else {
            this.loginButtonClicked();
        }
    }

    /**
     * Adds the picture-source overlay over mainLayout at full width, bringing it to the front.
     * Each of its three buttons gets a listener only if the layout contains it.
     */
    private void choosePiqButtonClicked() {
        choosePiqView = LayoutInflater.from(activity).inflate(R.layout.showroom_choose_piq, null);
        if (choosePiqView == null) {
            Log.i(TAG, "choosePiqView was null");
        } else {

            RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            mainLayout.addView(choosePiqView, params);
            choosePiqView.bringToFront();

            shootPicButton = (ImageButton) choosePiqView.findViewById(R.id.showroom_choose_bt_newpiq);
            libraryButton = (ImageButton) choosePiqView.findViewById(R.id.showroom_choose_bt_library);
            cancelChoosePiqButton = (ImageButton) choosePiqView.findViewById(R.id.showroom_choose_bt_cancel);

            if (shootPicButton != null) {
                shootPicButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        shootPiqButtonClicked();
                    }
                });
            }

            if (libraryButton != null) {
                libraryButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        libraryButtonClicked();
                    }
                });
            }

            if (cancelChoosePiqButton != null) {
                cancelChoosePiqButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        cancelChoosePiqButtonClicked();
                    }
                });
            }
        }
    }

    /**
     * Shows the login overlay with email/password, Facebook, register and cancel controls.
     * Listeners are attached only when all six views are found. Otherwise a log line is written
     * and the overlay stays without handlers.
     */
    public void loginButtonClicked() {
        Log.i(TAG, "loginButtonClicked");
        // A login overlay already shown gives way to the new one.
        mainLayout.removeView(loginView);
        loginView = LayoutInflater.from(activity).inflate(R.layout.login, null);
        if (loginView == null) {
            Log.i(TAG, "view was null");
        } else {

            android.widget.RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            mainLayout.addView(loginView, params);
            loginView.bringToFront();

            loginFacebookButton = (ImageButton) loginView.findViewById(R.id.login_bt_facebook);
            loginCancelButton = (ImageButton) loginView.findViewById(R.id.login_bt_cancel);
            loginOKButton = (ImageButton) loginView.findViewById(R.id.login_bt_ok);
            loginEmailEditText = (EditText) loginView.findViewById(R.id.login_et_email);
            loginPasswordEditText = (EditText) loginView.findViewById(R.id.login_et_password);
            loginRegisterButton = (Button) loginView.findViewById(R.id.login_bt_register);

            if (loginCancelButton == null || loginOKButton == null || loginEmailEditText == null || loginPasswordEditText == null || loginRegisterButton == null || loginFacebookButton == null) {
                Log.i(TAG, "could not retrieve login resources - this should not happen at all");
            } else {

                if (loginFacebookButton != null) {
                    loginFacebookButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {
                            facebookLoginButtonClicked();
                        }
                    });
                }

                if (loginCancelButton != null) {
                    loginCancelButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {
                            mainLayout.removeView(loginView);
                            loginView = null;
                        }
                    });
                }

                if (loginOKButton != null) {
                    loginOKButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {

                            String email = loginEmailEditText.getText().toString();
                            String password = loginPasswordEditText.getText().toString();

                            // An empty email or password makes the tap do nothing, with no
                            // message. The credentials are sent with setsession set to true, and
                            // LoginTask handles the reply.
                            if (email.length() > 0 && password.length() > 0) {

                                JSONObject jsonPost;
                                try {
                                    jsonPost = new JSONObject();
                                    jsonPost.put("qpu_email_adress", email);
                                    jsonPost.put("qpu_password", password);
                                    jsonPost.put("setsession", true);
                                    new LoginTask(jsonPost).execute();
                                } catch (JSONException ex) {
                                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                    });
                }

                if (loginRegisterButton != null) {
                    loginRegisterButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {
                            registerButtonClicked();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the login in memory and in preferences, then switches the controls to the logged-out
     * state. disableFeatures repeats both clears. The saved Facebook token is left in place.
     */
    public void logoutButtonClicked() {
        DatabaseInstance.userData = null;
        // commit() writes the change synchronously before returning.
        preferences.edit().remove("userData").commit();
        this.disableFeatures();
    }

    /**
     * Replaces the login overlay with the registration overlay. removeView is called on loginView
     * whether or not a login overlay is shown.
     */
    private void registerButtonClicked() {
        Log.i(TAG, "registerButtonClicked");

        registerView = LayoutInflater.from(activity).inflate(R.layout.register, null);
        if (registerView != null) {

            mainLayout.removeView(loginView);
            loginView = null;

            android.widget.RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            mainLayout.addView(registerView, params);
            registerView.bringToFront();

            registerCancelButton = (ImageButton) registerView.findViewById(R.id.register_bt_cancel);
            registerOKButton = (ImageButton) registerView.findViewById(R.id.register_bt_ok);
            registerUsernameEditText = (EditText) registerView.findViewById(R.id.register_et_username);
            registerEmailEditText = (EditText) registerView.findViewById(R.id.register_et_email);
            registerPasswordEditText = (EditText) registerView.findViewById(R.id.register_et_password);
            registerMaleRadioButton = (RadioButton) registerView.findViewById(R.id.register_rb_gender_male);
            registerFemaleRadiobutton = (RadioButton) registerView.findViewById(R.id.register_rb_gender_female);

            // Listeners are attached only when all seven views are found. Otherwise the overlay is
            // shown with no handlers and a log line is written.
            if (registerCancelButton != null && registerOKButton != null && registerUsernameEditText != null
                    && registerEmailEditText != null && registerPasswordEditText != null && registerMaleRadioButton != null && registerFemaleRadiobutton != null) {

                registerCancelButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        mainLayout.removeView(registerView);
                        registerView = null;
                        hideKeyBoard();
                    }
                });

                registerOKButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {

                        hideKeyBoard();

                        String username = registerUsernameEditText.getText().toString();
                        String email = registerEmailEditText.getText().toString();
                        String password = registerPasswordEditText.getText().toString();

                        // Registration is sent only when a gender was picked and all three text
                        // fields are non-empty, and otherwise the tap does nothing. selectedGender
                        // is a field, so a choice made in an earlier register overlay still
                        // counts.
                        if ((selectedGender != null && selectedGender.length() > 0) && username.length() > 0 && email.length() > 0 && password.length() > 0) {

                            JSONObject jsonPost;
                            try {
                                jsonPost = new JSONObject();
                                jsonPost.put("qpu_user_name", username);
                                jsonPost.put("qpu_email_adress", email);
                                jsonPost.put("qpu_password", password);
                                // The repeat fields are filled from the same inputs, so they
                                // always match the originals.
                                jsonPost.put("qpu_email_adress_repeat", email);
                                jsonPost.put("qpu_password_repeat", password);
                                jsonPost.put("qpu_gender", selectedGender);
                                new RegistrationTask(jsonPost).execute();
                            } catch (JSONException ex) {
                                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                });

                registerMaleRadioButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Gender is recorded from the radio button's click, not from a
                        // checked-state listener.
                        selectedGender = "male";
                        hideKeyBoard();
                    }
                });

                registerFemaleRadiobutton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        selectedGender = "female";
                        hideKeyBoard();
                    }
                });
            } else {
                Log.i(TAG, "register view not properly loaded");
            }
        }
    }

    /**
     * Runs Facebook authorization with the publish_stream and email permissions through the parent
     * activity. refresh is set to false here, and FacebookLoginTask sets it back to true once the
     * connect reply has been handled.
     */
    private void facebookLoginButtonClicked() {
        DatabaseInstance.refresh = false;
        // A fresh object per attempt collects the token, its expiry, the profile fields and the
        // friend list that are sent to facebook_connect.
        facebookData = new JSONObject();
        DatabaseInstance.facebook.authorize(activity.getParent(), new String[]{"publish_stream", "email"}, new Facebook.DialogListener() {

            public void onComplete(Bundle values) {

                try {
                    Log.i(TAG, "Facebook: onComplete");
                    // The SDK's access token and expiry time go in before either Graph request is
                    // made.
                    facebookData.put("access_token", DatabaseInstance.facebook.getAccessToken());
                    facebookData.put("expiration_date", DatabaseInstance.facebook.getAccessExpires());

                    // Two requests run on the async runner: the profile ("me") and the friend list
                    // ("me/friends"). Their replies may arrive in either order, so each listener
                    // starts FacebookLoginTask only if the other's data is already there. The
                    // profile listener looks for fb_friends, and the friends listener looks for
                    // the profile's id key.
                    AsyncFacebookRunner fbThread = new AsyncFacebookRunner(DatabaseInstance.facebook);
                    fbThread.request("me", new RequestListener() {

                        public void onComplete(String response, Object state) {

                            try {

                                JSONObject json = new JSONObject(response);

                                // Copies every top-level key of the profile reply into
                                // facebookData, replacing any earlier value under the same name.
                                Iterator iterator = json.keys();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    facebookData.put(key, json.get(key));
                                }

                                if (facebookData.has("fb_friends")) {
                                    new FacebookLoginTask(facebookData).execute();
                                }

                            } catch (JSONException ex) {
                                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                        public void onIOException(IOException ioe, Object state) {
                        }

                        public void onFileNotFoundException(FileNotFoundException fnfe, Object state) {
                        }

                        public void onMalformedURLException(MalformedURLException murle, Object state) {
                        }

                        public void onFacebookError(FacebookError fe, Object state) {
                        }
                    });

                    fbThread.request("me/friends", new RequestListener() {

                        public void onComplete(String response, Object state) {

                            try {
                                JSONObject json = new JSONObject(response);
                                // The whole friends reply is stored as one nested object under
                                // fb_friends.
                                facebookData.put("fb_friends", json);

                                if (facebookData.has("id")) {
                                    new FacebookLoginTask(facebookData).execute();
                                }

                            } catch (JSONException ex) {
                                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                        public void onIOException(IOException ioe, Object state) {
                        }

                        public void onFileNotFoundException(FileNotFoundException fnfe, Object state) {
                        }

                        public void onMalformedURLException(MalformedURLException murle, Object state) {
                        }

                        public void onFacebookError(FacebookError fe, Object state) {
                        }
                    });

                } catch (JSONException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }

            public void onFacebookError(FacebookError e) {
            }

            public void onError(DialogError e) {
            }

            public void onCancel() {
            }
        });
    }

    /**
     * Prepares a target for the camera, then launches a chooser for the capture intent from the
     * parent activity. Its result therefore arrives at the parent's onActivityResult with
     * CAPTURE_IMAGE_RETURN_CODE. The MediaStore row, the file and its path are kept in static
     * DatabaseInstance fields rather than on this adapter.
     */
    public void shootPiqButtonClicked() {
        try {
            // The ddMMyyyy_HHmmss stamp makes names from different seconds differ, and
            // createTempFile adds its own unique part after this prefix.
            String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
            String filename = "IMG_" + timeStamp + ".jpg";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            DatabaseInstance.uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // mkdirs makes sure the Pictures directory exists. If the file still cannot be
            // created, createTempFile throws an IOException, which is logged below, and no camera
            // is started.
            path.mkdirs();
            DatabaseInstance.capturedImage = File.createTempFile(filename, "", path);
            DatabaseInstance.capturedImagePath = DatabaseInstance.capturedImage.getAbsolutePath();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(DatabaseInstance.capturedImage));
            activity.getParent().startActivityForResult(Intent.createChooser(intent, "Select Picture"), CAPTURE_IMAGE_RETURN_CODE);
        } catch (IOException ex) {
            Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens a chooser for any image content. The result goes to the parent activity under
     * SELECT_IMAGE_RETURN_CODE.
     */
    public void libraryButtonClicked() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        activity.getParent().startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE_RETURN_CODE);
    }

    /**
     * Removes the overlay this field refers to and clears the field.
     */
    public void cancelChoosePiqButtonClicked() {
        mainLayout.removeView(choosePiqView);
        choosePiqView = null;
    }

    private void imageButtonClicked() {
    }

    /**
     * Posts a vote with mli_is_thumbs_up set to 1, for module 32 and this upload's qup_id. The up
     * button stays disabled until the reply, and SocialAsyncTask writes the returned counts to
     * both vote buttons.
     */
    private void thumbUpButtonClicked() {
        try {

            String uploadId = uploadInfo.getString("qup_id");
            String userId = uploadInfo.getString("qup_velvimex_parks_users");

            JSONObject jsonPost = new JSONObject();
            jsonPost.put("mli_is_thumbs_up", 1);
            jsonPost.put("mli_sys_modules", 32);
            jsonPost.put("mli_sys_modules_ref_id", uploadId);
            // Sends the upload's qup_velvimex_parks_users value as mli_user_id.
            jsonPost.put("mli_user_id", userId);
            new SocialAsyncTask("&app_action=showroom_like", jsonPost, thumbUpButton).execute();

        } catch (JSONException ex) {
            Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends the same post as thumbUpButtonClicked with mli_is_thumbs_up set to 0, and it disables
     * the down button while the request runs.
     */
    private void thumbDownButtonClicked() {
        try {
            String uploadId = uploadInfo.getString("qup_id");
            String userId = uploadInfo.getString("qup_velvimex_parks_users");

            JSONObject jsonPost = new JSONObject();
            jsonPost.put("mli_is_thumbs_up", 0);
            jsonPost.put("mli_sys_modules", 32);
            jsonPost.put("mli_sys_modules_ref_id", uploadId);
            jsonPost.put("mli_user_id", userId);
            new SocialAsyncTask("&app_action=showroom_like", jsonPost, thumbDownButton).execute();
        } catch (JSONException ex) {
            Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Asks the server to share this upload on Facebook, using the comment box's current text as
     * the message. The box is not cleared afterwards. The reply's fb_post_complete flag decides
     * which toast appears.
     */
    private void shareButtonClicked() {
        try {
            String uploadId = uploadInfo.getString("qup_id");
            String message = etComment.getText().toString();

            JSONObject jsonPost = new JSONObject();
            jsonPost.put("share_qup_id", uploadId);
            jsonPost.put("fb_share_message", message);
            new SocialAsyncTask("&app_action=showroom_share", jsonPost, shareButton).execute();
        } catch (JSONException ex) {
            Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The follow button stays disabled while the request runs, and the reply sets its label.
     */
    private void followButtonClicked() {
        try {

            // The user to follow is the owner of this upload, taken from qup_velvimex_parks_users.
            String userToFollow = uploadInfo.getString("qup_velvimex_parks_users");

            JSONObject jsonPost = new JSONObject();
            jsonPost.put("follow_qpu_id", userToFollow);
            new SocialAsyncTask("&app_action=follow", jsonPost, followButton).execute();
        } catch (JSONException ex) {
            Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Empty text shows a toast instead of posting.
     */
    private void sendCommentButtonClicked() {
        String comment = etComment.getText().toString();
        if (comment.length() > 0) {
            try {
                hideKeyBoard();
                String uploadId = uploadInfo.getString("qup_id");
                JSONObject jsonPost = new JSONObject();
                jsonPost.put("mco_sys_modules_ref_id", uploadId);
                jsonPost.put("mco_sys_modules", "32");
                jsonPost.put("mco_text", comment);
                // The field and the draft are cleared before the request is sent, so the typed
                // text is not kept if posting fails. On success the detail activity reloads the
                // upload by its id.
                etComment.setText("");
                commentTextToSend = "";
                // No button is passed, so nothing is disabled while the comment is posted.
                new SocialAsyncTask("&app_action=post_comment", jsonPost, null).execute();
            } catch (JSONException ex) {
                Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            Toast.makeText(activity, "Please fill out required fields", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The position argument is an items index. The method reads the commenter's qpu_id, has the
     * tab group download that user's showroom, and then pushes a ShowroomActivity child. Adding
     * the current time in milliseconds to the id string gives each push its own key.
     */
    private void commentUsernameButtonClicked(int position) {
        try {
            TabGroupActivity parent = (TabGroupActivity) activity.getParent();
            String userId = items.get(position).getString("qpu_id");
            parent.downloadShowroomJSON("&qpu_id=" + userId);
            Intent intent = new Intent(parent, ShowroomActivity.class);
            parent.startChildActivity("ShowroomActivity" + System.currentTimeMillis(), intent);
        } catch (JSONException ex) {
            Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Hides the soft keyboard for the window of the focused view. It does nothing when no view has
     * focus, and any exception is swallowed.
     */
    private void hideKeyBoard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                View currentFocus = activity.getCurrentFocus();
                if (currentFocus != null) {
                    inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Posts one social action and applies its reply on the UI thread. url is both the action
     * string sent to JSONClient and the key that onPostExecute branches on, so a new action needs
     * a matching branch there. If an activeButton is given, it is disabled for the duration of the
     * request.
     */
    class SocialAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        private String url;
        private JSONObject jsonPost;
        private Button activeButton;

        public SocialAsyncTask(String url, JSONObject jsonPost, Button activeButton) {
            this.url = url;
            this.jsonPost = jsonPost;
            this.activeButton = activeButton;
        }

        @Override
        protected void onPreExecute() {
            if (activeButton != null) {
                this.activeButton.setEnabled(false);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            // onPostExecute treats a null result as a network error.
            return JSONClient.sendHttpPost(url, jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            Log.i("JSON Download", "showroom complete");
            if (activeButton != null) {
                this.activeButton.setEnabled(true);
            }

            if (jsonResponse != null) {

                try {
                    // The reply must hold a post_status object. Without one, getJSONObject throws
                    // and the server-error toast appears. A post_status without action_complete
                    // triggers nothing beyond the control refresh at the end.
                    JSONObject postStatus = jsonResponse.getJSONObject("post_status");

                    if (postStatus.has("action_complete")) {

                        boolean actionComplete = postStatus.getBoolean("action_complete");
                        if (actionComplete) {
                            if ("&app_action=showroom_like".equals(url)) {
                                // The new counts sit at post_status.vote_count.module, under
                                // thumbs_up and thumbs_down.
                                JSONObject voteCountModule = postStatus.getJSONObject("vote_count").getJSONObject("module");
                                String thumbUpCount = voteCountModule.getString("thumbs_up");
                                String thumbDownCount = voteCountModule.getString("thumbs_down");
                                thumbUpButton.setText(thumbUpCount);
                                thumbDownButton.setText(thumbDownCount);
                                // Kept in uploadInfo too, which row 1 reads when it is bound again.
                                uploadInfo.put("qup_module_thumbs_up", thumbUpCount);
                                uploadInfo.put("qup_module_thumbs_down", thumbDownCount);
                            } else if ("&app_action=follow".equals(url)) {
                                // The follow reply's follow_status decides which label the follow
                                // button shows next. It is kept in uploadInfo too, since
                                // enableFeatures below sets the label again from there.
                                boolean followingState = postStatus.getBoolean("follow_status");
                                uploadInfo.put("follow_user_is_following", followingState ? "1" : "0");
                                if (followingState == true) {
                                    followButton.setText("UNSTALK");
                                } else {
                                    followButton.setText("STALK");
                                }

                            } else if ("&app_action=showroom_share".equals(url)) {
                                // fb_post_complete decides the toast. If it is missing, the
                                // JSONException path shows the server-error toast instead.
                                if (postStatus.getBoolean("fb_post_complete")) {
                                    Toast.makeText(activity, "Piq successfully shared on facebook!", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(activity, "Share piq failed, please try again later!", Toast.LENGTH_LONG).show();
                                }
                            } else if ("&app_action=post_comment".equals(url)) {
                                String uploadId = uploadInfo.getString("qup_id");
                                ((ShowroomDetailActivity) activity).downloadShowroomJSON(uploadId);
                            } else if ("&app_action=showroom_delete".equals(url)) {
                                Toast.makeText(activity, "Piq successfully deleted!", Toast.LENGTH_LONG).show();
                                // After a delete, the tab group downloads its showroom list again
                                // and goes back to its first child.
                                TabGroupActivity parent = (TabGroupActivity) activity.getParent();
                                parent.downloadShowroomJSON();
                                parent.goToFirstOne();
                            }
                        } else {
                            // A false action_complete is read as an expired session. The in-memory
                            // login is dropped here, and the disableFeatures call at the end also
                            // removes the saved copy.
                            Toast.makeText(activity, "Action failed because your session expired, please login!", Toast.LENGTH_LONG).show();
                            DatabaseInstance.userData = null;
                        }
                    }

                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(activity, "Action failed because of a server error, please try again later!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, "Action failed because of a network error, please try again later!", Toast.LENGTH_LONG).show();
            }

            // Runs after every reply, failures included, so the controls follow the login state.
            // enableFeatures also re-reads the share and follow flags from uploadInfo.
            if (DatabaseInstance.userData != null) {
                enableFeatures();
            } else {
                disableFeatures();
            }
        }
    }

    /**
     * Posts the registration behind a spinner that stays until the reply. Success closes the
     * register overlay and asks the user to log in, without logging them in. The three failure
     * toasts tell apart a refused registration, a reply without the expected fields, and no reply
     * at all.
     */
    class RegistrationTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject jsonPost;
        ProgressDialog pd;

        public RegistrationTask(JSONObject json) {
            jsonPost = json;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(activity);
            // With cancel disabled, the back key cannot close the spinner, so it stays until
            // onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle("Loading...");
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return JSONClient.sendHttpPost("&app_action=register", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            pd.dismiss();

            if (jsonResponse != null) {

                try {
                    boolean actionComplete = jsonResponse.getJSONObject("post_status").getBoolean("action_complete");
                    if (actionComplete) {
                        mainLayout.removeView(registerView);
                        registerView = null;
                        Toast.makeText(activity, "Registration successful, now please login!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "Registration failed, please check your input and try again!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(activity, "Registration failed because of a malformed response from server, try again!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, "Registration failed because of a server error, try again!", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Posts an email/password login behind a spinner. On success, the returned user_data becomes
     * DatabaseInstance.userData and is saved as a string under "userData", the key that logout and
     * disableFeatures remove.
     */
    class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject jsonPost;
        ProgressDialog pd;

        public LoginTask(JSONObject json) {
            jsonPost = json;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(activity);
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle("Loading...");
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return JSONClient.sendHttpPost("&app_action=login", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            pd.dismiss();

            if (jsonResponse != null) {

                try {
                    JSONObject postStatus = jsonResponse.getJSONObject("post_status");
                    boolean actionComplete = postStatus.getBoolean("action_complete");
                    if (actionComplete) {
                        // user_data sits inside post_status, not at the top level of the reply.
                        DatabaseInstance.userData = postStatus.getJSONObject("user_data");

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("userData", DatabaseInstance.userData.toString());
                        editor.commit();

                        hideKeyBoard();
                        enableFeatures();
                        mainLayout.removeView(loginView);
                        loginView = null;
                        Toast.makeText(activity, "Login successful, have fun!", Toast.LENGTH_LONG).show();
                    } else {
                        // A refused login clears any earlier login and its saved copy through
                        // disableFeatures. A malformed reply or no reply leaves the login state as
                        // it was.
                        DatabaseInstance.userData = null;
                        Toast.makeText(activity, "Login failed, please check your input!", Toast.LENGTH_LONG).show();
                        disableFeatures();
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(activity, "Login failed because of a malformed response from server!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, "Login failed because of a server error, try again", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Sends the merged Facebook data to facebook_connect without a progress dialog. Success saves
     * the app login together with the Facebook access token and expiry, under access_token and
     * access_expires, the keys that logoutFacebook removes.
     */
    class FacebookLoginTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject jsonPost;

        public FacebookLoginTask(JSONObject json) {
            jsonPost = json;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return JSONClient.sendHttpPost("&app_action=facebook_connect", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            if (jsonResponse != null) {

                try {
                    JSONObject postStatus = jsonResponse.getJSONObject("post_status");
                    boolean actionComplete = postStatus.getBoolean("action_complete");
                    if (actionComplete) {

                        DatabaseInstance.userData = postStatus.getJSONObject("user_data");

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("userData", DatabaseInstance.userData.toString());
                        editor.putString("access_token", DatabaseInstance.facebook.getAccessToken());
                        editor.putLong("access_expires", DatabaseInstance.facebook.getAccessExpires());
                        editor.commit();

                        mainLayout.removeView(loginView);
                        loginView = null;
                        enableFeatures();

                        Toast.makeText(activity, "Login successful, have fun!", Toast.LENGTH_LONG).show();
                    } else {
                        DatabaseInstance.userData = null;
                        Toast.makeText(activity, "Login failed, please check your input!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(activity, "Login failed because of a malformed response from server!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, "Login failed because of a server error, try again", Toast.LENGTH_LONG).show();
            }

            // refresh returns to true whatever the outcome of the connect reply.
            DatabaseInstance.refresh = true;
        }
    }

    /**
     * Caches the three child views of a comment row so recycled views are bound without new
     * lookups.
     */
    private static class CommentCellHolder {

        public TextView tvCommentText;
        public ImageView ivUserImage;
        public Button btUserName;
    }

    /**
     * Loads one image from a URL on a background thread. While it runs, the view shows the loading
     * icon centered. When it ends, the view gets back its earlier scale type, and if decoding
     * failed the loading icon stays.
     */
    private class BitmapDownloader extends AsyncTask<Void, Void, Bitmap> {

        private ImageView iv;
        private String url;
        private ScaleType scaleType;

        public BitmapDownloader(String url, ImageView iv) {
            this.url = url;
            this.iv = iv;
        }

        @Override
        protected void onPreExecute() {

            // The current scale type is saved before it is switched to CENTER_INSIDE for the icon,
            // so onPostExecute can restore it.
            if (iv != null) {
                this.scaleType = iv.getScaleType();

                iv.setImageResource(R.drawable.loading_icon);
                iv.setScaleType(ScaleType.CENTER_INSIDE);
            }
        }

        protected Bitmap doInBackground(Void... params) {

            Bitmap bitmap = null;
            try {
                URL u = new URL(url);
                InputStream stream = u.openStream();
                bitmap = BitmapFactory.decodeStream(stream);
                // decodeStream returns null for data it cannot decode, and an IOException also
                // leaves the result null.
                stream.close();

            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (iv != null) {
                iv.setScaleType(scaleType);

                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                }
            }
        }
    }
    /**
     * The same object as items[0]. SocialAsyncTask writes vote counts and the follow state into
     * it, so later binds and enableFeatures read current values.
     */
    private JSONObject uploadInfo;
    /**
     * Request codes for the camera and library choosers, which the parent activity uses to tell
     * the two results apart.
     */
    private static final int CAPTURE_IMAGE_RETURN_CODE = 1;
    private static final int SELECT_IMAGE_RETURN_CODE = 2;
    private SharedPreferences preferences;
    private RelativeLayout commentInputLayout;
    private LinearLayout loginRegisterPromptLayout;
    private Button promptLoginButton;
    private Button promptRegisterButton;
    private Button deleteButton;
    private ImageButton cameraButton;
    private ImageButton loginButton;
    private ImageButton logoutButton;
    private ImageButton imageButton;
    private PanningEditText etComment;
    private Button sendCommentButton;
    private TextView commentTextView;
    private Button thumbUpButton;
    private Button thumbDownButton;
    private Button followButton;
    private Button shareButton;
    private ImageButton shootPicButton;
    private ImageButton libraryButton;
    private ImageButton cancelChoosePiqButton;
    private ImageButton loginFacebookButton;
    private ImageButton loginCancelButton;
    private ImageButton loginOKButton;
    private EditText loginEmailEditText;
    private EditText loginPasswordEditText;
    private Button loginRegisterButton;
    /**
     * The login overlay currently added to mainLayout, or null when none is shown. The cancel
     * button, registerButtonClicked and the two login tasks remove it.
     */
    private View loginView;
    private View registerView;
    private ImageButton registerCancelButton;
    private ImageButton registerOKButton;
    private EditText registerUsernameEditText;
    private EditText registerEmailEditText;
    private EditText registerPasswordEditText;
    private RadioButton registerMaleRadioButton;
    private RadioButton registerFemaleRadiobutton;
    /**
     * Holds "male" or "female" after a radio tap, and null before any tap.
     */
    private String selectedGender;
    /**
     * Host layout for the login, register and picture-source overlays, passed in by the
     * constructor.
     */
    private RelativeLayout mainLayout;
    private View choosePiqView;
    /**
     * Collects the Facebook token, expiry, profile fields and friends for one login attempt. It is
     * rebuilt on each Facebook button tap.
     */
    private JSONObject facebookData;

    /**
     * Sets the controls for a logged-in user. Each field is null-checked because rows 0 and 1 may
     * not have been bound yet. Share and follow are first disabled, then enabled only when
     * uploadInfo sets show_share_button or show_following_button to true. A missing flag is logged
     * and leaves the button disabled.
     */
    private void enableFeatures() {
        if (loginButton != null) {
            loginButton.setVisibility(View.INVISIBLE);
        }
        if (logoutButton != null) {
            logoutButton.setVisibility(View.VISIBLE);
        }
        if (thumbUpButton != null) {
            thumbUpButton.setEnabled(true);
        }
        if (thumbDownButton != null) {
            thumbDownButton.setEnabled(true);
        }
        if (shareButton != null) {
            shareButton.setEnabled(false);
            try {
                if (uploadInfo != null) {
                    boolean showShareButtonState = uploadInfo.getBoolean("show_share_button");
                    if (showShareButtonState == true) {
                        shareButton.setEnabled(true);
                    }
                }
            } catch (JSONException ex) {
                Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (followButton != null) {
            followButton.setEnabled(false);
            try {
                if (uploadInfo != null) {
                    boolean showFollowingButtonState = uploadInfo.getBoolean("show_following_button");
                    if (showFollowingButtonState == true) {
                        followButton.setEnabled(true);
                        // The label depends on follow_user_is_following equal to the string "1",
                        // which is the form SocialAsyncTask writes back after a follow reply.
                        if (uploadInfo.get("follow_user_is_following").equals("1")) {
                            followButton.setText("UNSTALK");
                        } else {
                            followButton.setText("STALK");
                        }
                    }
                }
            } catch (JSONException ex) {
                Logger.getLogger(ShowroomDetailListAdapter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (commentInputLayout != null) {
            commentInputLayout.setVisibility(View.VISIBLE);
        }
        if (loginRegisterPromptLayout != null) {
            loginRegisterPromptLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the controls for a logged-out user and also ends the login: the in-memory user data and
     * its saved copy are both cleared. Calling it while a user is logged in therefore logs them
     * out.
     */
    private void disableFeatures() {
        if (loginButton != null) {
            loginButton.setVisibility(View.VISIBLE);
        }
        if (logoutButton != null) {
            logoutButton.setVisibility(View.INVISIBLE);
        }
        if (thumbUpButton != null) {
            thumbUpButton.setEnabled(false);
        }
        if (thumbDownButton != null) {
            thumbDownButton.setEnabled(false);
        }
        if (shareButton != null) {
            shareButton.setEnabled(false);
        }
        if (followButton != null) {
            followButton.setEnabled(false);
        }
        if (commentInputLayout != null) {
            commentInputLayout.setVisibility(View.INVISIBLE);
        }
        if (loginRegisterPromptLayout != null) {
            loginRegisterPromptLayout.setVisibility(View.VISIBLE);
        }
        DatabaseInstance.userData = null;
        this.preferences.edit().remove("userData").commit();
    }

    /**
     * Removes the saved Facebook token and expiry, clears the in-memory login and Facebook token
     * fields, then asks the SDK to log out through the parent activity. The listener ignores every
     * outcome of that call.
     */
    private void logoutFacebook() {
        this.preferences.edit().remove("access_token").remove("access_expires").commit();
        DatabaseInstance.userData = null;
        DatabaseInstance.fbAccessExpires = 0L;
        DatabaseInstance.fbAccessToken = null;
        AsyncFacebookRunner fbThread = new AsyncFacebookRunner(DatabaseInstance.facebook);
        fbThread.logout(this.activity.getParent(), new RequestListener() {

            public void onComplete(String response, Object state) {
            }

            public void onIOException(IOException ioe, Object state) {
            }

            public void onFileNotFoundException(FileNotFoundException fnfe, Object state) {
            }

            public void onMalformedURLException(MalformedURLException murle, Object state) {
            }

            public void onFacebookError(FacebookError fe, Object state) {
            }
        });
    }
}
