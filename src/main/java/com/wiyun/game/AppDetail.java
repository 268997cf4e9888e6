/*
 * Displays the details of one app. On create it reads the app id and title from the launching
 * intent, registers an image-download receiver and an event listener, and then requests the app
 * info behind a loading overlay. The reply arrives through onEvent and is bound to the views on
 * the UI thread; a failed reply shows a toast and closes the screen. Every image goes through one
 * bitmap cache keyed by a type prefix plus an id, and a download broadcast for a cached key
 * redraws the view that shows it. onDestroy undoes the registrations and recycles the cached
 * bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.AppInfo;
import com.wiyun.game.model.AppLink;
import com.wiyun.game.model.ImageSet;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the details of one app whose id arrives in the "app_id" extra. The data is requested in
 * onPostCreate and delivered later through onEvent.
 */
public class AppDetail extends Activity implements OnClickListener, OnItemClickListener, EventListener2 {
    private FrameLayout container;

    private ImageView imageView;

    private TextView titleText;

    private TextView sellerText;

    private TextView priceText;

    private TextView descriptionText;

    private TextView whatsNewText;

    private View infoPanel;

    private View whatsNewPanel;

    private Gallery screenshotGallery;

    private LinearLayout linksPanel;

    /**
     * Null until a successful onEvent reply; the adapter and the binding code check for null, but
     * the click and link code assume it is already set.
     */
    private AppInfo appInfo;

    private String appId;

    private boolean marketInstalled;

    /**
     * Keys are the image type prefix followed by the image id, so screenshot 0 of app 42 is
     * "sscr_42.0". The bitmaps belong to this activity and are recycled in onDestroy.
     */
    private Map<String, Bitmap> bitmapCache;

    // refreshes the matching view once a requested image has been downloaded
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("image_id");
                final String type = intent.getStringExtra("image_type");
                // Broadcasts for keys this activity's cache does not hold are ignored, so images
                // requested by other screens cause no redraw here.
                if (bitmapCache.containsKey(type + id)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each branch reloads the image into the cache, then redraws only the
                            // views that show that type: the main icon, the market link icons, or
                            // the screenshot gallery.
                            if ("app_".equals(type)) {
                                Utils.loadImage(AppDetail.this, bitmapCache, true, type, id, null);
                                updateMainImage();
                            } else if ("mrk_".equals(type)) {
                                Utils.loadImage(AppDetail.this, bitmapCache, true, type, id, null);
                                populateLinks();
                            } else if ("sscr_".equals(type)) {
                                Utils.loadImage(AppDetail.this, bitmapCache, true, type, id, null);
                                ((BaseAdapter) screenshotGallery.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_app_info);
        // setup must run first because it reads the intent extras and registers the receiver that
        // later redraws the views initViews looks up.
        setup();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The overlay stays until onEvent's success branch hides it; on failure the activity
        // finishes instead.
        Utils.showLoading(container);
        ApiClient.getAppInfo(appId);
    }

    @Override
    protected void onDestroy() {
        Utils.hideLoading(container);
        // The adapter is detached and the receiver unregistered before recycleBitmaps, so neither
        // the gallery nor a late broadcast draws a recycled bitmap.
        screenshotGallery.setAdapter(null);
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    private void setup() {
        Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        setTitle(intent.getStringExtra("app_name"));
        bitmapCache = new HashMap<String, Bitmap>();
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventDispatcher.getInstance().addListener(this);
        PackageManager pm = getPackageManager();
        try {
            // getPackageGids throws NameNotFoundException when the package is absent, which leaves
            // marketInstalled false.
            marketInstalled = pm.getPackageGids("com.android.vending") != null;
        } catch (PackageManager.NameNotFoundException e) {
            // market is not installed
        }
    }

    private void initViews() {
        container = (FrameLayout) findViewById(android.R.id.content);
        imageView = (ImageView) findViewById(R.id.wy_image);
        titleText = (TextView) findViewById(R.id.wy_text);
        sellerText = (TextView) findViewById(R.id.wy_text2);
        priceText = (TextView) findViewById(R.id.wy_text3);
        descriptionText = (TextView) findViewById(R.id.wy_text4);
        whatsNewText = (TextView) findViewById(R.id.wy_text5);

        infoPanel = findViewById(R.id.wy_panel2);
        whatsNewPanel = findViewById(R.id.wy_panel3);
        linksPanel = (LinearLayout) findViewById(R.id.wy_panel4);

        screenshotGallery = (Gallery) findViewById(R.id.wy_gallery);
        screenshotGallery.setAdapter(new ScreenshotAdapter());
        screenshotGallery.setOnItemClickListener(this);
    }

    private void recycleBitmaps() {
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * Needs appInfo to be set. loadImage may return null while the icon is still downloading; the
     * "app_" broadcast calls this again once it arrives.
     */
    private void updateMainImage() {
        imageView.setImageBitmap(Utils.loadImage(this, bitmapCache, false, "app_",
                appInfo.getId(), appInfo.getIconUrl()));
    }

    private void bindAppInfo() {
        if (appInfo == null) return;
        titleText.setText(appInfo.getName());
        sellerText.setText(String.format(getString(R.string.wy_label_seller_x), appInfo.getSeller()));
        // A price of zero or less shows the free label. A positive price shows only for "rmb" or
        // "usd", with two decimals, so 1.5 in usd reads "$1.50"; any other currency hides the
        // price.
        if (appInfo.getPrice() <= 0.0f) {
            priceText.setVisibility(View.VISIBLE);
            priceText.setText(R.string.wy_label_free);
        } else {
            if ("rmb".equals(appInfo.getCurrency())) {
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(String.format("¥%.02f", appInfo.getPrice()));
            } else if ("usd".equals(appInfo.getCurrency())) {
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(String.format("$%.02f", appInfo.getPrice()));
            } else {
                priceText.setVisibility(View.GONE);
            }
        }
        if (TextUtils.isEmpty(appInfo.getDescription())) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(appInfo.getDescription());
        }
        updateMainImage();
        populateLinks();
        // The adapter reported zero items while appInfo was null, so it is notified here to pick
        // up the screenshots.
        if (appInfo.getScreenshots().isEmpty()) {
            infoPanel.setVisibility(View.GONE);
        } else {
            infoPanel.setVisibility(View.VISIBLE);
            ((BaseAdapter) screenshotGallery.getAdapter()).notifyDataSetChanged();
        }
        if (TextUtils.isEmpty(appInfo.getWhatsNew())) {
            whatsNewPanel.setVisibility(View.GONE);
        } else {
            whatsNewPanel.setVisibility(View.VISIBLE);
            whatsNewText.setText(appInfo.getWhatsNew());
        }
    }

    /**
     * Rebuilds the whole panel on every call, so it is also used to refresh link icons after a
     * download. It shows one of three things: a single "already installed" row, the app's Android
     * market links, or a single "no Android version" row.
     */
    private void populateLinks() {
        linksPanel.removeAllViews();
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            // A blank package name counts as not installed; getPackageInfo throws
            // NameNotFoundException for an unknown package, which also leaves installed false.
            if (!TextUtils.isEmpty(appInfo.getPackageName()) && pm.getPackageInfo(appInfo.getPackageName(), 0) != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (installed) {
            View view = createHelpView(String.format(getString(R.string.wy_label_app_already_installed), appInfo.getName()));
            linksPanel.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else if (appInfo.hasAndroidVersion()) {
            boolean added = false;
            int linkCount = 0;
            for (AppLink link : appInfo.getLinks()) {
                if ("android".equals(link.getPlatform()) && (marketInstalled || !link.getUrl().startsWith("market://"))) {
                    linkCount++;
                    // A separator goes before every row except the first, so three qualifying
                    // links yield link, separator, link, separator, link.
                    if (added) {
                        View separator = createSeparatorView();
                        linksPanel.addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    }
                    View view = createMarketLinkView(link);
                    view.setOnClickListener(this);
                    // The tag carries the link so that onClick knows which URL to open.
                    view.setTag(link);
                    linksPanel.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    added = true;
                }
            }
            // If links exist but none qualify, a help row replaces the empty list.
            if (linkCount == 0) {
                View view = createHelpView(getString(R.string.wy_label_no_proper_market_links));
                linksPanel.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        } else {
            View view = createHelpView(String.format(getString(R.string.wy_label_no_android_version), appInfo.getName()));
            linksPanel.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private View createSeparatorView() {
        View v = new View(this);
        v.setBackgroundResource(R.drawable.wy_separator_style2);
        return v;
    }

    private View createHelpView(String label) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.wy_list_item_help, null);
        TextView text1 = (TextView) v.findViewById(R.id.wy_text);
        text1.setText(label);
        return v;
    }

    private View createMarketLinkView(AppLink link) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.wy_list_item_market_link, null);
        TextView titleView = (TextView) view.findViewById(R.id.wy_text);
        TextView firstLine = (TextView) view.findViewById(R.id.wy_text2);
        TextView secondLine = (TextView) view.findViewById(R.id.wy_text3);
        ImageView iconView = (ImageView) view.findViewById(R.id.wy_image);

        titleView.setText(String.format(getString(R.string.wy_label_from_x_market), link.getMarketName()));
        if (TextUtils.isEmpty(link.getId())) {
            firstLine.setVisibility(View.GONE);
        } else {
            firstLine.setVisibility(View.VISIBLE);
            firstLine.setText(link.getId());
        }
        if (TextUtils.isEmpty(link.getDescription())) {
            secondLine.setVisibility(View.GONE);
        } else {
            secondLine.setVisibility(View.VISIBLE);
            secondLine.setText(link.getDescription());
        }

        // The icon is cached under "mrk_" plus the link id, the same key the download broadcast
        // refreshes.
        iconView.setImageBitmap(Utils.loadImage(this, bitmapCache, false,
                "mrk_", link.getId(), link.getIconUrl()));

        return view;
    }

    public void onClick(View view) {
        // Only market link rows register this listener, so the tag here is always an AppLink.
        AppLink tag = (AppLink) view.getTag();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(tag.getUrl());
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(this, String.format(getString(R.string.wy_toast_x_market_is_not_available), tag.getMarketName()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == screenshotGallery) {
            // The full-screen gallery gets the whole screenshot list and the tapped position, so
            // it opens on the same image.
            Intent intent = new Intent(this, FullImageGallery.class);
            ArrayList<ImageSet> screenshots = (ArrayList<ImageSet>) appInfo.getScreenshots();
            intent.putExtra("screenshots", screenshots);
            intent.putExtra("start", position);
            intent.putExtra("app_id", appInfo.getId());
            startActivity(intent);
        }
    }

    /**
     * Feeds the screenshot gallery from appInfo. getItem returns null because only positions are
     * used.
     */
    private final class ScreenshotAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return appInfo == null ? 0 : appInfo.getScreenshots().size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Children are looked up once per inflated row and kept in a ViewHolder, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(AppDetail.this);
                convertView = inflater.inflate(R.layout.wy_list_item_screenshot, null);
                ViewHolder vh = new ViewHolder();
                vh.imageView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.progressBar = (ProgressBar) convertView.findViewById(R.id.wy_progress);
                convertView.setTag(vh);
            }
            ViewHolder vh = (ViewHolder) convertView.getTag();
            ImageSet shot = appInfo.getScreenshots().get(position);
            // A screenshot is keyed by app id plus '.' plus its position. A null bitmap means it
            // is still downloading: a progress bar shows in its place until the "sscr_" broadcast
            // triggers notifyDataSetChanged.
            Bitmap bitmap = Utils.loadImage(AppDetail.this, bitmapCache, false,
                    "sscr_", appInfo.getId() + '.' + position, shot.getSmallUrl());
            vh.imageView.setImageBitmap(bitmap);
            vh.imageView.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
            vh.progressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    public void onEvent(final Response response) {
        switch (response.type) {
            // Only responses of type 70 are handled; all others are ignored.
            case 70:
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the response data carries the message string shown in the
                            // toast.
                            Toast.makeText(AppDetail.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // appInfo is set before the UI work is posted, so bindAppInfo sees the new
                    // value.
                    appInfo = (AppInfo) response.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindAppInfo();
                            Utils.hideLoading(container);
                        }
                    });
                }
                break;
        }
    }

    private static final class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }
}
