/*
 * Shows one chat conversation, direct or group, from a local database and keeps it in step with
 * the server. onCreate reads the chat's extras, loads a page of stored messages into the shared
 * arrayChatMessages list that ChatMessageAdapter renders, and makes sure a local chat row exists.
 * onResume and the UPDATE_UI_ACTION receiver both start ConnectionToServer with the newest server
 * id, so only later messages are fetched, saved and appended. Sending adds the message to the list
 * at once with id 0; SendMessage then posts it, stores the server id on the same object and saves
 * it. Database sources are opened before each use and closed in finally blocks, and background
 * tasks recreate any that are null because the UI thread and the tasks share them.
 */
package com.velriza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.ChatDBDataSource;
import com.velriza.db.ChatMessageDBDataSource;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.GroupDBDataSource;
import com.velriza.db.GroupMembersDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Chat;
import com.velriza.obj.ChatGroup;
import com.velriza.obj.ChatMessage;
import com.velriza.obj.Pray;
import com.velriza.obj.User;
import com.velriza.util.ImageLoader;
import com.velriza.util.Linkify;
import com.velriza.util.RelativeTime;
import com.velriza.util.RoundedImageView;
import com.velriza.util.TypefaceTextView;
import com.velriza.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;

public class ChatMessageActivity extends AppCompatActivity {

    /**
     * Action a broadcast must carry to reach mUpdateUIReceiver. The receiver is registered only
     * between onResume and onPause, and each broadcast starts a fetch of messages newer than the
     * last one shown.
     */
    public static final String UPDATE_UI_ACTION = "com.velriza.ChatMessageActivity.UPDATE_UI";

    /**
     * Id of the chat on screen. onResume sets it to chatId and onPause sets it to null, so it is
     * non-null only while an instance is resumed.
     */
    public static String CHAT_ID;

    /**
     * True only between onResume and onPause. Because it is static, it reflects whichever instance
     * last resumed or paused.
     */
    public static boolean IS_IN_CHAT_MESSAGE = false;

    /**
     * Set from the fromNotification extra. When true, both back and up rebuild the task with Tabs
     * instead of only finishing.
     */
    private boolean fromNotification;

    private String chatId;
    private ChatGroup chatGroup;
    /**
     * User id of the other person in a direct chat, 0 when the extra is absent. It is the
     * recipient in the direct send URL, the recipient saved with a guest message, the owner of a
     * newly created local chat row and the profile opened from the title.
     */
    private long chatUserId;
    private String chatUserName;
    /**
     * Image address for the action bar logo. When present, SetImage replaces the rounded
     * placeholder with it, and it is loaded again after each fetch that leaves chatGroup set.
     */
    private String chatImage;

    private EditText editMessage;
    private ImageView buttonSendMessage;
    private StickyListHeadersListView listView;
    private ChatMessageAdapter adapter;
    private LinearLayout linearActionBarChatTitle;
    private ProgressBar horizontalProgressBar;

    /**
     * Taken from the group extra. It decides the send URL, whether group info is fetched and
     * stored, whether member names are shown and whether sender names appear on other people's
     * text bubbles.
     */
    private boolean isGroup;

    /**
     * Read from default preferences under Id, 0 if absent. Text messages whose user id equals it
     * are drawn as own bubbles on the right.
     */
    private long myUserId;
    private User me;

    private UserDBDataSource userDBDataSource;
    private GroupDBDataSource groupDBDataSource;
    private GroupMembersDBDataSource groupMembersDBDataSource;
    private PrayDBDataSource prayDBDataSource;
    private CommentDBDataSource commentDBDataSource;
    private ChatMessageDBDataSource chatMessageDBDataSource;
    private ChatDBDataSource chatDBDataSource;

    /**
     * One list shared by the adapter and every task. getCount and add work on it directly, so each
     * change must be followed by notifyDataSetChanged on the UI thread. Older pages go in at index
     * 0 and new messages are appended, which keeps the list oldest first.
     */
    private ArrayList <ChatMessage> arrayChatMessages;

    /**
     * Request code for ChatGroupInfoActivity; onActivityResult acts on this code only.
     */
    private final int GROUP_INFO = 40;
    /**
     * Request code for PrayActivity opened from the list header. onActivityResult has no branch
     * for it.
     */
    private final int PRAY = 45;
    /**
     * Starts true, then takes the registered extra and is overwritten on each onResume. While
     * false, the send button saves the typed text for later and tapping the title does nothing.
     */
    private boolean REGISTERED = true;
    /**
     * Latest instance of each background task, kept so onDestroy can cancel it. Starting another
     * task of the same kind overwrites the reference.
     */
    private PrayOrRepray conn;
    private SetImage setImage;
    private SendMessage sendMessage;
    private ConnectionToServer connectionToServer;
    private TranslatePray translatePray;
    private GetPrayFromServer getPrayFromServer;
    /**
     * Pray ids whose fresh server copy has already been requested. GetPrayFromServer stores true
     * before its download, so later getView calls for the same pray skip the fetch.
     */
    private HashMap<Long, Boolean> praysRefreshed;

    private PullToRefreshLayout mPullToRefreshLayout;
    private TextView textViewChatName;
    private TextView textViewChatParticipants;
    /**
     * Total stored messages for this chat, read once in onCreate. While it exceeds the loaded
     * count, row 0 shows the load-more header; for example, 45 stored and 20 loaded shows it.
     */
    private int messagesCount;
    /**
     * Id of the oldest loaded message, the cursor getChatMessages uses for the next older page. It
     * is 0 on the first load and stays 0 when nothing is stored.
     */
    private long lastId = 0;

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Below Honeycomb this returns null, so the inflater creates the view itself instead of
        // going through the superclass factory.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            return super.onCreateView(parent, name, context, attrs);
        else return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh map for each instance means every shared pray on this screen is fetched from the
        // server again once.
        praysRefreshed = new HashMap<>();

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.custom_actionbar_chat);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The title tap depends on what is loaded. A loaded chatGroup opens group info for a
            // result; otherwise a positive chatUserId opens that user's profile with the known
            // name. Guests get no action.
            linearActionBarChatTitle = (LinearLayout) actionBar.getCustomView().findViewById(R.id.linearActionBarChatTitle);
            linearActionBarChatTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (REGISTERED) {
                        if (null != chatGroup) {
                            Intent intent = new Intent(ChatMessageActivity.this, ChatGroupInfoActivity.class);
                            intent.putExtra("chatGroup", chatGroup);
                            startActivityForResult(intent, GROUP_INFO);
                        }
                        else if (chatUserId > 0) {
                            Intent intent = new Intent(ChatMessageActivity.this, ProfileFollowerActivity.class);
                            intent.putExtra("userId", chatUserId);
                            intent.putExtra("name", chatUserName);
                            startActivity(intent);
                        }
                    }
                }
            });
            textViewChatName = (TextView) actionBar.getCustomView().findViewById(R.id.chatTextName);
            textViewChatParticipants = (TextView) actionBar.getCustomView().findViewById(R.id.chatTextNameParticipants);

            // Any failure while building the rounded logo is printed, and the default logo stays.
            try {
                actionBar.setDisplayUseLogoEnabled(true);
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_icon, bmOptions);
                int imageHeight = bmOptions.outHeight;
                int imageWidth = bmOptions.outWidth;
                // The bundled profile icon is cropped to a square the size of its shorter side, so
                // a 120 by 96 icon gives minValue 96.
                int minValue = imageWidth < imageHeight ? imageWidth: imageHeight;
                Bitmap roundedBitmap = RoundedImageView.getCroppedBitmap(bitmap, minValue, imageWidth, imageHeight);
                actionBar.setLogo(new BitmapDrawable(getResources(), roundedBitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The extras define the chat, and chatId is required. The title views belong to the action
        // bar's custom view, not the content layout, so they can be filled before setContentView.
        if(null != getIntent()) {
            fromNotification = getIntent().getBooleanExtra("fromNotification", false);
            REGISTERED = getIntent().getBooleanExtra("registered", true);
            chatImage = getIntent().getStringExtra("chatImage");
            chatId = getIntent().getStringExtra("chatId");
            chatUserId = getIntent().getLongExtra("chatUserId", 0);
            chatUserName = getIntent().getStringExtra("chatUserName");
            if(null != chatUserName)
                textViewChatName.setText(chatUserName);
            // In a group chat the participants line first shows a fixed group label, and member
            // names replace it later. In a direct chat the line is hidden.
            isGroup = getIntent().getBooleanExtra("group", false);
            if(!isGroup)
                textViewChatParticipants.setVisibility(View.GONE);
            else
                textViewChatParticipants.setText(getString(R.string.chatGroupInfoGroup));
        }

        if(null == chatId)
            finish();

        setContentView(R.layout.activity_chat_message);
        try {

            // Must run after setContentView, because it wraps the content view's children in the
            // pull-to-refresh layout.
            createProgressBar();
            // Created before any task or delayed member-name update can post to it.
            mHandler = new Handler();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            myUserId = prefs.getLong("Id", 0);

            chatDBDataSource = new ChatDBDataSource(this.getApplicationContext());
            userDBDataSource = new UserDBDataSource(this.getApplicationContext());
            prayDBDataSource = new PrayDBDataSource(this.getApplicationContext());
            commentDBDataSource = new CommentDBDataSource(this.getApplicationContext());
            chatMessageDBDataSource = new ChatMessageDBDataSource(this.getApplicationContext());

            editMessage = (EditText) findViewById(R.id.editTextSendMessage);
            buttonSendMessage = (ImageButton) findViewById(R.id.imageButtonSendMessage);
            buttonSendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registered users get an optimistic send: the message is appended and shown
                    // at once, the box is cleared, and SendMessage fills in the server id later.
                    // Empty or whitespace-only text, or a missing local user in me, sends nothing.
                    if (REGISTERED) {
                        if (null != editMessage && null != editMessage.getText() &&
                                editMessage.getText().toString().trim().length() > 0 && null != me) {

                            long date = System.currentTimeMillis() / 1000;
                            // Id 0 marks the message as not yet confirmed, and the mid lookups in
                            // onResume and the receiver skip it. The date is in seconds, like
                            // stored timestamps.
                            ChatMessage message = new ChatMessage(0, chatId, me, editMessage.getText().toString().trim(), date, null, 0);
                            arrayChatMessages.add(message);
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                                scrollToLastPosition(true);
                            }
                            // The text is cleared only after it has been copied into the message,
                            // so the sent text is unaffected.
                            editMessage.setText("");

                            sendMessage = new SendMessage();
                            // The message object itself is handed to the task, so SendMessage
                            // updates the same instance the list shows.
                            Connection.executeAsyncTaskChatMessage(sendMessage, message);
                        }
                    } else {
                        // A guest's message is kept for AccessActivity to send after login.
                        HashMap<String, String> saved = saveMessageForLater();
                        // commit writes synchronously, so the saved text is on disk before the
                        // call returns. Each save overwrites the previous message and recipient.
                        getSharedPreferences("MessageSaved", MODE_PRIVATE).edit().putString("message", saved.get("message"))
                                .putString("recipient_id", saved.get("recipient_id")).commit();
                    }
                }
            });

            listView = (StickyListHeadersListView) findViewById(R.id.listViewChatMessage);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setVerticalFadingEdgeEnabled(false);

            horizontalProgressBar = (ProgressBar) findViewById(R.id.progressBarChatMessage);

            // These four sources are opened together here and closed together in the finally at
            // the end of onCreate, even when a step throws.
            userDBDataSource.open();
            prayDBDataSource.open();
            commentDBDataSource.open();
            chatMessageDBDataSource.open();

            messagesCount = chatMessageDBDataSource.getChatMessagesCount(chatId);


            // If the local row for myUserId is missing, me stays null and the send button does
            // nothing for registered users.
            me = userDBDataSource.getUser(myUserId, "users");

            // With lastId still 0, this asks for the initial page. The first element is the oldest
            // loaded message, and its id becomes the cursor for older pages.
            arrayChatMessages = chatMessageDBDataSource.getChatMessages(chatId, userDBDataSource, prayDBDataSource, commentDBDataSource, lastId);
            if(null != arrayChatMessages && arrayChatMessages.size() > 0 && null != arrayChatMessages.get(0))
                lastId = arrayChatMessages.get(0).getId();
            else
                lastId = 0;

            // The adapter keeps no items of its own and reads arrayChatMessages, so it is attached
            // only after that list has been loaded.
            adapter = new ChatMessageAdapter();
            listView.setAdapter(adapter);
            // Without smoothing, the list jumps straight to the newest message when the chat
            // opens.
            scrollToLastPosition(false);

            // The logo download runs in the background and replaces the placeholder when it
            // finishes.
            if(null != chatImage) {
                setImage = new SetImage();
                Connection.executeAsyncTask(setImage, chatImage);
            }

            // For group chats the stored group and its members are loaded. When found, the title
            // shows the group name and member names replace the group label after 4 seconds. A
            // failure leaves the title as set from the extras.
            if(isGroup) {
                try {
                    if (null == groupDBDataSource)
                        groupDBDataSource = new GroupDBDataSource(this.getApplicationContext());
                    if (null == groupMembersDBDataSource)
                        groupMembersDBDataSource = new GroupMembersDBDataSource(this.getApplicationContext());

                    groupDBDataSource.open();
                    groupMembersDBDataSource.open();

                    chatGroup = groupDBDataSource.getGroup(chatId, userDBDataSource, groupMembersDBDataSource);
                    if(null != chatGroup && null != chatGroup.getMembers()) {

                        textViewChatName.setText(chatGroup.getName());

                        // The posted runnable reads the chatGroup field when it runs, so it shows
                        // whatever group is current at that moment.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setGroupMemebers(chatGroup);
                            }
                        }, 4000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Only the group sources are closed here; the outer finally closes the others.
                    groupDBDataSource.close();
                    groupMembersDBDataSource.close();
                }
            }

            chatDBDataSource.open();
            // A local chat row is created if none exists. Its timestamp is in seconds, like
            // message timestamps.
            if(!chatDBDataSource.isChatCreated(userDBDataSource, chatMessageDBDataSource, groupDBDataSource, groupMembersDBDataSource, chatId)) {
                Chat chat = new Chat();
                chat.setId(chatId);
                chat.setTimestamp(System.currentTimeMillis() / 1000);
                chat.setUser(userDBDataSource.getUser(chatUserId, "users"));
                chatDBDataSource.saveChat(chat, userDBDataSource, groupDBDataSource, groupMembersDBDataSource);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            userDBDataSource.close();
            prayDBDataSource.close();
            commentDBDataSource.close();
            chatMessageDBDataSource.close();
            chatDBDataSource.close();
        }
    }


    /**
     * Inserts a pull-to-refresh layout over the whole content view and styles its header text
     * background, bar color and bar height. TranslatePray uses the layout's refreshing state as a
     * busy indicator. The 0.75 option sets, as a fraction, how far a pull must travel.
     */
    private void createProgressBar() {
        mPullToRefreshLayout = new PullToRefreshLayout(this);
        ActionBarPullToRefresh.from(this)
                .options(Options.create().scrollDistance(.75f).build())
                .insertLayoutInto((ViewGroup) findViewById(android.R.id.content))
                .setup(mPullToRefreshLayout);

        DefaultHeaderTransformer headerTransformer = (DefaultHeaderTransformer)mPullToRefreshLayout.getHeaderTransformer();
        View header = headerTransformer.getHeaderView();
        TextView textRefresh = (TextView) header.findViewById(R.id.ptr_text);
        textRefresh.setBackgroundColor(getResources().getColor(R.color.white));

        headerTransformer.setProgressBarColor(getResources().getColor(R.color.actionbar_background));
        int progressHeight = (int) getResources().getDimension(R.dimen.progres_bar_height);
        headerTransformer.setProgressBarHeight(progressHeight);
    }

    /**
     * Captures the typed text and chatUserId as a decimal string for a guest. The recipient is 0
     * when the chatUserId extra was absent.
     */
    private HashMap<String,String> saveMessageForLater() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("message", editMessage.getText().toString());
        hashMap.put("recipient_id", String.valueOf(chatUserId));
        return hashMap;
    }

    /**
     * Rebuilds the POST form for a saved guest message from the given preferences plus a token.
     * Missing keys give null values. It is static, so no activity instance is needed.
     */
    public static HashMap<String,String> sendMessage(SharedPreferences sharedPreferences, String token) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("token", token);
        hashMap.put("recipient_id", sharedPreferences.getString("recipient_id", null));
        hashMap.put("message", sharedPreferences.getString("message", null));
        return hashMap;
    }

    /**
     * Writes each member's name followed by a comma and space into the participants line. A null
     * group leaves the line unchanged.
     */
    private void setGroupMemebers(ChatGroup chatGroup) {
        if(null != chatGroup) {
            StringBuilder names = new StringBuilder();
            for (User user : chatGroup.getMembers())
                names.append(user.getName() + ", ");
            textViewChatParticipants.setText(names.toString());
        }
    }

    /**
     * Posted to the list, so it runs after pending layout work has seen the new data. The index is
     * the adapter count, the end of the list. With smooth it animates; otherwise it jumps.
     */
    private void scrollToLastPosition(final boolean smooth) {
        if(null != listView && null != adapter) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int index = adapter.getCount();
                        if (smooth)
                            listView.smoothScrollToPosition(index);
                        else
                            listView.setSelection(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Restores a position after an older page is prepended. pos is an adapter index and top is the
     * pixel offset of that row from the list's top.
     */
    private void scrollToPosition(final int pos, final int top) {
        if(null != listView && null != adapter) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listView.setSelectionFromTop(pos, top);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The token is read from default preferences on each call, so the current stored token is
     * used.
     */
    public String getURLGroupInfo() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        return "https://api.chatservice.example/chat/group/" + chatId + "?token=" + sharedPreferences.getString("Token", null);
    }

    /**
     * mid is appended unchanged and must already begin with &mid=. An empty mid requests messages
     * with no starting id.
     */
    public String getURL(String mid) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        return "https://api.chatservice.example/chat/" + chatId + "/messages?token=" + sharedPreferences.getString("Token", null) + mid;
    }

    /**
     * Direct sends go to the recipient's user id, and group sends go to the chat id through
     * getSendGroupURL.
     */
    public String getSendURL(String recipient_id) {
        return "https://api.chatservice.example/chat/" + recipient_id + "/send";
    }

    public String getSendGroupURL(String id) {
        return "https://api.chatservice.example/chat/group/" + id + "/send";
    }


    /**
     * Up returns a result carrying refresh=true. From a notification, Tabs is started as a new
     * task stack through TaskStackBuilder with the same extra before finishing. Otherwise the
     * activity only finishes with the result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                if(fromNotification) {
                    Intent intent = new Intent(this, Tabs.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("refresh", true);
                    intent.putExtras(extras);

                    // An activity embedded in a parent has its result delivered through that
                    // parent, so the result is set there.
                    if(getParent() == null)
                        setResult(Activity.RESULT_OK, intent);
                    else
                        getParent().setResult(Activity.RESULT_OK, intent);

                    TaskStackBuilder.create(this).addNextIntent(intent).startActivities();
                    finish();
                } else {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putBoolean("refresh", true);
                    intent.putExtras(extras);

                    if(getParent() == null)
                        setResult(Activity.RESULT_OK, intent);
                    else
                        getParent().setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same two paths as up: a rebuilt Tabs stack after a notification, and
        // otherwise a plain finish with refresh=true.
        if(fromNotification) {
            Intent intent = new Intent(this, Tabs.class);
            Bundle extras = new Bundle();
            extras.putBoolean("refresh", true);
            intent.putExtras(extras);
            if(getParent() == null)
                setResult(Activity.RESULT_OK, intent);
            else
                getParent().setResult(Activity.RESULT_OK, intent);

            TaskStackBuilder.create(this).addNextIntent(intent).startActivities();
            finish();
        } else {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putBoolean("refresh", true);
            intent.putExtras(extras);

            if(getParent() == null)
                setResult(Activity.RESULT_OK, intent);
            else
                getParent().setResult(Activity.RESULT_OK, intent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // An analytics session runs from resume to pause, matching the time the chat is on screen.
        Amplitude.startSession();
        IS_IN_CHAT_MESSAGE = true;

        CHAT_ID = chatId;

        // Registration status is read again on every resume instead of being kept from the extra.
        REGISTERED = Tabs.checkIfRegistered(this);

        // Registered on each resume and unregistered in onPause, so broadcasts are handled only
        // while the activity is resumed.
        registerReceiver(mUpdateUIReceiver,
                new IntentFilter(UPDATE_UI_ACTION));

        // After a pray is shared into the chat, this fetch brings it as the server stored it.
        String mid = "";
        // mid carries the id of the newest message in the list that has a server id, so the
        // request asks only for messages after it. A just-sent message still at id 0 is passed
        // over. With no such message no mid is sent.
        for (int i = (null != arrayChatMessages) ? arrayChatMessages.size() - 1 : -1; i >= 0 && mid.isEmpty(); i--)
            if (arrayChatMessages.get(i).getId() != 0)
                mid = "&mid=" + arrayChatMessages.get(i).getId();

        // Any fetch still running is cancelled first. A cancelled AsyncTask skips onPostExecute,
        // so only the newest fetch appends its result to the list.
        if (null != connectionToServer) {
            connectionToServer.cancel(true);
            connectionToServer = null;
        }
        // false marks the resume fetch, which for group chats always refreshes group info as well.
        connectionToServer = new ConnectionToServer(false);
        Connection.executeAsyncTask(connectionToServer, getURL(mid));

        super.onResume();
    }

    private Handler mHandler;
    /**
     * Resets the bar to empty once a send has finished. It is posted 1200 ms after completion,
     * just after the 1000 ms final animation ends.
     */
    private Runnable removeProgressBar = new Runnable() {
        @Override
        public void run() {
            if(null != horizontalProgressBar)
                horizontalProgressBar.setProgress(0);

        }
    };

    @Override
    protected void onPause() {
        Amplitude.endSession();
        IS_IN_CHAT_MESSAGE = false;

        // Cleared together with the flag, so a paused instance no longer reports its chat as open.
        CHAT_ID = null;

        try{
            unregisterReceiver(mUpdateUIReceiver);
        } catch (Exception e) {
            //already unregistered
        }
        super.onPause();
    }

    private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The mid lookup matches onResume; only the flag passed to the task differs.
            String mid = "";
            // A broadcast of UPDATE_UI_ACTION fetches only messages newer than the last one shown
            // with a server id (a just-sent message still at id 0 is passed over), marked as
            // new-message traffic.
            for(int i = (null != arrayChatMessages) ? arrayChatMessages.size() - 1 : -1; i >= 0 && mid.isEmpty(); i--)
                if(arrayChatMessages.get(i).getId() != 0)
                    mid = "&mid=" + arrayChatMessages.get(i).getId();

            if(null != connectionToServer) {
                connectionToServer.cancel(true);
                connectionToServer = null;
            }
            // true means group info is fetched again only when the saved batch contained a group
            // change.
            connectionToServer = new ConnectionToServer(true);
            Connection.executeAsyncTask(connectionToServer, getURL(mid));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a group-info result with delete=true matters. The chat is then closed and
        // refresh=true is passed back.
        if(resultCode == RESULT_OK) {
            if (requestCode == GROUP_INFO) {
                if(null != data && data.getBooleanExtra("delete", false)) {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putBoolean("refresh", true);
                    intent.putExtras(extras);

                    if (getParent() == null)
                        setResult(RESULT_OK, intent);
                    else
                        getParent().setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Each pending task is cancelled with interruption, and a cancelled AsyncTask skips
     * onPostExecute, so its result never reaches this destroyed activity's views. Cancelling does
     * not undo database writes already made.
     */
    protected void onDestroy() {
        if(null != sendMessage)
            sendMessage.cancel(true);
        if(null != setImage)
            setImage.cancel(true);
        if(null != conn)
            conn.cancel(true);
        if(null != translatePray)
            translatePray.cancel(true);
        if(null != getPrayFromServer)
            getPrayFromServer.cancel(true);
        if(null != connectionToServer)
            connectionToServer.cancel(true);

        super.onDestroy();
    }

    /**
     * Loads chatImage off the UI thread and sets it as the action bar logo. A null bitmap keeps
     * the current logo.
     */
    private class SetImage extends AsyncTask<String, Void, Bitmap> {

        private ImageLoader imageLoader;

        public SetImage() {
            imageLoader = new ImageLoader(getApplicationContext());
        }

        @Override
        protected Bitmap doInBackground(String... mURL) {
            return imageLoader.getBitmap(mURL[0], false, true);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ActionBar actionBar = getSupportActionBar();
            if(null != actionBar) {
                if(null != result)
                    actionBar.setLogo(new BitmapDrawable(getResources(), result));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Records one pray. params[0] is the endpoint and params[1] the pray id as decimal text. The
     * local pray row gets the new count first, then the POST goes out with the token and pray_id.
     * Failures are printed and ignored, and the screen, already updated by the click, is not
     * rolled back.
     */
    private class PrayOrRepray extends AsyncTask<String, Void, String> {

        private int count;

        public PrayOrRepray(int count) {
            this.count = count;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                if(null == prayDBDataSource)
                    prayDBDataSource = new PrayDBDataSource(getApplicationContext());
                prayDBDataSource.open();
                // parseLong throws on a non-numeric id, which skips both the local update and the
                // POST; the finally still closes the source.
                prayDBDataSource.updatePrayForChat(Long.parseLong(params[1]), count);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("token", sharedPreferences.getString("Token", null));
                hashMap.put("pray_id", params[1]);
                Connection.postMethod(params[0], hashMap, "POST", sharedPreferences);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                prayDBDataSource.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Replaces one shared pray with the server's current copy, saves it locally and redraws.
     * position is the row index at the time the task was created.
     */
    private class GetPrayFromServer extends AsyncTask<String, Void, Pray> {

        private int position;
        private long prayId;

        public GetPrayFromServer(int position, long prayId) {
            this.position = position;
            this.prayId = prayId;
        }

        /**
         * Runs on the UI thread before the download, so the id is marked before getView can ask
         * again. Even when the download fails, the pray is not fetched again by this instance.
         */
        protected void onPreExecute() {
            if(null == praysRefreshed)
                praysRefreshed = new HashMap<>();

            praysRefreshed.put(prayId, true);
            super.onPreExecute();
        }

        @Override
        protected Pray doInBackground(String... mURL) {

            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                Gson gson = new GsonBuilder().create();
                JsonParser parser = new JsonParser();
                // An empty token string is sent when none is stored. The body must be one JSON
                // object; a network or parse error returns null and nothing changes on screen.
                JsonObject object = parser.parse(Connection.getURLContent("https://api.chatservice.example/pray/" + prayId + "?token=" + sharedPreferences.getString("Token", ""), null)).getAsJsonObject();
                Pray pray = gson.fromJson(object, Pray.class);

                if(null == prayDBDataSource)
                    prayDBDataSource = new PrayDBDataSource(getApplicationContext());
                if(null == userDBDataSource)
                    userDBDataSource = new UserDBDataSource(getApplicationContext());
                if(null == commentDBDataSource)
                    commentDBDataSource = new CommentDBDataSource(getApplicationContext());

                // A failed save still returns the downloaded pray
                try {
                    prayDBDataSource.open();
                    userDBDataSource.open();
                    commentDBDataSource.open();
                    prayDBDataSource.savePray(pray, userDBDataSource, commentDBDataSource, "prays");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    prayDBDataSource.close();
                    userDBDataSource.close();
                    commentDBDataSource.close();
                }

                return pray;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Pray result) {
            // position is checked against the current list size before the new pray is attached
            // and the list redrawn.
            if(null != result && null != adapter && null != arrayChatMessages && position < arrayChatMessages.size() && null != arrayChatMessages.get(position)) {
                arrayChatMessages.get(position).setPray(result);
                adapter.notifyDataSetChanged();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Posts one message and, on success, stores the server id on the object already in
     * arrayChatMessages and saves it locally. It returns null on any failure, including a reply
     * without an id, and an empty string on success. onPostExecute completes the bar in both
     * cases.
     */
    private class SendMessage extends AsyncTask<ChatMessage, Void, String> {

        private ProgressBarAnimation progressBarAnimation;

        protected void onPreExecute() {
            if(null != horizontalProgressBar) {
                horizontalProgressBar.setMax(100);
                // The bar climbs from 0 to 75 over 3 seconds while the request runs, and stays at
                // 75 if the request takes longer.
                progressBarAnimation = new ProgressBarAnimation(horizontalProgressBar, 0, 75f);
                progressBarAnimation.setDuration(3000);
                horizontalProgressBar.startAnimation(progressBarAnimation);
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(ChatMessage... messages) {
            HashMap<String, String> hashMap = new HashMap<>();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            hashMap.put("token", sharedPreferences.getString("Token", null));
            hashMap.put("message", messages[0].getMessage());

            String url;
            try {
                if(!isGroup)
                    url = getSendURL(chatUserId + "");
                else
                    url = getSendGroupURL(chatId);

                String result = Connection.postMethod(url, hashMap, "POST", sharedPreferences);

                JSONObject json = new JSONObject(result);
                // Once the id is non-zero, later mid lookups can start from this message instead
                // of skipping it.
                messages[0].setId(json.getLong("id"));

                try {
                    if (null == chatMessageDBDataSource)
                        chatMessageDBDataSource = new ChatMessageDBDataSource(getApplicationContext());
                    if (null == userDBDataSource)
                        userDBDataSource = new UserDBDataSource(getApplicationContext());
                    if (null == prayDBDataSource)
                        prayDBDataSource = new PrayDBDataSource(getApplicationContext());
                    if (null == commentDBDataSource)
                        commentDBDataSource = new CommentDBDataSource(getApplicationContext());

                    chatMessageDBDataSource.open();
                    userDBDataSource.open();
                    prayDBDataSource.open();
                    commentDBDataSource.open();
                    // A failed local save is printed and does not change the result, because the
                    // server already accepted the message.
                    chatMessageDBDataSource.saveChatMessage(messages[0], chatId, userDBDataSource, prayDBDataSource, commentDBDataSource);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    chatMessageDBDataSource.close();
                    userDBDataSource.close();
                    prayDBDataSource.close();
                    commentDBDataSource.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if(null != horizontalProgressBar) {
                // The same animation object is reused for the second leg, from 75 to 100 over one
                // second.
                progressBarAnimation.setProgress(75f, 100f);
                progressBarAnimation.setDuration(1000);
                horizontalProgressBar.startAnimation(progressBarAnimation);

                if(null != mHandler)
                    mHandler.postDelayed(removeProgressBar, 1200);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Moves a ProgressBar linearly between two values as the animation plays. It holds the bar and
     * the current range, and setProgress changes the range for a restart.
     */
    private class ProgressBarAnimation extends Animation {

        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The value is interpolated and then truncated by the int cast. Example: from 75 to
            // 100 at time 0.3 gives 82.5, so the bar shows 82.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

        public void setProgress(float from, float to) {
            this.from = from;
            this.to = to;
        }
    }


    /**
     * Fetches messages from a URL built by getURL, saves them and may refresh and store group
     * info, all in the background; onPostExecute appends them to the list. newMessage is true for
     * broadcast fetches and false for the resume fetch.
     */
    private class ConnectionToServer extends AsyncTask<String, Void, ArrayList<ChatMessage>> {

        private Gson gson;
        private boolean newMessage;

        public ConnectionToServer(boolean newMessage) {
            this.newMessage = newMessage;
        }

        @Override
        protected ArrayList<ChatMessage> doInBackground(String... mURL) {
            try {
                gson = new GsonBuilder().create();
                JsonParser parser = new JsonParser();

                // The whole body must be a JSON array. Anything else throws, the task returns
                // null, and nothing is appended.
                JsonArray array = parser.parse(Connection.getURLContent(mURL[0], null)).getAsJsonArray();
                java.lang.reflect.Type type = new TypeToken<List<ChatMessage>>() {
                }.getType();
                // The server returns a JSON array of messages. saveChatMessages reports whether
                // any of them is a group change (types 2 to 4), and that drives the group refresh
                // below.
                ArrayList<ChatMessage> chatMessages = gson.fromJson(array, type);

                boolean groupChanged = false;
                if(null != chatMessages) {

                    try {
                        if (null == userDBDataSource)
                            userDBDataSource = new UserDBDataSource(getApplicationContext());
                        if (null == prayDBDataSource)
                            prayDBDataSource = new PrayDBDataSource(getApplicationContext());
                        if (null == commentDBDataSource)
                            commentDBDataSource = new CommentDBDataSource(getApplicationContext());
                        if (null == chatMessageDBDataSource)
                            chatMessageDBDataSource = new ChatMessageDBDataSource(getApplicationContext());

                        userDBDataSource.open();
                        chatMessageDBDataSource.open();
                        prayDBDataSource.open();
                        commentDBDataSource.open();

                        // If saving throws, groupChanged stays false, but the parsed messages are
                        // still returned and shown.
                        groupChanged = chatMessageDBDataSource.saveChatMessages(chatMessages, chatId, userDBDataSource, prayDBDataSource, commentDBDataSource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        userDBDataSource.close();
                        prayDBDataSource.close();
                        commentDBDataSource.close();
                        chatMessageDBDataSource.close();
                    }
                }
                // Group info is fetched only for group chats, either on the resume fetch or when
                // the broadcast fetch saved a group change. Direct chats never fetch it.
                if((!newMessage && isGroup) || (isGroup && groupChanged)) {
                    JsonObject object = parser.parse(Connection.getURLContent(getURLGroupInfo(), null)).getAsJsonObject();
                    // Assigned from the background thread; onPostExecute and the delayed
                    // member-name updates read the field later.
                    chatGroup = gson.fromJson(object, ChatGroup.class);
                    if(null != chatGroup) {

                        // When the server object has no id, the chat id is used so the group is
                        // stored under this chat.
                        if(null == chatGroup.getId())
                            chatGroup.setId(chatId);

                        try {
                            if (null == groupDBDataSource)
                                groupDBDataSource = new GroupDBDataSource(getApplicationContext());
                            if (null == groupMembersDBDataSource)
                                groupMembersDBDataSource = new GroupMembersDBDataSource(getApplicationContext());

                            groupDBDataSource.open();
                            groupMembersDBDataSource.open();
                            userDBDataSource.open();

                            // Old member rows for this chat are deleted before the group is saved
                            // again with the fetched members.
                            groupMembersDBDataSource.deleteGroupMembers(chatId);
                            groupDBDataSource.saveGroup(chatGroup, userDBDataSource, groupMembersDBDataSource);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            groupDBDataSource.close();
                            userDBDataSource.close();
                            groupMembersDBDataSource.close();
                        }
                    }
                }

                return chatMessages;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ChatMessage> result) {
            // When a group is loaded and an image is known, the title shows the group name and the
            // logo is reloaded, cancelling any load still in flight.
            if(null != chatGroup && null != chatImage) {
                textViewChatName.setText(chatGroup.getName());

                if (null != setImage) {
                    setImage.cancel(true);
                    setImage = null;
                }
                setImage = new SetImage();
                Connection.executeAsyncTask(setImage, chatImage);
            }

            if(null != result) {

                // When no adapter exists yet, a new one is attached to the list. Otherwise the
                // existing one is notified.
                boolean newAdapter = false;
                if (null == adapter) {
                    adapter = new ChatMessageAdapter();
                    newAdapter = true;
                }

                if(null != adapter) {
                    boolean scrollToLast = false;
                    // scrollToLast is decided before appending: it is true when the last row was
                    // visible or the list was empty. Example: with 30 rows and last visible 29 the
                    // list follows new messages, while with last visible 20 it keeps the reader's
                    // place.
                    int lastVisibleItem = listView.getLastVisiblePosition();
                    int totalCount = adapter.getCount();

                    if (null != listView && (lastVisibleItem == totalCount - 1 || totalCount == 0))
                        scrollToLast = true;

                    // adapter.add writes into arrayChatMessages; null entries in the reply are
                    // skipped.
                    for (ChatMessage message : result)
                        if(null != message)
                            adapter.add(message);

                    if (newAdapter) {
                        if (null != listView)
                            listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();

                        if (scrollToLast)
                            scrollToLastPosition(true);
                    }
                }
            }

            // For group chats, member names are redrawn 2 seconds after each fetch, from whatever
            // chatGroup holds at that time.
            if(isGroup) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setGroupMemebers(chatGroup);
                    }
                }, 2000);
            }

            super.onPostExecute(result);
        }
    }




    /**
     * Renders arrayChatMessages with one row layout for every message type, showing only the
     * section that type needs. Rows are recycled through a ViewHolder stored in each view's tag.
     */
    private class ChatMessageAdapter extends ArrayAdapter<ChatMessage> implements StickyListHeadersAdapter {

        private LayoutInflater inflater = LayoutInflater.from(ChatMessageActivity.this);
        private ImageLoader imageLoader = new ImageLoader(getApplicationContext());

        public ChatMessageAdapter() {
            super(ChatMessageActivity.this, R.layout.chat_message_item);
        }

        /**
         * Counts the shared list instead of ArrayAdapter's own storage, which stays empty because
         * add is overridden.
         */
        @Override
        public int getCount() {
            if (arrayChatMessages != null)
                return arrayChatMessages.size();
            else
                return 0;
        }

        @Override
        public void add(ChatMessage object) {
            if (arrayChatMessages != null) {
                arrayChatMessages.add(object);
            }
        }

        /**
         * Prepends an older page at index 0, which shifts every existing position by the page
         * size.
         */
        public void addMessagesPage(ArrayList<ChatMessage> arrayNewMessages) {
            if(null != arrayChatMessages)
                arrayChatMessages.addAll(0, arrayNewMessages);
        }

        /**
         * Cached child views of one row, stored in the row's tag, so findViewById runs only when a
         * row is inflated.
         */
        class ViewHolder {
            private TextView textTimestamp;
            private TextView textLastMessage;
            private LinearLayout linearChatMessageBubble;
            private LinearLayout linearChatMessage;
            private LinearLayout linearChatMessageOtherType;
            private LinearLayout headerMoreChatMessages;
            private TextView textMessageType;
            private TextView textUserName;

            private LinearLayout linearPrayExpand;
            private TextView content;
            private TextView name;
            private TextView repray;
            private TextView datestamp;
            private TextView city;
            private TextView praysCount;
            private TextView buttonTranslate;
            private ImageView avatar;
            private ImageView avatarBackground;
            private AppCompatButton buttonPray;
            private RelativeLayout layoutCountPrays;
            private RelativeLayout layoutContainer;
        }


        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();

                v = inflater.inflate(R.layout.chat_message_item, null);
                viewHolder.textTimestamp = (TypefaceTextView) v.findViewById(R.id.textViewChatMessageTimestamp);
                viewHolder.textLastMessage = (TypefaceTextView) v.findViewById(R.id.textViewChatMessage);
                viewHolder.linearChatMessageBubble = (LinearLayout) v.findViewById(R.id.linearLayoutChatMessageBubble);
                viewHolder.linearChatMessage = (LinearLayout) v.findViewById(R.id.linearLayoutChatMessage);
                viewHolder.linearChatMessageOtherType = (LinearLayout) v.findViewById(R.id.linearLayoutChatMessageOtherType);
                viewHolder.textMessageType = (TextView) v.findViewById(R.id.textViewChatMessageOtherType);
                viewHolder.textUserName = (TextView) v.findViewById(R.id.textViewChatUserName);

                viewHolder.layoutContainer = (RelativeLayout) v.findViewById(R.id.layoutPray);
                viewHolder.content = (TextView) v.findViewById(R.id.Pray);
                viewHolder.name = (TextView) v.findViewById(R.id.textName);
                viewHolder.datestamp = (TextView) v.findViewById(R.id.txtDatestamp);
                viewHolder.city = (TextView) v.findViewById(R.id.textCity);
                viewHolder.avatar = (ImageView) v.findViewById(R.id.imageAvatar);
                viewHolder.avatarBackground = (ImageView) v.findViewById(R.id.imageAvatarBackground);
                viewHolder.repray = (TextView) v.findViewById(R.id.textRepray);
                viewHolder.buttonPray = (AppCompatButton) v.findViewById(R.id.btnPrayRepray);
                viewHolder.praysCount = (TextView) v.findViewById(R.id.txtCountPrays);
                viewHolder.layoutCountPrays = (RelativeLayout) v.findViewById(R.id.layoutCountPrays);
                viewHolder.buttonTranslate = (TextView) v.findViewById(R.id.buttonTranslate);
                viewHolder.linearPrayExpand = (LinearLayout) v.findViewById(R.id.linearPrayExpand);
                viewHolder.headerMoreChatMessages = (LinearLayout) v.findViewById(R.id.headerMoreChatMessages);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            if (arrayChatMessages != null && position < arrayChatMessages.size() && null != arrayChatMessages.get(position)) {

                // Every optional section is hidden first, because a recycled row still shows
                // whatever its previous message needed.
                viewHolder.linearChatMessageBubble.setVisibility(View.GONE);
                viewHolder.linearChatMessageOtherType.setVisibility(View.GONE);
                viewHolder.textUserName.setVisibility(View.GONE);
                viewHolder.layoutContainer.setVisibility(View.GONE);

                int type = arrayChatMessages.get(position).getType();
                boolean mine;

                viewHolder.buttonTranslate.setVisibility(View.GONE);
                viewHolder.headerMoreChatMessages.setVisibility(View.GONE);
                // Only row 0 carries the load-more header, and only while the stored total exceeds
                // the loaded count.
                if(position == 0 && messagesCount > arrayChatMessages.size()) {
                    viewHolder.headerMoreChatMessages.setVisibility(View.VISIBLE);
                    viewHolder.headerMoreChatMessages.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The scroll state is captured before prepending: the first
                                // visible position, plus an offset made of that row's top and the
                                // tapped header's height. Scrolling to first visible plus the page
                                // size at that offset keeps the same messages in view. Example:
                                // first visible 0, top 0, header 48 px and 20 new messages scroll
                                // to position 20 at 48 px.
                                int scrollToPage = listView.getFirstVisiblePosition();
                                View firstChild = listView.getChildAt(scrollToPage);
                                int topOfFirstChild = 0;
                                if(null != firstChild)
                                    topOfFirstChild = firstChild.getTop();
                                int itemHeight = 0;
                                if(null != v)
                                    itemHeight = v.getHeight();
                                int offset = topOfFirstChild + itemHeight;

                                if(null == userDBDataSource)
                                    userDBDataSource = new UserDBDataSource(getApplicationContext());
                                if(null == prayDBDataSource)
                                    prayDBDataSource = new PrayDBDataSource(getApplicationContext());
                                if(null == commentDBDataSource)
                                    commentDBDataSource = new CommentDBDataSource(getApplicationContext());
                                if(null == chatMessageDBDataSource)
                                    chatMessageDBDataSource = new ChatMessageDBDataSource(getApplicationContext());

                                userDBDataSource.open();
                                prayDBDataSource.open();
                                commentDBDataSource.open();
                                chatMessageDBDataSource.open();

                                // lastId holds the oldest loaded id, so this asks for the next
                                // older page.
                                ArrayList<ChatMessage> arrayNewMessages = chatMessageDBDataSource.getChatMessages(chatId, userDBDataSource, prayDBDataSource, commentDBDataSource, lastId);
                                int nextScollPage = scrollToPage + arrayNewMessages.size();
                                adapter.addMessagesPage(arrayNewMessages);
                                scrollToPosition(nextScollPage, offset);
                                // After prepending, the list head is the oldest message, so its id
                                // becomes the new cursor. An empty page leaves lastId unchanged.
                                if(null != arrayNewMessages && arrayNewMessages.size() > 0 && null != arrayNewMessages.get(0))
                                    lastId = arrayChatMessages.get(0).getId();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                userDBDataSource.close();
                                prayDBDataSource.close();
                                commentDBDataSource.close();
                                chatMessageDBDataSource.close();
                            }
                        }
                    });
                }

                // The type selects the row section. 0 is a text bubble, 1 to 4 are centred group
                // notices built from a fixed string plus the message text (1 uses only the
                // string), and 5 is a shared pray card. Any other type leaves every section
                // hidden.
                switch (type) {
                    case 0:
                        // Timestamps are stored in seconds. Multiplying by 1000L gives
                        // milliseconds and keeps the product in long arithmetic.
                        viewHolder.textTimestamp.setText(RelativeTime.getRelativeTime(getApplicationContext(), arrayChatMessages.get(position).getTimestamp() * 1000L, false));
                        viewHolder.textLastMessage.setText(Html.fromHtml(arrayChatMessages.get(position).getMessage()));
                        mine = false;
                        // A message is mine when its user id equals myUserId; mine sits on the
                        // right with the right bubble, and others' messages sit on the left.
                        // Sender names appear only on others' messages in group chats.
                        if(null != arrayChatMessages.get(position).getUser() && arrayChatMessages.get(position).getUser().getId() == myUserId)
                            mine = true;
                        viewHolder.linearChatMessageBubble.setVisibility(View.VISIBLE);
                        viewHolder.linearChatMessageBubble.setBackgroundResource(mine ? R.drawable.chat_message_bubble_right_ : R.drawable.chat_message_bubble_left_);
                        int gravity = mine ? Gravity.RIGHT : Gravity.LEFT;
                        viewHolder.linearChatMessage.setGravity(gravity);
                        if(!mine && isGroup && null != arrayChatMessages.get(position).getUser()) {
                            viewHolder.textUserName.setVisibility(View.VISIBLE);
                            viewHolder.textUserName.setText(arrayChatMessages.get(position).getUser().getName());
                        }
                        break;
                    case 1:
                        viewHolder.linearChatMessageOtherType.setVisibility(View.VISIBLE);
                        viewHolder.linearChatMessage.setGravity(Gravity.CENTER);
                        viewHolder.textMessageType.setText(getString(R.string.chatGroupCreated));
                        break;
                    case 2:
                        viewHolder.linearChatMessageOtherType.setVisibility(View.VISIBLE);
                        viewHolder.linearChatMessage.setGravity(Gravity.CENTER);
                        viewHolder.textMessageType.setText(getString(R.string.chatGroupAddPerson) + arrayChatMessages.get(position).getMessage());
                        break;
                    case 3:
                        viewHolder.linearChatMessageOtherType.setVisibility(View.VISIBLE);
                        viewHolder.linearChatMessage.setGravity(Gravity.CENTER);
                        viewHolder.textMessageType.setText(getString(R.string.chatGroupLeftPerson) + arrayChatMessages.get(position).getMessage());
                        break;
                    case 4:
                        viewHolder.linearChatMessageOtherType.setVisibility(View.VISIBLE);
                        viewHolder.linearChatMessage.setGravity(Gravity.CENTER);
                        viewHolder.textMessageType.setText(getString(R.string.chatGroupChangeName) + arrayChatMessages.get(position).getMessage());
                        break;
                    case 5:

                        // Type 5 rows show a pray card only when the message has a pray with a
                        // user; otherwise the row stays empty.
                        final Pray pray = arrayChatMessages.get(position).getPray();
                        if(null != pray) {

                            if(null != pray && null != pray.getUser()) {

                                viewHolder.linearPrayExpand.setVisibility(View.GONE);

                                viewHolder.buttonPray.setVisibility(View.VISIBLE);
                                viewHolder.layoutContainer.setVisibility(View.VISIBLE);

                                viewHolder.content.setText(pray.getContent());
                                Linkify.addLinks(viewHolder.content, 7, pray.getMentions(), ChatMessageActivity.this);
                                Utils.stripUnderlines(viewHolder.content);
                                viewHolder.name.setText(pray.getUser().getName());

                                // Translate shows only when the pray's language differs from the
                                // first two characters of the default locale. For en_US that
                                // prefix is en, so a pray marked es shows the button.
                                if(null != pray.getLanguage() && !pray.getLanguage().equals(Locale.getDefault().toString().substring(0, 2)))
                                    viewHolder.buttonTranslate.setVisibility(View.VISIBLE);

                                viewHolder.city.setText(Utils.getPlace(pray.getUser().getCity(), pray.getUser().getState(), pray.getUser().getCountry()));

                                imageLoader.DisplayImage(pray.getUser().getAvatar(), viewHolder.avatar);

                                // A repray names the user it was reprayed for; otherwise the line
                                // is blanked, which also clears text left from a recycled row.
                                if (pray.getIs_repray() && null != pray.getReprayUser()) {
                                    viewHolder.repray.setText(getString(R.string.reprayFor) + " " + pray.getReprayUser().getName());
                                } else
                                    viewHolder.repray.setText("");

                                viewHolder.praysCount.setText(Integer.toString(pray.getPrays_count()));

                                // can_pray enables the button or greys it out. Both branches run,
                                // so a recycled row never keeps the previous pray's state.
                                if(pray.isCan_pray()) {
                                    viewHolder.buttonPray.setEnabled(true);
                                    viewHolder.buttonPray.setTextColor(getResources().getColor(R.color.color_numbers));
                                } else {
                                    viewHolder.buttonPray.setEnabled(false);
                                    viewHolder.buttonPray.setTextColor(getResources().getColor(R.color.gray_text));
                                }
                                viewHolder.datestamp.setText(Utils.getDatestamp(getApplicationContext(), pray.getDatestamp()));

                                // Tapping the count opens ListFollowersFollowingActivity with type
                                // following_prays for this pray id.
                                viewHolder.layoutCountPrays.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getApplicationContext(), ListFollowersFollowingActivity.class);
                                        intent.putExtra("type", "following_prays");
                                        intent.putExtra("prayId", pray.getId());
                                        startActivity(intent);
                                    }
                                });

                                // Name and avatar both open the pray author's profile. The
                                // listeners look up the row by position at click time and do
                                // nothing if it no longer has a pray user.
                                viewHolder.name.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(null != arrayChatMessages && position < arrayChatMessages.size() && null != arrayChatMessages.get(position) &&
                                                null != arrayChatMessages.get(position).getPray() && null != arrayChatMessages.get(position).getPray().getUser()) {
                                            Intent intent = new Intent(getApplicationContext(), ProfileFollowerActivity.class);
                                            intent.putExtra("user", arrayChatMessages.get(position).getPray().getUser());
                                            startActivity(intent);
                                        }
                                    }
                                });

                                viewHolder.avatarBackground.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(null != arrayChatMessages && position < arrayChatMessages.size() && null != arrayChatMessages.get(position) &&
                                                null != arrayChatMessages.get(position).getPray() && null != arrayChatMessages.get(position).getPray().getUser()) {
                                            Intent intent = new Intent(getApplicationContext(), ProfileFollowerActivity.class);
                                            intent.putExtra("user", arrayChatMessages.get(position).getPray().getUser());
                                            startActivity(intent);
                                        }
                                    }
                                });

                                // Final copies let the click listener reach this row's button and
                                // count view.
                                final AppCompatButton finalButtonPray = viewHolder.buttonPray;
                                final ViewHolder finalViewHolder = viewHolder;
                                viewHolder.buttonPray.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Optimistic pray: the model count goes up by one and
                                        // can_pray is cleared, the button is greyed, the shown
                                        // count goes up, and then PrayOrRepray sends the new model
                                        // count. Example: a count of 4 shows 5 and sends 5, and
                                        // the analytics event carries the pray id.
                                        if(null != arrayChatMessages && position < arrayChatMessages.size() && null != arrayChatMessages.get(position) &&
                                                null != arrayChatMessages.get(position).getPray()) {

                                            if(null != finalButtonPray && null != finalButtonPray.getText()) {

                                                Pray pray = arrayChatMessages.get(position).getPray();

                                                int count = 0;
                                                try {
                                                    count = pray.getPrays_count() + 1;
                                                    pray.setPrays_count(count);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                pray.setCan_pray(false);
                                                finalButtonPray.setEnabled(false);
                                                finalButtonPray.setTextColor(getResources().getColor(R.color.gray_text));

                                                // The shown count is parsed from the view's text, so
                                                // it goes up even if the model update threw.
                                                int c = Integer.parseInt(finalViewHolder.praysCount.getText().toString()) + 1;
                                                finalViewHolder.praysCount.setText(Integer.toString(c));

                                                conn = new PrayOrRepray(count);
                                                // The endpoint and the pray id reach PrayOrRepray as
                                                // params[0] and params[1].
                                                Connection.executeAsyncTask(conn, "https://api.chatservice.example/pray/pray", Long.toString(pray.getId()));

                                                JSONObject eventProperties = new JSONObject();
                                                try {
                                                    eventProperties.put("Button", Long.toString(pray.getId()));
                                                } catch (Exception e) {
                                                }

                                                Amplitude.logEvent("Prays", eventProperties);
                                            }
                                        }
                                    }
                                });

                                // The translate task gets this row's pray and button, so it can
                                // hide the button once the translation arrives.
                                viewHolder.buttonTranslate.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (null != arrayChatMessages && position < arrayChatMessages.size() && null != arrayChatMessages.get(position) &&
                                                null != arrayChatMessages.get(position).getPray()) {
                                            Pray pray = arrayChatMessages.get(position).getPray();
                                            translatePray = new TranslatePray(pray, finalViewHolder.buttonTranslate);
                                            Connection.executeAsyncTask(translatePray);
                                        }
                                    }
                                });

                                // Each pray is refreshed from the server the first time its row is
                                // drawn in this instance. A missing map entry counts as not yet
                                // fetched.
                                if (null != praysRefreshed && (praysRefreshed.get(pray.getId()) == null ||
                                        (null != praysRefreshed.get(pray.getId()) && !praysRefreshed.get(pray.getId())))) {
                                    getPrayFromServer = new GetPrayFromServer(position, pray.getId());
                                    Connection.executeAsyncTask(getPrayFromServer);
                                }
                            }
                        }
                        break;
                }

            }

            return v;
        }


        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.chat_message_header, null);
                holder.buttonSharePray = (TextView) convertView.findViewById(R.id.buttonSharePray);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // The header text is a fixed string followed by chatUserName. It is rebuilt on every
            // call, so a recycled header is always current.
            holder.buttonSharePray.setText(getString(R.string.buttonSharePray) + chatUserName);
            holder.buttonSharePray.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PrayActivity posts the pray into this chat as a type 5 message, which the
                    // fetch in onResume brings back.
                    Intent intent = new Intent(ChatMessageActivity.this, PrayActivity.class);
                    // The chat id goes in as chats_ids, and the registration flag is passed along
                    // for the pray screen.
                    intent.putExtra("fromChat", true);
                    intent.putExtra("chats_ids", chatId);
                    intent.putExtra("registered", REGISTERED);
                    startActivityForResult(intent, PRAY);
                }
            });

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Every position returns the first character of the same string, so all rows share one
            // header id and the sticky list shows a single header.
            return getString(R.string.buttonSharePray).subSequence(0, 1).charAt(0);
        }

        class HeaderViewHolder {
            private TextView buttonSharePray;
        }
    }


    /**
     * Asks the server to translate one pray into the default locale's two-letter language. On
     * success it overwrites the pray's content on the shared object, hides the row's translate
     * button and redraws. The pull-to-refresh header shows as busy while it runs.
     */
    public class TranslatePray extends AsyncTask<String, Void, String> {

        private Pray pray;
        private TextView buttonTranslate;

        public TranslatePray(Pray pray, TextView buttonTranslate) {
            this.pray = pray;
            this.buttonTranslate = buttonTranslate;
        }

        protected void onPreExecute() {
            mPullToRefreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... mURL) {
            String translation = null;

            if (null != pray) {
                // Uses the same two-letter rule as the button, so en_US sends to=en.
                String url = "https://api.chatservice.example/pray/" + pray.getId() + "/translate?to=" + Locale.getDefault().toString().substring(0, 2);
                try {
                    String response = Connection.getURLContent(url, null);
                    if (null != response) {
                        JSONObject json = new JSONObject(response);
                        // A reply without translation, or any error, returns null, which leaves
                        // both the content and the button unchanged.
                        if (json.has("translation"))
                            translation = json.getString("translation");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return translation;
        }

        protected void onPostExecute(String translation) {
            // The busy header is cleared whether or not a translation came back.
            mPullToRefreshLayout.setRefreshing(false);
            if (null != translation && null != adapter && null != pray) {
                if (null != buttonTranslate)
                    buttonTranslate.setVisibility(View.GONE);
                // Only the object in memory changes; no database write follows here.
                pray.setContent(translation);
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(translation);
        }
    }
}
