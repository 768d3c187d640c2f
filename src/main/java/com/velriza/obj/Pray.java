/*
 * Holds one feed item, a pray with its author, optional repray author, comments, mentions and
 * flags, filled by Gson or by the constructor. The type field separates real prays (TYPE_PRAY, the
 * default) from the other card kinds named by the TYPE_ constants. It is Parcelable, and
 * writeToParcel and the Parcel constructor walk the same field sequence, with booleans as 1/0
 * ints. sortArraListTimestamp orders a list newest first by datestamp.
 */
package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Pray implements Parcelable {
    /**
     * Values for the type field; a Pray built by either constructor or by Gson without a type
     * starts as TYPE_PRAY.
     */
    public static final int TYPE_PRAY = 0;
    public static final int TYPE_ADD_FRIENDS = 1;
    public static final int TYPE_SUGGESTIONS = 2;
    public static final int TYPE_ADD_FACEBOOK = 3;
    public static final int TYPE_ADD_DONATE = 4;
    public static final int TYPE_EDIT_PROFILE = 5;

    public static final String SOLVED = "SOLVED";
    public static final String THANKSGIVING = "THANKSGIVING";
    public static final String AUTHOR_UPDATE = "AUTHOR_UPDATE";
    public static final String NEW_MEMBER = "NEW_MEMBER";
    public static final String AROUND_YOU = "AROUND_YOU";

    public static final Creator<Pray> CREATOR = new Creator<Pray>() {
        @Override
        public Pray createFromParcel(Parcel source) {
            return new Pray(source);
        }

        @Override
        public Pray[] newArray(int size) {
            return new Pray[size];
        }
    };
    private long id;
    private boolean is_repray;
    private long datestamp;
    private boolean can_promote;
    private boolean can_pray;
    private boolean can_repray;
    private boolean is_favourite;
    private boolean my_five_checked;
    private boolean featured;
    private boolean urgent;
    private boolean is_solved;
    private boolean is_poked;
    private int type = TYPE_PRAY;
    private String content;
    private String content_type;
    private String language;
    private String original_id;
    private int prays_count;
    private String photo_url;
    private String date_due;
    /**
     * Gson maps the JSON key "author" onto user and "repray_author" onto reprayUser.
     */
    @SerializedName("author")
    private User user;
    @SerializedName("repray_author")
    private User reprayUser;
    private ArrayList<Comment> comments;
    private ArrayList<Mentions> mentions;

    public Pray() {
    }

    /**
     * Fields not passed here, such as photo_url, mentions, featured, urgent, type and
     * content_type, keep their defaults: null, false, or TYPE_PRAY for type.
     */
    public Pray(long id, boolean is_repray, long datestamp, String content, User user, User reprayUser, boolean can_pray, boolean can_repray, boolean is_favourite, String date_due, String language, String original_id,
                int prays_count, ArrayList<Comment> comments, boolean my_five_checked) {
        this.setId(id);
        this.setIs_repray(is_repray);
        this.setDatestamp(datestamp);
        this.setContent(content);
        this.setUser(user);
        this.setReprayUser(reprayUser);
        this.setCan_pray(can_pray);
        this.setCan_repray(can_repray);
        this.setIs_repray(is_repray);
        this.setIs_favourite(is_favourite);
        this.setDate_due(date_due);
        this.setLanguage(language);
        this.setOriginal_id(original_id);
        this.setPrays_count(prays_count);
        this.setComments(comments);
        this.setMy_five_checked(my_five_checked);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; a single mismatch shifts
     * every later value.
     */
    public Pray(Parcel source) {
        id = source.readLong();
        is_repray = (source.readInt() == 1 ? true : false);
        datestamp = source.readLong();
        content = source.readString();
        user = source.readParcelable(User.class.getClassLoader());
        reprayUser = source.readParcelable(User.class.getClassLoader());
        can_pray = (source.readInt() == 1 ? true : false);
        can_repray = (source.readInt() == 1 ? true : false);
        is_favourite = (source.readInt() == 1 ? true : false);
        date_due = source.readString();
        language = source.readString();
        original_id = source.readString();
        prays_count = source.readInt();
        // A fresh list is created before readList fills it, so after unparceling comments is not
        // null even when it was written as null.
        comments = new ArrayList<Comment>();
        source.readList(comments, Comment.class.getClassLoader());
        my_five_checked = (source.readInt() == 1 ? true : false);
        photo_url = source.readString();
        mentions = new ArrayList<Mentions>();
        source.readList(mentions, Mentions.class.getClassLoader());
        featured = (source.readInt() == 1 ? true : false);
        // type is read back as a raw int with no check against the TYPE_ constants.
        type = source.readInt();
        urgent = (source.readInt() == 1 ? true : false);
        can_promote = (source.readInt() == 1 ? true : false);
        content_type = source.readString();
        is_solved = source.readInt() == 1 ? true : false;
        is_poked = source.readInt() == 1 ? true : false;
    }

    public boolean isCan_promote() {
        return can_promote;
    }

    public void setCan_promote(boolean can_promote) {
        this.can_promote = can_promote;

        return;
    }

    public boolean isCan_pray() {
        return can_pray;
    }

    public void setCan_pray(boolean can_pray) {
        this.can_pray = can_pray;

        return;
    }

    public boolean isCan_repray() {
        return can_repray;
    }

    public void setCan_repray(boolean can_repray) {
        this.can_repray = can_repray;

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

    public boolean getIs_repray() {
        return (is_repray);
    }

    public void setIs_repray(boolean is_repray) {
        this.is_repray = is_repray;

        return;
    }

    public User getReprayUser() {
        return (reprayUser);
    }

    public void setReprayUser(User reprayUser) {
        this.reprayUser = reprayUser;

        return;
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

    public boolean isIs_favourite() {
        return is_favourite;
    }

    public void setIs_favourite(boolean is_favourite) {
        this.is_favourite = is_favourite;

        return;
    }

    public String getLanguage() {
        return (language);
    }

    public void setLanguage(String language) {
        this.language = language;

        return;
    }

    public String getOriginal_id() {
        return original_id;
    }

    public void setOriginal_id(String original_id) {
        this.original_id = original_id;

        return;
    }

    public int getPrays_count() {
        return prays_count;
    }

    public void setPrays_count(int prays_count) {
        this.prays_count = prays_count;

        return;
    }

    public String getDate_due() {
        return (date_due);
    }

    public void setDate_due(String date_due) {
        this.date_due = date_due;

        return;
    }

    public ArrayList<Comment> getComments() {
        return (comments);
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;

        return;
    }

    @Override
    public int describeContents() {
        return (0);
    }

    /**
     * New fields must be added at the same position here and in the Parcel constructor; appending
     * at the end of both keeps earlier fields aligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(is_repray ? (1) : (0));
        dest.writeLong(datestamp);
        dest.writeString(content);
        dest.writeParcelable(user, 0);
        dest.writeParcelable(reprayUser, 0);
        dest.writeInt(can_pray ? (1) : (0));
        dest.writeInt(can_repray ? (1) : (0));
        dest.writeInt(is_favourite ? (1) : (0));
        dest.writeString(date_due);
        dest.writeString(language);
        dest.writeString(original_id);
        dest.writeInt(prays_count);
        // writeList writes each element with writeValue, which stores every Comment through its
        // own Parcelable code.
        dest.writeList(comments);
        dest.writeInt(my_five_checked ? (1) : (0));
        dest.writeString(photo_url);
        dest.writeList(mentions);
        dest.writeInt(featured ? (1) : (0));
        dest.writeInt(type);
        dest.writeInt(urgent ? (1) : (0));
        dest.writeInt(can_promote ? (1) : (0));
        dest.writeString(content_type);
        dest.writeInt(is_solved ? (1) : (0));
        dest.writeInt(is_poked ? (1) : (0));

        return;
    }

    public boolean isMy_five_checked() {
        return my_five_checked;
    }

    public void setMy_five_checked(boolean my_five_checked) {
        this.my_five_checked = my_five_checked;

        return;
    }

    /**
     * Sorts newest first: a later datestamp compares as smaller, so datestamps 5, 9, 7 end up as
     * 9, 7, 5. A null element, or two prays with equal datestamps, compare as 0; because
     * Collections.sort is stable, equal items keep their relative order. The method is
     * synchronized on the class, so concurrent calls to it run one after another.
     */
    public static synchronized void sortArraListTimestamp(ArrayList<Pray> arrayPrays) {
        Collections.sort(arrayPrays, new Comparator<Pray>() {
            @Override
            public int compare(Pray pray, Pray pray2) {
                int ret = 0;

                if (pray == null || pray2 == null || pray.getDatestamp() == pray2.getDatestamp())
                    return ret;

                if (pray.getDatestamp() < pray2.getDatestamp())
                    ret = 1;
                else if (pray.getDatestamp() > pray2.getDatestamp())
                    ret = -1;

                return ret;
            }
        });

        return;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;

        return;
    }

    public ArrayList<Mentions> getMentions() {
        return mentions;
    }

    public void setMentions(ArrayList<Mentions> mentions) {
        this.mentions = mentions;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;

        return;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;

        return;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;

        return;
    }

    public boolean is_solved() {
        return is_solved;
    }

    public void setIs_solved(boolean is_solved) {
        this.is_solved = is_solved;

        return;
    }

    public boolean is_poked() {
        return is_poked;
    }

    public void setIs_poked(boolean is_poked) {
        this.is_poked = is_poked;

        return;
    }
}
