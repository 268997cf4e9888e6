package com.wiyun.game;

/**
 * WiGameLoadSaveClient defines the all callbacks for save data management.
 */
public interface WiGameLoadSaveClient extends WiGameClient {
	/**
	 * Callback for save game progress.
	 * @param name Save file name.
	 * @param total Total bytes of this save file.
	 * @param uploaded The uploaded bytes of this save file.
	 */
	public void wySaveGameProgress(String name, int total, int uploaded);

	/**
	 * Callback for save game succeeded.
	 * @param name Save file name.
	 */
	public void wySaveGameOK(String name);

	/**
	 * Callback for save game failed.
	 * @param name Save file name.
	 */
	public void wySaveGameFailed(String name);

	/**
	 * Callback for load game succeeded.
	 * @param name Save file name.
	 * @param path The path of this save file.
	 */
	public void wyLoadGameOK(String name, String path);

	/**
	 * Callback for load game progress.
	 * @param name Save file name.
	 * @param total Total bytes of this save file.
	 * @param downloaded The downloaded bytes of this save file.
	 */
	public void wyLoadGameProgress(String name, int total, int downloaded);

	/**
	 * Callback for load game failed.
	 * @param name Save file name.
	 */
	public void wyLoadGameFailed(String name);

	/**
	 * Callback for delete game failed.
	 * @param name Save file name.
	 */
	public void wyDeleteGameFailed(String name);

	/**
	 * Callback for delete game succeeded.
	 * @param name Save file name.
	 */
	public void wyDeleteGameOK(String name);
}
