/*
 * Backend replacement (stubs/): chats. One-to-one conversations are keyed "low,high" by the two
 * user ids; groups have an admin and members. Messages get ids in the order they are sent.
 * Message JSON uses the field names of the app's com.velriza.obj.ChatMessage, chats those of Chat,
 * groups those of ChatGroup.
 */
package com.velriza.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.velriza.stubs.backend.Backend.OK;
import static com.velriza.stubs.backend.Backend.error;
import static com.velriza.stubs.backend.Backend.json;
import static com.velriza.stubs.backend.Backend.route;

public class Chats {
	static class Message {
		long id, author, timestamp;
		int type; // 0 text, 1 group created, 2 person added, 3 person left, 4 name changed, 5 shared pray
		String text;
		JsonObject pray;
	}

	static class Conversation {
		final List<Message> messages = new ArrayList<>();
		final Map<Long, Long> clearedUpTo = new HashMap<>(); // user id -> last message id they deleted
	}

	static class Group extends Conversation {
		long id, admin;
		String name, avatar;
		final Set<Long> members = new LinkedHashSet<>();
	}

	static final Map<String, Conversation> direct = new LinkedHashMap<>();
	static final Map<Long, Group> groups = new LinkedHashMap<>();
	private static long nextMessage = 1, nextGroup = 1;

	static String key(long a, long b) {
		return Math.min(a, b) + "," + Math.max(a, b);
	}

	static Message add(Conversation c, long author, int type, String text, JsonObject pray) {
		Message m = new Message();
		m.id = nextMessage++;
		m.author = author;
		m.type = type;
		m.text = text;
		m.pray = pray;
		m.timestamp = System.currentTimeMillis() / 1000;
		c.messages.add(m);
		return m;
	}

	static List<Message> visible(Conversation c, long viewer, long after) {
		List<Message> out = new ArrayList<>();
		for (Message m : c.messages)
			if (m.id > Math.max(after, c.clearedUpTo.getOrDefault(viewer, 0L)))
				out.add(m);
		return out;
	}

	static JsonObject toJson(Message m, String chatId, Accounts.Account viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", m.id);
		o.addProperty("chat_id", chatId);
		if (Accounts.byId(m.author) != null)
			o.add("user", Accounts.byId(m.author).view(viewer));
		o.addProperty("message", m.text);
		o.addProperty("timestamp", m.timestamp);
		o.addProperty("type", m.type);
		if (m.pray != null)
			o.add("pray", m.pray);
		return o;
	}

	static JsonObject toJson(Group g, Accounts.Account viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(g.id));
		o.addProperty("name", g.name);
		o.addProperty("avatar_url", g.avatar);
		o.add("admin", Accounts.byId(g.admin).view(viewer));
		JsonArray members = new JsonArray();
		for (long id : g.members)
			members.add(Accounts.byId(id).view(viewer));
		o.add("members", members);
		return o;
	}

	/** The group named by path segment 2, if the caller is one of its members; else null. */
	static Group member(Backend.Request req) {
		Group g = groups.get(req.pathId(2));
		return g != null && req.account() != null && g.members.contains(req.account().id) ? g : null;
	}

	/** A pray shared into a chat (PrayActivity's chats_ids: "low,high" or a group id) becomes a type 5 message. */
	public static void sharePray(Accounts.Account author, String chatsIds, JsonObject pray) {
		String[] ids = chatsIds.trim().split(",");
		if (!chatsIds.trim().matches("\\d+(,\\d+)?"))
			return;
		Conversation c = ids.length != 2 ? groups.get(Long.parseLong(ids[0]))
				: ids[0].equals("" + author.id) || ids[1].equals("" + author.id)
				? direct.computeIfAbsent(key(Long.parseLong(ids[0]), Long.parseLong(ids[1])), k -> new Conversation()) : null;
		if (c != null && (!(c instanceof Group) || ((Group) c).members.contains(author.id)))
			add(c, author.id, 5, "", pray);
	}

	static void addMembers(Group g, String ids) {
		for (String s : ids.split(",")) {
			Accounts.Account u = s.trim().matches("\\d+") ? Accounts.byId(Long.parseLong(s.trim())) : null;
			if (u != null && g.members.add(u.id) && !g.messages.isEmpty())
				add(g, u.id, 2, u.name(), null);
		}
	}

	static void register() {
		route("GET", "chat/conversations", req -> {
			Accounts.Account me = req.account();
			if (me == null)
				return error(401, "invalid_token");
			List<Object[]> chats = new ArrayList<>(); // {chat JSON, last message}
			for (Map.Entry<String, Conversation> e : direct.entrySet()) {
				long a = Long.parseLong(e.getKey().split(",")[0]), b = Long.parseLong(e.getKey().split(",")[1]);
				List<Message> seen = visible(e.getValue(), me.id, 0);
				if ((a != me.id && b != me.id) || seen.isEmpty())
					continue;
				JsonObject c = new JsonObject();
				c.addProperty("id", e.getKey());
				c.add("user", Accounts.byId(a == me.id ? b : a).view(me));
				chats.add(new Object[]{c, seen.get(seen.size() - 1)});
			}
			for (Group g : groups.values()) {
				if (!g.members.contains(me.id))
					continue;
				JsonObject c = new JsonObject();
				c.addProperty("id", String.valueOf(g.id));
				c.add("group", toJson(g, me));
				chats.add(new Object[]{c, g.messages.get(g.messages.size() - 1)});
			}
			chats.sort((a, b) -> Long.compare(((Message) b[1]).id, ((Message) a[1]).id));
			JsonArray out = new JsonArray();
			for (Object[] c : chats) {
				((JsonObject) c[0]).addProperty("last_message", ((Message) c[1]).text);
				((JsonObject) c[0]).addProperty("timestamp", ((Message) c[1]).timestamp);
				out.add((JsonObject) c[0]);
			}
			return json(out);
		});
		route("DELETE", "chat/{id}", req -> {
			Accounts.Account me = req.account();
			if (me == null)
				return error(401, "invalid_token");
			Conversation c = direct.get(key(me.id, req.pathId(1)));
			if (c != null && !c.messages.isEmpty())
				c.clearedUpTo.put(me.id, c.messages.get(c.messages.size() - 1).id);
			return OK;
		});
		route("GET", "chat/*/messages", req -> {
			Accounts.Account me = req.account();
			String chatId = req.path[1];
			Conversation c;
			if (me == null)
				return error(401, "invalid_token");
			if (chatId.matches("\\d+,\\d+")) {
				if (!chatId.startsWith(me.id + ",") && !chatId.endsWith("," + me.id))
					return error(403, "not_in_chat");
				c = direct.getOrDefault(key(Long.parseLong(chatId.split(",")[0]), Long.parseLong(chatId.split(",")[1])), new Conversation());
			} else if (chatId.matches("\\d+") && groups.containsKey(Long.parseLong(chatId)) && groups.get(Long.parseLong(chatId)).members.contains(me.id))
				c = groups.get(Long.parseLong(chatId));
			else
				return error(404, "no_chat");
			JsonArray out = new JsonArray();
			for (Message m : visible(c, me.id, req.getLong("mid", 0)))
				out.add(toJson(m, chatId, me));
			return json(out);
		});
		route("POST", "chat/{id}/send", req -> {
			Accounts.Account me = req.account(), to = Accounts.byId(req.pathId(1));
			if (me == null || to == null || to == me || req.get("message") == null || req.get("message").trim().isEmpty())
				return error(400, "cannot_send");
			Message m = add(direct.computeIfAbsent(key(me.id, to.id), k -> new Conversation()), me.id, 0, req.get("message"), null);
			Notifications.add(to.id, "chat", me, key(me.id, to.id), null, req.get("message"));
			return json("{\"id\":" + m.id + "}");
		});
		route("POST", "chat/group", req -> {
			Accounts.Account me = req.account();
			if (me == null || req.get("name") == null || req.get("name").trim().isEmpty())
				return error(400, "no_name");
			Group g = new Group();
			g.id = nextGroup++;
			g.admin = me.id;
			g.name = req.get("name").trim();
			g.members.add(me.id);
			addMembers(g, String.valueOf(req.get("members")));
			if (req.files.get("image") != null && req.files.get("image").length > 0)
				g.avatar = Profiles.upload(req.files.get("image"));
			add(g, me.id, 1, g.name, null);
			groups.put(g.id, g);
			return json(toJson(g, me));
		});
		route("GET", "chat/group/{id}", req -> {
			Group g = member(req);
			return g == null ? error(404, "no_group") : json(toJson(g, req.account()));
		});
		route("DELETE", "chat/group/{id}", req -> {
			Group g = member(req);
			if (g == null)
				return error(404, "no_group");
			if (g.admin == req.account().id)
				groups.remove(g.id);
			else if (g.members.remove(req.account().id))
				add(g, req.account().id, 3, req.account().name(), null);
			return OK;
		});
		route("POST", "chat/group/{id}/send", req -> {
			Group g = member(req);
			if (g == null || req.get("message") == null || req.get("message").trim().isEmpty())
				return error(400, "cannot_send");
			for (long id : g.members)
				Notifications.add(id, "chat_group", req.account(), g.id, null, req.get("message"));
			return json("{\"id\":" + add(g, req.account().id, 0, req.get("message"), null).id + "}");
		});
		route("POST", "chat/group/{id}/title", req -> {
			Group g = member(req);
			if (g == null || req.get("title") == null || req.get("title").trim().isEmpty())
				return error(400, "no_title");
			g.name = req.get("title").trim();
			add(g, req.account().id, 4, g.name, null);
			return OK;
		});
		route("POST", "chat/group/{id}/add", req -> {
			Group g = member(req);
			if (g == null || g.admin != req.account().id)
				return error(403, "not_admin");
			addMembers(g, String.valueOf(req.get("members")));
			return json(toJson(g, req.account()));
		});
		route("POST", "chat/group/{id}/image", req -> {
			Group g = member(req);
			if (g == null || g.admin != req.account().id || req.files.get("image") == null)
				return error(403, "not_admin");
			g.avatar = Profiles.upload(req.files.get("image"));
			return OK;
		});
	}
}
