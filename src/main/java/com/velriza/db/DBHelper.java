/*
 * Defines the SQLite schema of velriza.db and hands out one write handle shared by the whole
 * process. The schema is a set of column-name constants plus CREATE TABLE strings. getInstance
 * lazily builds the single helper together with its reference counter. getMyWritableDatabase opens
 * or reopens the shared static handle and counts one user, and close counts one user down.
 * onCreate builds every table with "if not exists", and onUpgrade adds the columns later versions
 * introduced and then calls onCreate so that any table still absent gets created.
 */
package com.velriza.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens velriza.db and owns one write handle shared by the whole process. Callers pair each
 * getMyWritableDatabase() with one close(), and the handle is closed only when that count returns
 * to zero.
 */
public class DBHelper
		extends SQLiteOpenHelper
{
	public static final String DEBUG_TAG = "VelriZa";

	public static final boolean LOGGING = true;

	/**
	 * The five pray table names (prays, pray_chats, prays_search, my_five, pray_friends) are all
	 * built by DATABASE_CREATE_TABLE_PRAYS, so they share one column set, and every pray column
	 * onUpgrade adds goes to all five.
	 */
	public static final String TABLE_PRAYS = "prays";

	public static final String TABLE_PRAYS_CHAT = "pray_chats";

	public static final String TABLE_PRAYS_SEARCH = "prays_search";

	public static final String TABLE_MY_FIVE = "my_five";

	public static final String TABLE_PRAYS_FRIENDS = "pray_friends";

	/**
	 * The create SQL spells "_index" literally rather than using this constant, so renaming the
	 * constant alone would not rename the column.
	 */
	public final static String PRAY_COLUMN_INDEX = "_index";

	/**
	 * id is the pray's UNIQUE key with ON CONFLICT REPLACE, so saving a pray whose id already
	 * exists deletes the old row and inserts a new one, which also receives a fresh autoincrement
	 * _index.
	 */
	public final static String PRAY_COLUMN_ID = "id";

	public final static String PRAY_COLUMN_IS_REPRAY = "is_repray";

	public final static String PRAY_COLUMN_IS_FAVOURITE = "is_favourite";

	public final static String PRAY_COLUMN_LANGUAGE = "language";

	public final static String PRAY_COLUMN_DATESTAMP = "datestamp";

	public final static String PRAY_COLUMN_AUTHOR_ID = "author";

	public final static String PRAY_COLUMN_AUTHOR_REPRAY_ID = "author_repray";

	public final static String PRAY_COLUMN_CONTENT = "content";

	public final static String PRAY_COLUMN_CAN_PRAY = "can_pray";

	public final static String PRAY_COLUMN_CAN_PROMOTE = "can_promote";

	public final static String PRAY_COLUMN_CAN_REPRAY = "can_repray";

	public final static String PRAY_COLUMN_ORIGINAL_ID = "original_id";

	public final static String PRAY_COLUMN_DATE_DUE = "date_due";

	public final static String PRAY_COLUMN_PRAYS_COUNT = "prays_count";

	/**
	 * lat and lon are declared integer; under SQLite's integer affinity a value such as 45.5 is
	 * still kept as REAL, while 45.0 is stored as the integer 45.
	 */
	public final static String PRAY_COLUMN_LAT = "lat";

	public final static String PRAY_COLUMN_LON = "lon";

	public final static String PRAY_COLUMN_MY_FIVE_CHECKED = "my_five_checked";

	public final static String PRAY_COLUMN_PHOTO_URL = "photo_url";

	public final static String PRAY_COLUMN_MENTIONS = "mentions";

	public final static String PRAY_COLUMN_FEATURED = "featured";

	public final static String PRAY_COLUMN_CONTENT_TYPE = "content_type";

	public final static String PRAY_COLUMN_IS_SOLVED = "is_solved";

	public final static String PRAY_COLUMN_IS_POKED = "is_poked";

	// ***

	public final static String TABLE_NOW_PRAYING_SEARCH = "now_praying_search";

	public final static String NOW_PRAYING_TAG = "tag";

	// ***

	public final static String TABLE_USERS = "users";

	/**
	 * users_search comes from the same DATABASE_CREATE_TABLE_USERS template as users, which is why
	 * onUpgrade adds subscriber and unit to both tables together.
	 */
	public final static String TABLE_USERS_SEARCH = "users_search";

	public final static String USER_COLUMN_ID = "id";

	public final static String USER_COLUMN_NAME = "name";

	public final static String USER_COLUMN_USER_NAME = "user_name";

	public final static String USER_COLUMN_COUNTRY = "country";

	public final static String USER_COLUMN_STATE = "state";

	public final static String USER_COLUMN_CITY = "city";

	public final static String USER_COLUMN_ABOUT_ME = "about_me";

	public final static String USER_COLUMN_GENDER = "gender";

	public final static String USER_COLUMN_AVATAR_URL = "avatar_url";

	public final static String USER_COLUMN_FOLLOWERS_COUNT = "followers_count";

	public final static String USER_COLUMN_FOLLOWING_COUNT = "following_count";

	/**
	 * The stored column name is "notifications_count", plural, unlike the constant's name.
	 */
	public final static String USER_COLUMN_NOTIFICATION_COUNT = "notifications_count";

	public final static String USER_COLUMN_FOLLOW = "follow";

	/**
	 * Same string as PRAY_COLUMN_PRAYS_COUNT, but this one names the column in the user tables.
	 */
	public final static String USER_COLUMN_PRAYS_COUNT = "prays_count";

	public final static String USER_COLUMN_FB_ID = "fb_id";

	public final static String USER_COLUMN_TWITTER_ID = "twitter_id";

	public final static String USER_COLUMN_GOOGLE_ID = "google_id";

	public final static String USER_COLUMN_DAY = "day";

	public final static String USER_COLUMN_MONTH = "month";

	public final static String USER_COLUMN_YEAR = "year";

	public final static String USER_COLUMN_AGE = "age";

	public final static String USER_COLUMN_WEB = "web";

	public final static String USER_COLUMN_VIDEO = "video";

	public final static String USER_COLUMN_FAVOURITE_PRAYER = "favourite_prayer";

	public final static String USER_COLUMN_BOOK = "book";

	public final static String USER_COLUMN_MOVIE = "movie";

	public final static String USER_COLUMN_HOBBY = "hobby";

	public final static String USER_COLUMN_SCHOOL = "school";

	public final static String USER_COLUMN_UNIVERSITY = "university";

	public final static String USER_COLUMN_WORK = "work";

	public final static String USER_COLUMN_PROFESSION = "profession";

	public final static String USER_COLUMN_RELATIONSHIP_STATUS = "relationship_status";

	public final static String USER_COLUMN_LIVING_IN = "living_in";

	public final static String USER_COLUMN_SIGNUP_DATE = "signup_date";

	public final static String USER_COLUMN_SUBSCRIBER = "subscriber";

	public final static String USER_COLUMN_UNIT = "unit";

	// ***

	public final static String TABLE_COMMENTS = "comments";

	/**
	 * Comment ids are UNIQUE with REPLACE; a second insert with the same id replaces the whole
	 * row, so any column left out of that insert, such as is_thanked, comes back NULL.
	 */
	public final static String COMMENT_COLUMN_ID = "id";

	public final static String COMMENT_COLUMN_PRAY_ID = "pray_id";

	public final static String COMMENT_COLUMN_DATESTAMP = "datestamp";

	public final static String COMMENT_COLUMN_AUTHOR_ID = "author";

	public final static String COMMENT_COLUMN_CONTENT = "content";

	public final static String COMMENT_COLUMN_LANGUAGE = "language";

	public final static String COMMENT_COLUMN_IS_SOLVED = "is_solved";

	public final static String COMMENT_COLUMN_IS_THANKED = "is_thanked";

	// ***

	public final static String TABLE_CHATS = "chats";

	/**
	 * Chat ids are text, matching chat_messages.chat_id, which is also text.
	 */
	public final static String CHAT_COLUMN_ID = "id";

	public final static String CHAT_COLUMN_LAST_MESSAGE = "last_message";

	public final static String CHAT_COLUMN_TIMESTAMP = "timestamp";

	public final static String CHAT_COLUMN_AUTHOR_ID = "author_id";

	public final static String CHAT_COLUMN_CHAT_GROUP_ID = "chat_group";

	// ***

	public final static String TABLE_CHAT_MESSAGES = "chat_messages";

	/**
	 * _id is an autoincrement key in local insertion order, while id is the separate UNIQUE key; a
	 * message replaced by id gets a new, larger _id.
	 */
	public final static String CHAT_MESSAGE_COLUMN_PRIMARY_ID = "_id";

	public final static String CHAT_MESSAGE_COLUMN_ID = "id";

	public final static String CHAT_MESSAGE_COLUMN_CHAT_ID = "chat_id";

	public final static String CHAT_MESSAGE_COLUMN_AUTHOR_ID = "author_id";

	public final static String CHAT_MESSAGE_COLUMN_MESSAGE = "message";

	public final static String CHAT_MESSAGE_COLUMN_TIMESTAMP = "timestamp";

	public final static String CHAT_MESSAGE_COLUMN_TYPE = "type";

	public final static String CHAT_MESSAGE_COLUMN_PRAY_ID = "pray_id";

	// ***

	public final static String TABLE_TODO = "todos";

	public final static String TODO_COLUMN_ID = "id";

	public final static String TODO_COLUMN_CONTENT_ID = "content_id";

	public final static String TODO_COLUMN_CONTENT = "content";

	public final static String TODO_COLUMN_AUTHOR_ID = "author_id";

	public final static String TODO_COLUMN_WEEK_DAY = "week_day";

	/**
	 * start_date and end_date are declared "date", which SQLite gives NUMERIC affinity: strings
	 * that look like numbers are converted and other text stays text.
	 */
	public final static String TODO_COLUMN_START_DATE = "start_date";

	public final static String TODO_COLUMN_END_DATE = "end_date";

	public final static String TODO_COLUMN_TYPE = "type";

	// ***

	public final static String TABLE_CHECK = "checks";

	public final static String CHECK_COLUMN_ID = "_id";

	public final static String CHECK_COLUMN_TODO_ID = "todo_id";

	public final static String CHECK_COLUMN_DATESTAMP = "datestamp";

	public final static String CHECK_COLUMN_AUTHOR_ID = "author_id";

	/**
	 * Present on a fresh database and added by onUpgrade for databases at version 36 or lower.
	 */
	public final static String CHECK_COLUMN_TYPE = "type";

	// ***

	public final static String TABLE_NOTIFICATION = "notifications";

	public final static String NOTIFICATION_COLUMN_ID = "id";

	public final static String NOTIFICATION_COLUMN_TIMESTAMP = "timestamp";

	public final static String NOTIFICATION_COLUMN_TYPE = "type";

	public final static String NOTIFICATION_COLUMN_CONTENT = "content";

	public final static String NOTIFICATION_COLUMN_CONTENT_ID = "content_id";

	public final static String NOTIFICATION_COLUMN_NEW_CONTENT = "new";

	public final static String NOTIFICATION_COLUMN_SENDER_ID = "sender_id";

	/**
	 * Present on a fresh database and added by onUpgrade for databases at version 35 or lower.
	 */
	public final static String NOTIFICATION_COLUMN_SUBCONTENT_ID = "subcontent_id";

	// ***

	public final static String TABLE_FOLLOWING = "following";

	/**
	 * following and followers have identical column sets but are built from two separate strings,
	 * so a column change has to be made in both.
	 */
	public final static String FOLLOWING_COLUMN_ID = "id";

	public final static String FOLLOWING_COLUMN_NAME = "name";

	public final static String FOLLOWING_COLUMN_USER_NAME = "user_name";

	public final static String FOLLOWING_COLUMN_AVATAR = "avatar";

	public final static String FOLLOWING_COLUMN_CITY = "city";

	public final static String FOLLOWING_COLUMN_STATE = "state";

	public final static String FOLLOWING_COLUMN_COUNTRY = "country";

	public final static String FOLLOWING_COLUMN_FOLLOW = "follow";

	// ***

	public final static String TABLE_FOLLOWERS = "followers";

	public final static String FOLLOWERS_COLUMN_ID = "id";

	public final static String FOLLOWERS_COLUMN_NAME = "name";

	public final static String FOLLOWERS_COLUMN_USER_NAME = "user_name";

	public final static String FOLLOWERS_COLUMN_AVATAR = "avatar";

	public final static String FOLLOWERS_COLUMN_CITY = "city";

	public final static String FOLLOWERS_COLUMN_STATE = "state";

	public final static String FOLLOWERS_COLUMN_COUNTRY = "country";

	public final static String FOLLOWERS_COLUMN_FOLLOW = "follow";

	// ***

	public final static String TABLE_GROUPS = "chat_groups";

	public final static String GROUPS_COLUMN_ID = "id";

	public final static String GROUPS_COLUMN_NAME = "name";

	public final static String GROUPS_COLUMN_AVATAR = "avatar";

	public final static String GROUPS_COLUMN_ADMIN_ID = "admin_id";

	// ***

	public final static String TABLE_GROUP_MEMBERS = "group_members";

	public final static String GROUP_MEMBERS_COLUMN_GROUP_ID = "group_id";

	/**
	 * group_members is UNIQUE on user_id alone, so saving a user under a second group_id replaces
	 * their earlier row; the table holds at most one row per user.
	 */
	public final static String GROUP_MEMBERS_COLUMN_USER_ID = "user_id";

	// ***

	public final static String TABLE_GRAPH = "graph";

	public final static String GRAPH_COLUMN_ID = "id";

	public final static String GRAPH_COLUMN_GRAPH_VALUES = "graph_values";

	public final static String GRAPH_COLUMN_COUNT_PRAYS = "count_prays";

	public final static String GRAPH_COLUMN_COUNT_PEOPLE_PRAYED_YOU = "count_people_prayed_you";

	public final static String GRAPH_COLUMN_COUNT_PUBLISHED_PRAYS = "published_prays";

	public final static String GRAPH_COLUMN_COUNT_PERCENTAGE_PRAYED = "percentage_prayed";

	public final static String GRAPH_COLUMN_PERCENTAGE_PC = "percentage_pc";

	public final static String GRAPH_COLUMN_SCORE = "score";

	public final static String GRAPH_COLUMN_TYPE = "type";

	/**
	 * File name given to SQLiteOpenHelper; deleteDatabase uses it as well, to locate the file
	 * through getDatabasePath.
	 */
	private final static String DATABASE_NAME = "velriza.db";

	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file: a fresh file runs
	 * onCreate, and a lower stored version runs onUpgrade with that old value. Each upgrade block
	 * tests oldVersion <= N and adds the columns first present in version N+1.
	 */
	private final static int DATABASE_VERSION = 38;

	/**
	 * Counts current users of mDataBase. It is created only in getInstance, so before that it is
	 * null and the counting in getMyWritableDatabase and close is skipped.
	 */
	private static AtomicInteger atomicInteger;

	/**
	 * Returns the shared pray schema for whichever of the five pray table names is passed; the
	 * name is concatenated straight into the SQL.
	 */
	private final static String DATABASE_CREATE_TABLE_PRAYS(String tableName)
	{
		return "create table if not exists " + tableName + "(_index integer" + " primary key autoincrement, " + PRAY_COLUMN_ID + " integer, " + PRAY_COLUMN_IS_REPRAY + " integer, " + PRAY_COLUMN_DATESTAMP + " integer, " + PRAY_COLUMN_AUTHOR_ID + " integer, " + PRAY_COLUMN_AUTHOR_REPRAY_ID + " integer, " + PRAY_COLUMN_CONTENT + " text, " + PRAY_COLUMN_CAN_PRAY + " integer, " + PRAY_COLUMN_CAN_REPRAY + " integer, " + PRAY_COLUMN_IS_FAVOURITE + " integer, " + PRAY_COLUMN_DATE_DUE + " text, " + PRAY_COLUMN_LANGUAGE + " text, " + PRAY_COLUMN_ORIGINAL_ID + " text, " + PRAY_COLUMN_PRAYS_COUNT + " integer, " + PRAY_COLUMN_LAT + " integer, " + PRAY_COLUMN_LON + " integer, " + PRAY_COLUMN_MY_FIVE_CHECKED + " integer, " + PRAY_COLUMN_PHOTO_URL + " text, " + PRAY_COLUMN_MENTIONS + " text, " + PRAY_COLUMN_FEATURED + " integer, " + PRAY_COLUMN_CAN_PROMOTE + " integer, " + PRAY_COLUMN_CONTENT_TYPE + " text, " + PRAY_COLUMN_IS_SOLVED + " integer, " + PRAY_COLUMN_IS_POKED + " integer, UNIQUE(" + PRAY_COLUMN_ID + ") ON CONFLICT REPLACE);";
	}

	/**
	 * Returns the user schema for users or users_search; id is UNIQUE with REPLACE but not a
	 * primary key, so rows also carry SQLite's implicit rowid.
	 */
	private final static String DATABASE_CREATE_TABLE_USERS(String tableName)
	{
		return "create table if not exists " + tableName + "(" + USER_COLUMN_ID + " integer, " + USER_COLUMN_NAME + " text, " + USER_COLUMN_USER_NAME + " text, " + USER_COLUMN_COUNTRY + " text, " + USER_COLUMN_STATE + " text, " + USER_COLUMN_CITY + " text, " + USER_COLUMN_ABOUT_ME + " text, " + USER_COLUMN_GENDER + " text, " + USER_COLUMN_AVATAR_URL + " text, " + USER_COLUMN_FOLLOWERS_COUNT + " integer, " + USER_COLUMN_FOLLOWING_COUNT + " integer, " + USER_COLUMN_PRAYS_COUNT + " integer, " + USER_COLUMN_FB_ID + " text, " + USER_COLUMN_TWITTER_ID + " text, " + USER_COLUMN_GOOGLE_ID + " text, " + USER_COLUMN_DAY + " integer, " + USER_COLUMN_MONTH + " integer, " + USER_COLUMN_YEAR + " integer, " + USER_COLUMN_AGE + " integer, " + USER_COLUMN_WEB + " text, " + USER_COLUMN_VIDEO + " text, " + USER_COLUMN_FAVOURITE_PRAYER + " text, " + USER_COLUMN_BOOK + " text, " + USER_COLUMN_MOVIE + " text, " + USER_COLUMN_HOBBY + " text, " + USER_COLUMN_SCHOOL + " text, " + USER_COLUMN_UNIVERSITY + " text, " + USER_COLUMN_WORK + " text, " + USER_COLUMN_PROFESSION + " text, " + USER_COLUMN_RELATIONSHIP_STATUS + " text, " + USER_COLUMN_LIVING_IN + " text, " + USER_COLUMN_SIGNUP_DATE + " text, " + USER_COLUMN_NOTIFICATION_COUNT + " integer, " + USER_COLUMN_FOLLOW + " integer, " + USER_COLUMN_SUBSCRIBER + " integer, " + USER_COLUMN_UNIT + " integer, " + "UNIQUE(" + USER_COLUMN_ID + ") ON CONFLICT REPLACE);";
	}

	/**
	 * The tag is UNIQUE with REPLACE, so saving an existing tag leaves a single row for it, and
	 * that row receives a new autoincrement _id.
	 */
	private final static String DATABASE_CREATE_TABLE_NOW_PRAYING_SEARCH = "create table if not exists "
			+ TABLE_NOW_PRAYING_SEARCH
			+ "(_id integer primary key autoincrement, "
			+ NOW_PRAYING_TAG
			+ " text, UNIQUE("
			+ NOW_PRAYING_TAG
			+ ") ON CONFLICT REPLACE);";

	/**
	 * Like most tables here, comments carries a UNIQUE key with ON CONFLICT REPLACE, so writing a
	 * row whose key already exists swaps out the old row.
	 */
	private final static String DATABASE_CREATE_TABLE_COMMENTS = "create table if not exists " + TABLE_COMMENTS + "(" + COMMENT_COLUMN_ID + " integer, " + COMMENT_COLUMN_PRAY_ID + " integer, " + COMMENT_COLUMN_DATESTAMP + " integer, " + COMMENT_COLUMN_AUTHOR_ID + " integer, " + COMMENT_COLUMN_CONTENT + " text, " + COMMENT_COLUMN_LANGUAGE + " text, " + COMMENT_COLUMN_IS_SOLVED + " integer, " + COMMENT_COLUMN_IS_THANKED + " integer, " + "UNIQUE(" + COMMENT_COLUMN_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_CHATS = "create table if not exists " + TABLE_CHATS + "(" + CHAT_COLUMN_ID + " text, " + CHAT_COLUMN_AUTHOR_ID + " integer, " + CHAT_COLUMN_LAST_MESSAGE + " text, " + CHAT_COLUMN_TIMESTAMP + " integer, " + CHAT_COLUMN_CHAT_GROUP_ID + " integer, " + "UNIQUE(" + CHAT_COLUMN_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_CHAT_MESSAGES = "create table if not exists " + TABLE_CHAT_MESSAGES + "(" + CHAT_MESSAGE_COLUMN_PRIMARY_ID + " integer primary key autoincrement,  " + CHAT_MESSAGE_COLUMN_ID + " integer, " + CHAT_MESSAGE_COLUMN_CHAT_ID + " text, " + CHAT_MESSAGE_COLUMN_AUTHOR_ID + " integer, " + CHAT_MESSAGE_COLUMN_MESSAGE + " text, " + CHAT_MESSAGE_COLUMN_TIMESTAMP + " integer, " + CHAT_MESSAGE_COLUMN_TYPE + " integer, " + CHAT_MESSAGE_COLUMN_PRAY_ID + " integer, " + "UNIQUE(" + CHAT_MESSAGE_COLUMN_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_TODO = "create table if not exists " + TABLE_TODO + "(" + TODO_COLUMN_ID + " integer, " + TODO_COLUMN_CONTENT_ID + " integer, " + TODO_COLUMN_CONTENT + " text, " + TODO_COLUMN_AUTHOR_ID + " integer, " + TODO_COLUMN_WEEK_DAY + " text, " + TODO_COLUMN_START_DATE + " date, " + TODO_COLUMN_END_DATE + " date, " + TODO_COLUMN_TYPE + " integer, " + "UNIQUE(" + TODO_COLUMN_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_CHECK = "create table if not exists " + TABLE_CHECK + "(" + CHECK_COLUMN_ID + " integer primary key autoincrement, " + CHECK_COLUMN_TODO_ID + " integer, " + CHECK_COLUMN_DATESTAMP + " text, " + CHECK_COLUMN_AUTHOR_ID + " integer, " + CHECK_COLUMN_TYPE + " integer, " + "UNIQUE(" + CHECK_COLUMN_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_NOTIFICATION = "create table if not exists " + TABLE_NOTIFICATION + "(" + NOTIFICATION_COLUMN_ID + " integer, " + NOTIFICATION_COLUMN_TIMESTAMP + " integer, " + NOTIFICATION_COLUMN_TYPE + " text, " + NOTIFICATION_COLUMN_CONTENT + " text, " + NOTIFICATION_COLUMN_CONTENT_ID + " text, " + NOTIFICATION_COLUMN_NEW_CONTENT + " integer, " + NOTIFICATION_COLUMN_SENDER_ID + " integer, " + NOTIFICATION_COLUMN_SUBCONTENT_ID + " text, " + "UNIQUE(" + NOTIFICATION_COLUMN_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_FOLLOWERS = "create table if not exists " + TABLE_FOLLOWERS + "(" + FOLLOWERS_COLUMN_ID + " integer, " + FOLLOWERS_COLUMN_NAME + " text, " + FOLLOWERS_COLUMN_USER_NAME + " text, " + FOLLOWERS_COLUMN_AVATAR + " text, " + FOLLOWERS_COLUMN_CITY + " text, " + FOLLOWERS_COLUMN_STATE + " text, " + FOLLOWERS_COLUMN_COUNTRY + " text, " + FOLLOWERS_COLUMN_FOLLOW + " integer, " + "UNIQUE(" + FOLLOWERS_COLUMN_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_FOLLOWING = "create table if not exists " + TABLE_FOLLOWING + "(" + FOLLOWING_COLUMN_ID + " integer, " + FOLLOWING_COLUMN_NAME + " text, " + FOLLOWING_COLUMN_USER_NAME + " text, " + FOLLOWING_COLUMN_AVATAR + " text, " + FOLLOWING_COLUMN_CITY + " text, " + FOLLOWING_COLUMN_STATE + " text, " + FOLLOWING_COLUMN_COUNTRY + " text, " + FOLLOWING_COLUMN_FOLLOW + " integer, " + "UNIQUE(" + FOLLOWING_COLUMN_ID + ") ON CONFLICT REPLACE);";

	/**
	 * Group ids are text, the same type as group_members.group_id.
	 */
	private final static String DATABASE_CREATE_TABLE_GROUP = "create table if not exists " + TABLE_GROUPS + "(" + GROUPS_COLUMN_ID + " text, " + GROUPS_COLUMN_NAME + " text, " + GROUPS_COLUMN_AVATAR + " text, " + GROUPS_COLUMN_ADMIN_ID + " integer, " + "UNIQUE(" + GROUPS_COLUMN_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_GROUP_MEMBERS = "create table if not exists " + TABLE_GROUP_MEMBERS + "(" + GROUP_MEMBERS_COLUMN_GROUP_ID + " text, " + GROUP_MEMBERS_COLUMN_USER_ID + " integer, " + "UNIQUE(" + GROUP_MEMBERS_COLUMN_USER_ID + ") ON CONFLICT REPLACE);";

	private final static String DATABASE_CREATE_TABLE_GRAPH = "create table if not exists " + TABLE_GRAPH + "(" + GRAPH_COLUMN_ID + " integer, " + GRAPH_COLUMN_GRAPH_VALUES + " text, " + GRAPH_COLUMN_COUNT_PRAYS + " integer, " + GRAPH_COLUMN_COUNT_PEOPLE_PRAYED_YOU + " integer, " + GRAPH_COLUMN_COUNT_PUBLISHED_PRAYS + " integer, " + GRAPH_COLUMN_COUNT_PERCENTAGE_PRAYED + " integer, " + GRAPH_COLUMN_PERCENTAGE_PC + " integer, " + GRAPH_COLUMN_SCORE + " integer, " + GRAPH_COLUMN_TYPE + " integer, " + "UNIQUE(" + GRAPH_COLUMN_ID + ") ON CONFLICT REPLACE);";

	/**
	 * Set once inside the DBHelper.class lock in getInstance.
	 */
	private static DBHelper mInstance = null;

	/**
	 * Static, so every DBHelper object shares this handle; getMyWritableDatabase fills it, and
	 * both close and deleteDatabase close it.
	 */
	private static SQLiteDatabase mDataBase;

	/**
	 * This constructor does not create atomicInteger; a helper built here before any getInstance
	 * call does no use counting.
	 */
	public DBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The first call fixes the Context used for every later open; the ctx argument of later calls
	 * is ignored.
	 */
	public static DBHelper getInstance(Context ctx)
	{
		synchronized (DBHelper.class)
		{
			if (mInstance == null)
			{
				mInstance = new DBHelper(ctx);
				// The counter is created together with the instance, so it starts at 0.
				atomicInteger = new AtomicInteger();
			}
		}
		return mInstance;
	}

	/**
	 * Returns the shared handle, opening it when it is missing or closed, and records one more
	 * user; each call is meant to be balanced by one close().
	 */
	public synchronized SQLiteDatabase getMyWritableDatabase()
	{
		// The isOpen test lets the handle be reopened after close or deleteDatabase closed it,
		// rather than a closed object being returned.
		if (mDataBase == null || !mDataBase.isOpen())
		{
			mDataBase = this.getWritableDatabase();
		}
		// The count rises on every call, including calls that reuse the already open handle.
		if (atomicInteger != null)
		{
			atomicInteger.incrementAndGet();
		}
		return mDataBase;
	}

	/**
	 * Closes the shared handle, deletes velriza.db, then reopens it so that a new empty database
	 * is built through onCreate. It returns the result of File.delete; with a null ctx nothing is
	 * done and false is returned.
	 */
	public boolean deleteDatabase(Context ctx)
	{
		boolean deleted = false;
		if (ctx != null)
		{
			// This close bypasses the counter: the count keeps its value, and every holder of the
			// old handle is left with a closed database.
			if (mDataBase != null && mDataBase.isOpen())
			{
				mDataBase.close();
			}
			deleted = ctx.getDatabasePath(DATABASE_NAME).delete();
			// The reopen goes through getMyWritableDatabase, so it also raises the counter by one,
			// and that reference needs its own close() before the count can reach zero.
			getMyWritableDatabase();
		}
		return deleted;
	}

	@Override
	public synchronized void close()
	{
		// Only really close once every caller of getMyWritableDatabase() has released it
		int count = atomicInteger != null ? atomicInteger.decrementAndGet() : -1;

		// Example: after two getMyWritableDatabase calls the count is 2. The first close leaves 1
		// and keeps the handle open, and the second reaches 0 and closes it. Without a counter, or
		// on a close past zero, the value is -1 and nothing is closed.
		if (count == 0)
		{
			// super.close closes the database SQLiteOpenHelper keeps for itself; mDataBase is then
			// closed and cleared as well.
			super.close();
			if (mDataBase != null)
			{
				mDataBase.close();
				// With the field cleared, the next getMyWritableDatabase opens a new handle
				// through getWritableDatabase.
				mDataBase = null;
			}
		}
	}

	/**
	 * Runs when the file has no schema version yet, which is the case on first open and after
	 * deleteDatabase; onUpgrade also calls it. Because every statement uses "if not exists",
	 * running it on an existing database only adds the tables that are missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		if (db != null)
		{
			try
			{
				db.execSQL(DATABASE_CREATE_TABLE_PRAYS(TABLE_PRAYS));
				db.execSQL(DATABASE_CREATE_TABLE_PRAYS(TABLE_PRAYS_SEARCH));
				db.execSQL(DATABASE_CREATE_TABLE_PRAYS(TABLE_PRAYS_CHAT));

				db.execSQL(DATABASE_CREATE_TABLE_USERS(TABLE_USERS));
				db.execSQL(DATABASE_CREATE_TABLE_USERS(TABLE_USERS_SEARCH));

				db.execSQL(DATABASE_CREATE_TABLE_NOW_PRAYING_SEARCH);
				db.execSQL(DATABASE_CREATE_TABLE_COMMENTS);
				db.execSQL(DATABASE_CREATE_TABLE_CHATS);
				db.execSQL(DATABASE_CREATE_TABLE_CHAT_MESSAGES);
				db.execSQL(DATABASE_CREATE_TABLE_TODO);
				db.execSQL(DATABASE_CREATE_TABLE_CHECK);
				db.execSQL(DATABASE_CREATE_TABLE_NOTIFICATION);

				// my_five and pray_friends also come from the pray template, so they have the full
				// pray column set.
				db.execSQL(DATABASE_CREATE_TABLE_PRAYS(TABLE_MY_FIVE));
				db.execSQL(DATABASE_CREATE_TABLE_PRAYS(TABLE_PRAYS_FRIENDS));

				db.execSQL(DATABASE_CREATE_TABLE_FOLLOWING);
				db.execSQL(DATABASE_CREATE_TABLE_FOLLOWERS);
				db.execSQL(DATABASE_CREATE_TABLE_GROUP);
				db.execSQL(DATABASE_CREATE_TABLE_GROUP_MEMBERS);
				db.execSQL(DATABASE_CREATE_TABLE_GRAPH);
			}
			catch (Exception e)
			{
				// If one statement throws, the remaining create statements are skipped and the
				// error is only printed; it does not propagate to the code that opened the
				// database.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Brings an older file up to DATABASE_VERSION by adding columns in place, so rows already
	 * stored are kept rather than the tables being dropped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (db != null)
		{
			// SQLiteOpenHelper routes a lower target version to onDowngrade, so this test only
			// guards the upgrade path.
			if (newVersion > oldVersion)
			{
				try
				{
					// The blocks are separate ifs, not else-ifs, so they run cumulatively. For
					// example, an oldVersion of 34 runs the <=34, <=35, <=36 and <=37 blocks in
					// order, adding content_type, then is_thanked, is_solved and subcontent_id,
					// then checks.type, then is_poked. ADD COLUMN leaves existing rows with NULL
					// in each new column.
					if (oldVersion <= 31)
					{
						db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + USER_COLUMN_SUBSCRIBER + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_USERS_SEARCH + " ADD COLUMN " + USER_COLUMN_SUBSCRIBER + " integer;");
					}
					// can_promote goes to all five pray tables because they share one template.
					if (oldVersion <= 32)
					{
						db.execSQL("ALTER TABLE " + TABLE_PRAYS + " ADD COLUMN " + PRAY_COLUMN_CAN_PROMOTE + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_SEARCH + " ADD COLUMN " + PRAY_COLUMN_CAN_PROMOTE + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_CHAT + " ADD COLUMN " + PRAY_COLUMN_CAN_PROMOTE + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_MY_FIVE + " ADD COLUMN " + PRAY_COLUMN_CAN_PROMOTE + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_FRIENDS + " ADD COLUMN " + PRAY_COLUMN_CAN_PROMOTE + " integer;");
					}
					// unit is added to both user tables, as subscriber was in the block above.
					if (oldVersion <= 33)
					{
						db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + USER_COLUMN_UNIT + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_USERS_SEARCH + " ADD COLUMN " + USER_COLUMN_UNIT + " integer;");

					}
					if (oldVersion <= 34)
					{
						db.execSQL("ALTER TABLE " + TABLE_PRAYS + " ADD COLUMN " + PRAY_COLUMN_CONTENT_TYPE + " text;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_SEARCH + " ADD COLUMN " + PRAY_COLUMN_CONTENT_TYPE + " text;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_CHAT + " ADD COLUMN " + PRAY_COLUMN_CONTENT_TYPE + " text;");
						db.execSQL("ALTER TABLE " + TABLE_MY_FIVE + " ADD COLUMN " + PRAY_COLUMN_CONTENT_TYPE + " text;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_FRIENDS + " ADD COLUMN " + PRAY_COLUMN_CONTENT_TYPE + " text;");
					}
					// This step touches three kinds of table: comments, all five pray tables and
					// notifications.
					if (oldVersion <= 35)
					{
						db.execSQL("ALTER TABLE " + TABLE_COMMENTS + " ADD COLUMN " + COMMENT_COLUMN_IS_THANKED + " integer;");

						db.execSQL("ALTER TABLE " + TABLE_PRAYS + " ADD COLUMN " + PRAY_COLUMN_IS_SOLVED + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_SEARCH + " ADD COLUMN " + PRAY_COLUMN_IS_SOLVED + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_CHAT + " ADD COLUMN " + PRAY_COLUMN_IS_SOLVED + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_MY_FIVE + " ADD COLUMN " + PRAY_COLUMN_IS_SOLVED + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_FRIENDS + " ADD COLUMN " + PRAY_COLUMN_IS_SOLVED + " integer;");

						db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + NOTIFICATION_COLUMN_SUBCONTENT_ID + " text;");
					}
					// checks gains type here; on a fresh database the create string already
					// includes it.
					if (oldVersion <= 36)
					{
						db.execSQL("ALTER TABLE " + TABLE_CHECK + " ADD COLUMN " + CHECK_COLUMN_TYPE + " integer;");
					}
					// is_poked is the newest pray column and is added to all five pray tables.
					if (oldVersion <= 37)
					{
						db.execSQL("ALTER TABLE " + TABLE_PRAYS + " ADD COLUMN " + PRAY_COLUMN_IS_POKED + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_SEARCH + " ADD COLUMN " + PRAY_COLUMN_IS_POKED + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_CHAT + " ADD COLUMN " + PRAY_COLUMN_IS_POKED + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_MY_FIVE + " ADD COLUMN " + PRAY_COLUMN_IS_POKED + " integer;");
						db.execSQL("ALTER TABLE " + TABLE_PRAYS_FRIENDS + " ADD COLUMN " + PRAY_COLUMN_IS_POKED + " integer;");
					}
					// After the ALTERs, onCreate creates any table that did not exist at the old
					// version. Tables that already exist are left untouched, so a column added to
					// an existing table also needs an ALTER block above.
					onCreate(db);
				}
				catch (Exception e)
				{
					// A failing ALTER, for instance on a column that already exists, skips every
					// later block and the onCreate call, and the error is only printed.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Walks a cursor, first building a " || "-separated line of its column names and then one such
	 * line for each row, reading every value with getString. The cursor is left after its last
	 * row, so a caller must reposition it before reading again.
	 */
	public static void logCursorInfo(Cursor cursor)
	{
		String line = " || ";

		for (int i = 0; i < cursor.getColumnCount(); i++)
		{
			line = line.concat(cursor.getColumnName(i) + " || ");
		}

		// Starts from the first row whatever the position on entry. On an empty cursor isAfterLast
		// is already true, so the row loop never runs.
		cursor.moveToFirst();

		while (!cursor.isAfterLast())
		{
			// Each row starts a new string, replacing the header and the previous row's text.
			line = " || ";

			for (int col = 0; col < cursor.getColumnCount(); col++)
			{
				// getString yields null for a NULL column, and the concatenation turns that into
				// the text "null".
				line = line.concat(cursor.getString(col) + " || ");
			}

			cursor.moveToNext();
		}
	}
}
