/*
 * Keeps a local table of follower users. A caller builds the source and calls open() to take the
 * writable database from DBHelper. It then saves, lists or deletes rows, and finally calls
 * close(). Every write and query first checks db, so until open() has set it they do nothing and
 * return -1 or an empty list. Rows map to User objects field by field, with the follow flag stored
 * as 1 or 0.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

public class FollowersDBDataSource {

	private SQLiteDatabase db;
	private DBHelper dbHelper;
	
	public FollowersDBDataSource(Context context){
		dbHelper = DBHelper.getInstance(context);
	}

	public void open() throws SQLException {
		if(dbHelper != null){
			db = dbHelper.getMyWritableDatabase();
		}
	}

	public void close() {
		if(dbHelper != null){
			dbHelper.close();
		}
	}

	/**
	 * Inserts the whole list in one transaction. Returns the row id of the last insert, or -1 when
	 * the list is null or empty, that last insert failed, or a thrown exception rolled back every
	 * row.
	 */
	public long saveFollowers(ArrayList<User> arrayUser) {
		long result = -1;
		try {
			if(db != null){
				db.beginTransaction();
			}
			if(arrayUser != null){
				for(User follower : arrayUser){
					ContentValues values = new ContentValues();
					values.put("id", follower.getId());
					values.put("name", follower.getName());
					values.put("user_name", follower.getUser_name());
					values.put("avatar", follower.getAvatar());
					values.put("city", follower.getCity());
					values.put("state", follower.getState());
					values.put("country", follower.getCountry());
					values.put("follow", follower.isFollowing() ? 1 : 0);
					if(db != null){
						result = db.insert("followers", null, values);
					}
				}
			}
			if(db != null){
				db.setTransactionSuccessful();
			}
		} catch(Exception e){
			e.printStackTrace();
			result = -1;
		} finally {
			if(db != null){
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Returns how many rows matched the id, so 0 when none did. Returns -1 when open() was not
	 * called or the delete threw.
	 */
	public long deleteFollower(long id) {
		int result = -1;
		try {
			if(db != null){
				result = db.delete("followers", "id =?", 
						new String[]{ String.valueOf(id) });
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Empties whichever table is named, not only followers, and returns the number of rows
	 * removed. Returns -1 when db is null or the delete threw.
	 */
	public long deleteAllFollowers(String tableName) {
		int result = -1;
		try {
			if(db != null){
				result = db.delete(tableName, null, null);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns at most 20 followers, sorted by name with localized collation. An empty table, a
	 * missing open() or a failed query gives an empty list, never null.
	 */
	public ArrayList<User> getAllFollowers() {
		ArrayList<User> followers = new ArrayList<User>();
		Cursor cursor = null;
		try {
			if(db != null){
				cursor = db.query("followers", null, null, null, null, null, "name COLLATE LOCALIZED ASC", "20");
				if(cursor != null){
					// On an empty result moveToFirst leaves the cursor after the last row, so the
					// loop body never runs.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						User user = cursorToFollower(cursor);
						followers.add(user);
						cursor.moveToNext();
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return followers;
	}

	private User cursorToFollower(Cursor cursor) {
		User user = new User();
		if(cursor != null){
			user.setId(cursor.getLong(cursor.getColumnIndex("id")));
			user.setName(cursor.getString(cursor.getColumnIndex("name")));
			user.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
			user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
			user.setCity(cursor.getString(cursor.getColumnIndex("city")));
			user.setState(cursor.getString(cursor.getColumnIndex("state")));
			user.setCountry(cursor.getString(cursor.getColumnIndex("country")));
			int follow = cursor.getInt(cursor.getColumnIndex("follow"));
			// Any stored value other than 1 reads as not following.
			user.setFollowing((follow == 1) ? true : false);
		}
		return user;
	}
}
