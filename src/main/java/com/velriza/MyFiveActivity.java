/*
 * Shows the user's five prays, first from the local database and then from the server. onCreate
 * reads the cached "my_five" list and adds a MyFiveFragmentPrays only when that list holds exactly
 * five entries. It then sets up the pull-to-refresh header and starts GetMy5. GetMy5 fetches the
 * list with the stored token, replaces the cache when the first id differs, records checklist
 * entries for prays that cannot be prayed and saves the new list. Its onPostExecute then either
 * adds the fragment or refreshes the existing one, and the database sources are shared fields
 * opened and closed around each use.
 */
package com.velriza;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.ChecklistDBDataSource;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Check;
import com.velriza.obj.Pray;
import com.velriza.util.Utils;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;

public class MyFiveActivity extends AppCompatActivity {
	
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Cached list read in onCreate; GetMy5 compares against it but never reassigns it.
	 */
	private ArrayList<Pray> my5;
	
	private PrayDBDataSource prayDBDataSource;
	private UserDBDataSource userDBDataSource;
	private CommentDBDataSource commentDBDataSource;
	private ChecklistDBDataSource checklistDBDataSource;
	
	private FragmentManager fragmentManager;
	private MyFiveFragmentPrays myFiveFragmentPrays;
	
	/**
	 * Category key under which these prays are read, deleted and saved in the local database.
	 */
	public static final String MY_FIVE = "my_five";
	
	private GetMy5 getMy5 = null;
	
	/**
	 * The sources are built here with the activity as context; onCreate builds the pray, user and
	 * comment sources again, but the checklist source is built only here.
	 */
	public MyFiveActivity(){
		prayDBDataSource = new PrayDBDataSource(this);
		userDBDataSource = new UserDBDataSource(this);
		commentDBDataSource = new CommentDBDataSource(this);
		checklistDBDataSource = new ChecklistDBDataSource(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.my5));
		
		setContentView(R.layout.activity_my_5);
		
		fragmentManager = getSupportFragmentManager();

		my5 = null;
		
		try {
			prayDBDataSource = new PrayDBDataSource(this);
			userDBDataSource = new UserDBDataSource(this);
			commentDBDataSource = new CommentDBDataSource(this);
			
			prayDBDataSource.open();
			userDBDataSource.open();
			commentDBDataSource.open();
			
			// Any failure while opening or reading leaves my5 null, and the finally block closes
			// all three sources either way.
			my5 = prayDBDataSource.getAllPrays(userDBDataSource, commentDBDataSource, MY_FIVE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			prayDBDataSource.close();
			userDBDataSource.close();
			commentDBDataSource.close();
		}
		
		// The cache is shown only when it holds all five prays; otherwise the screen waits for the
		// server result.
		if(my5!=null && my5.size()==5){
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// After a recreation the fragment manager may already hold the fragment, so it is
			// looked up instead of created, and the isAdded check below keeps it from being added
			// twice.
			if(savedInstanceState == null){
				myFiveFragmentPrays = new MyFiveFragmentPrays(my5, false);
			}else{
				myFiveFragmentPrays = (MyFiveFragmentPrays) fragmentManager.findFragmentById(R.id.fragmentNewList);
			}
			
			if(myFiveFragmentPrays == null)
				myFiveFragmentPrays = new MyFiveFragmentPrays(my5, false);
			
			if(!myFiveFragmentPrays.isAdded()){
				ft.add(R.id.fragmentNewList, myFiveFragmentPrays);
				ft.commit();
			}
		}
		
		
		// The refresh layout must exist before GetMy5 runs, because the task's onPreExecute calls
		// setRefreshing on it.
		createProgressBar();
		getMy5 = new GetMy5();
		Connection.executeAsyncTask(getMy5);
	}
	
	private void createProgressBar() {
		mPullToRefreshLayout = new PullToRefreshLayout(this);

		// Inserts the pull-to-refresh layout into the activity's content view; the header text
		// background, progress bar color and progress bar height then come from app resources.
		ActionBarPullToRefresh.from(this)
				.options(Options.create().scrollDistance(0.75f).build())
				.insertLayoutInto((ViewGroup) findViewById(android.R.id.content))
				.setup(mPullToRefreshLayout);

		DefaultHeaderTransformer transformer = (DefaultHeaderTransformer)mPullToRefreshLayout.getHeaderTransformer();
        View headerView = transformer.getHeaderView();
        TextView txtTitle = ((TextView) headerView.findViewById(R.id.ptr_text));
        txtTitle.setBackgroundColor(getResources().getColor(R.color.white));
        
        transformer.setProgressBarColor(getResources().getColor(R.color.actionbar_background));
        int height = (int) getResources().getDimension(R.dimen.progres_bar_height);
        
        transformer.setProgressBarHeight(height);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The fragment's dialog is dismissed before the activity finishes, both here for the
			// Up button and in onBackPressed.
			if(myFiveFragmentPrays != null)
				myFiveFragmentPrays.dismissDialog();
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		if(myFiveFragmentPrays != null)
			myFiveFragmentPrays.dismissDialog();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// A cancelled task skips onPostExecute, so it cannot touch the fragment manager or the
		// refresh layout after the activity is gone.
		if(getMy5 != null)
			getMy5.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Fetches the list in the background, syncs the database and returns the list, or returns null
	 * when the request or parsing fails.
	 */
	private class GetMy5 extends AsyncTask<String, Void, ArrayList<Pray>>{
		
		public GetMy5() {
			
		}
		
		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<Pray> doInBackground(String... params) {
			
			try {
				String url = "https://api.dailyintent.example/user/myfive?token=";
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The token comes from preferences with an empty default and is appended as the
				// URL's token parameter.
				String token = prefs.getString("Token", "");
				
				url = url + token;
				
				String json = Connection.getURLContent(url, null);
				JsonParser jsonParser = new JsonParser();
				Gson gson = new GsonBuilder().create();
				
				ArrayList<Pray> auxMy5 = gson.fromJson(jsonParser.parse(json).getAsJsonArray(), new TypeToken<List<Pray>>(){}.getType());
				
				// Sorting by timestamp fixes which element sits at index 0, the one compared with
				// the cache below.
				Pray.sortArraListTimestamp(auxMy5);
				
				// Database failures are caught in this inner block, so the fetched list is still
				// returned and shown even if saving fails.
				try {
					userDBDataSource.open();
					prayDBDataSource.open();
					commentDBDataSource.open();
					checklistDBDataSource.open();
					
					if(auxMy5 != null && !auxMy5.isEmpty()){
						
						if(my5 != null && !my5.isEmpty()){
							// A different first id means a new set of five: the old cached prays
							// are deleted and the prayed-today flag is reset to false.
							if(auxMy5.get(0).getId() != my5.get(0).getId()){
								MyFiveActivity.this.prayDBDataSource.deleteAllPrays(MY_FIVE);
								
								prefs.edit().putBoolean("prayedTodayMy5", false).commit();
							}
						}
						
						int countCannotPray = 0;
						
						for(int i=0; i<auxMy5.size(); i++){
							// Each pray that cannot be prayed is recorded once in the checklist
							// for today, with the author id from preferences (0 when missing) and
							// type 55.
							if(!auxMy5.get(i).isCan_pray()){
								countCannotPray++;
								
								if(!checklistDBDataSource.isTodoAdded(auxMy5.get(i).getId())){
									Check check = new Check();
									check.setAuthor_id(prefs.getLong("Id", 0));
									check.setTodo_id(auxMy5.get(i).getId());
									check.setDatestamp(Utils.getDateTodayFormatted(System.currentTimeMillis()));
									check.setType(55);
									
									checklistDBDataSource.saveChecklist(check);
								}
							}
						}
						
						// The flag is set true only when all five cannot be prayed; with four of
						// five, for example, it keeps its earlier value.
						if(countCannotPray == 5){
							prefs.edit().putBoolean("prayedTodayMy5", true).commit();
						}
						
						//salva no banco
						prayDBDataSource.savePrays(auxMy5, userDBDataSource, commentDBDataSource, MY_FIVE);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}finally{
					userDBDataSource.close();
					commentDBDataSource.close();
					prayDBDataSource.close();
					checklistDBDataSource.close();
				}
				
				return auxMy5;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Pray> result) {
			
			mPullToRefreshLayout.setRefreshing(false);
			
			try {
				// The server list is shown only when it has exactly five items, matching the rule
				// used for the cache in onCreate.
				if(result!=null && result.size()==5){
					
					// If onCreate added no fragment (cache missing or not five long), one is added
					// now; otherwise the existing fragment gets the new list and redraws.
					if(my5 == null || (my5!=null && my5.size()!=5)){
						FragmentTransaction ft = fragmentManager.beginTransaction();
						myFiveFragmentPrays = new MyFiveFragmentPrays(result, false);
						ft.add(R.id.fragmentNewList, myFiveFragmentPrays);
						ft.commit();
					}else{
						if(myFiveFragmentPrays!=null){
							myFiveFragmentPrays.setArrayMy5(result);
							myFiveFragmentPrays.notifyAdapter();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
		

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Analytics sessions follow the resume and pause cycle of this screen.
		Amplitude.startSession();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Amplitude.endSession();
		super.onPause();
	}

}
