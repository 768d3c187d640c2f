package com.velriza;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.velriza.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen's feed, for a guest and for a signed-in user, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	@After
	public void settle() {
		Backend.settle();
	}

	private final Context app = RuntimeEnvironment.getApplication();

	/** Signs a new user up and writes a pray as them; returns {token, pray content}. */
	private static String[] userWithPray(String name) throws Exception {
		String[] user = Backend.signUp(name);
		user[1] = "Pray for " + user[1];
		Backend.newPray(user[0], user[1]);
		return user;
	}

	/** The pray texts the feed page shows, top first, once the feed has them. */
	private static List<String> feed(Tabs tabs, String expected) {
		List<String> texts = new ArrayList<>();
		waitFor(() -> {
			texts.clear();
			for (Fragment f : tabs.getSupportFragmentManager().getFragments())
				if (f instanceof HomeFragment && ((HomeFragment) f).getListAdapter() != null) {
					ListView list = ((HomeFragment) f).getListView();
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.Pray);
						if (text != null)
							texts.add(text.getText().toString());
					}
				}
			return texts.contains(expected);
		});
		return texts;
	}

	@Test
	public void aGuestSeesTheNewestPraysWithTheTermsAndAJoinButton() throws Exception {
		String content = userWithPray("Gil Guest")[1];
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();

		List<String> feed = feed(tabs, content);
		assertEquals(content, feed.get(0));
		assertTrue(feed.size() > 1);
		assertEquals(app.getString(R.string.eulaTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNotNull(tabs.findViewById(R.id.txtButtonRegister));
		assertFalse(Tabs.checkIfRegistered(null));
	}

	@Test
	public void aSignedInUserSeesTheirPrayOnTopAndTheWelcome() throws Exception {
		String[] user = userWithPray("Sam Signed");
		assertTrue(AccessActivity.getUserInfoWithToken(user[0], app));
		Tabs tabs = Robolectric.buildActivity(Tabs.class, new Intent(app, Tabs.class)
				.putExtra("showWelcomeMessage", true)).setup().get();

		assertEquals(user[1], feed(tabs, user[1]).get(0));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.linearLayoutAddFriendsFeedParent).getVisibility());
		assertNull(tabs.findViewById(R.id.txtButtonRegister));
		assertEquals(app.getString(R.string.popupInitTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(Tabs.checkIfRegistered(null));
	}
}
