/*
 * Saves Pray records to a local SQLite database and reads them back, in tables the caller names,
 * such as "prays", "prays_search" and "my_five". Callers must call open() before any read or
 * write, because every method checks db for null and otherwise returns its default. Saving writes
 * the pray row first and then hands its author, repray author and comments to UserDBDataSource and
 * CommentDBDataSource, all while this object's transaction is open. Reading rebuilds each row
 * through cursorToPray, which uses the same helpers to fetch users and comments. Exceptions are
 * printed and swallowed, so failures show up as -1, an empty list or null.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.Comment;
import com.velriza.obj.Mentions;
import com.velriza.obj.Pray;

import java.sql.SQLException;
import java.util.ArrayList;

public class PrayDBDataSource {

    /**
     * Helper from DBHelper.getInstance; open() and close() both go through it.
     */
    private DBHelper dbHelper;
    // Database fields
    private SQLiteDatabase db;

    public PrayDBDataSource(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * If the helper is null, db stays null and every method afterwards returns its default result
     * without touching storage.
     */
    public void open() throws SQLException {
        if (dbHelper != null)
            db = dbHelper.getMyWritableDatabase();
    }

    /**
     * Closes the helper, not db directly; the db field is not cleared and still refers to the old
     * handle.
     */
    public void close() {
        if (dbHelper != null)
            dbHelper.close();

    }

    /**
     * Sets can_pray to false and stores the new count on the pray_chats row with this id. Always
     * returns -1, because the row count from update is not passed back.
     */
    public long updatePrayForChat(long id, int count) {
        long insertId = -1;

        try {
            ContentValues values = new ContentValues();
            // SQLite has no boolean type, so false is stored as 0.
            values.put("can_pray", false);
            values.put("prays_count", count);

            if (db != null)
                db.update("pray_chats", values, "id=?", new String[]{String.valueOf(id)});

        } catch (Exception e) {
            e.printStackTrace();
        }

        return insertId;
    }

    /**
     * Inserts one pray and its related users and comments in a single transaction, so a failure
     * rolls back the pray row. Returns the new row id, or -1 if the insert failed or db is null.
     * Users always go to the "users" table here, whatever tableName is.
     */
    public long savePray (Pray pray, UserDBDataSource userDBDataSource, CommentDBDataSource commentDBDataSource, String tableName) {
        long insertId = -1;

        try {
            if (db != null)
                db.beginTransaction();

            ContentValues values = new ContentValues();
            if (pray != null) {
                values.put("id", pray.getId());
                values.put("is_repray", (pray.getIs_repray() ? 1 : 0));
                values.put("datestamp", pray.getDatestamp());
                // A null user throws here; the catch below then skips setTransactionSuccessful, so
                // nothing is committed.
                values.put("author", pray.getUser().getId());
                // -1 stands for "no repray author"; cursorToPray later passes this -1 to getUser.
                values.put("author_repray", (pray.getReprayUser() != null)?pray.getReprayUser().getId(): -1L);
                values.put("content", pray.getContent());
                values.put("can_pray", (pray.isCan_pray() ? 1 : 0));
                values.put("can_repray", (pray.isCan_repray() ? 1 : 0));
                values.put("is_favourite", (pray.isIs_favourite() ? 1 : 0));
                String date_due = pray.getDate_due();
                // A missing due date is stored as an empty string, not as NULL.
                values.put("date_due", (date_due != null) ? date_due : "");
                values.put("language", pray.getLanguage());
                values.put("original_id", pray.getOriginal_id());
                values.put("prays_count", pray.getPrays_count());
                values.put("my_five_checked", pray.isMy_five_checked());
                values.put("photo_url", pray.getPhoto_url());

                // Builds "id;username" pairs joined by ';'. For example, (5,"ann") and (9,"bo")
                // become "5;ann;9;bo;", which is trimmed to "5;ann;9;bo". This is the format
                // cursorToPray parses. An empty list stores "", and null mentions leave the column
                // unset.
                if (pray.getMentions() != null) {
                    ArrayList<Mentions> mentions = pray.getMentions();
                    StringBuilder sb = new StringBuilder();

                    for (Mentions mention: mentions) {
                        sb.append(mention.getId() + ";" + mention.getUsername() + ";");
                    }

                    String proper = sb.toString();

                    try {
                        if (proper.endsWith(";"))
                            proper = proper.substring(0, proper.lastIndexOf(";"));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    values.put("mentions", proper);
                }

                values.put("featured", (pray.isFeatured() ? 1 : 0));
                values.put("can_promote", (pray.isCan_promote() ? 1 : 0));
                values.put("content_type", pray.getContent_type());
                values.put("is_solved", (pray.is_solved() ? 1 : 0));
                values.put("is_poked", (pray.is_poked()? 1: 0));

                // db.insert reports an error by returning -1 instead of throwing, so the
                // transaction can still commit without the pray row.
                if (db != null)
                    insertId = db.insert(tableName, null, values);

                if (pray.getUser() != null)
                    userDBDataSource.saveUser(pray.getUser(), false, "users");

                if (pray.getReprayUser() != null)
                    userDBDataSource.saveUser(pray.getReprayUser(), false, "users");

                if (pray.getComments() != null && pray.getComments().size() > 0) {
                    commentDBDataSource.saveComments(pray.getComments(), pray.getId());

                    // Each comment's author is stored so that comments read back later can be
                    // resolved to users.
                    for (Comment comment : pray.getComments())
                        userDBDataSource.saveUser(comment.getUser(), false, "users");
                }
            }

            // Marked successful only after every write above has finished; endTransaction in the
            // finally block commits if so and rolls back otherwise.
            if (db != null)
                db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return insertId;
    }

    /**
     * Batch version of savePray run in one transaction. It returns the row id of the last insert
     * only, or -1. A null list throws and is caught, and null elements are skipped.
     */
    public long savePrays (ArrayList<Pray> arrayPray, UserDBDataSource userDBDataSource, CommentDBDataSource commentDBDataSource, String tableName) {
        long insertId = -1;

        try {
            if (db != null)
                db.beginTransaction();

            String userTable = "users";
            // Search results keep their users in users_search, so search data stays apart from the
            // main users table; cursorToPray applies the same mapping when reading.
            if (tableName != null && tableName.equals("prays_search"))
                userTable = "users_search";

            for (Pray pray: arrayPray) {
                ContentValues values = new ContentValues();

                if (pray != null) {
                    values.put("id", pray.getId());
                    values.put("is_repray", (pray.getIs_repray() ? 1 : 0));
                    values.put("datestamp", pray.getDatestamp());
                    values.put("author", pray.getUser().getId());
                    values.put("author_repray", (pray.getReprayUser() != null)?pray.getReprayUser().getId(): -1L);
                    values.put("content", pray.getContent());
                    values.put("can_pray", (pray.isCan_pray() ? 1 : 0));
                    values.put("can_repray", (pray.isCan_repray() ? 1 : 0));
                    values.put("is_favourite", (pray.isIs_favourite() ? 1 : 0));
                    String date_due = pray.getDate_due();
                    values.put("date_due", (date_due != null) ? date_due : "");
                    values.put("language", pray.getLanguage());
                    values.put("original_id", pray.getOriginal_id());
                    values.put("prays_count", pray.getPrays_count());
                    boolean my_five_checked = pray.isMy_five_checked();

                    // Keep the locally stored checked state for "my five" prays
                    if (tableName != null && tableName.equals("my_five")) {
                        // Only an unchecked incoming value is replaced. For example, an incoming
                        // false with a stored true keeps true; an incoming true is never
                        // overridden. The lookup runs before this pray's insert, so it reads the
                        // row that was saved earlier.
                        if (!my_five_checked) {
                            // getPray also loads users and comments, although only the checked
                            // flag is used here.
                            Pray dbPray = getPray(pray.getId(), userDBDataSource, commentDBDataSource, tableName);

                            my_five_checked = (dbPray == null) ? my_five_checked : dbPray.isMy_five_checked();

                            // The caller's Pray object is updated as well, so it matches what gets
                            // stored.
                            pray.setMy_five_checked(my_five_checked);
                        }
                    }

                    values.put("my_five_checked", my_five_checked);
                    values.put("photo_url", pray.getPhoto_url());

                    if (pray.getMentions() != null) {
                        ArrayList<Mentions> mentions = pray.getMentions();
                        StringBuilder sb = new StringBuilder();

                        for (Mentions mention: mentions) {
                            sb.append(mention.getId() + ";" + mention.getUsername() + ";");
                        }

                        String proper = sb.toString();

                        try {
                            if (proper.endsWith(";"))
                                proper = proper.substring(0, proper.lastIndexOf(";"));
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                        values.put("mentions", proper);
                    }

                    values.put("featured", (pray.isFeatured() ? 1 : 0));
                    values.put("can_promote", (pray.isCan_promote() ? 1 : 0));
                    values.put("content_type", pray.getContent_type());
                    values.put("is_solved", (pray.is_solved() ? 1 : 0));
                    values.put("is_poked", (pray.is_poked()? 1: 0));

                    if (db != null)
                        insertId = db.insert(tableName, null, values);

                    if (pray.getUser() != null)
                        userDBDataSource.saveUser(pray.getUser(), false, userTable);

                    if (pray.getReprayUser() != null)
                        userDBDataSource.saveUser(pray.getReprayUser(), false, userTable);

                    // Unlike savePray, a null commentDBDataSource is accepted here; comments are
                    // then skipped.
                    if (commentDBDataSource != null && pray.getComments() != null && pray.getComments().size() > 0) {
                        commentDBDataSource.saveComments(pray.getComments(), pray.getId());

                        for (Comment comment : pray.getComments())
                            userDBDataSource.saveUser(comment.getUser(), false, userTable);
                    }
                }
            }

            if (db != null)
                db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return insertId;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id, or -1 if db is null
     * or the delete throws.
     */
    public long deletePray(long id, String tableName) {
        long returnVal = -1;
        try {
            if (db != null)
                returnVal = db.delete(tableName, "id =?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * A null where clause deletes every row in the table; the number of rows removed is returned.
     */
    public long deleteAllPrays(String tableName) {
        long returnVal = -1;

        try {
            if (db != null)
                returnVal = db.delete(tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * Returns at most 20 prays ordered by _index. selection is a raw WHERE clause without
     * arguments, so the caller must build it, and null means no filter. On an exception, the rows
     * read before the failure are still returned.
     */
    public ArrayList<Pray> getAllPrays(UserDBDataSource userDBDataSource, CommentDBDataSource commentDBDataSource, String tableName, String selection) {
        ArrayList<Pray> prays = new ArrayList<Pray>();
        Cursor cursor = null;

        try {
            if (db != null)
                cursor = db.query(tableName, null, selection, null, null, null, "_index ASC", "20");

            if (cursor != null) {
                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop does not
                // run and an empty list comes back.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Pray newPray = cursorToPray(cursor, userDBDataSource, commentDBDataSource, tableName);
                    prays.add(newPray);

                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null)
                cursor.close();
        }

        return prays;
    }

    /**
     * Substring search on content across prays and prays_search, newest id first. UNION drops rows
     * that are identical in both tables. Any % or _ inside q acts as a LIKE wildcard, because q is
     * not escaped.
     */
    public ArrayList<Pray> searchLocalPraysAndInSearch (String q, UserDBDataSource userDS, String tableName) {
        ArrayList<Pray> prays = new ArrayList<Pray>();
        Cursor cursor = null;

        try {
            if (db != null)
                cursor = db.rawQuery("SELECT * FROM prays WHERE content LIKE ? " +
                        "UNION " +
                        "SELECT * FROM prays_search WHERE content LIKE ? " +
                        "ORDER BY id DESC", new String[]{"%" + q + "%", "%" + q + "%"});

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Comments are not loaded (commentDS is null), and users are looked up in the
                    // user table chosen by tableName, whichever table the row came from.
                    Pray pray = cursorToPray(cursor, userDS, null, tableName);
                    prays.add(pray);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return prays;
    }

    /**
     * Same search limited to rows that have a photo, ordered by datestamp. NOT LIKE '' excludes
     * empty photo_url, and a NULL photo_url is also excluded because the comparison yields NULL.
     */
    public ArrayList<Pray> searchLocalPhotoPraysAndInSearch (String q, UserDBDataSource userDS, String tableName) {
        ArrayList<Pray> prays = new ArrayList<Pray>();
        Cursor cursor = null;

        try {
            if (db != null)
                cursor = db.rawQuery("SELECT * FROM prays WHERE content LIKE ? " +
                    "AND photo_url NOT LIKE '' " +
                    "UNION " +
                    "SELECT * FROM prays_search WHERE content LIKE ? " +
                    "AND photo_url NOT LIKE '' " +
                    "ORDER BY datestamp DESC", new String[]{"%" + q + "%", "%" + q + "%"});

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Pray pray = cursorToPray(cursor, userDS, null, tableName);
                    prays.add(pray);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return prays;
    }

    /**
     * Returns the first row with this id, or null if no row matches, db is null or reading fails.
     */
    public Pray getPray(long prayId, UserDBDataSource userDBDataSource, CommentDBDataSource commentDS, String tableName) {
        Pray pray = null;
        Cursor cursor = null;

        try {
            if (db != null)
                cursor = db.query(tableName, null, "id=?", new String[]{String.valueOf(prayId)}, null, null, null);

            pray = (cursor != null && cursor.moveToFirst()) ? cursorToPray(cursor, userDBDataSource, commentDS, tableName): null;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return pray;
    }

    /**
     * Rebuilds a Pray from the cursor's current row, reading columns by name so their order in the
     * table does not matter. userDS must be non-null, because it is called for both authors
     * without a check.
     */
    private Pray cursorToPray(Cursor cursor, UserDBDataSource userDS, CommentDBDataSource commentDS, String tableName) {
        String userTable = "users";
        if (tableName != null && tableName.equals("prays_search"))
            userTable = "users_search";

        Pray pray = new Pray ();

        if (cursor != null) {
            pray.setId(cursor.getLong(cursor.getColumnIndex("id")));
            pray.setIs_repray(cursor.getInt(cursor.getColumnIndex("is_repray")) == 1);
            pray.setDatestamp(cursor.getLong(cursor.getColumnIndex("datestamp")));
            pray.setUser(userDS.getUser(cursor.getLong(cursor.getColumnIndex("author")), userTable));
            pray.setReprayUser(userDS.getUser(cursor.getLong(cursor.getColumnIndex("author_repray")), userTable));
            pray.setContent(cursor.getString(cursor.getColumnIndex("content")));
            pray.setCan_pray(cursor.getInt(cursor.getColumnIndex("can_pray")) == 1);
            pray.setCan_repray(cursor.getInt(cursor.getColumnIndex("can_repray")) == 1);
            pray.setIs_favourite(cursor.getInt(cursor.getColumnIndex("is_favourite")) == 1);
            pray.setDate_due(cursor.getString(cursor.getColumnIndex("date_due")));
            pray.setLanguage(cursor.getString(cursor.getColumnIndex("language")));

            // Comments are fetched only when a CommentDBDataSource is supplied, so search queries
            // avoid that extra lookup.
            if (commentDS != null)
                pray.setComments(commentDS.getComments(cursor.getLong(cursor.getColumnIndex("id")), userDS));

            pray.setOriginal_id(cursor.getString(cursor.getColumnIndex("original_id")));
            pray.setPrays_count(cursor.getInt(cursor.getColumnIndex("prays_count")));
            // Stored by ContentValues.put(boolean) as 1 or 0, so comparing with 1 restores the
            // flag.
            pray.setMy_five_checked(cursor.getInt(cursor.getColumnIndex("my_five_checked")) == 1);
            pray.setPhoto_url(cursor.getString(cursor.getColumnIndex("photo_url")));

            // Mentions are stored as "id;username;id;username..."
            String stringMentions = cursor.getString(cursor.getColumnIndex("mentions"));
            // Parses pairs: "5;ann;9;bo" splits into [5, ann, 9, bo] and gives two mentions. A
            // stored "" splits into [""] and gives an empty list. A non-numeric id throws, which
            // keeps the mentions parsed before it.
            if (stringMentions != null) {
                ArrayList<Mentions> mentionsList = new ArrayList<>();

                try {
                    String[] ids_usernames = stringMentions.split(";");

                    for (int ii = 0; ii < ids_usernames.length; ii += 2) {
                        // Skips a trailing id that has no username after it, so an odd-length
                        // array does not overrun.
                        if (ii + 1 < ids_usernames.length)
                            mentionsList.add(new Mentions(Long.parseLong(ids_usernames[ii]), ids_usernames[ii+1]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set even after a parse error, so the pray carries whatever pairs were read
                // before the failure.
                pray.setMentions(mentionsList);
            }

            pray.setFeatured(cursor.getInt(cursor.getColumnIndex("featured")) == 1);
            pray.setCan_promote(cursor.getInt(cursor.getColumnIndex("can_promote")) == 1);
            pray.setContent_type(cursor.getString(cursor.getColumnIndex("content_type")));
            pray.setIs_solved(cursor.getInt(cursor.getColumnIndex("is_solved")) == 1);
            pray.setIs_poked(cursor.getInt(cursor.getColumnIndex("is_poked"))==1);
        }

        return pray;
    }
}
