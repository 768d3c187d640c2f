package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable chat group filled by Gson from JSON.
 */
public class ChatGroup implements Parcelable {
	private String id;
	private String name;
	private String avatar_url;
	private User admin;
	private ArrayList<User> members;

	public static final Creator<ChatGroup> CREATOR = new Creator<ChatGroup>() {
		@Override
		public ChatGroup createFromParcel(Parcel source) {
			return new ChatGroup(source);
		}

		@Override
		public ChatGroup[] newArray(int size) {
			return new ChatGroup[size];
		}
	};

	public ChatGroup() {
	}

	public ChatGroup(Parcel source) {
		id = source.readString();
		name = source.readString();
		avatar_url = source.readString();
		admin = source.readParcelable(User.class.getClassLoader());
		members = new ArrayList<User>();
		source.readList(members, User.class.getClassLoader());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public User getAdmin() {
		return admin;
	}

	public void setAdmin(User admin) {
		this.admin = admin;
	}

	public ArrayList<User> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<User> members) {
		this.members = members;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(avatar_url);
		dest.writeParcelable(admin, 0);
		dest.writeList(members);
	}
}
