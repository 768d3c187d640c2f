package com.velriza.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The transport every job rests on: the app's URLs reach the backend replacement over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	@Test
	public void signUpThenLogInWithTheToken() throws Exception {
		String email = "conn" + System.nanoTime() + "@example.org";
		HashMap<String, String> data = new HashMap<>();
		data.put("name", "Ann Example");
		data.put("username", "ann" + (System.nanoTime() % 100000000));
		data.put("email", email);
		data.put("password", "secret1");
		data.put("day", "3");
		data.put("month", "4");
		data.put("year", "1990");
		JsonObject signup = JsonParser.parseString(Connection.postMethod("https://api.service.example/user/signup", data, "POST", null)).getAsJsonObject();
		assertTrue(signup.has("token"));

		JsonObject login = JsonParser.parseString(Connection.getURLContent("https://api.dailyintent.example/user/login?email="
				+ URLEncoder.encode(email, "UTF-8") + "&password=secret1", null)).getAsJsonObject();
		JsonObject user = JsonParser.parseString(Connection.getURLContent("https://api.prayerapp.example/user?token="
				+ login.get("token").getAsString(), null)).getAsJsonObject();
		assertEquals("Ann Example", user.get("name").getAsString());

		JsonObject wrong = JsonParser.parseString(Connection.getURLContent("https://api.dailyintent.example/user/login?email="
				+ URLEncoder.encode(email, "UTF-8") + "&password=wrong1", null)).getAsJsonObject();
		assertEquals(1, wrong.get("error").getAsInt());
	}
}
