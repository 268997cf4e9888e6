/*
 * Turns a raw server body into the payload of a Response. parseResponse picks a parser by
 * rsp.type, and each parser reads the JSON through toJsonObject and stores a model object, a List
 * or a String in rsp.data, many of them also filling rsp.totalCount. Status codes of 300 or more
 * skip parsing and keep the raw body as data. Any exception while parsing marks the response
 * failed. Afterwards, a failed response with no data or with status 500 gets a localized
 * server-error message as its data.
 */
package com.wiyun.game.net;

import com.wiyun.game.R;
import com.wiyun.game.WiGame;
import com.wiyun.game.model.AppCatalog;
import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.Session;
import com.wiyun.game.model.ChallengeDetail;
import com.wiyun.game.model.Leaderboard;
import com.wiyun.game.model.AppInfo;
import com.wiyun.game.model.App;
import com.wiyun.game.model.ChallengeResult;
import com.wiyun.game.model.User;
import com.wiyun.game.model.AppMessage;
import com.wiyun.game.model.ChallengeStats;
import com.wiyun.game.model.Notification;
import com.wiyun.game.model.Topic;
import com.wiyun.game.model.ChallengeDetail2;
import com.wiyun.game.model.ChallengeSummary;
import com.wiyun.game.model.ChallengeDefinition;
import com.wiyun.game.model.GameMenuSettings;
import com.wiyun.game.model.Accomplisher;
import com.wiyun.game.model.ChallengeResult2;
import com.wiyun.game.model.UserMessage;
import com.wiyun.game.model.ChatMessage;
import com.wiyun.game.model.ForumThread;
import com.wiyun.game.model.Post;
import com.wiyun.game.model.LeaderboardScore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    // A top-level JSON array is wrapped as {"items": [...]}
    private static JSONObject toJsonObject(String s) throws JSONException {
        // For example "[{"id":1}]" becomes {"items":[{"id":1}]}, so the list parsers read "items"
        // the same way whether the body is a bare array or an object. A null string throws here,
        // and parseResponse turns that into a failure.
        if (s.startsWith("[")) {
            StringBuilder b = new StringBuilder();
            b.append("{\"").append("items").append("\":");
            b.append(s);
            b.append('}');
            return new JSONObject(b.toString());
        } else {
            return new JSONObject(s);
        }
    }

    /**
     * Fills rsp in place and returns nothing. Callers read the outcome from rsp.failed and
     * rsp.data.
     */
    public static void parseResponse(String data, Response rsp) {
        try {
            // A status of 404, for example, stores the body text unparsed and sets failed. Any
            // status below 300 goes on to the type switch.
            if (rsp.statusCode >= 300) {
                rsp.data = data;
                rsp.failed = true;
            } else {
                // Several type codes share a parser: 1, 4 and 5 use parseUsernameOrUsers, and 32
                // and 69 use parseApps.
                switch (rsp.type) {
                case 1:
                case 4:
                case 5:
                    parseUsernameOrUsers(data, rsp);
                    break;
                case 2:
                    parseUserId(data, rsp);
                    break;
                case 6:
                    parseProfile(data, rsp);
                    break;
                case 7:
                    parseSummary(data, rsp);
                    break;
                case 9:
                    parseAccount(data, rsp);
                    break;
                case 10:
                    parseLeaderboards(data, rsp);
                    break;
                case 11:
                    parseScores(data, rsp);
                    break;
                case 12:
                    parseScore(data, rsp);
                    break;
                case 15:
                    parseUser(data, rsp);
                    break;
                case 22:
                    parseNeighbors(data, rsp);
                    break;
                case 23:
                    parseUsers(data, rsp);
                    break;
                case 24:
                    parseFriends(data, rsp);
                    break;
                case 25:
                    parsePendingInvites(data, rsp);
                    break;
                case 32:
                case 69:
                    parseApps(data, rsp);
                    break;
                case 33:
                    parseFirstApp(data, rsp);
                    break;
                case 34:
                    parseInvitations(data, rsp);
                    break;
                case 39:
                    parseAchievements(data, rsp);
                    break;
                case 40:
                    parseAchievers(data, rsp);
                    break;
                case 43:
                    parseRanks(data, rsp);
                    break;
                case 44:
                    parseContests(data, rsp);
                    break;
                case 46:
                    parseTournaments(data, rsp);
                    break;
                case 47:
                    parseChallenges(data, rsp);
                    break;
                case 48:
                    parseChallengeGroup(data, rsp);
                    break;
                case 49:
                    parseGame(data, rsp);
                    break;
                case 54:
                    parseTopics(data, rsp);
                    break;
                case 56:
                    parseReplies(data, rsp);
                    break;
                case 60:
                    parseUsersWithPoints(data, rsp);
                    break;
                case 61:
                    parseUsersPaged(data, rsp);
                    break;
                case 62:
                    parseThreads(data, rsp);
                    break;
                case 63:
                    parseMessages(data, rsp);
                    break;
                case 65:
                    parseMessage(data, rsp);
                    break;
                case 66:
                    parseNotices(data, rsp);
                    break;
                case 68:
                    parseStats(data, rsp);
                    break;
                case 70:
                    parseAppInfo(data, rsp);
                    break;
                // Codes not listed leave data and failed exactly as they were before the call.
                default:
                    break;
                }
            }
        } catch (Exception e) {
            // This catches JSONException from malformed bodies and any runtime error, such as a
            // null body. Fields a parser had already written, such as totalCount, keep their
            // values.
            rsp.failed = true;
        }

        if (rsp.failed) {
            // With status 500 even a non-empty body is replaced. For a 404 with a body the body is
            // kept, and for a 200 whose parse threw, data is usually still null and so gets the
            // message.
            if (rsp.data == null || rsp.statusCode == 500) {
                rsp.data = WiGame.getString(R.string.wy_toast_server_error);
            }
        }
    }

    /**
     * Reads users from "items" without touching totalCount. An absent array or one where every
     * entry converts to null still succeeds, with an empty list.
     */
    private static void parseUsers(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);
        JSONArray array = root.optJSONArray("items");
        List<User> list = new ArrayList<User>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                // Throws JSONException when an element is not an object, and that fails the whole
                // response rather than skipping the entry.
                JSONObject obj = array.getJSONObject(i);
                User item = User.fromJson(obj);
                // Entries that User.fromJson rejects with null are dropped, so the list can be
                // shorter than the array.
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Stores only the first entry that App.fromJson accepts. If none is accepted, data stays unset
     * and failed is not raised here, so parseResponse's null check supplies the error message only
     * when failed was already true.
     */
    private static void parseFirstApp(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);
        JSONArray array = root.optJSONArray("items");

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                App item = App.fromJson(obj);
                if (item != null) {
                    rsp.data = item;
                    return;
                }
            }
        }
    }

    /**
     * Parses a single detailed object from the root. A null result marks failure, and
     * parseResponse then replaces the null data with the server-error text.
     */
    private static void parseGame(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.data = ChallengeDefinition.parseDetailed(root);
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    /**
     * Works like parseGame, but builds an AppInfo from the root object.
     */
    private static void parseAppInfo(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.data = AppInfo.fromJson(root);
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    /**
     * Works like parseGame, but builds an AppCatalog from the root object.
     */
    private static void parseStats(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.data = AppCatalog.fromJson(root);
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    /**
     * optInt gives 0 when "total_count" is missing, as it is for a bare-array body once it has
     * been wrapped.
     */
    private static void parseNotices(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<Notification> list = new ArrayList<Notification>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                Notification item = Notification.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged chat messages: the total comes from "total_count" and the list from "items", skipping
     * entries that convert to null.
     */
    private static void parseMessages(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<ChatMessage> list = new ArrayList<ChatMessage>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                ChatMessage item = ChatMessage.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged forum threads, read in the same way as parseMessages.
     */
    private static void parseThreads(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<ForumThread> list = new ArrayList<ForumThread>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                ForumThread item = ForumThread.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Same as parseUsers except that it also records totalCount.
     */
    private static void parseUsersPaged(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<User> list = new ArrayList<User>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                User item = User.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Single chat message taken from the root object. A null result is treated as failure.
     */
    private static void parseMessage(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.data = ChatMessage.fromJson(root);
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    /**
     * Also copies "app_point" into appPoints, which defaults to 0 when the key is absent.
     */
    private static void parseUsersWithPoints(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        rsp.appPoints = root.optInt("app_point");
        JSONArray array = root.optJSONArray("items");
        List<User> list = new ArrayList<User>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                User item = User.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Builds one list in which the optional "topic" post, when present and accepted, comes first,
     * followed by the posts from "items". With a topic and 3 accepted items the list holds 4
     * posts.
     */
    private static void parseReplies(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        List<Post> list = new ArrayList<Post>();

        // optJSONObject returns null when "topic" is missing or is not an object, and the list
        // then holds only the items.
        JSONObject obj = root.optJSONObject("topic");
        if (obj != null) {
            Post item = Post.fromJson(obj);
            if (item != null) {
                list.add(item);
            }
        }

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        if (array != null) {
            final int len = array.length();

            for (int i = 0; i < len; i++) {
                obj = array.getJSONObject(i);
                Post item = Post.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged topics from "items", with totalCount from "total_count" and rejected entries skipped.
     */
    private static void parseTopics(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        List<Topic> list = new ArrayList<Topic>();

        JSONArray array = root.optJSONArray("items");
        if (array != null) {
            final int len = array.length();

            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                Topic item = Topic.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * The root object describes the challenge itself, and its "items" array holds results that are
     * attached to it one by one through addResult.
     */
    private static void parseChallengeGroup(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        ChallengeDetail challenge = ChallengeDetail.fromJson(root);
        // When the root does not yield a ChallengeDetail, the results are never read and the
        // response fails below.
        if (challenge != null) {
            JSONArray array = root.optJSONArray("items");
            if (array != null) {
                final int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ChallengeResult item = ChallengeResult.fromFullJson(obj);
                    if (item != null) {
                        challenge.addResult(item);
                    }
                }
            }
        }

        rsp.data = challenge;
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    /**
     * Paged ChallengeResult2 entries, built with the same "items" and "total_count" pattern as the
     * other list parsers.
     */
    private static void parseChallenges(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<ChallengeResult2> list = new ArrayList<ChallengeResult2>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                ChallengeResult2 item = ChallengeResult2.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged ChallengeSummary entries.
     */
    private static void parseTournaments(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<ChallengeSummary> list = new ArrayList<ChallengeSummary>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                ChallengeSummary item = ChallengeSummary.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged ChallengeStats entries.
     */
    private static void parseContests(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<ChallengeStats> list = new ArrayList<ChallengeStats>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                ChallengeStats item = ChallengeStats.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged ChallengeDetail2 entries.
     */
    private static void parseRanks(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<ChallengeDetail2> list = new ArrayList<ChallengeDetail2>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                ChallengeDetail2 item = ChallengeDetail2.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Builds a GameMenuSettings from the root object, and fails when that yields null.
     */
    private static void parseAccount(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.data = GameMenuSettings.fromJson(root);
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    /**
     * Paged Accomplisher entries.
     */
    private static void parseAchievers(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<Accomplisher> list = new ArrayList<Accomplisher>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                Accomplisher item = Accomplisher.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged Achievement entries.
     */
    private static void parseAchievements(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<Achievement> list = new ArrayList<Achievement>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                Achievement item = Achievement.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Users with totalCount, parsed exactly as in parseUsersPaged.
     */
    private static void parseNeighbors(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<User> list = new ArrayList<User>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                User item = User.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Users without totalCount, the same as parseUsers.
     */
    private static void parseFriends(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        JSONArray array = root.optJSONArray("items");
        List<User> list = new ArrayList<User>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                User item = User.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged AppMessage entries.
     */
    private static void parseInvitations(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<AppMessage> list = new ArrayList<AppMessage>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                AppMessage item = AppMessage.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged App entries, shared by type codes 32 and 69.
     */
    private static void parseApps(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<App> list = new ArrayList<App>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                App item = App.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Paged UserMessage entries.
     */
    private static void parsePendingInvites(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        JSONArray array = root.optJSONArray("items");
        List<UserMessage> list = new ArrayList<UserMessage>();

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                UserMessage item = UserMessage.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * Stores whatever LeaderboardScore.fromJson returns. A null result is not marked as failure
     * here, so the response can succeed with null data.
     */
    private static void parseScore(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        LeaderboardScore item = LeaderboardScore.fromJson(root);

        rsp.data = item;
    }

    /**
     * Paged leaderboard scores, each parsed with the same factory that parseScore uses.
     */
    private static void parseScores(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        rsp.totalCount = root.optInt("total_count");
        List<LeaderboardScore> list = new ArrayList<LeaderboardScore>();

        JSONArray array = root.optJSONArray("items");

        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                LeaderboardScore item = LeaderboardScore.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        rsp.data = list;
    }

    /**
     * A single user from the root object, and a null result counts as failure.
     */
    private static void parseUser(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        User user = User.fromJson(root);
        rsp.data = user;
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    /**
     * Unlike most list parsers, an empty result counts as failure here.
     */
    private static void parseLeaderboards(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        List<Leaderboard> list = new ArrayList<Leaderboard>();

        JSONArray array = root.optJSONArray("items");
        if (array != null) {
            final int len = array.length();

            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                Leaderboard item = Leaderboard.fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }

        // The message is set here because data is then non-null, and the fallback in parseResponse
        // would not replace a list.
        if (list.isEmpty()) {
            rsp.failed = true;
            rsp.data = WiGame.getString(R.string.wy_toast_server_error);
        } else {
            rsp.data = list;
        }
    }

    /**
     * Same logic as parseUser, used for type code 6.
     */
    private static void parseProfile(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        User user = User.fromJson(root);
        rsp.data = user;
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    /**
     * Builds a Session from the root, and fails when that yields null.
     */
    private static void parseSummary(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        Session s = Session.fromJson(root);
        rsp.data = s;
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    private static void parseUserId(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        // org.json's optString returns "" rather than null for a missing key, so an absent user_id
        // gives data "" with failed left false.
        rsp.data = root.optString("user_id");
        if (rsp.data == null) {
            rsp.failed = true;
        }
    }

    private static void parseUsernameOrUsers(String data, Response rsp) throws JSONException {
        JSONObject root = toJsonObject(data);

        // optBoolean is false when "new" is absent, so only an explicit true takes the username
        // branch, which yields "" if "username" is missing.
        if (root.optBoolean("new")) {
            rsp.data = root.optString("username", "");
        } else {
            List<User> users = new ArrayList<User>();
            JSONArray array = root.optJSONArray("items");
            if (array != null) {
                final int len = array.length();
                for (int i = 0; i < len; ++i) {
                    JSONObject obj = array.getJSONObject(i);
                    User user = User.fromJson(obj);
                    if (user != null) {
                        users.add(user);
                    }
                }
            }

            // No accepted users means failure, and the error message is stored directly because
            // data would otherwise hold an empty list.
            if (users.isEmpty()) {
                rsp.failed = true;
                rsp.data = WiGame.getString(R.string.wy_toast_server_error);
            } else {
                rsp.data = users;
            }
        }
    }
}
