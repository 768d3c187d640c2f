/*
 * Backend replacement (stubs/): profiles. A user, the follow toggle, followers and following,
 * who prayed a pray, the pray center graph's people and solved prays, profile edits and uploaded
 * photos, which are kept and served back at the URL upload() gives.
 */
package com.velriza.stubs.backend;

import com.google.gson.JsonArray;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.velriza.stubs.backend.Backend.error;
import static com.velriza.stubs.backend.Backend.json;
import static com.velriza.stubs.backend.Backend.route;

public class Profiles {
	/** The user fields user/edit sets (the app's EditProfileActivity sends each). */
	static final String[] EDITABLE = {"name", "about_me", "gender", "city", "state", "country", "web", "video",
			"favourite_prayer", "book", "movie", "school", "university", "work", "profession",
			"relationship_status", "living_in"};
	static final Map<Long, byte[]> uploads = new HashMap<>();
	private static long nextUpload = 1;

	/** Keeps an uploaded image; returns the URL it is served at. */
	public static String upload(byte[] image) {
		uploads.put(nextUpload, image);
		return "https://api.velriza.net/uploads/" + nextUpload++;
	}

	/** The accounts with these ids as the viewer sees them. */
	static JsonArray people(Collection<Long> ids, Accounts.Account viewer) {
		JsonArray out = new JsonArray();
		for (long id : ids)
			if (Accounts.byId(id) != null)
				out.add(Accounts.byId(id).view(viewer));
		return out;
	}

	/**
	 * The prays published in the pray center's period (unit week, month or year; value "w-yyyy",
	 * "m-yyyy" or "yyyy"), oldest first; throws (an error answer) without a signed-in user.
	 */
	static List<Prays.Pray> inPeriod(Backend.Request req) {
		if (req.account() == null)
			throw new IllegalStateException("invalid_token");
		String[] v = String.valueOf(req.get("value")).split("-");
		LocalDate from = LocalDate.of(Integer.parseInt(v[v.length - 1]), 1, 1), to = from.plusYears(1);
		if ("week".equals(req.get("unit")))
			to = (from = from.withMonth(6).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, Integer.parseInt(v[0])).with(DayOfWeek.MONDAY)).plusWeeks(1);
		else if ("month".equals(req.get("unit")))
			to = (from = from.withMonth(Integer.parseInt(v[0]))).plusMonths(1);
		long start = from.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), end = to.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		List<Prays.Pray> out = new ArrayList<>();
		for (Prays.Pray p : Prays.all.values())
			if (p.datestamp >= start && p.datestamp < end)
				out.add(p);
		return out;
	}

	static void register() {
		route("GET", "uploads/{id}", req -> {
			byte[] image = uploads.get(req.pathId(1));
			return image == null ? error(404, "no_file") : new Backend.Response(image);
		});
		route("GET", "user/{id}", req -> {
			Accounts.Account u = Accounts.byId(req.pathId(1));
			return u == null ? error(404, "no_user") : json(u.view(req.account()));
		});
		route("POST", "user/{id}/follow", req -> {
			Accounts.Account a = req.account(), u = Accounts.byId(req.pathId(1));
			if (a == null || u == null || u == a)
				return error(400, "cannot_follow");
			if (!a.following.remove(u.id)) {
				a.following.add(u.id);
				Notifications.add(u.id, "follow", a, a.id, null, null);
			}
			return json(u.view(a));
		});
		route("GET", "user/{id}/followers", req -> {
			List<Long> ids = new ArrayList<>();
			for (Accounts.Account a : Accounts.all.values())
				if (a.following.contains(req.pathId(1)))
					ids.add(a.id);
			return json(people(ids, req.account()));
		});
		route("GET", "user/{id}/following", req -> {
			Accounts.Account u = Accounts.byId(req.pathId(1));
			return u == null ? error(404, "no_user") : json(people(u.following, req.account()));
		});
		route("GET", "pray/{id}/users", req -> {
			Prays.Pray p = Prays.byId(req.pathId(1));
			return p == null ? error(404, "no_pray") : json(people(p.prayedBy, req.account()));
		});
		// The pray center graph's lists, over the prays published in its period: the people whose
		// prays I prayed for, those who prayed for mine, and the solved prays I prayed for.
		route("GET", "praycenter/prayed-for", req -> {
			Set<Long> ids = new LinkedHashSet<>();
			for (Prays.Pray p : inPeriod(req))
				if (p.prayedBy.contains(req.account().id) && p.authorId != req.account().id)
					ids.add(p.authorId);
			return json(people(ids, req.account()));
		});
		route("GET", "praycenter/prayed-from", req -> {
			Set<Long> ids = new LinkedHashSet<>();
			for (Prays.Pray p : inPeriod(req))
				if (p.authorId == req.account().id)
					ids.addAll(p.prayedBy);
			ids.remove(req.account().id);
			return json(people(ids, req.account()));
		});
		route("GET", "praycenter/your-prays", req -> {
			List<Prays.Pray> solved = new ArrayList<>();
			for (Prays.Pray p : inPeriod(req))
				if (p.solved && p.prayedBy.contains(req.account().id))
					solved.add(0, p);
			JsonArray out = new JsonArray();
			for (int i = (int) (req.getLong("page", 1) - 1) * Prays.PAGE; i >= 0 && i < Math.min(solved.size(), req.getLong("page", 1) * Prays.PAGE); i++)
				out.add(Prays.toJson(solved.get(i), req.account()));
			return json(out);
		});
		// Form (EditProfileActivity) or multipart with photo and birthday (EditPhotoAndBirthdayActivity,
		// -1 where no date was picked). Answers the edited user.
		route("POST", "user/edit", req -> {
			Accounts.Account a = req.account();
			if (a == null)
				return error(401, "invalid_token");
			for (String f : EDITABLE)
				if (req.get(f) != null && !(f.equals("name") && req.get(f).trim().isEmpty()))
					a.user.addProperty(f, req.get(f));
			if (req.getLong("year", -1) > 0) {
				a.user.addProperty("day", req.getLong("day", 1));
				a.user.addProperty("month", req.getLong("month", 1));
				a.user.addProperty("year", req.getLong("year", 0));
				a.user.addProperty("age", Calendar.getInstance().get(Calendar.YEAR) - req.getLong("year", 0));
			}
			if (req.files.get("image") != null && req.files.get("image").length > 0)
				a.user.addProperty("avatar", upload(req.files.get("image")));
			return json(a.view(a));
		});
	}
}
