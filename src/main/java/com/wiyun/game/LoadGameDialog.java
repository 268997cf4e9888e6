/*
 * Shows the player's saved-game slots, loaded from the server in pages of 25; tapping a row opens
 * a context menu to load or delete that slot. onCreate registers a broadcast receiver for image
 * and blob downloads plus an EventBus listener, then binds the views and adapter. onPostCreate
 * disables the panel and requests the first page. Server replies arrive in onErrorEvent as type 79
 * (a slot page) or 80 (a delete result) and are applied to slots on the UI thread. Loading starts
 * DownloadBlob, whose BLOB_DOWNLOADED broadcast passes the saved game to the game handler.
 * selectedIndex is the shared state that ties the menu, the delete dialog and the blob handler to
 * one row.
 */
package com.wiyun.game;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ErrorListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.SaveSlot;
import com.wiyun.game.ui.SlotLoader;
import com.wiyun.game.util.Dialogs;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadGameDialog extends ListActivity implements View.OnClickListener,
        Dialogs.DialogListener, ErrorListener {

    private View loadingPanel;
    private ViewGroup mainPanel;

    /**
     * The server's total slot count from the last page event, compared with slots.size() to decide
     * whether More may fetch another page; it drops by one on each confirmed delete.
     */
    protected int slotLimit;
    /**
     * Set from the context menu. Load, delete and the blob receiver all read it later, so it must
     * still name the same row when their results arrive.
     */
    private int selectedIndex;
    /**
     * Pages are appended in order, and the adapter reads this list directly.
     */
    private List<SaveSlot> slots;

    protected SlotLoader slotLoader;
    /**
     * Screenshot bitmaps keyed by id; the receiver reloads an entry when its image download
     * finishes, and onDestroy recycles them all.
     */
    protected Map<String, Bitmap> imageCache;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                // The loader sends the prefix as image_type and the rest as image_id.
                final String id = intent.getStringExtra("image_type") + intent.getStringExtra("image_id");
                // Ids missing from this cache are ignored.
                if (imageCache.containsKey(id)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.loadBitmap(imageCache, true, id, null);
                            refreshList();
                        }
                    });
                }
            } else if ("com.wiyun.game.BLOB_DOWNLOADED".equals(action)) {
                // DownloadBlob sends the saved game's bytes. They are written to a file, whose path
                // goes with the slot name to the game handler. RESET is broadcast, and the dialog
                // closes.
                File file = new File(getCacheDir(), "wy_saved_game");
                Utils.writeFile(file, intent.getByteArrayExtra("blob"));
                // Names the slot at selectedIndex, which is the row startBlobDownload was started
                // for.
                Message msg = Message.obtain(WiGame.getHandler(), 1002,
                        new String[] { slots.get(selectedIndex).getName(), file.getAbsolutePath() });
                WiGame.getHandler().sendMessage(msg);
                sendBroadcast(new Intent("com.wiyun.game.RESET"));
                finish();
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 1 is the delete confirmation; its positive button returns through
        // onDialogPositive with the same id.
        switch (id) {
            case 1:
                return Dialogs.createConfirmDialog(this, id, android.R.drawable.ic_dialog_alert,
                        ResourceUtil.getString("wy_label_confirm_delete"), ResourceUtil.getString("wy_label_delete_game_slot"),
                        true, ResourceUtil.getStringId("wy_button_ok"), ResourceUtil.getStringId("wy_button_cancel"), this);
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("wy_activity_load_game_dialog"));

        // Must run before bindViews and onPostCreate, because it creates slots, which the adapter
        // and the first loadSlots call read.
        registerListeners();

        bindViews();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before bitmaps are recycled so no row draws a recycled bitmap,
        // and the receiver and bus listener are removed so no late event touches the finished
        // activity.
        setListAdapter(null);

        unregisterReceiver(downloadReceiver);

        EventBus.getInstance().removeListener(this);

        recycleBitmaps();

        super.onDestroy();
    }

    private void bindViews() {
        loadingPanel = findViewById(ResourceUtil.getViewId("wy_ll_loading_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceUtil.getViewId("wy_ll_main_panel"));

        Button btn = (Button) findViewById(ResourceUtil.getViewId("wy_b_more_games"));
        btn.setOnClickListener(this);

        btn = (Button) findViewById(ResourceUtil.getViewId("wy_b_close"));
        btn.setOnClickListener(this);

        setListAdapter(new SlotAdapter());

        // Long presses on rows then reach onCreateContextMenu with the row's position.
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Controls stay disabled until the first page event enables them again; the offset is
        // slots.size(), which is 0 here, and the page size is 25.
        Utils.disableViews(mainPanel);
        HttpApi.loadSlots(null, slots.size(), 25);
    }

    protected void registerListeners() {
        slots = new ArrayList<SaveSlot>();

        IntentFilter filter = new IntentFilter("com.wiyun.game.BLOB_DOWNLOADED");
        filter.addAction("com.wiyun.game.IMAGE_DOWNLOADED");
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }

        imageCache = new HashMap<String, Bitmap>();

        slotLoader = new SlotLoader(true);

        EventBus.getInstance().addListener(this);
    }

    protected void refreshList() {
        // Called after each change to slots or imageCache; once onDestroy clears the adapter, the
        // null check makes this do nothing.
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Frees each cached screenshot's bitmap memory, skipping null or already recycled entries,
     * then empties the map.
     */
    private void recycleBitmaps() {
        if (imageCache != null) {
            for (Bitmap bitmap : imageCache.values()) {
                if ((bitmap != null) && (!bitmap.isRecycled())) {
                    bitmap.recycle();
                }
            }
            imageCache.clear();
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        // Fetches the next page at offset slots.size(): with 25 of 60 slots loaded, the offset is
        // 25. Once slots.size() reaches slotLimit, only a toast is shown.
        if (id == ResourceUtil.getViewId("wy_b_more_games")) {
            if (slots.size() < slotLimit) {
                loadingPanel.setVisibility(View.VISIBLE);
                HttpApi.loadSlots(null, slots.size(), 25);
            } else {
                Toast.makeText(this, ResourceUtil.getStringId("wy_toast_no_more_saved_games"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceUtil.getViewId("wy_b_close")) {
            finish();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu.FIRST loads and Menu.FIRST + 1 deletes, matching the items added in
        // onCreateContextMenu; both act on selectedIndex.
        switch (item.getItemId()) {
            case Menu.FIRST:
                startBlobDownload();
                break;
            case Menu.FIRST + 1:
                showDeleteDialog();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void showDeleteDialog() {
        showDialog(1);
    }

    /**
     * The result comes back as a BLOB_DOWNLOADED broadcast to downloadReceiver, not as an activity
     * result.
     */
    private void startBlobDownload() {
        SaveSlot s = slots.get(selectedIndex);

        Intent intent = new Intent(this, DownloadBlob.class);
        intent.putExtra("blob_url", s.getBlobUrl());
        intent.putExtra("message", ResourceUtil.getString("wy_label_downloading_saved_game"));
        intent.putExtra("use_tmp_file", true);

        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // When the menu comes from openContextMenu in onListItemClick, info is null or (on newer
        // Android) that of the list's first row; onListItemClick sets selectedIndex after this.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (null != info) {
            selectedIndex = info.position;
        }

        menu.add(0, Menu.FIRST, 0, ResourceUtil.getStringId("wy_context_item_load_slot"));
        menu.add(0, Menu.FIRST + 1, 0, ResourceUtil.getStringId("wy_context_item_delete_slot"));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        openContextMenu(l);
        selectedIndex = position;
    }

    @Override
    public void onDialogDismiss(int dialogId) {
    }

    @Override
    public void onDialogPositive(int dialogId) {
        switch (dialogId) {
            case 1:
                loadingPanel.setVisibility(View.VISIBLE);
                Utils.disableViews(mainPanel);
                SaveSlot slot = slots.get(selectedIndex);
                HttpApi.deleteGame(slot.getId());
                break;
        }
    }

    /**
     * Every bus event arrives here, but only types 79 and 80 are handled, and UI work is posted
     * with runOnUiThread. On failure, event.data is shown as the message and the dialog closes.
     */
    @Override
    public void onErrorEvent(final GameEvent event) {
        switch (event.type) {
            case 79:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(LoadGameDialog.this, (String) event.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // event.total is the server's slot count; zero means there are no saves, and
                    // the dialog closes with a toast.
                    slotLimit = event.total;

                    final List<SaveSlot> ownerName = (List<SaveSlot>) event.data;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Appends the page: with 25 rows loaded and a new page of 25, the new
                            // rows become positions 25 to 49.
                            slots.addAll(ownerName);
                            if (slotLimit == 0) {
                                Toast.makeText(LoadGameDialog.this, ResourceUtil.getStringId("wy_toast_no_saved_game"),
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                refreshList();
                                loadingPanel.setVisibility(View.INVISIBLE);
                                Utils.enableViews(mainPanel);
                            }
                        }
                    });
                }
                break;
            case 80:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(LoadGameDialog.this, (String) event.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // Mirrors the server deletion locally: the total drops by one, and the same
                    // index is removed on the UI thread, where the list reads slots.
                    slotLimit--;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            slots.remove(selectedIndex);
                            refreshList();
                            // When the last loaded slot is gone, the page at offset 0 is fetched
                            // again, and its event enables the UI. If slotLimit is now 0, that
                            // event closes the dialog with the no-saves toast.
                            if (slots.isEmpty()) {
                                HttpApi.loadSlots(null, slots.size(), 25);
                            } else {
                                loadingPanel.setVisibility(View.INVISIBLE);
                                Utils.enableViews(mainPanel);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Reuses convertView and its SlotViewHolder tag, so the view lookups happen only once per
     * inflated row; the screenshot comes through imageCache with the sscr_ prefix, the slot id and
     * the image URL.
     */
    private View getSlotView(View convertView, ViewGroup parent, SaveSlot slot) {
        SlotViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId("wy_list_item_slot"), null);

            holder = new SlotViewHolder();
            holder.nameView = (TextView) convertView.findViewById(ResourceUtil.getViewId("wy_tv_name"));
            holder.timeView = (TextView) convertView.findViewById(ResourceUtil.getViewId("wy_tv_time"));
            holder.descView = (TextView) convertView.findViewById(ResourceUtil.getViewId("wy_tv_desc"));
            holder.screenshotView = (ImageView) convertView.findViewById(ResourceUtil.getViewId("wy_iv_screenshot"));

            convertView.setTag(holder);
        }

        holder = (SlotViewHolder) convertView.getTag();
        holder.nameView.setText(String.format(ResourceUtil.getString("wy_label_slot_name_x"), slot.getName()));
        String time = new RelativeTimeFormatter(true).format(this, slot.getTime());
        holder.timeView.setText(String.format(ResourceUtil.getString("wy_label_slot_save_time_x"), time));
        holder.descView.setText(String.format(ResourceUtil.getString("wy_label_slot_desc_x"), slot.getDesc()));
        Bitmap screenshot = Utils.loadBitmap(imageCache, false, "sscr_", slot.getId(), slot.getImageUrl());
        holder.screenshotView.setImageBitmap(screenshot);

        return convertView;
    }

    /**
     * Reads slots live without a copy, so each change to slots must be followed by refreshList on
     * the UI thread.
     */
    private final class SlotAdapter extends BaseAdapter {
        public int getCount() {
            return slots.size();
        }

        public Object getItem(int position) {
            return slots.get(position);
        }

        public long getItemId(int position) {
            // Position doubles as the id, so ids shift when a slot is deleted.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getSlotView(convertView, parent, slots.get(position));
        }
    }

    /**
     * Per-row view cache stored in the row view's tag.
     */
    protected static class SlotViewHolder {
        TextView nameView;
        TextView timeView;
        TextView descView;
        ImageView screenshotView;
    }
}
