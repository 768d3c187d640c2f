/*
 * Shows the user's chat conversations, first from the local database and then from the server, and
 * lets the user open, start or delete a chat. A ConnectionToServer task fills the list from the
 * database in onPreExecute. It then fetches and parses the server's JSON array in the background
 * and rewrites the cache when that array is not empty. In onPostExecute it flags chats whose
 * timestamp grew and hands the list to ChatAdapter. A long press stores a row's position and view
 * in positionDelete and viewDeleted; the context menu and DeleteChat read these to slide the row
 * out, send the delete request and purge the local rows. listChats, adapter and the lazily created
 * database sources are shared by the fragment, both tasks and the adapter.
 */
package com.velriza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.ChatDBDataSource;
import com.velriza.db.ChatMessageDBDataSource;
import com.velriza.db.GroupDBDataSource;
import com.velriza.db.GroupMembersDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Chat;
import com.velriza.util.ImageLoader;
import com.velriza.util.RelativeTime;
import com.velriza.util.TypefaceTextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ChatFragment extends ListFragment implements OnRefreshListener {

    // Global Variables
    private int positionDelete = -1;
    /**
     * onViewCreated acts only while this is false, so the add-friends button setup and the first
     * server request happen once per fragment instance, even if its view is recreated.
     */
    private boolean dataShowed;
    /**
     * The long-pressed row view, paired with positionDelete (-1 when no row is pending);
     * DeleteChat animates this view out before removing the entry at positionDelete.
     */
    private View viewDeleted;

    // Chat Variables
    private ArrayList<Chat> listChats;
    /**
     * Created the first time there are chats to show; later loads only swap its list with
     * setArrayChat and notify.
     */
    private ChatAdapter adapter;
    /**
     * The current load task; every path that starts a new one cancels and drops the previous one
     * first.
     */
    private ConnectionToServer conn;
    /**
     * Kept so onDestroy can cancel a delete that is still running.
     */
    private DeleteChat deleteChat;
    private PullToRefreshLayout mPullToRefreshLayout;

    // DB Variables
    private ChatDBDataSource chatDBDataSource;
    /**
     * These sources are created lazily by whichever of populateFromDB, ConnectionToServer or
     * DeleteChat needs them first, then reused; each user opens the ones it needs and closes them
     * in a finally block.
     */
    private ChatMessageDBDataSource chatMessageDBDataSource;
    private UserDBDataSource userDBDataSource;
    private GroupDBDataSource groupDBDataSource;
    private GroupMembersDBDataSource groupMembersDBDataSource;

    // Static Variables
    public static final int CHAT = 5;
    /**
     * Public static flag; if it is true when the tab becomes visible, it is cleared and the list
     * is reloaded from the database only, without a network call.
     */
    public static boolean REFRESH = false;
    /**
     * Public static flag read in onResume; when true it is cleared and a new server load is
     * started.
     */
    public static boolean needToUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is not called, so the new-chat action
        // would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false because the container attaches the returned view itself.
        View view = inflater.inflate(R.layout.activity_chat, container, false);

        // Pull to refresh
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        // With allChildrenArePullable, a pull on any child of the layout calls onRefreshStarted on
        // this fragment.
        ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager can call this before the fragment is attached, so getActivity may be null
        // here.
        super.setUserVisibleHint(isVisibleToUser);

        // Update Chat
        if (isVisibleToUser) {
            // The try covers a null activity or a host that is not Tabs; either only logs the
            // stack trace.
            try {
                ((Tabs) getActivity()).setProgressBarVisibilityPray(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag is cleared before loading, so one request causes one reload.
            if (REFRESH) {
                REFRESH = false;
                populateFromDB();
            }
            // Logs a screen event each time the tab becomes visible.
            Amplitude.logEvent("Chat Screen");
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Connect to the server to load the chat
        if (!dataShowed) {
            dataShowed = true;

            // Add Friends Button
            view.findViewById(R.id.linearLayoutAddFriendsFeedParent).setVisibility(View.VISIBLE);
            // Opens the followers list with type "add_friends"; any failure to start it is only
            // logged.
            view.findViewById(R.id.buttonFeedAddFriends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(getActivity(), ListFollowersFollowingActivity.class);
                        intent.putExtra("type", "add_friends");
                        startActivity(intent);
                        Amplitude.logEvent("Taps on invite friends from Chat");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Cancels any earlier load before replacing it.
            if (conn != null) {
                conn.cancel(true);
                conn = null;
            }

            conn = new ConnectionToServer(false);
            // getURL returns an empty string while detached; parsing that empty body then fails
            // and the task returns null.
            Connection.executeAsyncTask(conn, getURL());
        }
    }

    /**
     * Current Unix time in whole seconds, cast to int; for example 1700000000123 ms becomes
     * 1700000000.
     */
    public int getTimeStamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Builds the conversations endpoint with the stored "Token" preference as a query parameter;
     * returns an empty string when the fragment has no activity.
     */
    public String getURL() {
        String url = "";

        if (getActivity() != null) {
            // Get User Token
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            url = "https://api.moodnotes.example/chat/conversations";
            url += "?token=" + preferences.getString("Token", null);
        }

        return url;
    }

    /**
     * Populate listview from the db
     */
    private void populateFromDB() {

        // The data sources need the application context, so nothing happens while detached.
        if (getActivity() != null) {

            // Init DBs
            if (chatDBDataSource == null)
                chatDBDataSource = new ChatDBDataSource(getActivity().getApplicationContext());

            if (userDBDataSource == null)
                userDBDataSource = new UserDBDataSource(getActivity().getApplicationContext());

            if (chatMessageDBDataSource == null)
                chatMessageDBDataSource = new ChatMessageDBDataSource(getActivity().getApplicationContext());

            if (groupDBDataSource == null)
                groupDBDataSource = new GroupDBDataSource(getActivity().getApplicationContext());

            if (groupMembersDBDataSource == null)
                groupMembersDBDataSource = new GroupMembersDBDataSource(getActivity().getApplicationContext());

            try {
                chatDBDataSource.open();
                userDBDataSource.open();
                chatMessageDBDataSource.open();
                groupDBDataSource.open();
                groupMembersDBDataSource.open();

                // getChats receives the other open sources so it can attach users, last messages,
                // groups and members to each chat.
                listChats = chatDBDataSource.getChats(userDBDataSource, chatMessageDBDataSource, groupDBDataSource, groupMembersDBDataSource);

                // Update Adapter
                if (listChats != null && listChats.size() > 0) {
                    if (adapter == null) {
                        adapter = new ChatAdapter(getActivity().getApplicationContext(), listChats);

                        setListAdapter(adapter);

                    } else {
                        // The adapter keeps its own list reference, so it must be swapped before
                        // notifying.
                        adapter.setArrayChat(listChats);
                        adapter.notifyDataSetChanged();
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Runs even when an open failed, so each source is closed whatever happened.
                chatDBDataSource.close();
                userDBDataSource.close();
                chatMessageDBDataSource.close();
                groupDBDataSource.close();
                groupMembersDBDataSource.close();
            }
        }
    }

    @Override
    public void onResume() {

        // Starts a server load only when another screen has set needToUpdate.
        if (needToUpdate) {
            needToUpdate = false;

            if (conn != null) {
                conn.cancel(true);
                conn = null;
            }

            conn = new ConnectionToServer(false);
            Connection.executeAsyncTask(conn, getURL());
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both the new-chat picker and the chat screen are started with CHAT, so results from
        // either land here.
        if (resultCode == Activity.RESULT_OK && requestCode == CHAT) {
            if (data != null) {
                // Only a result intent carrying "refresh" = true reloads the list, and then only
                // from the database.
                if (data.getBooleanExtra("refresh", false)) {
                    populateFromDB();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_new, menu);
        // "New chat" ActionBar item
        MenuItem item = menu.findItem(R.id.action_chat_new);
        // The item uses a custom LinearLayout action view, so its clicks are handled by this
        // listener rather than onOptionsItemSelected.
        LinearLayout doneItemLayout = (LinearLayout) MenuItemCompat.getActionView(item);
        //new chat onclick
        doneItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(),
                            ListFollowersFollowingActivity.class);
                    intent.putExtra("type", "following_chat");
                    ArrayList <String> arrayIds = new ArrayList <String>();
                    // The member list is seeded with the current user's "Id" preference, 0 if
                    // unset, as a string, and passed as "members_id".
                    arrayIds.add(Long.toString(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getLong("Id", 0)));
                    intent.putExtra("members_id", arrayIds);
                    // The picker's result comes back to onActivityResult with request code CHAT.
                    startActivityForResult(intent, CHAT);
                }
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (getActivity() != null) {
            // This menu is only opened from the row long-press handler in ChatAdapter.
            android.view.MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.delete_chat, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selection = item.getItemId();

        switch (selection) {
            case R.id.deleteChat:
                // positionDelete is -1 before any long press and after each delete animation ends,
                // so a stale or missing selection does nothing.
                if (positionDelete != -1 && listChats != null && positionDelete < listChats.size()) {
                    if (listChats.get(positionDelete) != null) {
                        String chatId = null;
                        String userId = "";
                        String groupId = null;
                        boolean group = false;

                        // For a user chat, the user id and chat id are sent; for a group chat, the
                        // group id and chat id are sent, and group selects the group endpoint.
                        if (listChats.get(positionDelete).getUser() != null) {
                            userId = "" + listChats.get(positionDelete).getUser().getId();
                            chatId = listChats.get(positionDelete).getId();
                        } else if (listChats.get(positionDelete).getGroup() != null) {
                            group = true;
                            groupId = "" + listChats.get(positionDelete).getGroup().getId();
                            chatId = listChats.get(positionDelete).getId();
                        }

                        deleteChat = new DeleteChat(group);
                        // The argument order matters: DeleteChat uses index 0 or 2 for the server
                        // URL and indexes 1 and 2 for the local deletion.
                        Connection.executeAsyncTask(deleteChat, userId, chatId, groupId);
                    }
                }
                // The delete item is always reported as handled, even when the guards skip the
                // delete.
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Swipe-to-Refresh.
     */
    public void onRefreshStarted(View view) {

        // Pull-to-refresh replaces any running load.
        if (conn != null) {
            conn.cancel(true);
            conn = null;
        }

        // true tells onPreExecute not to set the refreshing state, since the pull gesture already
        // set it.
        conn = new ConnectionToServer(true);
        Connection.executeAsyncTask(conn, getURL());
    }

    @Override
    public void onDestroy() {
        // cancel(true) stops onPostExecute from running, so neither task updates a destroyed
        // fragment.
        if (conn != null) {
            conn.cancel(true);
        }
        if (deleteChat != null) {
            deleteChat.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Load task: takes the URL as its single parameter and yields the chat list, or null when the
     * request or parsing fails.
     */
    private class ConnectionToServer extends AsyncTask<String, Void, ArrayList<Chat>> {

        private Gson gson;

        // Swipe-to-Refresh
        private boolean fromPullToRefresh;

        public ConnectionToServer(boolean fromPullToRefresh) {
            this.fromPullToRefresh = fromPullToRefresh;
        }

        @Override
        protected void onPreExecute() {
            // Only loads not started by a pull show the refreshing indicator here.
            if (!fromPullToRefresh) {
                // Swipe-to-Refresh
                if (getActivity() != null && mPullToRefreshLayout != null)
                    mPullToRefreshLayout.setRefreshing(true);
            }

            // onPreExecute runs on the UI thread, so the cached chats are shown at once while the
            // request is in progress.
            populateFromDB();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Chat> doInBackground(String... param) {
            ArrayList<Chat> chats = null;
            try {
                gson = new GsonBuilder().create();

                // Any network or parse failure, including an empty URL or a body that is not a
                // JSON array, reaches the outer catch and returns null.
                String jsonString = Connection.getURLContent(param[0], null);

                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(jsonString).getAsJsonArray();
                // The anonymous TypeToken carries the generic List<Chat> type, which is erased at
                // runtime, so Gson knows the element type.
                chats = gson.fromJson(array, new TypeToken <List <Chat>>() {
                }.getType());

                // Errors while updating the cache are only logged; the parsed server list is still
                // returned.
                try {
                    // Init DBs
                    if (chatDBDataSource == null)
                        chatDBDataSource = new ChatDBDataSource(getActivity().getApplicationContext());

                    if (userDBDataSource == null)
                        userDBDataSource = new UserDBDataSource(getActivity().getApplicationContext());

                    if (groupDBDataSource == null)
                        groupDBDataSource = new GroupDBDataSource(getActivity().getApplicationContext());

                    if (groupMembersDBDataSource == null)
                        groupMembersDBDataSource = new GroupMembersDBDataSource(getActivity().getApplicationContext());

                    chatDBDataSource.open();
                    userDBDataSource.open();
                    groupDBDataSource.open();
                    groupMembersDBDataSource.open();
                    chatMessageDBDataSource.open();

                    // The cache is replaced only when the server sent at least one chat: all chats
                    // and groups are deleted, then the new list is saved. An empty server answer
                    // instead returns the cached chats, so it does not wipe local data.
                    if (chats.size() > 0) {
                        chatDBDataSource.deleteAllChats();
                        groupDBDataSource.deleteAllGroups();
                        chatDBDataSource.saveChats(chats, userDBDataSource, groupDBDataSource, groupMembersDBDataSource);
                    } else {
                        chats = chatDBDataSource.getChats(userDBDataSource, chatMessageDBDataSource, groupDBDataSource, groupMembersDBDataSource);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    chatDBDataSource.close();
                    userDBDataSource.close();
                    groupDBDataSource.close();
                    groupMembersDBDataSource.close();
                    chatMessageDBDataSource.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A null result makes onPostExecute only stop the refreshing indicator.
                return null;
            }
            return chats;
        }

        @Override
        protected void onPostExecute(ArrayList<Chat> chats) {

            // Indicate the end of loading
            if (mPullToRefreshLayout != null)
                mPullToRefreshLayout.setRefreshing(false);

            // The indicator is stopped above even on failure; the list changes only on success.
            if (chats != null) {

                // Mark chats that are newer than the ones shown
                for (Chat chat : chats) {
                    if (chat != null)
                        for (Chat chatCurrent : listChats) {
                            // A chat is flagged as new only if the shown list already has the same
                            // id with a smaller timestamp; for example, shown id "a" at 100 and
                            // server "a" at 130 is flagged, equal timestamps or unseen ids are
                            // not.
                            if (chatCurrent != null && chat.getId() != null && chatCurrent.getId() != null && chat.getId().equals(chatCurrent.getId()) && chat.getTimestamp() > chatCurrent.getTimestamp()) {
                                chat.setNewContent(true);
                            }
                        }
                }

                // ArrayList.clone makes a shallow copy, so listChats is a separate list that
                // shares the same Chat objects.
                listChats = (ArrayList<Chat>) chats.clone();

                try {
                    // Creates the adapter here when the cache was empty and populateFromDB never
                    // created one.
                    if (adapter == null && getActivity() != null) {
                        adapter = new ChatAdapter(getActivity().getApplicationContext(), listChats);
                        setListAdapter(adapter);
                    }

                    if (adapter != null) {
                        adapter.setArrayChat(listChats);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            super.onPostExecute(chats);
        }
    }

    /**
     * Row adapter that keeps its own arrayChats list and sizes the list view from it through
     * getCount, so replacing that list with setArrayChat changes the rows shown.
     */
    private class ChatAdapter extends ArrayAdapter <Chat> {

        private LayoutInflater inflater;
        private ImageLoader imageLoader;
        private ArrayList <Chat> arrayChats;

        /**
         * Does not notify; callers follow it with notifyDataSetChanged.
         */
        public void setArrayChat(ArrayList <Chat> arrayChats) {
            this.arrayChats = arrayChats;
        }

        public ChatAdapter(Context context, ArrayList <Chat> objects) {
            super(context, R.layout.chat_item, objects);

            arrayChats = objects;
            imageLoader = new ImageLoader(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return (arrayChats != null) ? arrayChats.size() : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so the findViewById calls run
            // only for new rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_item, null);

                holder.imageUser = (ImageView) convertView.findViewById(R.id.chatUserImage);
                holder.imageUserBackground = (ImageView) convertView.findViewById(R.id.chatUserImageBackground);
                holder.textUserName = (TypefaceTextView) convertView.findViewById(R.id.chatTextUserName);
                holder.textTimestamp = (TypefaceTextView) convertView.findViewById(R.id.chatTextTimestamp);
                holder.textLastMessage = (TypefaceTextView) convertView.findViewById(R.id.chatTextLastMessage);
                holder.linearLayoutChat = (LinearLayout) convertView.findViewById(R.id.linearLayoutChatId);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (arrayChats != null && position < arrayChats.size() && arrayChats.get(position) != null) {
                // A user chat is used only when the user has a name; otherwise the group's avatar
                // and name are shown.
                if (arrayChats.get(position).getUser() != null && arrayChats.get(position).getUser().getName() != null) {

                    imageLoader.DisplayImage(arrayChats.get(position).getUser().getAvatar(), holder.imageUser);
                    holder.textUserName.setText(arrayChats.get(position).getUser().getName());

                } else if (arrayChats.get(position).getGroup() != null) {

                    imageLoader.DisplayImage(arrayChats.get(position).getGroup().getAvatar_url(), holder.imageUser);
                    holder.textUserName.setText(arrayChats.get(position).getGroup().getName());
                }

                // The stored timestamp is in seconds; multiplying by 1000L does it in long
                // arithmetic, so 1700000000 becomes 1700000000000 ms without int overflow.
                holder.textTimestamp.setText(RelativeTime.getRelativeTime(getActivity(), arrayChats.get(position).getTimestamp() * 1000L, false));
                // A null last message is replaced with "" in the Chat itself, so Html.fromHtml
                // gets a string.
                if (arrayChats.get(position).getLast_message() == null)
                    arrayChats.get(position).setLast_message("");

                // The last message is rendered as HTML, so tags and entities in it show as
                // formatting.
                holder.textLastMessage.setText(Html.fromHtml(arrayChats.get(position).getLast_message()));

                // Both branches set the background and ring, because a recycled row would
                // otherwise keep the colours of the chat it showed before.
                if (arrayChats.get(position).hasNewContent()) {
                    holder.linearLayoutChat.setBackgroundResource(R.drawable.item_background_holo_light_grey);
                    holder.imageUserBackground.setImageResource(R.drawable.circle_crop_dark_grey_selector);
                } else {
                    holder.linearLayoutChat.setBackgroundResource(R.drawable.item_background_holo_light);
                    holder.imageUserBackground.setImageResource(R.drawable.circle_crop_red_selector);
                }
            }

            // Events
            holder.linearLayoutChat.setOnClickListener(new View.OnClickListener() {
                // A new listener is set on each bind, so the captured position matches the row
                // currently shown.
                @Override
                public void onClick(View v) {
                    // Go to chat activity
                    if (arrayChats != null && position < arrayChats.size() && arrayChats.get(position) != null && getActivity() != null) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), ChatMessageActivity.class);

                        // Group chats pass the group id as chatId plus group = true; user chats
                        // pass the chat id and the other user's id. The screen is started with
                        // CHAT so it can ask for a refresh when it returns.
                        if (arrayChats.get(position).getGroup() != null) {

                            intent.putExtra("chatId", arrayChats.get(position).getGroup().getId());
                            intent.putExtra("chatUserName", arrayChats.get(position).getGroup().getName());
                            intent.putExtra("group", true);
                            intent.putExtra("chatImage", arrayChats.get(position).getGroup().getAvatar_url());
                        } else if (arrayChats.get(position).getUser() != null) {
                            intent.putExtra("chatId", arrayChats.get(position).getId());
                            intent.putExtra("chatUserId", arrayChats.get(position).getUser().getId());
                            intent.putExtra("chatUserName", arrayChats.get(position).getUser().getName());
                            intent.putExtra("chatImage", arrayChats.get(position).getUser().getAvatar());
                        }

                        startActivityForResult(intent, CHAT);
                    }
                }
            });

            holder.linearLayoutChat.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The view is registered for a context menu only around openContextMenu, so
                    // the menu appears through this handler alone; onContextItemSelected then
                    // reads positionDelete.
                    if (getActivity() != null) {
                        if (arrayChats != null && arrayChats.get(position) != null) {
                            positionDelete = position;
                            viewDeleted = v;

                            registerForContextMenu(v);
                            getActivity().openContextMenu(v);
                            unregisterForContextMenu(v);
                        }
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });

            // Return the view
            return convertView;
        }

        class ViewHolder {

            private ImageView imageUser;
            private ImageView imageUserBackground;
            private TextView textUserName;
            private TextView textTimestamp;
            private TextView textLastMessage;
            private LinearLayout linearLayoutChat;
        }

    }

    /**
     * Delete task: params are user id, chat id and group id; it returns the same array when the
     * request completes without an exception, or null otherwise.
     */
    private class DeleteChat extends AsyncTask <String, Void, String[]> {
        private boolean group;

        public DeleteChat(boolean group) {
            this.group = group;
        }

        @Override
        protected void onPreExecute() {

            if (getActivity() != null) {
                // The row slides out over 500 ms and its entry is removed from listChats when the
                // animation ends, without waiting for the server's answer.
                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
                anim.setDuration(500);

                if (viewDeleted != null) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            if (positionDelete != -1 && listChats != null && positionDelete < listChats.size()) {
                                if (listChats.get(positionDelete) != null) {
                                    // The entry is removed by index, so positionDelete must still
                                    // point at the same row when the animation ends.
                                    listChats.remove(positionDelete);

                                    if (adapter != null) {
                                        adapter.setArrayChat(listChats);
                                        adapter.notifyDataSetChanged();
                                    }

                                }
                            }
                            // Reset in every case, so a later menu selection needs a new long
                            // press.
                            positionDelete = -1;
                        }
                    });

                    viewDeleted.startAnimation(anim);
                }
            }

            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(String... params) {
            try {
                // Get settings preferences
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                // Group chats use the group path with params[2]; other chats use the chat path
                // with params[0], the user id.
                String url = (group) ? "https://api.moodnotes.example/chat/group/" + params[2] : "https://api.moodnotes.example/chat/" + params[0];
                url += "?token=" + preferences.getString("Token", "");

                // Sends a DELETE with an empty form map; an exception here skips the return below,
                // so the local rows are kept.
                Connection.postMethod(url, new HashMap <String, String>(), "DELETE", preferences);

                return params;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {

            // The local rows are deleted only after the server request succeeded.
            if (result != null) {
                try {
                    if (chatDBDataSource == null)
                        chatDBDataSource = new ChatDBDataSource(getActivity().getApplicationContext());

                    if (groupDBDataSource == null)
                        groupDBDataSource = new GroupDBDataSource(getActivity().getApplicationContext());

                    if (chatMessageDBDataSource == null)
                        chatMessageDBDataSource = new ChatMessageDBDataSource(getActivity().getApplicationContext());

                    chatDBDataSource.open();
                    groupDBDataSource.open();
                    chatMessageDBDataSource.open();

                    // result[1] is the chat id and result[2] the group id, which is null for user
                    // chats; the chat's messages are then removed by chat id.
                    chatDBDataSource.deleteChat(result[1], result[2], groupDBDataSource);
                    chatMessageDBDataSource.deleteChatMessage(result[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    chatDBDataSource.close();
                    groupDBDataSource.close();
                    chatMessageDBDataSource.close();
                }
            }

            super.onPostExecute(result);
        }
    }
}
