package com.velriza;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.User;
import com.velriza.util.ImageLoader;

import java.util.HashMap;

/**
 * Edits the signed-in user's profile: the text fields (each EditText's tag names its user field),
 * and through EditPhotoAndBirthdayActivity the photo and birthday. Saving posts user/edit, stores
 * the returned user locally and returns RESULT_OK (from the profile's avatar or the feed's card).
 */
public class EditProfileActivity extends AppCompatActivity {

    private static final int EDIT_PHOTO = 10;
    private ViewGroup fields;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        ActionBar actionBar = getSupportActionBar();
        View v = getLayoutInflater().inflate(R.layout.actionbar_customview_skip_done, null);
        v.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Connection.executeAsyncTask(new SaveProfile());
            }
        });
        v.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fields = (ViewGroup) findViewById(R.id.linearEditProfileFields);
        findViewById(R.id.imageEditProfileAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditProfileActivity.this, EditPhotoAndBirthdayActivity.class);
                i.putExtra("photo", user.getAvatar());
                startActivityForResult(i, EDIT_PHOTO);
            }
        });

        loadUser();
        JsonObject json = new GsonBuilder().create().toJsonTree(user).getAsJsonObject();
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof EditText) {
                JsonElement value = json.get((String) fields.getChildAt(i).getTag());
                ((EditText) fields.getChildAt(i)).setText(value == null ? "" : value.getAsString());
            }
        }
    }

    /** Reads the own user row and shows its photo. */
    private void loadUser() {
        UserDBDataSource userDBDataSource = new UserDBDataSource(getApplicationContext());
        try {
            userDBDataSource.open();
            user = userDBDataSource.getUser(PreferenceManager.getDefaultSharedPreferences(this).getLong("Id", 0), "users");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            userDBDataSource.close();
        }
        if (user == null)
            user = new User();
        new ImageLoader(this).DisplayImageHighQuality(user.getAvatar(), (ImageView) findViewById(R.id.imageEditProfileAvatar));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo screen has saved what it changed in the user row.
        if (requestCode == EDIT_PHOTO) {
            loadUser();
            setResult(RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class SaveProfile extends AsyncTask<String, Void, User> {

        private ProgressDialog progressDialog;
        private HashMap<String, String> params = new HashMap<String, String>();

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(EditProfileActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.editingProfile));
            progressDialog.show();
            for (int i = 0; i < fields.getChildCount(); i++)
                if (fields.getChildAt(i) instanceof EditText)
                    params.put((String) fields.getChildAt(i).getTag(), ((EditText) fields.getChildAt(i)).getText().toString());
            params.put("token", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Token", ""));
        }

        @Override
        protected User doInBackground(String... param) {
            UserDBDataSource userDBDataSource = new UserDBDataSource(getApplicationContext());
            try {
                User edited = new GsonBuilder().create().fromJson(
                        Connection.postMethod("https://api.velriza.net/user/edit", params, "POST", null), User.class);
                if (edited == null)
                    return null;
                userDBDataSource.open();
                userDBDataSource.saveUser(edited, false, "users");
                return edited;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                userDBDataSource.close();
            }
        }

        @Override
        protected void onPostExecute(User edited) {
            progressDialog.dismiss();
            if (edited == null) {
                Toast.makeText(EditProfileActivity.this, R.string.editProfileError, Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_OK);
            finish();
        }
    }
}
