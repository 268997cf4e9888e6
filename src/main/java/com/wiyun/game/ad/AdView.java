package com.wiyun.game.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.wiyun.game.WiGame;
import com.wiyun.game.util.NetworkProxyMonitor;
import com.wiyun.game.util.Rotate3dAnimation;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The AdView creates a new thread to download and display ads.
 *
 * If you call setRefreshInterval(int) then AdView will download additional ads
 * after the interval passes. The ads are refreshed only while the
 * current window has focus. You may disable auto-refresh by setting the
 * refresh interval to 0.
 */
public class AdView extends FrameLayout implements View.OnClickListener {
    public static final int AD_TYPE_TEXT = 1;
    public static final int AD_TYPE_BANNER = 2;
    public static final int AD_TYPE_FULL_SCREEN = 3;

    public interface AdListener {
        /**
         * Called when an ad has been successfully loaded.
         */
        void onAdLoaded();

        /**
         * Called when an ad has failed to load.
         */
        void onAdLoadFailed();

        /**
         * Called when an ad is clicked.
         */
        void onAdClicked();

        /**
         * Called when exit button is clicked.
         */
        void onExitButtonClicked();
    }

    /**
     * Current ad.
     */
    private AdContainer currentAd;
    private AdListener listener;

    /**
     * Timer that requests a fresh ad every refreshInterval seconds.
     */
    private Timer refreshTimer;
    private int refreshInterval;

    /**
     * Indicates if a thread is spawned to request a new ad.
     */
    private boolean requestingAd;

    /**
     * New ad that is being loaded.
     */
    private AdData loadedAd;

    private int backgroundColor = 0;

    private int textColor = 0;

    /**
     * Whether getVisibility() reports GONE while no ad is shown.
     */
    private boolean goneIfFail;

    private boolean testMode;

    /**
     * One of the AD_TYPE_* constants for test ads.
     */
    private int testAdType = AD_TYPE_BANNER;

    /**
     * Accepted ad file type.
     */
    private String acceptType = "*/*";

    /**
     * ad resource id.
     */
    private String resId;

    private String targetUrl;

    /**
     * @see View#View(Context).  Used when instantiating views programatically.
     */
    public AdView(Context context) {
        this(context, null, 0);
    }

    /**
     * @see View#View(Context, AttributeSet)
     */
    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @see View#View(Context, AttributeSet, int)
     */
    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        // Remove cached ad files.
        File cacheDir = getContext().getCacheDir();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            // 24 * 60 * 60 * 1000 = 86400000 ms. Each construction deletes cache entries not
            // modified for more than a day. Delete failures are ignored.
            final long expiration = 86400000; // one day.
            final long nowTime = System.currentTimeMillis();
            for (File f : files) {
                if (nowTime - f.lastModified() > expiration) {
                    f.delete();
                }
            }
        }
    }

    /**
     * This view's own click reports onExitButtonClicked, not onAdClicked.
     */
    public void onClick(View view) {
        if (listener != null) {
            listener.onExitButtonClicked();
        }
    }

    /**
     * Request that an ad is downloaded and displayed.  If an ad is already
     * being requested, this method has no effect.
     */
    public synchronized void requestAd() {
        if (requestingAd) {
            return;
        }

        // Reset the currently loaded ad.
        loadedAd = null;
        requestingAd = true;

        // The fetch runs off the calling thread. Placement and listener callbacks are posted
        // through WiGame.getHandler().
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Context context = getContext();
                    AdData ad = AdLoader.fetchAd(context, AdView.this);
                    loadedAd = ad;
                    WiGame.getHandler().post(new Runnable() {
                        public void run() {
                            placeAd();
                        }
                    });
                } catch (Exception e) {
                    Log.e("WiYun", "Unhandled exception requesting a fresh ad.", e);
                    loadedAd = null;
                    WiGame.getHandler().post(new Runnable() {
                        public void run() {
                            placeAd();
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Place the newly downloaded ad if one is available.  If not, keep the
     * current ad showing.
     */
    private void placeAd() {
        if (currentAd != null) {
            // Even if an ad was removed while waiting for the new ad to download,
            // always restore the visibility of the ad in case this view is used again.
            currentAd.setVisibility(View.VISIBLE);
        }
        if (loadedAd != null) {
            synchronized (AdView.this) {
                // A new container is built only when there is no current ad or the loaded data
                // differs by equals(). Otherwise the current container is kept (re-added if it was
                // detached) and the duplicate's bitmaps are recycled.
                if (currentAd == null || !loadedAd.equals(currentAd.getAdData())) {
                    // If there was no current ad, then fade in the new ad immediately.
                    boolean firstAd = currentAd == null;
                    AdContainer pendingAd = new AdContainer(getContext(), loadedAd, listener);
                    int bc = getBackgroundColor();
                    // Zero means "unset" for both colors. The fallback order is the view's own
                    // color, then the loaded ad's priority field, then opaque black. A fully
                    // transparent 0x00000000 therefore can never be chosen explicitly.
                    if (bc == 0) {
                        bc = loadedAd.priority;
                    }
                    if (bc == 0) {
                        bc = 0xff000000;
                    }
                    // Same fallback for text: the view's color, then the loaded ad's flags field,
                    // then opaque white.
                    int tc = getTextColor();
                    if (tc == 0) {
                        tc = loadedAd.flags;
                    }
                    if (tc == 0) {
                        tc = 0xffffffff;
                    }
                    pendingAd.setBackgroundColor(bc);
                    pendingAd.setTextColor(tc);
                    // super.getVisibility() is used because the overridden getVisibility() reports
                    // GONE while no ad is shown and goneIfFail is set, which would hide the very
                    // first ad.
                    int visibility = super.getVisibility();
                    // Match the pending ad to this view's visibility.
                    pendingAd.setVisibility(visibility);
                    try {
                        if (listener != null) {
                            // onAdLoaded runs before the container is added to the view. A
                            // throwing listener is logged so placement still continues.
                            try {
                                listener.onAdLoaded();
                            } catch (Exception e) {
                                Log.w("WiYun", "Unhandled exception raised in your AdListener.onAdLoaded().", e);
                            }
                        }
                        addView(pendingAd);
                        // When visible, the first ad fades in and later ads flip. Both paths
                        // change currentAd inside the animation code, the flip only when its
                        // second half ends. When not visible, the swap happens at once, with no
                        // animation.
                        if (visibility == View.VISIBLE) {
                            if (firstAd) {
                                fadeInAd(pendingAd);
                            } else {
                                rotateOutAd(pendingAd);
                            }
                        } else {
                            removeView(currentAd);
                            if (currentAd != null && currentAd.getAdData() != null) {
                                currentAd.getAdData().recycleBitmaps();
                            }
                            currentAd = pendingAd;
                        }
                    } catch (Exception e) {
                        Log.e("WiYun", "Unhandled exception placing AdContainer into AdView.", e);
                    }
                } else {
                    // The new ad is the same as the current ad, just restore the visibility of
                    // that ad.
                    if (currentAd.getParent() == null) {
                        // Or if an ad was removed while waiting for the new ad to download,
                        // we need to re-add the ad to the view.
                        addView(currentAd);
                    }
                    // Previously loaded ad bitmaps are no longer needed.
                    loadedAd.recycleBitmaps();
                }
            }
        } else {
            // No new ad was loaded, show the current ad if only if an ad was removed.
            // Though in most cases currentAd will still be visible so this is a no-op.
            if (currentAd != null && currentAd.getParent() == null) {
                addView(currentAd);
            }
            if (listener != null) {
                try {
                    listener.onAdLoadFailed();
                } catch (Exception e) {
                    Log.w("WiYun", "Unhandled exception raised in your AdListener.onLoadAdFailed().", e);
                }
            }
        }
        // The flag is cleared only here, on the handler thread, after placement. Any requestAd()
        // call made before this point is ignored.
        synchronized (this) {
            requestingAd = false;
        }
    }

    private static final int MINIMUM_REQUEST_INTERVAL = 30;

    /**
     * @return The current interval used for rotating ads.
     */
    public int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Set the interval which determines if a new ad will be requested. A new
     * request is ignored while the current ad is still downloading. When the
     * interval passes, a fresh ad is downloaded if the AdView window has
     * focus. If the interval is 0, then ads are not automatically refreshed.
     * Default is 0.
     *
     * @param interval
     *            The interval in seconds
     */
    public void setRefreshInterval(int interval) {
        // Negative values become 0, which disables refresh. Values from 1 to 29 are kept as given
        // and only logged. For example, 10 still refreshes every 10000 ms.
        if (interval <= 0) {
            interval = 0;
        } else if (interval < MINIMUM_REQUEST_INTERVAL) {
            AdUtil.warn("AdView.setRefreshInterval(" + interval + ") seconds must be >= " + MINIMUM_REQUEST_INTERVAL);
        }
        refreshInterval = interval;
        if (interval == 0) {
            startRefreshTimer(false);
        } else {
            Log.i("WiYun", "Requesting fresh ads every " + refreshInterval + " seconds.");
            startRefreshTimer(true);
        }
    }

    /**
     * Start or stop the ad-refresh timer based on the parameter {@code start} and current
     * refresh interval.
     */
    private void startRefreshTimer(boolean start) {
        synchronized (this) {
            if (start && refreshInterval > 0) {
                // Only one timer exists at a time. Calling start again while one runs keeps the
                // old schedule, so a new interval takes effect only after the timer is stopped and
                // restarted.
                if (refreshTimer == null) {
                    // Create a new timer to request fresh ads
                    refreshTimer = new Timer();
                    refreshTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (Log.isLoggable("WiYun", Log.DEBUG)) {
                                Log.d("WiYun", "Requesting a fresh ad because a request interval passed (" + refreshInterval + " seconds).");
                            }
                            // TimerTask runs on the Timer's own thread. post() moves requestAd()
                            // onto this view's message queue.
                            post(new Runnable() {
                                public void run() {
                                    requestAd();
                                }
                            });
                        }
                    }, refreshInterval * 1000, refreshInterval * 1000);
                }
            } else if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    /**
     * Refresh for the configured interval when the ad is in focus.
     * Note: This is called on the UI thread.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing focus cancels the timer. Regaining focus creates a new one, so the countdown
        // restarts from a full interval.
        startRefreshTimer(hasWindowFocus);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with release() in onDetachedFromWindow.
        NetworkProxyMonitor.init(getContext(), null);
        startRefreshTimer(hasWindowFocus());
    }

    @Override
    protected void onDetachedFromWindow() {
        startRefreshTimer(false);
        NetworkProxyMonitor.release();
        super.onDetachedFromWindow();
    }

    /**
     * Set the ad text color for the AdView.
     *
     * @param color Text color (alpha, rgb).
     * @see Color
     */
    public void setTextColor(int color) {
        textColor = color;
        // The color applies to the shown ad immediately. A value of 0 falls back to the ad's own
        // color only at the next placement.
        if (currentAd != null) {
            currentAd.setTextColor(color);
        }
        invalidate();
    }

    /**
     * Get the ad text color of the AdView.
     *
     * @return Text color in the form 0xAARRGGBB.
     * @see Color
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Set the ad background color for the entire AdView.
     *
     * @param color Background color (alpha, rgb).
     * @see Color
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // The color applies to the shown ad immediately. A value of 0 falls back to the ad's own
        // color only at the next placement.
        if (currentAd != null) {
            currentAd.setBackgroundColor(color);
        }
        invalidate();
    }

    /**
     * Get the ad background color of the AdView.
     *
     * @return Background color in the form 0xAARRGGBB
     * @see Color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Use this method to suppress the default behavior of showing the AdView
     * container with no ads on it if the fetch fails.
     *
     * @param goneIfFail
     *            Whether to use GONE if ad fetch fails.
     */
    public void setGoneIfFail(boolean goneIfFail) {
        this.goneIfFail = goneIfFail;
    }

    /**
     * Tells if ad fetch fail will cause AdView to hide itself.
     */
    public boolean isGoneIfFail() {
        return goneIfFail;
    }

    /**
     * @see View#setVisibility(int)
     */
    @Override
    public void setVisibility(int visibility) {
        int originalVisiblity = super.getVisibility();
        // Setting the same visibility again is a no-op. Children are updated before this view
        // itself.
        if (originalVisiblity != visibility) {
            synchronized (AdView.this) {
                // Only change the visibility if the visibility has changed.
                int children = getChildCount();
                for (int i = 0; i < children; i++) {
                    View subView = getChildAt(i);
                    subView.setVisibility(visibility);
                }
                super.setVisibility(visibility);
            }
        }
    }

    /**
     * Special visibility method that exposes the way ad visibility is handled.
     * If there is no ad showing and setGoneIfFail is true, then View.GONE is
     * returned.
     */
    @Override
    public int getVisibility() {
        // goneIfFail only changes the reported value. The view's real visibility is left as set.
        if (!hasAd()) {
            if (goneIfFail) {
                return GONE;
            }
            return super.getVisibility();
        }
        return super.getVisibility();
    }

    public void setListener(AdListener listener) {
        synchronized (AdView.this) {
            this.listener = listener;
        }
    }

    public boolean hasAd() {
        return currentAd != null;
    }

    public synchronized boolean isRequestingAd() {
        return requestingAd;
    }

    /**
     * Manually perform the fade in animation on an ad.
     */
    private void fadeInAd(AdContainer ad) {
        // Set before the animation starts. The fade applies to the whole AdView, and fill-after
        // keeps it at full opacity.
        currentAd = ad;
        // Do the fade in
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(350);
        fadeIn.startNow();
        fadeIn.setFillAfter(true);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        startAnimation(fadeIn);
    }

    /**
     * Manually perform the rotate out animation on an ad.
     */
    private void rotateOutAd(final AdContainer ad) {
        // The new ad stays hidden during the first half, so only the outgoing ad turns from 0 to
        // -90 degrees. The two 700 ms halves take 1400 ms in total.
        ad.setVisibility(View.GONE);

        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        // The depth scales with width, e.g. a width of 320 gives -128.
        final float zPosition = -0.4f * getWidth();
        Rotate3dAnimation rotation = new Rotate3dAnimation(0.0f, -90.0f, centerX,
                centerY, zPosition, true);
        rotation.setDuration(700);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            } // no-op

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the first half has finished, post the second half of the flip.
                post(new RotateInTask(ad));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            } // no-op
        });
        startAnimation(rotation);
    }

    /**
     * This Runnable creates and starts the second half of the flip animation.
     */
    private final class RotateInTask implements Runnable {
        private AdContainer pendingAd;

        /**
         * Create a new RotateInTask.
         *
         * @param newAd The ad that replaces the current ad once the flip ends.
         */
        public RotateInTask(AdContainer newAd) {
            pendingAd = newAd;
        }

        @Override
        public void run() {
            // currentAd is still the outgoing ad here. It changes only when this half ends.
            currentAd.setVisibility(View.GONE);
            pendingAd.setVisibility(View.VISIBLE);

            final float centerX = AdView.this.getWidth() / 2.0f;
            final float centerY = AdView.this.getHeight() / 2.0f;
            final float zPosition = -0.4f * AdView.this.getWidth();
            Rotate3dAnimation rotation = new Rotate3dAnimation(90.0f, 0.0f, centerX,
                    centerY, zPosition, false);
            rotation.setDuration(700);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            rotation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                } // no-op

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The old container is removed and its bitmaps recycled only after the flip
                    // finishes, so hasAd() stays true throughout the animation.
                    removeView(currentAd);
                    if (currentAd.getAdData() != null) {
                        currentAd.getAdData().recycleBitmaps();
                    }
                    currentAd = pendingAd;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                } // no-op
            });

            // Start the second half of the animation
            startAnimation(rotation);
        }
    }

    protected String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    String getAcceptType() {
        return acceptType;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public int getTestAdType() {
        return testAdType;
    }

    public void setTestAdType(int testAdType) {
        this.testAdType = testAdType;
    }

    String getTargetUrl() {
        return targetUrl;
    }
}
