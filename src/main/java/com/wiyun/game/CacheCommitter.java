/*
 * Uploads cached challenge results, leaderboard scores and achievement unlocks on a background
 * thread, one row at a time. run walks the three tables in that order, rebuilds each row's
 * signature, submits valid rows through ApiClient and then blocks in waitForSignal. handleEvent,
 * called by the EventDispatcher with the server response, updates the row and sets mWakeRequested
 * or mStopRequested under this object's monitor. The cursor stays on the submitted row during that
 * wait, so handleEvent can read its id and failure count from mCursor. After the three passes it
 * refreshes user info if anything counted as a score change, then unregisters and closes the
 * store.
 */
package com.wiyun.game;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.wiyun.game.digest.Md5;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.TeaCipher;

import java.util.Arrays;

class CacheCommitter implements Runnable, EventListener {
	/**
	 * Each call runs the whole commit pass once, on a new daemon thread at minimum priority.
	 */
	void start() {
		Thread t = new Thread(this);
		t.setName("Cache Committer"); //$NON-NLS-1$
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public void run() {
		// The store is opened and this listener registered before any submit, so a response cannot
		// arrive before handleEvent is listening; finished results are purged before the query.
		ScoreStore.open(WiGame.filesDir);
		EventDispatcher.getInstance().addHandler(this);
		ScoreStore.deleteDoneResults();
		
		try {
			mCursor = ScoreStore.queryResults();
			// Only rows whose column 2 is zero are checked and submitted; every row still goes
			// through waitForSignal before the cursor moves.
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					if (mCursor.getInt(2) == 0) {
						boolean valid = true;
						String challenge = null;
						int score = 0;
						int status = 0;
						byte[] proof = null;
						challenge = mCursor.getString(1);
						valid = !TextUtils.isEmpty(challenge);
						if (valid) {
							score = mCursor.getInt(3);
							status = mCursor.getInt(4);
							final byte[] signature = mCursor.getBlob(5);
							proof = mCursor.getBlob(6);
							// Verify the stored signature before submitting.
							TeaCipher test = new TeaCipher();
							test.setDeterministic(true);
							StringBuilder sb = new StringBuilder();
							// For challenge "c1", score 10, status 1 and no proof, the text is
							// "c1:10:1:"; with a proof, its MD5 is appended in Arrays.toString
							// form such as "[12, -3, ...]".
							sb.append(challenge).append(':').append(score).append(':').append(status).append(':').append(proof == null ? "" : Arrays.toString(Md5.digest(proof)));
							final byte[] bytes = Md5.digest(Utils.toUtf8Bytes(sb.toString()));
							// The MD5 of that text is encrypted under a fixed key and compared
							// byte for byte with the stored blob; any change to this format or key
							// makes every stored row fail the check.
							final byte[] verification = Utils.encryptBytes(test, bytes, "wiyun.db");
							valid = Arrays.equals(signature, verification);
						}
						if (valid) {
							ApiClient.submitCachedChallengeResult(challenge, status, score, proof);
						} else {
							ScoreStore.markResultDone(mCursor.getLong(0));
							// Nothing was sent, so no response will come to end the wait.
							mWakeRequested = true;
						}
					}
					// Waiting before moveToNext keeps mCursor on the submitted row; a true result
					// (a server error of 500 or more) abandons the rest of this table only.
					if (waitForSignal()) break;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.w("GameSdk", "failed to submit all cached PCR"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			// Both flags are cleared after each table, so a stop in one pass does not end the next
			// pass, and a leftover wake does not skip a row there.
			mStopRequested = false;
			mWakeRequested = false;
		}
		
		try {
			mCursor = ScoreStore.queryPendingScores();
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					if (mCursor.getInt(2) == 0) {
						boolean valid = true;
						String leaderboard = mCursor.getString(1);
						int score = mCursor.getInt(3);
						long timestamp = mCursor.getLong(4);
						final byte[] signature = mCursor.getBlob(5);
						final byte[] alpha = mCursor.getBlob(6);
						double lat = mCursor.getDouble(8);
						double lng = mCursor.getDouble(9);
						
						// Verify the stored signature before submitting.
						TeaCipher test = new TeaCipher();
						test.setDeterministic(true);
						StringBuilder sb = new StringBuilder();
						// The coordinates go through StringBuilder's double formatting, so they
						// must match exactly what was signed for the row to pass.
						sb.append(leaderboard).append(':').append(score).append(':').append(timestamp).append(':').append(lat).append(':').append(lng).append(':').append(alpha == null ? "" : Arrays.toString(Md5.digest(alpha)));
						final byte[] bytes = Md5.digest(Utils.toUtf8Bytes(sb.toString()));
						final byte[] verification = Utils.encryptBytes(test, bytes, "wiyun.db");
						valid = Arrays.equals(signature, verification);
						if (valid) {
							ApiClient.submitCachedScore(leaderboard, score, alpha, lat, lng);
						} else {
							ScoreStore.markScoreDone(mCursor.getLong(0));
							// Nothing was sent, so no response will come to end the wait.
							mWakeRequested = true;
						}
					}
					if (waitForSignal()) break;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.w("GameSdk", "failed to submit cached scores"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			mStopRequested = false;
			mWakeRequested = false;
		}
		
		try {
			mCursor = ScoreStore.queryPendingAchievements();
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					if (mCursor.getInt(2) == 0) {
						boolean valid = true;
						String achievement = mCursor.getString(1);
						long timestamp = mCursor.getLong(3);
						final byte[] signature = mCursor.getBlob(4);
						
						// Verify the stored signature before submitting.
						TeaCipher test = new TeaCipher();
						test.setDeterministic(true);
						StringBuilder sb = new StringBuilder();
						sb.append(achievement).append(':').append(timestamp);
						final byte[] bytes = Md5.digest(Utils.toUtf8Bytes(sb.toString()));
						final byte[] verification = Utils.encryptBytes(test, bytes, "wiyun.db");
						valid = Arrays.equals(signature, verification);
						if (valid) {
							ApiClient.unlockCachedAchievement(achievement);
						} else {
							ScoreStore.markAchievementDone(mCursor.getLong(0));
							// Nothing was sent, so no response will come to end the wait.
							mWakeRequested = true;
						}
					}
					if (waitForSignal()) break;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.w("GameSdk", "failed to submit cached scores"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			mStopRequested = false;
			mWakeRequested = false;
		}
		
		// mScoresDirty is set only by successful achievement and challenge-result responses; the
		// refresh also needs a live session.
		if (mScoresDirty && WiGame.hasSession()) {
			ApiClient.getUserInfo(WiGame.getCurrentUserId());
		}
		
		// Unregistering before closing the store means no late response can touch a closed cursor
		// or store.
		EventDispatcher.getInstance().removeHandler(this);
		ScoreStore.close();
	}

	/**
	 * Routes responses by type: 14 for scores, 42 for achievements and 53 for challenge results;
	 * any other type is ignored and does not wake the worker.
	 */
	public void handleEvent(Response response) {
		switch (response.type) {
		case 14: // cached score
			if (response.failed) {
				// A status of 500 or more stops the current table and leaves the row as it is for
				// a later run.
				if (response.statusCode >= 500) {
					synchronized (this) {
						mStopRequested = true;
						notify();
					}
				} else if (response.statusCode == 404) {
					ScoreStore.markScoreDone(mCursor.getLong(0));
					synchronized (this) {
						mWakeRequested = true;
						notify();
					}
				} else {
					// Column 7 holds the failure count: a row at 0, 1 or 2 is passed to
					// incrementScoreFc and tried again on a later run, while a row already at 3 is
					// marked done.
					int count = mCursor.getInt(7);
					long id = mCursor.getLong(0);
					if (count < 3) {
						ScoreStore.incrementScoreFc(id, count);
					} else {
						ScoreStore.markScoreDone(id);
					}
					synchronized (this) {
						mWakeRequested = true;
						notify();
					}
				}
			} else {
				ScoreStore.markScoreDone(mCursor.getLong(0));
				synchronized (this) {
					mWakeRequested = true;
					notify();
				}
			}
			break;
		case 42: // cached achievement
			if (response.failed) {
				if (response.statusCode >= 500) {
					synchronized (this) {
						mStopRequested = true;
						notify();
					}
				} else if (response.statusCode == 404) {
					ScoreStore.markAchievementDone(mCursor.getLong(0));
					synchronized (this) {
						mWakeRequested = true;
						notify();
					}
				} else {
					// Achievements keep their failure count in column 5 instead of 7.
					int count = mCursor.getInt(5);
					long id = mCursor.getLong(0);
					if (count < 3) {
						ScoreStore.incrementAchievementFc(id, count);
					} else {
						ScoreStore.markAchievementDone(id);
					}
					synchronized (this) {
						mWakeRequested = true;
						notify();
					}
				}
			} else {
				ScoreStore.markAchievementDone(mCursor.getLong(0));
				mScoresDirty = true;
				synchronized (this) {
					mWakeRequested = true;
					notify();
				}
			}
			break;
		case 53: // cached challenge result
			if (response.failed) {
				if (response.statusCode >= 500) {
					synchronized (this) {
						mStopRequested = true;
						notify();
					}
				} else {
					int count = mCursor.getInt(7);
					long id = mCursor.getLong(0);
					if (count < 3) {
						ScoreStore.incrementResultFc(id, count);
					} else {
						ScoreStore.markResultDone(id);
					}
					synchronized (this) {
						mWakeRequested = true;
						notify();
					}
				}
			} else {
				ScoreStore.markResultDone(mCursor.getLong(0));
				mScoresDirty = true;
				synchronized (this) {
					mWakeRequested = true;
					notify();
				}
			}
			break;
		}
	}
	
	/**
	 * Waits until a response arrives; returns true when committing should stop.
	 */
	private boolean waitForSignal() {
		synchronized (this) {
			// An interrupt is ignored and the two-second timeout only rechecks, so the wait ends
			// only when a flag is set; the wake flag is consumed so the next row waits afresh.
			while (!mStopRequested && !mWakeRequested) {
				try {
					wait(2000);
				} catch (InterruptedException e) {
					// Never mind.
				}
			}
			if (mStopRequested) return true;
			mWakeRequested = false;
			return false;
		}
	}
	
	/**
	 * Written by the worker thread and read by handleEvent on the dispatcher's thread; it is null
	 * between the three passes.
	 */
	private Cursor mCursor;
	/**
	 * Set when a server error of 500 or more arrives; makes waitForSignal return true.
	 */
	private boolean mStopRequested;
	/**
	 * Set after each finished or skipped row; makes waitForSignal return false so the loop moves
	 * on.
	 */
	private boolean mWakeRequested;
	private boolean mScoresDirty;
}
