/*
 * Backend replacement (stubs/): the Notifications part. Other areas' handlers call add() when a
 * user prays, comments, follows, mentions, pokes, thanks or messages another; the app reads them
 * (field names of com.velriza.obj.Notification), marks them read and sets which types it wants.
 */
package com.velriza.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.velriza.stubs.backend.Backend.error;
import static com.velriza.stubs.backend.Backend.OK;
import static com.velriza.stubs.backend.Backend.json;
import static com.velriza.stubs.backend.Backend.route;

public class Notifications {
	static final int PAGE = 20;
	/** Each account's notifications, newest last; each row keeps sender_id until it is sent. */
	static final Map<Long, List<JsonObject>> byAccount = new HashMap<>();
	/** Each account's notification settings, as PreferencesNotificationActivity sends them. */
	static final Map<Long, JsonObject> settings = new HashMap<>();
	/** The setting that turns each type off (types not listed are always made). */
	static final Map<String, String> SETTING = Map.of("wall_like", "wall_like", "repray", "repray", "follow", "follow",
			"wall_comment", "wall_comment", "wall_alsocomment", "follow_comments", "news_mention", "news_mention",
			"chat", "chat", "chat_group", "chat");
	private static long nextId = 1;

	/**
	 * Tells account `to` that `from` did `type` (wall_like, wall_comment, wall_alsocomment,
	 * thanked_comment, solved_pray, news_mention, poke, repray, follow, chat, chat_group, ...) on
	 * content_id (a pray or chat id; subcontentId a comment id, or null); content is the text shown
	 * with it (the pray, comment or message).
	 */
	public static void add(long to, String type, Accounts.Account from, Object contentId, Object subcontentId, String content) {
		JsonObject s = settings.get(to);
		if (Accounts.byId(to) == null || from.id == to || (s != null && SETTING.containsKey(type)
				&& s.has(SETTING.get(type)) && !s.get(SETTING.get(type)).getAsBoolean()))
			return;
		JsonObject n = new JsonObject();
		n.addProperty("id", nextId++);
		n.addProperty("timestamp", System.currentTimeMillis() / 1000);
		n.addProperty("type", type);
		n.addProperty("content", content);
		n.addProperty("content_id", contentId == null ? null : String.valueOf(contentId));
		n.addProperty("subcontent_id", subcontentId == null ? null : String.valueOf(subcontentId));
		n.addProperty("new_content", 1);
		n.addProperty("sender_id", from.id);
		byAccount.computeIfAbsent(to, k -> new ArrayList<>()).add(n);
		count(Accounts.byId(to));
	}

	/** Keeps the user's notifications_count at the number of unread ones. */
	static void count(Accounts.Account a) {
		int unread = 0;
		for (JsonObject n : byAccount.getOrDefault(a.id, List.of()))
			unread += n.get("new_content").getAsInt();
		a.user.addProperty("notifications_count", unread);
	}

	static void register() {
		route("GET", "notification", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			List<JsonObject> all = byAccount.getOrDefault(a.id, List.of());
			long until = req.getLong("timestamp", Long.MAX_VALUE);
			int skip = (int) (Math.max(1, req.getLong("page", 1)) - 1) * PAGE;
			JsonArray page = new JsonArray();
			for (int i = all.size() - 1; i >= 0 && page.size() < PAGE; i--) {
				JsonObject n = all.get(i);
				if (n.get("timestamp").getAsLong() > until || skip-- > 0)
					continue;
				JsonObject out = n.deepCopy();
				Accounts.Account sender = Accounts.byId(out.remove("sender_id").getAsLong());
				out.add("sender", sender.view(a));
				page.add(out);
			}
			return json(page);
		});
		route("POST", "notification/read", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			for (JsonObject n : byAccount.getOrDefault(a.id, List.of()))
				n.addProperty("new_content", 0);
			count(a);
			return OK;
		});
		route("POST", "notification/{id}/read", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			for (JsonObject n : byAccount.getOrDefault(a.id, List.of()))
				if (n.get("id").getAsLong() == req.pathId(1))
					n.addProperty("new_content", 0);
			count(a);
			return OK;
		});
		route("POST", "user/notifications-settings", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			settings.put(a.id, JsonParser.parseString(req.get("settings")).getAsJsonObject());
			return OK;
		});
	}
}
