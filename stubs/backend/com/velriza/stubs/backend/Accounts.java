/*
 * Backend replacement (stubs/): accounts, passwords, tokens and the user profile JSON.
 * The user JSON uses the field names of the app's com.velriza.obj.User.
 */
package com.velriza.stubs.backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static com.velriza.stubs.backend.Backend.error;
import static com.velriza.stubs.backend.Backend.OK;
import static com.velriza.stubs.backend.Backend.json;
import static com.velriza.stubs.backend.Backend.route;

public class Accounts {
	public static class Account {
		public long id;
		public String email;
		String salt;
		String passwordHash;
		public final Set<Long> following = new LinkedHashSet<>();
		/** Fields of com.velriza.obj.User: id, name, user_name, avatar, day, month, year, ... */
		public final JsonObject user = new JsonObject();

		public String name() {
			return user.get("name").getAsString();
		}

		/** The user as another account sees it (follow state and counts filled in). */
		public JsonObject view(Account viewer) {
			JsonObject u = user.deepCopy();
			int followers = 0;
			for (Account a : all.values())
				if (a.following.contains(id))
					followers++;
			u.addProperty("followers_count", followers);
			u.addProperty("following_count", following.size());
			u.addProperty("following", viewer != null && viewer.following.contains(id));
			return u;
		}
	}

	public static final Map<Long, Account> all = new LinkedHashMap<>();
	private static final Map<String, Account> byToken = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();
	private static long nextId = 1;

	public static Account byToken(String token) {
		return token == null ? null : byToken.get(token);
	}

	public static Account byId(long id) {
		return all.get(id);
	}

	public static Account byUsername(String username) {
		for (Account a : all.values())
			if (a.user.get("user_name").getAsString().equalsIgnoreCase(username))
				return a;
		return null;
	}

	public static Account byEmail(String email) {
		for (Account a : all.values())
			if (a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	static String hash(String salt, String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(salt.getBytes(StandardCharsets.UTF_8));
		return java.util.HexFormat.of().formatHex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
	}

	static String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return java.util.HexFormat.of().formatHex(b);
	}

	/** Creates an account; used by sign-up and by the seed. */
	public static Account create(String name, String username, String email, String password, int day, int month, int year) throws Exception {
		Account a = new Account();
		a.id = nextId++;
		a.email = email;
		a.salt = newToken();
		a.passwordHash = hash(a.salt, password);
		a.user.addProperty("id", a.id);
		a.user.addProperty("name", name);
		a.user.addProperty("user_name", username);
		a.user.addProperty("day", day);
		a.user.addProperty("month", month);
		a.user.addProperty("year", year);
		a.user.addProperty("age", Calendar.getInstance().get(Calendar.YEAR) - year);
		a.user.addProperty("prays_count", 0);
		a.user.addProperty("signup_date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
		all.put(a.id, a);
		return a;
	}

	public static String login(Account a) {
		String token = newToken();
		byToken.put(token, a);
		return token;
	}

	static boolean validUsername(String u) {
		return u != null && u.length() >= 4 && u.length() <= 24 && u.matches("[A-Za-z0-9_.]+");
	}

	static void register() {
		route("POST", "user/login", req -> {
			Account a = req.get("email") == null ? null : byEmail(req.get("email"));
			if (a == null || !a.passwordHash.equals(hash(a.salt, String.valueOf(req.get("password")))))
				return json("{\"error\":1}");
			return json("{\"token\":\"" + login(a) + "\"}");
		});
		route("GET", "user", req -> {
			Account a = req.account();
			return a == null ? error(401, "invalid_token") : json(a.view(a));
		});
		route("GET", "user/logout", req -> {
			Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			byToken.remove(req.get("token"));
			return OK;
		});
		route("GET", "user/username-check", req -> {
			String u = req.get("username");
			return json("{\"result\":" + (validUsername(u) && byUsername(u) == null) + "}");
		});
		route("GET", "user/username-suggestion", req -> {
			String base = String.valueOf(req.get("name")).toLowerCase().replaceAll("[^a-z0-9]", "");
			if (base.length() < 4)
				base = (base + "user").substring(0, Math.max(4, base.length()));
			if (base.length() > 20)
				base = base.substring(0, 20);
			String s = base;
			for (int n = 1; byUsername(s) != null; n++)
				s = base + n;
			return json("{\"suggestion\":\"" + s + "\"}");
		});
		// Nothing mails here: a known e-mail is accepted, an unknown one refused.
		route("POST", "user/forgot-password", req ->
				json(req.get("email") != null && byEmail(req.get("email")) != null ? "{\"result\":true}" : "{\"error\":1}"));
		route("POST", "user/signup", req -> {
			int year = (int) req.getLong("year", 0);
			if (Calendar.getInstance().get(Calendar.YEAR) - year < 14)
				return json("{\"error\":1}");
			if (!validUsername(req.get("username")))
				return json("{\"error\":4}");
			if (byUsername(req.get("username")) != null)
				return json("{\"error\":2}");
			if (req.get("email") == null || byEmail(req.get("email")) != null)
				return json("{\"error\":3}");
			Account a = create(req.get("name"), req.get("username"), req.get("email"), req.get("password"),
					(int) req.getLong("day", 1), (int) req.getLong("month", 1), year);
			if (req.get("unit") != null)
				a.user.addProperty("unit", req.getLong("unit", 0));
			return json("{\"token\":\"" + login(a) + "\"}");
		});
	}
}
