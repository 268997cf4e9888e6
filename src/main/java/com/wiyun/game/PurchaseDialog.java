/*
 * Shows a purchase screen for either one store item, looked up by the alias in the launching
 * intent, or a grid of all store items to pick from. onPostCreate refreshes the user's balance and
 * requests the item data, and the results come back as events to onErrorEvent, which posts its
 * view work through runOnUiThread. The chosen item, currentItem, carries the quantity, which the
 * seek bar and the +/- buttons change. startPurchase checks the balance, locks the UI and sends a
 * pay request; a successful result event records the item, deducts the local balance and may start
 * an attachment download before finishing. A broadcast receiver fills in icons as their downloads
 * finish, and onDestroy undoes the registrations and recycles cached bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ErrorListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.ItemConverter;
import com.wiyun.game.model.User;
import com.wiyun.game.util.ApiCache;
import com.wiyun.game.util.Dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener, Dialogs.DialogListener, ErrorListener {
    private View progressPanel;
    private ViewGroup mainPanel;
    private TextView itemNameView;
    private TextView itemDescView;
    private TextView priceView;
    private TextView itemCountView;
    private TextView totalPriceView;
    private TextView coinsView;
    private TextView honorView;
    private ImageView singleItemImage;
    private ImageView currencyIcon;
    private TextView progressHintView;
    private SeekBar countSeekBar;
    private View countButtons;
    private GridView itemGrid;
    /**
     * An empty or null alias selects grid mode and anything else selects single-item mode; several
     * methods branch on this.
     */
    private String alias;
    /**
     * The caller's starting quantity, defaulting to 1. It is clamped to the computed maximum
     * before it is used.
     */
    private int initCount;
    /**
     * The caller's cap on quantity. Values of 0 or below leave the default cap of 100 in place.
     */
    private int maxSinglePurchase;
    /**
     * Controls whether the back button is shown; that button returns to MyBagDialog.
     */
    private boolean fromBag;
    /**
     * Carried through only so it can be passed back to MyBagDialog.
     */
    private boolean showNonConsumable;
    /**
     * Set on the first back key down so that the matching key up can be consumed in onKeyUp.
     */
    private boolean backPressed;
    /**
     * True from the pay request until event 91 arrives.
     */
    private boolean purchasing;
    /**
     * Set only on a successful purchase; it stops onDestroy from sending handler message 1053.
     */
    private boolean purchased;
    /**
     * Set when the recharge flow opens, so that the next onResume refreshes the balance once.
     */
    private boolean pendingRecharge;

    /**
     * Holds one entry in single mode and the whole store list in grid mode; the grid adapter reads
     * it directly.
     */
    private List<ItemConverter> items;
    /**
     * The grid index that is drawn with the pressed frame.
     */
    private int selectedPosition;
    /**
     * The item being bought; its count field holds the chosen quantity. It stays null until item
     * event 89 or 90 arrives.
     */
    private ItemConverter currentItem;
    /**
     * startPurchase sets one of these two fields to the cost and zeroes the other, so event 91 can
     * subtract both from the user's balance.
     */
    private int totalCoins;
    private int totalHonor;

    /**
     * Image id to bitmap cache.
     */
    protected Map<String, Bitmap> bitmapCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.serverMode);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceUtil.getLayoutId("wy_activity_purchase_dialog"));

        // Must run before bindViews, because bindViews reads alias and fromBag.
        initFromIntent();
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag first means the refresh runs once per visit to the recharge screen.
        // Invalidating the cached /user/info entry lets getUserInfo pick up the new balance.
        if (pendingRecharge) {
            pendingRecharge = false;
            ApiCache.invalidate("/user/info");
            HttpApi.getUserInfo(null);
        }
    }

    /**
     * Builds the dialogs opened through showDialog. Only id 1 is defined; startPurchase opens it
     * when coins fall short, and onDialogPositive handles its button.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // The Activity caches managed dialogs by id, so whether the adjust-count button appears is
        // fixed by the item selected when this dialog is first shown. Non-consumables pass 0
        // instead of a label id. Recharge is the positive button; adjust count only closes the
        // dialog.
        case 1: { // insufficient balance
            dialog = Dialogs.createConfirmDialog(this, id, android.R.drawable.ic_dialog_alert,
                    ResourceUtil.getString("wy_label_insufficient_balance"),
                    ResourceUtil.getString("wy_purchase_dialog_label_not_enough_coins"), true,
                    ResourceUtil.getStringId("wy_button_recharge"),
                    currentItem.isConsumable() ? ResourceUtil.getStringId("wy_button_adjust_count") : 0, this);
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Reacts to the image-loaded broadcast. In grid mode every downloaded image is loaded and the
     * grid is redrawn. In single mode only the current item's icon is applied.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                // The loader sends the prefix as image_type and the rest as image_id.
                final String id = intent.getStringExtra("image_type") + intent.getStringExtra("image_id");

                if (TextUtils.isEmpty(alias)) {
                    // not single item mode
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Passing bitmapCache lets the adapter's getView, which reads the same
                            // cache, draw the new icon on the redraw.
                            Utils.loadBitmap(bitmapCache, true, id, null);
                            refreshItemGrid();
                        }
                    });
                } else if (Utils.appendEncodedParam("gii_", currentItem.getId())
                        .equals(id)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            singleItemImage.setImageBitmap(Utils.loadBitmap(null, true, id, null));
                        }
                    });
                }
            }
        }
    };

    /**
     * Recycle the Bitmaps in the memory cache
     */
    private void recycleBitmaps() {
        // Null and already-recycled entries are skipped. Clearing the map afterwards drops the
        // recycled bitmaps so they cannot be handed out again.
        if (bitmapCache != null) {
            for (Bitmap b : bitmapCache.values()) {
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    protected void refreshItemGrid() {
        // The adapter is null in single mode, because bindViews sets it only in grid mode, and
        // also after onDestroy. The cast relies on StoreItemAdapter extending BaseAdapter.
        ListAdapter adapter = itemGrid.getAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private void initFromIntent() {
        // The list and cache are created here, before any event or broadcast can write to them.
        items = new ArrayList<ItemConverter>();
        bitmapCache = new HashMap<String, Bitmap>();

        final Intent intent = getIntent();
        alias = intent.getStringExtra("alias");
        initCount = intent.getIntExtra("init_count", 1);
        // The default of -1 means no caller cap.
        maxSinglePurchase = intent.getIntExtra("max_single_purchase", -1);
        fromBag = intent.getBooleanExtra("from_bag", false);
        showNonConsumable = intent.getBooleanExtra("show_non_consumable", false);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        // The receiver and the event listener registered here are both removed in onDestroy.
        registerReceiver(imageReceiver, filter);

        EventBus.getInstance()
                .addListener(this);
    }

    private void bindViews() {
        progressPanel = findViewById(ResourceUtil.getViewId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceUtil.getViewId("wy_ll_main_panel"));
        itemNameView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_item_name"));
        itemDescView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_item_desc"));
        itemCountView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_item_count"));
        priceView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_price"));
        totalPriceView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_total_price"));
        coinsView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_my_coins"));
        honorView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_my_honor"));
        progressHintView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_progress_hint"));
        currencyIcon = (ImageView) findViewById(ResourceUtil.getViewId("wy_iv_currency"));
        singleItemImage = (ImageView) findViewById(ResourceUtil.getViewId("wy_iv_single_item"));
        countSeekBar = (SeekBar) findViewById(ResourceUtil.getViewId("wy_sb_item_count"));
        itemGrid = (GridView) findViewById(ResourceUtil.getViewId("wy_gv_items"));
        countButtons = findViewById(ResourceUtil.getViewId("wy_ll_count_buttons"));

        ((Button) findViewById(ResourceUtil.getViewId("wy_b_buy"))).setOnClickListener(this);
        ((Button) findViewById(ResourceUtil.getViewId("wy_b_close"))).setOnClickListener(this);
        Button backBtn = (Button) findViewById(ResourceUtil.getViewId("wy_b_back"));
        backBtn.setOnClickListener(this);
        // The back button appears only when this screen was opened from the bag.
        backBtn.setVisibility(fromBag ? View.VISIBLE : View.GONE);
        Button rechargeBtn = (Button) findViewById(ResourceUtil.getViewId("wy_b_recharge"));
        // Recharge is hidden when WiGame.isHideRecharge() is true, but its click handler is still
        // attached.
        rechargeBtn.setVisibility(WiGame.isHideRecharge() ? View.GONE : View.VISIBLE);
        rechargeBtn.setOnClickListener(this);

        ((ImageButton) findViewById(ResourceUtil.getViewId("wy_ib_increase"))).setOnClickListener(this);
        ((ImageButton) findViewById(ResourceUtil.getViewId("wy_ib_decrease"))).setOnClickListener(this);

        countSeekBar.setOnSeekBarChangeListener(this);

        // INVISIBLE rather than GONE keeps the space of the hidden view, so both modes share one
        // layout.
        if (TextUtils.isEmpty(alias)) {
            singleItemImage.setVisibility(View.INVISIBLE);
            itemGrid.setVisibility(View.VISIBLE);
            itemGrid.setAdapter(new StoreItemAdapter());
            itemGrid.setOnItemClickListener(this);
        } else {
            singleItemImage.setVisibility(View.VISIBLE);
            itemGrid.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Forces a fresh balance rather than a cached one while the items load.
        ApiCache.invalidate("/user/info");
        HttpApi.getUserInfo(null);

        // The main panel stays disabled until event 89 or 90 succeeds and re-enables it.
        progressPanel.setVisibility(View.VISIBLE);
        Utils.disableViews(mainPanel);
        progressHintView.setText(ResourceUtil.getStringId("wy_progress_loading"));

        // Grid mode loads the store list, which arrives as event 90. Single mode loads one item by
        // alias, which arrives as event 89.
        if (TextUtils.isEmpty(alias)) {
            HttpApi.getStoreItems(null, 0, Integer.MAX_VALUE);
        } else {
            HttpApi.getItemInfo(null, alias);
        }
    }

    private void updateItemViews() {
        // The cap is 100 by default, replaced by maxSinglePurchase when positive, then lowered to
        // the item's purchase limit when that is positive. For example, -1 and limit 5 give 5; 20
        // and limit 0 give 20; 20 and limit 8 give 8. onItemClick and event 89 repeat the same
        // calculation.
        int max = 100;
        if (maxSinglePurchase > 0)
            max = maxSinglePurchase;
        if (currentItem.getPurchaseLimit() > 0)
            max = Math.min(max, currentItem.getPurchaseLimit());
        // setProgress called from code reports fromUser false, so onProgressChanged leaves the
        // item count alone. Callers set the count before this method runs.
        countSeekBar.setMax(max);
        if (TextUtils.isEmpty(alias))
            countSeekBar.setProgress(1);
        else
            countSeekBar.setProgress(Math.min(initCount, max));

        // The +/- buttons show only for consumables where more than one can be bought.
        if (currentItem.isConsumable() && max > 1) {
            countButtons.setVisibility(View.VISIBLE);
        } else {
            countButtons.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(alias)) {
            singleItemImage.setImageBitmap(Utils.loadBitmap(null, false, "gii_", currentItem.getId(),
                    currentItem.getIconUrl()));
        }

        itemNameView.setText(currentItem.getName());
        itemCountView.setText(String.format(ResourceUtil.getString("wy_label_buy_count_x"), currentItem.getCount()));
        itemDescView.setText(currentItem.getDescription());
        // The coin price is shown when positive, otherwise the honor price, otherwise "free". The
        // total is the unit price times the count; for example, 30 coins times 3 shows 90.
        if (currentItem.getCoins() > 0) {
            currencyIcon.setVisibility(View.VISIBLE);
            currencyIcon.setImageResource(ResourceUtil.getDrawableId("wy_icon_coin"));
            priceView.setText(String.format(ResourceUtil.getString("wy_label_x_coins"), currentItem.getCoins()));
            totalPriceView.setText(String.format(ResourceUtil.getString("wy_label_total_x_coins"), currentItem.getCoins()
                    * currentItem.getCount()));
        } else if (currentItem.getHonor() > 0) {
            currencyIcon.setVisibility(View.VISIBLE);
            currencyIcon.setImageResource(ResourceUtil.getDrawableId("wy_icon_honor"));
            priceView.setText(String.format(ResourceUtil.getString("wy_label_x_honor"), currentItem.getHonor()));
            totalPriceView.setText(String.format(ResourceUtil.getString("wy_label_total_x_honor"), currentItem.getHonor()
                    * currentItem.getCount()));
        } else {
            currencyIcon.setVisibility(View.GONE);
            priceView.setText(ResourceUtil.getString("wy_label_free"));
            totalPriceView.setText(null);
        }

        coinsView.setText(String.valueOf(WiGame.getCurrentUser().getCoins()));
        honorView.setText(String.valueOf(WiGame.getCurrentUser().getPoint()));
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before recycling, so the grid cannot draw recycled bitmaps.
        itemGrid.setAdapter(null);
        recycleBitmaps();
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeListener(this);

        // Handler message 1053 goes out whenever the screen closes without a successful purchase.
        if (!purchased) {
            WiGame.getHandler().sendEmptyMessage(1053);
        }
        super.onDestroy();
    }

    /**
     * Works out the cost in the chosen currency and checks it against the local balance. For
     * example, 3 items at 20 coins costs 60; against a balance of 50 this opens dialog 1, which
     * offers recharge. An honor shortfall shows only a toast.
     */
    private void startPurchase(boolean byHonor) {
        if (byHonor) {
            totalCoins = 0;
            totalHonor = currentItem.getCount() * currentItem.getHonor();
            if (totalHonor > WiGame.getCurrentUser().getPoint()) {
                Toast.makeText(this, ResourceUtil.getStringId("wy_toast_not_enough_honor"), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            totalHonor = 0;
            totalCoins = currentItem.getCount() * currentItem.getCoins();
            if (totalCoins > WiGame.getCurrentUser().getCoins()) {
                showDialog(1);
                return;
            }
        }
        progressPanel.setVisibility(View.VISIBLE);
        Utils.disableViews(mainPanel);
        progressHintView.setText(ResourceUtil.getStringId("wy_purchase_dialog_label_buying"));
        // While this is true, the close button and the back key are ignored until event 91
        // arrives.
        purchasing = true;

        // The pay request is "alias:count:currency" with 'h' or 'c'; for example, alias gem, count
        // 3, paid in coins gives "gem:3:c".
        StringBuilder sb = new StringBuilder();
        sb.append(currentItem.getAlias()).append(':')
                .append(currentItem.getCount()).append(':')
                .append(byHonor ? 'h' : 'c');
        HttpApi.pay(sb.toString());
    }

    private void openRechargeFlow() {
        // The flag is set before leaving so that onResume refreshes the balance on return.
        pendingRecharge = true;
        WiGame.openRecharge();
    }

    @Override
    public void onDialogPositive(int id) {
        // Only dialog 1 has a positive action. Its other button just closes the dialog, leaving
        // the user free to lower the count.
        switch (id) {
        case 1: // recharge
            openRechargeFlow();
            break;
        }
    }

    @Override
    public void onDialogDismiss(int id) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press counts. During a purchase it is consumed so the
        // screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
            if (purchasing) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The up event of a back press flagged in onKeyDown is always consumed and the flag is
        // reset.
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceUtil.getViewId("wy_b_buy")) { // buy
            // A count of zero is reachable through the decrease button, so it is rejected here.
            if (currentItem.getCount() <= 0) {
                Toast.makeText(this, ResourceUtil.getStringId("wy_toast_item_count_is_zero"), Toast.LENGTH_SHORT).show();
            } else {
                // Honor is used whenever the item has an honor price; otherwise it is paid in
                // coins.
                startPurchase(currentItem.getHonor() > 0);
            }
        } else if (id == ResourceUtil.getViewId("wy_b_close")) { // close
            if (!purchasing)
                finish();
        } else if (id == ResourceUtil.getViewId("wy_b_back")) { // back to bag
            // Reopens the bag with the same filter flag, then closes this screen.
            Intent i = new Intent(this, MyBagDialog.class);
            i.putExtra("show_non_consumable", showNonConsumable);
            startActivity(i);
            finish();
        } else if (id == ResourceUtil.getViewId("wy_b_recharge")) { // recharge
            openRechargeFlow();
        } else if (id == ResourceUtil.getViewId("wy_ib_increase")) { // increase count
            if (countSeekBar.getProgress() < countSeekBar.getMax()) {
                // The total is updated before setProgress, because a progress change from code
                // reports fromUser false and does not update the count. For example, progress 4
                // with max 5 becomes count 5, then progress 5.
                updateTotalPrice(countSeekBar.getProgress() + 1);
                countSeekBar.setProgress(countSeekBar.getProgress() + 1);
            }
        } else if (id == ResourceUtil.getViewId("wy_ib_decrease")) { // decrease count
            // Decreasing stops at 0, not at 1.
            if (countSeekBar.getProgress() > 0) {
                updateTotalPrice(countSeekBar.getProgress() - 1);
                countSeekBar.setProgress(countSeekBar.getProgress() - 1);
            }
        }
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        selectedPosition = position;
        // Selecting an item resets its count to the clamped initCount. Redrawing the grid moves
        // the pressed frame to the new cell.
        currentItem = items.get(position);

        int max = 100;
        if (maxSinglePurchase > 0)
            max = maxSinglePurchase;
        if (currentItem.getPurchaseLimit() > 0)
            max = Math.min(max, currentItem.getPurchaseLimit());
        currentItem.setCount(Math.min(initCount, max));
        updateItemViews();
        refreshItemGrid();
    }

    /**
     * Receives game events from EventBus. Each handled case posts its view work to the UI thread,
     * and on failure e.data holds the message text.
     */
    @Override
    public void onErrorEvent(final GameEvent e) {
        switch (e.type) {
        case 19: // update player profile
        {
            // A successful profile update refreshes only the balance labels.
            if (!e.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        coinsView.setText(String.valueOf(WiGame.getCurrentUser().getCoins()));
                        honorView.setText(String.valueOf(WiGame.getCurrentUser().getPoint()));
                    }
                });
            }
            break;
        }
        case 89: // single item
        {
            if (e.failed) { // got error
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PurchaseDialog.this, (String) e.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // The item's count is clamped to the same cap as in updateItemViews before the
                // views are drawn.
                items.add((ItemConverter) e.data);
                currentItem = (ItemConverter) e.data;
                int max = 100;
                if (maxSinglePurchase > 0)
                    max = maxSinglePurchase;
                if (currentItem.getPurchaseLimit() > 0)
                    max = Math.min(max, currentItem.getPurchaseLimit());
                currentItem.setCount(Math.min(initCount, max));
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateItemViews();
                        progressPanel.setVisibility(View.INVISIBLE);
                        Utils.enableViews(mainPanel);
                    }
                });
            }
            break;
        }
        case 90: // item list
        {
            if (e.failed) { // got error
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PurchaseDialog.this, (String) e.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // The list is replaced rather than appended. The first item is preselected with
                // count 1.
                items.clear();
                items.addAll((List<ItemConverter>) e.data);
                if (!items.isEmpty()) {
                    currentItem = items.get(0);
                    currentItem.setCount(1);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty store has nothing to buy, so the screen closes with a toast.
                        if (items.isEmpty()) {
                            Toast.makeText(PurchaseDialog.this, ResourceUtil.getStringId("wy_toast_no_purchasable_items"),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            updateItemViews();
                            selectedPosition = 0;
                            refreshItemGrid();
                            progressPanel.setVisibility(View.INVISIBLE);
                            Utils.enableViews(mainPanel);
                        }
                    }
                });
            }
            break;
        }
        case 91: { // purchase result
            // Cleared on both outcomes, which lets close and back work again.
            purchasing = false;
            if (e.failed) { // got error
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PurchaseDialog.this, (String) e.data, Toast.LENGTH_SHORT).show();
                        progressPanel.setVisibility(View.INVISIBLE);
                        Utils.enableViews(mainPanel);
                    }
                });
            } else {
                // The balance is deducted locally by the totals from startPurchase; for example,
                // 100 coins minus 60 leaves 40. The bought item is also added to ItemRepository.
                purchased = true;
                ArrayList<ItemConverter> newItems = new ArrayList<ItemConverter>();
                newItems.add(currentItem);
                ItemRepository.addItems(newItems);
                User me = WiGame.getCurrentUser();
                me.setCoins(me.getCoins() - totalCoins);
                me.setPoint(me.getPoint() - totalHonor);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // If the item carries an attachment id and no file by that name exists in
                        // the app's files directory, DLCDownloader is started with single-entry id
                        // and alias arrays before this screen closes.
                        if (!TextUtils.isEmpty(currentItem.getAttachmentId())) { // check DLC available
                            File files = getFilesDir();
                            File f = new File(files, currentItem.getAttachmentId());
                            if (!f.exists()) {
                                Intent intent = new Intent(PurchaseDialog.this, DLCDownloader.class);
                                intent.putExtra("dlc_ids", new String[]{currentItem.getAttachmentId()});
                                intent.putExtra("alias_array", new String[]{currentItem.getAlias()});
                                startActivity(intent);
                            }
                        }
                        finish();
                    }
                });
            }
            break;
        }
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled here; callers that set the progress from code update the
        // total themselves.
        if (fromUser) {
            updateTotalPrice(progress);
        }
    }

    /**
     * Stores the count on currentItem, where startPurchase reads it, and redraws the count and
     * total with the same currency order as updateItemViews. The unit price label is left
     * unchanged.
     */
    private void updateTotalPrice(int count) {
        currentItem.setCount(count);

        itemCountView.setText(String.format(ResourceUtil.getString("wy_label_buy_count_x"), currentItem.getCount()));
        if (currentItem.getCoins() > 0) {
            totalPriceView.setText(String.format(ResourceUtil.getString("wy_label_total_x_coins"), currentItem.getCoins()
                    * currentItem.getCount()));
        } else if (currentItem.getHonor() > 0) {
            totalPriceView.setText(String.format(ResourceUtil.getString("wy_label_total_x_honor"), currentItem.getHonor()
                    * currentItem.getCount()));
        } else {
            totalPriceView.setText(null);
        }
    }

    /**
     * Required by the listener interface; no action is needed on touch start or stop.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Adapts items to grid cells, using the position as the item id.
     */
    private final class StoreItemAdapter extends BaseAdapter {

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // New cells are sized 48 by 48 pixels. Recycled cells keep their earlier layout
            // params.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(PurchaseDialog.this);
                convertView = inflater.inflate(ResourceUtil.getLayoutId("wy_list_item_store_item"), null);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(48, 48);
                convertView.setLayoutParams(lp);
            }

            final ItemConverter item = (ItemConverter) getItem(position);

            // The cast requires the inflated layout's root to be an ImageView.
            ImageView iv = (ImageView) convertView;
            // Icons load through bitmapCache, which imageReceiver and recycleBitmaps also use.
            iv.setImageBitmap(Utils.loadBitmap(bitmapCache, false, "gii_", item.getId(), item.getIconUrl()));

            if (position == selectedPosition) {
                iv.setBackgroundResource(ResourceUtil.getDrawableId("wy_picture_frame_pressed"));
            } else {
                iv.setBackgroundResource(ResourceUtil.getDrawableId("wy_picture_frame_normal"));
            }

            return convertView;
        }
    }
}
