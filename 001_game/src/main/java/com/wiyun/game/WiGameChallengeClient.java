package com.wiyun.game;

import com.wiyun.game.model.ChallengeRequest;
import com.wiyun.game.model.ChallengeResult;

/**
 * WiGameChallengeClient defines the all callbacks for challenges
 */
public interface WiGameChallengeClient extends WiGameClient {
	/**
	 * Callback for play challenge.
	 * @param request The challenge object containing passed in information
	 */
	public void wyPlayChallenge(ChallengeRequest request);

	/**
	 * Callback for submit challenge result
	 * @param result The ChallengeResult object
	 */
	public void wyChallengeResultSubmitted(ChallengeResult result);

	/**
	 * Callback to notify user the challenge has been sent.
	 */
	public void wyChallengeRequestSent();
}
