/*
 * Stores and reads Chat rows in the "chats" table of the database from DBHelper.getInstance. Each
 * write passes the chat's user and group to UserDBDataSource and GroupDBDataSource, and each read
 * rebuilds those objects and takes the last message from ChatMessageDBDataSource, so callers hand
 * in the other data sources. open must be called first; until then db is null and each query or
 * write method returns its empty result (-1, false or an empty list) without touching the table,
 * though the save methods still pass users and groups on. Errors are printed and swallowed, not
 * thrown.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.Chat;
import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

public class ChatDBDataSource {
	
	// Database fields
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	
	public ChatDBDataSource(Context context){
		dbHelper = DBHelper.getInstance(context);
	}
	
	
	/** 
	 * Open and close database
	 * */
	public void open() throws SQLException {
		if (dbHelper != null)
			db = dbHelper.getMyWritableDatabase();
	}
	
	public void close() {
		// Closes the helper obtained from DBHelper.getInstance itself, not a handle private to
		// this object.
		if (dbHelper != null)
			dbHelper.close();
	}
	

	/**
     * saves many chats to the database in one transaction
     *
     * @param arrayChats
     * @return the id of the last insertion, or -1
     */
    public long saveChats(ArrayList<Chat> arrayChats, UserDBDataSource usDS, GroupDBDataSource gpDS, GroupMembersDBDataSource gpmDS){
        // Holds the rowid of the last insert only. It stays -1 when the list has no non-null chats
        // or db is null, and it becomes -1 when that last insert fails.
        long id=-1;
        try{
	        // All inserts share one transaction. An exception partway, including one from a null
	        // list, reaches endTransaction without setTransactionSuccessful, so this method's chat
	        // rows are rolled back.
	        if (db != null)
		        db.beginTransaction();
	        for (Chat chat : arrayChats){
	        	if (chat != null){
	        		ContentValues values = new ContentValues();
	        		values.put("id", chat.getId());
	        		
	        		// A chat without a user leaves author_id out of its row.
	        		if ( chat.getUser() != null ) {
	        			values.put("author_id", chat.getUser().getId());
	        			
	        			// Save user
	        			usDS.saveUser(chat.getUser(), false, "users");
	        		}
	            		
	        		values.put("last_message", chat.getLast_message());
	        		values.put("timestamp", chat.getTimestamp());
	        		
	        		// Save group if exist
	        		if ( chat.getGroup() != null ){
	        			values.put("chat_group", chat.getGroup().getId());
	        			// Save group
	        			gpDS.saveGroup(chat.getGroup(), usDS, gpmDS);
	        		}
	        		if (db != null)
	    				id=db.insert("chats", null, values);
	        	}
            }
            if (db != null)
				db.setTransactionSuccessful();  
            
        }catch(Exception e){
            e.printStackTrace();
        } finally {
	        if (db != null)
				db.endTransaction();
		}
        return id;
    }
    
    
    /**
     * Save one chat and return the id of insertion, or -1
     * @param chat
     */
    public long saveChat(Chat chat, UserDBDataSource usDS, GroupDBDataSource gpDS, GroupMembersDBDataSource gpmDS){
    	// Builds the same row as saveChats but begins no transaction of its own.
    	long id=-1;
        try{
        	if (chat != null){
        		ContentValues values = new ContentValues();
        		values.put("id", chat.getId());
        		
        		if ( chat.getUser() != null ) {
        			values.put("author_id", chat.getUser().getId());
        			
        			// Save user
        			usDS.saveUser(chat.getUser(), false, "users");
        		}
            		
        		values.put("last_message", chat.getLast_message());
        		values.put("timestamp", chat.getTimestamp());
        		
        		// Save group if exist
        		if ( chat.getGroup() != null ){
        			values.put("chat_group", chat.getGroup().getId());
        			// Save group
        			gpDS.saveGroup(chat.getGroup(), usDS, gpmDS);
        		}
        		if (db != null)
    				id=db.insert("chats", null, values);
        	}
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return id;
    }
    
    /**
     * deletes all Rows on table
     */
    public long deleteAllChats(){
        long result=-1;
        try{
			if (db != null)
				result = db.delete("chats", null, null);
        }catch(Exception e){
            e.printStackTrace();            
        }
        return result;
    }
    
    
    
    /**
     * deletes chat in database with the given chat id
     *
     * @param id
     */
    public long deleteChat(String id, String group, GroupDBDataSource gpDS){
        long result=-1;
        try{
            if (db != null) {
	            // The count is 0 when no chat has this id, yet the group is still passed to
	            // deleteGroup whenever group is non-null.
	            result = db.delete("chats", "id=?",
	                    new String[]{String.valueOf(id)});
		        // Delete group
		        if (group != null)
		        { gpDS.deleteGroup(group); }
            }
        }catch(Exception e){
            e.printStackTrace();            
        }
        return result;
    }
    
    /**
     * get all chats on DB
     */
    public ArrayList<Chat> getChats( UserDBDataSource usDS, 
    		ChatMessageDBDataSource chatMsgDS,
    		GroupDBDataSource gpDS, 
    		GroupMembersDBDataSource gpmDS){
        ArrayList<Chat> arrayChats = new ArrayList<Chat>();
        Cursor cursor = null;
        try{
        	if (db != null){
				// No order is given, so rows come back in SQLite's own order, and each row
				// triggers further lookups in cursorToChat.
				cursor=db.query("chats", null, null, null, null,null,null);
	            if (cursor != null){
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    	Chat chat = cursorToChat(cursor, usDS, chatMsgDS, gpDS, gpmDS);
                        arrayChats.add(chat);                
                    }                    
                }
        	}
            
        }catch(Exception e){
            e.printStackTrace();
        }finally {
			if (cursor !=null)
				cursor.close();
		}
        return arrayChats;
    }
    
    public boolean isChatCreated(UserDBDataSource usDS, 
    		ChatMessageDBDataSource chatMsgDS,
    		GroupDBDataSource gpDS, 
    		GroupMembersDBDataSource gpmDS,
    		String id){
    	boolean created = false;
        Cursor cursor = null;
        try{
        	if (db != null){
				cursor=db.query("chats", null, "id=?", new String[]{id}, null,null,null);
	            // Only the presence of a first row matters; no column is read.
	            if (cursor != null && cursor.moveToFirst())
	            	created = true;
        	}
            
        }catch(Exception e){
            e.printStackTrace();
        }finally {
			if (cursor !=null)
				cursor.close();
		}
        return created;
    }
    
    
    private Chat cursorToChat( Cursor cursor, UserDBDataSource usDS, 
    		ChatMessageDBDataSource chatMsgDS,
    		GroupDBDataSource gpDS,
    		GroupMembersDBDataSource gpmDS){
    	
    	Chat chat = new Chat();
    	if (cursor != null){
    		String id = cursor.getString(cursor.getColumnIndex("id"));
            chat.setId(id);
            
            // User
            User user = usDS.getUser(cursor.getLong(cursor.getColumnIndex("author_id")), "users");
            if(user != null)
            	chat.setUser(user);
            
            // Timestamp
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            
            // Get last message
            String[] lastMessage = chatMsgDS.getLastMessage(id);
            
            try {
            	// lastMessage comes from getLastMessage, whose two slots stay null when the chat
            	// has no messages. lastMsgDate then stays 0 and the stored last_message column is
            	// used.
            	String lastMsg = lastMessage[0];
            	long lastMsgDate = 0;
            	if (lastMessage[1] != null)
            		lastMsgDate = Long.parseLong(lastMessage[1]);
            	
            	// Comparing if there is a last message that is greater than the last chat timestamp
            	if(lastMsg != null && lastMsgDate > timestamp) {
            		chat.setLast_message(lastMsg);
            	} else {
            		chat.setLast_message(cursor.getString(cursor.getColumnIndex("last_message")));
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
    		chat.setTimestamp(timestamp);
    		
    		String group_id = cursor.getString(cursor.getColumnIndex("chat_group"));
    		// A null chat_group means the chat has no group, so getGroup is not called.
    		if (group_id != null)
    			chat.setGroup(gpDS.getGroup(group_id, usDS, gpmDS));
    	}
    	return chat;
    }

}
