/*
 * Builds an account from a server JSON object and moves it between Android components through a
 * Parcel. fromJson maps JSON keys onto the inherited User fields and this class's own settings,
 * and rejects objects without a user id. writeToParcel and the Parcel constructor must write and
 * read the same fields in the same order, because the parcel carries no field names. The setters
 * let callers patch single values after parsing.
 */
package com.wiyun.game.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wiyun.game.model.User;

import org.json.JSONObject;

/**
 * Represents an account.
 */
public class Account extends User implements Parcelable {

    /**
     * Parcelled between score and brand. Moving it in only one of the two parcel methods misaligns
     * brand, model and female.
     */
    private String platform;

    /**
     * The user's points earned in the current game.
     */
    private int appPoint;

    /**
     * Whether the user allows friends to view his/her location.
     */
    private boolean shareLocation = true;

    /**
     * Whether the user allows friends to view his/her online status.
     */
    private boolean shareStatus = true;

    /**
     * Whether the user has a usable password.
     */
    private boolean usablePassword;

    /**
     * The bound Email address.
     */
    private String boundEmail;

    /**
     * The bound mobile number.
     */
    private String boundMobile;

    /**
     * A description of the user's current device.
     */
    private String deviceInfo;

    /**
     * These come from JSON "score", "brand" and "model". brand and model fall back to "unknown"
     * when their key is missing.
     */
    private int score;
    private String brand;
    private String model;

    /**
     * A creator for CREATOR implementation.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads the fields back in writeToParcel
            // order.
            return new Account(source);
        }

        @Override
        public com.wiyun.game.model.data.Account[] newArray(int size) {
            // The slots of the new array start as null.
            return new Account[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, with booleans stored as ints
     * where only 1 means true. A new field must go at the same position in both methods, or every
     * later value is read from the wrong slot. boundEmail, boundMobile and lastLoginTime are not
     * carried, so after a round trip they are null and 0.
     */
    public Account(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        honor = in.readInt();
        coins = in.readInt();
        appPoint = in.readInt();
        avatarUrl = in.readString();
        shareLocation = in.readInt() == 1;
        shareStatus = in.readInt() == 1;
        usablePassword = in.readInt() == 1;
        friendCount = in.readInt();
        appCount = in.readInt();
        friend = in.readInt() == 1;
        lastAppName = in.readString();
        lastAppId = in.readString();
        onlineStatus = in.readInt();
        deviceInfo = in.readString();
        pendingFriendCount = in.readInt();
        pendingSharingCount = in.readInt();
        pendingChallengeCount = in.readInt();
        appPendingChallengeCount = in.readInt();
        unreadMessageCount = in.readInt();
        noticeCount = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        score = in.readInt();
        platform = in.readString();
        brand = in.readString();
        model = in.readString();
        female = in.readInt() == 1;
    }

    /**
     * Every field keeps its Java default except shareLocation and shareStatus, which start as
     * true.
     */
    public Account() {
    }

    /**
     * Creates an Account instance from JSON data.
     *
     * @param json   JSON data
     * @return An instance, or <code>null</code> if the user ID is missing.
     */
    public static Account fromJson(JSONObject json) {
        Account up = new Account();
        // optString returns an empty string for a missing key. TextUtils.isEmpty therefore catches
        // both an absent and an empty id, and the method returns null before setting anything.
        String uid = json.optString("user_id");
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        // The remaining keys are optional. Missing numbers become 0 and missing strings become
        // empty, unless a default is given.
        up.setUserId(uid);
        up.setUserName(json.optString("username"));
        // The JSON "point" value is stored as honor, not as a separate points field.
        up.setHonor(json.optInt("point"));
        up.setCoins(json.optInt("coins"));
        up.setAppPoint(json.optInt("app_point"));
        up.setAvatarUrl(json.optString("avatar"));
        // The true defaults match the field initializers, so a missing key leaves sharing on, as
        // in a new Account.
        up.setShareLocation(json.optBoolean("share_location", true));
        up.setShareStatus(json.optBoolean("share_status", true));
        up.setAppCount(json.optInt("app_count"));
        up.setFriendCount(json.optInt("friends_count"));
        up.setFriend(json.optBoolean("is_my_friend"));
        up.setLastAppName(json.optString("last_app_name"));
        up.setLastAppId(json.optString("last_app_id"));
        // JSON "status" goes to onlineStatus, so isOnline is true only when the value is 1.
        up.setStatus(json.optInt("status"));
        up.setPendingFriendCount(json.optInt("pending_friend_count"));
        up.setPendingSharingCount(json.optInt("pending_sharing_count"));
        up.setPendingChallengeCount(json.optInt("pending_challenge_count"));
        // The key "pending_current_challenge_count" feeds appPendingChallengeCount, which is kept
        // apart from "pending_challenge_count" above.
        up.setAppPendingChallengeCount(json.optInt("pending_current_challenge_count"));
        up.setUnreadMessageCount(json.optInt("unread_message_count"));
        up.setNoticeCount(json.optInt("notice_count"));
        up.setHasUsablePassword(json.optBoolean("has_usable_password"));
        // A missing "lat" or "lon" becomes 0, which this class's hasLocation reads as no location.
        up.setLatitude(json.optDouble("lat", 0));
        up.setLongitude(json.optDouble("lon", 0));
        up.setScore(json.optInt("score"));
        up.setPlatform(json.optString("platform"));
        up.setBrand(json.optString("brand", "unknown"));
        up.setModel(json.optString("model", "unknown"));
        // Only "F" or "f" sets female. A missing or any other gender value leaves female false.
        String gender = json.optString("gender");
        up.setFemale("F".equalsIgnoreCase(gender));
        return up;
    }

    /**
     * Returns 0 because only strings, ints and doubles are written, with no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the order the Parcel constructor reads them, so any change here
        // needs the same change there. Booleans are written as 1 or 0.
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeInt(honor);
        dest.writeInt(coins);
        dest.writeInt(appPoint);
        dest.writeString(avatarUrl);
        dest.writeInt(shareLocation ? 1 : 0);
        dest.writeInt(shareStatus ? 1 : 0);
        dest.writeInt(usablePassword ? 1 : 0);
        dest.writeInt(friendCount);
        dest.writeInt(appCount);
        dest.writeInt(friend ? 1 : 0);
        dest.writeString(lastAppName);
        dest.writeString(lastAppId);
        dest.writeInt(onlineStatus);
        dest.writeString(deviceInfo);
        dest.writeInt(pendingFriendCount);
        dest.writeInt(pendingSharingCount);
        dest.writeInt(pendingChallengeCount);
        dest.writeInt(appPendingChallengeCount);
        dest.writeInt(unreadMessageCount);
        dest.writeInt(noticeCount);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(score);
        dest.writeString(platform);
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeInt(female ? 1 : 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasLocation() {
        // Overrides the base threshold test so that any nonzero pair counts. For example, (-33.9,
        // 18.4) reports a location here while User's test would not. Only an exact 0 in either
        // coordinate means no location, which is what fromJson stores for a missing key.
        return latitude != 0 && longitude != 0;
    }

    /**
     * Sets the latitude of user's location.
     * @param latitude  latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Sets the longitude of user's location.
     * @param longitude longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * Whether the user can share his location among friends. True by default.
     */
    public boolean isShareLocation() {
        return shareLocation;
    }

    /**
     * Sets whether the user can share his location among friends.
     *
     * @see #isShareLocation()
     */
    public void setShareLocation(boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    /**
     * Whether the user allows friends to view his/her online status. True by default.
     */
    public boolean isShareStatus() {
        return shareStatus;
    }

    /**
     * Sets whether the user allows friends to view his/her online status.
     *
     * @see #isShareStatus()
     */
    public void setShareStatus(boolean shareStatus) {
        this.shareStatus = shareStatus;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public void setAppCount(int appCount) {
        this.appCount = appCount;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public void setLastAppName(String lastAppName) {
        this.lastAppName = lastAppName;
    }

    /**
     * The logon status.
     */
    public int getStatus() {
        // Returns the raw onlineStatus code, which isOnline reduces to a boolean.
        return onlineStatus;
    }

    public void setStatus(int status) {
        this.onlineStatus = status;
    }

    public void setLastAppId(String lastAppId) {
        this.lastAppId = lastAppId;
    }

    public void setAppPoint(int appPoint) {
        this.appPoint = appPoint;
    }

    /**
     * Whether the user can retrieve his/her password.
     */
    public boolean hasUsablePassword() {
        return usablePassword;
    }

    /**
     * Named differently from its field. fromJson passes JSON "has_usable_password", which is false
     * when missing.
     */
    public void setHasUsablePassword(boolean usablePassword) {
        this.usablePassword = usablePassword;
    }

    /**
     * Gets the score of the user.
     */
    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Gets the Email address the user has bound.
     */
    public String getBoundEmail() {
        return boundEmail;
    }

    public void setBoundEmail(String boundEmail) {
        this.boundEmail = boundEmail;
    }

    /**
     * Gets the mobile number the user has bound.
     */
    public String getBoundMobile() {
        return boundMobile;
    }

    public void setBoundMobile(String boundMobile) {
        this.boundMobile = boundMobile;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFemale(boolean female) {
        this.female = female;
    }

    public void setHonor(int honor) {
        this.honor = honor;
    }

    public void setNoticeCount(int noticeCount) {
        this.noticeCount = noticeCount;
    }

    public void setPendingChallengeCount(int pendingChallengeCount) {
        this.pendingChallengeCount = pendingChallengeCount;
    }

    public void setAppPendingChallengeCount(int appPendingChallengeCount) {
        this.appPendingChallengeCount = appPendingChallengeCount;
    }

    public void setPendingFriendCount(int pendingFriendCount) {
        this.pendingFriendCount = pendingFriendCount;
    }

    public void setPendingSharingCount(int pendingSharingCount) {
        this.pendingSharingCount = pendingSharingCount;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

}
