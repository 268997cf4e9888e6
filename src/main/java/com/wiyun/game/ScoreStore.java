/*
 * Keeps a reference-counted SQLite database of three tables: scores, achievements and results.
 * Each row is filed under a user id and carries a done flag and an fc fail count. Inserts take
 * their row from each model's toContentValues. Queries filter on WiGame.getCurrentUserId and hand
 * the Cursor to the caller, who must close it. Pending rows are read with done = 0 and then
 * updated by _id through markXDone or incrementXFc. Every statement runs under the class lock, and
 * every method other than open and close needs the database to be open.
 */
package com.wiyun.game;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The local SQLite store of scores, achievement unlocks and challenge results, kept for the
 * leaderboards shown offline and for what is still to be sent (CacheCommitter). Every open is
 * matched by a close; the database stays open until the last close.
 */
class ScoreStore {
    private static final String DB_NAME = "wiyun_game.db";
    private static final String[] SCORE_COLUMNS = { "_id", "lb_id", "done", "score", "ct", "sig", "_blob", "fc", "lat", "lon" };
    private static final String[] ACHIEVEMENT_COLUMNS = { "_id", "ach_id", "done", "ut", "sig", "fc" };
    private static final String[] RESULT_COLUMNS = { "_id", "ctu_id", "done", "score", "result", "sig", "_blob", "fc" };

    private static SQLiteDatabase db;
    /**
     * How many opens are not yet matched by a close; the database is closed when this drops to 0.
     */
    private static int openCount;

    static synchronized void open(File dir) {
        // Only the first open, or one made while db is null, creates the file and tables; later
        // ones just raise the count. For example, open, open, close leaves the database open with
        // a count of 1.
        if (openCount++ > 0 && db != null) {
            return;
        }
        // The directory must exist before SQLite can create the file in it.
        dir.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(dir, DB_NAME), null);
        // IF NOT EXISTS makes these schema steps harmless on a database that already holds the
        // tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS scores (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, lb_id TEXT,"
                + " done INTEGER DEFAULT 0, score INTEGER, ct INTEGER, sig BLOB, _blob BLOB, fc INTEGER DEFAULT 0,"
                + " lat REAL, lon REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS achievements (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT,"
                + " ach_id TEXT, done INTEGER DEFAULT 0, ut INTEGER, sig BLOB, fc INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS results (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, ctu_id TEXT,"
                + " done INTEGER DEFAULT 0, score INTEGER, result INTEGER, sig BLOB, _blob BLOB, fc INTEGER DEFAULT 0)");
    }

    static synchronized void close() {
        // A close without a matching open leaves the count at 0 instead of letting it go negative.
        if (openCount > 0 && --openCount == 0 && db != null) {
            db.close();
            db = null;
        }
    }

    static synchronized void insertScore(WiGame.ScoreSubmission score) {
        ContentValues values = new ContentValues();
        score.toContentValues(values);
        db.insert("scores", null, values);
    }

    static synchronized void insertAchievement(WiGame.AchievementUnlock unlock) {
        ContentValues values = new ContentValues();
        unlock.toContentValues(values);
        db.insert("achievements", null, values);
    }

    static synchronized void insertResult(WiGame.ChallengeResult result) {
        ContentValues values = new ContentValues();
        result.toContentValues(values);
        db.insert("results", null, values);
    }

    /**
     * Counts rows in either done state, so an unlock still waiting to be sent already counts as
     * unlocked.
     */
    static synchronized boolean isAchievementUnlocked(String achievementId) {
        Cursor c = db.query("achievements", ACHIEVEMENT_COLUMNS, "uid = ? AND ach_id = ?",
                new String[] { WiGame.getCurrentUserId(), achievementId }, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Gives the rows saved while there was no user to the user now logged in.
     */
    static synchronized void clearUserIds() {
        ContentValues values = new ContentValues();
        values.put("uid", WiGame.getCurrentUserId());
        // Matches rows saved with no user id or an empty one. After the update they belong to the
        // current user and show up in the per-user queries.
        String where = "uid IS NULL OR uid = ''";
        db.update("scores", values, where, null);
        db.update("achievements", values, where, null);
        db.update("results", values, where, null);
    }

    /**
     * The current user's scores on a leaderboard, best first, within the period: "D" day, "W"
     * week, "M" month (30 days), otherwise all time.
     */
    static synchronized Cursor queryScores(String leaderboardId, String period) {
        // Spans are in ms, and 86400000 is one day, so "W" gives 604800000. Any other period, null
        // included, gives 0.
        long span = "D".equals(period) ? 86400000L : "W".equals(period) ? 7 * 86400000L
                : "M".equals(period) ? 30 * 86400000L : 0;
        // A span of 0 sets since to 0, so ct >= 0 keeps every row with a non-negative time. For
        // example, "D" at now = 1000000000000 gives since = 999913600000.
        long since = span == 0 ? 0 : System.currentTimeMillis() - span;
        return db.query("scores", SCORE_COLUMNS, "uid = ? AND lb_id = ? AND ct >= ?",
                new String[] { WiGame.getCurrentUserId(), leaderboardId, String.valueOf(since) },
                null, null, "score DESC");
    }

    /**
     * Ordered by _id, so unsent rows come back in the order they were saved.
     */
    static synchronized Cursor queryPendingScores() {
        return db.query("scores", SCORE_COLUMNS, "uid = ? AND done = 0",
                new String[] { WiGame.getCurrentUserId() }, null, null, "_id");
    }

    static synchronized Cursor queryAchievements() {
        return db.query("achievements", ACHIEVEMENT_COLUMNS, "uid = ?",
                new String[] { WiGame.getCurrentUserId() }, null, null, "_id");
    }

    static synchronized Cursor queryPendingAchievements() {
        return db.query("achievements", ACHIEVEMENT_COLUMNS, "uid = ? AND done = 0",
                new String[] { WiGame.getCurrentUserId() }, null, null, "_id");
    }

    static synchronized Cursor queryResults() {
        return db.query("results", RESULT_COLUMNS, "uid = ?",
                new String[] { WiGame.getCurrentUserId() }, null, null, "_id");
    }

    /**
     * Removes sent results for every user, not only the current one.
     */
    static synchronized void deleteDoneResults() {
        db.delete("results", "done = 1", null);
    }

    static void markScoreDone(long id) {
        markDone("scores", id);
    }

    static void markAchievementDone(long id) {
        markDone("achievements", id);
    }

    static void markResultDone(long id) {
        markDone("results", id);
    }

    /**
     * The new count is the caller's count plus one, not a read of the stored value: passing the fc
     * read from the cursor, e.g. 2, stores 3.
     */
    static void incrementScoreFc(long id, int count) {
        setFailCount("scores", id, count + 1);
    }

    static void incrementAchievementFc(long id, int count) {
        setFailCount("achievements", id, count + 1);
    }

    static void incrementResultFc(long id, int count) {
        setFailCount("results", id, count + 1);
    }

    /**
     * The private helpers take the class lock themselves, which is why the markXDone and
     * incrementXFc wrappers need none.
     */
    private static synchronized void markDone(String table, long id) {
        ContentValues values = new ContentValues();
        values.put("done", 1);
        db.update(table, values, "_id = ?", new String[] { String.valueOf(id) });
    }

    private static synchronized void setFailCount(String table, long id, int count) {
        ContentValues values = new ContentValues();
        values.put("fc", count);
        db.update(table, values, "_id = ?", new String[] { String.valueOf(id) });
    }
}
