/*
 * Stand-in for ActionBar-PullToRefresh's actionbarcompat PullToRefreshLayout (not served by any
 * registry): the same layout, made in code for AppCompat screens.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;

public class PullToRefreshLayout extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout {
	public PullToRefreshLayout(Context context) {
		super(context, null);
	}
}
