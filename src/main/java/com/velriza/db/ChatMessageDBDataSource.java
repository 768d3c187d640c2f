/*
 * Stores and reads ChatMessage rows in the "chat_messages" table, keyed by message id and grouped
 * by chat_id, using the database from DBHelper.getInstance. Writes also pass each message's user
 * and pray to UserDBDataSource and PrayDBDataSource under "pray_chats", and reads rebuild them, so
 * callers supply those sources. open must run first; while db is null, the query and write methods
 * return their empty results. ChatDBDataSource calls getLastMessage to choose a chat's preview
 * text, and getChatMessages pages backwards through a chat twenty rows at a time.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.ChatMessage;
import com.velriza.obj.Pray;
import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

public class ChatMessageDBDataSource {
	
	// Database fields
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	
	public ChatMessageDBDataSource(Context context){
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
		if (dbHelper != null)
			dbHelper.close();
	}
	

	/**
     * Save One ChatMessage and return the id of insertion, or -1
     * @param cm
     */
    public long saveChatMessage(ChatMessage cm, String chat_id,
			UserDBDataSource usDS, PrayDBDataSource pDS, CommentDBDataSource cmDS){
    	// Returns -1 for a null message, a null db, a failed insert or an exception.
    	long id=-1;
        try{
        	if (cm != null){
        		ContentValues values = new ContentValues();
	    		values.put("id", cm.getId());
	    		values.put("chat_id", chat_id);
	    		if ( cm.getUser() != null ) {
	    			values.put("author_id", cm.getUser().getId());

					// Save user
					usDS.saveUser(cm.getUser(), false, "users");
				}
				values.put("message", cm.getMessage());
	    		values.put("timestamp", cm.getTimestamp());
				values.put("type", cm.getType());

				// Save pray if exist
	    		if ( cm.getPray() != null ){
	    			values.put("pray_id", cm.getPray().getId());
	    			
	    			// Save pray
					pDS.savePray(cm.getPray(), usDS, cmDS, "pray_chats");
	    		}
	    		if (db != null)
	    			id = db.insert("chat_messages", null, values);
        	}
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return id;
    }
	
	/**
     * saves many messages to the database in one transaction
     *
     * @param arrayChatMessage
     * @return true if any message has type 2, 3 or 4
     */
    public boolean saveChatMessages(ArrayList<ChatMessage> arrayChatMessage, String chat_id,
			UserDBDataSource usDS, PrayDBDataSource pDS, CommentDBDataSource cmDS){
    	// True when any non-null message has type 2, 3 or 4; false for a null or empty list.
    	boolean hasGroupChanges = false;
        try{
	        // The whole batch runs in one transaction. An exception ends it without
	        // setTransactionSuccessful, so the inserts made so far are rolled back.
	        if (db != null)
		        db.beginTransaction();

	        if(arrayChatMessage != null) {
	        	int type;
	        	for (ChatMessage cm : arrayChatMessage) {
	        		if (cm != null) {
			    		ContentValues values = new ContentValues();
			    		values.put("id", cm.getId());
			    		values.put("chat_id", chat_id);
			    		if ( cm.getUser() != null ) {
			    			values.put("author_id", cm.getUser().getId());
	
							// Save user
							usDS.saveUser(cm.getUser(), false, "users");
						}
						values.put("message", cm.getMessage());
			    		values.put("timestamp", cm.getTimestamp());
	
						values.put("type", cm.getType());
	
						// Save pray if exist
			    		if ( cm.getPray() != null ){
			    			values.put("pray_id", cm.getPray().getId());
			    			
			    			// Save pray
							pDS.savePray(cm.getPray(), usDS, cmDS, "pray_chats");
			    		}

						// Message types 2, 3 and 4
						type = cm.getType();
						// The flag is set before the insert, so it counts a group change even if
						// that row's insert returns -1. A rollback after an exception does not
						// clear it.
						if(type == 4 || type == 2 || type == 3)
							hasGroupChanges = true;

			    		if (db != null)
			    			db.insert("chat_messages", null, values);
		        	}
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
        return hasGroupChanges;
    }
    
    public long deleteChatMessage(String id){
        long result=-1;
        try{
            if (db != null)
	            result = db.delete("chat_messages", "chat_id=?",
	                    new String[]{id});
            
        }catch(Exception e){
            e.printStackTrace();            
        }
        return result;
    }
    
    /**
     * get last message from chat
     * @return message text and timestamp
     */
    public String[] getLastMessage(String chat_id){
    	String[] message = new String[2];
        Cursor cursor = null;
        try{
        	if (db != null) {
				// Sorting by id descending puts the newest message first: with ids 5 and 9 in the
				// chat, row 9 is read. Only the message and timestamp columns are fetched.
				cursor=db.query("chat_messages",new String[]{"message","timestamp"}, "chat_id=?", 
				    		new String[]{String.valueOf(chat_id)}, null,null,"id DESC");
				if (cursor != null){
					cursor.moveToFirst();
	                // With no rows, both slots stay null. Otherwise the timestamp becomes its
	                // decimal string, which cursorToChat parses back into a long.
	                if(cursor.getCount() > 0) {
	                    message[0] = cursor.getString(cursor.getColumnIndex("message"));
	                    message[1] = ""+cursor.getLong(cursor.getColumnIndex("timestamp"));
	                }
				}
        	}
        }catch(Exception e){
            e.printStackTrace();
        }finally {
			if (cursor !=null)
				cursor.close();
		}
        return message;
    }
    
    public int getChatMessagesCount(String chat_id){
        int count = 0;
        Cursor cursor = null;
        try{
        	if (db != null){
				// COUNT(*) always yields one row, so reading column 0 after moveToFirst works even
				// for a chat with no messages, giving 0.
				cursor = db.rawQuery("SELECT COUNT(*) FROM chat_messages WHERE chat_id=?", 
								new String[]{String.valueOf(chat_id)});
				cursor.moveToFirst();
				count = cursor.getInt(0);
        	}
        }catch(Exception e){
            e.printStackTrace();
        } finally {
			if (cursor !=null)
				cursor.close();
		}
        return count;
    }
    
    public ArrayList<ChatMessage> getChatMessages(String chat_id, 
    		UserDBDataSource usDS, 
			PrayDBDataSource pDS, 
			CommentDBDataSource cmDS,
			long lastMsgId){
        ArrayList<ChatMessage> arrayChatMsg = new ArrayList<ChatMessage>();
        Cursor cursor = null;
        String newMessageId = "0";
        String andMsgId = "";
        String arrayParams[];
        
        // Paging works by message id: a lastMsgId above 0 limits the page to ids below it.
        // Example: lastMsgId 100 returns up to 20 messages under 100, highest first, such as 99
        // down to 80, while 0 or less returns the newest 20.
        if (lastMsgId > 0){
        	andMsgId = " AND id < ?";
        	arrayParams = new String[]{String.valueOf(chat_id), newMessageId, String.valueOf(lastMsgId)};
        } else {
        	arrayParams = new String[]{String.valueOf(chat_id), newMessageId};
        }
        
        try{
        	if (db != null) {
				// The "id > ?" bound of "0" applies in both cases, so only ids above zero are
				// read.
				cursor=db.query("chat_messages", null, "chat_id=? AND id > ?"+andMsgId, 
				    		arrayParams, null,null,"id DESC", "20");
	            if (cursor != null){
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    	ChatMessage cm = cursorToChatMessage(cursor, usDS, pDS, cmDS);
                        arrayChatMsg.add(cm);                
                    }                    
                }

	        	// Sort ArrayList by id
	            ChatMessage.sortArraListId(arrayChatMsg);
        	}
            
        }catch(Exception e){
            e.printStackTrace();
        } finally {
			if (cursor !=null)
				cursor.close();
		}
        return arrayChatMsg;
    }
    
    
    private ChatMessage cursorToChatMessage(Cursor cursor, 
    		UserDBDataSource usDS, 
			PrayDBDataSource pDS, 
			CommentDBDataSource cmDS){
    	ChatMessage chatMsg = new ChatMessage();
    	if (cursor != null){
    		chatMsg.setId(cursor.getLong(cursor.getColumnIndex("id")));
    		
    		// User
            User user = usDS.getUser(cursor.getLong(cursor.getColumnIndex("author_id")), "users");
            if(user != null)
            	chatMsg.setUser(user);
            
            chatMsg.setMessage(cursor.getString(cursor.getColumnIndex("message")));
    		chatMsg.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));

			chatMsg.setType(cursor.getInt(cursor.getColumnIndex("type")));

			// Pray
			Pray pray = pDS.getPray(cursor.getLong(cursor.getColumnIndex("pray_id")), usDS, cmDS, "pray_chats");
			if(pray != null)
				chatMsg.setPray(pray);
    	}
    	return chatMsg;
    }
	
}
