package com.velriza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.amplitude.api.Amplitude;
import com.velriza.db.ToDoDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.ToDo;
import com.velriza.util.CustomFontHelper;
import com.velriza.util.MultiSpinner;
import com.velriza.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AddTodoActivity extends AppCompatActivity {

    private EditText editText;
    private MultiSpinner spinner;
    private String itemsSelected;
    private ToDo updatedToDo;
    /**
     * Keeps the first call of the spinner listener from being logged to analytics; every later
     * selection is logged.
     */
    private boolean firstTimeActivity=true;
    /**
     * Both task references are kept only so that onDestroy can cancel them. Each tap on done
     * replaces the reference with a new task.
     */
    private SendToDo sendToDo;
    private UpdateToDo updateToDo;
    /**
     * Created lazily inside the background tasks, then opened and closed around each use.
     */
    private UserDBDataSource userDBDataSource;
    private ToDoDBDataSource toDoDBDataSource;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Create title
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater li = (LayoutInflater) actionBar.getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.actionbar_customview_done_accept, null);
        v.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ToDo todoToAdd;
                // Blank text sends nothing, and then the preference block below is skipped too.
                if(editText!=null && editText.getText()!=null && editText.getText().toString().length()>0){

                    if(updatedToDo==null) {
                        todoToAdd = new ToDo();
                        todoToAdd.setName(editText.getText().toString());
                        if(itemsSelected==null)
                            itemsSelected=getItemsSelected(spinner.getItemsSelected());
                        todoToAdd.setWeek_day(itemsSelected);
                        todoToAdd.setStart_date(Utils.getDateTodayFormatted(System.currentTimeMillis()));
                        todoToAdd.setType(0);

                        sendToDo=new SendToDo();
                        Connection.executeAsyncTaskToDo(sendToDo, todoToAdd);
                    } else {
                        updatedToDo.setName(editText.getText().toString());
                        if(itemsSelected==null)
                            itemsSelected=getItemsSelected(spinner.getItemsSelected());
                        updatedToDo.setWeek_day(itemsSelected);

                        updateToDo=new UpdateToDo();
                        Connection.executeAsyncTaskToDo(updateToDo,updatedToDo);
                    }
                }

                //Remembers that the default detail or family todo has been added.
                if(getIntent()!=null && editText.getText().toString().length()>0) {
                    SharedPreferences.Editor editor = getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();

                    // The id extra defaults to 0, so only the marker ids -10 and -20 write a key,
                    // and the value stored is the marker itself. The key is written as soon as the
                    // text is non-blank, whatever the request later returns.
                    if (getIntent().getLongExtra("id", 0) == -10) {
                        editor.putLong("todo_default_detail", -10);
                    } else if (getIntent().getLongExtra("id", 0) == -20) {
                        editor.putLong("todo_default_family", -20);
                    }
                    editor.commit();
                }
            }
        });

        v.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The mask covers custom, home and title, but only custom is set. As a result, home and
        // title are hidden and just the done/cancel view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //set content
        setContentView(R.layout.activity_add_todo);
        editText=(EditText)findViewById(R.id.editTextAddTodo);
        CustomFontHelper.setCustomFontFromJava(editText,getApplicationContext(), "fonts/roboto_medium.ttf");

        spinner = (MultiSpinner) findViewById(R.id.spinnerAddTodo);
        List<String> list = new ArrayList<String>();
        for(String day:getResources().getStringArray(R.array.daysAddTodo)){
            list.add(day);
        }
        String idsSelected=null;
        if(getIntent()!=null) {

            if(getIntent().getLongExtra("id",0)==-10 || getIntent().getLongExtra("id",0)==-20){
                if(getIntent().getStringExtra("name")!=null){
                    editText.setText(getIntent().getStringExtra("name"));
                }
            } else {
                updatedToDo = getIntent().getParcelableExtra("todo");
                if (updatedToDo != null) {
                    idsSelected = updatedToDo.getWeek_day();
                    editText.setText(updatedToDo.getName());
                    itemsSelected = updatedToDo.getWeek_day();
                }
            }
        }

        spinner.setItems(list, getString(R.string.allDays), idsSelected, new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(boolean[] selected) {
                itemsSelected = getItemsSelected(selected);


                if(!firstTimeActivity) {
                    Amplitude.logEvent("Select resolution day screen");
                }
                firstTimeActivity=false;

            }
        });

    }

    /**
     * Lists the 1-based positions of the checked entries, joined by commas. If nothing is checked,
     * every position is listed, so the day set is never empty unless the array is. For example,
     * {true,false,true} builds "1,3," and returns "1,3"; {false,false} returns "1,2"; an empty
     * array returns "".
     */
    public static String getItemsSelected(boolean[] selected){
        String selectedList = "";
        boolean nothingChecked=true;
        for (int i = 0; i < selected.length; i++)
            if (selected[i]) {
                selectedList += ((i + 1) + ",");
                nothingChecked=false;
            }
        if(nothingChecked) {
            for (int i = 0; i < selected.length; i++)
                selectedList += ((i + 1) + ",");
        }
        // Removes the single trailing comma the loops always leave after the last number.
        try{
            if (selectedList.endsWith(","))
                selectedList = selectedList.substring(0,selectedList.lastIndexOf(","));
        } catch (Exception e){
            e.printStackTrace();
        }
        return selectedList;
    }

    //region Lifecycle
    @Override
    protected void onResume() {
        // The analytics session is open only while the screen is in the foreground.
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
        // Cancelling means AsyncTask calls onCancelled instead of onPostExecute. This way no
        // result is set and finish is not called on a destroyed activity.
        if(sendToDo!=null)
            sendToDo.cancel(true);
        if(updateToDo!=null)
            updateToDo.cancel(true);
        super.onDestroy();
    }
    //endregion


    //region Classes
    private class SendToDo extends AsyncTask<ToDo, Void, ToDo> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            // The non-cancelable dialog blocks input until onPostExecute dismisses it. A failure
            // to show it is only logged, and the request still runs.
            progressDialog = new ProgressDialog(AddTodoActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.updateTodo));
            try{
                progressDialog.show();
            } catch (Exception e){
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected ToDo doInBackground(ToDo... todo) {
            try {
                if(todo[0]!=null) {
                    HashMap<String, String> params = new HashMap<>();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The session token comes from the default preferences under "Token", and is
                    // null if it was never stored.
                    params.put("token", prefs.getString("Token", null));
                    params.put("name", todo[0].getName());
                    params.put("day_week", todo[0].getWeek_day());
                    params.put("date", todo[0].getStart_date());
                    String result;
                    result= Connection.postMethod("https://api.prayer-app.example/praycenter/todo/new", params,"POST",prefs);
                    if(result!=null){
                        try {
                            // The reply must be a JSON object with an "id" field. For example,
                            // {"id":"42"} gives id 42. An object without "id" leaves result as the
                            // whole JSON text, which Long.parseLong rejects, so the task returns
                            // null.
                            JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject.has("id")) {
                                result = jsonObject.getString("id");
                            }
                            todo[0].setId(Long.parseLong(result));
                        } catch (Exception e) {
                            // No id came back (a failed request gives an empty body), so nothing
                            // is saved and the screen stays open.
                            e.printStackTrace();
                            return null;
                        }

                        // The data sources are fields of the activity, so one instance is reused
                        // across tasks.
                        if (toDoDBDataSource == null)
                            toDoDBDataSource = new ToDoDBDataSource(getApplicationContext());

                        if (userDBDataSource == null)
                            userDBDataSource = new UserDBDataSource(getApplicationContext());

                        //Save in database
                        try {
                            userDBDataSource.open();
                            toDoDBDataSource.open();

                            // The author is looked up in the "users" table by the "Id" preference
                            // (default 0) before saving. Both sources are open because saveToDo
                            // also takes the user source.
                            todo[0].setAuthor(userDBDataSource.getUser(prefs.getLong("Id", 0), "users"));
                            toDoDBDataSource.saveToDo(todo[0], userDBDataSource);

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Both sources are closed whether or not the open and save calls
                            // succeeded.
                            userDBDataSource.close();
                            toDoDBDataSource.close();
                        }
                    }
                }
                // Returned once the server gave the todo its id, so the screen finishes with
                // RESULT_OK. A missing id or an exception returns null and keeps the screen open.
                return todo[0];
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ToDo toDo) {

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (toDo != null) {
                Intent i = new Intent();
                Bundle extras = new Bundle();
                extras.putParcelable("todo", toDo);
                i.putExtras(extras);
                // When this screen runs inside a parent activity, the result goes to the parent
                // instead.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, i);
                } else {
                    getParent().setResult(Activity.RESULT_OK, i);
                }
                finish();
            }
            super.onPostExecute(toDo);
        }
    }

    private class UpdateToDo extends AsyncTask<ToDo, Void, ToDo> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(AddTodoActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.updateTodo));
            try{
                progressDialog.show();
            } catch (Exception e){
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected ToDo doInBackground(ToDo... todo) {
            try {
                if(todo[0]!=null) {

                    String url = "https://api.prayer-app.example/praycenter/todo/" + todo[0].getId();
                    HashMap<String, String> params = new HashMap<>();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    params.put("token", prefs.getString("Token", null));
                    params.put("name", todo[0].getName());
                    params.put("day_week", todo[0].getWeek_day());
                    // An empty answer is a failed request: nothing is stored and the screen stays
                    // open.
                    if (Connection.postMethod(url, params, "POST", prefs).isEmpty())
                        return null;

                    if (toDoDBDataSource == null)
                        toDoDBDataSource = new ToDoDBDataSource(getApplicationContext());

                    //Save in database
                    try {
                        toDoDBDataSource.open();
                        // Updates the existing local row in place with the new name and days.
                        toDoDBDataSource.updateToDo(todo[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        toDoDBDataSource.close();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return todo[0];
        }

        @Override
        protected void onPostExecute(ToDo toDo) {

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (toDo != null) {
                Intent i = new Intent();
                Bundle extras = new Bundle();
                extras.putBoolean("refresh", true);
                i.putExtras(extras);
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, i);
                } else {
                    getParent().setResult(Activity.RESULT_OK, i);
                }
                finish();
            }
            super.onPostExecute(toDo);
        }
    }
    //endregion

}
