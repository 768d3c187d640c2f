/*
 * Shows one chat group passed in the intent (its photo, name and member list) and lets the user
 * rename it, delete it, and, when the stored user id matches the group admin's id, change its
 * photo and add members. Each server action runs as its own AsyncTask that reads the shared
 * chatGroup field for the group id and the "Token" preference for authentication. After a member
 * is added, GetGroupInfo is posted through mHandler; it fetches the group again, saves it in the
 * local database, replaces chatGroup and rebuilds the member list. A successful delete clears the
 * group's local rows and finishes with a result flag for the caller.
 */
package com.velriza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.db.ChatDBDataSource;
import com.velriza.db.GroupDBDataSource;
import com.velriza.db.GroupMembersDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.ChatGroup;
import com.velriza.obj.User;
import com.velriza.util.ImageLoader;
import com.velriza.util.ListViewNoError;
import com.velriza.util.TakePictureCropped;
import com.velriza.util.TypefaceTextView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;

public class ChatGroupInfoActivity extends AppCompatActivity  {


    /**
     * Wraps a fresh GetGroupInfo on every run because an AsyncTask instance can execute only once;
     * AddMember posts this after a successful add so the member list is reloaded.
     */
    private Runnable getGroupInfo = new Runnable() {
        @Override
        public void run() {
            Connection.executeAsyncTask(new GetGroupInfo());
        }
    };
    /**
     * Handles to running tasks: a new rename or photo upload cancels the previous one, and
     * onDestroy cancels the rename, add-member and photo tasks.
     */
    private EditName editGroupName;
    private UpdatePhoto updatePhoto;
    private DeleteGroup delete;

    /**
     * Database sources are created lazily by DeleteGroup and GetGroupInfo on first use, then
     * opened and closed around each use rather than held open.
     */
    private ChatDBDataSource chatDBDataSource;
    private GroupDBDataSource groupDBDataSource;
    private UserDBDataSource userDBDataSource;
    private GroupMembersDBDataSource groupMembersDBDataSource;


    /**
     * Starts as the intent's copy and is replaced by the server copy after each successful
     * GetGroupInfo; every task reads its id when it runs, not when it is created.
     */
    private ChatGroup chatGroup;

    /**
     * Recreated each time the rename dialog opens; the OK handler reads whichever EditText the
     * latest dialog made.
     */
    private EditText editName;
    private TextView textName;
    private ImageButton buttonEdit;
    private ImageView imagePhoto;
    private ImageView imagePhotoBackground;
    private ListViewNoError listView;
    private Button buttonDelete;
    private MembersAdapter adapter;
    private ImageLoader imageLoader;
    private AddMember addMember;
    private Handler mHandler;
    private View viewFooter;
    private LinearLayout linearLayoutAddMember;

    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Request codes that onActivityResult uses to tell the member picker's result from the photo
     * picker's.
     */
    private final int ADD_MEMBER = 55;
    private final int CHOOSE_PHOTO = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            bar.setTitle(getString(R.string.chatGroupInfoTitle));
        }

        setContentView(R.layout.activity_chat_group_info);

        // A missing intent or "chatGroup" extra leaves chatGroup null, and the activity finishes
        // before any view or task is set up.
        if (getIntent() != null) {
            chatGroup = getIntent().getParcelableExtra("chatGroup");
        }


        if (chatGroup == null) {
            finish();
            return;
        } else {
            // The handler and image loader are only created for a valid group, since the finish
            // path returns before anything uses them.
            mHandler = new Handler();
            imageLoader = new ImageLoader(getApplicationContext());
        }

        // GetGroupInfo shows its progress through mPullToRefreshLayout, so the layout is built
        // before the first fetch below can start.
        createProgressBar();

        imagePhoto = (ImageView)findViewById(R.id.imageViewChatGroupInfo);
        imagePhotoBackground = (ImageView)findViewById(R.id.imageViewChatGroupInfoBackground);
        // Only the group admin can choose a new photo: the click compares the admin's id with the
        // "Id" long in default preferences (0 when none is stored), and taps by anyone else do
        // nothing.
        imagePhotoBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatGroup != null && chatGroup.getAdmin() != null) {
                    if (chatGroup.getAdmin().getId() == PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Id", 0)) {
                        Intent take = new Intent(ChatGroupInfoActivity.this, TakePictureCropped.class);
                        startActivityForResult(take, CHOOSE_PHOTO);
                        Amplitude.logEvent("Change photo");
                    }
                }
            }
        });
        // The photo and name come from the intent's copy; GetGroupInfo does not redraw them, so
        // they change only through the rename and photo flows.
        imageLoader.DisplayImage(chatGroup.getAvatar_url(), imagePhoto);

        textName = (TextView)findViewById(R.id.textViewChatGroupInfoName);
        textName.setText(chatGroup.getName());

        buttonEdit = (ImageButton)findViewById(R.id.imageViewChatGroupInfoEdit);
        // Each tap builds a new dialog whose EditText is prefilled with the current name and
        // limited to 25 characters by the LengthFilter.
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.logEvent("Edit group name Screen");
                AlertDialog.Builder alert = new AlertDialog.Builder(ChatGroupInfoActivity.this);
                editName = new EditText(ChatGroupInfoActivity.this);
                editName.setText(chatGroup.getName());
                editName.setBackgroundResource(R.drawable.edit_text_holo_light_green);


                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(25);
                editName.setFilters(filterArray);
                alert.setView(editName);
                alert.setMessage(getString(R.string.chatGroupInfoEditNameTitle));
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The text is trimmed before sending, so "  Team  " goes to the server as
                        // "Team"; any rename task still running is cancelled first so only the
                        // newest one updates the screen.
                        String name = editName.getText().toString().trim();
                        if (editGroupName != null) {
                            editGroupName.cancel(true);
                            editGroupName = null;
                        }
                        editGroupName = new EditName();
                        Connection.executeAsyncTask(editGroupName, name);
                        // Errors while closing or showing the dialog are printed and ignored so a
                        // failure there does not stop the activity.
                        try {
                            dialogInterface.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            dialogInterface.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                try {
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        listView = (ListViewNoError)findViewById(R.id.listViewChatGroupInfo);
        listView.setVerticalFadingEdgeEnabled(false);

        // The footer holds the add-member row and the delete button; the row starts hidden and
        // setAdminAddMember reveals it only for the admin.
        viewFooter = getLayoutInflater().inflate(R.layout.footer_chat_group_info, null, false);

        linearLayoutAddMember = (LinearLayout)viewFooter.findViewById(R.id.viewAddMemberChatGroupInfo);
        linearLayoutAddMember.setVisibility(View.GONE);

        buttonDelete = (Button)viewFooter.findViewById(R.id.buttonChatGroupInfoDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete = new DeleteGroup();
                Connection.executeAsyncTask(delete);
            }
        });

        // Removing the footer before adding it keeps it from being attached twice, and it is
        // attached before any setAdapter call here.
        listView.removeFooterView(viewFooter);
        listView.addFooterView(viewFooter);

        setAdminAddMember();

        // With no member list the ListView gets no adapter yet; GetGroupInfo sets one once the
        // server copy arrives.
        if (chatGroup.getMembers() != null) {
            adapter = new MembersAdapter(getApplicationContext(), chatGroup.getMembers());
            listView.setAdapter(adapter);
        }

        // The server is asked for the group only when the intent's copy lacks the admin or any
        // members.
        if (chatGroup.getAdmin() == null || chatGroup.getMembers() == null || chatGroup.getMembers().isEmpty()) {
            Connection.executeAsyncTask(new GetGroupInfo());
        }

    }

    /**
     * Inserts a pull-to-refresh header into the content view that serves as the progress bar for
     * GetGroupInfo; 0.75f sets the scroll distance the library uses, and the header text
     * background, bar colour and bar height come from resources.
     */
    private void createProgressBar() {
        mPullToRefreshLayout = new PullToRefreshLayout(this);
        Options options = Options.create()
                .scrollDistance(0.75f)
                .build();
        ActionBarPullToRefresh.from(this)
                .options(options)
                .insertLayoutInto((ViewGroup)findViewById(android.R.id.content))
                .setup(mPullToRefreshLayout);
        DefaultHeaderTransformer transformer = (DefaultHeaderTransformer)mPullToRefreshLayout.getHeaderTransformer();
        View headerText = transformer.getHeaderView().findViewById(R.id.ptr_text);
        headerText.setBackgroundColor(getResources().getColor(R.color.white));
        transformer.setProgressBarColor(getResources().getColor(R.color.actionbar_background));

        transformer.setProgressBarHeight((int)getResources().getDimension(R.dimen.progres_bar_height));
    }

    /**
     * Reveals the add-member row and attaches its listener only when the admin's id equals the
     * stored "Id"; it never hides the row, so once shown it stays visible. It runs on create,
     * after a rename and after each refresh.
     */
    private void setAdminAddMember() {
        if (chatGroup.getAdmin() != null) {
            if (chatGroup.getAdmin().getId() == PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("Id", 0)) {
                linearLayoutAddMember.setVisibility(View.VISIBLE);
                linearLayoutAddMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Current member ids are read from chatGroup at click time and sent as
                        // strings, so members 12 and 40 become "12" and "40" in the "members_id"
                        // extra of the single-choice picker.
                        ArrayList<String> memberIds = new ArrayList<>();

                        if (chatGroup != null && chatGroup.getMembers() != null) {
                            for (User u : chatGroup.getMembers()) {
                                memberIds.add(u.getId() + "");
                            }
                        }
                        Intent i = new Intent(ChatGroupInfoActivity.this, ListFollowersFollowingActivity.class);
                        i.putExtra("type", "following_singlechoice");
                        i.putExtra("members_id", memberIds);
                        startActivityForResult(i, ADD_MEMBER);
                        Amplitude.logEvent("Add contact button tapped");
                    }
                });
            }
        }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled; a cancelled picker leaves everything unchanged.
        if (resultCode == RESULT_OK) {

            if (requestCode == ADD_MEMBER) {

                // The picker returns one User under "selected", and its id is sent as a string to
                // AddMember.
                User u = data.getParcelableExtra("selected");
                addMember = new AddMember();
                Connection.executeAsyncTask(addMember, u.getId() + "");

            } else if (requestCode == CHOOSE_PHOTO) {

                // The photo picker returns a file name and a bitmap; the bitmap is saved to a
                // file, shown at once as a preview, and the saved path is what UpdatePhoto
                // uploads, cancelling any earlier upload first.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String file_name = extras.getString("file_name");
                    Bitmap b = extras.getParcelable("data");
                    String file_path = ImageLoader.saveBitmapToFile(file_name, b, getApplicationContext());
                    imagePhoto.setImageBitmap(b);

                    if (updatePhoto != null) {
                        updatePhoto.cancel(true);
                        updatePhoto = null;
                    }
                    updatePhoto = new UpdatePhoto();
                    Connection.executeAsyncTask(updatePhoto, file_path);

                }
            }
        }

        // The superclass is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    protected void onResume() {
        // The Amplitude session is started on resume and ended on pause so it covers only the time
        // the screen is in the foreground.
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


    @Override
    protected void onDestroy() {

        // Cancelling with true stops these tasks from reaching onPostExecute, which would
        // otherwise touch views and dialogs after the activity is gone.
        if (editGroupName != null) {
            editGroupName.cancel(true);
        }

        if (addMember != null) {
            addMember.cancel(true);
        }

        if (updatePhoto != null) {
            updatePhoto.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Uploads the saved photo file as multipart form data, with the token and the file path under
     * "image" and the group id in the request path; any exception leaves the result null, which
     * onPostExecute treats as failure.
     */
    private class UpdatePhoto extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            HashMap<String, String> values = new HashMap<String, String>();
            values.put("token", prefs.getString("Token", ""));
            values.put("image", params[0]);

            String link = "https://api.groupchat.example/chat/group/" + chatGroup.getId() + "/image";

            String serverResponse = null;

            try {
                serverResponse = Connection.postMultiPart(link, values, "POST", getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            // A failed upload puts the group's saved photo back in place of the preview.
            if (s == null)
                imageLoader.DisplayImage(chatGroup.getAvatar_url(), imagePhoto);

            super.onPostExecute(s);
        }
    }

    /**
     * Adds one member by id under "members" while a non-cancelable progress dialog blocks the
     * screen; the dialog is built in onPreExecute, which runs on the main thread.
     */
    private class AddMember extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ChatGroupInfoActivity.this);
            progressDialog.setMessage(getString(R.string.chatGroupAddingMembers));
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            HashMap<String, String> values = new HashMap<String, String>();
            values.put("token", prefs.getString("Token", ""));
            values.put("members", params[0]);

            String link = "https://api.groupchat.example/chat/group/" + chatGroup.getId() + "/add";

            String serverResponse = null;

            try {
                // The token is read from preferences as an empty string when none is stored, and a
                // thrown exception yields null, the value onPostExecute reads as failure.
                serverResponse = Connection.postMethod(link, values, "POST", prefs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (s != null) {
                // Posting through mHandler starts a new GetGroupInfo on the main thread, so the
                // refreshed member list replaces the old one.
                mHandler.post(getGroupInfo);
            }

            super.onPostExecute(s);
        }
    }

    /**
     * Deletes the group on the server with a DELETE request whose token travels in the query
     * string, sending an empty value map.
     */
    private class DeleteGroup extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ChatGroupInfoActivity.this);
            progressDialog.setMessage(getString(R.string.chatGroupInfoDeleting));
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            HashMap<String, String> values = new HashMap<String, String>();

            String link = "https://api.groupchat.example/chat/group/" + chatGroup.getId() + "?token=" + prefs.getString("Token", "");

            String serverResponse = null;

            try {
                serverResponse = Connection.postMethod(link, values, "DELETE", prefs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only a non-null response counts as success; the local cleanup removes the group's
            // member rows first, then the chat, passing the group id twice along with the group
            // data source.
            if (s != null) {

                //CM DB
                try {
                    if (chatDBDataSource == null) {
                        chatDBDataSource = new ChatDBDataSource(getApplicationContext());
                    }
                    if (groupDBDataSource == null) {
                        groupDBDataSource = new GroupDBDataSource(getApplicationContext());
                    }
                    if (groupMembersDBDataSource == null) {
                        groupMembersDBDataSource = new GroupMembersDBDataSource(getApplicationContext());
                    }

                    chatDBDataSource.open();
                    groupDBDataSource.open();
                    groupMembersDBDataSource.open();

                    //DELETE USERS
                    groupMembersDBDataSource.deleteGroupMembers(chatGroup.getId());

                    //DELETE CM AND CHAT
                    chatDBDataSource.deleteChat(chatGroup.getId(), chatGroup.getId(), groupDBDataSource);


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    chatDBDataSource.close();
                    groupDBDataSource.close();
                    groupMembersDBDataSource.close();
                }

                //FINISH
                Intent resultIntent = new Intent();
                Bundle b = new Bundle();
                b.putBoolean("delete", true);
                resultIntent.putExtras(b);

                // When the activity is embedded in a parent activity, the result must go to the
                // parent; the caller reads the boolean "delete" extra to learn the group is gone.
                if (getParent() == null){
                    setResult(RESULT_OK, resultIntent);
                } else {
                    getParent().setResult(RESULT_OK, resultIntent);
                }
                finish();
            }

            super.onPostExecute(s);
        }
    }



    /**
     * Renames the group; newName is captured in doInBackground so onPostExecute can apply the
     * exact text that was sent.
     */
    private class EditName extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private String newName;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ChatGroupInfoActivity.this);
            progressDialog.setMessage(getString(R.string.chatGroupInfoEditName));
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // An empty id is used if chatGroup is null, so the request still goes out with nothing
            // in the id slot of the path.
            String id = "";
            if (chatGroup != null) {
                id = chatGroup.getId();
            }

            newName = params[0];

            HashMap<String, String> values = new HashMap<String, String>();

            values.put("token", prefs.getString("Token", ""));
            values.put("title", params[0]);

            String link = "https://api.groupchat.example/chat/group/" + id + "/title";

            String serverResponse = null;

            try {
                serverResponse = Connection.postMethod(link, values, "POST", prefs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A non-null response counts as success: the stored group and the visible name are
            // both updated and setAdminAddMember runs again.
            if (s != null) {
                chatGroup.setName(newName);
                textName.setText(newName);
                setAdminAddMember();
            }

            super.onPostExecute(s);
        }
    }

    /**
     * Fetches the group, maps the JSON onto ChatGroup with Gson, saves it locally and hands it to
     * the UI; any failure along the way returns null and leaves the screen unchanged.
     */
    private class GetGroupInfo extends AsyncTask<String, Void, ChatGroup> {

        private ChatGroup chatGroupServer;

        @Override
        protected void onPreExecute() {
            try {
                mPullToRefreshLayout.setRefreshing(true);
            } catch (Exception e) {
            }
            super.onPreExecute();
        }

        @Override
        protected ChatGroup doInBackground(String... params) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            String id = chatGroup.getId();

            // The token default here is null, and Java string concatenation turns a missing token
            // into the text "null" in the query.
            String link = "https://api.groupchat.example/chat/group/" + id + "?token=" + prefs.getString("Token", null);

            try {
                String response = Connection.getURLContent(link, null);
                Gson gson = new GsonBuilder().create();
                JsonParser jParser = new JsonParser();
                // A null response or a body that is not a JSON object throws here and is caught,
                // leaving chatGroupServer null.
                JsonObject jObject = jParser.parse(response).getAsJsonObject();

                chatGroupServer = gson.fromJson(jObject, ChatGroup.class);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (chatGroupServer != null) {
                // If the server body omits the id, the requested id is filled in so the database
                // save and later tasks still have the group's key.
                if (chatGroupServer.getId() == null) {
                    chatGroupServer.setId(id);
                }

                //SAVE IN DB

                try {

                    if (groupDBDataSource == null) {
                        groupDBDataSource = new GroupDBDataSource(getApplicationContext());
                    }
                    if (groupMembersDBDataSource == null) {
                        groupMembersDBDataSource = new GroupMembersDBDataSource(getApplicationContext());
                    }
                    if (userDBDataSource == null) {
                        userDBDataSource = new UserDBDataSource(getApplicationContext());
                    }

                    groupDBDataSource.open();

                    groupMembersDBDataSource.open();
                    userDBDataSource.open();

                    // saveGroup is given the user and member sources so it can store the group's
                    // users and membership along with the group.
                    groupDBDataSource.saveGroup(chatGroupServer, userDBDataSource, groupMembersDBDataSource);

                    // Returning inside try still runs the finally block, so the sources are closed
                    // before the result reaches onPostExecute; a save failure falls through to
                    // return null, and the fetched data is then not shown.
                    return chatGroupServer;

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    groupDBDataSource.close();
                    userDBDataSource.close();
                    groupMembersDBDataSource.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ChatGroup chatGroup) {
            try {
                mPullToRefreshLayout.setRefreshing(false);
            } catch (Exception e) {

            }

            if (chatGroup != null) {
                ChatGroupInfoActivity.this.chatGroup = chatGroup;
                setAdminAddMember();
                // A new adapter is built from the server's member list; a null list is safe
                // because getCount then reports 0.
                adapter = new MembersAdapter(getApplicationContext(), chatGroup.getMembers());
                listView.setAdapter(adapter);
            }

            super.onPostExecute(chatGroup);
        }
    }

    /**
     * Lists group members with avatar and name and opens a member's profile on tap; it keeps its
     * own reference to the list so getCount and getView can handle a null list.
     */
    private class MembersAdapter extends ArrayAdapter<User> {

        private ArrayList<User> arrayMembers;
        private ImageLoader imageLoader;
        private LayoutInflater inflater;

        public void setArrayMembers(ArrayList<User> arrayMembers) {
            this.arrayMembers = arrayMembers;
        }

        public MembersAdapter (Context context, ArrayList<User> arrayMembers) {
            super(context, R.layout.group_member_item, arrayMembers);

            this.arrayMembers = arrayMembers;
            imageLoader = new ImageLoader(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            if (arrayMembers != null) {
                return arrayMembers.size();
            }

            return 0;
        }

        /**
         * Rows are recycled through a ViewHolder stored in the view's tag; the bounds and null
         * checks mean a null entry leaves the row's views as they were instead of throwing.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.group_member_item, null);

                holder.imageUser = (ImageView) convertView.findViewById(R.id.followingUserImage);
                holder.textName = (TypefaceTextView) convertView.findViewById(R.id.followingTextName);
                holder.linearLayoutMember = (LinearLayout)convertView.findViewById(R.id.linearLayoutFollowing);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (arrayMembers != null && position < arrayMembers.size()) {
                if (arrayMembers.get(position) != null) {
                    imageLoader.DisplayImage(arrayMembers.get(position).getAvatar(),
                            holder.imageUser);
                    holder.textName.setText(arrayMembers.get(position).getName());
                }
            }

            // The click listener is replaced on every bind so a recycled row opens the member now
            // at its position, passed as "user" with "registered" set to true.
            holder.linearLayoutMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (arrayMembers != null && position < arrayMembers.size()) {
                        if (arrayMembers.get(position) != null) {
                            Intent intent = new Intent(ChatGroupInfoActivity.this, ProfileFollowerActivity.class);
                            intent.putExtra("user", arrayMembers.get(position));
                            intent.putExtra("registered", true);
                            startActivity(intent);
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            private ImageView imageUser;
            private TextView textName;
            private LinearLayout linearLayoutMember;
        }
    }


}
