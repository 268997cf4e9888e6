package com.wiyun.game;

import com.wiyun.game.model.Item;

import java.util.List;

/**
 * WiGameVirtualGoodsClient defines the all callbacks for virtual goods.
 */
public interface WiGameVirtualGoodsClient extends WiGameClient {
	/**
	 * Callback for buying product succeeded.
	 * @param alias The alias of the product.
	 * @param quantity The quantity of the product.
	 * @param dlcId DLC ID.
	 * @param transactionReceipt The transaction receipt.
	 */
	public void wyBuyProductOK(String alias, int quantity, String dlcId, byte[] transactionReceipt);

	/**
	 * Callback for buying product failed.
	 * @param alias The alias of the product.
	 * @param quantity The quantity of the product.
	 * @param errorCode The error code.
	 */
	public void wyBuyProductFailed(String alias, int quantity, WiGame.IAPErrorCode errorCode);

	/**
	 * Callback for restoring product succeeded.
	 * @param alias The alias of the product.
	 * @param quantity The quantity of the product.
	 * @param dlcId DLC ID.
	 * @param transactionReceipt The transaction receipt.
	 */
	public void wyBuyProductRestored(String alias, int quantity, String dlcId, byte[] transactionReceipt);

	/**
	 * Callback for downloading DLC succeeded.
	 * @param alias The alias of the product.
	 * @param dlcId DLC ID.
	 * @param path DLC path.
	 */
	public void wyGetDLCOK(String alias, String dlcId, String path);

	/**
	 * Callback for downloading DLC failed.
	 * @param alias The alias of the product.
	 * @param dlcId DLC ID.
	 * @param errorCode The error code.
	 */
	public void wyGetDLCFailed(String alias, String dlcId, WiGame.DLCErrorCode errorCode);

	/**
	 * Callback for downloading DLC progress.
	 * @param alias The alias of the product.
	 * @param dlcId DLC ID.
	 * @param totalBytes Total bytes of this DLC.
	 * @param downloadedBytes The downloaded bytes of this DLC.
	 */
	public void wyGetDLCProgress(String alias, String dlcId, int totalBytes, int downloadedBytes);

	/**
	 * Callback for verifying transaction succeeded.
	 * @param transactionId The transaction ID of this transaction.
	 */
	public void wyVerifyTransactionOK(String transactionId);

	/**
	 * Callback for verifying transaction failed.
	 * @param transactionId The transaction ID of this transaction.
	 */
	public void wyVerifyTransactionFailed(String transactionId);

	/**
	 * Callback for getting product list succeeded.
	 * @param requestId The id of this request.
	 * @param products The product list.
	 */
	public void wyGetProductListOK(long requestId, List<Item> products);

	/**
	 * Callback for getting product list failed.
	 * @param requestId The id of this request.
	 */
	public void wyGetProductListFailed(long requestId);
}
