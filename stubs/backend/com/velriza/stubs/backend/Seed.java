/*
 * Backend replacement (stubs/): a few users (password "password") and prays made when the server
 * starts, so that a first start shows content.
 */
package com.velriza.stubs.backend;

public class Seed {
	static void load() throws Exception {
		Accounts.Account ana = Accounts.create("Ana Ruiz", "anaruiz", "ana@example.com", "password", 12, 3, 1985);
		Accounts.Account tom = Accounts.create("Tom Berg", "tomberg", "tom@example.com", "password", 2, 7, 1990);
		Accounts.Account lea = Accounts.create("Lea Novak", "leanovak", "lea@example.com", "password", 21, 11, 1978);
		ana.user.addProperty("city", "Seville");
		ana.user.addProperty("country", "Spain");
		tom.user.addProperty("city", "Oslo");
		tom.user.addProperty("country", "Norway");
		ana.following.add(tom.id);
		tom.following.add(lea.id);
		lea.following.add(ana.id);

		long now = Prays.now(), hour = 3600;
		Prays.create(lea, "Please pray for my mother's surgery tomorrow morning. #healing", now - 60 * hour).prayedBy.add(ana.id);
		Prays.create(tom, "Grateful for a new job after a long search. #thanks", now - 40 * hour).contentType = "THANKSGIVING";
		Prays.Pray es = Prays.create(ana, "Oremos por la paz en nuestras familias.", now - 30 * hour);
		es.language = "es";
		es.featured = true;
		Prays.Pray mention = Prays.create(tom, "Pray with me for our team, @anaruiz has a hard week. #healing", now - 20 * hour);
		mention.mentions.add(Backend.GSON.toJsonTree(java.util.Map.of("id", ana.id, "username", "anaruiz")));
		Prays.Pray solved = Prays.create(lea, "My son found his way home. Thank you all for praying.", now - 10 * hour);
		solved.solved = true;
		solved.contentType = "SOLVED";
		Prays.create(ana, "Strength for everyone caring for a sick loved one today.", now - 2 * hour)
				.reprayedBy.put(lea.id, now - hour);
	}
}
