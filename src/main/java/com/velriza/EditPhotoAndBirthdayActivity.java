/*
 * Lets the user replace their profile photo and, optionally, set a birthday, then uploads both in
 * one multipart request. The photo comes from TakePictureCropped through onActivityResult and is
 * saved to a file whose path is kept in image. The birthday comes from the static
 * DatePickerFragment, which writes the static day/month/year fields and the "date" preferences;
 * onCreate restores them from those preferences. Done starts EditProfile, which posts everything,
 * parses the reply as a User and saves it locally, then finishes on success or shows a toast on
 * failure.
 */
package com.velriza;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.User;
import com.velriza.util.ImageLoader;
import com.velriza.util.TakePictureCropped;

import java.util.Calendar;
import java.util.HashMap;

public class EditPhotoAndBirthdayActivity extends AppCompatActivity {

    private TextView textTitle;
    private ImageView userImage,userImageBackground;
    /**
     * Path of the saved cropped photo. It stays null until a photo is chosen, and is sent as is.
     */
    private String image;
    /**
     * Static so that the static date picker fragment can write into the view of the most recently
     * created activity.
     */
    private static TextView date;
    /**
     * -1 until a date is picked or restored, and -1 is sent as-is to the server.
     */
    private static int day = -1;
    /**
     * Once set, the month is 1-based, both in this field and in the "date" preferences.
     */
    private static int month = -1;
    private static int year = -1;
    /**
     * Set by the fragment: true when the picked year is at least 14 years before the current year.
     */
    private static boolean dateOk;
    private final int CHOOSE_PHOTO = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Create title
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater li = (LayoutInflater) actionBar.getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.actionbar_customview_skip_done, null);
        v.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new EditProfile task.
                Connection.executeAsyncTask(new EditProfile());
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


        setContentView(R.layout.activity_edit_photo_and_birthday);
        String photo = null;
        // Defaults to true when the extra is missing. When it is false, the title changes and the
        // date view is hidden, but the stored or default date values are still sent.
        boolean birthday = true;
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            photo=getIntent().getStringExtra("photo");
            birthday=getIntent().getBooleanExtra("birthday", true);
        }

        textTitle=(TextView)findViewById(R.id.textEditPhotoAndBirthdayTitle);
        userImage=(ImageView)findViewById(R.id.userImage);
        userImageBackground=(ImageView)findViewById(R.id.userImageBackground);
        date = (TextView) findViewById(R.id.textViewRegisterDate);

        if(birthday) {
            textTitle.setText(R.string.textEditPhotoAndBirthday);
        } else {
            textTitle.setText(R.string.textEditPhoto);
            date.setVisibility(View.GONE);
        }

        if(photo!=null) {
            ImageLoader imageLoader = new ImageLoader(getApplicationContext());
            imageLoader.DisplayImageHighQuality(photo, userImage);
        }
        userImageBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), TakePictureCropped.class);
                i.putExtra("title", getString(R.string.editProfile));
                startActivityForResult(i, CHOOSE_PHOTO);
            }
        });

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });

        // Restores the saved date, shown and sent. Month is stored 1-based, so a real pick is
        // never 0.
        if(getSharedPreferences("date", Context.MODE_PRIVATE)!=null
                && getSharedPreferences("date",Context.MODE_PRIVATE).getInt("day",0)!=0
                && getSharedPreferences("date",Context.MODE_PRIVATE).getInt("month",0)!=0
                && getSharedPreferences("date",Context.MODE_PRIVATE).getInt("year",0)!=0){
            // Shown as "d / m / yyyy", for example "5 / 3 / 1990", with the month already 1-based.
            date.setText(getSharedPreferences("date",Context.MODE_PRIVATE).getInt("day",0)+" / " + getSharedPreferences("date",Context.MODE_PRIVATE).getInt("month",0)+" / "+getSharedPreferences("date",Context.MODE_PRIVATE).getInt("year",0));
            day = getSharedPreferences("date",Context.MODE_PRIVATE).getInt("day",0);
            month = getSharedPreferences("date",Context.MODE_PRIVATE).getInt("month",0);
            year = getSharedPreferences("date",Context.MODE_PRIVATE).getInt("year",0);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the photo picker counts. Its extras carry the target file
        // name and the cropped bitmap under "data".
        if (resultCode == Activity.RESULT_OK && requestCode == CHOOSE_PHOTO) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String file_path = extras.getString("file_name");
                Bitmap imageBitmap = extras.getParcelable("data");
                // The bitmap is written to a file, and the returned path becomes the "image"
                // parameter of the upload.
                image = ImageLoader.saveBitmapToFile(file_path, imageBitmap, getApplicationContext());
                userImage.setImageBitmap(imageBitmap);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class EditProfile extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(EditPhotoAndBirthdayActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.editingProfile));
            try{
                progressDialog.show();
            } catch (Exception e){

            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... param) {

            HashMap<String, String> params = new HashMap<>();
            // Every value is sent as a string. An unpicked date goes out as "-1", and the token
            // defaults to "".
            params.put("image", image);
            params.put("year", String.valueOf(year));
            params.put("month", String.valueOf(month));
            params.put("day", String.valueOf(day));
            String token=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Token", "");
            params.put("token", token);
            try {
                String res = Connection.postMultiPart("https://api.prayer-app.example/user/edit", params, "POST", null);
                // The reply is the edited user; the local row follows it.
                UserDBDataSource userDBDataSource = new UserDBDataSource(getApplicationContext());
                userDBDataSource.open();
                // Any parse or database exception here jumps to the catch and makes the task
                // return false.
                userDBDataSource.saveUser(new GsonBuilder().create().fromJson(res, User.class), false, "users");
                userDBDataSource.close();
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }

            // A failed upload keeps the screen open; onPostExecute tells the user.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }

            // On failure the screen stays open with a toast, so the user can retry from the done
            // button.
            if (success)
                finish();
            else
                Toast.makeText(EditPhotoAndBirthdayActivity.this, R.string.editProfileError, Toast.LENGTH_SHORT).show();

            super.onPostExecute(success);
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        /**
         * currentYear is read when the dialog is created and is later used for the age check in
         * onDateSet.
         */
        private int initialYear,currentYear;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light);
            // Start the picker twenty years before today's date
            final Calendar c = Calendar.getInstance();
            // If today falls in year Y, the picker opens at year Y-20 on today's month and day.
            initialYear = c.get(Calendar.YEAR)-20;
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            currentYear = c.get(Calendar.YEAR);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, initialYear, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Store the chosen date and mark whether the user is at least 14 years old
            EditPhotoAndBirthdayActivity.year = year;
            // DatePicker months are 0-based. Adding 1 means January is stored as 1, which keeps
            // the non-zero restore check in onCreate working.
            EditPhotoAndBirthdayActivity.month = month+1;
            EditPhotoAndBirthdayActivity.day = day;
            date.setText(day+" / "+(month+1)+" / "+year);
            // Written through the application context, so the next onCreate can restore the date.
            SharedPreferences.Editor editor=getActivity().getApplicationContext().getSharedPreferences("date",Context.MODE_PRIVATE).edit();
            editor.putInt("day", EditPhotoAndBirthdayActivity.day);
            editor.putInt("month", EditPhotoAndBirthdayActivity.month);
            editor.putInt("year",EditPhotoAndBirthdayActivity.year);
            editor.commit();

            // Only years are compared. A birth year exactly 14 before the current year passes,
            // even if that birthday has not yet come this year.
            if(currentYear-year >= 14) {
                date.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_check_green), null);
                dateOk=true;
            } else {
                date.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_navigation_cancel_red), null);
                dateOk=false;
            }
        }
    }
}
