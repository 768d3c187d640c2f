/*
 * Keeps a local table of followed users, paired with User objects column by column. The call order
 * is open() to take the writable database from DBHelper, then inserts, lookups or deletes, then
 * close(). Every method first checks db, so before open() they return -1, null or an empty list
 * instead of failing. getFollowing reads one row by id. getAllFollowing reads a sorted page of
 * rows and stamps each one with the caller's checkForAdd value. The follow flag is stored as 1 or
 * 0.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

public class FollowingDBDataSource {

	private SQLiteDatabase db;
	private DBHelper dbHelper;
	
	public FollowingDBDataSource(Context context){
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
	 * Inserts the whole list in one transaction. Returns the last insert's row id, or -1 when the
	 * list is null or empty or that insert failed. A thrown exception rolls back every row and
	 * returns -1.
	 */
	public long saveFollowing(ArrayList<User> arrayUser) {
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
						result = db.insert("following", null, values);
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
	 * Returns the number of rows whose id matched, 0 when none did. Returns -1 when db is null or
	 * the delete threw.
	 */
	public long deleteFollowing(long id) {
		int result = -1;
		try {
			if(db != null){
				result = db.delete("following", "id=?",
						new String[]{String.valueOf(id)});
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clears every row of the named table, which need not be following. Returns the count removed,
	 * or -1 when db is null or the call threw.
	 */
	public long deleteAllFollowings(String tableName) {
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
	 * Returns null when no row has this id, when open() was not called or when the query threw, so
	 * callers must check the result.
	 */
	public User getFollowing(long followingId){
		Cursor cursor = null;
		User user = null;
		try {
			if(db != null){
				cursor = db.query("following", null, "id=?", 
						new String[]{ String.valueOf(followingId) }, null, null, null);
				if(cursor != null && cursor.moveToFirst()){
					user = cursorToFollowing(cursor);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return user;
	}

	/**
	 * Returns at most 20 rows, ordered by name with localized collation, as a new list that is
	 * empty rather than null on failure.
	 */
	public ArrayList<User> getAllFollowing(boolean allSelected) {
		ArrayList<User> followings = new ArrayList<User>();
		Cursor cursor = null;
		try {
			if(db != null){
				cursor = db.query("following", null, null, null, null, null, "name COLLATE LOCALIZED ASC",
						"20");
				if(cursor != null){
					// With no rows, moveToFirst leaves the cursor after the last row, so nothing
					// is added.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						User user = cursorToFollowing(cursor);
						// Each user in the page gets the same checkForAdd value, whatever it held
						// before.
						if(allSelected){
							user.setCheckForAdd(true);
						} else {
							user.setCheckForAdd(false);
						}
						followings.add(user);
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
		return followings;
	}

	private User cursorToFollowing(Cursor cursor) {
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
			// Only a stored 1 means following; every other value reads as false.
			user.setFollowing((follow == 1) ? true : false);
		}
		return user;
	}
}
