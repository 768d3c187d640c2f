package com.velriza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.User;
import com.velriza.util.CustomFontHelper;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Access Activity
 * This class is responsible for the login/register actions. It has an instance
 * of class Register for register fragment and an instance of Class Login for
 * login fragment
 * 
 */
public class AccessActivity extends AppCompatActivity {
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MyPagerAdapter adapter;

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Below API 11 this returns null, so the inflater creates the view itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return super.onCreateView(parent, name, context, attrs);
		else
			return null;
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously
	 *            being shut down then this Bundle contains the data it most
	 *            recently supplied in onSaveInstanceState(Bundle). Note:
	 *            Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.registerJoin));

		setContentView(R.layout.access);

		// Initialize the different tabs of the main activity
		int pageSel = 0;
		// The optional "page" extra picks the opening tab: 0, the default, is register, and 1 is
		// login.
		if (getIntent() != null && getIntent().getExtras() != null)
			pageSel = getIntent().getIntExtra("page", 0);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setCurrentItem(pageSel);
		// Converts 4dp to pixels for the current density, e.g. 8px at density 2.0.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		tabs.setViewPager(pager);
		tabs.setIndicatorColor(getResources().getColor(R.color.green));

		tabs.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Hides the soft keyboard as soon as a page starts moving, so it does not carry
				// over from one form to the other.
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
			}
		});

		CustomFontHelper.setCustomTabsFont(tabs, getApplicationContext(), "fonts/roboto_bold.ttf");
	}

	/**
	 * Print out a message on a toast
	 * 
	 * @param message
	 *            Message to print out
	 */
	public void show(final String message) {
		// Posts to the UI thread, so callers on any thread may use this.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fetches the user for this token, stores the id and token, replays actions queued while
	 * logged out, and saves the user locally. It returns true only when every step finishes; any
	 * exception is caught and yields false.
	 */
	public static boolean getUserInfoWithToken(String strToken, Context context) {
		boolean accessOk = false;
		// Get the user's info and save them in library call
		Gson gson = new GsonBuilder().create();
		UserDBDataSource userDBDataSource = new UserDBDataSource(context);
		try {
			// Language is the first two characters of the default locale, so "en_US" becomes "en".
			String result = Connection.getURLContent("https://api.prayerapp.example/user?token=" + strToken + "&timezone=" + TimeZone.getDefault().getID() + "&language=" + Locale.getDefault().toString().substring(0, 2), null);
			JsonObject jsonUser = new JsonParser().parse(result).getAsJsonObject();
			User user = gson.fromJson(jsonUser, User.class);
			if (user != null) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				// Id and Token are committed before the queued actions are sent. If a later step
				// throws, they stay stored even though the method returns false.
				editor.putLong("Id", user.getId());
				editor.putString("Token", strToken);
				editor.commit();
				// Send any actions saved while the user was not logged in
				SharedPreferences PraySaved = context.getSharedPreferences(
						"PraySaved", MODE_PRIVATE); // 0 for private
				// Each saved store is cleared only after its post returns. A post that throws
				// leaves that store and all later ones in place for the next login.
				if (PraySaved.getString("content", null) != null) {
					Connection
							.postMethod(
									"https://api.prayerapp.example/pray",
									PrayActivity.sendPray(PraySaved,
											strToken,
											user.getId()), "POST", PraySaved);
					PraySaved.edit().clear().commit();
				}
				SharedPreferences CommentSaved = context.getSharedPreferences(
						"CommentSaved", MODE_PRIVATE); // 0 for private
				if (CommentSaved.getString("content", null) != null) {
					Connection
							.postMethod(
									"https://api.prayerapp.example/pray/"
											+ CommentSaved.getString("id", null)
											+ "/comment",
									PrayCommentsActivity.sendComment(
											CommentSaved,
											strToken), "POST", CommentSaved);
					CommentSaved.edit().clear().commit();
				}
				SharedPreferences FollowerSaved = context
						.getSharedPreferences("FollowerSaved", MODE_PRIVATE); // 0 for private
				// A saved follow of the user's own id is never sent, and in that case the store is
				// not cleared.
				if (FollowerSaved.getString("id", null) != null
						&& !FollowerSaved.getString("id", null).equals(
								Long.toString(user.getId()))) {
					Connection
							.postMethod(
									"https://api.prayerapp.example/user/"
											+ FollowerSaved.getString("id",
													null) + "/follow",
									ProfileFollowerActivity.sendFollow(
											FollowerSaved,
											strToken), "POST", FollowerSaved);
					FollowerSaved.edit().clear().commit();
				}
				SharedPreferences MessageSaved = context.getSharedPreferences(
						"MessageSaved", MODE_PRIVATE); // 0 for private
				if (MessageSaved.getString("recipient_id", null) != null) {
					Connection.postMethod("https://api.prayerapp.example/chat/"
							+ MessageSaved.getString("recipient_id", null)
							+ "/send", ChatMessageActivity.sendMessage(
							MessageSaved, strToken), "POST", MessageSaved);
					MessageSaved.edit().clear().commit();
				}
				// HomeFragment keeps the guest's prayed ids in the default preferences.
				SharedPreferences prayIds = settings;
				// Ids are stored separated by semicolons, so "12;15" sends two pray posts. The
				// key is removed only after every id has been posted.
				if (prayIds.getString("prayIds", null) != null) {
					String[] idsPlusSep = prayIds.getString("prayIds", "")
							.split(";");
					Log.i("Ids Prays", idsPlusSep.toString());
					for (String idPrayAux : idsPlusSep) {
						Connection.postMethod("https://api.prayerapp.example/pray/pray",
								HomeFragment.sendPray(idPrayAux,
										strToken), "POST", prayIds);
					}
					prayIds.edit().remove("prayIds").commit();
				}

				// Save user in local db
				userDBDataSource.open();
				// The user is saved locally only after all queued actions went out without an
				// exception.
				userDBDataSource.saveUser(user, false, "users");
				accessOk = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The data source is closed on every path, including when parsing or a post throws
			// before it is opened.
			userDBDataSource.close();
		}
		return accessOk;
	}

	@Override
	protected void onResume() {
		// Session start and end are paired with resume and pause.
		Amplitude.startSession();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Amplitude.endSession();
		super.onPause();
	}

	/**
	 * Called when the activity is stopped
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Activity for destruction
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Activity to save the current state
	 * 
	 * @param outState
	 *            Bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Set up the pager adapter for the viewpager
	 * 
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		/** Tab titles of the pager */
		private final String[] TITLES = { getString(R.string.registerAccess),
				getString(R.string.loginAccess) };

		/**
		 * Constructor of the class.
		 * 
		 * @param fm
		 *            FragmentManager
		 */
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Get the title of the page at the given position
		 * 
		 * @param position
		 *            int with the page position
		 * @return Title on the pager
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		/**
		 * Get the number of tiles to show
		 * 
		 * @return int Number of tiles to show
		 */
		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new RegisterFragment();
				break;
			// Every position other than 0 gets the login fragment.
			default:
				fragment = new LoginFragment();
				break;
			}
			return fragment;
		}
	}
}
