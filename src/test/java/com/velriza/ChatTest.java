/*
 * Runs the app's chat screens under Robolectric against the backend that the Backend helpers
 * reach. Each test signs fresh users up over HTTP and signs one of them in on the device. It seeds
 * messages or groups with direct POSTs, then drives real activities and fragments. It waits with
 * waitFor until background work shows up, and checks the screen, the server's JSON and the local
 * message table. The helpers build screens from intents and read rows by calling the adapters'
 * getView. The tabs field is only filled by openChats, so the tests that read started activities
 * from it must call openChats first.
 */
package com.velriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.db.ChatMessageDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.ChatGroup;
import com.velriza.obj.Pray;
import com.velriza.obj.User;
import com.velriza.util.TakePictureCropped;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.velriza.Backend.id;
import static com.velriza.Backend.post;
import static com.velriza.Backend.signIn;
import static com.velriza.Backend.signUp;
import static com.velriza.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat jobs through the app's screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Runs after every test so that tasks started by the screens finish inside the test that
	 * started them and the shared database helper is released; without it a late task could write
	 * into the next test's data.
	 */
	@After
	public void settle() {
		Backend.settle();
	}

	/**
	 * Base routes: a chat path takes a user id and "/send" to message that user, or a chat id and
	 * "/messages" to read a chat; the group path takes a group id to read one group.
	 */
	private static final String CHAT = "https://api.chatservice.example/chat/", GROUP = "https://api.groupchat.example/chat/group";
	/**
	 * The Robolectric application; used to build intents and to open the local chat database in
	 * count.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Null until openChats runs; the chat-list tests read the activities started from the list
	 * through this activity's shadow.
	 */
	private Tabs tabs;

	/**
	 * Parses the body as a JSON array and wraps any checked exception, so that it can be called
	 * inside waitFor lambdas, which cannot throw them.
	 */
	private static JsonArray get(String url) {
		try {
			return JsonParser.parseString(Connection.getURLContent(url, null)).getAsJsonArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * One group as the user of token sees it; the tests read name, members and avatar_url from it.
	 */
	private static JsonObject group(String token, String id) {
		try {
			return JsonParser.parseString(Connection.getURLContent(GROUP + "/" + id + "?token=" + token, null)).getAsJsonObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The conversations the server lists for token's user; used to check what remains after
	 * leaving or deleting.
	 */
	private static JsonArray conversations(String token) {
		return get("https://api.moodnotes.example/chat/conversations?token=" + token);
	}

	/**
	 * Opens the tab activity on tab index 2 with a full lifecycle, then returns the first
	 * ChatFragment the fragment manager holds; fails if that tab attached none.
	 */
	private ChatFragment openChats() {
		tabs = Robolectric.buildActivity(Tabs.class, new Intent(ctx, Tabs.class).putExtra("tab", 2)).setup().get();
		for (Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (f instanceof ChatFragment)
				return (ChatFragment) f;
		throw new AssertionError("no chat page");
	}

	/** A two-person chat's id: the lower user id, a comma, the higher. */
	private static String chatId(String token, String other) throws Exception {
		// Each id is looked up on the server; for ids 7 and 3 the result is "3,7" whichever token
		// is passed first, so both sides compute the same chat id.
		return Math.min(id(token), id(other)) + "," + Math.max(id(token), id(other));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a one-to-one chat screen without starting it, so that a caller can run setup() or
	 * stop after create().
	 */
	private static ActivityController<ChatMessageActivity> chat(String chatId, long userId, String name) {
		return Robolectric.buildActivity(ChatMessageActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatMessageActivity.class)
				.putExtra("chatId", chatId).putExtra("chatUserId", userId).putExtra("chatUserName", name));
	}

	private static ChatMessageActivity conversation(String chatId, long userId, String name) {
		return chat(chatId, userId, name).setup().get();
	}

	/**
	 * A group is opened through the same chatId extra as a one-to-one chat, marked by group=true
	 * and carrying no user id or name.
	 */
	private static ActivityController<ChatMessageActivity> groupScreen(String groupId) {
		return Robolectric.buildActivity(ChatMessageActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatMessageActivity.class)
				.putExtra("chatId", groupId).putExtra("group", true));
	}

	/** The message texts shown, top to bottom. */
	private static List<String> shown(ChatMessageActivity act) {
		// Every row is built afresh through the adapter instead of read from the visible children,
		// so rows outside the screen are counted too.
		StickyListHeadersListView list = act.findViewById(R.id.listViewChatMessage);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(text(list.getAdapter().getView(i, null, list.getWrappedList()), R.id.textViewChatMessage));
		return texts;
	}

	/**
	 * Subtracts the footer rows, which are not members; answers 0 while no adapter is set, so
	 * waitFor can poll it before the first load.
	 */
	private static int members(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static ChatMessageActivity groupChat(String groupId) {
		// Waits until one message is listed, so that the screen's load has come back before the
		// caller goes on.
		ChatMessageActivity act = groupScreen(groupId).setup().get();
		waitFor(() -> shown(act).size() == 1);
		return act;
	}

	/**
	 * Opens the info screen straight from a ChatGroup object, without going through a chat screen.
	 */
	private static ChatGroupInfoActivity groupInfo(ChatGroup group) {
		return Robolectric.buildActivity(ChatGroupInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatGroupInfoActivity.class)
				.putExtra("chatGroup", group)).setup().get();
	}

	private static void rename(ChatGroupInfoActivity act, String name) {
		// The edit icon opens a dialog whose only view is the text field; the wait below passes
		// only when the screen shows the new name, and the server check is left to the caller.
		act.findViewById(R.id.imageViewChatGroupInfoEdit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> name.equals(text(act.getWindow().getDecorView(), R.id.textViewChatGroupInfoName)));
	}

	// ---- one test per job

	@Test
	public void chatListShowsServerChatsRefreshesAndInvitesFriends() throws Exception {
		// This account only signs up; signIn makes the second account the device's user, so the
		// list shows that user's chats.
		String bob = signUp("Bob")[0];
		String ann = signIn("Ann");
		// Sent by the first account to the signed-in user's id, which gives the signed-in user
		// exactly one conversation.
		post(CHAT + id(ann) + "/send", "token", bob, "message", "Hello Ann");
		ChatFragment chats = openChats();
		// The list adapter is null until the first load sets it, hence the null check before the
		// count.
		waitFor(() -> chats.getListAdapter() != null && chats.getListAdapter().getCount() == 1);
		View row = chats.getListAdapter().getView(0, null, chats.getListView());
		assertEquals("Bob", text(row, R.id.chatTextUserName));
		assertEquals("Hello Ann", text(row, R.id.chatTextLastMessage));

		post(CHAT + id(ann) + "/send", "token", bob, "message", "Are you there?");
		// Calls the pull-to-refresh callback directly; the wait passes only after a new fetch has
		// replaced the row's last message.
		chats.onRefreshStarted(chats.getView());
		waitFor(() -> text(chats.getListAdapter().getView(0, null, chats.getListView()), R.id.chatTextLastMessage).equals("Are you there?"));

		chats.getView().findViewById(R.id.buttonFeedAddFriends).performClick();
		// The fragment starts the add-friends screen through its activity, so the intent is read
		// from tabs.
		assertEquals("add_friends", shadowOf(tabs).getNextStartedActivity().getStringExtra("type"));
	}

	@Test
	public void newChatPicksSomeoneIFollowAndOpensTheConversation() throws Exception {
		String bob = signUp("Bob")[0];
		String ann = signIn("Ann");
		// The signed-in user follows the other account, so the picker below has exactly one
		// person.
		post("https://api.velriza.net/user/" + id(bob) + "/follow", "token", ann);
		ChatFragment chats = openChats();
		MenuBuilder menu = new MenuBuilder(tabs);
		// The fragment inflates its items into a hand-built menu, so the new-chat item's action
		// view exists and can be clicked.
		chats.onCreateOptionsMenu(menu, tabs.getMenuInflater());
		MenuItemCompat.getActionView(menu.findItem(R.id.action_chat_new)).performClick();
		Intent picker = shadowOf(tabs).getNextStartedActivity();
		assertEquals("following_chat", picker.getStringExtra("type"));
		// The picker receives exactly one member id, the signed-in user's.
		assertEquals(Arrays.asList(String.valueOf(id(ann))), picker.getStringArrayListExtra("members_id"));

		ListFollowersFollowingActivity pick = Robolectric.buildActivity(ListFollowersFollowingActivity.class, picker).setup().get();
		ListView people = pick.findViewById(R.id.listViewFollowers);
		waitFor(() -> people.getAdapter().getCount() == 1);
		// Only the position matters to the click listener, so no view is passed.
		people.performItemClick(null, 0, 0);
		Intent chat = shadowOf(pick).getNextStartedActivity();
		assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(chatId(ann, bob), chat.getStringExtra("chatId"));
		assertEquals(id(bob), chat.getLongExtra("chatUserId", 0));
		assertTrue(shadowOf(pick).getResultIntent().getBooleanExtra("refresh", false)); // the chat list reloads
	}

	@Test
	public void aConversationShowsSendsUpdatesAndLoadsOlderMessages() throws Exception {
		String bob = signUp("Bob")[0];
		String ann = signIn("Ann");
		String chatId = chatId(ann, bob);
		List<String> sent = new ArrayList<>();
		// Twenty-five messages, more than the 20 a reopened chat takes from the database, so the
		// header row has older ones to load.
		for (int i = 1; i <= 25; i++) {
			sent.add("Message " + i);
			post(CHAT + id(ann) + "/send", "token", bob, "message", "Message " + i);
		}
		ChatMessageActivity act = conversation(chatId, id(bob), "Bob");
		waitFor(() -> shown(act).size() == 25);
		assertEquals(sent, shown(act));

		((EditText) act.findViewById(R.id.editTextSendMessage)).setText("Hello Bob");
		act.findViewById(R.id.imageButtonSendMessage).performClick();
		sent.add("Hello Bob");
		// Waits for 26 on both the server and the local table, so the send has fully finished
		// before the update below fetches.
		waitFor(() -> get(CHAT + chatId + "/messages?token=" + bob).size() == 26 && count(chatId) == 26);

		post(CHAT + id(ann) + "/send", "token", bob, "message", "Are you there?");
		sent.add("Are you there?");
		// The update broadcast makes the open screen fetch new messages.
		act.sendBroadcast(new Intent(ChatMessageActivity.UPDATE_UI_ACTION));
		waitFor(() -> shown(act).size() == 27);
		assertEquals(sent, shown(act));

		// Reopened: the newest 20 from the database, then the older ones on the header row.
		ChatMessageActivity again = conversation(chatId, id(bob), "Bob");
		// subList(7, 27) is the newest 20 of the 27 messages.
		assertEquals(sent.subList(7, 27), shown(again));
		StickyListHeadersListView list = again.findViewById(R.id.listViewChatMessage);
		// The header drawn with row 0 holds the load-more button; the assert right after has no
		// wait, so the seven older rows are in place once the click returns.
		list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.headerMoreChatMessages).performClick();
		assertEquals(sent, shown(again));
	}

	/** On a screen tall enough for every message, so that the list has nothing to scroll. */
	@Test
	@Config(qualifiers = "h2000dp")
	public void anUpdateWhileAMessageIsStillSendingAddsOnlyWhatIsNew() throws Exception {
		String bob = signUp("Bob")[0];
		String ann = signIn("Ann");
		String chatId = chatId(ann, bob);
		post(CHAT + id(ann) + "/send", "token", bob, "message", "Hello Ann");
		ChatMessageActivity act = conversation(chatId, id(bob), "Bob");
		waitFor(() -> shown(act).size() == 1);

		// The send is held back, as on a slow network, while Bob's next message is announced.
		List<Runnable> held = new ArrayList<>();
		// Robolectric's paused AsyncTask shadow hands every task executed while the override is
		// set to held instead of running it; the override is cleared right after the click, so
		// only the send is held.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		((EditText) act.findViewById(R.id.editTextSendMessage)).setText("Hello Bob");
		act.findViewById(R.id.imageButtonSendMessage).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		post(CHAT + id(ann) + "/send", "token", bob, "message", "Are you there?");
		act.sendBroadcast(new Intent(ChatMessageActivity.UPDATE_UI_ACTION));
		// At least three: the pending message plus the two from the server; a duplicate would make
		// four, which the final assert rejects.
		waitFor(() -> shown(act).size() >= 3);
		// Releases the held send on the real pool; three rows in the local table show that it was
		// stored.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(held.get(0));
		waitFor(() -> count(chatId) == 3);
		assertEquals(Arrays.asList("Hello Ann", "Hello Bob", "Are you there?"), shown(act));
	}

	@Test
	public void aPraySharedIntoTheConversationIsPrayedForAndTranslated() throws Exception {
		String bob = signUp("Bob")[0];
		String ann = signIn("Ann");
		String chatId = chatId(ann, bob);
		post(CHAT + id(ann) + "/send", "token", bob, "message", "Hello Ann");
		// The controller is kept so that the screen can be paused and resumed around the pray
		// screen.
		ActivityController<ChatMessageActivity> controller = chat(chatId, id(bob), "Bob").setup();
		ChatMessageActivity act = controller.get();
		StickyListHeadersListView list = act.findViewById(R.id.listViewChatMessage);
		// Waits until one row is laid out, because the header sits in the wrapped list's first
		// child together with it.
		waitFor(() -> list.getWrappedList().getChildCount() == 1);
		// The header as the list shows it above the first message.
		list.getWrappedList().getChildAt(0).findViewById(R.id.buttonSharePray).performClick();
		Intent share = shadowOf(act).getNextStartedActivity();
		assertEquals(PrayActivity.class.getName(), share.getComponent().getClassName());
		// The chat's id travels in chats_ids, so the new pray is shared into this chat.
		assertEquals(chatId, share.getStringExtra("chats_ids"));

		// Paused while the pray screen is in front, then resumed after its result is handed back,
		// as on a device.
		controller.pause();
		PrayActivity write = Robolectric.buildActivity(PrayActivity.class, share).setup().get();
		((EditText) write.findViewById(R.id.editTextPrayContent)).setText("Pray for my exam");
		write.findViewById(R.id.actionBarSendPray).performClick();
		waitFor(write::isFinishing);
		// The result is delivered by hand, because two separately built activities pass no results
		// to each other.
		shadowOf(act).receiveResult(share, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		controller.resume();
		// Two rows: the first message and the shared pray.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Shown once, and the next fetch asks only for what is newer.
		post(CHAT + id(ann) + "/send", "token", bob, "message", "Amen");
		act.sendBroadcast(new Intent(ChatMessageActivity.UPDATE_UI_ACTION));
		waitFor(() -> list.getAdapter().getCount() >= 3);
		// Runs the main looper 300 ms longer so that a late duplicate of the pray would appear
		// before the count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(3, list.getAdapter().getCount());

		View row = list.getAdapter().getView(1, null, list.getWrappedList());
		assertEquals("Pray for my exam", text(row, R.id.Pray));
		// The pray's id is read from the pray screen's result.
		Pray pray = shadowOf(write).getResultIntent().getParcelableExtra("pray");
		row.findViewById(R.id.btnPrayRepray).performClick();
		String prayUrl = "https://api.service.example/pray/" + pray.getId() + "?token=" + bob;
		// The count is read as the other user and must reach 1 after the signed-in user prays.
		waitFor(() -> JsonParser.parseString(content(prayUrl)).getAsJsonObject().get("prays_count").getAsInt() == 1);
		row.findViewById(R.id.buttonTranslate).performClick();
		// Only the end of the text is checked: the translated text ends with "] " and the
		// original.
		waitFor(() -> text(list.getAdapter().getView(1, null, list.getWrappedList()), R.id.Pray).endsWith("] Pray for my exam"));
	}

	private static String content(String url) {
		try {
			return Connection.getURLContent(url, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens a new data source on each call and closes it in finally even when the query throws, so
	 * polling leaves no handle open.
	 */
	private int count(String chatId) {
		ChatMessageDBDataSource db = new ChatMessageDBDataSource(ctx);
		try {
			db.open();
			return db.getChatMessagesCount(chatId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			db.close();
		}
	}

	@Test
	public void groupInfoShowsMembersRenamesAddsChangesPhotoAndLeaves() throws Exception {
		String bob = signUp("Bob")[0], cid = signUp("Cid")[0], dan = signUp("Dan")[0];
		String ann = signIn("Ann");
		// The creator plus two members, three in all; the second group below has the same people.
		String groupId = JsonParser.parseString(post(GROUP, "token", ann, "name", "Choir", "members", id(bob) + "," + id(cid))).getAsJsonObject().get("id").getAsString();
		String youth = JsonParser.parseString(post(GROUP, "token", ann, "name", "Youth", "members", id(bob) + "," + id(cid))).getAsJsonObject().get("id").getAsString();
		// The same people in two groups: the chat opened last keeps the local member rows.
		groupChat(groupId);
		groupChat(youth);
		// The title tapped before the chat's own fetch has come back.
		ChatMessageActivity chat = groupScreen(groupId).create().get();
		chat.getSupportActionBar().getCustomView().findViewById(R.id.linearActionBarChatTitle).performClick();
		ChatGroupInfoActivity act = Robolectric.buildActivity(ChatGroupInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		ListView list = act.findViewById(R.id.listViewChatGroupInfo);
		// The creator and the two members.
		waitFor(() -> members(list) == 3);
		// Shown because the signed-in user created the group.
		assertEquals(View.VISIBLE, act.findViewById(R.id.viewAddMemberChatGroupInfo).getVisibility());

		rename(act, "Choir 2");
		assertEquals("Choir 2", group(ann, groupId).get("name").getAsString());

		act.findViewById(R.id.viewAddMemberChatGroupInfo).performClick();
		Intent picker = shadowOf(act).getNextStartedActivity();
		assertEquals("following_singlechoice", picker.getStringExtra("type"));
		// The picker gets the ids of the three current members.
		assertEquals(3, picker.getStringArrayListExtra("members_id").size());
		User d = new User();
		d.setId(id(dan));
		// The pick comes back as a User holding only the fourth account's id.
		shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selected", d));
		waitFor(() -> members(list) == 4);

		act.findViewById(R.id.imageViewChatGroupInfoBackground).performClick();
		Intent take = shadowOf(act).getNextStartedActivity();
		assertEquals(TakePictureCropped.class.getName(), take.getComponent().getClassName());
		// A name from nanoTime keeps each run's file apart; an 8 by 8 bitmap serves as the
		// picture.
		shadowOf(act).receiveResult(take, Activity.RESULT_OK, new Intent().putExtra("file_name", "group" + System.nanoTime())
				.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// The upload is done once the server's group has an avatar_url.
		waitFor(() -> group(ann, groupId).has("avatar_url"));

		// Tapping a member row opens a profile carrying that user.
		list.getAdapter().getView(0, null, list).findViewById(R.id.linearLayoutFollowing).performClick();
		assertNotNull(shadowOf(act).getNextStartedActivity().getParcelableExtra("user"));

		// Leaving ends the screen with delete=true in its result.
		act.findViewById(R.id.buttonChatGroupInfoDelete).performClick();
		waitFor(act::isFinishing);
		assertTrue(shadowOf(act).getResultIntent().getBooleanExtra("delete", false));
		assertEquals(1, conversations(bob).size());
	}

	@Test
	public void newGroupNamesPicksPeopleCreatesItAndOpensItsChat() throws Exception {
		String bob = signUp("Bob")[0];
		String ann = signIn("Ann");
		post("https://api.velriza.net/user/" + id(bob) + "/follow", "token", ann);
		ListFollowersFollowingActivity pick = Robolectric.buildActivity(ListFollowersFollowingActivity.class,
				new Intent(ctx, ListFollowersFollowingActivity.class).putExtra("type", "following_chat")).setup().get();
		pick.findViewById(R.id.buttonNewGroup).performClick();
		NewChatGroupActivity first = Robolectric.buildActivity(NewChatGroupActivity.class, shadowOf(pick).getNextStartedActivity()).setup().get();
		MenuBuilder menu = new MenuBuilder(first);
		first.onCreateOptionsMenu(menu);
		View next = MenuItemCompat.getActionView(menu.findItem(R.id.action_new_group_first));
		next.performClick();
		// With no name, the next step only shows a toast and starts nothing.
		assertEquals(ctx.getString(R.string.newChatGroupNamePhoto), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(first).getNextStartedActivity());

		((EditText) first.findViewById(R.id.editTextNewGroupName)).setText("Círculo de oración");
		next.performClick();
		Intent people = shadowOf(first).getNextStartedActivity();
		// Once a name is set, the people step starts and receives the name.
		assertEquals("Círculo de oración", people.getStringExtra("groupName"));

		NewChatGroupPeopleActivity second = Robolectric.buildActivity(NewChatGroupPeopleActivity.class, people).setup().get();
		// The people screen's list is the content view's first child.
		ListView list = (ListView) ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.setItemChecked(0, true);
		// Item id Menu.FIRST is the one that creates the group; the screen finishes once the
		// creation has come back.
		second.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		waitFor(second::isFinishing);
		Intent chat = shadowOf(second).getNextStartedActivity();
		assertTrue(chat.getBooleanExtra("group", false));
		JsonObject created = group(ann, chat.getStringExtra("chatId"));
		assertEquals("Círculo de oración", created.get("name").getAsString());
		// The creator and the one person checked.
		assertEquals(2, created.getAsJsonArray("members").size());

		ChatMessageActivity groupChat = Robolectric.buildActivity(ChatMessageActivity.class, chat).setup().get();
		waitFor(() -> shown(groupChat).size() == 1);
		// Runs the looper three seconds on so that delayed updates of the title bar have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Each name is followed by ", ", including the last.
		assertEquals("Ann, Bob, ", text(groupChat.getSupportActionBar().getCustomView(), R.id.chatTextNameParticipants));

		// Handing the people step's result back finishes the first step and sets
		// ChatFragment.needToUpdate.
		shadowOf(first).receiveResult(people, Activity.RESULT_OK, shadowOf(second).getResultIntent());
		assertTrue(first.isFinishing());
		assertTrue(ChatFragment.needToUpdate);
	}

	// ---- rules

	@Test
	public void onlyTheAdminChangesThePhotoOrAddsMembersWhileAnyMemberRenames() throws Exception {
		// The group is created by another account, so the signed-in user is a plain member.
		String ann = signUp("Ann")[0], cid = signUp("Cid")[0];
		String bob = signIn("Bob");
		String groupId = JsonParser.parseString(post(GROUP, "token", ann, "name", "Choir", "members", String.valueOf(id(bob)))).getAsJsonObject().get("id").getAsString();
		// The info screen gets the group as the member sees it, parsed with Gson.
		ChatGroupInfoActivity act = groupInfo(new Gson().fromJson(group(bob, groupId), ChatGroup.class));
		assertEquals(View.GONE, act.findViewById(R.id.viewAddMemberChatGroupInfo).getVisibility());
		// For a member, tapping the photo starts nothing.
		act.findViewById(R.id.imageViewChatGroupInfoBackground).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());
		// The server answers a member's add request with an empty body, and the group keeps its
		// two members.
		assertEquals("", post(GROUP + "/" + groupId + "/add", "token", bob, "members", String.valueOf(id(cid))));
		assertEquals(2, group(ann, groupId).getAsJsonArray("members").size());

		// Renaming is open to any member.
		rename(act, "Bob's choir");
		assertEquals("Bob's choir", group(ann, groupId).get("name").getAsString());
	}

	@Test
	public void deletingAChatRemovesItsMessages() throws Exception {
		String bob = signUp("Bob")[0];
		String ann = signIn("Ann");
		String chatId = chatId(ann, bob);
		post(CHAT + id(ann) + "/send", "token", bob, "message", "Hello Ann");
		// Opening the conversation stores its message in the local table.
		conversation(chatId, id(bob), "Bob");
		waitFor(() -> count(chatId) == 1);
		ChatFragment chats = openChats();
		waitFor(() -> chats.getListAdapter() != null && chats.getListAdapter().getCount() == 1);
		// Lets the list lay out its row, since the long click needs a child view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = chats.getListView().getChildAt(0);
		row.performLongClick();
		// After the long click opens the row's context menu, the delete item is delivered to the
		// fragment by hand.
		chats.onContextItemSelected(new RoboMenuItem(R.id.deleteChat));
		waitFor(() -> count(chatId) == 0);
		// Runs the looper 600 ms on so that delayed list updates land before the count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(0, chats.getListAdapter().getCount());
		assertEquals(0, conversations(ann).size());
	}
}
