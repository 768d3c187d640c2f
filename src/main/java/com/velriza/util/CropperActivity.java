/*
 * Lets the user crop an image given by a uri extra, with buttons that rotate it a quarter turn
 * either way, and hands the crop back as an activity result. Without a uri the screen closes at
 * once. The accept action in the menu builds the result from the crop view set up in onCreate.
 */
package com.velriza.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.edmodo.cropper.CropImageView;
import com.velriza.R;

public class CropperActivity extends AppCompatActivity {
	private CropImageView cropImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropper);

		// Get intent arguments, pray data
		String uri = null;
		String title = getString(R.string.pray);
	
		// The default title only survives when the intent carries no extras at all; otherwise both
		// values come from the extras and are null if absent.
		if (getIntent() != null && getIntent().getExtras() != null) {
			// Get arguments
			uri = getIntent().getStringExtra("uri");
			title = getIntent().getStringExtra("title");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
		}
		
		if(uri != null){
			cropImageView = (CropImageView) findViewById(R.id.CropImageView);
			cropImageView.setImageUri(Uri.parse(uri));
			
			ImageButton left = (ImageButton) findViewById(R.id.imageButtonRotateLeft);
			left.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					cropImageView.rotateImage(-90);
				}
			});
			
			ImageButton right = (ImageButton) findViewById(R.id.imageButtonRotateRight);
			right.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					cropImageView.rotateImage(90);
				}
			});
		}else{
			// File error
			finish();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.accept_crop, menu);
		
		LinearLayout accept = (LinearLayout) MenuItemCompat.getActionView(menu.findItem(R.id.action_crop));
		accept.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// finish runs in finally, so the screen closes even when cropping fails; then no
				// result is set and the caller gets RESULT_CANCELED.
				try{
					// Set return image
					Bundle extras = new Bundle();
					// The bitmap from getCroppedImage(300, 300) is returned under the "data" key
					// of the result extras.
					extras.putParcelable("data", cropImageView.getCroppedImage(300, 300));
					Intent result = new Intent();
					result.putExtras(extras);

					// When this screen runs inside a parent activity, the result is set on the
					// parent, since that is the one whose result the caller receives.
					if (getParent() == null) {
						setResult(Activity.RESULT_OK,result);
					} else {
						getParent().setResult(Activity.RESULT_OK,result);					
					}

				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// close cropper
					finish();
				}

			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
