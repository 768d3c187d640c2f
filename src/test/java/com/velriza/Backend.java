package com.velriza;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.velriza.db.DBHelper;
import com.velriza.net.Connection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers for reaching the backend replacement (stubs/backend) and waiting on AsyncTasks. */
public class Backend {
	/** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until every AsyncTask the pool has taken has run. A task handed over just now may not
	 * be counted for a moment, so the pool must look idle on four checks in a row.
	 */
	public static void waitForTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = {0};
		waitFor(() -> (quiet[0] = pool.getTaskCount() == pool.getCompletedTaskCount() ? quiet[0] + 1 : 0) > 3);
	}

	/**
	 * After a test: its AsyncTasks end within it, so that none reports into the next test, and the
	 * app's one database helper, which outlives the test, is let go (the next test has a new data
	 * folder).
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		SQLiteDatabase db = ReflectionHelpers.getStaticField(DBHelper.class, "mDataBase");
		if (db != null)
			db.close();
		for (String field : new String[]{"mInstance", "mDataBase", "atomicInteger"})
			ReflectionHelpers.setStaticField(DBHelper.class, field, null);
	}

	/**
	 * The backend's own class (loaded outside Robolectric's sandbox, where the running backend
	 * lives), for the rare test that must set its state, e.g. a paid user.
	 */
	public static Class<?> serverClass(String simpleName) throws ClassNotFoundException {
		return ClassLoader.getSystemClassLoader().loadClass("com.velriza.stubs.backend." + simpleName);
	}

	/**
	 * Until closed, the backend answers the route (method and pattern as the stubs register it,
	 * e.g. "pray/{id}/delete") with status and body, e.g. a failed call or an error page.
	 */
	@SuppressWarnings("unchecked")
	static AutoCloseable answer(String method, String pattern, int status, String body) throws Exception {
		Class<?> handler = serverClass("Backend$Handler");
		Object response = serverClass("Backend$Response").getConstructor(int.class, String.class).newInstance(status, body);
		Constructor<?> route = serverClass("Backend$Route").getDeclaredConstructor(String.class, String.class, handler);
		route.setAccessible(true);
		Object r = route.newInstance(method, pattern, Proxy.newProxyInstance(handler.getClassLoader(), new Class<?>[]{handler}, (p, m, a) -> response));
		Field field = serverClass("Backend").getDeclaredField("routes");
		field.setAccessible(true);
		List<Object> routes = (List<Object>) field.get(null);
		synchronized (routes) {
			routes.add(0, r);
		}
		return () -> {
			synchronized (routes) {
				routes.remove(r);
			}
		};
	}

	/** POSTs the key, value pairs to url through the app's Connection; returns the answer's body. */
	static String post(String url, String... kv) throws Exception {
		HashMap<String, String> data = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			data.put(kv[i], kv[i + 1]);
		return Connection.postMethod(url, data, "POST", null);
	}

	/** Signs a user up (password secret1); returns {token, user_name}. */
	static String[] signUp(String name, String user, String email) throws Exception {
		return new String[]{JsonParser.parseString(post("https://api.service.example/user/signup", "name", name, "username", user,
				"email", email, "password", "secret1", "day", "3", "month", "4", "year", "1990")).getAsJsonObject().get("token").getAsString(), user};
	}

	/** A new user with a unique username and e-mail; returns {token, user_name}. */
	static String[] signUp(String name) throws Exception {
		String user = "u" + System.nanoTime() % 1000000000L;
		return signUp(name, user, user + "@example.org");
	}

	/** Logs the user of token in on this device, as the app does after sign-up or log-in. */
	static void logIn(String token) {
		assertTrue(AccessActivity.getUserInfoWithToken(token, RuntimeEnvironment.getApplication()));
	}

	/** A new user, logged in on this device through the app's own call; returns the token. */
	static String signIn(String name) throws Exception {
		String token = signUp(name)[0];
		logIn(token);
		return token;
	}

	static long id(String token) throws Exception {
		return JsonParser.parseString(Connection.getURLContent("https://api.velriza.net/user?token=" + token, null)).getAsJsonObject().get("id").getAsLong();
	}

	/** Writes a pray as the user of token; returns its id. */
	static long newPray(String token, String content) throws Exception {
		return JsonParser.parseString(post("https://api.service.example/pray", "token", token, "content", content)).getAsJsonObject().get("id").getAsLong();
	}
}
