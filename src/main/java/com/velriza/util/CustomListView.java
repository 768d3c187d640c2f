package com.velriza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the feed and profile screens (activity_home's @android:id/list).
 */
public class CustomListView extends ListView {

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
