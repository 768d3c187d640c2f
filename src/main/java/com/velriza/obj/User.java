package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable user filled by Gson from JSON by field name; avatar is stored in the avatar_url column.
 */
public class User implements Parcelable {
	private long id;
	private String name;
	private String user_name;
	private String country;
	private String state;
	private String city;
	private String about_me;
	private String gender;
	private String avatar;
	private int followers_count;
	private int following_count;
	private int prays_count;
	private String fb_id;
	private String twitter_id;
	private String google_id;
	private int day;
	private int month;
	private int year;
	private int age;
	private String web;
	private String video;
	private String favourite_prayer;
	private String book;
	private String movie;
	private String hobby;
	private String school;
	private String university;
	private String work;
	private String profession;
	private String relationship_status;
	private String living_in;
	private String signup_date;
	private int notifications_count;
	private boolean following;
	private boolean subscriber;
	private int unit;
	private boolean checkForAdd;

	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User() {
	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	public User(Parcel source) {
		id = source.readLong();
		name = source.readString();
		user_name = source.readString();
		country = source.readString();
		state = source.readString();
		city = source.readString();
		about_me = source.readString();
		gender = source.readString();
		avatar = source.readString();
		followers_count = source.readInt();
		following_count = source.readInt();
		prays_count = source.readInt();
		fb_id = source.readString();
		twitter_id = source.readString();
		google_id = source.readString();
		day = source.readInt();
		month = source.readInt();
		year = source.readInt();
		age = source.readInt();
		web = source.readString();
		video = source.readString();
		favourite_prayer = source.readString();
		book = source.readString();
		movie = source.readString();
		hobby = source.readString();
		school = source.readString();
		university = source.readString();
		work = source.readString();
		profession = source.readString();
		relationship_status = source.readString();
		living_in = source.readString();
		signup_date = source.readString();
		notifications_count = source.readInt();
		following = source.readInt() == 1;
		subscriber = source.readInt() == 1;
		unit = source.readInt();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAbout_me() {
		return about_me;
	}

	public void setAbout_me(String about_me) {
		this.about_me = about_me;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getFollowers_count() {
		return followers_count;
	}

	public void setFollowers_count(int followers_count) {
		this.followers_count = followers_count;
	}

	public int getFollowing_count() {
		return following_count;
	}

	public void setFollowing_count(int following_count) {
		this.following_count = following_count;
	}

	public int getPrays_count() {
		return prays_count;
	}

	public void setPrays_count(int prays_count) {
		this.prays_count = prays_count;
	}

	public String getFb_id() {
		return fb_id;
	}

	public void setFb_id(String fb_id) {
		this.fb_id = fb_id;
	}

	public String getTwitter_id() {
		return twitter_id;
	}

	public void setTwitter_id(String twitter_id) {
		this.twitter_id = twitter_id;
	}

	public String getGoogle_id() {
		return google_id;
	}

	public void setGoogle_id(String google_id) {
		this.google_id = google_id;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getFavourite_prayer() {
		return favourite_prayer;
	}

	public void setFavourite_prayer(String favourite_prayer) {
		this.favourite_prayer = favourite_prayer;
	}

	public String getBook() {
		return book;
	}

	public void setBook(String book) {
		this.book = book;
	}

	public String getMovie() {
		return movie;
	}

	public void setMovie(String movie) {
		this.movie = movie;
	}

	public String getHobby() {
		return hobby;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getUniversity() {
		return university;
	}

	public void setUniversity(String university) {
		this.university = university;
	}

	public String getWork() {
		return work;
	}

	public void setWork(String work) {
		this.work = work;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getRelationship_status() {
		return relationship_status;
	}

	public void setRelationship_status(String relationship_status) {
		this.relationship_status = relationship_status;
	}

	public String getLiving_in() {
		return living_in;
	}

	public void setLiving_in(String living_in) {
		this.living_in = living_in;
	}

	public String getSignup_date() {
		return signup_date;
	}

	public void setSignup_date(String signup_date) {
		this.signup_date = signup_date;
	}

	public int getNotifications_count() {
		return notifications_count;
	}

	public void setNotifications_count(int notifications_count) {
		this.notifications_count = notifications_count;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public boolean isSubscriber() {
		return subscriber;
	}

	public void setSubscriber(boolean subscriber) {
		this.subscriber = subscriber;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public void setCheckForAdd(boolean checkForAdd) {
		this.checkForAdd = checkForAdd;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(user_name);
		dest.writeString(country);
		dest.writeString(state);
		dest.writeString(city);
		dest.writeString(about_me);
		dest.writeString(gender);
		dest.writeString(avatar);
		dest.writeInt(followers_count);
		dest.writeInt(following_count);
		dest.writeInt(prays_count);
		dest.writeString(fb_id);
		dest.writeString(twitter_id);
		dest.writeString(google_id);
		dest.writeInt(day);
		dest.writeInt(month);
		dest.writeInt(year);
		dest.writeInt(age);
		dest.writeString(web);
		dest.writeString(video);
		dest.writeString(favourite_prayer);
		dest.writeString(book);
		dest.writeString(movie);
		dest.writeString(hobby);
		dest.writeString(school);
		dest.writeString(university);
		dest.writeString(work);
		dest.writeString(profession);
		dest.writeString(relationship_status);
		dest.writeString(living_in);
		dest.writeString(signup_date);
		dest.writeInt(notifications_count);
		dest.writeInt(following ? 1 : 0);
		dest.writeInt(subscriber ? 1 : 0);
		dest.writeInt(unit);
	}
}
