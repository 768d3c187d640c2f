package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable prayer-centre task filled by Gson from JSON; checked is set from the local checks
 * and travels in the Parcel, selectedForCAB only marks the row in the action mode and does not.
 */
public class ToDo implements Parcelable {
	private long id;
	private long content_id;
	private String name;
	private User author;
	private String week_day;
	private String start_date;
	private String end_date;
	private int type;
	private boolean checked;
	private boolean selectedForCAB;

	public static final Creator<ToDo> CREATOR = new Creator<ToDo>() {
		@Override
		public ToDo createFromParcel(Parcel source) {
			return new ToDo(source);
		}

		@Override
		public ToDo[] newArray(int size) {
			return new ToDo[size];
		}
	};

	public ToDo() {
	}

	public ToDo(Parcel source) {
		id = source.readLong();
		content_id = source.readLong();
		name = source.readString();
		author = source.readParcelable(User.class.getClassLoader());
		week_day = source.readString();
		start_date = source.readString();
		end_date = source.readString();
		type = source.readInt();
		checked = source.readInt() == 1;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getContent_id() {
		return content_id;
	}

	public void setContent_id(long content_id) {
		this.content_id = content_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public String getWeek_day() {
		return week_day;
	}

	public void setWeek_day(String week_day) {
		this.week_day = week_day;
	}

	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isSelectedForCAB() {
		return selectedForCAB;
	}

	public void setSelectedForCAB(boolean selectedForCAB) {
		this.selectedForCAB = selectedForCAB;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(content_id);
		dest.writeString(name);
		dest.writeParcelable(author, 0);
		dest.writeString(week_day);
		dest.writeString(start_date);
		dest.writeString(end_date);
		dest.writeInt(type);
		dest.writeInt(checked ? 1 : 0);
	}
}
