/*
 * Runs the first step of creating a chat group: the user types a group name and can pick a cropped
 * photo as the avatar. Tapping the Next action opens NewChatGroupPeopleActivity with the name and
 * the saved photo path. Both screens report back through onActivityResult, told apart by their
 * request codes. When the people screen returns with "refresh" set, ChatFragment.needToUpdate is
 * raised and this screen closes too. An Amplitude session is open only while the screen is
 * resumed.
 */
package com.velriza;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.velriza.util.CustomFontHelper;
import com.velriza.util.ImageLoader;
import com.velriza.util.TakePictureCropped;

public class NewChatGroupActivity extends AppCompatActivity{


	/** ATTRIBUTES **/
	private final int MAX_CHARACTERS = 25;
	/**
	 * Request code for the people-selection screen; only its "refresh" result closes this screen.
	 */
	private final int GROUP_PEOPLE = 30;
	/**
	 * Request code for the photo picker; its result brings back the file name and the cropped
	 * bitmap.
	 */
	private final int CHOOSE_PHOTO = 35;
	private EditText editGroupName;
	private LinearLayout linearEditName;
	private LinearLayout buttonNext;
	private ImageView imageButton;
	private TextView textViewMaxCharacters;
	// the cropped bitmap is saved in a file
	private String fileCropped;

	/** FUNCTIONS **/

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setTitle(getString(R.string.newChatGroup));

		setContentView(R.layout.activity_new_chat_group);

		linearEditName = (LinearLayout) findViewById(R.id.linearEditName);

		imageButton = (ImageView) findViewById(R.id.imageButtonNewChatGroup);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker is started for a result, so the chosen photo comes back under
				// CHOOSE_PHOTO.
				Intent i = new Intent(NewChatGroupActivity.this, TakePictureCropped.class);
				i.putExtra("title",getString(R.string.newChatGroup));
				startActivityForResult(i, CHOOSE_PHOTO);
			}
		});

		textViewMaxCharacters = (TextView) findViewById(R.id.textViewNewGroupMaxCharacters);
		// The field starts empty, so the counter first shows the full allowance of 25.
		textViewMaxCharacters.setText(""+MAX_CHARACTERS);

		editGroupName = (EditText) findViewById(R.id.editTextNewGroupName);
		CustomFontHelper.setCustomFontFromJava(editGroupName, getApplicationContext(), "fonts/roboto_regular.ttf");

		editGroupName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			// The counter is recomputed after every edit as the allowance minus the text length:
			// typing "Team" shows 25 - 4 = 21.
			@Override
			public void afterTextChanged(Editable s) { textViewMaxCharacters.setText("" + (MAX_CHARACTERS - s.toString().length())); }
		});

		editGroupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only the container's background changes, which marks the field as active while
				// it has focus.
				if (hasFocus){
					linearEditName.setBackgroundResource(R.drawable.textfield_activated_holo_light);
				}else{
					linearEditName.setBackgroundResource(R.drawable.textfield_default_holo_light);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == GROUP_PEOPLE) {
				// Without the "refresh" flag the user stays here and can still change the name or
				// photo.
				if (data.getBooleanExtra("refresh", false)){
					ChatFragment.needToUpdate = true;
					finish();
				}
			}else if (requestCode == CHOOSE_PHOTO) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The bitmap is written to a file under the returned name, and the path is
					// kept in fileCropped for the Next step, while the preview shows the same
					// bitmap.
					String fileName = extras.getString("file_name");
					Bitmap bitmap = extras.getParcelable("data");
					// save image to a file
					fileCropped = ImageLoader.saveBitmapToFile(fileName, bitmap, getApplicationContext());

					imageButton.setImageBitmap(bitmap);
				}
			}
		}
		// Runs for every request and result code, after this screen's own handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		// Next is the menu item's action view, so its taps reach the listener below and not
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.new_group_first, menu);

		//Set up the action view
		buttonNext = (LinearLayout) MenuItemCompat.getActionView(menu.findItem(R.id.action_new_group_first));

		//set up the listener
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//open the people selection when a group name is set
				if (editGroupName != null && editGroupName.getText() != null && editGroupName.getText().toString().length() > 0){
					String groupName = editGroupName.getText().toString();

					Intent intent = new Intent(NewChatGroupActivity.this, NewChatGroupPeopleActivity.class);
					intent.putExtra("groupName", groupName);
					// The photo is optional: when none was picked, fileCropped is still null and
					// so is this extra.
					intent.putExtra("groupAvatar", fileCropped);
					startActivityForResult(intent, GROUP_PEOPLE);
				}else{
					// An empty name lands here, so the people screen is opened only once a name is
					// set.
					Toast.makeText(getApplicationContext(), R.string.newChatGroupNamePhoto, Toast.LENGTH_SHORT).show();
				}
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	//Getting the menu clicks.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar's up arrow arrives as android.R.id.home and just closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onResume() {
		// The session opened here is closed in onPause, which brackets the time the screen is in
		// front.
		Amplitude.startSession();
		super.onResume();
	}
	@Override
	protected void onPause() {
		Amplitude.endSession();
		super.onPause();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
}
