/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh (not served by any registry): the
 * setup of a PullToRefreshLayout (its listener, options, whether its children may be pulled, and
 * optionally putting it around the current contents of a ViewGroup).
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener listener;
		private Options options = new Options();
		private boolean pullable;
		private ViewGroup insertInto;

		public SetupWizard allChildrenArePullable() {
			pullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public SetupWizard options(Options options) {
			this.options = options;
			return this;
		}

		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			insertInto = viewGroup;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			if (insertInto != null) {
				while (insertInto.getChildCount() > 0) {
					View child = insertInto.getChildAt(0);
					insertInto.removeViewAt(0);
					layout.addView(child, child.getLayoutParams());
				}
				insertInto.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			layout.setup(listener, options, pullable);
		}
	}
}
