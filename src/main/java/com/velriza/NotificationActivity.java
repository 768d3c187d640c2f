/*
 * Shows the user's notification list and keeps it in step with the server and a local database.
 * onCreate clears the stored unread count, posts a mark-all-read request, and starts a
 * ConnectionToServer task for page 1. Each first-page task shows cached rows, downloads a JSON
 * page, rewrites the database and refreshes the shared adapter; later pages are appended instead.
 * The adapter's getView asks for the next page when the last row is bound, using the page,
 * isMoreNotifications and loadingNewPage fields, which pull to refresh resets. Tapping a row marks
 * it read on the server and in the database, then opens a screen chosen by its type string.
 */
package com.velriza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.NotificationDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Notification;
import com.velriza.util.ImageLoader;
import com.velriza.util.ListViewNoError;
import com.velriza.util.RelativeTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements OnRefreshListener so the pull-to-refresh layout set up in onCreate calls
 * onRefreshStarted when the user pulls the list.
 */
public class NotificationActivity extends AppCompatActivity implements OnRefreshListener {

	/**
	 * First-page task; it is replaced on each pull to refresh and cancelled in onDestroy.
	 */
	private ConnectionToServer conn;
	/**
	 * Only the most recent next-page task is kept here, so only that one can be cancelled in
	 * onDestroy.
	 */
	private ConnectionToServer connLoadMore;
	private ReadNotifications readNotifications;
	private SetNotificationAsRead setNotificationAsRead;
	private NotificationAdapter adapter;
	private ListViewNoError listView;
	
	/**
	 * Set from the launching intent's "fromNotification" extra; when true, Back and Up open Tabs
	 * instead of just closing.
	 */
	private boolean fromNotification;
	
	/**
	 * 1-based page number sent in the request; getView increments it and onRefreshStarted resets
	 * it to 1.
	 */
	private int page = 1;
	/**
	 * Cleared when a task reports a count of 0; while false, reaching the last row requests no
	 * more pages.
	 */
	private boolean isMoreNotifications = true;
	/**
	 * Set when a next-page task starts; onPostExecute clears it only on a nonzero count when the
	 * adapter already exists, so one page load runs at a time.
	 */
	private boolean loadingNewPage = false;
	
	//Database
	private UserDBDataSource userDBDataSource;
	/**
	 * Both data sources are created lazily, in onPreExecute or the row click handler, and are
	 * opened and closed around each use.
	 */
	private NotificationDBDataSource notificationDBDataSource;
	
	//Pull to Refresh
	private PullToRefreshLayout mPullToRefreshLayout;
	
	@Override
	public View onCreateView (View parent, String name, Context ctx, AttributeSet attrs){
		// Below HONEYCOMB this returns null, which makes the inflater fall back to its default
		// view creation.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			return super.onCreateView(parent, name, ctx, attrs);
		} else return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NotificationActivity.this);
		// Opening the screen resets the stored unread counter to 0; commit writes it
		// synchronously.
		settings.edit().putInt("notificationCount", 0).commit();
		
		final ActionBar actionBar = getSupportActionBar();
        // The Up button shown here is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.notificationTitle));
		
		// The layout must be set before findViewById, or the list and refresh layout lookups
		// return null.
		setContentView(R.layout.activity_notification);
		
		listView = (ListViewNoError)findViewById(R.id.listViewNotification);
		
		// Without extras, fromNotification keeps its default of false.
		if(getIntent()!=null && getIntent().getExtras()!=null){
			Bundle b = getIntent().getExtras();
			fromNotification = b.getBoolean("fromNotification", false);
		}
		
		// Now find the PullToRefreshLayout to setup
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout_notification);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(this)
                // Every child of the layout can start a refresh
                .allChildrenArePullable()
                // This activity handles the refresh
                .listener(this)
                // We can now complete the setup as desired
                .setup(mPullToRefreshLayout);
		
		readNotifications = new ReadNotifications();
		// Marks every notification read on the server in the background; its result is ignored.
		Connection.executeAsyncTask(readNotifications);
        
		// A first page that is not from a pull, so onPreExecute shows the refresh indicator
		// itself.
		conn = new ConnectionToServer(false, false);
		Connection.executeAsyncTask(conn, getURL(page));
	}
	
	/**
	 * Builds the list request from the page number, the current time in seconds and the stored
	 * "Token" value. A missing token is concatenated as the text "null". For example, getURL(2)
	 * yields a query with page=2.
	 */
	public String getURL(int pageNumber){
		// Whole seconds since the epoch; integer division drops the milliseconds.
		Long epoch = System.currentTimeMillis()/1000;
		String token;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		token = settings.getString("Token", null);
		
		return "https://api.moodnotes.example/notification?page=" + pageNumber + "&timestamp="  + epoch + "&token=" + token + "&platform=android";
	}
	
	/**
	 * newPage false means replace the list and database with page 1; true means append the
	 * downloaded rows. fromPullToRefresh skips setRefreshing because the pull already shows the
	 * indicator.
	 */
	private class ConnectionToServer extends AsyncTask<String, Void, Integer>{
		
		private boolean newPage; 
		private boolean fromPullToRefresh;
		private Gson gson;
		/**
		 * Holds the cached rows first, then the downloaded page, and finally either the full
		 * stored list or just the new page for onPostExecute.
		 */
		private ArrayList<Notification> listNotification;
		
		public ConnectionToServer(boolean newPage, boolean fromPullToRefresh){
			this.newPage = newPage;
			this.fromPullToRefresh = fromPullToRefresh;
		}
		
		@Override
		protected void onPreExecute() {
			if(!fromPullToRefresh && mPullToRefreshLayout != null)
				mPullToRefreshLayout.setRefreshing(true);
			
			if(notificationDBDataSource == null)
				notificationDBDataSource = new NotificationDBDataSource(getApplicationContext());
        	if(userDBDataSource == null)
        		userDBDataSource = new UserDBDataSource(getApplicationContext());
        	
        	// For a first page, stored rows are shown at once, before the download finishes, so
        	// the screen is not empty while waiting.
        	if(!newPage){
        		try {
            		notificationDBDataSource.open();
            		userDBDataSource.open();
            		listNotification = notificationDBDataSource.getAllNotifications(userDBDataSource);	
            		// An empty cache leaves the adapter untouched; if it is still null,
            		// onPostExecute creates it.
            		if(listNotification != null && listNotification.size() > 0){
            			adapter = new NotificationAdapter(getApplicationContext(), listNotification);
            			listView.setAdapter(adapter);
            		}
            	} catch (SQLException e){
            		e.printStackTrace();
            	} finally {
            		notificationDBDataSource.close();
            		userDBDataSource.close();
            	}
        	}
        	
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... url) {
			try{
				gson = new GsonBuilder().create();
				JsonParser parser = new JsonParser();
				// url[0] is the string built by getURL.
				JsonArray array = parser.parse(Connection.getURLContent(url[0], null)).getAsJsonArray();

				listNotification = gson.fromJson(array, new TypeToken<List<Notification>>(){}.getType());
				// The count is taken before the database read-back, so it reflects this page's
				// size, not the total number of stored rows.
				int count = listNotification.size();

				try{
					
					notificationDBDataSource.open();
					userDBDataSource.open();
					
					// Page 1 wipes the stored notifications so the database holds only what the
					// server now returns.
					if(!newPage)
						notificationDBDataSource.deleteAllNotifications();
					notificationDBDataSource.saveNotifications(listNotification, userDBDataSource);
					// A first page is read back from the database; a later page keeps just the rows
					// received, which onPostExecute appends.
					if(!newPage)
						listNotification = notificationDBDataSource.getAllNotifications(userDBDataSource);
					
				} catch (Exception e){
					// A database failure still returns the page count; listNotification then holds
					// just the downloaded rows.
					e.printStackTrace();
				} finally {
					notificationDBDataSource.close();
					userDBDataSource.close();
				}
				
				return count;
			} catch (Exception e){
				e.printStackTrace();
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer count) {
			if(mPullToRefreshLayout != null)
				mPullToRefreshLayout.setRefreshComplete();
			
			// A count of 0, whether from an empty page or any failure, stops paging until the
			// next pull to refresh.
			if(count == 0){
				isMoreNotifications = false;
			} else {
				try{
					// The first data creates the adapter around listNotification; later results
					// update the existing adapter.
					if(adapter == null){
						adapter = new NotificationAdapter(getApplicationContext(), listNotification);
						listView.setAdapter(adapter);
					} else {
						if(newPage){
							// Appending goes through the adapter's add, which adds to its own list
							// and does not notify; notifyDataSetChanged below redraws once after
							// the loop.
							for(Notification notification : listNotification){
								adapter.add(notification);
							}
						} else 
							adapter.setNotificationArray(listNotification);
						adapter.notifyDataSetChanged();
						loadingNewPage = false;
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
						
			super.onPostExecute(count);
		}
	}
	
	/**
	 * Maps a server type string to a short title and a formatted sentence; onlyType chooses which
	 * one is returned. A null or unknown type gives an empty string either way. "follow",
	 * "join_velriza", "x_person" and "do_you_know" format only userNick, and "do_you_know" reuses
	 * the x_person strings.
	 */
	private String getNotificationContent(String type, boolean onlyType, String userNick, String titleType){
		String result;
		String title = "";
		
		if(type!=null && type.equals("wall_like")){
			title = getString(R.string.notificationTypePray);
			result = String.format(getString(R.string.notificationWallLike), userNick, titleType);
		} else if (type!=null && type.equals("repray")) {
			title = getString(R.string.notificationTypeRepray);
			result = String.format(getString(R.string.notificationRepray), userNick, titleType);
		} else if (type!=null && type.equals("follow")) {
			title = getString(R.string.notificationTypeFollow);
			result = String.format(getString(R.string.notificationFollow), userNick);
		} else if (type!=null && type.equals("wall_comment")) {
			title = getString(R.string.notificationTypeComment);
			result = String.format(getString(R.string.notificationWallComment), userNick, titleType);
		} else if (type!=null && type.equals("wall_alsocomment")) {
			title = getString(R.string.notificationTypeComment);
			result = String.format(getString(R.string.notificationWallAlsoComment), userNick, titleType);
		} else if (type!=null && type.equals("news_mention")) {
			title = getString(R.string.notificationTypeMention);
			result = String.format(getString(R.string.notificationNewMention), userNick, titleType);
		} else if (type!=null && type.equals("join_velriza")) {
			title = getString(R.string.notificationTypeJoin);
			result = String.format(getString(R.string.notificationJoin), userNick);
		} else if (type!=null && type.equals("chat")) {
			title = getString(R.string.notificationTypeChat);
			result = String.format(getString(R.string.notificationChat), userNick, titleType);
		} else if (type!=null && type.equals("chat_group")) {
			title = getString(R.string.notificationTypeChatGroup);
			result = String.format(getString(R.string.notificationChatGroup), userNick, titleType);
		} else if (type!=null && type.equals("x_person")) {
			title = getString(R.string.notificationTypeXPerson);
			result = String.format(getString(R.string.notificationXPerson), userNick);
		} else if (type!=null && type.equals("thanked_comment")) {
			title = getString(R.string.notificationTypeThankedComment);
			result = String.format(getString(R.string.notificationThankedComment), userNick, titleType);
		} else if (type!=null && type.equals("solved_pray")) {
			title = getString(R.string.notificationTypeSolvedPray);
			result = String.format(getString(R.string.notificationSolvedPray), userNick, titleType);
		} else if (type!=null && type.equals("do_you_know")) {
			title = getString(R.string.notificationTypeXPerson);
			result = String.format(getString(R.string.notificationXPerson), userNick);
		} else if (type!=null && type.equals("poke")) {
			title = getString(R.string.notificationTypePoke);
			result = String.format(getString(R.string.notificationPoke), userNick, titleType);
		}else result = "";
		
		if(onlyType)
			return title;
		else
			return result;
	}
	
	/**
	 * Posts the stored token to mark every notification read; takes no parameters and always
	 * returns null.
	 */
	private class ReadNotifications extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			 
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			HashMap<String,String> postData= new HashMap<String, String>();
			postData.put("token", sPrefs.getString("Token", null));
			
			try {
				Connection.postMethod("https://api.moodnotes.example/notification/read", postData, "POST", sPrefs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * params[0] is the notification id as a string, placed in the request path.
	 */
	private class SetNotificationAsRead extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			 
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			HashMap<String,String> postData= new HashMap<String, String>();
			postData.put("token", sPrefs.getString("Token", null));
			
			try {
				Connection.postMethod("https://api.moodnotes.example/notification/" + params[0] + "/read"
					, postData, "POST", sPrefs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * Keeps its own list reference and overrides getCount, getItem, add and remove, so every read
	 * and change goes through that list rather than ArrayAdapter's internal storage.
	 */
	private class NotificationAdapter extends ArrayAdapter<Notification> {

		private ArrayList<Notification> notifications;
		private LayoutInflater inflater;
		private ImageLoader imageLoader; 
		
	    public NotificationAdapter(Context context, ArrayList<Notification> objects) {
	       super(context, R.layout.notification_item, objects);
	       notifications = objects;
	       inflater = LayoutInflater.from(context);
	       imageLoader = new ImageLoader(context);
	    }
	    
	    /**
	     * Only swaps the reference; the caller must call notifyDataSetChanged.
	     */
	    public void setNotificationArray(ArrayList<Notification> notifications){
	    	this.notifications = notifications;
	    }
	    
	    public Notification getItem(int position){
	    	if(notifications!=null)
	    		return notifications.get(position);
	    	else
	    		return null;
	    }
	    
		public int getCount(){
			if(notifications != null)
				return notifications.size();
			else return 0;
		}
		
		/**
		 * Does not notify, unlike remove, so batch callers redraw once at the end.
		 */
		public void add(Notification object){
			if(notifications != null)
				notifications.add(object);
		}
		
		public void remove(Notification object){
			if(notifications != null){
				notifications.remove(object);
				notifyDataSetChanged();
			}
		}

	    @Override
	    public boolean hasStableIds(){
	       return true;
	    }

		/**
		 * Caches the row's child views so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder {
			private ImageView imageNotification;
			private ImageView imageRedBall;
			private RelativeLayout relativeLayoutNotification;
			private TextView textType;
			private TextView textTimestamp;
			private TextView textContent;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is inflated and tagged with its holder; a recycled row reuses the holder
			// stored in its tag.
			if(convertView == null){
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.notification_item, null);

				holder.imageNotification = (ImageView)convertView.findViewById(R.id.imageViewNotification);
				holder.imageRedBall = (ImageView)convertView.findViewById(R.id.redBallMF1);
				holder.relativeLayoutNotification = (RelativeLayout)convertView.findViewById(R.id.relativeLayoutNotification);
				holder.textType = (TextView)convertView.findViewById(R.id.textViewNotificationType);
				holder.textTimestamp = (TextView)convertView.findViewById(R.id.textViewNotificationTimestamp);
				holder.textContent = (TextView)convertView.findViewById(R.id.textViewNotificationContent);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// Binding happens only for a valid, non-null row; otherwise the views keep whatever
			// they showed before.
			if(notifications != null && position < notifications.size() && notifications.get(position) != null){
				
				// The avatar and sentence are set only when the notification has a sender.
				if(notifications.get(position).getSender() != null){
					imageLoader.DisplayImage(notifications.get(position).getSender().getAvatar(), holder.imageNotification);
					holder.textContent.setText(getNotificationContent(notifications.get(position).getType(), false, notifications.get(position).getSender().getName(), notifications.get(position).getContent()));
					this.truncateText(holder.textContent);
				}
				
				// A value of 1 marks the row unread: the dot is shown and the type text is
				// highlighted.
				if(notifications.get(position).getNew_content() == 1) {
					holder.imageRedBall.setVisibility(View.VISIBLE);
					holder.textType.setTextColor(getResources().getColor(R.color.actionbar_background));
				} else {
					holder.imageRedBall.setVisibility(View.INVISIBLE);
					holder.textType.setTextColor(getResources().getColor(R.color.textColorGreyLight));
				}
				
				holder.textType.setText(getNotificationContent(notifications.get(position).getType(), true, null, null));
				// The server timestamp is in seconds; multiplying by 1000L gives milliseconds as a
				// long.
				holder.textTimestamp.setText(RelativeTime.getRelativeTime(getApplicationContext(), notifications.get(position).getTimestamp()*1000L, true));
			}

			// The listener is reattached on every bind so it captures the position this view now
			// shows.
			holder.relativeLayoutNotification.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(notifications != null && position < notifications.size() && notifications.get(position) != null){
						
						//To set as read the notification
						setNotificationAsRead = new SetNotificationAsRead();
						// Marks the row read on the server, using the id as the request parameter.
						Connection.executeAsyncTask(setNotificationAsRead, String.valueOf(notifications.get(position).getId()));
						
						// The row is updated locally at once, so the dot disappears without
						// waiting for the server.
						notifications.get(position).setNew_content(0);
						notifyDataSetChanged();
						
						if(notificationDBDataSource == null)
							notificationDBDataSource = new NotificationDBDataSource(getApplicationContext());
			        	try {
			        		notificationDBDataSource.open();
			        		notificationDBDataSource.setNotificationAsRead(notifications.get(position).getId());
			        	} catch (Exception e){
			        		e.printStackTrace();
			        	} finally {
			        		notificationDBDataSource.close();
			        	}
						
						// The type picks the screen to open; an unknown type only marks the row
						// read.
						String type = notifications.get(position).getType();
						
						if(type != null && type.equals("wall_like")){
							Intent i = new Intent(NotificationActivity.this, PrayCommentsActivity.class);
							try{
								// If the content id does not parse, the error is logged and the
								// screen still opens without "prayId".
								i.putExtra("prayId", Long.parseLong(notifications.get(position).getContent_id()));
							} catch (Exception e){
								e.printStackTrace();
							}
							startActivity(i);
						} else if (type != null && type.equals("repray")) {
							Intent i = new Intent(NotificationActivity.this, ProfileFollowerActivity.class);
							i.putExtra("user", notifications.get(position).getSender());
							startActivity(i);
						} else if (type != null && type.equals("follow")) {
							Intent i = new Intent(NotificationActivity.this, ProfileFollowerActivity.class);
							i.putExtra("user", notifications.get(position).getSender());
							startActivity(i);
						} else if (type != null && type.equals("wall_comment")) {
							Intent i = new Intent(NotificationActivity.this, PrayCommentsActivity.class);
							try{
								i.putExtra("prayId", Long.parseLong(notifications.get(position).getContent_id()));
								i.putExtra("commentId", Long.parseLong(notifications.get(position).getSubcontent_id()));
							} catch (Exception e){
								e.printStackTrace();
							}
							startActivity(i);
						} else if (type != null && type.equals("wall_alsocomment")) {
							Intent i = new Intent(NotificationActivity.this, PrayCommentsActivity.class);
							try{
								i.putExtra("prayId", Long.parseLong(notifications.get(position).getContent_id()));
								i.putExtra("commentId", Long.parseLong(notifications.get(position).getSubcontent_id()));
							} catch (Exception e){
								e.printStackTrace();
							}
							startActivity(i);
						} else if (type != null && type.equals("news_mention")) {
							Intent i = new Intent(NotificationActivity.this, PrayCommentsActivity.class);
							try{
								i.putExtra("prayId", Long.parseLong(notifications.get(position).getContent_id()));
							} catch (Exception e){
								e.printStackTrace();
							}
							startActivity(i);
						} else if (type != null && type.equals("join_velriza")) {
							Intent i = new Intent(NotificationActivity.this, ProfileFollowerActivity.class);
							i.putExtra("user", notifications.get(position).getSender());
							startActivity(i);
						} else if (type != null && type.equals("chat")) {
							Intent i = new Intent(NotificationActivity.this, ChatMessageActivity.class);
							// The chat id is passed as a string, unlike "prayId", which is parsed
							// to a long.
							i.putExtra("chatId", notifications.get(position).getContent_id());
							if(notifications.get(position).getSender() != null){
								i.putExtra("chatUserId", notifications.get(position).getSender().getId());
								i.putExtra("chatUserName", notifications.get(position).getSender().getName());
								i.putExtra("chatImage", notifications.get(position).getSender().getAvatar());
							}
							startActivity(i);
						} else if (type != null && type.equals("chat_group")) {
							Intent i = new Intent(NotificationActivity.this, ChatMessageActivity.class);
							i.putExtra("chatId", notifications.get(position).getContent_id());
							i.putExtra("group", true);
							startActivity(i);
						} else if (type != null && type.equals("x_person")) {
							Intent i = new Intent(NotificationActivity.this, ProfileFollowerActivity.class);
							i.putExtra("user", notifications.get(position).getSender());
							startActivity(i);
						} else if (type != null && type.equals("thanked_comment")) {
							Intent i = new Intent(NotificationActivity.this, PrayCommentsActivity.class);
							try{
								i.putExtra("prayId", Long.parseLong(notifications.get(position).getContent_id()));
								i.putExtra("commentId", Long.parseLong(notifications.get(position).getSubcontent_id()));
							} catch (Exception e){
								e.printStackTrace();
							}
							startActivity(i);
						} else if (type != null && type.equals("solved_pray")) {
							Intent i = new Intent(NotificationActivity.this, PrayCommentsActivity.class);
							try{
								i.putExtra("prayId", Long.parseLong(notifications.get(position).getContent_id()));
							} catch (Exception e){
								e.printStackTrace();
							}
							startActivity(i);
						} else if (type != null && type.equals("do_you_know")) {
							Intent i = new Intent(NotificationActivity.this, ProfileFollowerActivity.class);
							i.putExtra("user", notifications.get(position).getSender());
							startActivity(i);
						} else if (type != null && type.equals("poke")) {
							Intent i = new Intent(NotificationActivity.this, PrayCommentsActivity.class);
							try{
								i.putExtra("prayId", Long.parseLong(notifications.get(position).getContent_id()));
							} catch (Exception e){
								e.printStackTrace();
							}
							startActivity(i);
						}
						
					}
				}
			});
			
			// Reaching the last row loads the next page
			if(position == getCount()-1 && isMoreNotifications && !loadingNewPage){
				// The page number is incremented before the request, so getURL asks for the next
				// page.
				page++;
				loadingNewPage = true;
				connLoadMore = new ConnectionToServer(true, false);
				Connection.executeAsyncTask(connLoadMore, getURL(page));
			}

			return convertView;
		}
		
		/**
		 * Truncate the TextView if the number of lines of text is greater than 3
		 * @param mTextView
		 */
		private void truncateText(final TextView mTextView){
			// Waits until the text is laid out, so getLineCount and getLayout are valid. Text
			// longer than three lines is cut at the end of the third line, minus three characters,
			// and a suffix is added; for example, a line end of 120 keeps 117 characters.
			mTextView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			    @Override 
			    public boolean onPreDraw() {
			        // The listener removes itself first, so it runs only once per call, even
			        // though setText triggers another layout.
			        mTextView.getViewTreeObserver().removeOnPreDrawListener(this);
			        if(mTextView.getLineCount()>3){ //The line number to be limited is 3
			            //The end position of third line
			            int lineEndIndex = mTextView.getLayout().getLineEnd(2);
			            //The following 3 is used to represent ...
			            String text = mTextView.getText().subSequence(0, lineEndIndex-3)+"...\"";
			            mTextView.setText(text);
			        }
			        return true;
			    } 
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == android.R.id.home) {
			// A launch from a system notification may have no parent screen, so Tabs is started
			// through a fresh task stack before this activity finishes.
			if(fromNotification){
				Intent intent = new Intent(NotificationActivity.this, Tabs.class);
			    TaskStackBuilder.create(this)
			    		.addNextIntent(intent)
			            .startActivities();
			    finish();
			} else
				finish();
		}
		// The superclass still handles the item after finish.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
	    
		// Same exit rule as Up: open Tabs when launched from a notification, otherwise just
		// finish.
		if(fromNotification){
			Intent intent = new Intent(NotificationActivity.this, Tabs.class);
		    TaskStackBuilder.create(this)
		    		.addNextIntent(intent)
		            .startActivities();
		    finish();
		} else
			finish();
		
		super.onBackPressed();
	}

	/**
	 * Cancels a running first-page task, resets paging to page 1 and starts a new first-page load.
	 * A running next-page task is left alone.
	 */
	@Override
	public void onRefreshStarted(View view) {
		if(conn != null){
			conn.cancel(true);
			conn = null;
		}
		
		conn = new ConnectionToServer(false, true);
		page = 1;
		isMoreNotifications = true;
		Connection.executeAsyncTask(conn, getURL(page));
	}
	
	@Override
	protected void onResume() {
		// The analytics session is opened on each resume and closed in onPause; the screen view is
		// logged each time.
		Amplitude.startSession();
		Amplitude.logEvent("Notifications screen");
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

	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Each task that was started is cancelled with interruption; a cancelled task does not run
		// onPostExecute, so no views are touched after the activity is destroyed.
		if(readNotifications!=null)
			readNotifications.cancel(true);
		
		if(conn!=null)
			conn.cancel(true);
		
		if(setNotificationAsRead!=null)
			setNotificationAsRead.cancel(true);
		
		if(connLoadMore != null)
			connLoadMore.cancel(true);
		
		super.onDestroy();
	}
}
