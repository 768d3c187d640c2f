package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.ToDo;
import com.velriza.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;

public class ToDoDBDataSource {

	private SQLiteDatabase db;
	private DBHelper dbHelper;

	public ToDoDBDataSource(Context context) {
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

	public long saveToDo(ToDo todo, UserDBDataSource userDB) {
		long res = -1;
		try {
			if(db != null)
				db.beginTransaction();

			if(todo != null){
				ContentValues values = new ContentValues();
				values.put("id", todo.getId());
				values.put("content_id", todo.getContent_id());
				values.put("content", todo.getName());

				// The author is stored separately in the users table
				if(todo.getAuthor() != null){
					values.put("author_id", todo.getAuthor().getId());
					userDB.saveUser(todo.getAuthor(), false, "users");
				}

				values.put("week_day", todo.getWeek_day());
				values.put("start_date", todo.getStart_date());
				values.put("end_date", todo.getEnd_date());
				values.put("type", todo.getType());

				if(db != null)
					res = db.insert("todos", null, values);
			}

			// Reached only when nothing above threw; otherwise endTransaction in finally rolls the
			// insert back.
			if(db != null)
				db.setTransactionSuccessful();

		}catch (Exception e) {
			e.printStackTrace();

		}finally {
			if(db != null)
				db.endTransaction();
		}
		return res;
	}


	/**
	 * Same insert without saving the author; a null author throws inside the try, so the
	 * transaction is rolled back and -1 is returned.
	 */
	public long saveToDo(ToDo todo) {
		long res = -1;
		try {
			if(db != null)
				db.beginTransaction();

			if(todo != null){
				ContentValues values = new ContentValues();
				values.put("id", todo.getId());
				values.put("content_id", todo.getContent_id());
				values.put("content", todo.getName());
				values.put("author_id",todo.getAuthor().getId());
				values.put("week_day", todo.getWeek_day());
				values.put("start_date", todo.getStart_date());
				values.put("end_date", todo.getEnd_date());
				values.put("type", todo.getType());

				if(db != null)
					res = db.insert("todos", null, values);
			}

			if(db != null)
				db.setTransactionSuccessful();

		}catch (Exception e) {
			e.printStackTrace();

		}finally {
			if(db != null)
				db.endTransaction();
		}
		return res;
	}
	
	/**
	 * Changes only content, week_day and end_date of the row with this id and returns the affected
	 * row count: 0 when no id matches, -1 when db is null or on error.
	 */
	public long updateToDo(ToDo todo){
		int res = -1;
		try {
			if(todo != null){
				ContentValues values = new ContentValues();
				values.put("content", todo.getName());
				values.put("week_day", todo.getWeek_day());
				values.put("end_date", todo.getEnd_date());
				if(db != null)
					res = db.update("todos", values, "id=?", new String[] { String.valueOf(todo.getId()) });
			}
		}catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}
	
	public long deleteToDo(long id){
		int res = -1;
		try {
			if(db != null)
				res = db.delete("todos", "id=?", new String[] { String.valueOf(id) });
		}catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}

	// Deletes today's graph entry (type 55) for the given content
	public long deleteToDoGraph(long id){
		// start_date must equal today's date as formatted by Utils.getDateTodayFormatted, so only
		// rows stored in that same format are removed.
		int res = -1;
		try {
			if(db != null)
				res = db.delete("todos",
                        "type=? AND content_id=? AND start_date=?",
                        new String[] { String.valueOf(55), String.valueOf(id), Utils.getDateTodayFormatted(System.currentTimeMillis())});
		}catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}

	// Checks only for a stored todo of type 3
	public boolean isToDoSaved(int type) {
		boolean isTodoSaved = false;
		Cursor c = null;
		try {
			if (db != null) {
				// The type argument is not used; moveToFirst succeeds only if at least one
				// matching row exists.
				c = db.query("todos", null, "type = '3'", null,null, null, null);
				if(c != null &&  c.moveToFirst()){
					isTodoSaved = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isTodoSaved = false;
		}finally{
			if(c!= null)
				c.close();
		}
		return isTodoSaved;
	}

	/**
	 * Returns every non-graph to-do with no end_date or one later than dateToday, oldest
	 * start_date first; dateToday must be in the same format as the stored dates for the
	 * comparison to match.
	 */
	public ArrayList<ToDo> getToDos(String dateToday, ChecklistDBDataSource todoChecklistDB, UserDBDataSource userDB){
        ArrayList<ToDo> todos = new ArrayList<ToDo>();
		Cursor c = null;
		try {
			if(db != null){
				c = db.query("todos", null, "type != '55'"
                        + " AND (end_date IS NULL OR end_date> ?)",
                        new String[]{dateToday}, null, null, "start_date ASC");
				if (c != null){
					// On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds
					// nothing.
					c.moveToFirst();
					while (!c.isAfterLast()) {
						ToDo todo = cursorToToDo(c, todoChecklistDB, dateToday, userDB);
						todos.add(todo);
						c.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (c!=null) c.close();
		}
		return todos;
    }
	
	/**
	 * Each row costs two further queries, one for the author and one for the checked state on
	 * dateToday; the author is null when no user row has that id.
	 */
	private ToDo cursorToToDo(Cursor cursor, ChecklistDBDataSource todoChecklistDB, String dateToday, UserDBDataSource userDB) {
		ToDo todo = new ToDo();
		if(cursor != null){
			todo.setId(cursor.getLong(cursor.getColumnIndex("id")));
			todo.setContent_id(cursor.getLong(cursor.getColumnIndex("content_id")));
			todo.setName(cursor.getString(cursor.getColumnIndex("content")));
			todo.setAuthor(userDB.getUser(cursor.getLong(cursor.getColumnIndex("author_id")), "users"));
			todo.setWeek_day(cursor.getString(cursor.getColumnIndex("week_day")));
			todo.setStart_date(cursor.getString(cursor.getColumnIndex("start_date")));
			todo.setEnd_date(cursor.getString(cursor.getColumnIndex("end_date")));
			todo.setChecked(todoChecklistDB.getIfTodoIsChecked(todo.getId(), dateToday));
			todo.setType(cursor.getInt(cursor.getColumnIndex("type")));
		}
		return todo;
	}
}
