/*
 * Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer (not served by any registry): the
 * header at the top of a PullToRefreshLayout, a text (R.id.ptr_text) shown while pulling and a
 * progress bar that fills with the pull and runs while refreshing.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velriza.R;

public class DefaultHeaderTransformer {
	private final LinearLayout headerView;
	private final TextView text;
	private final ProgressBar progressBar;

	DefaultHeaderTransformer(Context context) {
		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		headerView.setVisibility(View.GONE);
		text = new TextView(context);
		text.setId(R.id.ptr_text);
		text.setText(R.string.ptr_pull);
		text.setGravity(Gravity.CENTER);
		headerView.addView(text, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		headerView.addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setProgressBarColor(int color) {
		progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public void setProgressBarHeight(int height) {
		progressBar.getLayoutParams().height = height;
		progressBar.requestLayout();
	}

	/** Shows how far the user has pulled (0..1). */
	void onPulled(float fraction) {
		headerView.setVisibility(View.VISIBLE);
		text.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(false);
		progressBar.setProgress((int) (fraction * progressBar.getMax()));
	}

	void setRefreshing(boolean refreshing) {
		headerView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		text.setVisibility(View.GONE);
		progressBar.setIndeterminate(refreshing);
	}
}
