/*
 * Backend replacement (stubs/): the pray store (feed, search, pray/repray, delete, report, no-show,
 * poke, translate, new prays, a user's prays) and people suggestions. Other areas read it through
 * byId, create and toJson. Pray JSON uses the field names of the app's com.velriza.obj.Pray.
 */
package com.velriza.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.velriza.stubs.backend.Backend.OK;
import static com.velriza.stubs.backend.Backend.error;
import static com.velriza.stubs.backend.Backend.json;
import static com.velriza.stubs.backend.Backend.route;

public class Prays {
	public static class Pray {
		public long id, authorId, datestamp; // datestamp in seconds
		public String content, language = "en", contentType;
		public boolean featured, urgent, solved;
		public final Set<Long> prayedBy = new HashSet<>(), pokedBy = new HashSet<>(), hiddenFor = new HashSet<>(), reportedBy = new HashSet<>();
		public final Map<Long, Long> reprayedBy = new LinkedHashMap<>(); // account id -> time (s)
		public final JsonArray mentions = new JsonArray(); // [{id, username}]
		public final JsonArray comments = new JsonArray(); // Comment JSON, oldest first (kept by the comments area)
	}

	public static final int PAGE = 10;
	public static final Map<Long, Pray> all = new LinkedHashMap<>();
	private static final Map<Long, Set<Long>> dismissed = new HashMap<>(); // suggestions a user dismissed
	private static long nextId = 1;

	public static Pray byId(long id) {
		return all.get(id);
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static Pray create(Accounts.Account author, String content, long datestamp) {
		Pray p = new Pray();
		p.id = nextId++;
		p.authorId = author.id;
		p.content = content;
		p.datestamp = datestamp;
		all.put(p.id, p);
		countPrays(author);
		return p;
	}

	private static void countPrays(Accounts.Account a) {
		a.user.addProperty("prays_count", all.values().stream().filter(p -> p.authorId == a.id).count());
	}

	/** The pray as viewer (null for a guest) sees it; reprayer non-null makes it a repray entry. */
	public static JsonObject toJson(Pray p, Accounts.Account viewer, Accounts.Account reprayer) {
		long me = viewer == null ? -1 : viewer.id;
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("datestamp", reprayer == null ? p.datestamp : p.reprayedBy.get(reprayer.id));
		o.addProperty("content", p.content);
		o.addProperty("language", p.language);
		if (p.contentType != null)
			o.addProperty("content_type", p.contentType);
		o.addProperty("prays_count", p.prayedBy.size());
		o.addProperty("can_pray", !p.prayedBy.contains(me));
		o.addProperty("can_repray", viewer != null && me != p.authorId && !p.reprayedBy.containsKey(me));
		o.addProperty("can_promote", me == p.authorId && !p.urgent && !p.solved);
		o.addProperty("is_poked", p.pokedBy.contains(me));
		o.addProperty("is_solved", p.solved);
		o.addProperty("featured", p.featured);
		o.addProperty("urgent", p.urgent);
		o.addProperty("is_repray", reprayer != null);
		o.add("author", Accounts.byId(p.authorId).view(viewer));
		if (reprayer != null)
			o.add("repray_author", reprayer.view(viewer));
		o.add("comments", p.comments.deepCopy());
		o.add("mentions", p.mentions.deepCopy());
		return o;
	}

	public static JsonObject toJson(Pray p, Accounts.Account viewer) {
		return toJson(p, viewer, null);
	}

	/** Feed entries: every pray, plus a repray entry for each repray by someone the viewer follows; newest first. */
	private static List<Object[]> feed(Accounts.Account viewer, long until) {
		List<Object[]> entries = new ArrayList<>();
		for (Pray p : all.values()) {
			if (viewer != null && p.hiddenFor.contains(viewer.id))
				continue;
			if (p.datestamp <= until)
				entries.add(new Object[]{p, null, p.datestamp});
			for (Map.Entry<Long, Long> r : p.reprayedBy.entrySet())
				if (viewer != null && viewer.following.contains(r.getKey()) && r.getValue() <= until)
					entries.add(new Object[]{p, Accounts.byId(r.getKey()), r.getValue()});
		}
		entries.sort(NEWEST_FIRST);
		return entries;
	}

	/** Entries {pray, reprayer, time}: the latest time first, then the latest pray. */
	private static final java.util.Comparator<Object[]> NEWEST_FIRST = (a, b) -> a[2].equals(b[2])
			? Long.compare(((Pray) b[0]).id, ((Pray) a[0]).id) : Long.compare((Long) b[2], (Long) a[2]);

	/** One page (1-based) of entries as JSON; a page past the end is empty. */
	private static JsonArray page(List<Object[]> entries, long page, Accounts.Account viewer) {
		JsonArray out = new JsonArray();
		for (int i = (int) Math.max(0, (page - 1) * PAGE); i < Math.min(entries.size(), page * PAGE); i++)
			out.add(toJson((Pray) entries.get(i)[0], viewer, (Accounts.Account) entries.get(i)[1]));
		return out;
	}

	/** The translate answer: a stand-in for a translation service, the text marked with the language asked for. */
	static Backend.Response translation(Backend.Request req, String text) {
		JsonObject o = new JsonObject();
		// The text is not translated, as a real translation service would do. It is only prefixed
		// with a marker and the requested "to" value, which reads "null" when the parameter is
		// absent, and the text's own language is never looked at.
		o.addProperty("translation", "[translation stand-in, " + req.get("to") + "] " + text);
		return json(o);
	}

	/** The pray named by the path's id, if the caller is signed in; else null. */
	private static Pray target(Backend.Request req) {
		return req.account() == null ? null : byId(req.pathId(1));
	}


	static void register() {
		route("GET", "pray/feed", req -> {
			Accounts.Account a = req.account();
			if (a == null && !"true".equals(req.get("guest")))
				return error(401, "invalid_token");
			return json(page(feed(a, req.getLong("timestamp", now())), req.getLong("page", 1), a));
		});
		route("GET", "search/prays", req -> {
			String q = "#" + String.valueOf(req.get("q")).replaceFirst("^#", "").toLowerCase();
			List<Object[]> found = new ArrayList<>();
			for (Object[] e : feed(req.account(), now()))
				if (e[1] == null && ((Pray) e[0]).content.toLowerCase().contains(q))
					found.add(e);
			return json(page(found, req.getLong("page", 1), req.account()));
		});
		route("GET", "user/{id}/prays", req -> {
			Accounts.Account u = Accounts.byId(req.pathId(1));
			if (u == null)
				return error(404, "no_user");
			List<Object[]> own = new ArrayList<>();
			for (Pray p : all.values()) {
				if (p.authorId == u.id)
					own.add(new Object[]{p, null, p.datestamp});
				if (p.reprayedBy.containsKey(u.id))
					own.add(new Object[]{p, u, p.reprayedBy.get(u.id)});
			}
			own.sort(NEWEST_FIRST);
			return json(page(own, req.getLong("page", 1), req.account()));
		});
		route("POST", "pray", req -> {
			Accounts.Account a = req.account();
			if (a == null || req.get("content") == null || req.get("content").trim().isEmpty())
				return error(400, "no_content");
			Pray p = create(a, req.get("content"), now());
			if (req.get("mentions") != null && !req.get("mentions").isEmpty())
				for (var m : JsonParser.parseString(req.get("mentions")).getAsJsonArray()) {
					JsonObject mention = new JsonObject();
					mention.add("id", m.getAsJsonObject().get("id"));
					mention.add("username", m.getAsJsonObject().get("value"));
					p.mentions.add(mention);
					Notifications.add(m.getAsJsonObject().get("id").getAsLong(), "news_mention", a, p.id, null, p.content);
				}
			if (req.get("chats_ids") != null)
				Chats.sharePray(a, req.get("chats_ids"), toJson(p, a));
			return json(toJson(p, a));
		});
		route("POST", "pray/pray", req -> {
			Pray p = req.account() == null ? null : byId(req.getLong("pray_id", 0));
			if (p == null)
				return error(404, "no_pray");
			if (p.prayedBy.add(req.account().id))
				Notifications.add(p.authorId, "wall_like", req.account(), p.id, null, p.content);
			return OK;
		});
		route("POST", "pray/repray", req -> {
			Pray p = req.account() == null ? null : byId(req.getLong("pray_id", 0));
			if (p == null || p.authorId == req.account().id)
				return error(404, "no_pray");
			if (p.reprayedBy.putIfAbsent(req.account().id, now()) == null)
				Notifications.add(p.authorId, "repray", req.account(), p.id, null, p.content);
			return OK;
		});
		Backend.Handler delete = req -> {
			Pray p = target(req);
			if (p == null || p.authorId != req.account().id)
				return error(403, "not_yours");
			all.remove(p.id);
			countPrays(req.account());
			return OK;
		};
		route("DELETE", "pray/{id}", delete);
		route("DELETE", "pray/{id}/delete", delete);
		route("POST", "pray/{id}/report", req -> {
			Pray p = target(req);
			if (p == null)
				return error(404, "no_pray");
			p.reportedBy.add(req.account().id);
			return OK;
		});
		route("POST", "pray/{id}/no-show", req -> {
			Pray p = target(req);
			if (p == null)
				return error(404, "no_pray");
			p.hiddenFor.add(req.account().id);
			return OK;
		});
		route("POST", "pray/{id}/poke", req -> {
			Pray p = target(req);
			if (p == null || p.authorId == req.account().id || p.solved)
				return error(404, "no_pray");
			if (p.pokedBy.add(req.account().id))
				Notifications.add(p.authorId, "poke", req.account(), p.id, null, p.content);
			return OK;
		});
		route("GET", "pray/{id}/translate", req -> {
			Pray p = byId(req.pathId(1));
			if (p == null)
				return error(404, "no_pray");
			return translation(req, p.content);
		});
		route("GET", "user/suggestions", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			JsonArray out = new JsonArray();
			for (Accounts.Account u : Accounts.all.values())
				if (u != a && !a.following.contains(u.id) && !dismissed.getOrDefault(a.id, Set.of()).contains(u.id) && out.size() < PAGE)
					out.add(u.view(a));
			return json(out);
		});
		route("DELETE", "user/suggestion", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			dismissed.computeIfAbsent(a.id, k -> new HashSet<>()).add(req.getLong("suggestion_id", 0));
			return OK;
		});
	}
}
