package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes group_members, which pairs a group_id with a user_id. User details are read
 * from the users table.
 */
public class GroupMembersDBDataSource {
// CLASS VARIABLES
	/**
	 * Database references
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;

// CLASS METHODS
	/**
	 * Class constructor
	 * @param context Context Context used for the database
	 */
	public GroupMembersDBDataSource(Context context) {
		dbHelper = DBHelper.getInstance(context);
	}
	
	/**
	 * Opens a reference of the database and retrieves it
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		if (dbHelper != null)
			db = dbHelper.getMyWritableDatabase();
	}
	
	/**
	 * Closes database
	 */
	public void close() {
		if (dbHelper != null)
			dbHelper.close();
	}
	
	/**
	 * Saves a user for the specified chat on database
	 * @param groupId String ID of the chat where the user is
	 * @param userId long User to be saved
	 * @return long Operation result
	 */
	public long saveGroupMember(String groupId, long userId) {
		// Returns the new row id, or -1 when not open or the insert fails. No check for an
		// existing pair is made here.
		long result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("group_id", groupId);
			values.put("user_id", userId);
			if (db != null)
				result = db.insert("group_members", null, values);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Deletes all members on chat
	 * @param groupId String ID of the chat whose members are deleted
	 * @return long Operation result
	 */
	public long deleteGroupMembers(String groupId) {
		long result = -1;
		try {
			if (db != null)
				result = db.delete("group_members", "group_id=?", new String[] { String.valueOf(groupId) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Retrieves all members of a chat
	 * @param groupId String Chat's ID
	 * @return ArrayList Members
	 */
	public ArrayList<User> getAllGroupMembers(String groupId) {
		Cursor cursor = null;
		// The result is never null. It is empty when not open, when there are no members, or when
		// the query fails. Rows read before an exception are kept.
		ArrayList<User> chatMembers = new ArrayList<User>();
		try {
			if (db != null) {
				// IN returns each user once even if a pair is stored twice. Members with no row in
				// users are left out. Rows are sorted by name using the locale-aware LOCALIZED
				// collation.
				cursor = db.rawQuery("SELECT * FROM users WHERE id IN (SELECT " + 
						"user_id FROM group_members WHERE group_id" + 
						"=?) ORDER BY name COLLATE LOCALIZED ASC", new String[] { String.valueOf(groupId) });
				if (cursor != null) {
					// On an empty cursor isAfterLast is already true, so the loop does not run.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						User user = cursorToUser(cursor);
						chatMembers.add(user);
						cursor.moveToNext();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return chatMembers;
	}
	
	/**
	 * Converts a user Cursor to User
	 * @param cursor Cursor User cursor
	 * @return User User
	 */
	public User cursorToUser(Cursor cursor) {
		User user = new User();
		if (cursor != null) {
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
		}
		return user;
	}
}
