package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.Notification;
import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the notifications table. It calls open() before use; while db is null every
 * method returns -1 or an empty list.
 */
public class NotificationDBDataSource {

//CLASS VARIABLES
	/**
	 * Database references
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;

//CLASS METHODS
	/**
	 * NotificationDBDataSource Constructor
	 * @param context Context
	 */
	public NotificationDBDataSource(Context context) {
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
	 * Saves notifications on local data base
	 * @param arrayNotification ArrayList type Notification
	 * @param userDS UserDbDataSource
	 * @return long Operation result
	 */
	public long saveNotifications(ArrayList<Notification> arrayNotification, UserDBDataSource userDS) {
		// Holds the row id of the last insert only. It stays -1 for an empty list, for a list of
		// only nulls, or when not open. A failed final insert also leaves -1.
		long result = -1;
		try {
			if (db != null)
				db.beginTransaction();
			
			for (Notification notification: arrayNotification) {
				ContentValues values = new ContentValues();
				// Null entries are skipped without failing the batch.
				if (notification != null) {
					values.put("id", notification.getId());
					values.put("timestamp", notification.getTimestamp());
					values.put("type", notification.getType());
					values.put("content", notification.getContent());
					values.put("content_id", notification.getContent_id());
					values.put("new", notification.getNew_content());
					if (notification.getSender() != null) {
						values.put("sender_id", notification.getSender().getId());
						// The sender is written to users, and only the sender's id goes into the
						// notification row. cursorToNotification looks the sender up again by that
						// id.
						userDS.saveUser(notification.getSender(), false, "users");
					}
					values.put("subcontent_id", notification.getSubcontent_id());
					if (db != null)
						result = db.insert("notifications", null, values);
				}
			}
			// Reached only when nothing threw. Any exception, including a null list, rolls back
			// every notification inserted in this batch.
			if (db != null)
				db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (db != null)
				db.endTransaction();
		}
		return result;
	}
		
	/**
	 * Sets a notification as read
	 * @param notificationId long Notification ID
	 * @return long Operation result
	 */
	public long setNotificationAsRead(long notificationId) {
		long result = -1;
		try {
			ContentValues values = new ContentValues();
			// Setting "new" to 0 marks the notification as read. The result is the count of rows
			// updated, so an unknown id gives 0.
			values.put("new", 0);
			if (db != null)
				result = db.update("notifications", values, "id=?", new String[] { String.valueOf(notificationId) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes a notification
	 * @param notificationId long Notification ID
	 * @return long Operation result
	 */
	public long deleteNotification(long notificationId) {
		long result = -1;
		
		try {
			if (db != null)
				result = db .delete("notifications", "id=?", new String[] { String.valueOf(notificationId) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes all the notifications
	 * @return long Operation result
	 */
	public long deleteAllNotifications() {
		long result = -1;
		try {
			if (db != null)
				result = db.delete("notifications", null, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Retrieves all notifications up to 20
	 * @param userDS UserDBDataSource
	 * @return ArrayList type Notification List of notifications
	 */
	public ArrayList<Notification> getAllNotifications(UserDBDataSource userDS) {
		Cursor cursor = null;
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		try {
			if (db != null) {
				// Newest first by timestamp, with the limit "20" capping the result at twenty
				// rows.
				cursor = db.query("notifications", null, null, null, null, null, "timestamp DESC", "20");
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Notification notification = cursorToNotification(cursor, userDS);
						notifications.add(notification);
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
		
		return notifications;
	}
	
	/**
	 * Retrieves Notification object from DB Cursor
	 * @param cursor Cursor
	 * @param userDS UserDBDataSource
	 * @return Notification Notification
	 */
	private Notification cursorToNotification(Cursor cursor, UserDBDataSource userDS) {
		Notification notification = new Notification();
		if (cursor != null) {
			notification.setId(cursor.getLong(cursor.getColumnIndex("id")));
			notification.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
			notification.setType(cursor.getString(cursor.getColumnIndex("type")));
			notification.setContent(cursor.getString(cursor.getColumnIndex("content")));
			notification.setContent_id(cursor.getString(cursor.getColumnIndex("content_id")));
			notification.setNew_content(cursor.getInt(cursor.getColumnIndex("new")));
			// The sender is rebuilt from the users table using the stored sender_id.
			User sender = userDS.getUser(cursor.getLong(cursor.getColumnIndex("sender_id")), "users");
			notification.setSender(sender);
			notification.setSubcontent_id(cursor.getString(cursor.getColumnIndex("subcontent_id")));
		}
		return notification;
	}
}
