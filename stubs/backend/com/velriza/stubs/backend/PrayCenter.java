/*
 * Backend replacement (stubs/): the PrayCenter part. To-dos (a user's own resolutions plus the
 * day's My Five and the birthdays of people followed), their checks, the impact graph's counters
 * (answered {"error":"not_purchased"} unless the account bought the graph) and the user's daily
 * My Five, chosen from the pray store in Prays.
 */
package com.velriza.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.velriza.stubs.backend.Backend.error;
import static com.velriza.stubs.backend.Backend.OK;
import static com.velriza.stubs.backend.Backend.json;
import static com.velriza.stubs.backend.Backend.route;

public class PrayCenter {
	/** Accounts that bought the impact graph. Nothing here adds to it; only test code may. */
	public static final Set<Long> purchased = new HashSet<>();

	static class Todo {
		long id, contentId, authorId;
		int type; // 0 own resolution, 1 birthday, 3 My Five
		String name, weekDay, startDate, endDate; // yyyy-MM-dd; endDate null = still open
		final Set<String> checks = new HashSet<>();
	}

	static final Map<Long, Todo> todos = new LinkedHashMap<>();
	private static final Map<String, Todo> daily = new HashMap<>(); // "account:date:type:content" -> its to-do of the day
	private static final Map<Long, String> fiveDay = new HashMap<>();
	private static final Map<Long, List<Long>> five = new HashMap<>();
	private static long nextId = 1;

	static Todo todo(Accounts.Account a, int type, long contentId, String name, String start, String end) {
		Todo t = new Todo();
		t.id = nextId++;
		t.authorId = a.id;
		t.type = type;
		t.contentId = contentId;
		t.name = name;
		t.startDate = start;
		t.endDate = end;
		todos.put(t.id, t);
		return t;
	}

	/** The day's own to-do of that kind, made once so that its id (and checks) stay the same all day. */
	static void dailyTodo(Accounts.Account a, LocalDate day, int type, long contentId, String name) {
		daily.computeIfAbsent(a.id + ":" + day + ":" + type + ":" + contentId,
				k -> todo(a, type, contentId, name, day.toString(), day.plusDays(1).toString()));
	}

	static JsonObject toJson(Todo t, Accounts.Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("id", t.id);
		o.addProperty("content_id", t.contentId);
		o.addProperty("name", t.name);
		o.add("author", a.view(a));
		o.addProperty("week_day", t.weekDay);
		o.addProperty("start_date", t.startDate);
		o.addProperty("end_date", t.endDate);
		o.addProperty("type", t.type);
		return o;
	}

	/** A to-do may be checked on a day it is open and, if it names week days (Monday = 1), on one of them. */
	static boolean due(Todo t, LocalDate day) {
		String d = day.toString();
		return t.startDate.compareTo(d) <= 0 && (t.endDate == null || t.endDate.compareTo(d) > 0)
				&& (t.weekDay == null || t.weekDay.isEmpty() || Arrays.asList(t.weekDay.split(",")).contains(String.valueOf(day.getDayOfWeek().getValue())));
	}

	/** The signed-in caller's own to-do named by the path, or null. */
	static Todo own(Backend.Request req) {
		Todo t = todos.get(req.pathId(2));
		return t != null && req.account() != null && t.authorId == req.account().id ? t : null;
	}

	static LocalDate date(Backend.Request req) {
		return req.get("date") == null ? LocalDate.now() : LocalDate.parse(req.get("date"));
	}

	/** Today's five for the account, newest first among those it has not prayed yet; a new day gives a new five. */
	static List<Prays.Pray> myFive(Accounts.Account a, LocalDate today) {
		List<Prays.Pray> out = new ArrayList<>();
		if (today.toString().equals(fiveDay.get(a.id)))
			for (long id : five.get(a.id))
				if (Prays.byId(id) != null)
					out.add(Prays.byId(id));
		if (out.size() == 5)
			return out;
		List<Prays.Pray> candidates = new ArrayList<>();
		for (Prays.Pray p : Prays.all.values())
			if (p.authorId != a.id && !p.hiddenFor.contains(a.id))
				candidates.add(p);
		candidates.sort((p, q) -> p.prayedBy.contains(a.id) != q.prayedBy.contains(a.id)
				? (p.prayedBy.contains(a.id) ? 1 : -1) : Long.compare(q.id, p.id));
		out = new ArrayList<>(candidates.subList(0, Math.min(5, candidates.size())));
		List<Long> ids = new ArrayList<>();
		for (Prays.Pray p : out)
			ids.add(p.id);
		fiveDay.put(a.id, today.toString());
		five.put(a.id, ids);
		return out;
	}

	static void register() {
		route("GET", "praycenter/today", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			LocalDate day = date(req);
			dailyTodo(a, day, 3, 0, null);
			for (long id : a.following) {
				Accounts.Account u = Accounts.byId(id);
				if (u != null && u.user.get("day").getAsInt() == day.getDayOfMonth() && u.user.get("month").getAsInt() == day.getMonthValue())
					dailyTodo(a, day, 1, u.id, u.name());
			}
			JsonArray out = new JsonArray();
			for (Todo t : todos.values())
				if (t.authorId == a.id && t.startDate.compareTo(day.toString()) <= 0 && (t.endDate == null || t.endDate.compareTo(day.toString()) > 0))
					out.add(toJson(t, a));
			return json(out);
		});
		route("POST", "praycenter/todo/new", req -> {
			Accounts.Account a = req.account();
			if (a == null || req.get("name") == null || req.get("name").trim().isEmpty())
				return error(400, "no_name");
			Todo t = todo(a, 0, 0, req.get("name"), date(req).toString(), null);
			t.weekDay = req.get("day_week");
			return json("{\"id\":" + t.id + "}");
		});
		route("POST", "praycenter/todo/delete", req -> {
			if (req.account() == null)
				return error(401, "invalid_token");
			for (String id : String.valueOf(req.get("ids")).split(",")) {
				Todo t = id.matches("\\d+") ? todos.get(Long.parseLong(id)) : null;
				if (t != null && t.authorId == req.account().id && t.type == 0)
					t.endDate = date(req).toString();
			}
			return OK;
		});
		route("POST", "praycenter/todo/{id}", req -> {
			Todo t = own(req);
			if (t == null || t.type != 0)
				return error(404, "no_todo");
			if (req.get("name") != null && !req.get("name").trim().isEmpty())
				t.name = req.get("name");
			t.weekDay = req.get("day_week");
			return OK;
		});
		route("POST", "praycenter/todo/{id}/check", req -> {
			Todo t = own(req);
			if (t == null || !due(t, date(req)))
				return error(400, "not_due");
			t.checks.add(date(req).toString());
			return OK;
		});
		route("POST", "praycenter/todo/{id}/uncheck", req -> {
			Todo t = own(req);
			if (t == null)
				return error(404, "no_todo");
			t.checks.remove(date(req).toString());
			return OK;
		});
		route("GET", "praycenter/graph", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			if (!purchased.contains(a.id))
				return json("{\"error\":\"not_purchased\"}");
			// counted over the prays published in the period
			int prayed = 0, solved = 0;
			Set<Long> people = new HashSet<>();
			for (Prays.Pray p : Profiles.inPeriod(req)) {
				if (p.prayedBy.contains(a.id)) {
					prayed++;
					if (p.solved)
						solved++;
				}
				if (p.authorId == a.id)
					people.addAll(p.prayedBy);
			}
			people.remove(a.id);
			JsonObject o = new JsonObject();
			o.addProperty("count_prays", prayed);
			o.addProperty("count_people_prayed_you", people.size());
			o.addProperty("count_prayed_solved_prays", solved);
			return json(o);
		});
		route("GET", "user/myfive", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			ZoneId zone;
			try {
				zone = ZoneId.of(String.valueOf(req.get("timezone")));
			} catch (Exception e) {
				zone = ZoneId.systemDefault();
			}
			JsonArray out = new JsonArray();
			for (Prays.Pray p : myFive(a, LocalDate.now(zone)))
				out.add(Prays.toJson(p, a));
			return json(out);
		});
	}
}
