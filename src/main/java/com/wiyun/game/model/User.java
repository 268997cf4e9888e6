/*
 * Represents a user profile that can be built from server JSON with fromJson or passed between
 * Android components as a Parcelable. fromJson rejects a payload with no user_id, fills most
 * fields from fixed keys, and keeps share_location and share_status true when they are absent.
 * writeToParcel and the Parcel constructor must write and read the same 24 values in the same
 * order, encoding booleans as 1 or 0. pinyin travels through the parcel but is not read from JSON,
 * while boundEmail and boundMobile travel in neither.
 */
package com.wiyun.game.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class User implements Parcelable {
    public static final String KEY_ID = "user_id";
    public static final String KEY_NAME = "username";
    /**
     * app_point fills thisGamePoint, which is kept apart from the value read from the plain point
     * key.
     */
    public static final String KEY_THIS_GAME_POINT = "app_point";
    private String id;
    private String name;
    private String platform;
    private int point;
    private int coins;
    private int thisGamePoint;
    private int score;
    private String avatarUrl;
    private int friendCount;
    private int appCount;
    private String lastAppId;
    private String lastAppName;
    private String pinyin;
    private int state;
    /**
     * Both sharing flags start true here, and fromJson passes true as the optBoolean fallback, so
     * a missing key means sharing is on in either path.
     */
    private boolean shareLocation = true;
    private boolean shareStatus = true;
    private boolean hasUsablePassword;
    private boolean friend;
    private double latitude;
    private double longitude;
    private int pendingFriendCount;
    private int pendingSharingCount;
    private int unreadMessageCount;
    private int noticeCount;
    private String boundEmail;
    private String boundMobile;

    /**
     * Android uses this static CREATOR to rebuild User objects from a Parcel; newArray only
     * allocates an array of nulls for the framework to fill.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field on one
     * side without the other misaligns every later read, so values land in the wrong fields.
     */
    public User(Parcel in) {
        id = in.readString();
        name = in.readString();
        point = in.readInt();
        thisGamePoint = in.readInt();
        avatarUrl = in.readString();
        // Booleans travel as ints, and only the value 1 maps back to true.
        shareLocation = in.readInt() == 1;
        shareStatus = in.readInt() == 1;
        hasUsablePassword = in.readInt() == 1;
        friendCount = in.readInt();
        appCount = in.readInt();
        friend = in.readInt() == 1;
        lastAppName = in.readString();
        lastAppId = in.readString();
        state = in.readInt();
        pinyin = in.readString();
        pendingFriendCount = in.readInt();
        pendingSharingCount = in.readInt();
        unreadMessageCount = in.readInt();
        noticeCount = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        score = in.readInt();
        platform = in.readString();
        coins = in.readInt();
    }

    /**
     * Leaves shareLocation and shareStatus at their true defaults and every other field at null, 0
     * or false.
     */
    public User() {
    }

    public static User fromJson(JSONObject dict) {
        User user = new User();
        String id = dict.optString(KEY_ID);
        // optString returns an empty string for a missing user_id, so both an absent and an empty
        // id yield null.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        user.setId(id);
        user.setName(dict.optString(KEY_NAME));
        user.setPoint(dict.optInt("point"));
        user.setCoins(dict.optInt("coins"));
        user.setThisGamePoint(dict.optInt(KEY_THIS_GAME_POINT));
        user.setAvatarUrl(dict.optString("avatar"));
        user.setShareLocation(dict.optBoolean("share_location", true));
        user.setShareStatus(dict.optBoolean("share_status", true));
        user.setAppCount(dict.optInt("app_count"));
        // The JSON key is the plural friends_count, while the field is friendCount.
        user.setFriendCount(dict.optInt("friends_count"));
        user.setFriend(dict.optBoolean("is_my_friend"));
        user.setLastAppName(dict.optString("last_app_name"));
        user.setLastAppId(dict.optString("last_app_id"));
        // The status key fills the field named state.
        user.setState(dict.optInt("status"));
        user.setPendingFriendCount(dict.optInt("pending_friend_count"));
        user.setPendingSharingCount(dict.optInt("pending_sharing_count"));
        user.setUnreadMessageCount(dict.optInt("unread_message_count"));
        user.setNoticeCount(dict.optInt("notice_count"));
        user.setHasUsablePassword(dict.optBoolean("has_usable_password"));
        // A missing lat or lon becomes 0.0, which hasLocation treats as no location.
        user.setLatitude(dict.optDouble("lat", 0.0));
        user.setLongitude(dict.optDouble("lon", 0.0));
        user.setScore(dict.optInt("score"));
        user.setPlatform(dict.optString("platform"));
        return user;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The 24 writes below set the order that the Parcel constructor depends on; keep both
        // lists in step.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(point);
        dest.writeInt(thisGamePoint);
        dest.writeString(avatarUrl);
        dest.writeInt(shareLocation ? 1 : 0);
        dest.writeInt(shareStatus ? 1 : 0);
        dest.writeInt(hasUsablePassword ? 1 : 0);
        dest.writeInt(friendCount);
        dest.writeInt(appCount);
        dest.writeInt(friend ? 1 : 0);
        dest.writeString(lastAppName);
        dest.writeString(lastAppId);
        dest.writeInt(state);
        dest.writeString(pinyin);
        dest.writeInt(pendingFriendCount);
        dest.writeInt(pendingSharingCount);
        dest.writeInt(unreadMessageCount);
        dest.writeInt(noticeCount);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(score);
        dest.writeString(platform);
        dest.writeInt(coins);
    }

    /**
     * Zero on either axis counts as no location, so lat 0.0 with lon 116.4 returns false even
     * though one coordinate is set.
     */
    public boolean hasLocation() {
        return latitude != 0 && longitude != 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getPendingFriendCount() {
        return pendingFriendCount;
    }

    public void setPendingFriendCount(int pendingFriendCount) {
        this.pendingFriendCount = pendingFriendCount;
    }

    public int getPendingSharingCount() {
        return pendingSharingCount;
    }

    public void setPendingSharingCount(int count) {
        this.pendingSharingCount = count;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public boolean isShareLocation() {
        return shareLocation;
    }

    public void setShareLocation(boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    public boolean isShareStatus() {
        return shareStatus;
    }

    public void setShareStatus(boolean shareStatus) {
        this.shareStatus = shareStatus;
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

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public int getAppCount() {
        return appCount;
    }

    public void setAppCount(int appCount) {
        this.appCount = appCount;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public String getLastAppName() {
        return lastAppName;
    }

    public void setLastAppName(String lastAppName) {
        this.lastAppName = lastAppName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getLastAppId() {
        return lastAppId;
    }

    public void setLastAppId(String lastAppId) {
        this.lastAppId = lastAppId;
    }

    public void setThisGamePoint(int thisGamePoint) {
        this.thisGamePoint = thisGamePoint;
    }

    public int getNoticeCount() {
        return noticeCount;
    }

    public void setNoticeCount(int noticeCount) {
        this.noticeCount = noticeCount;
    }

    public boolean hasUsablePassword() {
        return hasUsablePassword;
    }

    public void setHasUsablePassword(boolean hasRetrieval) {
        this.hasUsablePassword = hasRetrieval;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * The coins the user has to spend in the in-game store (JSON "coins"); point is the honor.
     */
    public int getCoins() {
        // Filled from the coins key by fromJson, 0 when absent, and written as the last parcel
        // value.
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public String getBoundEmail() {
        return boundEmail;
    }

    public void setBoundEmail(String boundEmail) {
        this.boundEmail = boundEmail;
    }

    public String getBoundMobile() {
        return boundMobile;
    }

    public void setBoundMobile(String boundMobile) {
        this.boundMobile = boundMobile;
    }

    // Bound when an email or a mobile number is bound to the account.
    public boolean isAccountBound() {
        // TextUtils.isEmpty treats null and "" alike, so a bound value of "" counts as not bound.
        // A User fresh from fromJson or a Parcel returns false until setBoundEmail or
        // setBoundMobile is called.
        return !TextUtils.isEmpty(boundEmail) || !TextUtils.isEmpty(boundMobile);
    }
}
