package com.velriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.ChecklistDBDataSource;
import com.velriza.db.ToDoDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Check;
import com.velriza.obj.ToDo;
import com.velriza.util.CustomFontHelper;
import com.velriza.util.MultiSpinner;
import com.velriza.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements OnRefreshListener so the pull gesture reaches onRefreshStarted, which restarts the
 * server fetch the same way onViewCreated and setUserVisibleHint do.
 */
public class PrayCenterFragment extends ListFragment implements OnRefreshListener{

    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Created on the first database load that finds an activity. Later loads and results hand it
     * the new list through setArray instead of building a new adapter.
     */
    private TodoAdapter adapter;
    /**
     * The list the adapter shows. loadTodosFromDB replaces it with a fresh list from the database,
     * while addDefaultTodo and onActivityResult append to whatever list it currently holds.
     */
    private ArrayList<ToDo> arrayTodos;
    /**
     * Database helpers are created lazily on first use and opened and closed around each access.
     * The same instances are used from the UI thread and from the background tasks below.
     */
    private ToDoDBDataSource toDoDBDataSource;
    private ChecklistDBDataSource checklistDBDataSource;
    private UserDBDataSource userDBDataSource;
    /**
     * The running fetch task. Every start cancels the one held here first, so only the latest
     * fetch is tracked and can finish with a reload.
     */
    private GetTodosToday getToday;
    /**
     * Check and uncheck posts are kept in separate fields so onDestroy can cancel the most recent
     * of each kind.
     */
    private TodoToServer todoToServer;
    private TodoToServer todoToServerDeleteCheck;
    private ToDo defaultDetailTodo;
    private ToDo defaultFamilyTodo;

    /**
     * Seven flags, one per entry of R.array.daysAddTodo, backing the open day dialog. The array is
     * replaced each time the dialog opens and is read again when OK is pressed.
     */
    private boolean[] selected;
    /**
     * Request code shared by the add, edit and placeholder launches of AddTodoActivity;
     * onActivityResult acts only on this code with RESULT_OK.
     */
    private final int ADD_TODO = 20;

    public final static long DEFAULT_DETAIL = -10;
    public final static long DEFAULT_PRAY_FOR_MY_FAMILY = -20;
    private SharedPreferences preferences;
    private DeleteTodos deleteTodos;
    /**
     * Non-null while the contextual bar is shown. Row clicks and long presses check it to choose
     * between selection and normal behaviour, and onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    private UpdateToDo updateToDo;
    /**
     * Maps an item id to a row's top offset, recorded just before a removal. The next pre-draw
     * reads it to decide which rows to animate.
     */
    private HashMap<Long,Integer> mItemIdTopMap = new HashMap<>();
    /**
     * Set by any toggle in the day dialog and cleared when OK applies the change. Pressing OK
     * without toggling anything therefore sends no update.
     */
    private boolean hasChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list is created before the view exists, so addDefaultTodo and onActivityResult have
        // a list to append to even before the first database load.
        setHasOptionsMenu(true);
        arrayTodos = new ArrayList<>();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_pray_center, container, false);

        /** Pull to refresh */
        mPullToRefreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.ptr_layout_pray_center);
        // Registers this fragment as the refresh listener and lets a pull start from any child of
        // the layout, including the list.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the cached database rows at once; the fetch started below reloads them only if the
        // server returns a non-empty list.
        loadTodosFromDB();
        /** Cancel any pending task */
        if(getToday !=null){
            getToday.cancel(true);
            getToday = null;
        }
        getToday = new GetTodosToday(true);
        Connection.executeAsyncTask(getToday);
    }

    /**
     * Appends up to two placeholder rows of type 4 carrying the sentinel ids. A placeholder is
     * added whenever its stored long differs from the sentinel; with nothing stored, the default 0
     * differs, so both rows appear. This method runs at the end of each database load.
     */
    private void addDefaultTodo() {

        /** Check if is default todo already exists */
        preferences = getActivity().getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        if(preferences.getLong("todo_default_detail", 0) != DEFAULT_DETAIL) {
            /** Add defaul todo */
            defaultDetailTodo = new ToDo();
            defaultDetailTodo.setId(DEFAULT_DETAIL);
            defaultDetailTodo.setChecked(false);
            defaultDetailTodo.setName(getString(R.string.defaultTodoDetail));
            defaultDetailTodo.setType(4);
            if(arrayTodos !=null){
                arrayTodos.add(defaultDetailTodo);
            }
        }
        if(preferences.getLong("todo_default_family",0) != DEFAULT_PRAY_FOR_MY_FAMILY) {
            defaultFamilyTodo = new ToDo();
            defaultFamilyTodo.setId(DEFAULT_PRAY_FOR_MY_FAMILY);
            defaultFamilyTodo.setChecked(false);
            defaultFamilyTodo.setName(getString(R.string.defaultTodoFamily));
            defaultFamilyTodo.setType(4);
            if(arrayTodos !=null) {
                arrayTodos.add(defaultFamilyTodo);
            }
        }
        // The adapter holds its own reference to the list, so it is pointed at the current list
        // again before redrawing.
        if(adapter!=null){
            adapter.setArray(arrayTodos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when a pager shows or hides this fragment. On becoming visible it hides the host's
     * progress bar, logs the screen, restarts the fetch and clears the first-visit flag.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The cast throws when the host is not Tabs or the fragment is detached. The exception
            // is printed and the rest of the method still runs.
            try {
                ((Tabs) getActivity()).setProgressBarVisibilityPray(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Amplitude.logEvent("My resolutions Screen");

            /** Cancel any pending task */
            if(getToday !=null){
                getToday.cancel(true);
                getToday = null;
            }
            getToday = new GetTodosToday(true);
            Connection.executeAsyncTask(getToday);
            // Checked separately because the visibility hint can arrive while the fragment has no
            // activity.
            if(getActivity()!=null) {
                /** Check if this is the first time that the user enters to Pray Center */
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // fistTimePrayCenter defaults to true and is set to false on the first visible
                // call, using a synchronous commit.
                if(preferences.getBoolean("fistTimePrayCenter",true)){
                    preferences.edit().putBoolean("fistTimePrayCenter", false).commit();
                }
            }
        }
    }

    /**
     * Rebuilds the list from the databases for today's formatted date, then appends the
     * placeholders. It does nothing while detached. If the query throws, arrayTodos keeps its
     * previous list, and the finally block still closes all three sources.
     */
    private void loadTodosFromDB() {
        if(getActivity()!=null) {
            /** Load from DB */
            if (toDoDBDataSource == null) {
                toDoDBDataSource = new ToDoDBDataSource(getActivity().getApplicationContext());
            }
            if (checklistDBDataSource == null) {
                checklistDBDataSource = new ChecklistDBDataSource(getActivity().getApplicationContext());
            }
            if (userDBDataSource == null) {
                userDBDataSource = new UserDBDataSource(getActivity().getApplicationContext());
            }
            try {
                toDoDBDataSource.open();
                checklistDBDataSource.open();
                userDBDataSource.open();
                String dateToRetrieve = Utils.getDateTodayFormatted(System.currentTimeMillis());
                arrayTodos = toDoDBDataSource.getToDos(dateToRetrieve, checklistDBDataSource, userDBDataSource);
                if (adapter == null) {
                    adapter = new TodoAdapter(getActivity().getApplicationContext(), arrayTodos);
                    setListAdapter(adapter);
                } else {
                    adapter.setArray(arrayTodos);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                toDoDBDataSource.close();
                checklistDBDataSource.close();
                userDBDataSource.close();
            }
            addDefaultTodo();
        }
    }

    private void setCheck(long id) {
        if(getActivity()!=null) {
            Check check = new Check();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            check.setAuthor_id(preferences.getLong("Id", 0));
            check.setTodo_id(id);
            check.setDatestamp(Utils.getDateTodayFormatted(System.currentTimeMillis()));
            if (checklistDBDataSource == null) {
                checklistDBDataSource = new ChecklistDBDataSource(getActivity().getApplicationContext());
            }
            try {
                checklistDBDataSource.open();
                checklistDBDataSource.saveChecklist(check);
                /** Send to server */
                todoToServer = new TodoToServer();
                Connection.executeAsyncTask(todoToServer, "https://api.prayerhub.example/praycenter/todo/" + id + "/check", check.getDatestamp());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                checklistDBDataSource.close();
            }
        }
    }

    /**
     * Reverses setCheck: it removes today's check for the id from the checklist database and posts
     * today's date to the uncheck endpoint.
     */
    private void deleteCheck(long id) {
        if(getActivity()!=null) {
            // Builds the local key as year-MM-dd by hand. Calendar.MONTH counts from 0, hence the
            // +1, and single digits get a leading zero, so month 3 and day 7 give "-03-07". The
            // server post uses Utils.getDateTodayFormatted instead.
            Calendar calendar = Calendar.getInstance(Locale.GERMANY);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            String stringYear = String.valueOf(year);
            String stringMonth = String.valueOf(month);
            if (month < 10) {
                stringMonth = "0" + String.valueOf(month);
            }
            String stringDay = String.valueOf(day);
            if (day < 10) {
                stringDay = "0" + String.valueOf(day);
            }
            String date = stringYear + "-" + stringMonth + "-" + stringDay;
            if (checklistDBDataSource == null) {
                checklistDBDataSource = new ChecklistDBDataSource(getActivity().getApplicationContext());
            }
            try {
                checklistDBDataSource.open();
                checklistDBDataSource.deleteCheck(id, date);
                /** Send to server */
                String dateToSend = Utils.getDateTodayFormatted(System.currentTimeMillis());
                todoToServerDeleteCheck = new TodoToServer();
                Connection.executeAsyncTask(todoToServerDeleteCheck, "https://api.prayerhub.example/praycenter/todo/" + id + "/uncheck", dateToSend);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                checklistDBDataSource.close();
            }
        }
    }

    private class GetTodosToday extends AsyncTask<String, Void, String> {

        /**
         * When true, onPreExecute leaves the refresh indicator alone; when false, it turns the
         * indicator on itself.
         */
        private boolean fromPullToRefresh = false;

        public GetTodosToday (boolean fromPullToRefresh){
            this.fromPullToRefresh = fromPullToRefresh;
        }

        @Override
        protected void onPreExecute() {
            if(!fromPullToRefresh) {
                if(getActivity()!=null && mPullToRefreshLayout!=null) {
                    mPullToRefreshLayout.setRefreshing(true);
                }
            }
            super.onPreExecute();
        }

        /**
         * Returns "" only when the response parsed to a non-empty array. An empty array, a
         * response that is not an array, a network error, or a detached fragment (getActivity()
         * returning null and throwing here) all end in null, and onPostExecute then skips the
         * reload.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                String date = Utils.getDateTodayFormatted(System.currentTimeMillis());
                // Today's date and the token from the default preferences go in the query string.
                String fetch_url = "https://api.prayerhub.example/praycenter/today?date=" + date + "&token=" + preferences.getString("Token", "");
                String JSONResponse = Connection.getURLContent(fetch_url, null);
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.create();
                JsonElement element = new JsonParser().parse(JSONResponse);
                JsonArray jsonArrayTodos = element.getAsJsonArray();
                ArrayList<ToDo> todos = gson.fromJson(jsonArrayTodos, new TypeToken<List<ToDo>>() {
                }.getType());
                // A database error inside the save loop is printed but still returns "", so the
                // list is reloaded with whatever was saved before the error.
                if (todos != null && todos.size() > 0) {
                    try {
                        if (toDoDBDataSource == null) {
                            toDoDBDataSource = new ToDoDBDataSource(getActivity().getApplicationContext());
                        }
                        if (userDBDataSource == null) {
                            userDBDataSource = new UserDBDataSource(getActivity().getApplicationContext());
                        }
                        toDoDBDataSource.open();
                        userDBDataSource.open();
                        for (ToDo todo : todos) {
                            /** If prayedTodayMy5 preference is true and our todo is My 5, then add check */
                            if(todo.getType()==3){
                                if(preferences.getBoolean("prayedTodayMy5", false)){
                                    setCheck(todo.getId());
                                }
                            }
                            toDoDBDataSource.saveToDo(todo, userDBDataSource);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        toDoDBDataSource.close();
                        userDBDataSource.close();
                    }
                    return "";
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Stops the indicator whatever the result. It reloads from the database only on success,
         * so the rows shown match what was just stored.
         */
        @Override
        protected void onPostExecute(String result) {
            if(mPullToRefreshLayout!=null) {
                mPullToRefreshLayout.setRefreshing(false);
            }
            if(result!=null){
                loadTodosFromDB();
            }
            super.onPostExecute(result);
        }
    }

    private class TodoAdapter extends ArrayAdapter<ToDo> {

        /**
         * Number of rows selected in the contextual bar. It is shown as the bar's title and read
         * by onPrepareActionMode.
         */
        private int selectedCount = 0;
        private ArrayList<ToDo> todos;
        private LayoutInflater inflater;
        /**
         * Selected rows keyed by list position, each holding the row view as it was when selected.
         * deleteItems treats the keys as positions and the values as the views to animate.
         */
        private HashMap<Integer, View> mViewsSelected;
        /**
         * True between onCreateActionMode and onDestroyActionMode. Only in this mode does getView
         * restore highlights from mViewsSelected.
         */
        private boolean selectionMode;

        public TodoAdapter(Context context, ArrayList<ToDo> objects) {
            super(context, R.layout.todo_item, objects);
            todos = objects;
            inflater = getLayoutInflater();
            mViewsSelected = new HashMap<>();
        }

        public void setArray(ArrayList<ToDo> array) {
            this.todos = array;
        }

        /**
         * List.get throws for a position past the end; null is returned only when no list is set.
         */
        @Override
        public ToDo getItem(int position) {
            if (todos != null) {
                return todos.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            if (todos != null) {
                return todos.size();
            }
            return 0;
        }

        public void setSelected(boolean selected){
            selectionMode = selected;
        }

        public int getSelectedCount(){
            return selectedCount;
        }

        @Override
        public void remove(ToDo object) {
            if (todos != null) {
                todos.remove(object);
                notifyDataSetChanged();
            }
        }

        public HashMap<Integer, View> getViewsSelected(){
            return mViewsSelected;
        }

        public void clearViewsSelected(){
            if(mViewsSelected != null){
                mViewsSelected.clear();
            }
        }

        /**
         * Ids are declared stable. ArrayAdapter's getItemId returns the position, and
         * animateRemoval uses that value as its map key.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View rowView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.todo_item, null);
                holder.imageTodo = (ImageView) rowView.findViewById(R.id.imageViewTodo);
                holder.textTodo = (TextView) rowView.findViewById(R.id.textViewTodoItem);
                holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBoxTodoItem);
                holder.linearLayoutTodo = (LinearLayout) rowView.findViewById(R.id.linearLayoutTodoItem);
                holder.textTodoRepetition = (TextView) rowView.findViewById(R.id.textViewTodoItemRepetition);
                holder.buttonTodo = (LinearLayout) rowView.findViewById(R.id.linearLayoutButtonTodo);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            if(selectionMode) {
                if (mViewsSelected != null) {
                    View selectedView = mViewsSelected.get(position);
                    holder.linearLayoutTodo.setSelected(selectedView != null);
                }
            } else {
                holder.linearLayoutTodo.setSelected(false);
            }

            if (todos != null && position < todos.size() && todos.get(position) != null) {
                CustomFontHelper.setCustomFontFromJava(holder.textTodo, getActivity(), "fonts/roboto_regular.ttf");
                holder.textTodoRepetition.setVisibility(View.GONE);
                holder.buttonTodo.setVisibility(View.GONE);
                holder.checkBox.setEnabled(true);
                holder.checkBox.setVisibility(View.VISIBLE);

                // A row whose week_day leaves out today keeps its space but hides the checkbox.
                if(!canCheck(todos.get(position).getWeek_day())){
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }

                // Type 0 shows the name, a calendar icon, the day button and a repetition line.
                // Types 1 and 2 build their text from resource strings around the name, and type 3
                // shows fixed text. Type 4 is a placeholder with a disabled checkbox and gray
                // italic text. Any other type keeps the recycled row's text and icon.
                switch (todos.get(position).getType()) {
                    case 0:
                        holder.buttonTodo.setVisibility(View.VISIBLE);
                        holder.textTodo.setText(todos.get(position).getName());
                        holder.imageTodo.setImageResource(R.drawable.ic_action_calendar_android);
                        if (todos.get(position).getWeek_day() != null) {
                            String repetition = getTextRepetition(todos.get(position).getWeek_day());
                            if (repetition != null) {
                                holder.textTodoRepetition.setVisibility(View.VISIBLE);
                                holder.textTodoRepetition.setText(repetition);
                            }
                        }
                        holder.textTodo.setTextColor(getResources().getColor(R.color.todo_color));
                        break;
                    case 1:
                        String typeName = "";
                        if (todos.get(position).getName() != null) {
                            typeName = todos.get(position).getName();
                        }
                        holder.textTodo.setText(getString(R.string.prayCenterPrayBirthday) + typeName);
                        holder.buttonTodo.setVisibility(View.VISIBLE);
                        holder.imageTodo.setImageResource(R.drawable.ic_action_birthday_icon);
                        holder.textTodo.setTextColor(getResources().getColor(R.color.todo_color));
                        break;
                    case 2:
                        typeName = "";
                        if (todos.get(position).getName() != null) {
                            typeName = todos.get(position).getName();
                        }
                        holder.textTodo.setText(typeName + getString(R.string.prayCenterPrayScheduled));
                        holder.textTodo.setTextColor(getResources().getColor(R.color.todo_color));
                        break;
                    case 3:
                        holder.textTodo.setText(getString(R.string.prayCenterPrayMy5));
                        holder.textTodo.setTextColor(getResources().getColor(R.color.todo_color));
                        break;
                    case 4:
                        // Overrides the canCheck result above, so placeholders show a checkbox
                        // even on days it would be hidden; the box stays disabled.
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setEnabled(false);
                        holder.buttonTodo.setVisibility(View.INVISIBLE);
                        holder.linearLayoutTodo.setVisibility(View.VISIBLE);
                        if (todos.get(position).getId() == DEFAULT_DETAIL) {
                            holder.textTodo.setText(getString(R.string.defaultTodoDetail));
                        } else if (todos.get(position).getId() == DEFAULT_PRAY_FOR_MY_FAMILY) {
                            holder.textTodo.setText(getString(R.string.defaultTodoFamily));
                        }
                        holder.textTodo.setTextColor(getResources().getColor(R.color.gray_text));
                        CustomFontHelper.setCustomFontFromJava(holder.textTodo, getActivity(), "fonts/roboto_light_italic.ttf");
                        break;
                }
                if (todos.get(position).isChecked()) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }

            // While the bar is open, only type 0 rows toggle selection; other types fall through
            // to the navigation branches below. With no bar open, each type opens its own screen,
            // and a plain click on a type 0 row does nothing.
            holder.linearLayoutTodo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (todos != null && position < todos.size() && todos.get(position) != null) {
                        /** If CAB is present for delete ToDos */
                        if (mActionMode != null && todos.get(position).getType() == 0) {
                            if (v.isSelected()) {
                                selectedCount--;
                                v.setSelected(false);
                                mViewsSelected.remove(position);
                                todos.get(position).setSelectedForCAB(false);
                            } else {
                                selectedCount++;
                                v.setSelected(true);
                                mViewsSelected.put(position, v);
                                todos.get(position).setSelectedForCAB(true);
                            }
                            if (mActionMode != null) {
                                mActionMode.setTitle(selectedCount + "");
                                // invalidate reruns onPrepareActionMode. That finishes the bar
                                // when the count drops to 0 and shows the edit item only when
                                // exactly one row is selected.
                                mActionMode.invalidate();
                            }
                        } else if (todos.get(position).getType() == 3) {
                            Intent startMyFive = new Intent(getActivity(), MyFiveActivity.class);
                            startMyFive.putExtra("type", "my_five");
                            startActivity(startMyFive);
                        } else if (todos.get(position).getType() == 2) {
                            Intent seeComments = new Intent(getActivity(), PrayCommentsActivity.class);
                            // Type 2 passes content_id as the prayer id, and type 1 passes it as
                            // the user id along with the name.
                            seeComments.putExtra("prayId", todos.get(position).getContent_id());
                            startActivity(seeComments);
                        } else if (todos.get(position).getType() == 1) {
                            Intent seeBirthdayPerson = new Intent(getActivity(), ProfileFollowerActivity.class);
                            seeBirthdayPerson.putExtra("userId", todos.get(position).getContent_id());
                            seeBirthdayPerson.putExtra("name", todos.get(position).getName());
                            startActivity(seeBirthdayPerson);
                        } else if (todos.get(position).getType() == 4) {
                            // Placeholders open AddTodoActivity with their sentinel id and name,
                            // and the result comes back through ADD_TODO to onActivityResult.
                            Intent editCustomTodo = new Intent(getActivity(), AddTodoActivity.class);
                            editCustomTodo.putExtra("id", todos.get(position).getId());
                            editCustomTodo.putExtra("name", todos.get(position).getName());
                            startActivityForResult(editCustomTodo, ADD_TODO);
                        }
                    }
                }
            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (todos != null && position < todos.size() && todos.get(position) != null) {
                        if (todos.get(position).getType() != 4) {
                            if(canCheck(todos.get(position).getWeek_day())){
                                if (todos.get(position).isChecked()) {
                                    todos.get(position).setChecked(false);
                                    ((CheckBox) v).setChecked(false);
                                    deleteCheck(todos.get(position).getId());
                                    Amplitude.logEvent("Unchecks Todo");
                                } else {
                                    todos.get(position).setChecked(true);
                                    ((CheckBox) v).setChecked(true);
                                    setCheck(todos.get(position).getId());
                                    Amplitude.logEvent("Checks Todo");
                                }
                            }
                        }
                    }
                }
            });

            /** Define LongClickListener for ActionMode */
            holder.linearLayoutTodo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false while a bar is open or for a row that is not type 0 leaves
                    // the long press unhandled; further selection then goes through the click
                    // listener.
                    if (mActionMode != null) {
                        return false;
                    }
                    if (todos != null && position < todos.size() && todos.get(position) != null) {
                        if(todos.get(position).getType()!= 0) {
                            return false;
                        }
                    }
                    // Starts the bar with this row as the only selection. mActionMode stays
                    // non-null from here until onDestroyActionMode.
                    selectedCount = 1;
                    mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);

                    mActionMode.setTitle("" + selectedCount);

                    v.setSelected(true);
                    mViewsSelected.put(position, v);
                    if (todos != null && position < todos.size() && todos.get(position) != null) {
                        todos.get(position).setSelectedForCAB(true);
                    }
                    return true;
                }
            });
            // Only type 0 rows open the day dialog. The button is also visible for type 1, where a
            // tap does nothing.
            holder.buttonTodo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (todos != null && position < todos.size() && todos.get(position) != null) {
                        if (todos.get(position).getType() == 0) {
                            showMultichoiceDialog(todos.get(position), position);
                            Amplitude.logEvent("Select resolution day screen");
                        }
                    }
                }
            });
            return rowView;
        }

        /**
         * Holds the child views found once per inflated row and stored in the row's tag.
         */
        class ViewHolder {
            private ImageView imageTodo;
            private TextView textTodo;
            private TextView textTodoRepetition;
            private CheckBox checkBox;
            private LinearLayout linearLayoutTodo;
            private LinearLayout buttonTodo;
        }
    }

    private void showMultichoiceDialog(final ToDo todo, final int position) {

        if (todo != null) {
            AlertDialog.Builder multiChoiceDialog = new AlertDialog.Builder(getActivity());
            multiChoiceDialog.setTitle(getString(R.string.selectDaysTodo));
            // MultiSpinner fills the array from the week_day string before it is handed to the
            // dialog, so the array sets the initial ticks.
            selected = new boolean[7];
            MultiSpinner.setCheckedPositions(todo.getWeek_day(), selected);
            multiChoiceDialog.setMultiChoiceItems(getResources().getStringArray(R.array.daysAddTodo), selected, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    hasChanged = true;
                    if (isChecked) {
                        selected[which] = true;
                    } else {
                        selected[which] = false;
                    }
                }
            });
            multiChoiceDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Only a change triggers the update. The string from getItemsSelected is
                    // written into the todo the dialog was opened for, even if a refresh has
                    // replaced the list since, and is then posted and stored by UpdateToDo.
                    if(hasChanged) {
                        hasChanged = false;
                        String weekDays = AddTodoActivity.getItemsSelected(selected);
                        todo.setWeek_day(weekDays);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateToDo = new UpdateToDo();
                        Connection.executeAsyncTaskToDo(updateToDo, todo);
                    }
                }
            });
            // A failure to show the dialog is printed, and the dialog is dropped.
            try {
                multiChoiceDialog.show();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Turns a comma list of day numbers 1 to 7 into the prayCenterRepetition prefix followed by
     * names from R.array.week_days. For example, "1,3" appends days[0], ", ", days[2], ", ", and
     * the trailing separator is then cut. Seven or more entries return null. A non-number or a
     * number outside 1 to 7 is caught, and the method returns the empty string, since finalDays is
     * set only after the loop.
     */
    private String getTextRepetition(String weekDays) {
        StringBuilder builder = null;
        String finalDays = "";
        try {
            String[] daysArray = weekDays.split(",");
            if (daysArray.length >= 7) {
                return null;
            }
            builder = new StringBuilder();
            builder.append(getString(R.string.prayCenterRepetition));
            String[] days = getResources().getStringArray(R.array.week_days);
            for (String arrayDay : daysArray) {
                builder.append(days[Integer.parseInt(arrayDay) - 1]);
                builder.append(", ");
            }
            finalDays = builder.toString();
            if (finalDays.endsWith(", ")) {
                finalDays = finalDays.substring(0, finalDays.lastIndexOf(", "));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return finalDays;
    }

    private boolean canCheck(String weekDays) {
        /**Days put for self assign, always can check*/
        if (weekDays == null) {
            return true;
        }
        try {
            /** Get todays index */
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            /** Convert todays index to match server index */
            if(dayOfWeek == Calendar.SUNDAY) {
                dayOfWeek = 7;
            }else {
                dayOfWeek = dayOfWeek -1;
            }
            String[] daysArray = weekDays.split(",");
            for (String arrayDay : daysArray) {
                if (Integer.parseInt(arrayDay) == dayOfWeek) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // setHasOptionsMenu in onCreate is what makes the host call this to add the pray_center
        // menu.
        inflater.inflate(R.menu.pray_center, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens AddTodoActivity with no extras, and its result returns under
        // ADD_TODO.
        if (item.getItemId() == R.id.action_add_todo) {
            if (getActivity() != null) {
                Intent startAddTodoActivity = new Intent(getActivity(), AddTodoActivity.class);
                startActivityForResult(startAddTodoActivity, ADD_TODO);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_TODO && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                /** Get our todo  */
                ToDo todo = data.getParcelableExtra("todo");
                boolean refresh = data.getBooleanExtra("refresh", false);
                if (refresh) {
                    loadTodosFromDB();
                } else {
                    if (todo != null) {
                        /** Check if exists */
                        if (arrayTodos == null) {
                            arrayTodos = new ArrayList<>();
                        }
                        /** Check if is editing default todo */
                        if (todo.getName().equals(getString(R.string.defaultTodoDetail)) && defaultDetailTodo != null) {
                            arrayTodos.remove(defaultDetailTodo);
                        }else if (todo.getName().equals(getString(R.string.defaultTodoFamily))) {
                            if (defaultFamilyTodo != null) {
                                arrayTodos.remove(defaultFamilyTodo);
                            }
                        }
                        arrayTodos.add(todo);
                        if (adapter == null) {
                            adapter = new TodoAdapter(getActivity(), arrayTodos);
                            setListAdapter(adapter);
                        } else {
                            // The adapter may still hold an older list, so it is pointed at
                            // arrayTodos before redrawing.
                            adapter.setArray(arrayTodos);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called on a pull gesture. It cancels and restarts the fetch like onViewCreated, and
     * onPostExecute stops the indicator.
     */
    @Override
    public void onRefreshStarted(View view) {
        /** Cancel any pending task */
        if(getToday !=null){
            getToday.cancel(true);
            getToday = null;
        }
        getToday = new GetTodosToday(true);
        Connection.executeAsyncTask(getToday);
    }

    /**
     * Drives the contextual bar over type 0 rows. The adapter's selection mode is on from
     * onCreateActionMode until onDestroyActionMode.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_todo, menu);
            // Turns on highlight restoring in getView while the bar is up.
            if (adapter != null) {
                adapter.setSelected(true);
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            int selectedCount = 0;
            if (adapter != null) {
                selectedCount = adapter.getSelectedCount();
            }
            MenuItem edit = menu.findItem(R.id.action_edit_todo);
            // Deselecting the last row finishes the bar, which runs onDestroyActionMode and clears
            // all selection state.
            if (selectedCount == 0) {
                mode.finish();
            }
            if (selectedCount == 1) {
                edit.setVisible(true);
            } else if (selectedCount > 1) {
                edit.setVisible(false);
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete_todo:
                    // deleteItems updates the database, starts the row animation and returns the
                    // ids joined with commas, which DeleteTodos then posts.
                    String deleteApi = deleteItems();
                    deleteTodos = new DeleteTodos();
                    Connection.executeAsyncTask(deleteTodos, deleteApi);
                    mode.finish();
                    return true;
                case R.id.action_edit_todo:
                    if (getActivity() != null) {
                        for (ToDo todo : arrayTodos) {
                            if (todo != null) {
                                if (todo.isSelectedForCAB()) {
                                    Intent editCustomTodo = new Intent(getActivity(), AddTodoActivity.class);
                                    editCustomTodo.putExtra("todo", todo);
                                    startActivityForResult(editCustomTodo, ADD_TODO);
                                    break;
                                }
                            }
                        }
                    }
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears every CAB flag and the saved views, then redraws, so no selection outlives
            // the bar.
            mActionMode = null;
            for (ToDo todo : arrayTodos) {
                if (todo != null) {
                    todo.setSelectedForCAB(false);
                }
            }
            if (adapter != null) {
                adapter.clearViewsSelected();
                adapter.setSelected(false);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private String deleteItems() {

        StringBuilder builder = new StringBuilder();
        try{
            if (getActivity() != null && adapter != null && adapter.getViewsSelected() != null) {
                if (toDoDBDataSource == null) {
                    toDoDBDataSource = new ToDoDBDataSource(getActivity().getApplicationContext());
                }
                try {
                    toDoDBDataSource.open();
                    Iterator<Map.Entry<Integer, View>> it = adapter.getViewsSelected().entrySet().iterator();
                    ArrayList<View> viewsToRemove = new ArrayList<>();
                    ArrayList<ToDo> todosToRemove = new ArrayList<>();
                    while (it.hasNext()) {
                        Map.Entry<Integer, View> pair = it.next();
                        View view = pair.getValue();
                        int key = pair.getKey();
                        viewsToRemove.add(view);
                        // The key is used as a position in the adapter's current list, which is
                        // unchanged until the animation ends.
                        ToDo toDo = adapter.getItem(key);
                        todosToRemove.add(toDo);
                        if (toDo != null && toDo.isSelectedForCAB()) {
                            toDo.setEnd_date(Utils.getDateTodayFormatted(System.currentTimeMillis()));
                            builder.append(toDo.getId() + ",");
                            toDoDBDataSource.updateToDo(toDo);
                        }
                        // Removing through the iterator empties the map while it is traversed
                        // without a ConcurrentModificationException.
                        it.remove();
                    }
                    /** Delete animation */
                    animateRemoval(getListView(), viewsToRemove, todosToRemove);
                    adapter.clearViewsSelected();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    toDoDBDataSource.close();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        String deleteList = builder.toString();
        if (deleteList.endsWith(",")) {
            deleteList = deleteList.substring(0, deleteList.lastIndexOf(","));
        }
        return deleteList;
    }

    private void animateRemoval(final ListView listview, final ArrayList<View> arrayViewToRemove, final ArrayList<ToDo> todosToRemove) {

        if (mItemIdTopMap == null) {
            mItemIdTopMap = new HashMap<Long, Integer>();
        }
        // Child i of the ListView shows adapter position firstVisiblePosition + i.
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            boolean find = false;
            View view = null;
            for (int j = 0; j < arrayViewToRemove.size(); j++) {
                view = arrayViewToRemove.get(j);
                if (child == view) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                if (child != view) {
                    int position = firstVisiblePosition + i;
                    long itemId = adapter.getItemId(position);
                    mItemIdTopMap.put(itemId, child.getTop());
                }
            }
        }

        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {

                Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            listview.setEnabled(true);
                            for (int i = 0; i < todosToRemove.size(); i++) {
                                ToDo toDo = todosToRemove.get(i);
                                adapter.todos.remove(toDo);
                            }
                            adapter.notifyDataSetChanged();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // The listener removes itself on its first call, so the comparison runs for a
                // single frame.
                observer.removeOnPreDrawListener(this);
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                for (int i = 0; i < listview.getChildCount(); ++i) {
                    final View child = listview.getChildAt(i);
                    int position = firstVisiblePosition + i;
                    long itemId = adapter.getItemId(position);
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        if (startTop != top) {
                            child.startAnimation(animation);
                        }

                    } else {
                        child.startAnimation(animation);
                    }
                }
                // Cleared so the next removal starts with no leftover tops.
                mItemIdTopMap.clear();
                return true;
            }
        });
    }

    /**
     * Posts today's date, the stored token and the comma-separated ids to the delete endpoint. The
     * result is ignored, and the UI has already removed the rows.
     */
    private class DeleteTodos extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (getActivity() != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                HashMap<String, String> data = new HashMap<>();
                data.put("date", Utils.getDateTodayFormatted(System.currentTimeMillis()));
                data.put("token", preferences.getString("Token", null));
                data.put("ids", params[0]);
                try {
                    Connection.postMethod("https://api.prayerhub.example/praycenter/todo/delete", data, "POST", preferences);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    private class UpdateToDo extends AsyncTask<ToDo, Void, ToDo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ToDo doInBackground(ToDo... params) {
            try{
                if(params[0] != null && getActivity()!=null) {
                    String fetch_url = "https://api.prayerhub.example/praycenter/todo/" + params[0].getId();
                    HashMap<String, String> data = new HashMap<>();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    data.put("token", preferences.getString("Token", null));
                    data.put("name", params[0].getName());
                    data.put("day_week", params[0].getWeek_day());

                    Connection.postMethod(fetch_url, data, "POST", preferences);
                    if (toDoDBDataSource == null) {
                        toDoDBDataSource = new ToDoDBDataSource(getActivity().getApplicationContext());
                    }
                    try {
                        toDoDBDataSource.open();
                        toDoDBDataSource.updateToDo(params[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        toDoDBDataSource.close();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(ToDo todo) {
            super.onPostExecute(todo);
        }
    }

    /**
     * Shared by check and uncheck: params[0] is the endpoint URL and params[1] the date, and the
     * token is added from the default preferences. Nothing is posted once the fragment is
     * detached.
     */
    private class TodoToServer extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if(getActivity()!=null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                HashMap<String, String> data = new HashMap<>();
                data.put("date", params[1]);
                data.put("token", preferences.getString("Token", null));
                try {
                    Connection.postMethod(params[0], data, "POST", preferences);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Cancels the task each field currently holds before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        if(getToday!=null){
            getToday.cancel(true);
        }
        if(todoToServer !=null){
            todoToServer.cancel(true);
        }
        if(todoToServerDeleteCheck !=null){
            todoToServerDeleteCheck.cancel(true);
        }
        if(deleteTodos !=null){
            deleteTodos.cancel(true);
        }
        if(updateToDo !=null){
            updateToDo.cancel(true);
        }
        super.onDestroy();
    }
}
