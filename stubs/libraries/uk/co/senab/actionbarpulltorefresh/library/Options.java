/*
 * Stand-in for ActionBar-PullToRefresh's Options (not served by any registry): how far (a share of
 * the layout's height) the user must pull to start a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {
	float scrollDistance = 0.5f;

	public static Builder create() {
		return new Builder();
	}

	public static class Builder {
		private final Options options = new Options();

		public Builder scrollDistance(float scrollDistance) {
			options.scrollDistance = scrollDistance;
			return this;
		}

		public Options build() {
			return options;
		}
	}
}
