/*
 * Holds one comment tied to a pray by pray_id, filled either by Gson or by the full constructor.
 * It is Parcelable: writeToParcel and the Parcel constructor must read and write the fields in the
 * same order, with booleans stored as ints.
 */
package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Comment implements Parcelable {
	private long id;
	private long pray_id;
	private long datestamp;
	private String content;
	private String language;
	private boolean is_solved;
	private boolean is_thanked;
	/**
	 * Gson fills this field from the JSON key "author", not "user".
	 */
	@SerializedName("author")
	private User user;

	/**
	 * Android uses CREATOR to rebuild Comment objects and arrays from a Parcel; it delegates to
	 * the Parcel constructor.
	 */
	public static final Creator<Comment> CREATOR = new Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	public Comment(long id, long pray_id, long datestamp, User user, String content, String language, boolean is_solved, boolean is_thanked) {
		this.setId(id);
		this.setPray_id(pray_id);
		this.setDatestamp(datestamp);
		this.setUser(user);
		this.setContent(content);
		this.setLanguage(language);
		this.setIs_solved(is_solved);
		this.setIs_thanked(is_thanked);

		return;
	}

	public Comment() {
	}

	public long getId() {
		return (id);
	}

	public void setId(long id) {
		this.id = id;

		return;
	}

	public long getDatestamp() {
		return (datestamp);
	}

	public void setDatestamp(long datestamp) {
		this.datestamp = datestamp;

		return;
	}

	public User getUser() {
		return (user);
	}

	public void setUser(User user) {
		this.user = user;

		return;
	}

	public String getContent() {
		return (content);
	}

	public void setContent(String content) {
		this.content = content;

		return;
	}

	public String getLanguage() {
		return (language);
	}

	public void setLanguage(String language) {
		this.language = language;

		return;
	}

	public boolean is_solved() {
		return is_solved;
	}

	public void setIs_solved(boolean is_solved) {
		this.is_solved = is_solved;

		return;
	}

	public long getPray_id() {
		return pray_id;
	}

	public void setPray_id(long pray_id) {
		this.pray_id = pray_id;

		return;
	}

	public boolean is_thanked() {
		return is_thanked;
	}

	public void setIs_thanked(boolean is_thanked) {
		this.is_thanked = is_thanked;

		return;
	}

	@Override
	public int describeContents() {
		return (0);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(pray_id);
		dest.writeLong(datestamp);
		// The user is written as a nested Parcelable, so User must implement Parcelable; a null
		// user is written and read back as null.
		dest.writeParcelable(user, 0);
		dest.writeString(content);
		dest.writeString(language);
		dest.writeInt(is_solved ? (1) : (0));
		dest.writeInt(is_thanked ? (1) : (0));

		return;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other shifts every later field.
	 */
	public Comment(Parcel source) {
		id = source.readLong();
		pray_id = source.readLong();
		datestamp = source.readLong();
		user = source.readParcelable(User.class.getClassLoader());
		content = source.readString();
		language = source.readString();
		// Only 1 reads as true; any other stored int becomes false.
		is_solved = (source.readInt() == 1 ? true : false);
		is_thanked = (source.readInt() == 1 ? true : false);

		return;
	}
}
