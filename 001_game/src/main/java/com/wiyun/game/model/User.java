/*
 * Holds one user's profile and activity counters as protected fields that are read through
 * getters. Subclasses such as Account fill these fields, since User declares no setters of its
 * own. The location helpers compare the stored coordinates with a given point, or with the
 * position WiGame reports, and leave the distance math to Utils.distanceKm.
 */
package com.wiyun.game.model;

import com.wiyun.game.WiGame;
import com.wiyun.game.Utils;

/**
 * Base class for user-related models.
 */
public class User {
    protected String userId;
    protected String userName;
    protected boolean female;
    protected int honor;
    protected int coins;
    /**
     * Raw status code. isOnline treats only the value 1 as online, so 0, 2 or any other code reads
     * as offline.
     */
    protected int onlineStatus;
    protected int friendCount;
    protected int appCount;
    protected String lastAppName;
    protected String lastAppId;
    protected boolean friend;
    protected double latitude;
    protected double longitude;
    protected String avatarUrl;
    protected int unreadMessageCount;
    protected int pendingFriendCount;
    protected int pendingSharingCount;
    protected int pendingChallengeCount;
    protected int appPendingChallengeCount;
    protected int noticeCount;
    protected long lastLoginTime;

    public int getNoticeCount() {
        return noticeCount;
    }

    public int getPendingChallengeCount() {
        return pendingChallengeCount;
    }

    public int getAppPendingChallengeCount() {
        return appPendingChallengeCount;
    }

    public int getPendingFriendCount() {
        return pendingFriendCount;
    }

    public int getPendingSharingCount() {
        return pendingSharingCount;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getLastAppName() {
        return lastAppName;
    }

    public String getLastAppId() {
        return lastAppId;
    }

    public boolean isOnline() {
        return onlineStatus == 1;
    }

    public int getAppCount() {
        return appCount;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isFriend() {
        return friend;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public String getId() {
        return userId;
    }

    public int getCoins() {
        return coins;
    }

    public String getName() {
        return userName;
    }

    public boolean isFemale() {
        return female;
    }

    public int getHonor() {
        return honor;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * Both coordinates must exceed 0.00005. A point at (0.00003, 10), or any negative latitude or
     * longitude such as (-33.9, 18.4), therefore counts as having no location. Account replaces
     * this test with its own.
     */
    public boolean hasLocation() {
        return latitude > 0.00005f && longitude > 0.00005f;
    }

    public double distanceTo(double latitude2, double longitude2) {
        return Utils.distanceKm(latitude, longitude, latitude2, longitude2);
    }

    /**
     * Measures from this user to whatever coordinates WiGame returns at call time, so the result
     * changes when that position changes.
     */
    public double distanceToMe() {
        return Utils.distanceKm(latitude, longitude, WiGame.getLatitude(), WiGame.getLongitude());
    }

}
