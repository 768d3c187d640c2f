/*
 * Shows a profile's bio and a one-line place built from city, state and country. The values reach
 * it through the constructor and are stored in the arguments, which onCreate reads back.
 * onViewCreated fills both text views, and the place text comes from getPlace.
 */
package com.velriza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * In this fragment are shown the user's description and place
 *
 */
public class ProfileFragmentDescription extends Fragment {

    /** ATTRIBUTES **/
    // the user's data
    private String descriptionBio;
    /**
     * These can be null or empty; getPlace turns null into "" before joining them.
     */
    private String placeCountry, placeCity, placeState;

    private TextView description;
    private TextView city;

    /** FUNCTIONS **/

    public ProfileFragmentDescription() {
    }

    // Kept in the arguments, which onCreate reads back also after a re-creation through the empty
    // constructor.
    public ProfileFragmentDescription(String descriptionBio, String placeCity, String placeState, String placeCountry){
        this.descriptionBio = descriptionBio;
        this.placeCity = placeCity;
        this.placeState = placeState;
        this.placeCountry = placeCountry;
        Bundle args = new Bundle();
        args.putString("descriptionBio", descriptionBio);
        args.putString("placeCity", placeCity);
        args.putString("placeState", placeState);
        args.putString("placeCountry", placeCountry);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments at all, the fields stay null; getPlace still copes with that.
        if (getArguments() != null) {
            descriptionBio = getArguments().getString("descriptionBio");
            placeCity = getArguments().getString("placeCity");
            placeState = getArguments().getString("placeState");
            placeCountry = getArguments().getString("placeCountry");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_fragment_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        description = (TextView) getView().findViewById(R.id.profileDescription);
        city = (TextView) getView().findViewById(R.id.profileCity);

        description.setText(descriptionBio);
        city.setText(placeCity);

        // Replaces the raw city with the joined place, e.g. city "A" and country "C" with no state
        // give "A, C".
        city.setText(getPlace(placeCity, placeState, placeCountry));
    }

    /**
     * Joins the non-empty parts in city, state, country order, separated by ", ". All three give
     * "A, B, C", any two give a pair such as "B, C", and city alone gives "A".
     */
    private String getPlace(String placeCity, String placeState, String placeCountry) {
        // we take the strings
        if (placeCity == null) placeCity = "";
        if (placeState == null) placeState = "";
        if (placeCountry == null) placeCountry = "";

        //format them
        if (!placeCity.equals("") && !placeState.equals("") && !placeCountry.equals("")) {
            //format: city, state, country
            return placeCity + ", " + placeState + ", " + placeCountry;
        } else if (!placeCity.equals("") && !placeState.equals("") && placeCountry.equals("")) {
            //format : city, state
            return placeCity + ", " + placeState;
        } else if (!placeCity.equals("") && placeState.equals("") && !placeCountry.equals("")) {
            //format : city, country
            return placeCity + ", " + placeCountry;
        } else if (placeCity.equals("") && !placeState.equals("") && !placeCountry.equals("")) {
            //format : state, country
            return placeState + ", " + placeCountry;
        } else if (placeCity.equals("") || !placeState.equals("") || !placeCountry.equals("")) {
            //format : state
            //format : country
            if (placeCity.equals("") && !placeState.equals("") && placeCountry.equals("")) {
                // With the city empty and only one other part set, that part is returned alone.
                return placeState;
            } else if (placeCity.equals("") && placeState.equals("") && !placeCountry.equals("")) {
                return placeCountry;
            }
        } else {
            //format : city
            return placeCity;
        }
        // Reached only when all three parts are empty.
        return null;
    }
}
