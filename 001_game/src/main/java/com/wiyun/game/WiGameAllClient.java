package com.wiyun.game;

import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.ChallengeRequest;
import com.wiyun.game.model.ChallengeResult;
import com.wiyun.game.model.Leaderboard;
import com.wiyun.game.model.Product;
import com.wiyun.game.model.Score;
import com.wiyun.game.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All callbacks for action/event happened in WiGame. You can use
 * this class to process all callbacks without defining the same callback method in
 * different delegates.
 */
public class WiGameAllClient implements WiGameAchievementClient, WiGameAppClient, WiGameChallengeClient,
		WiGameLeaderboardClient, WiGameLoadSaveClient, WiGameLoginClient, WiGameLogoutClient, WiGameUserClient,
		WiGameVirtualGoodsClient {

	/**
	 * Callback for achievement icon got.
	 * @param achievementId The achievement id
	 */
	@Override
	public void wyAchievementIconGot(String achievementId) {
	}
	/**
	 * Callback for achievement list got.
	 * @param achievements List of Achievement object
	 * @param start The offset of the pagination.
	 */
	@Override
	public void wyAchievementListGot(long requestId, List<Achievement> achievements, int start) {
	}

	/**
	 * Callback for unlocking an achievement succeeded.
	 * @param achievementId The achievement id
	 */
	@Override
	public void wyAchievementUnlocked(long requestId, String achievementId) {
	}

	/**
	 * Callback for getting achievement list failed.
	 */
	@Override
	public void wyGetAchievementListFailed(long requestId) {
	}

	/**
	 * Callback for unlocking an achievement failed.
	 * @param achievementId The achievement id
	 */
	@Override
	public void wyUnlockAchievementFailed(long requestId, String achievementId) {
	}

	/**
	 * Callback for challenge result submitted.
	 */
	@Override
	public void wyChallengeResultSubmitted(ChallengeResult result) {
	}

	/**
	 * Callback for playing a challenge.
	 */
	@Override
	public void wyPlayChallenge(ChallengeRequest request) {
	}

	/**
	 * Callback for the challenge object sent.
	 */
	@Override
	public void wyChallengeRequestSent() {
	}

	/**
	 * Callback for friend scores got.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param scores The list of {@link Score} object
	 * @param start The offset of pagination.
	 * @param totalCount Total count of scores. 
	 */
	@Override
	public void wyFriendScoresGot(long requestId, List<Score> scores, String leaderboardId, String timeSpan, int start,
			int totalCount) {
	}

	/**
	 * Callback for getting friend scores failed.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param start Over what score in the leader board you want to get.
	 * @param count How many scores you want to get.
	 */
	@Override
	public void wyGetFriendScoresFailed(long requestId, String leaderboardId, String timeSpan, int start, int count) {
	}

	/**
	 * Callback for getting global scores failed.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param start Over what score in the leader board you want to get.
	 * @param count How many scores you want to get.
	 */
	@Override
	public void wyGetGlobalScoresFailed(long requestId, String leaderboardId, String timeSpan, int start, int count) {
	}

	/**
	 * Callback for getting leaderboard list failed.
	 */
	@Override
	public void wyGetLeaderboardListFailed(long requestId) {
	}

	/**
	 * Callback for getting my highest score in friend failed.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 */
	@Override
	public void wyGetMyScoreInFriendFailed(long requestId, String leaderboardId, String timeSpan) {
	}

	/**
	 * Callback for getting my highest score in global failed.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 */
	@Override
	public void wyGetMyScoreInGlobalFailed(long requestId, String leaderboardId, String timeSpan) {
	}

	/**
	 * Callback for getting my highest score nearby failed.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 */
	@Override
	public void wyGetMyScoreInNearbyFailed(long requestId, String leaderboardId, String timeSpan) {
	}

	/**
	 * Callback for getting my nearby scores failed.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param start Over what score in the leader board you want to get.
	 * @param count How many scores you want to get.
	 */
	@Override
	public void wyGetNearbyScoresFailed(long requestId, String leaderboardId, String timeSpan, int start, int count) {
	}

	/**
	 * Callback for getting score blob failed.
	 * @param scoreId The score id
	 */
	@Override
	public void wyGetScoreBlobFailed(long requestId, String scoreId) {
	}

	/**
	 * Callback for global scores got.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param scores The list of {@link Score} object
	 * @param start The offset of pagination.
	 * @param totalCount Total count of scores.
	 */
	@Override
	public void wyGlobalScoresGot(long requestId, List<Score> scores, String leaderboardId, String timeSpan, int start,
			int totalCount) {
	}

	/**
	 * Callback for leaderboard list got.
	 * @param leaderboards The list of {@link Leaderboard} object
	 * @param start The offset of pagination.
	 */
	@Override
	public void wyLeaderboardListGot(long requestId, List<Leaderboard> leaderboards, int start) {
	}

	/**
	 * Callback for getting my highest score in friend.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param score The highest score of your friends
	 */
	@Override
	public void wyMyScoreInFriendGot(long requestId, Score score, String leaderboardId, String timeSpan) {
	}

	/**
	 * Callback for getting my highest score in global.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param score Your highest score
	 */
	@Override
	public void wyMyScoreInGlobalGot(long requestId, Score score, String leaderboardId, String timeSpan) {
	}

	/**
	 * Callback for getting my highest score nearby.
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param score Your highest score nearby
	 */
	@Override
	public void wyMyScoreInNearbyGot(long requestId, Score score, String leaderboardId, String timeSpan) {
	}

	/**
	 * Callback for getting my nearby scores
	 * @param leaderboardId The leaderboard id
	 * @param timeSpan The time span type
	 * @param scores The list of {@link Score} object
	 * @param start Over what score in the leader board you get.
	 * @param totalCount How many scores you get.
	 */
	@Override
	public void wyNearbyScoresGot(long requestId, List<Score> scores, String leaderboardId, String timeSpan, int start,
			int totalCount) {
	}

	/**
	 * Callback for getting score blob.
	 * @param scoreId The score id
	 * @param path The path of this blob
	 */
	@Override
	public void wyScoreBlobGot(long requestId, String scoreId, String path) {
	}

	/**
	 * Callback for submitting score succeeded.
	 * @param leaderboardId The leaderboard id
	 * @param score The amount of points (or another numerical value) acquired
	 *            in a given completion/challenge
	 * @param rank The rank of the new score
	 */
	@Override
	public void wyScoreSubmitted(String leaderboardId, int score, int rank) {
	}

	/**
	 * Callback for buying product failed.
	 * @param alias The alias of the product
	 * @param quantity The amount of one sort of product the user wants to buy
	 * @param errorCode The error code of purchase.
	 */
	@Override
	public void wyBuyProductFailed(String alias, int quantity, WiGame.IAPErrorCode errorCode) {
	}

	/**
	 * Callback for buying product succeeded.
	 * @param alias The alias of the product
	 * @param quantity The amount of one sort of product the user wants to buy
	 * @param dlcId This is for downloadable content. Should be null for normal
	 *            product.
	 * @param receipt JSON encoded transaction receipt
	 */
	@Override
	public void wyBuyProductOK(String alias, int quantity, String dlcId, byte[] receipt) {
	}

	/**
	 * Callback for restoring product succeeded.
	 * @param alias The alias of the product
	 * @param quantity The amount of one sort of product the user wants to buy
	 * @param dlcId This is for downloadable content. Should be null for normal
	 *            product.
	 * @param receipt JSON encoded transaction receipt
	 */
	@Override
	public void wyBuyProductRestored(String alias, int quantity, String dlcId, byte[] receipt) {
	}

	/**
	 * Callback for getting DLC failed.
	 * @param alias The alias of the product
	 * @param dlcId This is for downloadable content.
	 * @param errorCode The error code of DLC retrieval.
	 */
	@Override
	public void wyGetDLCFailed(String alias, String dlcId, WiGame.DLCErrorCode errorCode) {
	}

	/**
	 * Callback for getting DLC succeeded.
	 * @param alias The alias of the product
	 * @param dlcId This is for downloadable content.
	 * @param path The path of DLC
	 */
	@Override
	public void wyGetDLCOK(String alias, String dlcId, String path) {
	}

	/**
	 * Callback for getting DLC progress notification.
	 * @param alias The alias of the product
	 * @param dlcId This is for downloadable content.
	 * @param total Total bytes of DLC
	 * @param downloaded Downloaded bytes of DLC
	 */
	@Override
	public void wyGetDLCProgress(String alias, String dlcId, int total, int downloaded) {
	}

	/**
	 * Callback for verifying transaction failed.
	 * @param transactionId The transaction id of IAP
	 */
	@Override
	public void wyVerifyTransactionFailed(String transactionId) {
	}

	/**
	 * Callback for verifying transaction succeeded.
	 * @param transactionId The transaction id of IAP
	 */
	@Override
	public void wyVerifyTransactionOK(String transactionId) {
	}

	/**
	 * Callback for getting product list failed.
	 */
	@Override
	public void wyGetProductListFailed(long requestId) {
	}

	/**
	 * Callback for getting product list succeeded.
	 * @param products The list of {@link Product} object
	 */
	@Override
	public void wyGetProductListOK(long requestId, List<Product> products) {
	}

	/**
	 * Callback for the friend list got.
	 * @param userId ID of the user whose friend list is fetched
	 * @param friends List of friends
	 * @param start The offset of the pagination.
	 */
	@Override
	public void wyFriendListGot(long requestId, String userId, ArrayList<User> friends, int start) {
	}

	/**
	 * Callback for the friend request sent.
	 */
	@Override
	public void wyFriendRequestSent(String userId) {
	}

	/**
	 * Callback for getting friend list failed.
	 * @param userId ID of the user whose friend list is fetched
	 * @param start The offset of the pagination.
	 */
	@Override
	public void wyGetFriendListFailed(long requestId, String userId, int start) {
	}

	/**
	 * Callback for getting user info failed.
	 * @param userId The user id
	 */
	@Override
	public void wyGetUserInfoFailed(long requestId, String userId) {
	}

	/**
	 * Callback for login failed.
	 */
	@Override
	public void wyLogInFailed() {
	}

	/**
	 * Callback for login succeeded.
	 * @param sessionKey The session key.
	 */
	@Override
	public void wyLoggedIn(String sessionKey) {
	}

	/**
	 * Callback for logout.
	 * @param userId ID of the user who logs out.
	 * @param userName Name of the user who logs out.
	 */
	@Override
	public void wyLoggedOut(String userId, String userName) {
	}

	/**
	 * Callback for getting no bound users.
	 */
	@Override
	public void wyNoBoundUsersGot() {
	}

	/**
	 * Callback for getting portrait.
	 * @param userId The user id.
	 */
	@Override
	public void wyPortraitGot(String userId) {
	}

	/**
	 * Callback for sending friend request failed.
	 * @param userId The user id.
	 */
	@Override
	public void wySendFriendRequestFailed(String userId) {
	}

	/**
	 * Callback for cancelling switching account.
	 */
	@Override
	public void wySwitchAccountDialogCancelled() {
	}

	/**
	 * Callback for user info got.
	 * @param user The {@link User} object.
	 */
	@Override
	public void wyUserInfoGot(long requestId, User user) {
	}

	/**
	 * Callback for user accepting a URL.
	 * @param host URL host
	 * @param path URL path
	 * @param params Query parameters of this URL
	 */
	@Override
	public void wyDidAcceptUrl(String host, String path, Map<String, String> params) {
	}

	/**
	 * Callback for deciding whether to accept a URL.
	 * @param host URL host
	 * @param path URL path
	 * @param params Query parameters of this URL
	 * @return True if you want to overwrite the default behavior. False
	 *         otherwise.
	 */
	@Override
	public boolean wyShouldAcceptUrl(String host, String path, Map<String, String> params) {
		// Returning false keeps the default handling of every URL. A subclass returns true for the
		// URLs it wants to take over. Every other callback in this class is empty, so a subclass
		// overrides only the ones it needs.
		return false;
	}

	/**
	 * Callback for deciding how to handle a user portrait click.
	 * @param userId The user id.
	 * @return The way to handle the click. WIGAME_PROCESS is
	 *         default.
	 */
	@Override
	public HowToHandleEvent wyShouldInterceptUserPortraitClick(String userId) {
		// By default WiGame handles every portrait click itself. A subclass returns another
		// HowToHandleEvent value to change that for chosen user ids.
		return HowToHandleEvent.WIGAME_PROCESS;
	}

	/**
	 * Callback for user portrait clicked.
	 * @param userId The user id.
	 */
	@Override
	public void wyUserPortraitClicked(String userId) {
	}

	/**
	 * Callback when neighbor list got from WiGame server.
	 * 
	 * @param requestId The request id returned by the Api call.
	 * @param neighbors The list of {@link User} object represents neighbors
	 * @param start The offset of the pagination.
	 */
	@Override
	public void wyNeighborListGot(long requestId, ArrayList<User> neighbors, int start) {
	}	

	/**
	 * Callback when getting neighbor list failed.
	 * 
	 * @param requestId The request id returned by the Api call.
	 * @param start The offset of the pagination.
	 */
	@Override
	public void wyGetNeighborListFailed(long requestId, int start) {
	}

	/**
	 * Callback for save game progress.
	 * @param name Save file name.
	 * @param totalSize Total bytes of this save file.
	 * @param uploadedSize The uploaded bytes of this save file.
	 */
	@Override
	public void wySaveGameProgress(String name, int totalSize, int uploadedSize) {
	}

	/**
	 * Callback for load game succeeded.
	 * @param name Save file name.
	 * @param path The path of this save file.
	 */
	@Override
	public void wyLoadGameOK(String name, String path) {
	}

	/**
	 * Callback for load game progress.
	 * @param name Save file name.
	 * @param totalBytes Total bytes of this save file.
	 * @param downloadedBytes The downloaded bytes of this save file.
	 */
	@Override
	public void wyLoadGameProgress(String name, int totalBytes, int downloadedBytes) {
	}

	/**
	 * Callback for saving game succeeded.
	 * @param name Save file name.
	 */
	@Override
	public void wySaveGameOK(String name) {
	}

	/**
	 * Callback for saving game failed.
	 * @param name Save file name.
	 */
	@Override
	public void wySaveGameFailed(String name) {
	}

	/**
	 * Callback for loading game failed.
	 * @param name Save file name.
	 */
	@Override
	public void wyLoadGameFailed(String name) {
	}

	/**
	 * Callback for deleting game failed.
	 * @param name Save file name.
	 */
	@Override
	public void wyDeleteGameFailed(String name) {
	}

	/**
	 * Callback for deleting game succeeded.
	 * @param name Save file name.
	 */
	@Override
	public void wyDeleteGameOK(String name) {
	}
}
