package com.velriza;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.amplitude.api.Amplitude;

public class SearchPraysActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        String hashtag = null;
        // A hashtag link is read from the intent's data, else the "hashtag" extra.
        if(getIntent() != null) {
            if(getIntent().getData() != null && getIntent().getDataString() != null && getIntent().getDataString().contains("mf_hashtag://")) {
                hashtag = getIntent().getDataString().replace("mf_hashtag://", "");

                Amplitude.logEvent("Hashtag");
            } else {
                hashtag = getIntent().getStringExtra("hashtag");
            }
        }

        if(hashtag != null) {
            ab.setTitle(hashtag);

            setContentView(R.layout.activity_search_prays);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            HomeFragment currentFragment = null;
            // On re-creation, the fragment already in the container is reused (it is already
            // added), and a new one is built and added only if none is found.
            if (savedInstanceState == null) currentFragment = new HomeFragment(HomeFragment.TYPE_HASHTAG, hashtag);
            else currentFragment = (HomeFragment) fm.findFragmentById(R.id.linearSearchPrays);
            if (currentFragment == null) currentFragment = new HomeFragment(HomeFragment.TYPE_HASHTAG, hashtag);

            // isAdded keeps a restored fragment from being added twice. The transaction is
            // committed even when it adds nothing.
            if (!currentFragment.isAdded()) ft.add(R.id.linearSearchPrays, currentFragment);
            ft.commit();
        }
        else finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        // The analytics session spans the time the screen is visible, ending in onPause.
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
}
