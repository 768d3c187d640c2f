package com.velriza.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A chat message filled by Gson from JSON. type: 0 text, 1 group created, 2 person added,
 * 3 person left, 4 name changed, 5 shared pray.
 */
public class ChatMessage {
	private long id;
	private User user;
	private String message;
	private long timestamp;
	private Pray pray;
	private int type;

	public ChatMessage() {
	}

	/** chat_id is not kept: the data sources store a message under its chat's id themselves. */
	public ChatMessage(long id, String chat_id, User user, String message, long timestamp, Pray pray, int type) {
		this.id = id;
		this.user = user;
		this.message = message;
		this.timestamp = timestamp;
		this.pray = pray;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Pray getPray() {
		return pray;
	}

	public void setPray(Pray pray) {
		this.pray = pray;
	}

	/**
	 * Sorts in place, lowest id first.
	 */
	public static void sortArraListId(ArrayList<ChatMessage> messages) {
		Collections.sort(messages, new Comparator<ChatMessage>() {
			@Override
			public int compare(ChatMessage m, ChatMessage m2) {
				return m.getId() < m2.getId() ? -1 : (m.getId() == m2.getId() ? 0 : 1);
			}
		});
	}
}
