package com.velriza.obj;

/**
 * A notification filled by Gson from JSON; new_content is the "new" column (1 unread).
 */
public class Notification {
	private long id;
	private long timestamp;
	private String type;
	private String content;
	private String content_id;
	private String subcontent_id;
	private int new_content;
	private User sender;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent_id() {
		return content_id;
	}

	public void setContent_id(String content_id) {
		this.content_id = content_id;
	}

	public String getSubcontent_id() {
		return subcontent_id;
	}

	public void setSubcontent_id(String subcontent_id) {
		this.subcontent_id = subcontent_id;
	}

	public int getNew_content() {
		return new_content;
	}

	public void setNew_content(int new_content) {
		this.new_content = new_content;
	}

	public User getSender() {
		return sender;
	}

	public void setSender(User sender) {
		this.sender = sender;
	}
}
