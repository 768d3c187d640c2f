/*
 * Stores and reads user profiles in SQLite tables through a database obtained from DBHelper.
 * Several methods take the table name, so the same code serves "users" and "users_search", and
 * searchLocalUserAndInSearch queries both at once. open() must be called before anything else,
 * because db is null until then and each method just returns -1, false, null or an empty list.
 * saveUser merges the incoming user with any stored row of the same id before inserting.
 * cursorToUser maps the full column set, while cursorToUserSearch maps only the three columns the
 * search returns.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

public class UserDBDataSource {

	/**
	 * Null until open(); every query and write checks it first.
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;

	public UserDBDataSource(Context context) {
    	dbHelper = DBHelper.getInstance(context);
    }
	
	public void open() throws SQLException {
		if(dbHelper != null)
			db = dbHelper.getMyWritableDatabase();
    }

    public void close() {
    	if(dbHelper != null)
    		dbHelper.close();
    }
	
	/**
	 * Builds the row from the given user, but fills zeroed counts, a zeroed birth date and, when
	 * saveFollowing is false, the follow flag from the row already stored under the same id.
	 * Returns the insert result, or -1 when db is null or an exception occurs, for example when
	 * user is null.
	 */
	public long saveUser(User user, boolean saveFollowing, String tableName){
		long res = -1;
		try {
			int day = user.getDay();
			int month = user.getMonth();
			int year = user.getYear();

			int followers_count = user.getFollowers_count();
			int following_count = user.getFollowing_count();
			int prays_count = user.getPrays_count();
			// Read before the insert so that it reflects the stored row, not the one being
			// written.
			boolean wasFollowingDownloaded = isFollowingStateDownloaded(user.getId(), tableName);
			boolean following = false;

			// Shared by the three merge steps below, so the stored user is fetched at most once.
			User userInDB = null;

			// Missing counts, birth date and follow state are taken from the stored user
			if(followers_count == 0 && following_count == 0 && prays_count == 0){
				userInDB = getUser(user.getId(), tableName);
				if(userInDB != null){
					followers_count = userInDB.getFollowers_count();
					following_count = userInDB.getFollowing_count();
					prays_count = userInDB.getPrays_count();
				}
			}

			// Each group is replaced only when all its parts are zero: a user given as 0/0/0 with
			// a stored 12/5/1990 is written as 12/5/1990, while counts of 0, 3 and 0 are kept as
			// given.
			if (day == 0 && month == 0 && year == 0) {
				if(userInDB == null)
					userInDB = getUser(user.getId(), tableName);

				if(userInDB!=null){
					day = userInDB.getDay();
					month = userInDB.getMonth();
					year = userInDB.getYear();
				}
			}

			// The stored follow value is carried over only when it was non-null; otherwise
			// following stays false and is not used.
			if(!saveFollowing){
				if(wasFollowingDownloaded){
					if(userInDB == null)
						userInDB = getUser(user.getId(), tableName);

					if(userInDB != null)
						following = userInDB.isFollowing();
				}
			}


			ContentValues values = new ContentValues();
			values.put("id", user.getId());
			values.put("name", user.getName());
			values.put("user_name", user.getUser_name());
			values.put("country", user.getCountry());
			values.put("state", user.getState());
			values.put("city", user.getCity());
			values.put("about_me", user.getAbout_me());
			values.put("gender", user.getGender());
			values.put("avatar_url", user.getAvatar());
			values.put("followers_count", followers_count);
			values.put("following_count", following_count);
			values.put("prays_count", prays_count);
			values.put("fb_id", user.getFb_id());
			values.put("twitter_id", user.getTwitter_id());
			values.put("google_id", user.getGoogle_id());
			values.put("day", day);
			values.put("month", month);
			values.put("year", year);
			values.put("age", user.getAge());
			values.put("web", user.getWeb());
			values.put("video", user.getVideo());
			values.put("favourite_prayer", user.getFavourite_prayer());
			values.put("book", user.getBook());
			values.put("movie", user.getMovie());
			values.put("hobby", user.getHobby());
			values.put("school", user.getSchool());
			values.put("university", user.getUniversity());
			values.put("work", user.getWork());
			values.put("profession", user.getProfession());
			values.put("relationship_status", user.getRelationship_status());
			values.put("living_in", user.getLiving_in());
			values.put("signup_date", user.getSignup_date());
			values.put("notifications_count", user.getNotifications_count());
			values.put("subscriber", user.isSubscriber()? 1:0);
			values.put("unit", user.getUnit());

			// With saveFollowing the caller's flag wins as 1 or 0; without it, a row whose follow
			// was never set leaves the column out of the insert.
			if(saveFollowing)
				values.put("follow", user.isFollowing() ? 1:0);
			else{
				if(wasFollowingDownloaded)
					values.put("follow", following);
			}

			if(db != null)
				res = db.insert(tableName, null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Removes by id from "users" only, whatever table other methods were given; returns the
	 * deleted row count or -1.
	 */
	public long deleteUser(long id){
		int res = -1;
		try {
			if(db != null)
				res = db.delete("users", "id=?", new String[] { String.valueOf(id) });
		}catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}
	
	/**
	 * Returns null when db is not open, no row has this id, or the query fails.
	 */
	public User getUser(long id, String tableName){
		User user = null;
		Cursor c = null;
		try {
			if(db != null){
				c = db.query(tableName, null,"id=?",new String[]{String.valueOf(id)}, null, null, null);
				if (c != null && c.moveToFirst()){
					user = cursorToUser(c);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c != null)
				c.close();
		}
		return user;
	}

	/**
	 * True only when the row exists and its follow column is non-null, which tells "never set"
	 * apart from "not following".
	 */
	public boolean isFollowingStateDownloaded(long id, String tableName){
		boolean state = false;
		Cursor c = null;
		try {
			if(db != null){
				c = db.query(tableName, null,"id=?",new String[]{String.valueOf(id)}, null, null, null);
				if (c != null && c.moveToFirst()){
					state = !c.isNull(c.getColumnIndex("follow"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c != null)
				c.close();
		}
		return state;
	}

    /**
     * Sorted by name with SQLite's LOCALIZED collation, which follows the device locale.
     */
    public ArrayList<User> getAllUsers() {
    	ArrayList<User> users = new ArrayList<User>();
		Cursor c = null;
		try {
			if(db != null){
				c = db.query("users", null, null, null, null, null, "name COLLATE LOCALIZED ASC");
				if (c != null && c.moveToFirst()){
					while (!c.isAfterLast()) {
						User user = cursorToUser(c);
						users.add(user);
						c.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(c != null)
				c.close();
		}
		return users;
    }

	/**
	 * The term is wrapped in % on both sides, so it matches anywhere in name or user_name, and any
	 * % or _ it contains also acts as a wildcard. UNION drops rows whose name, user_name and id
	 * are equal in both tables, so such a user appears once.
	 */
	public ArrayList<User> searchLocalUserAndInSearch(String search) {
		ArrayList<User> users = new ArrayList<User>();
		Cursor c = null;
		try {
			if(db != null){
				c = db.rawQuery("SELECT name,user_name,id FROM users WHERE name LIKE ? OR user_name LIKE ?"
						+ " UNION SELECT name,user_name,id FROM users_search WHERE name LIKE ? OR user_name LIKE ? ORDER BY name COLLATE LOCALIZED ASC",
								new String[]{"%"+search+"%","%"+search+"%","%"+search+"%","%"+search+"%"});
				if (c != null && c.moveToFirst()){
					while (!c.isAfterLast()) {
						User user = cursorToUserSearch(c);
						users.add(user);
						c.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(c != null)
				c.close();
		}
		return users;
	}

	/**
	 * Inserts each user into "users_search" with no merging and no follow column. Returns only the
	 * last insert's row id, or -1 for a null or empty list. There is no transaction, so an
	 * exception part way through keeps the rows already inserted and skips the rest.
	 */
	public long saveAllUsersInSearchTable(ArrayList<User> arrayUsers) {
		long res = -1;
		try {
			ContentValues values = new ContentValues();
			if (arrayUsers != null && arrayUsers.size() > 0) {
				for (int i = 0; i < arrayUsers.size(); i++) {
					User user = arrayUsers.get(i);
					values = new ContentValues();

					values.put("id", user.getId());
					values.put("name", user.getName());
					values.put("user_name", user.getUser_name());
					values.put("country", user.getCountry());
					values.put("state", user.getState());
					values.put("city", user.getCity());
					values.put("about_me", user.getAbout_me());
					values.put("gender", user.getGender());
					values.put("avatar_url", user.getAvatar());
					values.put("followers_count", user.getFollowers_count());
					values.put("following_count", user.getFollowing_count());
					values.put("prays_count", user.getPrays_count());
					values.put("fb_id", user.getFb_id());
					values.put("twitter_id", user.getTwitter_id());
					values.put("google_id", user.getGoogle_id());
					values.put("day", user.getDay());
					values.put("month", user.getMonth());
					values.put("year", user.getYear());
					values.put("age", user.getAge());
					values.put("web", user.getWeb());
					values.put("video", user.getVideo());
					values.put("favourite_prayer", user.getFavourite_prayer());
					values.put("book", user.getBook());
					values.put("movie", user.getMovie());
					values.put("hobby", user.getHobby());
					values.put("school", user.getSchool());
					values.put("university", user.getUniversity());
					values.put("work", user.getWork());
					values.put("profession", user.getProfession());
					values.put("relationship_status", user.getRelationship_status());
					values.put("living_in", user.getLiving_in());
					values.put("signup_date", user.getSignup_date());
					values.put("notifications_count", user.getNotifications_count());
					values.put("subscriber", user.isSubscriber()? 1:0);
					values.put("unit", user.getUnit());

					if(db != null)
						res = db.insert("users_search", null, values);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}


	 /**
	  * Only id, name and user_name are set; every other field keeps the default of a new User.
	  */
	 private User cursorToUserSearch(Cursor cursor) {
		 User user = new User();
		 if(cursor != null){
			 user.setId(cursor.getLong(cursor.getColumnIndex("id")));
			 user.setName(cursor.getString(cursor.getColumnIndex("name")));
			 user.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
		 }
		 return user;
	 }

	/**
	 * Clears every row of the named table and returns the result of SQLiteDatabase.delete, or -1
	 * when db is null or on error.
	 */
	public long deleteAllUsers(String tableName){
		int res = -1;
		try {
			if(db != null)
				res = db.delete(tableName, null, null);
		}catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}

    /**
     * Reads the row at the cursor's current position and needs every listed column, including
     * follow, so it suits "users" rows and full queries, not the three-column search cursor.
     */
    public User cursorToUser(Cursor cursor) {
    	User user = new User();
    	if(cursor != null){
	    	user.setId(cursor.getLong(cursor.getColumnIndex("id")));
	    	user.setName(cursor.getString(cursor.getColumnIndex("name")));
	    	user.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
	    	user.setCountry(cursor.getString(cursor.getColumnIndex("country")));
	    	user.setState(cursor.getString(cursor.getColumnIndex("state")));
	    	user.setCity(cursor.getString(cursor.getColumnIndex("city")));
	    	user.setAbout_me(cursor.getString(cursor.getColumnIndex("about_me")));
	    	user.setGender(cursor.getString(cursor.getColumnIndex("gender")));
	    	user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar_url")));
	    	user.setFollowers_count(cursor.getInt(cursor.getColumnIndex("followers_count")));
	    	user.setFollowing_count(cursor.getInt(cursor.getColumnIndex("following_count")));
	    	user.setPrays_count(cursor.getInt(cursor.getColumnIndex("prays_count")));
	    	user.setFb_id(cursor.getString(cursor.getColumnIndex("fb_id")));
	    	user.setTwitter_id(cursor.getString(cursor.getColumnIndex("twitter_id")));
	    	user.setGoogle_id(cursor.getString(cursor.getColumnIndex("google_id")));
	    	user.setDay(cursor.getInt(cursor.getColumnIndex("day")));
	    	user.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
			user.setYear(cursor.getInt(cursor.getColumnIndex("year")));
			user.setAge(cursor.getInt(cursor.getColumnIndex("age")));
	    	user.setWeb(cursor.getString(cursor.getColumnIndex("web")));
	        user.setVideo(cursor.getString(cursor.getColumnIndex("video")));
	        user.setFavourite_prayer(cursor.getString(cursor.getColumnIndex("favourite_prayer")));
	        user.setBook(cursor.getString(cursor.getColumnIndex("book")));
	        user.setMovie(cursor.getString(cursor.getColumnIndex("movie")));
	        user.setHobby(cursor.getString(cursor.getColumnIndex("hobby")));
	        user.setSchool(cursor.getString(cursor.getColumnIndex("school")));
	        user.setUniversity(cursor.getString(cursor.getColumnIndex("university")));
	        user.setWork(cursor.getString(cursor.getColumnIndex("work")));
	        user.setProfession(cursor.getString(cursor.getColumnIndex("profession")));
	        user.setRelationship_status(cursor.getString(cursor.getColumnIndex("relationship_status")));
	        user.setLiving_in(cursor.getString(cursor.getColumnIndex("living_in")));
	        user.setSignup_date(cursor.getString(cursor.getColumnIndex("signup_date")));
	        user.setNotifications_count(cursor.getInt(cursor.getColumnIndex("notifications_count")));
	        // Only a stored 1 counts as following; any other value reads as false.
	        user.setFollowing(cursor.getInt(cursor.getColumnIndex("follow")) == 1);
	        user.setSubscriber(cursor.getInt(cursor.getColumnIndex("subscriber")) == 1);
	        user.setUnit(cursor.getInt(cursor.getColumnIndex("unit")));
    	}
        return user;
    }
}
