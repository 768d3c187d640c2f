package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.ChatGroup;
import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the chat_groups table. open() must be called first: while db is null every
 * method skips the database and returns -1, null or an empty result.
 */
public class GroupDBDataSource {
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
	public GroupDBDataSource(Context context) {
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
	 * Saves a chat on database
	 * @param chatGroup ChatGroup Chat to be saved
	 * @param userDS UserDBDataSource
	 * @param groupMemberDS GroupMembersDBDataSource
	 * @return long Operation result
	 */
	public long saveGroup(ChatGroup chatGroup, UserDBDataSource userDS, GroupMembersDBDataSource groupMemberDS) {
		// Stays -1 when the data source is not open, chatGroup is null, or an exception is thrown.
		// Otherwise it is the value db.insert returns.
		long result = -1;
		try {
			if (db != null)
				db.beginTransaction();
			
			if (chatGroup != null) {
				ContentValues values = new ContentValues();
				values.put("id", chatGroup.getId());
				values.put("name", chatGroup.getName());
				values.put("avatar", chatGroup.getAvatar_url());
				if (chatGroup.getAdmin() != null) {
					values.put("admin_id", chatGroup.getAdmin().getId());
					// The admin is written to the users table, and only the admin's id is stored
					// in the group row. getGroup later rebuilds the admin from that id.
					userDS.saveUser(chatGroup.getAdmin(), false, "users");
				}
				
				if (chatGroup.getMembers() != null) {
					for (User user: chatGroup.getMembers()) {
						userDS.saveUser(user, false, "users");
						// Members are written through other data sources before the group row
						// itself is inserted.
						groupMemberDS.saveGroupMember(chatGroup.getId(), user.getId());
					}
				}
				
				if (db != null)
					result = db.insert("chat_groups", null, values);
			}
			
			// This is skipped when an exception is thrown, so endTransaction rolls back the writes
			// made on this db. It is still reached when chatGroup is null.
			if (db != null)
				db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The transaction is ended in finally so it is closed on both success and failure.
			if (db != null)
				db.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Deletes every group row and returns the number of rows deleted, or -1. Rows in group_members
	 * are not touched here.
	 */
	public long deleteAllGroups() {
		long result = -1;
		try {
			if (db != null)
				result = db.delete("chat_groups", null, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes a chat on database
	 * @param groupId Group ID
	 * @return long Operation result
	 */
	public long deleteGroup(String groupId) {
		long result = -1;
		try {
			if (db != null)
				result = db .delete("chat_groups", "id=?", new String[] { String.valueOf(groupId) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Retrieves a chat
	 * @param groupId Group ID
	 * @param userDS UserDBDataSource
	 * @param groupMemberDS GroupMembersDBDataSource
	 * @return ChatGroup Chat
	 */
	public ChatGroup getGroup(String groupId, UserDBDataSource userDS, GroupMembersDBDataSource groupMemberDS) {
		Cursor cursor = null;
		ChatGroup group = null;
		try {
			if (db != null)
				cursor = db.query("chat_groups", null,
						"id=?", new String[] { String
								.valueOf(groupId) }, null, null, null);
			
			// Only the first matching row is used. No match returns null.
			if (cursor != null && cursor.moveToFirst())
				group = cursorToGroup(cursor, userDS, groupMemberDS);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return group;
	}
	
	/**
	 * Converts a chat Cursor to ChatGroup
	 * @param cursor Cursor Chat cursor
	 * @param userDS UserDBDataSource
	 * @param groupMemberDS GroupMembersDBDataSource
	 * @return ChatGroup Chat
	 */
	private ChatGroup cursorToGroup(Cursor cursor, UserDBDataSource userDS, GroupMembersDBDataSource groupMemberDS) {
		ChatGroup newGroup = new ChatGroup();
		if (cursor != null) {
			newGroup.setId(cursor.getString(cursor.getColumnIndex("id")));
			newGroup.setName(cursor.getString(cursor.getColumnIndex("name")));
			newGroup.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar")));
			long adminId = cursor.getLong(cursor.getColumnIndex("admin_id"));
			User admin = userDS.getUser(adminId, "users");
			newGroup.setAdmin(admin);
			
			ArrayList<User> members = groupMemberDS.getAllGroupMembers(newGroup.getId());
			newGroup.setMembers(members);
		}
		return newGroup;
	}
}
