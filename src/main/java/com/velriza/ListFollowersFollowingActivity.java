package com.velriza;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.User;
import com.velriza.util.ImageLoader;
import com.velriza.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of people, chosen by the "type" extra: a user's followers or following
 * (members_id holds the user's id), who prayed a pray (prayId), people to add, suggestions
 * (arrayFollowing), people met through the pray center graph (unit, value), or a pick of
 * someone I follow for a chat or a group (members_id holds the ids to leave out).
 */
public class ListFollowersFollowingActivity extends AppCompatActivity {

    private String type;
    private ArrayList<String> membersId;
    private ArrayList<User> arrayUsers = new ArrayList<User>();
    private UsersAdapter adapter;
    private GetUsers conn;
    private boolean REGISTERED;
    private long myId;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_followers_following);

        type = getIntent().getStringExtra("type");
        membersId = getIntent().getStringArrayListExtra("members_id");
        REGISTERED = getIntent().getBooleanExtra("registered", true);
        myId = PreferenceManager.getDefaultSharedPreferences(this).getLong("Id", 0);
        token = PreferenceManager.getDefaultSharedPreferences(this).getString("Token", null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getTitleId());

        ListView listView = (ListView) findViewById(R.id.listViewFollowers);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new UsersAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openUser(arrayUsers.get(position));
            }
        });

        // A new chat can also be a new group.
        if (type.equals("following_chat")) {
            View newGroup = findViewById(R.id.buttonNewGroup);
            newGroup.setVisibility(View.VISIBLE);
            newGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ListFollowersFollowingActivity.this, NewChatGroupActivity.class));
                    finish();
                }
            });
        }

        // The feed's cards are done with once their list has been seen.
        if (type.equals("add_friends") || type.equals("facebook_friends") || type.equals("friends_suggestions_from_feed"))
            setResult(RESULT_OK);

        if (type.equals("friends_suggestions_from_feed")) {
            ArrayList<User> suggestions = getIntent().getParcelableArrayListExtra("arrayFollowing");
            if (suggestions != null)
                arrayUsers.addAll(suggestions);
            adapter.notifyDataSetChanged();
        } else {
            conn = new GetUsers();
            Connection.executeAsyncTask(conn, getURL());
        }
    }

    private int getTitleId() {
        if (type.equals("followers_profile_friends"))
            return R.string.followersTitle;
        if (type.equals("following_profile_friends"))
            return R.string.followingTitle;
        if (type.equals("following_prays"))
            return R.string.listPrayedTitle;
        if (type.equals("following_chat"))
            return R.string.listChatTitle;
        if (type.equals("following_singlechoice"))
            return R.string.listAddMemberTitle;
        if (type.equals("prayed_for"))
            return R.string.listPrayedForTitle;
        if (type.equals("prayed_from"))
            return R.string.listPrayedFromTitle;
        return R.string.listAddFriendsTitle;
    }

    private String getURL() {
        String base = "https://api.velriza.net/";
        if (type.equals("followers_profile_friends"))
            return base + "user/" + membersId.get(0) + "/followers?token=" + token;
        if (type.equals("following_profile_friends"))
            return base + "user/" + membersId.get(0) + "/following?token=" + token;
        if (type.equals("following_chat") || type.equals("following_singlechoice"))
            return base + "user/" + myId + "/following?token=" + token;
        if (type.equals("following_prays"))
            return base + "pray/" + getIntent().getLongExtra("prayId", 0) + "/users?token=" + token;
        if (type.equals("prayed_for") || type.equals("prayed_from"))
            return base + "praycenter/" + type.replace('_', '-') + "?token=" + token
                    + "&unit=" + getIntent().getStringExtra("unit") + "&value=" + getIntent().getStringExtra("value");
        return base + "user/suggestions?token=" + token;
    }

    private boolean isPicker() {
        return type.equals("following_chat") || type.equals("following_singlechoice");
    }

    /**
     * A pick for a group goes back as "selected"; a pick for a chat opens the conversation and
     * tells the chat list to reload. Any other row opens the profile.
     */
    private void openUser(User user) {
        if (type.equals("following_singlechoice")) {
            setResult(RESULT_OK, new Intent().putExtra("selected", user));
            finish();
        } else if (type.equals("following_chat")) {
            // The chat list and the conversation read the person from the users table.
            UserDBDataSource users = new UserDBDataSource(this);
            try {
                users.open();
                users.saveUser(user, false, "users");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                users.close();
            }
            ChatFragment.REFRESH = true;
            Intent intent = new Intent(this, ChatMessageActivity.class);
            intent.putExtra("chatId", Math.min(myId, user.getId()) + "," + Math.max(myId, user.getId()));
            intent.putExtra("chatUserId", user.getId());
            intent.putExtra("chatUserName", user.getUser_name());
            intent.putExtra("chatImage", user.getAvatar());
            intent.putExtra("registered", REGISTERED);
            startActivity(intent);
            setResult(RESULT_OK, new Intent().putExtra("refresh", true));
            finish();
        } else {
            Intent intent = new Intent(this, ProfileFollowerActivity.class);
            intent.putExtra("user", user);
            intent.putExtra("registered", REGISTERED);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (conn != null)
            conn.cancel(true);
        super.onDestroy();
    }

    private class GetUsers extends AsyncTask<String, Void, ArrayList<User>> {

        @Override
        protected ArrayList<User> doInBackground(String... urls) {
            try {
                return new GsonBuilder().create().fromJson(
                        new JsonParser().parse(Connection.getURLContent(urls[0], null)).getAsJsonArray(),
                        new TypeToken<List<User>>() {
                        }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<User> users) {
            if (users == null)
                return;
            arrayUsers.clear();
            for (User u : users)
                if (!isPicker() || membersId == null || !membersId.contains(Long.toString(u.getId())))
                    arrayUsers.add(u);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts a follow toggle; the row already shows the new state.
     */
    private class SendFollow extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("token", token);
                return Connection.postMethod(urls[0], postData, "POST", null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private class UsersAdapter extends ArrayAdapter<User> {

        private ImageLoader imageLoader;

        public UsersAdapter(Context context) {
            super(context, R.layout.following_item, arrayUsers);
            imageLoader = new ImageLoader(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.following_item, parent, false);

            final User user = arrayUsers.get(position);
            imageLoader.DisplayImage(user.getAvatar(), (ImageView) view.findViewById(R.id.followingUserImage));
            ((TextView) view.findViewById(R.id.followingTextName)).setText(user.getName());
            ((TextView) view.findViewById(R.id.followingUserName)).setText("@" + user.getUser_name());
            ((TextView) view.findViewById(R.id.UserTextCity)).setText(Utils.getPlace(user.getCity(), user.getState(), user.getCountry()));

            final Button follow = (Button) view.findViewById(R.id.btnFollowItem);
            // Pickers and one's own row have no follow button; guests can't follow.
            view.findViewById(R.id.linearLayoutButtonFollow).setVisibility(
                    isPicker() || user.getId() == myId || !REGISTERED ? View.GONE : View.VISIBLE);
            follow.setText(user.isFollowing() ? R.string.followingTitle : R.string.follow);
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user.setFollowing(!user.isFollowing());
                    follow.setText(user.isFollowing() ? R.string.followingTitle : R.string.follow);
                    Connection.executeAsyncTask(new SendFollow(),
                            "https://api.velriza.net/user/" + user.getId() + "/follow");
                }
            });
            return view;
        }
    }
}
