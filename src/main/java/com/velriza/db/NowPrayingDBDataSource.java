package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.NowPraying;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Stores Now Praying tags in now_praying_search and searches them. It calls open() before use.
 */
public class NowPrayingDBDataSource {
// CLASS VARIABLES
	/**
	 * Database references
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;

// CLASS METHODS
	/**
	 * Class constructor
	 * @param context Context used for the database
	 */
	public NowPrayingDBDataSource(Context context) {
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
	 * Saves a NowPraying tag on database
	 * @param nowPraying NowPraying  tag
	 * @return long Operation result
	 */
	public long saveNowPraying(NowPraying nowPraying) {
		// Returns the new row id, or -1 when nowPraying is null, the data source is not open, or
		// the insert fails. No check for an existing tag is made here.
		long result = -1;
		try {
			if (nowPraying != null) {
				ContentValues values = new ContentValues();
				values.put("tag", nowPraying.getTag());
				if (db != null)
					result = db.insert("now_praying_search", null, values);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes all the saved Now Prayings
	 * @return long Operation result
	 */
	public long deleteAllNowPrayings() {
		long result = -1;
		try {
			if (db != null)
				result = db .delete("now_praying_search", null, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Search for Now Praying tags
	 * @param search String to search for
	 * @return ArrayList Tags found
	 */
	public ArrayList<NowPraying> searchNowPraying(String search) {
		Cursor cursor = null;
		ArrayList<NowPraying> tags = new ArrayList<NowPraying>();
		try {
			if (db != null) {
				// The search is wrapped in % so it matches anywhere in the tag. A % or _ inside
				// search acts as a wildcard. An empty search matches every tag, and a null one
				// becomes "%null%".
				cursor = db.query("now_praying_search", null,
						"tag LIKE ?", 
						new String[] { "%" + search + "%" }, 
						null, null, "tag COLLATE LOCALIZED ASC");
				// moveToFirst is false on an empty result, which leaves the list empty.
				if (cursor != null && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						NowPraying tag = new NowPraying();
						String tagString = cursor.getString(cursor.getColumnIndex("tag"));
						tag.setTag(tagString);
						tags.add(tag);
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
		
		return tags;
	}
}
