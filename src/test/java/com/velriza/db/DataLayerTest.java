package com.velriza.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.velriza.Backend;
import com.velriza.obj.Pray;
import com.velriza.obj.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The data layer as the app uses it: a feed pray saved and read back, an older database brought up to date. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	@After
	public void settle() {
		Backend.settle();
	}

	@Test
	public void prayWithCommentsAndUsersIsSavedAndReadBack() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Feed JSON as the app parses it (Gson, field names of com.velriza.obj).
		Pray pray = new Gson().fromJson("{\"id\":7,\"content\":\"For rain @bob\",\"datestamp\":100,\"prays_count\":2,"
				+ "\"author\":{\"id\":1,\"name\":\"Ann\",\"avatar\":\"https://x/a.jpg\",\"year\":1990},"
				+ "\"mentions\":[{\"id\":2,\"username\":\"bob\"}],"
				+ "\"comments\":[{\"id\":9,\"content\":\"Amen\",\"datestamp\":101,\"author\":{\"id\":2,\"name\":\"Bob\"}}]}", Pray.class);
		UserDBDataSource users = new UserDBDataSource(ctx);
		PrayDBDataSource prays = new PrayDBDataSource(ctx);
		CommentDBDataSource comments = new CommentDBDataSource(ctx);
		users.open();
		prays.open();
		comments.open();
		prays.savePray(pray, users, comments, "prays");

		Pray back = prays.getPray(7, users, comments, "prays");
		assertEquals("For rain @bob", back.getContent());
		assertEquals(2, back.getPrays_count());
		assertEquals("Ann", back.getUser().getName());
		assertEquals("https://x/a.jpg", back.getUser().getAvatar());
		assertEquals(1990, back.getUser().getYear());
		assertEquals("bob", back.getMentions().get(0).getUsername());
		assertEquals("Amen", back.getComments().get(0).getContent());
		assertEquals("Bob", back.getComments().get(0).getUser().getName());
		comments.close();
		prays.close();
		users.close();
	}

	@Test
	public void aVersion30DatabaseKeepsSubscribersAfterTheUpgrade() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Version 30: today's tables without the columns that versions 31 to 37 added.
		SQLiteDatabase old = ctx.openOrCreateDatabase("velriza.db", 0, null);
		new DBHelper(ctx).onCreate(old);
		String pray = ":can_promote,content_type,is_solved,is_poked";
		String[] added = {"users:subscriber,unit", "users_search:subscriber,unit", "comments:is_thanked", "notifications:subcontent_id",
				"checks:type", "prays" + pray, "prays_search" + pray, "pray_chats" + pray, "my_five" + pray, "pray_friends" + pray};
		for (String table : added)
			for (String column : table.split(":")[1].split(","))
				old.execSQL("alter table " + table.split(":")[0] + " drop column " + column);
		old.setVersion(30);
		old.close();

		User ann = new User();
		ann.setId(5);
		ann.setName("Ann");
		ann.setSubscriber(true);
		UserDBDataSource users = new UserDBDataSource(ctx);
		users.open();
		users.saveUser(ann, false, "users");
		assertTrue(users.getUser(5, "users").isSubscriber());
		users.close();
	}
}
