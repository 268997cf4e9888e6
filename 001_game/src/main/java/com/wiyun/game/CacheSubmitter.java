/*
 * Drains cached challenge results, scores and achievements on one background pass: it opens
 * ScoreDatabase, registers with EventBus, then walks three cursors in turn. Each row's fields are
 * joined with colons, passed through Codec.encode and MD5, then through Codec.encrypt with a fresh
 * StreamCipher, and the output is compared with the stored blob. After each submission the worker
 * blocks until onResponse updates or deletes the row under the shared cursor c and wakes it, or
 * sets aborted on a 5xx failure. Once all three passes finish, a pending sync refreshes user info,
 * then the listener is removed and the database closed.
 */
package com.wiyun.game;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.wiyun.game.util.StreamCipher;
import com.wiyun.game.event.BlobResult;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ResponseListener;
import com.wiyun.game.crypto.DigestUtil;

import java.util.Arrays;

/**
 * Background worker that drains the cached challenge results, scores and achievements, in that
 * order. Each row's stored signature is checked first: a matching row is submitted, and a
 * mismatched row is deleted. After each submitted row it waits for onResponse before moving on.
 */
class CacheSubmitter implements ResponseListener, Runnable {
	/**
	 * Cursor of the pass in progress, shared with onResponse, which reads the current row's id and
	 * fail-count column from it; it is null between passes.
	 */
	private Cursor c;
	/**
	 * Set by onResponse on a failed response with status 500 or more; it ends the current pass and
	 * is cleared in that pass's finally block, so the next pass still runs.
	 */
	private boolean aborted;
	/**
	 * Set by onResponse once the current row has been handled; the loop clears it before it moves
	 * to the next row.
	 */
	private boolean wakeRequested;
	/**
	 * Set when a challenge result or achievement is accepted; it triggers one user-info refresh at
	 * the end of run.
	 */
	private boolean syncPending;

	/**
	 * The daemon thread at minimum priority does not keep the process alive and yields to the
	 * game's own threads.
	 */
	void start() {
		Thread th = new Thread(this);
		th.setName("Cache Committer");
		th.setDaemon(true);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	@Override
	public void run() {
		ScoreDatabase.open(WiGame.filesDir);
		// Registered before any submission, so a response to the first submit can reach
		// onResponse.
		EventBus.getInstance().addListener(this);
		ScoreDatabase.prepare();

		try {
			// Columns read below and in onResponse: 0 row id, 1 challenge id, 2 a value that must
			// be 0 for the row to be sent, 3 score, 4 elapsed, 5 stored signature, 6 device info,
			// 7 fail count.
			c = ScoreDatabase.queryChallengeResults(); // PCR
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					boolean sent = false;
					// Only rows whose column 2 is 0 are verified and submitted. Other rows skip
					// the wait below.
					if (c.getInt(2) == 0) {
						StreamCipher stc = new StreamCipher();
						stc.init(true);

						String chId = null;
						int score = 0;
						int elapsed = 0;
						byte[] deviceInfo = null;
						boolean match = true;
						chId = c.getString(1);
						// A row with an empty challenge id cannot be verified and is deleted as a
						// mismatch.
						if (TextUtils.isEmpty(chId)) {
							match = false;
						} else {
							score = c.getInt(3);
							elapsed = c.getInt(4);
							byte[] sig1 = c.getBlob(5);
							deviceInfo = c.getBlob(6);
							StringBuilder sigStr = new StringBuilder();
							// Example: challenge "c1", score 120, elapsed 35 and no device info
							// give "c1:120:35:". With device info, the last field is
							// Arrays.toString of its MD5 digest.
							sigStr.append(chId)
									.append(':')
									.append(score)
									.append(':')
									.append(elapsed)
									.append(':')
									.append(deviceInfo == null ? ""
											: Arrays.toString(DigestUtil
													.md5(deviceInfo)));
							final byte[] sig0 = DigestUtil.md5(Codec.encode(sigStr
									.toString()));
							byte[] sig2 = Codec.encrypt(stc, sig0, "wiyun.db");
							match = Arrays.equals(sig1, sig2);
						}

						if (match) {
							Api.submitCachedChallengeResult(chId, elapsed,
									score, deviceInfo);
							sent = true;
						} else {
							// A mismatched row is deleted at once and never sent.
							ScoreDatabase.deleteChallengeResult(c.getLong(0));
						}
					}

					// After a submitted row, the cursor advances only after onResponse sets
					// wakeRequested or aborted. The 2-second timeout just rechecks the flags, so
					// the wait has no overall limit.
					synchronized (this) {
						while (sent && (!aborted) && (!wakeRequested)) {
							try {
								wait(2000);
							} catch (InterruptedException ex) {
							}
						}

						// An abort stops this pass; the finally block closes the cursor and resets
						// both flags before the next pass.
						if (aborted) {
							break;
						}

						wakeRequested = false;
					}

					c.moveToNext();
				}
			}
		} catch (Exception e) {
			// An exception ends only this pass; the score and achievement passes still run.
			Log.w("WiYun", "failed to submit all cached PCR");
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}

			aborted = false;
			wakeRequested = false;
		}

		try {
			// Score columns: 1 leaderboard id, 3 score, 4 timestamp, 5 signature, 6 device info, 7
			// fail count, 8 latitude, 9 longitude.
			c = ScoreDatabase.queryScores();
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					boolean sent = false;
					if (c.getInt(2) == 0) {
						final String lbId = c.getString(1);
						final int score = c.getInt(3);
						final long ts = c.getLong(4);
						final byte[] sig1 = c.getBlob(5);
						final byte[] deviceInfo = c.getBlob(6);
						final double lat = c.getDouble(8);
						final double lng = c.getDouble(9);
						final StreamCipher stc = new StreamCipher();
						stc.init(true);

						StringBuilder sigStr = new StringBuilder();
						// The timestamp is part of the signed string but is not passed to
						// submitCachedScore. Example with no device info:
						// "lb1:500:1700:31.2:121.5:".
						sigStr.append(lbId)
								.append(':')
								.append(score)
								.append(':')
								.append(ts)
								.append(':')
								.append(lat)
								.append(':')
								.append(lng)
								.append(':')
								.append(deviceInfo == null ? ""
										: Arrays.toString(DigestUtil
												.md5(deviceInfo)));
						final byte[] sig0 = DigestUtil.md5(Codec.encode(sigStr.toString()));
						final byte[] sig2 = Codec.encrypt(stc, sig0, "wiyun.db");

						if (Arrays.equals(sig1, sig2)) {
							Api.submitCachedScore(lbId, score, deviceInfo, lat,
									lng);
							sent = true;
						} else {
							ScoreDatabase.deleteScore(c.getLong(0));
						}
					}

					synchronized (this) {
						while (sent && (!aborted) && (!wakeRequested)) {
							try {
								wait(2000);
							} catch (InterruptedException ex) {
							}
						}

						if (aborted) {
							break;
						}

						wakeRequested = false;
					}

					c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.w("WiYun", "failed to submit cached scores");
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}

			aborted = false;
			wakeRequested = false;
		}

		try {
			// Achievement columns: 1 id, 3 timestamp, 4 signature, 5 fail count; the signed string
			// is just id and timestamp, such as "a7:1700".
			c = ScoreDatabase.queryAchievements();
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					boolean sent = false;
					if (c.getInt(2) == 0) {
						final String achId = c.getString(1);
						final long ts = c.getLong(3);
						final byte[] sig1 = c.getBlob(4);
						final StreamCipher stc = new StreamCipher();
						stc.init(true);

						StringBuilder sigStr = new StringBuilder();
						sigStr.append(achId).append(':').append(ts);
						final byte[] sig0 = DigestUtil.md5(Codec.encode(sigStr.toString()));
						final byte[] sig2 = Codec.encrypt(stc, sig0, "wiyun.db");

						if (Arrays.equals(sig1, sig2)) {
							Api.unlockCachedAchievement(achId);
							sent = true;
						} else {
							ScoreDatabase.deleteAchievement(c.getLong(0));
						}
					}

					synchronized (this) {
						while (sent && (!aborted) && (!wakeRequested)) {
							try {
								wait(2000);
							} catch (InterruptedException ex) {
							}
						}

						if (aborted) {
							break;
						}

						wakeRequested = false;
					}

					c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.w("WiYun", "failed to submit cached scores");
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}

			aborted = false;
			wakeRequested = false;
		}

		// Runs once, after all three passes, and only for a logged-in player.
		if (syncPending && WiGame.isLoggedIn()) {
			Api.getUserInfo(WiGame.getMyId());
		}

		// Unregistered before the database closes, because onResponse updates and deletes rows
		// through ScoreDatabase.
		EventBus.getInstance().removeListener(this);
		ScoreDatabase.close();
	}

	@Override
	public void onResponse(BlobResult r) {
		switch (r.type) {
		// Score result; the fail count is in column 7.
		case 18:
			if ((r.failed) && (r.statusCode >= 500)) {
				synchronized (this) {
					aborted = true;
					notify();
				}
			} else {
				if ((r.failed) && (r.statusCode == 404)) {
					ScoreDatabase.deleteScore(c.getLong(0));
				} else if (r.failed) {
					final int fc = c.getInt(7);
					final long id = c.getLong(0);
					// A fail count of 0, 1 or 2 keeps the row for a later run; at 3 or more the
					// row is dropped.
					if (fc < 3)
						ScoreDatabase.updateScoreFailCount(id, fc);
					else {
						ScoreDatabase.deleteScore(id);
					}
				} else {
					ScoreDatabase.deleteScore(c.getLong(0));
				}

				synchronized (this) {
					wakeRequested = true;
					notify();
				}
			}
			break;
		// Achievement result; the fail count is in column 5, and success also sets syncPending.
		case 47:
			if ((r.failed) && (r.statusCode >= 500)) {
				synchronized (this) {
					aborted = true;
					notify();
				}
			} else {
				if ((r.failed) && (r.statusCode == 404)) {
					ScoreDatabase.deleteAchievement(c.getLong(0));
				} else if (r.failed) {
					final int fc = c.getInt(5);
					final long id = c.getLong(0);
					if (fc < 3)
						ScoreDatabase.updateAchievementFailCount(id, fc);
					else {
						ScoreDatabase.deleteAchievement(id);
					}
				} else {
					ScoreDatabase.deleteAchievement(c.getLong(0));

					syncPending = true;
				}

				synchronized (this) {
					wakeRequested = true;
					notify();
				}
			}
			break;
		// Challenge result; there is no 404 case here, so a 404 counts as an ordinary failure and
		// goes through the fail count.
		case 59:
			if ((r.failed) && (r.statusCode >= 500)) {
				synchronized (this) {
					aborted = true;
					notify();
				}
			} else {
				if (r.failed) {
					int fc = c.getInt(7);
					final long id = c.getLong(0);
					if (fc < 3) {
						ScoreDatabase.updateChallengeResultFailCount(id, fc);
					} else {
						ScoreDatabase.deleteChallengeResult(id);
					}
				} else {
					ScoreDatabase.deleteChallengeResult(c.getLong(0));
					syncPending = true;
				}

				synchronized (this) {
					wakeRequested = true;
					notify();
				}
			}
			break;
		default:
			break;
		}
	}
}
