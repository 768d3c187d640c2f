/*
 * Drives the app's SQLite data sources against Robolectric's application context. Each test opens
 * the sources it needs, writes through them, reads back through the same ones and closes them.
 * Sources are handed into each other's calls, as the user and comment sources are into the pray
 * calls. A table name argument picks which of several same-shaped tables is used. The upgrade test
 * builds an old schema by hand before any source opens the file.
 */
package com.velriza.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.velriza.Backend;
import com.velriza.obj.Check;
import com.velriza.obj.Comment;
import com.velriza.obj.Pray;
import com.velriza.obj.ToDo;
import com.velriza.obj.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The data layer as the app uses it: a feed pray saved and read back, to-dos and the year graph, an older database brought up to date. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	@After
	public void settle() {
		// Runs after every test, passed or failed, so Backend.settle has happened before the next
		// test starts.
		Backend.settle();
	}

	@Test
	public void prayWithCommentsAndUsersIsSavedAndReadBack() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Feed JSON as the app parses it (Gson, field names of com.velriza.obj).
		Pray pray = new Gson().fromJson("{\"id\":7,\"content\":\"For rain @bob\",\"datestamp\":100,\"prays_count\":2,"
				+ "\"author\":{\"id\":1,\"name\":\"Ann\",\"avatar\":\"https://x/a.jpg\",\"year\":1990,\"hobby\":\"Chess\"},"
				+ "\"mentions\":[{\"id\":2,\"username\":\"bob\"}],"
				+ "\"comments\":[{\"id\":9,\"content\":\"Amen\",\"datestamp\":101,\"author\":{\"id\":2,\"name\":\"Bob\"}}]}", Pray.class);
		UserDBDataSource users = new UserDBDataSource(ctx);
		PrayDBDataSource prays = new PrayDBDataSource(ctx);
		CommentDBDataSource comments = new CommentDBDataSource(ctx);
		users.open();
		prays.open();
		comments.open();
		// The table name "prays" is chosen here; the upgrade test shows that prays_search,
		// pray_chats, my_five and pray_friends carry the same pray columns.
		prays.savePray(pray, users, comments, "prays");

		Pray back = prays.getPray(7, users, comments, "prays");
		assertEquals("For rain @bob", back.getContent());
		assertEquals(2, back.getPrays_count());
		assertEquals("Ann", back.getUser().getName());
		assertEquals("https://x/a.jpg", back.getUser().getAvatar());
		assertEquals(1990, back.getUser().getYear());
		assertEquals("Chess", back.getUser().getHobby());
		assertEquals("bob", back.getMentions().get(0).getUsername());
		assertEquals("Amen", back.getComments().get(0).getContent());
		assertEquals("Bob", back.getComments().get(0).getUser().getName());

		// A comment batch that throws part way (one without an author) is rolled back, and the save says so.
		ArrayList<Comment> batch = new ArrayList<>(back.getComments());
		batch.add(new Gson().fromJson("{\"id\":10,\"content\":\"No author\"}", Comment.class));
		// Pray id 8 differs from the saved pray 7; only the -1 result is checked, not what the
		// comment table holds afterwards.
		assertEquals(-1, comments.saveComments(batch, 8));
		comments.close();
		prays.close();
		users.close();

		// So is a followers or following list.
		ArrayList<User> broken = new ArrayList<>();
		broken.add(back.getUser());
		broken.add(null);
		FollowersDBDataSource followers = new FollowersDBDataSource(ctx);
		FollowingDBDataSource following = new FollowingDBDataSource(ctx);
		followers.open();
		following.open();
		assertEquals(-1, followers.saveFollowers(broken));
		assertEquals(-1, following.saveFollowing(broken));
		// This is empty afterwards even though the valid user came before the null, so nothing of
		// the failed list is kept.
		assertTrue(followers.getAllFollowers().isEmpty());
		following.close();
		followers.close();
	}

	/**
	 * Id and content_id are set to the same value, and author id 1 matches the author_id that the
	 * checks below carry.
	 */
	private static ToDo todo(long id, int type, String start, String end) {
		ToDo todo = new ToDo();
		User author = new User();
		author.setId(1);
		todo.setId(id);
		todo.setContent_id(id);
		todo.setName("Read a psalm");
		todo.setAuthor(author);
		todo.setType(type);
		todo.setStart_date(start);
		todo.setEnd_date(end);
		return todo;
	}

	@Test
	public void todaysToDosAndTheYearGraph() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		UserDBDataSource users = new UserDBDataSource(ctx);
		ToDoDBDataSource todos = new ToDoDBDataSource(ctx);
		ChecklistDBDataSource checks = new ChecklistDBDataSource(ctx);
		GraphDBDataSource graphs = new GraphDBDataSource(ctx);
		users.open();
		todos.open();
		checks.open();
		graphs.open();
		todos.saveToDo(todo(4, 0, "2024-01-01", null), users);
		todos.saveToDo(todo(5, 55, "2024-01-01", "2999-01-01"), users); // a graph entry, not a to-do
		ArrayList<ToDo> today = todos.getToDos("2024-01-31", checks, users);
		// Both entries' date ranges cover 2024-01-31, so the type-55 entry is left out by its
		// type, not by its dates.
		assertEquals(1, today.size());
		assertEquals(4, today.get(0).getId());

		// checked every day of January and December; the graph of a month's 31st
		for (LocalDate d = LocalDate.of(2024, 1, 1); d.getYear() == 2024; d = d.plusDays(1))
			if (d.getMonthValue() == 1 || d.getMonthValue() == 12) {
				Check check = new Check();
				check.setAuthor_id(1);
				check.setTodo_id(4);
				check.setDatestamp(d.toString());
				check.setType(55);
				checks.saveChecklist(check);
			}
		// Midnight at the start of 2024-01-31 in the JVM's default zone, as epoch milliseconds.
		long jan31 = LocalDate.of(2024, 1, 31).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// Row 0 of the result is read as one value per month, index 0 for January to 11 for
		// December. A month checked on every day gives 5, and February, with no checks, gives 0.
		float[] months = graphs.getGraphScore(1, jan31, 2, checks, 0)[0];
		assertEquals(5, months[0], 0);
		assertEquals(0, months[1], 0);
		assertEquals(5, months[11], 0);
		graphs.close();
		checks.close();
		todos.close();
		users.close();
	}

	@Test
	public void aVersion30DatabaseKeepsSubscribersAfterTheUpgrade() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Version 30: today's tables without the columns that versions 31 to 37 added.
		SQLiteDatabase old = ctx.openOrCreateDatabase("velriza.db", Context.MODE_PRIVATE, null);
		new DBHelper(ctx).onCreate(old);
		// Starts with a colon, so "prays" + pray reads "prays:can_promote,...". That is the same
		// table:columns form as the other entries, which the loop splits at ":" and then ",".
		String pray = ":can_promote,content_type,is_solved,is_poked";
		String[] added = {"users:subscriber,unit", "users_search:subscriber,unit", "comments:is_thanked", "notifications:subcontent_id",
				"checks:type", "prays" + pray, "prays_search" + pray, "pray_chats" + pray, "my_five" + pray, "pray_friends" + pray};
		for (String table : added)
			for (String column : table.split(":")[1].split(","))
				old.execSQL("alter table " + table.split(":")[0] + " drop column " + column);
		// Stores 30 as the file's version; closing it lets the data source below open the file
		// itself.
		old.setVersion(30);
		old.close();

		User ann = new User();
		ann.setId(5);
		ann.setName("Ann");
		ann.setSubscriber(true);
		UserDBDataSource users = new UserDBDataSource(ctx);
		users.open();
		users.saveUser(ann, false, "users");
		// The subscriber column was dropped from users above, so reading true back shows the
		// upgrade from 30 added it again.
		assertTrue(users.getUser(5, "users").isSubscriber());
		users.close();
	}
}
