/*
 * Composes and publishes a short text post (a pray) with @-mentions of other users. Typing '@'
 * turns on the shouldAutoComplete flag, and each later edit with three or more characters after
 * the '@' reschedules a 750 ms delayed GetMentionsRunnable. That runnable starts
 * GetMentionFromServer, which stores the server's matches in the "users_search" table and feeds
 * the merged local-and-search list to FollowingAdapter as the autocomplete dropdown. Picking a row
 * rewrites the partial mention as a highlighted "@username" and adds the user to arraySelection.
 * The send button posts through ConnectionToServer, or, with no stored token, writes the fields to
 * "PraySaved" preferences, which the static sendPray later turns back into request arguments.
 */
package com.velriza;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;
import com.velriza.obj.User;
import com.velriza.util.CustomFontHelper;
import com.velriza.util.ExplorerDialogActivity;
import com.velriza.util.ImageLoader;
import com.velriza.util.TypefaceTextView;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;

public class PrayActivity extends AppCompatActivity {

	private TextView textViewMention;
	private AutoCompleteTextView prayContent;
	private TextView placePray;
	private LinearLayout layoutPlace;
	private ConnectionToServer conn;
	/**
	 * NaN means no coordinate is known; both request builders send latitude and longitude only
	 * when the value is not NaN.
	 */
	private double longitude = Double.NaN;
	private double latitude = Double.NaN;
	private ProgressBar progressBar;
	/**
	 * Read from the "registered" extra. When false, the send flow shows the explorer popup and
	 * ConnectionToServer skips both its progress dialog and its result handling.
	 */
	private boolean REGISTERED = true;
	private boolean fromChat = false;
	/**
	 * Comma-separated chat ids, sent as "chats_ids" only when fromChat is set. getStringExtra
	 * returns null when the extra is absent, so this can become null and replace the "" default.
	 */
	private String chats_ids = "";
	private boolean fastRegister = false;
	private boolean fromNotification = false;
	private TextWatcher mTextEditorWatcher;
	/**
	 * Gate for every mention lookup and for the adapter's filter. It turns on when the character
	 * just before the cursor is '@'. It turns off when the text ends in a space or when a
	 * suggestion is picked.
	 */
	private boolean shouldAutoComplete;
	private ImageView avatar;
	private ImageLoader imageLoader;
	private TextView charCounter;
	private PrayDBDataSource prayDBDataSource;
	private UserDBDataSource userDBDataSource;
	private CommentDBDataSource commentDBDataSource;
	private User myUser;
	private SharedPreferences prefs;
	private FollowingAdapter adapterSuggestion;
	private ArrayList<User> arraySelection;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * The running lookup task, if any. Before a new lookup starts, or when the query becomes too
	 * short, this one is cancelled and cleared.
	 */
	private GetMentionFromServer getMentionFromServer;
	private Handler mHandler;
	/**
	 * One shared debounce runnable. Its query is overwritten on each edit, so the request that
	 * finally runs uses the latest text.
	 */
	private GetMentionsRunnable getMentionsRunnable;

	/**
	 * On API levels below Honeycomb this returns null, which tells the layout inflater to build
	 * the view itself through its default path.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs);
        } else {
            return null;
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
		setContentView(R.layout.activity_pray);
		mHandler = new Handler();

		// Each flag falls back to its default when the intent carries no such extra.
		if (getIntent() != null) {
			fromChat = getIntent().getBooleanExtra("fromChat", false);
			chats_ids = getIntent().getStringExtra("chats_ids");
			REGISTERED = getIntent().getBooleanExtra("registered", true);
			fromNotification = getIntent().getBooleanExtra("fromNotification", false);
			fastRegister = getIntent().getBooleanExtra("startWithFastRegister", false);
		}

		textViewMention = (TextView) findViewById(R.id.mention);
		textViewMention.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The indices are ordered and clamped by getContentSelection. With no selection
				// this inserts "@" at the cursor; otherwise it replaces the selected text. The
				// edit then triggers afterTextChanged, which sees '@' before the cursor and starts
				// autocomplete.
				int selectionPosition[] = getContentSelection();
				prayContent.getText().replace(selectionPosition[0], selectionPosition[1], "@", 0, 1);
			}
		});
		shouldAutoComplete = false;

		avatar = (ImageView) findViewById(R.id.imageAvatarPray);
		
		prayContent = (AutoCompleteTextView) findViewById(R.id.editTextPrayContent);
		
		CustomFontHelper.setCustomFontFromJava(prayContent, getApplicationContext(), "fonts/roboto_light.ttf");

		prayContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					try {
						String content = s.toString();
						int selectionPosition[] = getContentSelection();

						// Example: text "hi @" with the cursor at 4 gives charAt(3) == '@', so
						// autocomplete starts. With the cursor at 0 the index is -1, charAt
						// throws, and the catch below ends handling for that edit.
						if (!shouldAutoComplete && selectionPosition[1] != -1 && selectionPosition[1] - 1 < content.length() && content.charAt(selectionPosition[1] - 1) == '@') {
							shouldAutoComplete = true;
						}
						// A trailing space ends the current mention. On empty text charAt(-1)
						// throws, and the catch skips the lookup logic.
						if (content.charAt(content.length() - 1) == ' ') shouldAutoComplete = false;
						if (shouldAutoComplete) {
                            // Only the text before the cursor is searched, so the mention being
                            // typed is the last '@' to the cursor's left.
                            int lastArrobaIndex = content.substring(0, selectionPosition[1]).lastIndexOf("@");
                            if (lastArrobaIndex != -1) {
                                // Example: "hello @joh" with the cursor at 10 gives a last '@' at
                                // 6 and a search of "joh". That is three characters, so a lookup
                                // is scheduled.
                                String search = content.substring(lastArrobaIndex + 1, selectionPosition[1]).trim();

                                if (search.length() >= 3) {
                                    if (getMentionsRunnable == null)
                                        getMentionsRunnable = new GetMentionsRunnable(search);
                                    else
                                        getMentionsRunnable.setSeach(search);

                                    // Removing before posting debounces the lookup. Each edit
                                    // within 750 ms pushes the request back, so only a pause in
                                    // typing reaches the server.
                                    mHandler.removeCallbacks(getMentionsRunnable);
                                    mHandler.postDelayed(getMentionsRunnable, 750);
                                } else {
                                    // A query shorter than three characters cancels both the
                                    // running task and the pending runnable, and hides the header
                                    // progress bar.
                                    if (getMentionFromServer != null) {
                                        getMentionFromServer.cancel(true);
                                        getMentionFromServer = null;
                                    }
                                    mHandler.removeCallbacks(getMentionsRunnable);
                                    mPullToRefreshLayout.setRefreshing(false);
                                }
                            }
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		});		
		layoutPlace = (LinearLayout) findViewById(R.id.layoutPlace);
		placePray = (TextView) findViewById(R.id.placePray);
		//TO GET THE COUNT OF CHAR
		charCounter = (TextView) findViewById(R.id.countChars);
		
		mTextEditorWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                //This sets a textview to the number of characters left
            	int charsLeft = 259 - s.length();
            	
            	if (charsLeft < 0){
            		charCounter.setTextColor(getResources().getColor(R.color.textPrayActionBar));
            	}
            	else {
            		charCounter.setTextColor(getResources().getColor(R.color.colorNumbersActionBarBottomPray));
            	}
            	charCounter.setText(String.valueOf(charsLeft));
            }

			public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }
	    };
		prayContent.addTextChangedListener(mTextEditorWatcher);

		if (!REGISTERED) {
			try {
				//this is to make to do not allways the normal one to go in first.
				Random gen = new Random();
			    // nextInt(2) returns 0 or 1, so unregistered users start with either welcome text
			    // about half the time each.
			    int x = gen.nextInt(2);
				if (x == 0) {
					prayContent.setText(getString(R.string.newPrayWelcomeMessage));
				}
				else {
					prayContent.setText(getString(R.string.newPrayWelcomeMessage2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		layoutPlace.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
			}
		});	
	
		progressBar = (ProgressBar) findViewById(R.id.progressBarLocation);
	
		imageLoader = new ImageLoader(PrayActivity.this);
		//TO GET IMAGE PROFILE, BY THE ID--------------------------------
		userDBDataSource = new UserDBDataSource(getApplicationContext());
		// Loads the signed-in user from the "users" table by the "Id" preference, which defaults
		// to 0, to show the avatar. The source is closed in finally even when open or the query
		// fails.
		try {
			userDBDataSource.open();
			myUser = userDBDataSource.getUser(prefs.getLong("Id", 0L), "users");
			if (myUser != null) {
				imageLoader.DisplayImage(myUser.getAvatar(), avatar);			
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			userDBDataSource.close();
		}

		// Seeds the dropdown from locally stored users before any server lookup happens.
		populateFromDB();

		// The pull-to-refresh header serves only as a busy indicator for mention lookups.
		// afterTextChanged and GetMentionFromServer call setRefreshing on it.
		createProgressBar();
	}

	private void createProgressBar() {

		// The layout is inserted around the activity's content view, so its header bar shows above
		// the whole screen.
		mPullToRefreshLayout = new PullToRefreshLayout(PrayActivity.this);

		ActionBarPullToRefresh.from(PrayActivity.this)
				// We need to insert the PullToRefreshLayout into the Activity's ViewGroup
				.options(Options.create().scrollDistance(0.75f).build())
				.insertLayoutInto((ViewGroup)findViewById(android.R.id.content))
				.setup(mPullToRefreshLayout);

		DefaultHeaderTransformer dht = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
		dht.getHeaderView().findViewById(R.id.ptr_text).setBackgroundColor(getResources().getColor(R.color.white));
		dht.setProgressBarColor(getResources().getColor(R.color.actionbar_background));
		dht.setProgressBarHeight((int)getResources().getDimension(R.dimen.progres_bar_height));
	}

	/**
	 * Resets arraySelection to empty and loads all local users into the suggestion adapter. If the
	 * table is empty, no adapter is set and adapterSuggestion stays as it was, possibly null,
	 * until a server lookup returns users.
	 */
	private void populateFromDB() {
		try {

			arraySelection = new ArrayList<User>();

			if (userDBDataSource == null)
				userDBDataSource = new UserDBDataSource(getApplicationContext());

			userDBDataSource.open();

			ArrayList<User> mutualContacts = userDBDataSource.getAllUsers();

			if (mutualContacts != null && mutualContacts.size() > 0) {

				if (adapterSuggestion == null) {
					adapterSuggestion = new FollowingAdapter(getApplicationContext(), mutualContacts, true);
					if (prayContent != null) prayContent.setAdapter(adapterSuggestion);
				}
				else {
					adapterSuggestion.setArrayFollowing(mutualContacts);
					if (prayContent != null) prayContent.setAdapter(adapterSuggestion);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (userDBDataSource != null)
				userDBDataSource.close();
		}

	}
    /**
     * Builds the mention search URL from the stored "Token" preference and the URL-encoded query;
     * a space in the query becomes '+'. If building it throws, the method returns "".
     */
    public String getURLMention(String search){
        String URL = "";
        if(prefs==null){
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        if (prefs != null) {
            try {
                URL = "https://api.service.example"
                        + "/user/mentionator?"
                        + "token=" + prefs.getString("Token", null)
                        + "&q=" + URLEncoder.encode(search, "UTF-8");
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return URL;
    }
    /**
     * Selection indices are -1 when the view has none, so both are clamped to 0. They are then
     * ordered so index 0 is never greater than index 1. Example: start 8 and end 3 gives {3, 8}.
     */
    private int[] getContentSelection() {
        int start = Math.max(prayContent.getSelectionStart(), 0);
        int end = Math.max(prayContent.getSelectionEnd(), 0);
        return new int[]{Math.min(start, end), Math.max(start, end)};
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pray, menu);

		// The send control is a custom action view, so its click listener is set here instead of
		// in onOptionsItemSelected.
		final LinearLayout sendPray = (LinearLayout) MenuItemCompat.getActionView(menu.findItem(R.id.action_pray));

		((LinearLayout) sendPray.findViewById(R.id.actionBarSendPray)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (prayContent.getText().length() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.messageNoText), Toast.LENGTH_SHORT).show();
					return ;
				}
				// Anything up to 259 characters, a counter of 0 or more, is accepted; longer text
				// only shows the invalid-message toast.
				if (prayContent.getText().length() <= 259) {

					Amplitude.logEvent("Publishes a pray");
					if(prefs.getString("Token", null)!=null){
						// For unregistered users the popup opens while the post is still sent in
						// the background.
						if (!REGISTERED) ExplorerDialogActivity.createPopupPrayNew(PrayActivity.this, null, null, false, fastRegister);
						//there no errors with the number of carachters and the content
						conn = new ConnectionToServer();

						Connection.executeAsyncTask(conn, getURL());
					}
					else{
						//no token yet: keep the pray in shared preferences to send it later
						HashMap<String, String> pray_args = savePrayForLater();

						SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("PraySaved", MODE_PRIVATE).edit();
						Set<String> keys = pray_args.keySet();

						Iterator<String> iterator = keys.iterator();
						String key = null;

						while(iterator.hasNext()){
							key = iterator.next();
							editor.putString(key, pray_args.get(key));
						}

						editor.commit();

						ExplorerDialogActivity.createPopupPrayNew(PrayActivity.this, null, null, false, fastRegister);
					}
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.messageNoValid), Toast.LENGTH_SHORT).show();
					return ;
				}	
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	
	private HashMap<String, String> savePrayForLater() {

		//HashMap to save all the info
		String content = prayContent.getText().toString();
		if (content == null) {
			content = "";
		}
		HashMap<String, String> pray_args = new HashMap<String, String>();
		pray_args.put("content", content);
		if (!Double.isNaN(latitude)) {
			pray_args.put("latitude", String.valueOf(latitude));
		}
		if (!Double.isNaN(longitude)) {
			pray_args.put("longitude", String.valueOf(longitude));
		}

		if (fromChat) {
			pray_args.put("chats_ids", chats_ids);
		}

		if (arraySelection != null && arraySelection.size() > 0) {
			JSONArray mentionsJson = new JSONArray();
			JSONObject tempMentions;
			for (User tempUser : arraySelection) {
				if (tempUser != null && content.contains("@" + tempUser.getUser_name())) {
					tempMentions = new JSONObject();
					try {
						tempMentions.put("id", tempUser.getId());
						tempMentions.put("value", tempUser.getUser_name());
						mentionsJson.put(tempMentions);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			pray_args.put("mentions", mentionsJson.toString());
		}

		return pray_args;
	}

	/**
	 * Rebuilds post arguments from the given preferences plus the supplied token. Each key is
	 * added only when the preference holds a value, except that chats_ids is rewritten around the
	 * caller's own Id.
	 */
	public static HashMap<String, String> sendPray(SharedPreferences prefs, String token, long Id) {
		
		HashMap<String, String> pray_args = new HashMap<String, String>();
		pray_args.put("token", token);
		if(prefs.getString("content", null)!=null) pray_args.put("content", prefs.getString("content", ""));
		
		String latitude_saved = prefs.getString("latitude", null);
		if(latitude_saved!=null) pray_args.put("latitude", latitude_saved);
		
		String longitude_saved = prefs.getString("longitude", null);
		if(longitude_saved!=null) pray_args.put("longitude", longitude_saved);
		
		String location_name = prefs.getString("location_name", null);
		if(location_name!=null) pray_args.put("location_name", location_name);
		
		String chats_ids = prefs.getString("chats_ids", null);		
		if(chats_ids!=null){
			try{
				String[] arr_chats_ids = chats_ids.split(",");
				// A value that does not split into exactly two parts is dropped. A number that
				// fails to parse is caught, and chats_ids is left out.
				if(arr_chats_ids.length==2){
					// Takes the first id if it is positive, otherwise the second, as the other
					// party. The pair is then written in ascending order with Id. Example: "0,57"
					// with Id 12 gives "12,57"; "57,0" with Id 90 gives "57,90".
					long id_other = Long.parseLong(arr_chats_ids[0])>0?Long.parseLong(arr_chats_ids[0]):Long.parseLong(arr_chats_ids[1]);
					String chats_ids_ordered = (id_other<Id)?(id_other + "," + Id):(Id + "," + id_other);	
					pray_args.put("chats_ids", chats_ids_ordered);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		String mentions = prefs.getString("mentions", null);
		if (mentions != null) {
			pray_args.put("mentions", mentions);
		}
		
		return pray_args;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // When the screen was opened from a notification, Up starts Tabs through a fresh task
            // stack, so the user lands on the main screen instead of leaving the app.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                if (fromNotification) {
                    Intent upIntent = new Intent(this, Tabs.class);
                    TaskStackBuilder.create(this)
                            .addNextIntent(upIntent)
                            .startActivities();
                    finish();
                }
                else finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Clears the "users_search" table so lookup results do not outlive this screen. It then
	 * cancels any post or lookup still running.
	 */
	@Override
	protected void onDestroy() {
		//delete all users from search
		if (userDBDataSource == null)
			userDBDataSource = new UserDBDataSource(getApplicationContext());

		try {
			userDBDataSource.open();
			userDBDataSource.deleteAllUsers("users_search");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			userDBDataSource.close();
		}

		if (conn != null) conn.cancel(true);
		if (getMentionFromServer != null) getMentionFromServer.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}


    /**
     * Publishes the text to the server and stores the returned Pray locally. For registered users
     * it hands the Pray back to the caller as the activity result and closes the screen.
     */
    private class ConnectionToServer extends AsyncTask<String, Void, Pray>{
		
		private Pray pray;
		/**
		 * Created together with the task, bound to this activity, and shown only for registered
		 * users.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(PrayActivity.this);
		private Gson gson;
		private ArrayList<User> arrayMentions;

		
		public ConnectionToServer() {

		}
		
		@Override
		protected void onPreExecute() {

			// A snapshot of the picks is taken on the UI thread before the background work starts,
			// so picks made after tapping send do not change this request.
			arrayMentions = (ArrayList<User>) arraySelection.clone();

			// These replace the activity's shared data-source fields with fresh instances for this
			// task.
			prayDBDataSource = new PrayDBDataSource(getApplicationContext());
			userDBDataSource = new UserDBDataSource(getApplicationContext());
			commentDBDataSource = new CommentDBDataSource(getApplicationContext());
			if (progressDialog!= null && REGISTERED) {
				progressDialog.setMessage(getString(R.string.sendingPray));
				progressDialog.setCancelable(false);
				try {				
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			super.onPreExecute();
		}

		/**
		 * strArgs[0] is the post URL. The server's JSON object is parsed into a Pray and saved,
		 * with its users and comments, in the "prays" table. A local save failure is only logged,
		 * and the Pray is still returned. Any network or parse failure returns null.
		 */
		@Override
		protected Pray doInBackground(String... strArgs) {
			try {
				gson = new GsonBuilder().create();
				JsonParser jsonParser = new JsonParser();
				JsonObject jsonObj;
				String result = "";
				
				HashMap<String, String> pray_args = new HashMap<String, String>();
				
				String content = prayContent.getText().toString();
				if (content == null) {
					content = "";
				}
				pray_args.put("token", prefs.getString("Token", null));
				pray_args.put("content", content);
				if (!Double.isNaN(latitude)) {
					pray_args.put("latitude", String.valueOf(latitude));
				}
				if (!Double.isNaN(longitude)) {
					pray_args.put("longitude", String.valueOf(longitude));
				}

				if (fromChat) {
					pray_args.put("chats_ids", chats_ids);
				}

				if (arrayMentions != null && arrayMentions.size() > 0) {
					JSONArray mentionsJson = new JSONArray();
					JSONObject tempMentions;
					for (User tempUser : arrayMentions) {
						if (tempUser != null && content.contains("@" + tempUser.getUser_name())) {
							tempMentions = new JSONObject();
							tempMentions.put("id", tempUser.getId());
							tempMentions.put("value", tempUser.getUser_name());
							mentionsJson.put(tempMentions);
						}
					}
					pray_args.put("mentions", mentionsJson.toString());
				}

				result = Connection.postMethod(strArgs[0], pray_args, "POST", prefs);

				jsonObj = jsonParser.parse(result).getAsJsonObject();
				
				pray = gson.fromJson(jsonObj, Pray.class);	
		
				try {
					prayDBDataSource.open();
					userDBDataSource.open();
					commentDBDataSource.open();
					prayDBDataSource.savePray(pray, userDBDataSource, commentDBDataSource, "prays");
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					prayDBDataSource.close();
					userDBDataSource.close();
					commentDBDataSource.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				pray = null;
			}
			return pray;
		}

		protected void onPostExecute(Pray result){
			
			// Only registered users get the result passed back and the screen closed. For
			// unregistered users the activity stays open behind the popup. A pray that was not
			// published keeps the screen open with its text.
			if (progressDialog!=null && REGISTERED) {
				try {
					if (result == null) {
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), getString(R.string.requestFailed), Toast.LENGTH_SHORT).show();
						return;
					}
					Amplitude.logEvent("Pray published");
					progressDialog.dismiss();

					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putParcelable("pray", result);
					intent.putExtras(b);

			        // When this activity is embedded in a parent, the result is set on the parent
			        // so the caller that started the parent receives it.
			        if (getParent() == null) {
			        	setResult(RESULT_OK, intent);
			        }
			        else {
			        	getParent().setResult(RESULT_OK, intent);
			        }

					if (fromNotification) {

						Intent upIntent = new Intent(PrayActivity.this, Tabs.class);
						TaskStackBuilder.create(PrayActivity.this)
								.addNextIntent(upIntent)
								.startActivities();
						finish();
					}
					else finish();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			super.onPostExecute(result);
		}	
	}
	
	@Override
	protected void onResume() {
		// The analytics session is started on resume and ended on pause, so it covers only the
		// time the screen is in front.
		Amplitude.startSession();
		super.onResume();
	}
	
	@Override protected void onPause() {
	     Amplitude.endSession();
	     super.onPause();
	}
	
	private String getURL() {
		return "https://api.service.example" + "/pray";
	}

	/**
	 * Arguments are the lookup URL and the raw search text. Returns the merged user list, the
	 * server list if merging fails, or null on network or parse failure.
	 */
	private class GetMentionFromServer extends AsyncTask<String, Void, ArrayList<User>>{

		public GetMentionFromServer() {
		}

		@Override
		protected void onPreExecute() {
			mPullToRefreshLayout.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<User> doInBackground(String... strArgs) {
			try {
				Gson gson = new GsonBuilder().create();
				JsonParser jsonParser = new JsonParser();

				String result = Connection.getURLContent(strArgs[0], null);
				// The endpoint must answer with a JSON array of users; anything else throws and
				// the task returns null.
				JsonArray jsonArray = jsonParser.parse(result).getAsJsonArray();
				ArrayList<User> result_pojo = gson.fromJson(jsonArray, new TypeToken<List<User>>(){}.getType());

				// An empty server answer is returned as is, leaving the search table untouched.
				if (result_pojo != null && result_pojo.size() > 0) {

					if (userDBDataSource == null)
						userDBDataSource = new UserDBDataSource(getApplicationContext());
					try {
						userDBDataSource.open();
						//delete all the data but the mutual contacts
						userDBDataSource.deleteAllUsers("users_search");
						userDBDataSource.saveAllUsersInSearchTable(result_pojo);

						result_pojo = userDBDataSource.searchLocalUserAndInSearch(strArgs[1]);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						userDBDataSource.close();
					}
				}
				return result_pojo;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	    
		/**
		 * A null result keeps the current suggestions. Otherwise the list is swapped in, the
		 * adapter is reattached, and the dropdown opens only when there is at least one row.
		 */
		protected void onPostExecute(ArrayList<User> result_users) {
			mPullToRefreshLayout.setRefreshing(false);
			if(result_users!=null){
				//opens the list and put the listview
				
				if (adapterSuggestion == null) {
					adapterSuggestion = new FollowingAdapter(getApplicationContext(), result_users, true);
					if (prayContent != null) prayContent.setAdapter(adapterSuggestion);
				}
				else {
					adapterSuggestion.setArrayFollowing(result_users);
					if (prayContent != null) prayContent.setAdapter(adapterSuggestion);
				}
				try {
					if (adapterSuggestion.getCount() > 0) prayContent.showDropDown();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			super.onPostExecute(result_users);

		}
	}

	/**
	 * Keeps its own list in arrayPeople; getCount and getView read that list, not ArrayAdapter's
	 * internal one. setArrayFollowing only swaps the reference, so callers refresh through
	 * notifyDataSetChanged or setAdapter.
	 */
	private class FollowingAdapter extends ArrayAdapter<User> implements Filterable {

		private LayoutInflater inflater;
		private ArrayList<User> arrayPeople;
		private ImageLoader imageLoader;
		private boolean suggestion;

		public void setArrayFollowing(ArrayList<User> arrayFollowings) {
			this.arrayPeople = arrayFollowings;
		}

		public FollowingAdapter(Context context, 
				ArrayList<User> result_users, boolean isSuggestion){
			super(context, R.layout.following_item, result_users);

			arrayPeople = result_users;

			imageLoader=new ImageLoader(context);


			inflater = LayoutInflater.from(context);

			suggestion = isSuggestion;
		}

		@Override
		public int getCount() {
			if (arrayPeople != null) return arrayPeople.size();
			else return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			final ViewHolder holder;

			// Rows are recycled: the child views are looked up once and cached in a ViewHolder
			// stored as the row's tag.
			if (view == null) {

				holder = new ViewHolder();				
				view = inflater.inflate(R.layout.following_item, null);

				holder.imageUser = (ImageView) view.findViewById(R.id.followingUserImage);

				holder.textName = (TypefaceTextView) view.findViewById(R.id.followingTextName);

				holder.linearLayoutFollowing = (LinearLayout) view.findViewById(R.id.linearLayoutFollowing);

				holder.userName =  (TypefaceTextView) view.findViewById(R.id.followingUserName);
				holder.city =  (TypefaceTextView) view.findViewById(R.id.UserTextCity);

				holder.layoutBtnFollow = (LinearLayout) view.findViewById(R.id.linearLayoutButtonFollow);

				view.setTag(holder);
			}
			else {
				holder=(ViewHolder)view.getTag();
			}

			if (arrayPeople != null && position < arrayPeople.size() && arrayPeople.get(position) != null) {


				imageLoader.DisplayImage(arrayPeople.get(position).getAvatar(), holder.imageUser);

				holder.textName.setText(arrayPeople.get(position).getName());

				// Each suggestion row shows only the avatar and display name; the city, user name
				// and follow button are hidden.
				holder.city.setVisibility(View.GONE);
				holder.userName.setVisibility(View.GONE);

				holder.layoutBtnFollow.setVisibility(View.GONE);

				holder.linearLayoutFollowing.setBackgroundResource(R.drawable.item_background_holo_light_white);

			}
			holder.linearLayoutFollowing.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only suggestion adapters react to clicks, and only when the row and
					// arraySelection exist.
					if(suggestion){
						if(arrayPeople!=null && position<arrayPeople.size() && arrayPeople.get(position)!=null && arraySelection!=null){
							//get the user and keep it in the selection used for the mentions of the pray
							try{
								// The flag is cleared before the text is edited, so the watcher
								// does not treat the rewritten mention as a new one.
								shouldAutoComplete = false;

								User user = arrayPeople.get(position);
								notifyDataSetChanged();

								try {
									int selectionPosition[] = getContentSelection();
									String text = prayContent.getText().toString();
									int lastArrobaIndex = text.substring(0, selectionPosition[1]).lastIndexOf("@");
									if (lastArrobaIndex != -1) {

										String userMentioned = "@" + user.getUser_name();
										// Example: text "hi @jo" with the cursor at 6 and user
										// "john". The last '@' is at 3, so 3..6 becomes "@john",
										// giving "hi @john". The red span covers 3..8, and the
										// cursor moves to 8.
										prayContent.getText().replace(lastArrobaIndex, selectionPosition[1], userMentioned, 0, userMentioned.length());

										Spannable spn = new SpannableString(prayContent.getText());
										spn.setSpan(new BackgroundColorSpan(0xFFFF4444), lastArrobaIndex, lastArrobaIndex + userMentioned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										prayContent.setText(spn, TextView.BufferType.SPANNABLE);

										prayContent.setSelection(lastArrobaIndex + userMentioned.length());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								// The user is added even when the text rewrite above failed. The
								// mentions filter at send time then decides whether it is sent.
								arraySelection.add(user);

								prayContent.dismissDropDown();

								// The pick ends the lookup, so any running task and pending
								// runnable are stopped.
								if (getMentionFromServer != null) {
									getMentionFromServer.cancel(true);
									getMentionFromServer = null;
								}
								mHandler.removeCallbacks(getMentionsRunnable);
								mPullToRefreshLayout.setRefreshing(false);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			return view;
		}
		
		@Override
	    public Filter getFilter() {
	        return filterByName;
	    }
		
		/**
		 * Returns null when autocomplete is off, so publishResults leaves the list alone.
		 * Otherwise it searches local and search-table users by the text after the last '@' before
		 * the cursor.
		 */
		Filter filterByName = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				if(constraint!=null && shouldAutoComplete){

					String search = constraint.toString();

					FilterResults results = new FilterResults();

					try {
						int selectionPosition[] = getContentSelection();
						// Example: constraint "hi @jo" with the cursor at 6. The prefix up to and
						// including '@' is "hi @", so the search becomes "jo". With no '@' the
						// prefix is "" and the whole text up to the cursor is searched. If slicing
						// throws, the full constraint is searched.
						String text = search.substring(0, search.substring(0, selectionPosition[1]).lastIndexOf("@") + 1);
						search = search.substring(text.length(), selectionPosition[1]);

					} catch (Exception e) {
						e.printStackTrace();
					}


					try {
						if (userDBDataSource == null) userDBDataSource = new UserDBDataSource(getApplicationContext());
						userDBDataSource.open();
						ArrayList<User> result = userDBDataSource.searchLocalUserAndInSearch(search);
						// With no matches, values stays null and count stays 0, so publishResults
						// keeps the current list.
						if(result!=null && result.size()>0){		    				
							results.values = result.clone();
							results.count = result.size();
						}
					} catch (SQLException e) {		    				
						e.printStackTrace();
					} finally {
						if (userDBDataSource != null) userDBDataSource.close();
					}

		            return results;
				}
				else {
					return null;
				}
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// The flag is checked again because a pick may have turned autocomplete off while
				// filtering ran.
				if (constraint != null && results != null && results.values != null && shouldAutoComplete) {

					ArrayList<User> result = (ArrayList<User>) results.values;

					if(result!=null){
						setArrayFollowing(result);
						notifyDataSetChanged();                       
					}
				}     
			}
		};

		class ViewHolder {

			private TextView textName;
			private TextView city;
			private LinearLayout linearLayoutFollowing;
			private ImageView imageUser;
			private TextView userName;
			private LinearLayout layoutBtnFollow;

		}
	}

	/**
	 * The debounced step posted by the text watcher. It checks the three-character minimum again
	 * and replaces any running lookup with a new one.
	 */
	private class GetMentionsRunnable implements Runnable {
		private String search;
		public GetMentionsRunnable(String search) {
			this.search = search;
		}
		public void setSeach(String search) {
			this.search = search;
		}
		@Override
		public void run() {
			if (search != null && search.length() >= 3) {

				if (getMentionFromServer != null) {
					getMentionFromServer.cancel(true);
					getMentionFromServer = null;
				}

				getMentionFromServer = new GetMentionFromServer();
				Connection.executeAsyncTask(getMentionFromServer, getURLMention(search), search);
			}

		}
	}
}
