package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user mentioned in a pray, filled by Gson from JSON.
 */
public class Mentions implements Parcelable {
	private long id;
	private String username;

	public static final Creator<Mentions> CREATOR = new Creator<Mentions>() {
		@Override
		public Mentions createFromParcel(Parcel source) {
			return new Mentions(source);
		}

		@Override
		public Mentions[] newArray(int size) {
			return new Mentions[size];
		}
	};

	public Mentions(long id, String username) {
		this.id = id;
		this.username = username;
	}

	public Mentions(Parcel source) {
		id = source.readLong();
		username = source.readString();
	}

	public long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(username);
	}
}
