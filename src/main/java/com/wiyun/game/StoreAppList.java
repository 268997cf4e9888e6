/*
 * Shows a store catalog as a list that grows page by page. The first page is requested in
 * onPostCreate. Each later page is requested when the user taps the trailing hint row. Responses
 * of type 69 arrive through EventDispatcher, are appended to apps on the UI thread, and the
 * adapter is notified. App icons come from imageCache through Utils.loadImage, and a broadcast for
 * a finished download redraws the list. The receiver and the listener are registered in initData
 * before any request is sent, and onDestroy removes them before it recycles the cached bitmaps.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.App;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged list of apps from the catalog named by the "catalog" extra, 25 per page. Unless the
 * catalog is "five", a trailing row, type 2, shows progress and loads the next page when tapped.
 */
public class StoreAppList extends ListActivity implements EventListener2 {
    private FrameLayout contentFrame;

    /**
     * Read from the "catalog" extra and may be null. The same value is passed unchanged to every
     * getAppCatalog call, so all pages come from one catalog.
     */
    private String category;
    /**
     * Pages are only appended and never cleared, so its size is both the count of loaded apps and
     * the offset of the next page.
     */
    private List<App> apps;
    /**
     * Set from the last response's total. It is 0 until the first page arrives, so before then the
     * hint row shows no more to load and "0 of 0".
     */
    private int totalCount;

    /**
     * Keyed by image type followed by id, for example "app_" plus an app id. The bitmaps are
     * recycled and the map is cleared in onDestroy.
     */
    private Map<String, Bitmap> imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_store_app_list);

        // Must come before initViews and onPostCreate, so the listener is registered before the
        // first request is sent and its response cannot be missed.
        initData();

        initViews();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Requires contentFrame, which initViews set during onCreate.
        Utils.showLoading(contentFrame);
        // First page: offset 0, 25 items.
        ApiClient.getAppCatalog(category, 0, 25);
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter and removing the receiver and listener first means that no row is
        // drawn with a recycled bitmap and no late callback adds to the cache after it has been
        // cleared.
        setListAdapter(null);
        Utils.hideLoading(contentFrame);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    private void initData() {
        Intent intent = getIntent();
        category = intent.getStringExtra("catalog");

        // A missing or unrecognised catalog leaves the default title.
        if ("featured".equals(category)) {
            setTitle(R.string.wy_item_featured_games);
        }
        else if ("friend".equals(category)) {
            setTitle(R.string.wy_item_my_friends_games);
        }
        else if ("popular".equals(category)) {
            setTitle(R.string.wy_item_most_popular);
        }
        else if ("recommended".equals(category)) {
            setTitle(R.string.wy_item_recently_added);
        }
        else if ("developer".equals(category)) {
            setTitle(R.string.wy_item_developer_apps);
        }
        else if ("five".equals(category)) {
            setTitle(R.string.wy_item_wiyun_five);
        }

        // Created empty, so getCount is 1 (only the hint row) until the first page arrives, or 0
        // for "five".
        apps = new ArrayList<App>();

        imageCache = new HashMap<String, Bitmap>();

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        // The loading indicator here covers only wy_center_area, not the whole content view.
        contentFrame = (FrameLayout) findViewById(R.id.wy_center_area);

        setListAdapter(new AppListAdapter());
    }

    private void recycleBitmaps() {
        for (Bitmap bitmap : imageCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        imageCache.clear();
    }

    /**
     * Runs for every broadcast with this action. Only keys already present in this screen's cache
     * cause a redraw.
     */
    private final BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                String key = type + id;
                if (imageCache.containsKey(key)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reloads the image into the cache on the UI thread. refreshList then
                            // makes each visible row ask loadImage again and pick up the new
                            // bitmap.
                            Utils.loadImage(StoreAppList.this, imageCache, true, type, id, null);

                            refreshList();
                        }
                    });
                }
            }
        }
    };

    /**
     * Positions 0 to apps.size()-1 are app rows. Position apps.size() is the hint row, unless the
     * catalog is "five". Because of this, the "five" catalog never shows more than the first page
     * of 25.
     */
    private final class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if ("five".equals(category)) { // the "five" catalog has no load hint row
                return apps.size();
            }
            // The extra row is the load hint at position apps.size().
            return apps.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch(getItemType(position)) {
                case 1: {
                    return createAppView(convertView, parent, (App) getItemAt(position));
                }
                case 2: {
                    return createLoadHintView(convertView, parent);
                }
            }

            // getItemType returns only 1 or 2, so every position is handled by one of the cases
            // above.
            throw new IllegalArgumentException("unknown tag");
        }

        private View createAppView(View convertView, ViewGroup parent, App app) {
            // Reuses a recycled row only if its holder was built for an app row. A hint row has no
            // icon view, so it is never reused here.
            if (convertView == null || ((AppListViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(StoreAppList.this);

                convertView = inflater.inflate(R.layout.wy_list_item_app_style2, null);

                AppListViewHolder vh = new AppListViewHolder();
                vh.viewType = 1;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.iconView = (ImageView) convertView.findViewById(R.id.wy_image2);

                convertView.setTag(vh);
            }

            AppListViewHolder vh = (AppListViewHolder) convertView.getTag();

            vh.titleView.setText(app.getName());
            // A count of zero or less hides the subtitle. Both branches set visibility, because a
            // reused row may still show the previous app's line.
            if (app.getMarkedUserCount() > 0) {
                vh.subtitleView.setVisibility(View.VISIBLE);
                vh.subtitleView.setText(String.format(getString(R.string.wy_label_marked_by_x_users),
                        app.getMarkedUserCount()));
            }
            else {
                vh.subtitleView.setVisibility(View.GONE);
            }
            // The "app_" prefix and the app id form the cache key that imageReceiver checks, so a
            // finished icon download for this row triggers a redraw.
            vh.iconView.setImageBitmap(Utils.loadImage(StoreAppList.this, imageCache, false,
                    "app_", app.getId(), app.getIconUrl()));

            return convertView;
        }

        private View createLoadHintView(View convertView, ViewGroup parent) {
            // Reuses a recycled row only if it was built as a hint row. An app row is replaced by
            // a freshly inflated hint layout.
            if (convertView == null || ((AppListViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(StoreAppList.this);

                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);

                AppListViewHolder vh = new AppListViewHolder();
                vh.viewType = 2;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);

                convertView.setTag(vh);
            }

            AppListViewHolder vh = (AppListViewHolder) convertView.getTag();

            // Shows "no more to load" once every item is loaded. For example, with 60 loaded of 60
            // the condition is false.
            if (apps.size() < totalCount) {
                // E.g. totalCount 60 with 50 loaded gives min(10, 25) = 10; with 20 loaded it
                // gives 25.
                int left = Math.min(totalCount - apps.size(), 25);
                vh.titleView.setText(String.format(getString(R.string.wy_label_load_next_x_more), left));
            }
            else {
                vh.titleView.setText(R.string.wy_label_no_more_to_load);
            }

            // For example, 25 apps loaded of a total of 60 fills the format with 25 and 60.
            vh.subtitleView.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
                    apps.size(), totalCount));

            return convertView;
        }

    }

    private static final class AppListViewHolder {
        int viewType;
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
    }

    /**
     * Any position past the loaded apps is the hint row.
     */
    private int getItemType(int position) {
        // For example, with 25 apps loaded, positions 0 to 24 are apps and position 25 is the hint
        // row.
        if (position < apps.size()) {
            return 1;
        }

        return 2;
    }

    private Object getItemAt(int position) {
        if (position < apps.size()) {
            return apps.get(position);
        }

        // The hint row has no item; getView's hint case never reads it.
        return null;
    }

    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * The isLoading check blocks a second request while one is in flight, whether it is the first
     * page or an earlier tap, so a double tap does not fetch the same offset twice.
     */
    private void loadNextPage() {
        // The next page starts at offset apps.size(), e.g. 25 loaded of 60 requests offset 25,
        // count 25. Once everything is loaded, a tap does nothing.
        if (!Utils.isLoading(contentFrame) && totalCount > apps.size()) {
            Utils.showLoading(contentFrame);
            ApiClient.getAppCatalog(category, apps.size(), 25);
        }
    }

    /**
     * Only type 69 is handled. The data field holds a List<App> on success or a message string on
     * failure, and totalCount holds the catalog total.
     */
    public void onEvent(final Response e) {
        switch (e.type) {
            case 69: {
                // Any failure closes the screen, including a failure on a later page.
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(StoreAppList.this, (String) e.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                else {
                    @SuppressWarnings("unchecked")
                    final List<App> apps = (List<App>) e.data;

                    // Pages are appended, and totalCount is refreshed from every response, on the
                    // UI thread so the list never sees the rows change before it is told.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Assigned before the apps are added, so the hint row drawn by
                            // refreshList compares the new size with the new total.
                            totalCount = e.totalCount;
                            StoreAppList.this.apps.addAll(apps);
                            refreshList();
                            // Runs after the list is refreshed, so the isLoading guard in
                            // loadNextPage stays closed until the new rows are in place.
                            Utils.hideLoading(contentFrame);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Uses the same position-to-type rule as getView, so a tap matches the row that was drawn.
        switch (getItemType(position)) {
            case 1: {
                App app = (App) getItemAt(position);
                Intent intent = new Intent();
                intent.putExtra("app_id", app.getId());
                intent.putExtra("app_name", app.getName());
                // Opens the detail screen with the same "app_id" and "app_name" extras that
                // ShareGame reads.
                WiGame.session.startActivity2(AppDetail.class, intent);
            }
            break;
            case 2: {
                // Does nothing if a page is already loading or every item is loaded.
                loadNextPage();
            }
            break;
        }
    }
}
