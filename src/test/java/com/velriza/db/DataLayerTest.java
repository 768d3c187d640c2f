package com.velriza.db;

import android.content.Context;

import com.google.gson.Gson;
import com.velriza.Backend;
import com.velriza.obj.Pray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The data layer as the app uses it: a feed pray saved and read back. */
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
}
