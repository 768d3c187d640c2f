package com.velriza;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.cuubonandroid.sugaredlistanimations.SpeedScrollListener;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;
import com.velriza.util.CustomListView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * A list of prays on its own screen: either the list a profile hands over ("arrayPrays"), or the
 * pray center graph's solved prays for "unit" and "value", loaded page by page.
 */
public class ProfilePrays extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prays_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.prays);

        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        CustomListView listView = (CustomListView) findViewById(R.id.listPrays);
        SpeedScrollListener speedScrollListener = new SpeedScrollListener();
        listView.setOnScrollListener(speedScrollListener);
        listView.setDivider(null);

        HomeFragment home = new HomeFragment(getIntent().getBooleanExtra("registered", true));
        String unit = getIntent().getStringExtra("unit");
        HomeFragment.Adapter adapter;
        if (unit == null) {
            ArrayList<Pray> prays = (ArrayList<Pray>) getIntent().getSerializableExtra("arrayPrays");
            adapter = home.new Adapter(this, prays == null ? new ArrayList<Pray>() : prays, true,
                    speedScrollListener, pullToRefreshLayout);
            // The profile already loaded these; there is no user to page on.
            adapter.setIsMorePrays(false);
        } else {
            String value = getIntent().getStringExtra("value");
            adapter = home.new Adapter(this, new ArrayList<Pray>(), true, speedScrollListener,
                    pullToRefreshLayout, unit, value);
            Connection.executeAsyncTask(home.new ConnectionToServer(this, false, null, true, adapter, false,
                            speedScrollListener, true, pullToRefreshLayout),
                    home.getURLGraph(1, value, unit,
                            PreferenceManager.getDefaultSharedPreferences(this).getString("Token", "")));
        }
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
