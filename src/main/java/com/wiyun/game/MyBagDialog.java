/*
 * Shows the items the player owns, either as a grid of every bag item read through a cursor from
 * ItemRepository or, when an "alias" extra is given, as one item's image and details. In grid mode
 * the selected cell is tracked by position, and each click updates the text fields and rebuilds
 * the adapter so the highlighted frame moves. Image downloads arrive as IMAGE_DOWNLOADED
 * broadcasts, which reload the matching bitmap into the cache or the single image view. EventBus
 * events hide the progress panel. The Use button calls WiGame.useItem, and Goto Store opens
 * PurchaseDialog. Everything registered in readIntentExtras is released in onDestroy, together
 * with the cursor and the cached bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.Item;

import java.util.HashMap;
import java.util.Map;

public class MyBagDialog extends Activity
        implements View.OnClickListener, AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder,
        EventListener {
    /**
     * Filter passed to ItemRepository.queryItems and forwarded unchanged to PurchaseDialog.
     */
    private boolean showNonConsumable;
    private View progressPanel;
    private ViewGroup mainPanel;
    private GridView itemGrid;
    private TextView nameView;
    private TextView descView;
    private TextView countView;
    /**
     * Grid position of the selected item, 0 until the first click, so the first row is described
     * and framed at start; read by updateItemDetails, setViewValue and the Use button.
     */
    private int selectedPosition;
    /**
     * A non-empty value selects single-item mode, and null or empty selects grid mode; every
     * branch tests it with TextUtils.isEmpty.
     */
    private String alias;
    private ImageView singleItemImage;
    /**
     * Set only in single-item mode and may be null when the repository finds no item for the
     * alias, in which case initViews closes the dialog.
     */
    private Item item;
    /**
     * Bitmaps keyed by image id that Utils.loadBitmap fills for grid icons; every non-null,
     * unrecycled entry is recycled in onDestroy.
     */
    protected Map<String, Bitmap> imageCache;

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                // The loader sends the prefix as image_type and the rest as image_id.
                final String id = intent.getStringExtra("image_type") + intent.getStringExtra("image_id");

                // Grid mode reacts only to ids already present in the cache, which means
                // setViewValue asked for them; work goes through runOnUiThread because it touches
                // the grid.
                if (TextUtils.isEmpty(alias)) {
                    if (imageCache.containsKey(id)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The return value is not used; the cache is passed instead, then
                                // the grid is rebuilt so setViewValue draws the icons again.
                                Utils.loadBitmap(imageCache, true, id, null);
                                refreshGrid();
                            }
                        });
                    }
                } else {
                    // Rebuilds the id that updateItemDetails requested, the "gii_" prefix plus the
                    // encoded item id, so only the shown item's download updates the image view.
                    String gii = Utils.appendEncodedParam("gii_", item.getId());

                    if (gii.equals(id)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                singleItemImage.setImageBitmap(
                                        Utils.loadBitmap(null, true, id, null));
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Anonymous client with no overrides, added in readIntentExtras and removed in onDestroy.
     */
    private WiGameClient wiGameClient = new WiGameClient() {
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.serverMode);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("wy_activity_my_bag"));

        // Must run before initViews, which branches on alias and item and whose refreshGrid needs
        // showNonConsumable and imageCache.
        readIntentExtras();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only grid mode with an empty adapter while a login is still in progress shows the
        // progress panel and disables the main panel; every other case enables it.
        if (TextUtils.isEmpty(alias)) {
            int count = itemGrid.getAdapter().getCount();

            if (count == 0) {
                if (WiGame.hasSession()) {
                    Utils.enableViews(mainPanel);
                    progressPanel.setVisibility(View.INVISIBLE);
                } else if (WiGame.isLoggingIn()) {
                    Utils.disableViews(mainPanel);
                    progressPanel.setVisibility(View.VISIBLE);
                } else {
                    Utils.enableViews(mainPanel);
                    progressPanel.setVisibility(View.INVISIBLE);
                }
            } else {
                Utils.enableViews(mainPanel);
                progressPanel.setVisibility(View.INVISIBLE);
            }
        } else {
            Utils.enableViews(mainPanel);
            progressPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor first, while the grid still holds the adapter.
        releaseAdapter();

        WiGame.removeWiGameClient(wiGameClient);
        EventBus.getInstance().removeListener(this);

        // Matches the registerReceiver call in readIntentExtras.
        unregisterReceiver(imageReceiver);

        // Recycling comes after the adapter is released, so the grid no longer binds the cached
        // bitmaps.
        recycleBitmaps();

        super.onDestroy();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        showNonConsumable = intent.getBooleanExtra("show_non_consumable", false);
        alias = intent.getStringExtra("alias");
        // The cache is created before the receiver is registered, because onReceive reads it.
        imageCache = new HashMap<>();
        EventBus.getInstance().addListener(this);

        IntentFilter inf = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, inf);
        WiGame.addWiGameClient(wiGameClient);

        if (!TextUtils.isEmpty(alias)) {
            item = ItemRepository.getItemByAlias(alias);
        }
    }

    private void initViews() {
        progressPanel = findViewById(ResourceUtil.getViewId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceUtil.getViewId("wy_ll_main_panel"));
        itemGrid = (GridView) findViewById(ResourceUtil.getViewId("wy_gv_items"));
        nameView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_item_name"));
        descView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_item_desc"));
        countView = (TextView) findViewById(ResourceUtil.getViewId("wy_tv_item_count"));
        singleItemImage = (ImageView) findViewById(ResourceUtil.getViewId("wy_iv_single_item"));

        if (TextUtils.isEmpty(alias)) {
            singleItemImage.setVisibility(View.INVISIBLE);
            itemGrid.setVisibility(View.VISIBLE);
            itemGrid.setOnItemClickListener(this);
            refreshGrid();
        } else {
            singleItemImage.setVisibility(View.VISIBLE);
            itemGrid.setVisibility(View.INVISIBLE);
        }

        // Runs after refreshGrid so that in grid mode the adapter and its cursor already exist.
        updateItemDetails();

        ((Button) findViewById(ResourceUtil.getViewId("wy_b_use"))).setOnClickListener(this);
        ((Button) findViewById(ResourceUtil.getViewId("wy_b_goto_store"))).setOnClickListener(this);
        ((Button) findViewById(ResourceUtil.getViewId("wy_b_close"))).setOnClickListener(this);

        // An empty bag shows a toast and closes the dialog; in single-item mode the same happens
        // when the item is missing or its count is zero or less.
        if (TextUtils.isEmpty(alias)) {
            if (((CursorAdapter) itemGrid.getAdapter()).getCursor().getCount() <= 0) {
                Toast.makeText(this, ResourceUtil.getStringId("wy_toast_no_item_in_bag"),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            if (item != null) {
                if (item.getCount() <= 0) {
                    Toast.makeText(this, ResourceUtil.getStringId("wy_toast_no_item_in_bag"),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this, ResourceUtil.getStringId("wy_toast_no_item_in_bag"),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void releaseAdapter() {
        // On the first call from refreshGrid the adapter is null, so only setAdapter(null) takes
        // effect.
        CursorAdapter oldAdapter = (CursorAdapter) itemGrid.getAdapter();

        if (oldAdapter != null && oldAdapter.getCursor() != null) {
            oldAdapter.getCursor().close();
            oldAdapter.changeCursor(null);
        }

        itemGrid.setAdapter(null);
    }

    private void updateItemDetails() {
        if (TextUtils.isEmpty(alias)) {
            Cursor cursor = ((CursorAdapter) itemGrid.getAdapter()).getCursor();

            // Guards a position past the end: with 3 rows and selectedPosition 3 nothing is
            // written, and the previous text stays.
            if (cursor.getCount() > selectedPosition) {
                cursor.moveToPosition(selectedPosition);
                // Cursor columns 3, 4 and 6 supply the name, the description and the owned count
                // that fills the wy_label_owned_x format.
                nameView.setText(cursor.getString(3));
                descView.setText(cursor.getString(4));
                countView.setText(String.format(ResourceUtil.getString("wy_label_owned_x"),
                        cursor.getInt(6)));
            }
        } else {
            if (item != null) {
                nameView.setText(item.getName());
                descView.setText(item.getDescription());
                countView.setText(String.format(
                        ResourceUtil.getString("wy_label_owned_x"), item.getCount()));
                // Requests the icon with the "gii_" prefix and the item id, the same pieces the
                // receiver joins to recognise this item's download.
                singleItemImage.setImageBitmap(Utils.loadBitmap(null, false,
                        "gii_", item.getId(), item.getIconUrl()));
            }
        }
    }

    /**
     * Tolerates a null cache; empties the map after recycling.
     */
    private void recycleBitmaps() {
        if (imageCache != null) {
            for (Bitmap bm : imageCache.values()) {
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            }

            imageCache.clear();
        }
    }

    /**
     * Each refresh queries the repository again and builds a new adapter; only column "iu" is
     * bound to the icon view, and its drawing is handled in setViewValue.
     */
    protected void refreshGrid() {
        releaseAdapter();

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                ResourceUtil.getLayoutId("wy_list_item_store_item"),
                ItemRepository.queryItems(showNonConsumable), new String[] {
                "iu" }, new int[] {
                ResourceUtil.getViewId("wy_iv_item_icon") });

        // setViewValue handles column 11 and leaves other columns to the adapter's default
        // binding.
        adapter.setViewBinder(this);

        itemGrid.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        selectedPosition = position;
        updateItemDetails();
        // Rebuilding the adapter rebinds every cell, so the pressed frame moves to the clicked
        // position.
        refreshGrid();
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (columnIndex) {
            // Icon URL column
            case 11:
                ImageView image = (ImageView) view;
                // The icon is cached under the "gii_" prefix plus the row's "iid" value and loaded
                // from the URL in this column.
                image.setImageBitmap(Utils.loadBitmap(imageCache, false, "gii_",
                        cursor.getString(cursor.getColumnIndex("iid")),
                        cursor.getString(columnIndex)));

                // Only the row at selectedPosition gets the pressed frame; the others get the
                // normal frame.
                if (cursor.getPosition() == selectedPosition) {
                    image.setBackgroundResource(ResourceUtil.getDrawableId("wy_picture_frame_pressed"));
                } else {
                    image.setBackgroundResource(ResourceUtil.getDrawableId("wy_picture_frame_normal"));
                }
                return true;
        }
        // Returning false makes SimpleCursorAdapter bind the column itself.
        return false;
    }

    @Override
    public void onClick(View view2) {
        int id = view2.getId();

        // Grid mode passes column 10 of the selected row to WiGame.useItem; single-item mode
        // passes the item's alias. The dialog closes in both cases.
        if (id == ResourceUtil.getViewId("wy_b_use")) {
            if (TextUtils.isEmpty(alias)) {
                Cursor cursor = ((CursorAdapter) itemGrid.getAdapter()).getCursor();
                cursor.moveToPosition(selectedPosition);
                WiGame.useItem(cursor.getString(10));
            } else {
                WiGame.useItem(item.getAlias());
            }
            finish();
        } else if (id == ResourceUtil.getViewId("wy_b_close")) {
            finish();
        } else if (id == ResourceUtil.getViewId("wy_b_goto_store")) {
            // Opens the store flagged as coming from the bag, with the same consumable filter, and
            // closes this dialog.
            Intent intentPurchaseDialog = new Intent(this, PurchaseDialog.class);
            intentPurchaseDialog.putExtra("from_bag", true);
            intentPurchaseDialog.putExtra("show_non_consumable", showNonConsumable);
            startActivity(intentPurchaseDialog);
            finish();
        }
    }

    @Override
    public void onEvent(GameEvent event) {
        // Type 91 on success and type 6 on failure both hide the progress panel and re-enable the
        // controls, posted to the UI thread because they touch views.
        switch (event.type) {
            case 91:
                if (!event.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.GONE);
                            Utils.enableViews(mainPanel);
                        }
                    });
                }
                break;
            case 6:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.GONE);
                            Utils.enableViews(mainPanel);
                        }
                    });
                }
                break;
        }
    }
}
