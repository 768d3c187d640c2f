/*
 * Backend replacement (stubs/): the Payments part, a stand-in for the card billing service that
 * can't be had. POST pay/bt answers every donation unpaid (a decline the app shows); only test
 * code may replace `charge` (through reflection) to make a payment go through.
 */
package com.velriza.stubs.backend;

import java.util.function.Predicate;

import static com.velriza.stubs.backend.Backend.json;
import static com.velriza.stubs.backend.Backend.route;

public class Payments {
	/** Whether the billing service takes a payment; always declines outside tests. */
	public static Predicate<Object> charge = req -> false;

	static void register() {
		route("POST", "pay/bt", req -> {
			Accounts.Account a = Accounts.byId(req.getLong("user_id", 0));
			if (a == null || !charge.test(req))
				return json("{\"status\":\"DECLINED\",\"message\":\"The payment was declined\"}");
			a.user.addProperty("subscriber", true);
			return json("{\"status\":\"OK\"}");
		});
	}
}
