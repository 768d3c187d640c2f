/*
 * Shows one period of the user's prayer statistics (a week, month or year, fixed per instance by
 * type) as an area graph with counters and a score face. It lets the user step backward and
 * forward through periods and share a snapshot of the screen. Each move changes the shared
 * calendar cal, copies its fields into week, month and year, and calls populateFromDB. That method
 * draws any cached Graph for the period at once, then starts a GetGraph task. The task fetches
 * counters from the server, fills the point series and score from the local checklist store,
 * caches the merged Graph and redraws. onViewCreated must run before any navigation or populate,
 * since it sets cal and every view reference.
 */
package com.velriza;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.velriza.db.ChecklistDBDataSource;
import com.velriza.db.GraphDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Graph;
import com.velriza.util.CustomFontHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import uk.ac.cam.cl.dtg.snowdon.AreaGraphView;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;

/**
 * An instance built with the no-argument constructor and no arguments keeps TYPE_WEEK, so each
 * pager page needs the int constructor to show month or year.
 */
public class PrayCenterGraphFragment extends Fragment {
    /**
     * Created in createProgressBar and used only as a busy indicator, switched on and off by
     * GetGraph when a cached graph is already on screen.
     */
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * The period kind picks the calendar field navigation steps by, the cache id format, the
     * request unit and which of the three graph views is visible.
     */
    public final static int TYPE_WEEK = 0;
    public final static int TYPE_MONTH = 1;
    public final static int TYPE_YEAR = 2;

    //Graph views
    private TextView textViewGraphYouHavePrayedFor;
    private TextView textViewGraphHavePrayedForYou;
    private TextView textViewGraphNumberPrays;
    private TextView textViewGraphScore;
    private AreaGraphView graphWeek;
    private AreaGraphView graphMonth;
    private AreaGraphView graphYear;
    private TextView textViewFirstScore;
    private TextView textViewSecondScore;
    private TextView textViewThirdScore;
    private ImageView imageNavigateLeft;
    private ImageView imageNavigateRight;
    private TextView textViewNavigation;
    /**
     * The single fetch in flight. populateFromDB cancels it before starting another, so a
     * cancelled task never reaches onPostExecute and cannot draw an older period.
     */
    private GetGraph getGraph;
    /**
     * The period on screen. week, month and year are copies of its fields and are refreshed after
     * every move, so the cache id and the request parameters always describe the same period.
     */
    private Calendar cal;
    private ScrollView parent;
    private ImageView imageScore;
    private TextView textViewYourScore;
    private int year;
    /**
     * Zero-based as returned by Calendar (January is 0), which is why the id and request value add
     * 1.
     */
    private int month;
    private int week;
    private int type = TYPE_WEEK;
    /**
     * Both sources are created lazily and opened and closed around each use rather than held open.
     */
    private GraphDBDataSource graphDBDataSource;
    private ChecklistDBDataSource checklistDBDataSource;

    /**
     * type is also kept in the arguments, so a page re-created through the empty constructor gets
     * it back in onCreate.
     */
    public PrayCenterGraphFragment(int type) {
        this.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    /**
     * With no arguments at all, onCreate leaves type at TYPE_WEEK.
     */
    public PrayCenterGraphFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Arguments win over the field, so a restored page keeps its period kind; a missing
            // key falls back to weekly.
            type = getArguments().getInt("type", TYPE_WEEK);
        }
        // The title is only set when attached, since getString and the cast need a host activity.
        if (getActivity() != null) {
            //change title
            ((AppCompatActivity) getActivity()).setTitle(getString(R.string.prayCenterGraphTitle));
        }
        // Needed so onCreateOptionsMenu runs and the share item appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_pray_center_graph,
                container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // createProgressBar must run on the root view before lookups, since it inserts the
        // pull-to-refresh layout into it.
        super.onViewCreated(view, savedInstanceState);
        //prg bar
        createProgressBar((ViewGroup) view);
        // Weeks are computed with the German calendar, which starts weeks on Monday. week, month
        // and year mirror cal and form both the cache id and the request parameters; a week is
        // paired with cal's week year, since late December may already be week 1.
        cal = Calendar.getInstance(Locale.GERMANY);
        week = cal.get(Calendar.WEEK_OF_YEAR);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        graphWeek = (AreaGraphView) view.findViewById(R.id.graphWeek);
        // The same font is applied to all three graph views; only one is visible at a time.
        graphWeek.setTypeface(CustomFontHelper.getTypeface(getActivity().getApplicationContext(), "fonts/roboto_light.ttf"));
        graphMonth = (AreaGraphView) view.findViewById(R.id.graphMonth);
        graphMonth.setTypeface(CustomFontHelper.getTypeface(getActivity().getApplicationContext(), "fonts/roboto_light.ttf"));
        graphYear = (AreaGraphView) view.findViewById(R.id.graphYear);
        graphYear.setTypeface(CustomFontHelper.getTypeface(getActivity().getApplicationContext(), "fonts/roboto_light.ttf"));
        textViewGraphYouHavePrayedFor = (TextView) view.findViewById(R.id.textViewGraphYouHavePrayedFor);
        textViewGraphHavePrayedForYou = (TextView) view.findViewById(R.id.textViewGraphHavePrayedForYou);
        textViewGraphNumberPrays = (TextView) view.findViewById(R.id.textViewGraphNumberPrays);
        textViewGraphScore = (TextView) view.findViewById(R.id.textViewGraphScore);
        textViewFirstScore = (TextView) view.findViewById(R.id.prayCenterGraphText1);
        textViewSecondScore = (TextView) view.findViewById(R.id.prayCenterGraphText2);
        textViewThirdScore = (TextView) view.findViewById(R.id.prayCenterGraphText3);
        textViewYourScore = (TextView) view.findViewById(R.id.textViewYourScore);
        parent = (ScrollView) view.findViewById(R.id.parent);
        imageScore = (ImageView) view.findViewById(R.id.graphImage);
        imageNavigateLeft = (ImageView) view.findViewById(R.id.imageViewGraphNavigateLeft);
        imageNavigateRight = (ImageView) view.findViewById(R.id.imageViewGraphNavigateRight);
        // Stepping back is always allowed. Calendar.add rolls across boundaries: from month 0
        // (January) minus one gives month 11 of the previous year, and from week 1 it gives the
        // last week (52 or 53) of the previous week year.
        imageNavigateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores cal to the current date if it is null, so a click always has a period
                // to move from.
                if (cal == null) { cal = Calendar.getInstance(Locale.GERMANY); }
                switch (type) {
                    // An unknown type falls through to the week case and steps by weeks.
                    default:
                    case TYPE_WEEK:
                        cal.add(Calendar.WEEK_OF_YEAR, -1);
                        break;
                    case TYPE_MONTH:
                        cal.add(Calendar.MONTH, -1);
                        break;
                    case TYPE_YEAR:
                        cal.add(Calendar.YEAR, -1);
                        break;
                }
                // All three fields are re-read after the move, since a single step can change more
                // than one of them.
                week = cal.get(Calendar.WEEK_OF_YEAR);
                month = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);
                populateFromDB();
            }
        });
        imageNavigateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cal == null) { cal = Calendar.getInstance(Locale.GERMANY); }
                // tmpCal is the current date and is only read for the comparison.
                Calendar tmpCal = Calendar.getInstance(Locale.GERMANY);
                boolean canAddOne = false;
                switch (type) {
                    case TYPE_WEEK:
                        // Forward is allowed while the shown week is before the current one or the
                        // shown week year is earlier. For example, week 52 of last year may advance
                        // even though 52 is larger than the current week. This rule must match
                        // ifCanChangeDateForwardEnableIcon.
                        if (week < tmpCal.get(Calendar.WEEK_OF_YEAR) || cal.getWeekYear() < tmpCal.getWeekYear()) {
                            cal.add(Calendar.WEEK_OF_YEAR, 1);
                            canAddOne = true;
                        }
                        break;
                    case TYPE_MONTH:
                        // For example, showing month 2 of last year while now is month 0: 2 < 0
                        // fails but the earlier year passes, so the step is allowed. The same test
                        // in ifCanChangeDateForwardEnableIcon decides the arrow icon.
                        if (month < tmpCal.get(Calendar.MONTH) || year < tmpCal.get(Calendar.YEAR)) {
                            cal.add(Calendar.MONTH, 1);
                            canAddOne = true;
                        }
                        break;
                    case TYPE_YEAR:
                        // Years only need the plain comparison, so the current year is the last
                        // one reachable.
                        if (year < tmpCal.get(Calendar.YEAR)) {
                            cal.add(Calendar.YEAR, 1);
                            canAddOne = true;
                        }
                        break;
                }
                // At the current period nothing moves and nothing reloads, but the analytics event
                // below is still logged.
                if (canAddOne) {
                    week = cal.get(Calendar.WEEK_OF_YEAR);
                    month = cal.get(Calendar.MONTH);
                    year = cal.get(Calendar.YEAR);
                    populateFromDB();
                }
                Amplitude.logEvent("Change my resolutions graph timeframe");
            }
        });
        textViewNavigation = (TextView) view.findViewById(R.id.prayCenterGraphNavigation);
        populateFromDB();
    }

    /**
     * Wraps the root view in a pull-to-refresh layout. Here it serves only as a progress
     * indicator: GetGraph toggles setRefreshing, and the 0.75 factor sets how far a pull must
     * travel.
     */
    private void createProgressBar(ViewGroup v) {

        // This is the PullToRefreshLayout. It wraps the ScrollView so that
        // we can instruct it to refresh.
        mPullToRefreshLayout = new PullToRefreshLayout(getActivity());

        // The refresh scroll distance is 75% of the refreshable view's height
        ActionBarPullToRefresh.from(getActivity()) // We need the Activity
                .options(Options.create().scrollDistance(0.75f).build())
                .insertLayoutInto(v) // Here we insert the PullToRefreshLayout
                .setup(mPullToRefreshLayout); // Finally, we set up the PullToRefreshLayout

        // The cast relies on setup having installed a DefaultHeaderTransformer. The header is then
        // restyled with a white text background and a green progress bar whose height comes from
        // dimens.
        DefaultHeaderTransformer defaultHeaderTransformer = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();

        defaultHeaderTransformer.getHeaderView().findViewById(R.id.ptr_text).setBackgroundColor(
                getResources().getColor(R.color.white));
        defaultHeaderTransformer.setProgressBarColor(getResources().getColor(R.color.green));
        defaultHeaderTransformer.setProgressBarHeight((int) getResources().getDimension(R.dimen.progres_bar_height));
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            switch (type) {
                case TYPE_WEEK:
                    Amplitude.logEvent("Change my resolutions graph week");
                    break;
                case TYPE_MONTH:
                    Amplitude.logEvent("Change my resolutions graph month");
                    break;
                case TYPE_YEAR:
                    Amplitude.logEvent("Change my resolutions graph year");
                    break;
            }
        }
    }

    /**
     * Only swaps the right arrow's drawable. The click listener repeats the same test on its own,
     * so the icon and the behaviour agree only while both rules stay identical. Reads cal, so it
     * must not run before onViewCreated.
     */
    private void ifCanChangeDateForwardEnableIcon() {
        Calendar tmpCal = Calendar.getInstance(Locale.GERMANY);
        // isNotNew stays true when the shown period is the current one, or when type is unknown,
        // which shows the disabled icon.
        boolean isNotNew = true;
        switch (type) {
            case TYPE_WEEK:
                if (week < tmpCal.get(Calendar.WEEK_OF_YEAR) || cal.getWeekYear() < tmpCal.getWeekYear()) {
                    isNotNew = false;
                }
                break;
            case TYPE_MONTH:
                if (month < tmpCal.get(Calendar.MONTH) || year < tmpCal.get(Calendar.YEAR)) {
                    isNotNew = false;
                }
                break;
            case TYPE_YEAR:
                if (year < tmpCal.get(Calendar.YEAR)) {
                    isNotNew = false;
                }
                break;
        }
        if (!isNotNew) {
            imageNavigateRight.setImageResource(R.drawable.ic_navigation_next_item);
        } else {
            imageNavigateRight.setImageResource(R.drawable.ic_action_next_item_disabled);
        }
    }

    private void setNavigationText() {
        // Works on a clone of cal, so moving to the week's first and last day does not change the
        // shown period.
        StringBuilder sb = new StringBuilder();
        Calendar tmpCal = (Calendar) cal.clone();
        switch (type) {
            case TYPE_WEEK:
                // Setting DAY_OF_WEEK to the first day (Monday under the German calendar) jumps to
                // the week's start, and adding 6 days reaches its Sunday. If cal is on a Thursday,
                // the label runs from that week's Monday to its Sunday.
                tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.getFirstDayOfWeek());
                // Day and month names use the device locale, while the week arithmetic uses the
                // German calendar.
                SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE d", Locale.getDefault());
                sb.append(dayFormat.format(tmpCal.getTimeInMillis()));
                sb.append(getString(R.string.prayCenterNavigationTo));
                tmpCal.add(Calendar.DAY_OF_YEAR, 6);
                sb.append(dayFormat.format(tmpCal.getTimeInMillis()));
                sb.append(getString(R.string.prayCenterNavigationOf));
                // Month and year are taken from the week's last day, so a week spanning two months
                // is labelled with the later month and year.
                SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                sb.append(monthYearFormat.format(tmpCal.getTimeInMillis()));

                break;
            case TYPE_MONTH:
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
                sb.append(monthFormat.format(tmpCal.getTimeInMillis()));
                sb.append(getString(R.string.prayCenterNavigationOf));
                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
                sb.append(yearFormat.format(tmpCal.getTimeInMillis()));
                break;
            case TYPE_YEAR:
                SimpleDateFormat yearOnlyFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
                sb.append(yearOnlyFormat.format(tmpCal.getTimeInMillis()));
                break;
        }
        textViewNavigation.setText(sb.toString());
        // The arrow icon is refreshed each time the label changes, since both depend on the same
        // period.
        ifCanChangeDateForwardEnableIcon();
    }

    private void setGraphView(final Graph g) {
        // Returns without touching the views if there is no graph or no point series. A
        // server-parsed Graph gets its series only from the local scoring in doInBackground.
        if (g == null || g.getGraph() == null) return;
        //you have prayed for
        textViewGraphYouHavePrayedFor.setText(String.valueOf(g.getCount_prays()));
        // The three counter listeners are replaced each time a graph is shown. They capture g for
        // the zero check and read the period through getUnitAndValue when clicked, so a zero count
        // opens nothing.
        textViewGraphYouHavePrayedFor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (g.getCount_prays() > 0) {
                    String[] data = getUnitAndValue();
                    Intent intent = new Intent(getActivity(), ListFollowersFollowingActivity.class);
                    // The type extra tells the list activity which of the two counters was tapped.
                    // unit and value are the same pair sent with the graph request.
                    intent.putExtra("type", "prayed_for");
                    intent.putExtra("unit", data[0]);
                    intent.putExtra("value", data[1]);
                    PrayCenterGraphFragment.this.startActivity(intent);

                }
            }
        });
        //have prayed for you
        textViewGraphHavePrayedForYou.setText(String.valueOf(g.getCount_people_prayed_you()));
        textViewGraphHavePrayedForYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (g.getCount_people_prayed_you() > 0) {
                    String[] data = getUnitAndValue();
                    Intent intent = new Intent(getActivity(), ListFollowersFollowingActivity.class);
                    intent.putExtra("type", "prayed_from");
                    intent.putExtra("unit", data[0]);
                    intent.putExtra("value", data[1]);
                    PrayCenterGraphFragment.this.startActivity(intent);
                }
            }
        });
        //number of resolutions
        textViewGraphNumberPrays.setText(String.valueOf(g.getCount_published_prays()));
        // This counter is filled from count_prayed_solved_prays in parseJson.
        textViewGraphNumberPrays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (g.getCount_published_prays() > 0) {
                    String[] data = getUnitAndValue();
                    Intent intent = new Intent(getActivity(), ProfilePrays.class);
                    intent.putExtra("registered", true);
                    intent.putExtra("unit", data[0]);
                    intent.putExtra("value", data[1]);
                    PrayCenterGraphFragment.this.startActivity(intent);
                    Amplitude.logEvent("Graph, show solved prayers");
                }
            }
        });
        //score
        textViewGraphScore.setText(String.valueOf(g.getScore()));
        // Scores 0 to 5 pick a face image; any other value shows the happy face.
        switch (g.getScore()) {
            case 0:
                imageScore.setImageResource(R.drawable.sad);
                break;
            case 1:
                imageScore.setImageResource(R.drawable.disappointed);
                break;
            case 2:
                imageScore.setImageResource(R.drawable.can_do_better);
                break;
            case 3:
                imageScore.setImageResource(R.drawable.happy);
                break;
            case 4:
                imageScore.setImageResource(R.drawable.very_happy);
                break;
            case 5:
                // saint only when every point of the graph reaches the maximum
                boolean isSaint = true;
                for (float f : g.getGraph()) {
                    // The explicit NaN test is needed because NaN < 5 is false and would otherwise
                    // count as full. A series such as {5, 5, 4.5} fails and shows the very happy
                    // face.
                    if (f < 5 || Float.isNaN(f)) {
                        isSaint = false;
                        break;
                    }
                }
                if (isSaint) {
                    imageScore.setImageResource(R.drawable.saint);
                } else {
                    imageScore.setImageResource(R.drawable.very_happy);
                }
                break;
            default:
                imageScore.setImageResource(R.drawable.happy);
                break;
        }

        // x coordinates are the indices, so a 7-point series is plotted at x 0 to 6.
        int len = g.getGraph().length;
        float[] xAxis = new float[len];
        for (int k = 0; k < g.getGraph().length; k++) {
            xAxis[k] = k;
        }
        // An unknown type falls back to the week graph.
        switch (type) {
            default:
            case TYPE_WEEK:
                float[][] data = {xAxis, g.getGraph()};
                // set the data
                float xAxisMax = (g.getGraph().length - 1);
                float xAxisMin = -0.20f;
                float yAxisMin = -0.25f;
                float yAxisMax = 5f;
                // Exactly one of the three graph views is left visible per branch.
                graphMonth.setVisibility(View.GONE);
                graphYear.setVisibility(View.GONE);
                graphWeek.setVisibility(View.VISIBLE);
                // setData takes an array of series; a single series is passed here.
                graphWeek.setData(new float[][][]{data}, xAxisMin, xAxisMax, yAxisMin, yAxisMax);
                break;
            case TYPE_MONTH:
                data = new float[][]{xAxis, g.getGraph()};
                // set the data
                xAxisMax = (g.getGraph().length - 1);
                xAxisMin = -0.20f;
                yAxisMin = -0.25f;
                yAxisMax = 5f;
                graphWeek.setVisibility(View.GONE);
                graphYear.setVisibility(View.GONE);
                graphMonth.setVisibility(View.VISIBLE);
                graphMonth.setData(new float[][][]{data}, xAxisMin, xAxisMax, yAxisMin, yAxisMax);
                // The month and year branches relabel the counters, while the week branch keeps
                // the layout's own texts.
                textViewFirstScore.setText(getString(R.string.prayCenterGraphYouHavePrayedForMonth));
                textViewSecondScore.setText(getString(R.string.prayCenterGraphHavePrayedForYouMonth));
                textViewThirdScore.setText(getString(R.string.prayCenterGraphYouHavePrayed2Month));
                break;
            case TYPE_YEAR:
                data = new float[][]{xAxis, g.getGraph()};
                // set the data
                xAxisMax = (g.getGraph().length - 1);
                xAxisMin = -0.20f;
                yAxisMin = -0.25f;
                yAxisMax = 5f;
                graphWeek.setVisibility(View.GONE);
                graphMonth.setVisibility(View.GONE);
                graphYear.setVisibility(View.VISIBLE);
                graphYear.setData(new float[][][]{data}, xAxisMin, xAxisMax, yAxisMin, yAxisMax);
                textViewFirstScore.setText(getString(R.string.prayCenterGraphYouHavePrayedForYear));
                textViewSecondScore.setText(getString(R.string.prayCenterGraphHavePrayedForYouYear));
                textViewThirdScore.setText(getString(R.string.prayCenterGraphYouHavePrayed2Year));
                break;
        }
    }

    private void populateFromDB() {
        // Returns when detached, since the data source needs an application context.
        if (getActivity() == null) return;
        // The id is the cache key: week 5 of week year Y gives "5-Y", month index 2 of year Y
        // gives "3-Y", and a year gives just "Y". It matches the value from getUnitAndValue, which
        // parseJson stores as the Graph id.
        String id = "";
        switch (type) {
            case TYPE_WEEK:
                // The week is paired with the week year rather than year, matching
                // getUnitAndValue.
                id = week + "-" + cal.getWeekYear();
                textViewYourScore.setText(R.string.prayCenterGraphScoreThisWeek);
                break;
            case TYPE_MONTH:
                id = (month + 1) + "-" + year;
                textViewYourScore.setText(R.string.prayCenterGraphScoreThisMonth);
                break;
            case TYPE_YEAR:
                id = year + "";
                textViewYourScore.setText(R.string.prayCenterGraphScoreThisYear);
                break;
        }
        if (graphDBDataSource == null) {
            graphDBDataSource = new GraphDBDataSource(getActivity().getApplicationContext());
        }
        try {
            graphDBDataSource.open();
            // show the dialog only when nothing is cached yet
            boolean showProgDialog = true;
            // A cached entry is drawn immediately, and the network result replaces it later.
            Graph g = graphDBDataSource.getGraph(id);
            if (g != null) {
                showProgDialog = false;
                setGraphView(g);
                setNavigationText();
            }
            // The previous fetch is cancelled so only the newest period's result is drawn.
            if (getGraph != null) {
                getGraph.cancel(true);
                getGraph = null;
            }
            // With a cached graph on screen, only the pull-to-refresh bar signals the reload
            // instead of a blocking dialog.
            getGraph = new GetGraph(showProgDialog);
            Connection.executeAsyncTask(getGraph);
        } catch (Exception e) {
            // If open or lookup throws, the error is printed and no fetch is started for this
            // period.
            e.printStackTrace();
        } finally {
            // Closed in finally, so the source is released even when the lookup fails.
            graphDBDataSource.close();
        }
    }

    /**
     * Returns {unit, value}, for example {"month", "3-Y"}. The value has the same format as the
     * cache id in populateFromDB, and both are null for an unknown type.
     */
    private String[] getUnitAndValue() {
        String value = null;
        String unit = null;
        switch (type) {
            case TYPE_WEEK:
                value = week + "-" + cal.getWeekYear();
                unit = "week";
                break;
            case TYPE_MONTH:
                value = (month + 1) + "-" + year;
                unit = "month";
                break;
            case TYPE_YEAR:
                value = year + "";
                unit = "year";
                break;
        }
        return new String[]{unit, value};
    }


    /**
     * Runs one fetch. onPreExecute and onPostExecute run on the UI thread, while doInBackground
     * runs off it and reads the fragment's fields directly.
     */
    private class GetGraph extends AsyncTask<String, Void, Graph> {
        private boolean showProgressDialog = false;
        private ProgressDialog progressDialog;

        public GetGraph(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Without the dialog flag, the refresh bar is used. The dialog is only built while
                // attached, and any failure is printed rather than thrown.
                if (!showProgressDialog) {
                    mPullToRefreshLayout.setRefreshing(true);
                } else if (getActivity() != null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.prayCenterGeneratingGraph));
                    // The dialog cannot be dismissed by the user and stays up until onPostExecute.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Graph doInBackground(String... params) {
            // The period is read once at the start. If the user navigates meanwhile,
            // populateFromDB cancels this task and starts a new one.
            String[] data = getUnitAndValue();
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // A null result leaves the screen unchanged in onPostExecute.
            if (sp == null) { return null; }
            // The token defaults to an empty string when none is stored.
            String url = "https://api.service.example/praycenter/graph?token=" + sp.getString("Token", "") +
                    "&unit=" + data[0] + "&value=" + data[1];
            try {
                // result may be null; parseJson then fails to parse it and returns null.
                String result = Connection.getURLContent(url, null);
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A not_purchased error ends the task with no graph. A parse failure here
                        // is only printed, and the body still goes to parseJson.
                        if (json.has("error") && json.get("error").equals("not_purchased")) {
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // data[1] becomes the Graph id, so the cache entry is keyed exactly as
                // populateFromDB looks it up.
                Graph g = parseJson(result, data[1]);
                if (g != null) {
                    if (graphDBDataSource == null) {
                        graphDBDataSource = new GraphDBDataSource(getActivity().getApplicationContext());
                    }
                    if (checklistDBDataSource == null) {
                        checklistDBDataSource = new ChecklistDBDataSource(getActivity().getApplicationContext());
                    }
                    try {
                        checklistDBDataSource.open();
                        graphDBDataSource.open();
                        // the graph values and score are computed locally from the checklist
                        float[][] graphData = graphDBDataSource.getGraphScore(sp.getLong("Id", 0), cal.getTimeInMillis(), type, checklistDBDataSource, sp.getLong("firstTimeMY5Graph", 0));
                        // If the returned arrays are short or null, the server values are kept and
                        // the graph is still saved.
                        try {
                            g.setGraph(graphData[0]);
                            g.setScore((int) graphData[1][1]);
                            g.setPercentage_pc((int) graphData[1][2]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The cache stores the merged Graph: server counters plus the locally
                        // computed series and score.
                        graphDBDataSource.saveGraph(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Both sources are closed in finally, whether scoring succeeded or not.
                        checklistDBDataSource.close();
                        graphDBDataSource.close();
                    }
                }
                // g is returned even when local scoring failed; setGraphView then skips it if it
                // has no series.
                return g;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns null when the body has an "error" key or can't be parsed (no body from a failed
         * request), so nothing is cached over good data. Missing counters are left at their
         * defaults. The point series is never set here.
         */
        private Graph parseJson(String response, String id) {
            Graph g = new Graph();
            g.setId(id);
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("error")) {
                    return null;
                }
                if (json.has("score")) {
                    g.setScore(json.getInt("score"));
                }
                if (json.has("count_prays")) {
                    g.setCount_prays(json.getInt("count_prays"));
                }
                if (json.has("count_people_prayed_you")) {
                    g.setCount_people_prayed_you(json.getInt("count_people_prayed_you"));
                }
                if (json.has("count_prayed_solved_prays")) {
                    g.setCount_published_prays(json.getInt("count_prayed_solved_prays"));
                }
                if (json.has("percentage_prayed")) {
                    g.setPercentage_prayed(json.getInt("percentage_prayed"));
                }
                if (json.has("percentage_pc")) {
                    g.setPercentage_pc(json.getInt("percentage_pc"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return g;
        }

        @Override
        protected void onPostExecute(Graph result) {
            try {
                if (!showProgressDialog) {
                    mPullToRefreshLayout.setRefreshing(false);
                } else {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result != null) {
                // The label is set before the graph, so both reflect the same period's cal.
                setNavigationText();
                setGraphView(result);
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps onPostExecute from running against a destroyed fragment.
        if (getGraph != null) { getGraph.cancel(true); }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu holding the share action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.graph, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The share runs first, then the event is logged; the call still goes to super afterwards.
        if (id == R.id.action_share_graph) {
            share();
            Amplitude.logEvent("Share graph");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders the scroll view into a bitmap, stores it through MediaStore and offers it to every
     * app that accepts an image send. Any failure along the way is printed and nothing is shared.
     */
    private void share() {
        try {
            // RGB_565 uses 2 bytes per pixel with no alpha, at the view's current width and
            // height.
            Bitmap bitmap = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            parent.draw(canvas);
            Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(
                    getActivity().getContentResolver(), bitmap, "title", null));
            final List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // One targeted intent is built per app that can receive an image send.
            List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfo != null && !resInfo.isEmpty()) {
                // Sorting by app label, ignoring case, orders the chooser entries alphabetically
                // before preferred apps are moved to the front.
                Collections.sort(resInfo, new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo first, ResolveInfo second) {
                        return getActivity().getPackageManager()
                                .getApplicationLabel(first.activityInfo.applicationInfo).toString()
                                .compareToIgnoreCase(getActivity().getPackageManager()
                                        .getApplicationLabel(second.activityInfo.applicationInfo).toString());
                    }
                });
                for (ResolveInfo info : resInfo) {
                    String packageName = info.activityInfo.packageName;
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);

                    targetedShare.setType("image/*");
                    targetedShare.setPackage(packageName);
                    targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                    targetedShare.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_my_graph_message));
                    // preferred apps go to the front of the list
                    if (packageName.equals("com.facebook.katana") ||
                            packageName.equals("com.whatsapp") || packageName.equals("com.twitter.android")) {
                        // Inserting each preferred app at index 0 places it first, so among
                        // themselves they end up in reverse alphabetical order.
                        targetedShareIntents.add(0, targetedShare);
                        if (packageName.equals("com.facebook.katana") ||
                                packageName.equals("com.whatsapp")) {
                            targetedShare.setType("text/plain");
                        }
                    } else {
                        targetedShareIntents.add(targetedShare);
                    }
                }
                // The list is non-empty here because resInfo was. Its last element becomes the
                // chooser's main intent and is removed, and the rest are passed as initial
                // intents, which the chooser lists first.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getText(R.string.share_my_graph));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                // If no app handles images, only the text message is shared through a plain text
                // chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_my_graph_message));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getText(R.string.share_my_graph)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
