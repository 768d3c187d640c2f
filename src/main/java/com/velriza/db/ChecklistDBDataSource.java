package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velriza.obj.Check;

import java.sql.SQLException;

public class ChecklistDBDataSource{
	
	/**
	 * Null until open() runs; each method then falls back to its default result.
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	
	public ChecklistDBDataSource(Context context){
		dbHelper = DBHelper.getInstance(context);
	}
	
	public void open() throws SQLException{
		if(dbHelper != null)
			db = dbHelper.getMyWritableDatabase();
	}
	
	/**
	 * Closes through the helper obtained from DBHelper.getInstance, not through the db field.
	 */
	public void close(){
		if(dbHelper != null)
			dbHelper.close();
	}
	
	/**
	 * Returns the new row id, or -1 when check is null, open() was not called, or the insert fails.
	 * Exceptions are logged and swallowed.
	 */
	public long saveChecklist(Check check){
		long id = -1;
		try{
			if(check != null){
				ContentValues values = new ContentValues();
				values.put("todo_id", check.getTodo_id());
				values.put("author_id", check.getAuthor_id());
				values.put("datestamp", check.getDatestamp());
				values.put("type", check.getType());
				if(db != null)
					id = db.insert("checks", null, values);
			}
		}catch(Exception err){
			err.printStackTrace();
		}
		Log.i("VelriZa", "saved: "+id);
		return id;
	}
	
	public long deleteCheck(long todoID, String date){
		int ret = -1;
		try{
			if(db != null)
				ret = db.delete("checks", "todo_id=? AND datestamp=?", new String[]{String.valueOf(todoID), date});
		}catch(Exception err){
			err.printStackTrace();
		}
		Log.i("VelriZa", "deleted: "+ret);
		return ret;
	}
	
	public boolean isTodoAdded(long todoID){
		boolean isAdded = false;
		Cursor cursor = null;
		try{
			if(db != null){
				cursor = db.query("checks", null, "todo_id=?", new String[]{String.valueOf(todoID)}, null, null, null);
				if(cursor != null){
					cursor.moveToFirst();
					if(!cursor.isAfterLast())
						isAdded = true;
				}
			}
		}catch(Exception err){
			err.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return isAdded;
	}
	
	public boolean getIfTodoIsChecked(long todoID, String date){
		boolean isChecked = false;
		Cursor cursor = null;
		try{
			if(db != null){
				// The date string must equal the stored datestamp exactly for a row to match.
				cursor = db.query("checks", null, "todo_id=? AND datestamp=?", new String[]{String.valueOf(todoID), date}, null, null, null);
				if(cursor != null){
					cursor.moveToFirst();
					if(!cursor.isAfterLast())
						isChecked = true;
				}
			}
		}catch(Exception err){
			err.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return isChecked;
	}

    public boolean getIfTodoIsCheckedForGraph(long todoID, String date){
        boolean isChecked = false;
        Cursor cursor = null;
        try{
            if(db != null){
                cursor = db.query("checks", null, "todo_id=? AND datestamp=? AND type=?", new String[]{String.valueOf(todoID), date, String.valueOf(55)}, null, null, null);
                if(cursor != null){
                    cursor.moveToFirst();
                    if(!cursor.isAfterLast())
                        isChecked = true;
                }
            }
        }catch(Exception err){
            err.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return isChecked;
    }
	
}
