package com.velriza.obj;

/**
 * A chat filled by Gson from JSON; group is null for a chat with one user. newContent lives in memory only.
 */
public class Chat {
	private String id;
	private User user;
	private ChatGroup group;
	private String last_message;
	private long timestamp;
	private boolean newContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ChatGroup getGroup() {
		return group;
	}

	public void setGroup(ChatGroup group) {
		this.group = group;
	}

	public String getLast_message() {
		return last_message;
	}

	public void setLast_message(String last_message) {
		this.last_message = last_message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean hasNewContent() {
		return newContent;
	}

	public void setNewContent(boolean newContent) {
		this.newContent = newContent;
	}
}
