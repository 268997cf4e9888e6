package com.wiyun.game.model.charge;

import android.text.TextUtils;

import com.wiyun.game.Utils;
import com.wiyun.game.WiGame;
import com.wiyun.game.model.entity.ItemConverter;

import org.json.JSONObject;

/**
 * Represents the purchase record of an item.
 */
public class ChargeItem {

    private String itemAlias;
    private int quantity;
    private byte[] receipt;
    private ItemConverter item;
    private WiGame.IAPErrorCode errorCode;
    private String dlcId;
    private boolean restore;

    /**
     * Only item_alias is required; the other keys are read first but discarded when it is missing
     * or empty.
     */
    public static final ChargeItem fromJson(JSONObject json) {
        String alias = json.optString("item_alias");
        // A record without item_count counts as a single unit.
        int quantity = json.optInt("item_count", 1);
        String receipt = json.optString("transaction_id", "");
        if (TextUtils.isEmpty(alias)) {
            return null;
        }
        ChargeItem pr = new ChargeItem();
        pr.itemAlias = alias;
        pr.quantity = quantity;
        // The receipt is the transaction_id text converted by Utils.toUtf8Bytes.
        pr.receipt = Utils.toUtf8Bytes(receipt);
        // Parsed records always start as E_OK; a failure has to be recorded later through
        // setErrorCode.
        pr.errorCode = WiGame.IAPErrorCode.E_OK;
        // The explicit null fallback makes getDlcId return null, not an empty string, when dlc_id
        // is absent.
        pr.dlcId = json.optString("dlc_id", null);
        pr.restore = json.optBoolean("restore");
        return pr;
    }

    /**
     * @return the itemAlias
     */
    public String getItemAlias() {
        return itemAlias;
    }

    /**
     * Quantity the user purchased.
     *
     * @return the quantity
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * Purchase transaction ID.
     *
     * @return the receipt
     */
    public byte[] getReceipt() {
        // Returns the stored array itself; writes to it change this record's receipt.
        return receipt;
    }

    /**
     * Gets the model of the represented item. Can be <code>null</code>.
     */
    public ItemConverter getItem() {
        return item;
    }

    public void setItem(ItemConverter item) {
        this.item = item;
    }

    /**
     * Gets the error code of the purchase.
     */
    public WiGame.IAPErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(WiGame.IAPErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setItemAlias(String itemAlias) {
        this.itemAlias = itemAlias;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setReceipt(byte[] receipt) {
        this.receipt = receipt;
    }

    public String getDlcId() {
        return dlcId;
    }

    public void setDlcId(String dlcId) {
        this.dlcId = dlcId;
    }

    /**
     * Whether the item purchase is restored.
     *
     * @return True if restored, otherwise false.
     */
    public boolean isRestore() {
        return restore;
    }

}
