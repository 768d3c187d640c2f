package com.velriza;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.net.Connection;
import com.velriza.obj.ChatGroup;
import com.velriza.obj.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Second step of group creation: the people I follow, to tick as members. Create makes the group
 * on the server, opens its chat and tells NewChatGroupActivity to close (refresh=true).
 */
public class NewChatGroupPeopleActivity extends AppCompatActivity {

	private ListView listView;
	private ArrayList<User> following = new ArrayList<User>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("groupName"));

		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setContentView(listView);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Connection.executeAsyncTask(new GetFollowing(), "https://api.velriza.net/user/" + prefs.getLong("Id", 0)
				+ "/following?token=" + prefs.getString("Token", null));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.newChatGroupCreate),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == Menu.FIRST) {
			// The ticked people go to the server as a comma-separated list of ids.
			StringBuilder members = new StringBuilder();
			for (int i = 0; i < following.size(); i++)
				if (listView.isItemChecked(i))
					members.append(members.length() > 0 ? "," : "").append(following.get(i).getId());
			Connection.executeAsyncTask(new CreateGroup(), members.toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class GetFollowing extends AsyncTask<String, Void, ArrayList<User>> {

		@Override
		protected ArrayList<User> doInBackground(String... params) {
			try {
				return new GsonBuilder().create().fromJson(new JsonParser().parse(Connection.getURLContent(params[0], null)).getAsJsonArray(),
						new TypeToken<List<User>>() {
						}.getType());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<User> users) {
			if (users != null) {
				following = users;
				ArrayList<String> names = new ArrayList<String>();
				for (User user : users)
					names.add(user.getName());
				listView.setAdapter(new ArrayAdapter<String>(NewChatGroupPeopleActivity.this,
						android.R.layout.simple_list_item_multiple_choice, names));
			}
		}
	}

	/**
	 * Posts name, members and the optional photo. On success the new group's chat opens.
	 */
	private class CreateGroup extends AsyncTask<String, Void, ChatGroup> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(NewChatGroupPeopleActivity.this);
			progressDialog.setMessage(getString(R.string.newChatGroupCreatingGroup));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected ChatGroup doInBackground(String... params) {
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("token", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Token", ""));
			values.put("name", getIntent().getStringExtra("groupName"));
			values.put("members", params[0]);
			values.put("image", getIntent().getStringExtra("groupAvatar"));
			try {
				return new GsonBuilder().create().fromJson(Connection.postMultiPart("https://api.groupchat.example/chat/group",
						values, "POST", getApplicationContext()), ChatGroup.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ChatGroup group) {
			progressDialog.dismiss();
			if (group != null && group.getId() != null) {
				Intent intent = new Intent(NewChatGroupPeopleActivity.this, ChatMessageActivity.class);
				intent.putExtra("chatId", group.getId());
				intent.putExtra("chatUserName", group.getName());
				intent.putExtra("group", true);
				intent.putExtra("chatImage", group.getAvatar_url());
				startActivity(intent);
				setResult(RESULT_OK, new Intent().putExtra("refresh", true));
				finish();
			}
		}
	}
}
