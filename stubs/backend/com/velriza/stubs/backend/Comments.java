/*
 * Backend replacement (stubs/): one pray with its comments (comment, solve, thank, translate),
 * @mention lookup, and the paid promotion of a pray. Comments live in Prays.Pray.comments, oldest
 * first. Promotion by card goes to the billing stand-in, `Payments.charge`, which declines every
 * payment unless test code replaces it (through reflection). PayPal can't be had either:
 * a PayPal promotion starts a checkout whose page, served here, always ends declined (it leads to
 * the return address with status DECLINED), never paid.
 */
package com.velriza.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

import static com.velriza.stubs.backend.Backend.error;
import static com.velriza.stubs.backend.Backend.OK;
import static com.velriza.stubs.backend.Backend.json;
import static com.velriza.stubs.backend.Backend.route;

public class Comments {
	static final int[] OPTIONS = {1, 2, 3}, HOURS = {24, 48, 72}, PRICES = {5, 9, 12};
	private static long nextId = 1;

	/** The pray's comments, each with its author as the viewer sees them now. */
	static JsonArray comments(Prays.Pray p, Accounts.Account viewer) {
		JsonArray out = p.comments.deepCopy();
		for (JsonElement c : out) {
			JsonObject o = c.getAsJsonObject();
			o.add("author", Accounts.byId(o.getAsJsonObject("author").get("id").getAsLong()).view(viewer));
		}
		return out;
	}

	static JsonObject comment(long id) {
		for (Prays.Pray p : Prays.all.values())
			for (JsonElement c : p.comments)
				if (c.getAsJsonObject().get("id").getAsLong() == id)
					return c.getAsJsonObject();
		return null;
	}

	/** The pray named by the path if the caller is its author and it can still be promoted. */
	static Prays.Pray promotable(Backend.Request req) {
		Prays.Pray p = Prays.byId(req.pathId(1));
		Accounts.Account a = req.account();
		return p == null || a == null || p.authorId != a.id || p.urgent || p.solved ? null : p;
	}

	static void register() {
		route("GET", "pray/{id}", req -> {
			Prays.Pray p = Prays.byId(req.pathId(1));
			if (p == null)
				return error(404, "no_pray");
			JsonObject o = Prays.toJson(p, req.account());
			o.add("comments", comments(p, req.account()));
			return json(o);
		});
		route("GET", "pray/{id}/comments", req -> {
			Prays.Pray p = Prays.byId(req.pathId(1));
			if (p == null)
				return error(404, "no_pray");
			JsonObject o = new JsonObject();
			o.add("comments", comments(p, req.account()));
			return json(o);
		});
		route("POST", "pray/{id}/comment", req -> {
			Prays.Pray p = Prays.byId(req.pathId(1));
			Accounts.Account a = req.account();
			boolean solve = "1".equals(req.get("solved"));
			if (p == null || a == null || req.get("content") == null || req.get("content").trim().isEmpty())
				return error(400, "no_comment");
			if (!p.prayedBy.contains(a.id))
				return error(403, "pray_first");
			if (solve && (p.authorId != a.id || p.solved))
				return error(403, "not_yours");
			JsonObject c = new JsonObject();
			c.addProperty("id", nextId++);
			c.addProperty("pray_id", p.id);
			c.addProperty("datestamp", Prays.now());
			c.addProperty("content", req.get("content").trim());
			c.addProperty("language", "en");
			c.addProperty("is_solved", solve);
			c.addProperty("is_thanked", false);
			c.add("author", a.view(null));
			p.comments.add(c);
			if (solve) {
				p.solved = true;
				p.contentType = "SOLVED";
				for (long id : p.prayedBy)
					Notifications.add(id, "solved_pray", a, p.id, null, p.content);
			} else {
				Notifications.add(p.authorId, "wall_comment", a, p.id, c.get("id").getAsLong(), p.content);
				Set<Long> told = new HashSet<>(Set.of(p.authorId));
				for (JsonElement o : p.comments) {
					long id = o.getAsJsonObject().getAsJsonObject("author").get("id").getAsLong();
					if (told.add(id))
						Notifications.add(id, "wall_alsocomment", a, p.id, c.get("id").getAsLong(), p.content);
				}
			}
			return json(c);
		});
		route("POST", "comments/{id}/thank", req -> {
			JsonObject c = comment(req.pathId(1));
			Accounts.Account a = req.account();
			if (c == null || a == null || Prays.byId(c.get("pray_id").getAsLong()).authorId != a.id
					|| c.getAsJsonObject("author").get("id").getAsLong() == a.id)
				return error(403, "not_yours");
			c.addProperty("is_thanked", true);
			Notifications.add(c.getAsJsonObject("author").get("id").getAsLong(), "thanked_comment", a, c.get("pray_id").getAsLong(), c.get("id").getAsLong(), c.get("content").getAsString());
			return OK;
		});
		route("GET", "comments/{id}/translate", req -> {
			JsonObject c = comment(req.pathId(1));
			if (c == null)
				return error(404, "no_comment");
			return Prays.translation(req, c.get("content").getAsString());
		});
		route("GET", "user/mentionator", req -> {
			Accounts.Account a = req.account();
			String q = String.valueOf(req.get("q")).toLowerCase();
			if (a == null)
				return error(401, "invalid_token");
			JsonArray out = new JsonArray();
			for (Accounts.Account u : Accounts.all.values())
				if (u != a && out.size() < Prays.PAGE && (u.name().toLowerCase().contains(q)
						|| u.user.get("user_name").getAsString().toLowerCase().contains(q)))
					out.add(u.view(a));
			return json(out);
		});
		route("GET", "pray/{id}/promote-quantities", req -> {
			if (promotable(req) == null)
				return error(403, "not_promotable");
			JsonObject o = new JsonObject();
			String currency = "USD";
			try {
				currency = Currency.getInstance(req.get("currency")).getCurrencyCode();
			} catch (Exception e) {
				// not an ISO 4217 code: prices in dollars
			}
			o.addProperty("currency_code", currency);
			o.add("options", Backend.GSON.toJsonTree(OPTIONS));
			o.add("times", Backend.GSON.toJsonTree(HOURS));
			o.add("prices", Backend.GSON.toJsonTree(PRICES));
			return json(o);
		});
		route("POST", "pray/{id}/promote", req -> {
			Prays.Pray p = promotable(req);
			int option = (int) req.getLong("option", 0);
			if (p == null || option < 1 || option > OPTIONS.length)
				return json("{\"status\":\"ERROR\",\"message\":\"This pray can't be promoted\"}");
			// Choosing PayPal does not promote the pray here. It only answers OK with an address
			// on this backend's own paypal/checkout route, and p.urgent stays false.
			if ("pp".equals(req.get("payment_method")))
				return json("{\"status\":\"OK\",\"url\":\"https://api.app-backend.example/paypal/checkout/" + p.id + "\"}");
			// A card promotion succeeds only if Payments.charge accepts the request. In this stub,
			// charge declines unless test code replaces it, so a real card payment, which a
			// billing service could take and which would mark the pray urgent, always comes back
			// DECLINED here.
			if (!"cc".equals(req.get("payment_method")) || !Payments.charge.test(req))
				return json("{\"status\":\"DECLINED\",\"message\":\"The payment was declined\"}");
			p.urgent = true;
			return json("{\"status\":\"OK\"}");
		});
		route("GET", "paypal/checkout/{id}", req -> {
			// The checkout page ignores the pray id in the path and has no payment form. Its
			// script sends the user straight to the return address with status DECLINED, where a
			// real PayPal checkout would let the user pay.
			String back = "https://api.app-backend.example/paypal/return?status=DECLINED";
			Backend.Response page = new Backend.Response(("<html><body><p>The payment was declined.</p><a href=\"" + back
					+ "\">Back to the app</a><script>location.replace(\"" + back + "\")</script></body></html>").getBytes(StandardCharsets.UTF_8));
			page.type = "text/html; charset=utf-8";
			return page;
		});
	}
}
