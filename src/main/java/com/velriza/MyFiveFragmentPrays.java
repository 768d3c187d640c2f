/*
 * Shows a day's set of five prays as swipeable pages with avatar tabs, lets the user pray, repray,
 * poke, translate, hide, report or share each one, and counts down to the next midnight. The list
 * reaches the pager either from a constructor or from GetMy5. GetMy5 first fills the pager from
 * the local "my_five" cache in onPreExecute, then fetches the server list in the background,
 * stores it, and swaps it in on the main thread. A pray tap changes the shared arrayPray in place,
 * writes a checklist row and posts to the server; checkAndShowPopupFinish then recounts and, when
 * all five are done, grows the adapter to six pages to reveal the finish page. The list is written
 * back to the cache by dismissDialog, which runs from onDismiss and, on the home screen, from
 * onPause.
 */
package com.velriza;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.ChecklistDBDataSource;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.ToDoDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Check;
import com.velriza.obj.Pray;
import com.velriza.obj.ToDo;
import com.velriza.obj.User;
import com.velriza.util.ExplorerDialogActivity;
import com.velriza.util.ImageLoader;
import com.velriza.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MyFiveFragmentPrays extends DialogFragment {

	/**
	 * Replaced by a new instance whenever GetMy5 installs a cached list or a first fresh list;
	 * checkAndShowPopupFinish and GetMy5 call setCount on it to add or drop the finish page.
	 */
	private My5PagerAdapter adapter;
	private ImageLoader imageLoader;
	private NoShowPray noShowPray;
	private ReportPray reportPray;
	/**
	 * Kept so onDestroy can cancel the pray and repray posts; each tap overwrites the reference,
	 * so only the latest task of each kind can be cancelled there.
	 */
	private ConnectionToServer connToPray;
	private ConnectionToServer connToRepray;
	private TranslatePray translatePray;
	private ProgressBar progressBar;
	private Handler mHandler;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private TextView textCountdown;
	private TextView textCountdownTitle;
	private TextView textCountdownBig;
	private AppCompatButton buttonPray;
	/**
	 * These view fields are rebound by setView for every page it builds, so at any moment they
	 * hold the views of whichever page was instantiated last.
	 */
	private ImageView avatar, avatarBackground, chevron;
	private TextView content, repray, name, datestamp, city, buttonTranslate,
			praysCount, textPoke, textRepray;
	private LinearLayout linearExpand, linearRepray, linearPoke, linearComment,
			layoutCountdown, layoutCountdownBig, close;
	private RelativeLayout layoutCountPrays;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Request code passed with PrayCommentsActivity in startActivityForResult.
	 */
	private final int PRAY_COMMENTS = 200;
	/**
	 * Milliseconds to wait after a pray before the pager moves on.
	 */
	private final int PAGE_CHANGE_DELAY = 300;
	/**
	 * Page count once all five are prayed: five pray pages plus the finish page at index 5
	 * (My5PagerAdapter.finalPosition).
	 */
	private final int COUNT_CHECK_MY5 = 6;
	/**
	 * Shared list behind the pages, tabs and progress; pray taps and page scrolls change its items
	 * in place, and dismissDialog writes it to the cache.
	 */
	private ArrayList<Pray> arrayPray;
	private boolean mDialog;
	private boolean mHome;

	private PrayDBDataSource prayDBDataSource;
	private UserDBDataSource userDBDataSource;
	private CommentDBDataSource commentDBDataSource;
	private ChecklistDBDataSource checklistDBDataSource;
	private ToDoDBDataSource toDoDBDataSource;
	/**
	 * True only when the home constructor received null; in that case progress is also pushed to
	 * the host activity, which is cast to Tabs.
	 */
	private boolean fromFeed = false;
	private boolean mIsVisibleToUser;
	/**
	 * Last percentage computed by checkAndShowPopupFinish, replayed to the host progress bar each
	 * time the fragment becomes visible.
	 */
	private double mProgress;
	private CountDownTimer timer;

	/**
	 * Maps a page position to its pulsing pray-button animator, so the pray click for that page
	 * can stop it.
	 */
	private HashMap<Integer, ObjectAnimator> objectAnimatorArray = new HashMap<Integer, ObjectAnimator>();

	/**
	 * Leaves both mode flags false and arrayPray null, so onViewCreated starts a GetMy5 fetch.
	 */
	public MyFiveFragmentPrays() {
	}

	/**
	 * Home mode: enables the options menu and pull-to-refresh. A null list marks the fragment as
	 * shown inside the feed and makes onViewCreated fetch the five.
	 */
	public MyFiveFragmentPrays(ArrayList<Pray> arrayPray) {
		this.arrayPray = arrayPray;
		this.mHome = true;
		if (arrayPray == null) {
			this.fromFeed = true;
		}
	}

	/**
	 * Dialog mode when isDialog is true: shows the header with a close button and reports the list
	 * back through ReadMy5DialogListener on dismissal.
	 */
	public MyFiveFragmentPrays(ArrayList<Pray> arrayPray, boolean isDialog) {
		this.arrayPray = arrayPray;
		this.mDialog = isDialog;
	}

	/**
	 * Implemented by a host activity of the dialog mode; dismissDialog casts getActivity() to it
	 * after the list has been cached.
	 */
	public interface ReadMy5DialogListener {
		void onFinishReadMy5Dialog(ArrayList<Pray> arrayPray);
	}

	/**
	 * Replaces the reference only; the pager shows the new list after notifyAdapter or after a new
	 * adapter is set.
	 */
	public void setArrayMy5(ArrayList<Pray> arrayPrays) {
		this.arrayPray = arrayPrays;
	}

	/**
	 * The adapter's notifyDataSetChanged rebuilds its tab views through initiateImages and,
	 * because getItemPosition returns POSITION_NONE, every page; the strip is then told to redraw
	 * its tabs.
	 */
	public void notifyAdapter() {
		if (this.adapter != null)
			this.adapter.notifyDataSetChanged();
		if (this.tabs != null)
			this.tabs.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mHome)
			setHasOptionsMenu(true);
		// Dialog mode gets the custom dialog style, every other mode the app's base theme, which
		// lets the fragment fill the screen when shown as a dialog.
		if (mDialog)
			setStyle(DialogFragment.STYLE_NORMAL, R.style.Custom_Dialog);
		else
			setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppBaseTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getDialog() is non-null only when the fragment is shown as a dialog; requestFeature must
		// run before the content is added, which is why it happens here rather than later.
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog()
					.getWindow()
					.setBackgroundDrawableResource(android.R.color.transparent);
			if (mDialog) {
				// With a dim amount of zero, FLAG_DIM_BEHIND leaves the content behind the dialog
				// at full brightness.
				getDialog().getWindow().getAttributes().dimAmount = 0f;
				getDialog().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				getDialog().getWindow().getAttributes().windowAnimations = R.style.Custom_Dialog;
			}
		}

		if (getActivity() != null)
			this.imageLoader = new ImageLoader(getActivity()
					.getApplicationContext());

		View view = inflater.inflate(R.layout.fragment_my_five, container,
				false);

		if (!mDialog)
			view.findViewById(R.id.my5header).setVisibility(View.GONE);
		else {
			this.close = (LinearLayout) view.findViewById(R.id.profileCancelMy5);
			this.close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		// Created on the main thread during view creation; the pray click posts its delayed page
		// change through it.
		this.mHandler = new Handler();
		this.tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		this.pager = (ViewPager) view.findViewById(R.id.pager);
		this.tabs.setIndicatorColor(getResources().getColor(
				R.color.actionbar_background));
		this.textCountdown = (TextView) view.findViewById(R.id.textCountdown);
		this.textCountdownTitle = (TextView) view
				.findViewById(R.id.textCountdownTitle);
		this.layoutCountdown = (LinearLayout) view
				.findViewById(R.id.layoutCountdown);
		this.layoutCountdownBig = (LinearLayout) view
				.findViewById(R.id.layoutCountdownBig);
		this.textCountdownBig = (TextView) view
				.findViewById(R.id.textCountdownBig);

		// Pull-to-refresh exists only in home mode; a pull runs GetMy5(false), so the server is
		// asked without force_refresh.
		if (mHome) {
			mPullToRefreshLayout = (PullToRefreshLayout) view
					.findViewById(R.id.ptr_layout);
			ActionBarPullToRefresh.from(getActivity())
					.allChildrenArePullable()
					.listener(new OnRefreshListener() {
						@Override
						public void onRefreshStarted(View view) {
							Connection.executeAsyncTask(new GetMy5(false));
						}
					})
					.setup(mPullToRefreshLayout);
		}

		this.progressBar = (ProgressBar) view
				.findViewById(R.id.progressBarMy5);
		// Hidden until GetMy5 shows it while loading.
		progressBar.setVisibility(View.GONE);

		// With a supplied list the pager is built at once; otherwise it stays without an adapter
		// until GetMy5 provides one. setPagerAdapter runs after tabs.setViewPager because
		// setOnPageChangeListener keeps a single listener, so the last one installed is the one
		// the pager calls.
		if (this.arrayPray != null) {
			this.adapter = new My5PagerAdapter();
			this.pager.setAdapter(this.adapter);
			this.tabs.setViewPager(this.pager);
			setPagerAdapter();
			setTodoGraph(this.arrayPray);
		}
		return view;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// Without a list, GetMy5 sets the timer and the progress itself; with one, they are set
		// here. Passing false keeps the "Finished My5" event from being logged on a plain load.
		if (this.arrayPray == null) {
			Connection.executeAsyncTask(new GetMy5(false));
		} else {
			setTimer();
			checkAndShowPopupFinish(arrayPray, false);
		}
		super.onViewCreated(v, savedInstanceState);
	}

	/**
	 * Caches arrayPray under "my_five" and, in dialog mode, hands it to the host. Nothing happens
	 * for a null or empty list or a detached fragment. The data sources are created lazily and
	 * shared with GetMy5; the finally block closes all three even when opening or saving throws.
	 */
	public void dismissDialog() {
		if (this.arrayPray != null && !this.arrayPray.isEmpty()
				&& getActivity() != null) {

			if (this.prayDBDataSource == null)
				this.prayDBDataSource = new PrayDBDataSource(getActivity()
						.getApplicationContext());

			if (this.userDBDataSource == null)
				this.userDBDataSource = new UserDBDataSource(getActivity()
						.getApplicationContext());

			if (this.commentDBDataSource == null)
				this.commentDBDataSource = new CommentDBDataSource(
						getActivity().getApplicationContext());

			try {
				this.userDBDataSource.open();
				this.prayDBDataSource.open();
				this.commentDBDataSource.open();

				this.prayDBDataSource.savePrays(arrayPray,
						this.userDBDataSource, this.commentDBDataSource,
						"my_five");

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.userDBDataSource.close();
				this.commentDBDataSource.close();
				this.prayDBDataSource.close();
			}

			if (mDialog) {
				try {

					// A host that does not implement the listener throws ClassCastException, which
					// is caught and printed below.
					ReadMy5DialogListener activity = (ReadMy5DialogListener) getActivity();
					if (activity != null)
						activity.onFinishReadMy5Dialog(arrayPray);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		mIsVisibleToUser = isVisibleToUser;
		if (isVisibleToUser) {
			SharedPreferences prefs = null;
			try {
				if (fromFeed) {
					((Tabs) getActivity()).setProgressBarVisibilityPray(true);
					((Tabs) getActivity()).setProgressBarAnimation((int)mProgress);
				}
				prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Amplitude.logEvent("My Five Screen");

			// prefs stays null when getActivity() failed above; "showMy5Dialog" defaults to true,
			// so a fresh install sees the popup.
			if (prefs != null && prefs.getBoolean("showMy5Dialog", true)) {
				prefs.edit().putBoolean("showMy5Dialog", false).commit();
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						ExplorerDialogActivity
								.createPopupStartMy5(getActivity());
					}
				};
				handler.postDelayed(runnable, 1000);
			}
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Persists the list before the superclass tears the dialog down.
		dismissDialog();
		super.onDismiss(dialog);
	}

	/**
	 * Installs the pager listener that forwards each event to the strip's custom callbacks.
	 * Scrolling over a page hides the red ball on its tab and marks its pray as my_five_checked,
	 * so createImageView leaves that ball hidden when tabs are rebuilt. The strip's first child is
	 * taken as the row of tab views.
	 */
	private void setPagerAdapter() {
		this.pager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						tabs.customPageSelected(position);
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
						tabs.customPageScrolled(position, positionOffset,
								positionOffsetPixels);
						View view = tabs.getChildAt(0);
						LinearLayout linearLayout = null;
						if (view != null)
							linearLayout = (LinearLayout) view;
						if (linearLayout != null
								&& linearLayout.getChildAt(position) != null) {
							ImageView redBallImageView = (ImageView) linearLayout
									.getChildAt(position).findViewById(
											R.id.redBall);
							if (redBallImageView != null)
								redBallImageView.setVisibility(View.INVISIBLE);
							// The bounds check skips index 5, the finish page, which has no pray
							// behind it.
							if (arrayPray != null
									&& !arrayPray.isEmpty()
									&& position < arrayPray.size()
									&& arrayPray.get(position) != null)
								arrayPray.get(position).setMy_five_checked(true);
						}
						// the last page is the "finished" page with the big countdown
						if (position == My5PagerAdapter.finalPosition) {
							layoutCountdown.setVisibility(View.INVISIBLE);
							layoutCountdownBig.setVisibility(View.VISIBLE);
						} else {
							layoutCountdown.setVisibility(View.VISIBLE);
							layoutCountdownBig.setVisibility(View.INVISIBLE);

						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						tabs.customPageScrollStateChanged(state);
					}
				});
	}

	private void setTodoGraph(ArrayList<Pray> arrayPray) {
		try {
			if (this.toDoDBDataSource == null)
				this.toDoDBDataSource = new ToDoDBDataSource(getActivity()
						.getApplicationContext());
			this.toDoDBDataSource.open();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			User user = new User();
			user.setId(prefs.getLong("Id", 0L));
			// Recorded once: the stored time stays as it is once it is non-zero.
			if (prefs.getLong("firstTimeMY5Graph", 0L) == 0L)
				prefs.edit()
						.putLong("firstTimeMY5Graph", System.currentTimeMillis())
						.commit();

			for (int i = 0; i < arrayPray.size(); i++) {
				Pray p = arrayPray.get(i);
				this.toDoDBDataSource.deleteToDoGraph(p.getId());
				ToDo todo = new ToDo();
				// Ids are the current time plus the loop index, so rows made within the same
				// millisecond still differ; a time of 1000 gives ids 1000 to 1004.
				todo.setId(System.currentTimeMillis() + i);
				todo.setContent_id(p.getId());
				todo.setName(p.getContent());
				todo.setStart_date(Utils.getDateTodayFormatted(System
						.currentTimeMillis()));
				todo.setType(55);
				todo.setAuthor(user);

				this.toDoDBDataSource.saveToDo(todo);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.toDoDBDataSource.close();
		}
	}

	/**
	 * Pulses the view's background between light gray and red over 3000 ms, reversing forever.
	 * ArgbEvaluator blends each colour channel rather than the packed int. Only on Honeycomb and
	 * later is an animator created and stored, matching the same check in the pray click.
	 */
	private void setColorAnimation(int position, View myAvatar) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator colorAnim = ObjectAnimator.ofInt(myAvatar,
					"backgroundColor", 0xFFEEEEEE, 0xFFFF4444);
			colorAnim.setDuration(3000);
			colorAnim.setEvaluator(new ArgbEvaluator());
			colorAnim.setRepeatCount(ValueAnimator.INFINITE);
			colorAnim.setRepeatMode(ValueAnimator.REVERSE);
			colorAnim.start();

			objectAnimatorArray.put(position, colorAnim);
		}

	}

	/**
	 * Binds one pray page: fills text and avatar, sets the pray button state, and attaches
	 * listeners for profile, prayers list, pray, comment, menu, poke, repray and translate.
	 * Listeners read the final pray and position captured here, so they act on this page even
	 * after the fields are rebound for another page.
	 */
	private void setView(final View myView, final Pray pray,
			final int position) {
		if (pray != null) {
			if (this.imageLoader == null && getActivity() != null)
				this.imageLoader = new ImageLoader(getActivity()
						.getApplicationContext());
			this.content = (TextView) myView.findViewById(R.id.Pray);
			this.name = (TextView) myView.findViewById(R.id.textName);
			this.datestamp = (TextView) myView.findViewById(R.id.txtDatestamp);
			this.city = (TextView) myView.findViewById(R.id.textCity);
			this.avatar = (ImageView) myView.findViewById(R.id.imageAvatar);
			this.avatarBackground = (ImageView) myView
					.findViewById(R.id.imageAvatarBackground);
			this.repray = (TextView) myView.findViewById(R.id.textRepray);
			this.buttonPray = (AppCompatButton) myView
					.findViewById(R.id.btnPrayRepray);
			this.praysCount = (TextView) myView.findViewById(R.id.txtCountPrays);
			this.layoutCountPrays = (RelativeLayout) myView
					.findViewById(R.id.layoutCountPrays);
			this.linearExpand = (LinearLayout) myView
					.findViewById(R.id.linearPrayExpand);
			this.linearRepray = (LinearLayout) myView
					.findViewById(R.id.layoutPraysRepray);
			this.linearPoke = (LinearLayout) myView
					.findViewById(R.id.layoutPraysPoke);
			this.textPoke = (TextView) myView.findViewById(R.id.textViewPoke);
			this.textRepray = (TextView) myView.findViewById(R.id.buttonRepray);
			this.chevron = (ImageView) myView.findViewById(R.id.chevron);
			this.linearComment = (LinearLayout) myView
					.findViewById(R.id.layoutPraysComment);
			this.buttonTranslate = (TextView) myView
					.findViewById(R.id.buttonTranslate);
			this.buttonTranslate.setVisibility(View.GONE);
			// The translate button appears when the pray's language differs from the first two
			// characters of the default locale; with locale "en_US" and language "pt" it shows. A
			// null language keeps it hidden.
			if (pray.getLanguage() != null
					&& !pray.getLanguage().equals(
							Locale.getDefault().toString().substring(0, 2)))
				this.buttonTranslate.setVisibility(View.VISIBLE);

			// The expanded action row starts visible, is hidden below while the pray can still be
			// prayed, and is shown again after praying.
			this.linearExpand.setVisibility(View.VISIBLE);

			this.content.setText(pray.getContent());
			this.name.setText(pray.getUser().getName());

			this.city.setText(Utils.getPlace(pray.getUser().getCity(), pray
					.getUser().getState(), pray.getUser().getCountry()));
			this.imageLoader.DisplayImage(pray.getUser().getAvatar(),
					this.avatar);

			if (pray.getIs_repray() && pray.getReprayUser() != null) {
				this.repray.setVisibility(View.VISIBLE);
				this.repray.setText(getString(R.string.reprayFor) + " "
						+ pray.getReprayUser().getName());
			} else
				this.repray.setVisibility(View.GONE);

			this.praysCount.setText(Integer.toString(pray.getPrays_count()));
			// A prayable pray gets an enabled black button with the pulsing animation; an already
			// prayed one gets a disabled gray button.
			if (pray.isCan_pray()) {
				this.buttonPray.setEnabled(true);
				this.linearExpand.setVisibility(View.GONE);
				this.buttonPray.setTextColor(getResources().getColor(
						R.color.black));
				setColorAnimation(position, this.buttonPray);
			} else {
				this.buttonPray.setEnabled(false);
				this.buttonPray.setTextColor(getResources().getColor(
						R.color.gray_text));
			}
			try {
				this.datestamp.setText(Utils.getDatestamp(
						getActivity().getApplicationContext(),
						pray.getDatestamp()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.layoutCountPrays.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(getActivity(),
								ListFollowersFollowingActivity.class);
						intent.putExtra("type", "following_prays");
						intent.putExtra("prayId", pray.getId());
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			this.name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pray != null && pray.getUser() != null) {
						try {
							Intent intent = new Intent(getActivity(),
									ProfileFollowerActivity.class);
							intent.putExtra("user", pray.getUser());
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			this.avatarBackground.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pray != null && pray.getUser() != null) {
						try {
							Intent intent = new Intent(getActivity(),
									ProfileFollowerActivity.class);
							intent.putExtra("user", pray.getUser());
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			// Final locals pin this page's views for the click listeners, since the fields are
			// overwritten when the next page is bound.
			final AppCompatButton buttonPrayFinal = this.buttonPray;
			final LinearLayout linearExpandFinal = this.linearExpand;
			final TextView praysCountFinal = this.praysCount;
			final TextView buttonTranslateFinal = this.buttonTranslate;
			final TextView textViewContentFinal = this.content;
			this.buttonPray.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The isCan_pray check makes a second tap do nothing, because the first tap
					// sets it to false. The stored animator is ended and cancelled so the button
					// stops pulsing.
					if (buttonPrayFinal != null && pray.isCan_pray()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							objectAnimatorArray.get(position).end();
							objectAnimatorArray.get(position).cancel();
						}
						linearExpandFinal.setVisibility(View.VISIBLE);
						buttonPrayFinal.setEnabled(false);
						buttonPrayFinal.setTextColor(getResources().getColor(
								R.color.gray_text));
						// Changing the shared pray in place is what checkAndShowPopupFinish counts
						// and what dismissDialog later caches.
						pray.setCan_pray(false);

						try {
							// The count shown is raised locally by one, without waiting for the
							// server.
							int count = pray.getPrays_count();
							count++;
							pray.setPrays_count(count);
							praysCountFinal.setText(Integer.toString(count));
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A local checklist row for today, built like the rows GetMy5 adds for
						// prays made elsewhere.
						Check check = new Check();
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getActivity()
										.getApplicationContext());
						check.setAuthor_id(prefs.getLong("Id", 0L));
						check.setTodo_id(pray.getId());
						check.setDatestamp(Utils
								.getDateTodayFormatted(System
										.currentTimeMillis()));
						check.setType(55L);

						if (checklistDBDataSource == null)
							checklistDBDataSource = new ChecklistDBDataSource(
									getActivity().getApplicationContext());
						try {
							checklistDBDataSource.open();
							checklistDBDataSource.saveChecklist(check);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							checklistDBDataSource.close();
						}

						// POSTs the token and pray id; the task's result is not used.
						connToPray = new ConnectionToServer();
						Connection.executeAsyncTask(connToPray,
								"https://api.prayers.example/pray/pray",
								Long.toString(pray.getId()));
						// Counts after this tap, since setCan_pray(false) already ran. When it
						// reaches 5, the call has also grown the adapter to six pages.
						final int numPrays = checkAndShowPopupFinish(arrayPray,
								true);

						// all five prayed: jump to the finish page, otherwise to the next pray
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									// With four already prayed, this tap makes five and the pager
									// jumps to the finish page; with two, it moves one page ahead.
									if (numPrays == 5) {
										pager.setCurrentItem(My5PagerAdapter.finalPosition, true);
									} else {
										pager.setCurrentItem(
												pager.getCurrentItem() + 1,
												true);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, PAGE_CHANGE_DELAY);
						// The pray id is sent under the "Search" key; a failed put is ignored and
						// the event is still logged.
						JSONObject properties = new JSONObject();
						try {
							properties.put("Search",
									Long.toString(pray.getId()));
						} catch (Exception e) {
						}
						Amplitude.logEvent("Prays", properties);
					}

				}
			});

			this.linearComment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent myIntent = new Intent(getActivity(),
								PrayCommentsActivity.class);
						myIntent.putExtra("pray", pray);
						startActivityForResult(myIntent, PRAY_COMMENTS);
						Amplitude.logEvent("Tap on comment Pray");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			this.chevron.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The array order matches the switch below: 0 share, 1 hide, 2 report.
					final String[] choiceTypes = new String[] {
							getString(R.string.sharePray),
							getString(R.string.no_show),
							getString(R.string.reportPray) };
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setItems(choiceTypes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											try {

												String shareSheet = getString(R.string.sharePrayIntent)
														+ pray.getUser()
																.getName();
												// textTo[0] is the subject and textTo[1] the body;
												// newlines become <br> so Html.fromHtml keeps the
												// line breaks.
												String[] textTo = Utils
														.getTextToSharePray(pray
																.getUser()
																.getName(), pray
																.getContent(),
																pray.getId(),
																getActivity());

												Intent shareIntent = new Intent(
														Intent.ACTION_SEND);
												shareIntent.setType("text/plain");
												shareIntent.putExtra(
														Intent.EXTRA_SUBJECT,
														textTo[0]);

												shareIntent
														.putExtra(
																Intent.EXTRA_TEXT,
																Html.fromHtml(textTo[1]
																		.replaceAll(
																				"\n",
																				"<br>")));

												startActivity(Intent
														.createChooser(
																shareIntent,
																shareSheet));
												Amplitude
														.logEvent("Share pray email, social networks");
											} catch (Exception e) {
												e.printStackTrace();
											}
											break;
										case 1:
											// Shows a confirmation dialog; the hide request is
											// posted only on accept.
											noShowPray(pray);
											Amplitude.logEvent("No show pray");

											break;
										case 2:
											// The report is posted straight away, without
											// confirmation.
											reportPray = new ReportPray();
											Connection.executeAsyncTask(reportPray,
													String.valueOf(pray.getId()));
											Amplitude.logEvent("Reports pray");
											break;
										}
										dialog.cancel();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Solved prays hide the poke row; an already poked pray shows it gray and not
			// clickable.
			if (pray.is_solved()) {
				this.linearPoke.setVisibility(View.GONE);
			} else {
				this.linearPoke.setVisibility(View.VISIBLE);
				if (pray.is_poked()) {
					this.textPoke.setTextColor(getResources().getColor(
							R.color.gray_text));
					this.linearPoke.setClickable(false);
				} else {
					this.textPoke.setTextColor(getResources().getColor(
							R.color.pray_text));
					this.linearPoke.setClickable(true);
					this.linearPoke.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Only the first word of the user's name is passed to SendPoke.
								Connection.executeAsyncTask(new Utils.SendPoke(
										getActivity(), pray.getUser().getName()
												.split(" ")[0], String
												.valueOf(pray.getId())));
								textPoke.setTextColor(getResources().getColor(
										R.color.gray_text));
								linearPoke.setClickable(false);
								pray.setIs_poked(true);
								Amplitude.logEvent("Poke");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					});
				}
			}

			// Repray is offered only after praying (can_pray false) and while can_repray holds; a
			// click clears can_repray, so a rebuilt page shows it disabled.
			if (!pray.isCan_pray() && pray.isCan_repray()) {
				this.linearRepray.setClickable(true);
				this.textRepray.setTextColor(getResources().getColor(
						R.color.pray_text));

				this.linearRepray.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							pray.setCan_repray(false);
							Amplitude.logEvent("Reprays");
							connToRepray = new ConnectionToServer();
							Connection.executeAsyncTask(connToRepray,
									"https://api.prayers.example/pray/repray",
									Long.toString(pray.getId()));
							Toast.makeText(getActivity(),
									R.string.notificationTypeRepray,
									Toast.LENGTH_SHORT).show();
							linearRepray.setClickable(false);
							textRepray.setTextColor(getResources().getColor(
									R.color.gray_text));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			} else {
				this.linearRepray.setClickable(false);
				this.textRepray.setTextColor(getResources().getColor(
						R.color.gray_text));
			}

			// Translates in the background and replaces this page's text when a translation comes
			// back.
			this.buttonTranslate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					translatePray = new TranslatePray(pray,
							textViewContentFinal, buttonTranslateFinal);
					Connection.executeAsyncTask(translatePray);
				}
			});

		}
	}

	/**
	 * Five pray pages, plus a finish page at index 5 once pageCount is raised to six. Tab views
	 * are prebuilt into customViews by initiateImages, so the strip gets cached views from
	 * getPageTabCustomView.
	 */
	public class My5PagerAdapter extends PagerAdapter implements
			PagerSlidingTabStrip.TabCustomViewProvider {

		/**
		 * Five until checkAndShowPopupFinish calls setCount with six.
		 */
		private int pageCount = 5;
		private final String[] AVATARS = new String[6];
		private final View[] customViews = new View[AVATARS.length];
		/**
		 * Index of the finish page, equal to the number of pray pages.
		 */
		public final static int finalPosition = 5;

		public My5PagerAdapter() {
			initiateImages();
		}

		/**
		 * Builds one tab view. The finish tab is inflated but set GONE, so it takes no visible
		 * slot. Returns null when inflation or lookup throws.
		 */
		private View createImageView(final int position) {
			try {

				if (position == finalPosition) {
					View view = View.inflate(getActivity()
							.getApplicationContext(), R.layout.view_tab_my_five,
							null);
					view.setVisibility(View.GONE);
					return view;
				}
				View view = View.inflate(getActivity().getApplicationContext(),
						R.layout.view_tab_my_five, null);
				ImageView imageView = (ImageView) view
						.findViewById(R.id.myFiveAvatar);

				if (imageLoader != null)
					imageLoader.DisplayImage(AVATARS[position], imageView);

				ImageView redBallImageView = (ImageView) view
						.findViewById(R.id.redBall);
				// The red ball stays visible until the pray is marked checked by a scroll over its
				// page.
				if (arrayPray.get(position).isMy_five_checked())
					redBallImageView.setVisibility(View.INVISIBLE);
				else
					redBallImageView.setVisibility(View.VISIBLE);

				return view;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * notifyDataSetChanged re-runs initiateImages, so the tab views match the new count.
		 */
		public void setCount(int count) {
			this.pageCount = count;
			notifyDataSetChanged();
		}

		private void initiateImages() {
			// Bounded by getCount, so the finish tab is built only when the count is six.
			for (int i = 0; i < getCount(); i++) {

				// Index 5 is only reached once pageCount is six. A pray slot whose user is missing
				// keeps a null avatar and a null tab view.
				if (i == finalPosition)
					customViews[i] = createImageView(i);
				else if (arrayPray != null && !arrayPray.isEmpty()
						&& arrayPray.get(i) != null
						&& arrayPray.get(i).getUser() != null) {

					AVATARS[i] = arrayPray.get(i).getUser().getAvatar();
					customViews[i] = createImageView(i);
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// Tab views are rebuilt before super so the strip picks up the new ones when it
			// redraws.
			initiateImages();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public View getPageTabCustomView(final int position) {
			return customViews[position];
		}

		@Override
		public Object instantiateItem(final ViewGroup container,
				final int position) {

			// The finish page holds a continue button that opens PrayCenterGraphActivity.
			if (position == finalPosition) {
				View v = LayoutInflater.from(getActivity()).inflate(
						R.layout.alert_dialog_finish_my5, container, false);

				Button buttonContinue = (Button) v
						.findViewById(R.id.buttonContinueGraph);
				buttonContinue.setVisibility(View.VISIBLE);
				buttonContinue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(getActivity(),
									PrayCenterGraphActivity.class);
							startActivity(intent);
							Amplitude.logEvent("Click on view impact");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				container.addView(v, 0);

				return v;

			} else if (getActivity() != null && arrayPray != null
					&& !arrayPray.isEmpty() && arrayPray.get(position) != null
					&& arrayPray.get(position).getUser() != null) {

				View v = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_my_five, container, false);

				setView(v, arrayPray.get(position), position);
				container.addView(v, 0);
				return v;
			}
			// Returns null when the fragment is detached or the slot has no pray or user.
			return null;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position,
				final Object view) {
			container.removeView((View) view);

		}

		@Override
		public boolean isViewFromObject(final View view, final Object o) {
			return view == (View) o;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and re-instantiate every page on
			// notifyDataSetChanged, so a list swapped in place shows its new prays.
			return POSITION_NONE;
		}
	}

	/**
	 * Counts down to the next local midnight. At 22:15:30 the first tick shows about "01:44:30".
	 * When it finishes, it fetches with force_refresh true and switches the title to the end text.
	 */
	private void setTimer() {
		this.textCountdown.setTextColor(getResources().getColor(
				R.color.actionbar_background));
		this.textCountdownTitle
				.setText(getString(R.string.countdown_my_five_title_start));

		// counts down to the next midnight, when a new set of five is fetched
		Calendar cal = Calendar.getInstance();
		// One day is added, then hours, minutes and seconds are zeroed; milliseconds are kept, so
		// the target can lie up to 999 ms past midnight.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		long futureTimeForTimer = (cal.getTimeInMillis() - System
				.currentTimeMillis());
		// each fetch sets the timer again, so the one counting already is stopped first
		if (timer != null)
			timer.cancel();
		timer = new CountDownTimer(futureTimeForTimer, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Each unit is taken from the remaining milliseconds with a modulus: 6270000 ms
				// gives 1 hour, 44 minutes, 30 seconds.
				int seconds = (int) (millisUntilFinished / 1000) % 60;
				int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
				int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
				String time = String.format("%02d:%02d:%02d", hours, minutes,
						seconds);
				try {
					// isAdded() guards against ticks that arrive after the fragment is detached
					// but before onDestroy cancels the timer.
					if (isAdded()) {
						textCountdown.setText(time);
						textCountdownBig.setText(time);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFinish() {
				Connection.executeAsyncTask(new GetMy5(true));
				try {
					if (isAdded()) {
						textCountdown.setTextColor(getResources().getColor(
								R.color.black));
						textCountdownTitle
								.setText(getString(R.string.countdown_my_five_title_end));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Asks for confirmation using the first word of the user's name; accept posts NoShowPray with
	 * the pray id, and cancel just closes the dialog.
	 */
	private void noShowPray(final Pray pray) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(getString(R.string.no_show_popup, pray.getUser()
					.getName().split(" ")[0]));

			builder.setPositiveButton(getString(R.string.accept),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							noShowPray = new NoShowPray();
							Connection.executeAsyncTask(noShowPray,
									String.valueOf(pray.getId()));
							Amplitude.logEvent("No show pray");
							try {
								dialog.cancel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.cancel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// updates the progress and returns how many prays of the five are done
	private int checkAndShowPopupFinish(ArrayList<Pray> arrayForCheck,
			boolean showTracker) {
		// Counts prays whose can_pray is false. The percentage works out to count times 20; with
		// three prayed it is 100 - ((5 - 3) / 5) * 100 = 60, and doubles keep the division from
		// truncating. With zero prayed, or a null list or detached fragment, the result stays 0.
		int prayedCount = 0;
		if (arrayForCheck != null && getActivity() != null) {
			double count = 0;
			for (Pray pray : arrayForCheck) {
				if (!pray.isCan_pray())
					count++;
			}

			double percent = 0;
			if (count != 0)
				percent = 100 - (((5 - count) / 5) * 100);

			// Stored so setUserVisibleHint can replay it when the page becomes visible again.
			mProgress = percent;
			if (fromFeed && mIsVisibleToUser) {
				((Tabs) getActivity()).setProgressBarVisibilityPray(true);
				((Tabs) getActivity()).setProgressBarAnimation((int) percent);
			}

			// Runs whenever all five are prayed, whether or not showTracker is set. It stores
			// today's day of year, switches the title, and grows the adapter to six pages so the
			// finish page appears; showTracker only decides the analytics event.
			if (count == 5) {
				PreferenceManager.getDefaultSharedPreferences(getActivity())
						.edit()
						.putInt("finishedMy5",
								Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
						.commit();

				this.textCountdown.setTextColor(getResources().getColor(
						R.color.black));
				this.textCountdownTitle.setText(getString(
						R.string.countdown_my_five_title_end));
				adapter.setCount(COUNT_CHECK_MY5);
				this.tabs.removeLastTab();
				if (showTracker)
					Amplitude.logEvent("Finished My5");
			}

			// Returned so the pray click can pick the finish page or the next page.
			prayedCount = (int) count;
		}

		return prayedCount;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home, menu);

		LinearLayout myAddPrays = (LinearLayout) MenuItemCompat
				.getActionView(menu.findItem(R.id.action_pray));

		myAddPrays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					Intent in = new Intent(getActivity(), PrayActivity.class);
					in.putExtra("registered", true);
					getActivity().startActivityForResult(in, HomeFragment.PRAY_ACTIVITY);
				}
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		if (this.connToPray != null)
			this.connToPray.cancel(true);
		if (this.reportPray != null)
			this.reportPray.cancel(true);
		if (this.connToRepray != null)
			this.connToRepray.cancel(true);
		if (this.translatePray != null)
			this.translatePray.cancel(true);
		if (this.timer != null)
			this.timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (mHome)
			dismissDialog();

		super.onPause();
	}

	/**
	 * Expects params[0] as the URL and params[1] as the pray id, and posts them with the stored
	 * token. Returns "" on success and null on an exception; callers ignore the result.
	 */
	private class ConnectionToServer extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("token", prefs.getString("Token", null));
				map.put("pray_id", params[1]);
				Connection.postMethod(params[0], map, "POST",
						prefs);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Posts the token to the pray's no-show path, built from the id in arg0[0].
	 */
	private class NoShowPray extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				HashMap<String, String> dataToSend = new HashMap<String, String>();
				dataToSend.put("token", prefs.getString("Token", ""));

				String url = "https://api.prayers.example/pray/" + arg0[0] + "/no-show";
				Connection.postMethod(url, dataToSend, "POST",
						prefs);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Same shape as NoShowPray, but posts to the pray's report path.
	 */
	private class ReportPray extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				HashMap<String, String> dataToSend = new HashMap<String, String>();
				dataToSend.put("token", prefs.getString("Token", ""));

				String url = "https://api.prayers.example/pray/" + arg0[0] + "/report";
				Connection.postMethod(url, dataToSend, "POST",
						prefs);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches a translation of the pray into the device's two-letter language behind a
	 * non-cancelable progress dialog. On success it replaces the pray's content in memory and on
	 * the captured view and hides the button, so a later dismissDialog caches the translated text.
	 */
	private class TranslatePray extends AsyncTask<String, Void, String> {

		private Pray pray;
		private ProgressDialog progressDialog;
		private TextView buttonTranslateFinal;
		private TextView textViewContentFinal;

		public TranslatePray(Pray pray, TextView textViewContentFinal,
				TextView buttonTranslateFinal) {
			this.pray = pray;
			this.textViewContentFinal = textViewContentFinal;
			this.buttonTranslateFinal = buttonTranslateFinal;
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.translating));
				progressDialog.setCancelable(false);
				try {
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://api.prayers.example/pray/" + this.pray.getId() + "/translate"
					+ "?to=" + Locale.getDefault().toString().substring(0, 2);

			try {
				String response = Connection.getURLContent(url, null);
				if (response != null) {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.has("translation")) {
						// Returns the "translation" field; a missing field, null response or parse
						// error yields null, and the text stays unchanged.
						return jsonObject.getString("translation");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String translatedString) {
			try {
				// progressDialog stays null when onPreExecute found no activity; the resulting
				// exception is caught here.
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (translatedString != null && buttonTranslate != null) {
				if (this.pray != null) {
					this.buttonTranslateFinal.setVisibility(View.GONE);
					this.pray.setContent(translatedString);
					this.textViewContentFinal.setText(this.pray.getContent());
				}
			}
			super.onPostExecute(translatedString);
		}
	}

	/**
	 * Loads the five in two stages. onPreExecute shows the cached "my_five" list on the main
	 * thread. doInBackground fetches, stores and records checklist rows. onPostExecute swaps in
	 * the fresh list. forceRefresh is sent to the server as force_refresh.
	 */
	private class GetMy5 extends AsyncTask<String, Void, ArrayList<Pray>> {

		private boolean forceRefresh;

		public GetMy5(boolean forceRefresh) {
			this.forceRefresh = forceRefresh;
		}

		@Override
		protected void onPreExecute() {
			// The spinner and bar are driven only in home mode, where the pull-to-refresh layout
			// exists.
			if (mPullToRefreshLayout != null) {
				mPullToRefreshLayout.setRefreshing(true);
				progressBar.setVisibility(View.VISIBLE);
			}
			try {
				// The data sources are created lazily and shared with dismissDialog and
				// doInBackground.
				if (prayDBDataSource == null)
					prayDBDataSource = new PrayDBDataSource(getActivity()
							.getApplicationContext());
				if (userDBDataSource == null)
					userDBDataSource = new UserDBDataSource(getActivity()
							.getApplicationContext());
				if (commentDBDataSource == null)
					commentDBDataSource = new CommentDBDataSource(getActivity()
							.getApplicationContext());
				if (checklistDBDataSource == null)
					checklistDBDataSource = new ChecklistDBDataSource(
							getActivity().getApplicationContext());

				userDBDataSource.open();
				prayDBDataSource.open();
				commentDBDataSource.open();

				// show the cached five while the fresh ones are loading
				ArrayList<Pray> arrayPray = prayDBDataSource
						.getAllPrays(userDBDataSource, commentDBDataSource,"my_five",null);

				// A non-empty cache replaces arrayPray and gets a new adapter; an empty cache
				// leaves the pager as it was.
				if (arrayPray != null && !arrayPray.isEmpty()) {
					MyFiveFragmentPrays.this.progressBar
							.setVisibility(View.GONE);
					MyFiveFragmentPrays.this.setArrayMy5(arrayPray);
					MyFiveFragmentPrays.this.adapter = new My5PagerAdapter();
					MyFiveFragmentPrays.this.pager
							.setAdapter(MyFiveFragmentPrays.this.adapter);
					MyFiveFragmentPrays.this.tabs
							.setViewPager(MyFiveFragmentPrays.this.pager);
					setPagerAdapter();
				}
				// Restarts the countdown; with a null cache checkAndShowPopupFinish simply returns
				// 0.
				setTimer();
				checkAndShowPopupFinish(arrayPray, false);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				userDBDataSource.close();
				commentDBDataSource.close();
				prayDBDataSource.close();
			}
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Pray> doInBackground(String... params) {
			// Builds the request from the stored token, the force_refresh flag and the device time
			// zone id. The response must be a JSON array of prays; a null or non-array response
			// throws, the outer catch returns null, and onPostExecute then keeps the cached
			// display.
			ArrayList<Pray> arrayPray = null;
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				String url = "https://api.prayers.example/user/myfive"
						+ "?"
						+ "token"
						+ "="
						+ prefs.getString("Token", "")
						+ "&"
						+ "force_refresh"
						+ "="
						+ forceRefresh
						+ "&"
						+ "timezone"
						+ "="
						+ TimeZone.getDefault().getID();

				String response = Connection.getURLContent(url, null);

				Gson gson = new GsonBuilder().create();

				JsonParser parser = new JsonParser();
				JsonArray array = parser.parse(response).getAsJsonArray();
				arrayPray = gson.fromJson(array,
						new TypeToken<List<Pray>>() {
						}.getType());

				// Sorted by timestamp before the first-id comparison below.
				Pray.sortArraListTimestamp(arrayPray);

				try {
					userDBDataSource.open();
					prayDBDataSource.open();
					commentDBDataSource.open();
					checklistDBDataSource.open();

					if (arrayPray != null && !arrayPray.isEmpty()) {
						// a new day's five replaces the stored ones
						if (MyFiveFragmentPrays.this.arrayPray != null
								&& !MyFiveFragmentPrays.this.arrayPray
										.isEmpty()
								&& arrayPray.get(0).getId() != MyFiveFragmentPrays.this.arrayPray
										.get(0).getId()) {
							// By now MyFiveFragmentPrays.this.arrayPray holds the list shown
							// before this fetch, often the cache. If the shown first id is 10 and
							// the fresh first id is 42, the cache is cleared and prayedTodayMy5
							// reset.
							prayDBDataSource.deleteAllPrays("my_five");
							prefs.edit().putBoolean("prayedTodayMy5", false)
									.commit();
						}

						// A fresh pray already marked as prayed gets a checklist row unless
						// isTodoAdded finds one, so prays made elsewhere are recorded once.
						int countPrayed = 0;
						for (int i = 0; i < arrayPray.size(); i++) {
							if (!arrayPray.get(i).isCan_pray()) {
								countPrayed++;
								if (!checklistDBDataSource.isTodoAdded(arrayPray
										.get(i).getId())) {
									Check check = new Check();
									check.setAuthor_id(prefs.getLong("Id", 0L));
									check.setTodo_id(arrayPray.get(i).getId());
									check.setDatestamp(Utils
											.getDateTodayFormatted(System
													.currentTimeMillis()));
									check.setType(55L);
									checklistDBDataSource.saveChecklist(check);

								}
							}
						}
						// All five prayed sets prayedTodayMy5 to true.
						if (countPrayed == 5)
							prefs.edit().putBoolean("prayedTodayMy5", true)
									.commit();

						prayDBDataSource.savePrays(arrayPray, userDBDataSource,
								commentDBDataSource, "my_five");

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					userDBDataSource.close();
					commentDBDataSource.close();
					prayDBDataSource.close();
					checklistDBDataSource.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return arrayPray;
		}

		@Override
		protected void onPostExecute(ArrayList<Pray> arrayPray) {
			// Only a list of exactly five is applied; a null or differently sized result leaves
			// the current display in place.
			if (mPullToRefreshLayout != null) {
				mPullToRefreshLayout.setRefreshing(false);
				progressBar.setVisibility(View.GONE);
			}
			try {
				if (arrayPray != null && arrayPray.size() == 5) {
					setTodoGraph(arrayPray);

					// When five are already shown, the data is swapped in place and POSITION_NONE
					// rebuilds every page with the new prays. The finish page is dropped until
					// checkAndShowPopupFinish finds the new set all prayed.
					if (MyFiveFragmentPrays.this.arrayPray != null
							&& MyFiveFragmentPrays.this.arrayPray.size() == 5) {
						MyFiveFragmentPrays.this.setArrayMy5(arrayPray);
						adapter.setCount(COUNT_CHECK_MY5 - 1);
						MyFiveFragmentPrays.this.notifyAdapter();
						checkAndShowPopupFinish(arrayPray, false);
					} else {
						// With no five-item list shown yet, a new adapter and listener are
						// installed instead of updating in place.
						MyFiveFragmentPrays.this.setArrayMy5(arrayPray);
						adapter = new My5PagerAdapter();
						pager.setAdapter(MyFiveFragmentPrays.this.adapter);
						tabs.setViewPager(MyFiveFragmentPrays.this.pager);
						setPagerAdapter();
						checkAndShowPopupFinish(arrayPray, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(arrayPray);
		}
	}

}
