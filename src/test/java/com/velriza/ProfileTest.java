/*
 * Drives the profile screens end to end under Robolectric against the Backend replacement:
 * viewing, refreshing and paging a user's prays, following, the people lists, editing the profile,
 * birthday and photo, and behaviour across recreation and an ended session. Tests create users
 * through the local signUp, which adds the numeric id to the token, log one in and open
 * ProfileFollowerActivity by id. They then follow started intents by hand: each started activity
 * is built from the intent Robolectric recorded, and its result is fed back with receiveResult.
 * Screens are judged ready when the pull-to-refresh header hides or a list fills. Assertions
 * compare both the views and the server's JSON, and sometimes the local user database.
 */
package com.velriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.User;
import com.velriza.util.CropperActivity;
import com.velriza.util.ImageLoader;
import com.velriza.util.TakePictureCropped;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static com.velriza.Backend.id;
import static com.velriza.Backend.newPray;
import static com.velriza.Backend.post;
import static com.velriza.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile jobs through the screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@After
	public void settle() {
		// Runs after every test, whatever its outcome, handing over to Backend.settle.
		Backend.settle();
	}

	private static final String API = "https://api.velriza.net/";
	private final Application app = RuntimeEnvironment.getApplication();

	/** A new account; returns {token, id}. */
	private static String[] signUp(String name) throws Exception {
		String token = Backend.signUp(name)[0];
		// The id comes from Backend.id for the token and is kept as a decimal string, since tests
		// both parse it with Long.parseLong and splice it into API paths.
		return new String[]{token, String.valueOf(id(token))};
	}

	/** A new account, logged in on the device as the app does it. */
	private String[] logIn(String name) throws Exception {
		String[] me = signUp(name);
		// Only the token is needed to log in on the device; the id is returned for building paths
		// and intents.
		Backend.logIn(me[0]);
		return me;
	}

	private static JsonObject get(String path, String token) throws Exception {
		return JsonParser.parseString(Connection.getURLContent(API + path + "?token=" + token, null)).getAsJsonObject();
	}

	private ProfileFollowerActivity openProfile(String id, String name) {
		// The screen takes the user id as a long extra and the display name as a string; it is
		// returned only after its first load has ended.
		Intent intent = new Intent(app, ProfileFollowerActivity.class).putExtra("userId", Long.parseLong(id)).putExtra("name", name);
		return loaded(Robolectric.buildActivity(ProfileFollowerActivity.class, intent).setup().get());
	}

	/** Waits until the screen's load (the refresh bar) has ended. */
	private static <A extends Activity> A loaded(A a) {
		// The refresh bar's header view is GONE once the load ends; the same check serves after
		// onRefreshStarted and after a returned result.
		View bar = ((PullToRefreshLayout) a.findViewById(R.id.ptr_layout)).getHeaderTransformer().getHeaderView();
		waitFor(() -> bar.getVisibility() == View.GONE);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static HomeFragment.Adapter prays(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listPraysProfile);
		// The profile list carries header and footer views, so ListView wraps the real adapter in
		// a HeaderViewListAdapter that has to be unwrapped to reach the pray list.
		return (HomeFragment.Adapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static Intent started(Activity a) {
		// Robolectric removes each started intent from its queue as it is returned, so consecutive
		// calls walk through the starts in order and yield null once none remain.
		return shadowOf(a).getNextStartedActivity();
	}

	private static ListFollowersFollowingActivity openList(Intent intent) {
		ListFollowersFollowingActivity list = Robolectric.buildActivity(ListFollowersFollowingActivity.class, intent).setup().get();
		// A list screen is ready once it shows at least one row; every list opened through here is
		// expected to have one.
		waitFor(() -> rows(list).getCount() > 0);
		return list;
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.listViewFollowers);
	}

	private static String rowName(ListView rows, int position) {
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.followingTextName)).getText().toString();
	}

	private static void clickRow(ListView rows, int position) {
		// The row's position doubles as its id, and its view is a freshly inflated one.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
	}

	/** Clicks the Done of an action bar custom view (the edit screens). */
	private static void done(android.support.v7.app.AppCompatActivity a) {
		// performClick returns true only if a click listener ran, so the assert catches an unwired
		// Done button before the wait for finishing.
		assertTrue(a.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick());
		waitFor(a::isFinishing);
	}

	private static File picture(Context c) throws Exception {
		// The picture is 400 by 200 and solid blue; the width and colour are checked after upload
		// and cropping. The nanoTime suffix gives each file a new name.
		Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		return new File(ImageLoader.saveBitmapToFile("picked" + System.nanoTime(), b, c));
	}

	// ---- one test per job

	@Test
	public void profileShowsUserPraysAndRefreshesAndPages() throws Exception {
		String[] olga = signUp("Olga Profile");
		post(API + "user/edit", "token", olga[0], "about_me", "Singer", "city", "Oslo", "country", "Norway");
		for (int i = 0; i < 10; i++)
			newPray(olga[0], "Olga pray " + i);
		logIn("Max Viewer");

		ProfileFollowerActivity a = openProfile(olga[1], "Olga Profile");
		assertEquals("10", text(a, R.id.profileNumPraysFollower));
		waitFor(() -> a.findViewById(R.id.profileName) != null && a.findViewById(R.id.profileCity) != null);
		assertEquals("Olga Profile", text(a, R.id.profileName));
		assertEquals("Singer", text(a, R.id.profileDescription));
		assertEquals("Oslo, Norway", text(a, R.id.profileCity));
		// The counter, name, about text and "city, country" line all come from the user's record;
		// the wait above covers those views being added after the load.
		assertEquals("Olga pray 9", prays(a).getListPrays().get(0).getContent());

		newPray(olga[0], "Olga pray 10");
		// A refresh with a null view re-reads the profile and picks up the eleventh pray, which
		// goes to the top.
		a.onRefreshStarted(null);
		loaded(a);
		assertEquals("11", text(a, R.id.profileNumPraysFollower));
		assertEquals("Olga pray 10", prays(a).getListPrays().get(0).getContent());

		// Asking the adapter for its last row is what the test uses to trigger the next page;
		// after the wait all 11 are listed, with the oldest pray last.
		prays(a).getView(prays(a).getCount() - 1, null, (ListView) a.findViewById(R.id.listPraysProfile));
		waitFor(() -> prays(a).getCount() == 11);
		assertEquals("Olga pray 0", prays(a).getListPrays().get(10).getContent());

		// A refresh whose prays fail to load keeps the ones shown.
		try (AutoCloseable down = Backend.answer("GET", "user/{id}/prays", 500, "")) {
			a.onRefreshStarted(null);
			loaded(a);
		}
		assertEquals(11, prays(a).getCount());
	}

	@Test
	public void followAndUnfollowChangeTheCounts() throws Exception {
		String[] olga = signUp("Olga Followed");
		String[] me = logIn("Finn Follower");
		ProfileFollowerActivity a = openProfile(olga[1], "Olga Followed");
		Button follow = (Button) a.findViewById(R.id.btnFollowTextProfile);
		assertEquals(View.VISIBLE, follow.getVisibility());

		follow.performClick();
		// Following updates the count and the button label at once, before the server call; the
		// server is then polled until it agrees.
		assertEquals("1", text(a, R.id.numFollowersProfile));
		assertEquals(a.getString(R.string.followingTitle), follow.getText().toString());
		waitFor(() -> serverFollowing(olga[1], me[0]));
		assertEquals(1, get("user/" + olga[1], me[0]).get("followers_count").getAsInt());

		follow.performClick();
		assertEquals("0", text(a, R.id.numFollowersProfile));
		assertEquals(a.getString(R.string.follow), follow.getText().toString());
		waitFor(() -> !serverFollowing(olga[1], me[0]));
	}

	private static boolean serverFollowing(String id, String token) {
		try {
			return get("user/" + id, token).get("following").getAsBoolean();
		} catch (Exception e) {
			// A failed lookup is rethrown unchecked so the check can sit in a waitFor lambda.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void peopleListsOpenProfiles() throws Exception {
		String[] olga = signUp("Olga Listed");
		long pray = newPray(olga[0], "Pray for the list");
		String[] me = logIn("Lou Lister");
		// The viewer follows and prays through the API, so the followers list and the list of who
		// prayed each hold exactly this viewer.
		post(API + "user/" + olga[1] + "/follow", "token", me[0]);
		post(API + "pray/pray", "token", me[0], "pray_id", String.valueOf(pray));

		ProfileFollowerActivity a = openProfile(olga[1], "Olga Listed");
		a.findViewById(R.id.layoutFollowersProfileFollower).performClick();
		Intent intent = started(a);
		// The list screen decides what to show from the "type" extra; tapping a row starts a
		// profile with the row's User, whose id is checked.
		assertEquals("followers_profile_friends", intent.getStringExtra("type"));
		ListFollowersFollowingActivity followers = openList(intent);
		assertEquals(1, rows(followers).getCount());
		assertEquals("Lou Lister", rowName(rows(followers), 0));
		clickRow(rows(followers), 0);
		assertEquals(Long.parseLong(me[1]), ((User) started(followers).getParcelableExtra("user")).getId());

		a.findViewById(R.id.layoutFollowingProfileFollower).performClick();
		intent = started(a);
		assertEquals("following_profile_friends", intent.getStringExtra("type"));

		ListFollowersFollowingActivity prayed = openList(new Intent(app, ListFollowersFollowingActivity.class)
				.putExtra("type", "following_prays").putExtra("prayId", pray));
		assertEquals("Lou Lister", rowName(rows(prayed), 0));

		ListFollowersFollowingActivity add = openList(new Intent(app, ListFollowersFollowingActivity.class).putExtra("type", "add_friends"));
		// Opened with "add_friends", the screen sets RESULT_OK itself as soon as it is built.
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
	}

	@Test
	public void allPraysMessageAddPrayAndMyFive() throws Exception {
		String[] olga = signUp("Olga Messaged");
		newPray(olga[0], "Olga's only pray");
		String[] me = logIn("Mia Mine");

		ProfileFollowerActivity other = openProfile(olga[1], "Olga Messaged");
		other.findViewById(R.id.layoutPraysProfileFollower).performClick();
		ProfilePrays all = Robolectric.buildActivity(ProfilePrays.class, started(other)).setup().get();
		assertEquals(1, ((ListView) all.findViewById(R.id.listPrays)).getAdapter().getCount());

		other.findViewById(R.id.btnMessageProfileFollower).performClick();
		Intent chat = started(other);
		assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
		long low = Math.min(Long.parseLong(me[1]), Long.parseLong(olga[1])), high = Math.max(Long.parseLong(me[1]), Long.parseLong(olga[1]));
		// The chat id is the lower user id, a comma, then the higher, so both users reach the same
		// chat: ids 7 and 3 give "3,7".
		assertEquals(low + "," + high, chat.getStringExtra("chatId"));

		ProfileFollowerActivity mine = openProfile(me[1], "Mia Mine");
		mine.findViewById(R.id.buttonAddPray).performClick();
		Intent write = started(mine);
		assertEquals(PrayActivity.class.getName(), write.getComponent().getClassName());
		newPray(me[0], "Added from my profile");
		// Feeding PrayActivity's OK result back makes the profile reload, which shows the pray
		// added meanwhile at the top.
		shadowOf(mine).receiveResult(write, Activity.RESULT_OK, new Intent());
		loaded(mine);
		assertEquals("Added from my profile", prays(mine).getListPrays().get(0).getContent());

		assertEquals(View.VISIBLE, mine.findViewById(R.id.imageViewRedBall1).getVisibility());
		mine.findViewById(R.id.linearMy5).performClick();
		// Tapping My5 adds a fragment tagged "My5"; the wait covers a commit that happens
		// asynchronously.
		waitFor(() -> mine.getSupportFragmentManager().findFragmentByTag("My5") != null);
	}

	@Test
	public void editMyProfileFromTheAvatar() throws Exception {
		String[] me = logIn("Eve Editor");
		ProfileFollowerActivity mine = openProfile(me[1], "Eve Editor");
		waitFor(() -> mine.findViewById(R.id.layoutProfileAvatar) != null);
		mine.findViewById(R.id.layoutProfileAvatar).performClick();
		Intent intent = started(mine);
		assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());

		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
		// The edit fields are found by tag, not by id, inside the fields container.
		EditText name = (EditText) edit.findViewById(R.id.linearEditProfileFields).findViewWithTag("name");
		assertEquals("Eve Editor", name.getText().toString());
		name.setText("Eve Edited");
		((EditText) edit.findViewById(R.id.linearEditProfileFields).findViewWithTag("city")).setText("Lund");

		edit.findViewById(R.id.imageEditProfileAvatar).performClick();
		Intent photo = started(edit);
		EditPhotoAndBirthdayActivity birthday = Robolectric.buildActivity(EditPhotoAndBirthdayActivity.class, photo).setup().get();
		birthday.findViewById(R.id.textViewRegisterDate).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditPhotoAndBirthdayActivity.DatePickerFragment) birthday.getSupportFragmentManager().findFragmentByTag("datePicker"))
				.onDateSet(null, 1988, 4, 21);
		done(birthday);
		// The photo screen's result is cancelled, so only the name, city and birthday edits are
		// saved.
		shadowOf(edit).receiveResult(photo, Activity.RESULT_CANCELED, null);

		done(edit);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JsonObject server = get("user", me[0]);
		assertEquals("Eve Edited", server.get("name").getAsString());
		assertEquals("Lund", server.get("city").getAsString());
		assertEquals(1988, server.get("year").getAsInt());
		assertEquals(5, server.get("month").getAsInt());
		// Besides the server, saving writes the new name and year into the local users table.
		UserDBDataSource users = new UserDBDataSource(app);
		users.open();
		User row = users.getUser(Long.parseLong(me[1]), "users");
		users.close();
		assertEquals("Eve Edited", row.getName());
		assertEquals(1988, row.getYear());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anotherUsersPhoto() throws Exception {
		String[] olga = signUp("Olga Pictured");
		HashMap<String, String> data = new HashMap<>();
		data.put("token", olga[0]);
		data.put("image", picture(app).getPath());
		// The picture is uploaded as a multipart edit with the file path under "image".
		Connection.postMultiPart(API + "user/edit", data, "POST", app);
		logIn("Pia Looker");

		ProfileFollowerActivity a = openProfile(olga[1], "Olga Pictured");
		waitFor(() -> a.findViewById(R.id.layoutProfileAvatar) != null);
		a.findViewById(R.id.layoutProfileAvatar).performClick();
		Intent intent = started(a);
		assertEquals(ProfilePhotoViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Olga Pictured", intent.getStringExtra("name"));
		ProfilePhotoViewActivity view = Robolectric.buildActivity(ProfilePhotoViewActivity.class, intent).setup().get();
		ImageView photo = (ImageView) view.findViewById(R.id.imageViewProfilePhoto);
		waitFor(() -> photo.getDrawable() != null);
		// The full image is shown, so the bitmap keeps the uploaded 400-pixel width; native
		// graphics mode is needed for real bitmap decoding.
		assertEquals(400, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	// ---- rules

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedAndCroppedPhotoReachesTheBackend() throws Exception {
		String[] me = logIn("Cara Cropper");
		EditPhotoAndBirthdayActivity edit = Robolectric.buildActivity(EditPhotoAndBirthdayActivity.class).setup().get();
		edit.findViewById(R.id.userImageBackground).performClick();
		Intent pick = started(edit);
		TakePictureCropped take = Robolectric.buildActivity(TakePictureCropped.class, pick).setup().get();
		Intent chooser = started(take);
		// The chooser's result carries the file's URI as its data, as a gallery app would return
		// it.
		shadowOf(take).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(app))));

		Intent crop = started(take);
		assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
		CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, crop).setup().get();
		// Robolectric does not inflate the cropper's options menu on its own, so the test builds
		// one and clicks the crop item's action view.
		MenuBuilder menu = new MenuBuilder(cropper);
		cropper.onCreateOptionsMenu(menu);
		MenuItemCompat.getActionView(menu.findItem(R.id.action_crop)).performClick();
		Bitmap cropped = shadowOf(cropper).getResultIntent().getParcelableExtra("data");
		assertEquals(300, cropped.getWidth());
		// The crop comes back as a 300 by 300 bitmap in the "data" extra, whatever the source's
		// 400 by 200 size.
		assertEquals(300, cropped.getHeight());

		// Results travel back by hand, one level at a time: cropper to picture screen, then
		// picture screen to edit screen.
		shadowOf(take).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(take).getResultIntent());
		done(edit);

		String avatar = get("user", me[0]).get("avatar").getAsString();
		Bitmap served = new ImageLoader(app).getBitmap(avatar, true, false);
		assertEquals(300, served.getWidth());
		// The served avatar keeps the crop's size, and its centre pixel is still mostly blue, so
		// the crop came from the picked image.
		assertTrue(Color.blue(served.getPixel(150, 150)) > 200 && Color.red(served.getPixel(150, 150)) < 50);
		UserDBDataSource users = new UserDBDataSource(app);
		users.open();
		assertEquals(avatar, users.getUser(Long.parseLong(me[1]), "users").getAvatar());
		users.close();
	}

	@Test
	public void aRestoredBirthdayIsSent() throws Exception {
		String[] me = logIn("Ben Birthday");
		// Preferences in the "date" file stand for a birthday chosen earlier; the screen shows
		// them day, month and year, and sends that year when Done is clicked.
		app.getSharedPreferences("date", Context.MODE_PRIVATE).edit().putInt("day", 9).putInt("month", 8).putInt("year", 1977).commit();
		EditPhotoAndBirthdayActivity edit = Robolectric.buildActivity(EditPhotoAndBirthdayActivity.class).setup().get();
		assertEquals("9 / 8 / 1977", text(edit, R.id.textViewRegisterDate));
		done(edit);
		assertEquals(1977, get("user", me[0]).get("year").getAsInt());
	}

	@Test
	public void aRecreatedProfileKeepsItsPages() throws Exception {
		String[] olga = signUp("Olga Turned");
		post(API + "user/edit", "token", olga[0], "about_me", "Painter");
		logIn("Rob Rotator");
		ActivityController<ProfileFollowerActivity> c = Robolectric.buildActivity(ProfileFollowerActivity.class, new Intent(app,
				ProfileFollowerActivity.class).putExtra("userId", Long.parseLong(olga[1])).putExtra("name", "Olga Turned")).setup();
		loaded(c.get());
		c.recreate();
		ProfileFollowerActivity a = loaded(c.get());
		waitFor(() -> a.findViewById(R.id.profileName) != null && a.findViewById(R.id.profileDescription) != null);
		assertEquals("Olga Turned", text(a, R.id.profileName));
		assertEquals("Painter", text(a, R.id.profileDescription));
	}

	@Test
	public void aRecreatedPictureScreenKeepsItsFileAndCropsTheCameraShot() throws Exception {
		ActivityController<TakePictureCropped> c = Robolectric.buildActivity(TakePictureCropped.class).setup();
		Intent chooser = started(c.get());
		c.recreate();
		// After recreation the screen does not start the chooser again, and it still keeps the
		// file it handed to the first one.
		assertNull(started(c.get()));
		// A camera app may answer OK with an empty intent: it wrote to the file the chooser gave it.
		shadowOf(c.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		Intent crop = started(c.get());
		assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
		assertTrue(crop.getStringExtra("uri").startsWith("file:"));
	}

	@Test
	public void anEndedSessionKeepsTheProfileAndTheEditScreen() throws Exception {
		String[] me = signUp("Sid Session");
		newPray(me[0], "Sid's pray");
		Backend.logIn(me[0]);
		// The server ends the session, while the device still holds the token.
		Connection.getURLContent(API + "user/logout?token=" + me[0], null);

		ProfileFollowerActivity mine = openProfile(me[1], "Sid Session");
		// The profile still loads, showing the user's single pray.
		assertEquals("1", text(mine, R.id.profileNumPraysFollower));

		EditPhotoAndBirthdayActivity edit = Robolectric.buildActivity(EditPhotoAndBirthdayActivity.class).setup().get();
		edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		// Saving with the ended session shows the edit error toast and keeps the screen open.
		waitFor(() -> app.getString(R.string.editProfileError).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
	}

	@Test
	public void ownProfileVersusAnothers() throws Exception {
		String[] olga = signUp("Olga Other");
		String[] me = logIn("Oscar Own");
		ProfileFollowerActivity mine = openProfile(me[1], "Oscar Own");
		// On one's own profile the follow and message buttons are hidden, My5 is shown and so is
		// the empty view; on another's profile it is the reverse.
		assertEquals(View.GONE, mine.findViewById(R.id.linearButtons).getVisibility());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.linearMy5).getVisibility());
		assertEquals(View.VISIBLE, mine.findViewById(android.R.id.empty).getVisibility());

		ProfileFollowerActivity other = openProfile(olga[1], "Olga Other");
		assertEquals(View.VISIBLE, other.findViewById(R.id.linearButtons).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.linearMy5).getVisibility());
		assertEquals(View.GONE, other.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void aGuestCannotFollow() throws Exception {
		String[] olga = signUp("Olga Guarded");
		// Removing the "Token" preference leaves the device without a session, so the follow tap
		// changes neither the count nor the server.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("Token").commit();
		ProfileFollowerActivity a = openProfile(olga[1], "Olga Guarded");
		a.findViewById(R.id.btnFollowTextProfile).performClick();
		assertEquals("0", text(a, R.id.numFollowersProfile));
		assertEquals(0, get("user/" + olga[1], olga[0]).get("followers_count").getAsInt());
	}

	@Test
	public void pickersLeaveOutMembersAndReturnTheChoice() throws Exception {
		String[] ann = signUp("Ann Picked"), bob = signUp("Bob Member");
		String[] me = logIn("Pat Picker");
		post(API + "user/" + ann[1] + "/follow", "token", me[0]);
		post(API + "user/" + bob[1] + "/follow", "token", me[0]);

		ArrayList<String> members = new ArrayList<>();
		members.add(bob[1]);
		ListFollowersFollowingActivity group = openList(new Intent(app, ListFollowersFollowingActivity.class)
				.putExtra("type", "following_singlechoice").putExtra("members_id", members));
		assertEquals(1, rows(group).getCount());
		clickRow(rows(group), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
		assertEquals(Long.parseLong(ann[1]), ((User) shadowOf(group).getResultIntent().getParcelableExtra("selected")).getId());
	}
}
