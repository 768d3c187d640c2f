/*
 * Saves, deletes and reads rows of the "comments" table, each keyed by its own id and grouped
 * under a pray_id. It takes its helper from DBHelper.getInstance and needs open() first. Failures
 * are printed and turned into -1 or an empty list rather than thrown. Reads rebuild each Comment,
 * including its author, through a UserDBDataSource that the caller passes in.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.Comment;

import java.sql.SQLException;
import java.util.ArrayList;

public class CommentDBDataSource{
	
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	
	public CommentDBDataSource(Context context){
		dbHelper = DBHelper.getInstance(context);
	}
	
	public void open() throws SQLException{
		if(dbHelper != null)
			db = dbHelper.getMyWritableDatabase();
	}
	
	public void close(){
		if(dbHelper != null)
			dbHelper.close();
	}
	
	/**
	 * All inserts share one transaction. Returns only the id of the last insert, or -1 for an
	 * empty or null list or a batch rolled back.
	 */
	public long saveComments(ArrayList<Comment> arrayComments, long prayID){
		long id = -1;
		try{
			if(db != null)
				db.beginTransaction();
			// The loop still runs when db is null, building values that are never inserted.
			for(Comment c : arrayComments){
				if(c != null){
					ContentValues values = new ContentValues();
					values.put("id", c.getId());
					values.put("pray_id", prayID);
					values.put("datestamp", c.getDatestamp());
					// A comment whose getUser() is null throws here, and the catch below then
					// undoes every insert made earlier in the batch.
					values.put("author", c.getUser().getId());
					values.put("content", c.getContent());
					values.put("language", c.getLanguage());
					values.put("is_solved", c.is_solved() ? 1 : 0);
					values.put("is_thanked", c.is_thanked() ? 1 : 0);
					if(db != null)
						id = db.insert("comments", null, values);
				}
			}
			if(db != null)
				db.setTransactionSuccessful();
		}catch(Exception err){
			err.printStackTrace();
			// The batch is rolled back, so no id of it is kept.
			id = -1;
		}finally{
			// endTransaction commits only if setTransactionSuccessful ran, so after any exception
			// nothing from the batch is kept.
			if(db != null)
				db.endTransaction();
		}
		return id;
	}
	
	/**
	 * Single-row form of the batch body, without a transaction; a null user is caught here too,
	 * giving -1 with nothing written.
	 */
	public long saveComment(Comment c, long prayID){
		long id = -1;
		try{
			if(c != null){
				ContentValues values = new ContentValues();
				values.put("id", c.getId());
				values.put("pray_id", prayID);
				values.put("datestamp", c.getDatestamp());
				values.put("author", c.getUser().getId());
				values.put("content", c.getContent());
				values.put("language", c.getLanguage());
				values.put("is_solved", c.is_solved() ? 1 : 0);
				values.put("is_thanked", c.is_thanked() ? 1 : 0);
				if(db != null)
					id = db.insert("comments", null, values);
			}
		}catch(Exception err){
			err.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Matches the comment's own id, not pray_id; returns rows removed, 0 when none matched, or -1
	 * if not opened or on error.
	 */
	public long deleteComment(long id){
		int ret = -1;
		try{
			if(db != null)
				ret = db.delete("comments", "id=?", new String[]{String.valueOf(id)});
		}catch(Exception err){
			err.printStackTrace();
		}
		return ret;
	}
	
	public ArrayList<Comment> getComments(long prayID, UserDBDataSource userDS){
		ArrayList<Comment> arrayComments = new ArrayList<Comment>();
		Cursor cursor = null;
		try{
			if(db != null){
				// Rows come back in ascending datestamp order; if an exception stops the loop, the
				// comments read so far are still returned.
				cursor = db.query("comments", null, "pray_id=?", new String[]{String.valueOf(prayID)}, null, null, "datestamp ASC");
				if(cursor != null){
					cursor.moveToFirst();
					while(!cursor.isAfterLast()) {
						Comment c = cursorToComment(cursor, userDS);
						arrayComments.add(c);
						cursor.moveToNext();
				    }
				}
			}
		}catch(Exception err){
			err.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return arrayComments;
	}
	
	/**
	 * Flags read true only for a stored 1, matching the 1/0 that the save methods write. The
	 * author column and "users" are passed to userDS.getUser, so userDS must be non-null whenever
	 * a row exists.
	 */
	private Comment cursorToComment(Cursor cursor, UserDBDataSource userDS){
		Comment c = new Comment();
		if(cursor != null){
			c.setId(cursor.getLong(cursor.getColumnIndex("id")));
			c.setPray_id(cursor.getLong(cursor.getColumnIndex("pray_id")));
			c.setDatestamp(cursor.getLong(cursor.getColumnIndex("datestamp")));
			c.setUser(userDS.getUser(cursor.getLong(cursor.getColumnIndex("author")), "users"));
			c.setContent(cursor.getString(cursor.getColumnIndex("content")));
			c.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
			c.setIs_solved(cursor.getInt(cursor.getColumnIndex("is_solved")) == 1);
			c.setIs_thanked(cursor.getInt(cursor.getColumnIndex("is_thanked")) == 1);
		}
		return c;
	}
	
}
