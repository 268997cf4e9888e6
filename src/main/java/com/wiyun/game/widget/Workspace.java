/*
 * Places its screens side by side, each the size of the view, and shows one of them by scrolling
 * its own content horizontally. Touch events pass through dispatchTouchEvent, which feeds the
 * velocity tracker, then through onInterceptTouchEvent and onTouchEvent, which start a drag once
 * movement passes the touch slop and then follow the finger. On release, snapToScreen starts the
 * Scroller, computeScroll moves the view each frame, and when the animation ends pendingChange
 * makes it update the indicator and call onScreenChanged. currentScreen changes as soon as a snap
 * starts, before the scroll ends.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A row of full-size CellLayout screens, one shown at a time. A horizontal swipe moves to the
 * neighbouring screen: a fling goes one screen in its direction, a slow drag snaps to the screen
 * that shows the most. The workspace always holds at least one screen.
 */
public class Workspace extends ViewGroup {
    public interface ScreenListener {
        /** A drag has started. */
        void onScrollStart();

        /** The workspace has settled on currentScreen (also after a drag that ends where it began). */
        void onScreenChanged(int currentScreen);

        /** A screen was added; count is the new number of screens. */
        void onScreenCountChanged(int count);
    }

    private static final int SNAP_DURATION = 300;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int maxFlingVelocity;
    /**
     * Velocity in pixels per second, 400 dp/s, that a release must exceed to count as a fling.
     */
    private final int snapVelocity;

    private int currentScreen;
    /**
     * Set when a snap starts and cleared once computeScroll sees the scroller finished, so each
     * snap is reported once, after the screens stop.
     */
    private boolean pendingChange;
    private boolean dragging;
    private float lastMotionX;

    private ScreenIndicatorView indicator;
    private ScreenListener listener;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        snapVelocity = (int) (400 * context.getResources().getDisplayMetrics().density);
        // The listener and indicator are still null here, so adding the first screen calls nothing
        // back.
        addScreen();
    }

    public void addScreen() {
        addView(new CellLayout(getContext()));
        if (indicator != null) {
            indicator.setScreenCount(getChildCount());
        }
        if (listener != null) {
            listener.onScreenCountChanged(getChildCount());
        }
    }

    public CellLayout getScreen(int index) {
        return (CellLayout) getChildAt(index);
    }

    public int getScreenCount() {
        return getChildCount();
    }

    public void setCurrentScreen(int screen) {
        scroller.abortAnimation();
        pendingChange = false;
        // Jumps without animation, clamping the index: 5 with 3 screens gives 2. Before the first
        // layout getWidth() is 0, and onLayout scrolls to the screen later.
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(currentScreen * getWidth(), 0);
        notifyScreenChanged();
    }

    public void setScreenIndicator(ScreenIndicatorView indicator) {
        this.indicator = indicator;
        if (indicator != null) {
            indicator.setScreenCount(getChildCount());
            indicator.setCurrentScreen(currentScreen);
        }
    }

    public void setScreenListener(ScreenListener listener) {
        this.listener = listener;
    }

    /**
     * Stops any scrolling and drops the listener and indicator, so nothing is called back after
     * the owner is gone.
     */
    public void release() {
        scroller.abortAnimation();
        pendingChange = false;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        listener = null;
        indicator = null;
    }

    private void notifyScreenChanged() {
        if (indicator != null) {
            indicator.setCurrentScreen(currentScreen);
        }
        if (listener != null) {
            listener.onScreenChanged(currentScreen);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // Screen i sits at x = i * width, so showing it means scrollX = i * width.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
        // a screen chosen before the first layout (or a new width) takes effect here
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; each step moves to the scroller's position and asks for another
        // frame until the scroller has finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (pendingChange && !dragging) {
            pendingChange = false;
            notifyScreenChanged();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker is created lazily and cleared on each DOWN, and it sees every event,
        // including those a child handles, so the velocity is correct when this view takes over
        // mid-gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                // a touch during a snap catches the screens where they are
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    startDrag(ev.getX());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Movement past the slop takes the gesture away from the child: returning true
                // sends the rest of it to onTouchEvent.
                if (!dragging && Math.abs(ev.getX() - lastMotionX) > touchSlop) {
                    startDrag(ev.getX());
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = x;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - lastMotionX) > touchSlop) {
                    startDrag(x);
                }
                if (dragging) {
                    int maxScroll = (getChildCount() - 1) * getWidth();
                    // A finger moving left (x falling) scrolls right; the target is clamped
                    // between the first and the last screen, so a drag never goes past either end.
                    int target = getScrollX() + (int) (lastMotionX - x);
                    scrollTo(Math.max(0, Math.min(target, maxScroll)), 0);
                    lastMotionX = x;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Pixels per second, capped at the system maximum; a positive value means the
                    // finger moved right, towards the previous screen.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    int width = Math.max(1, getWidth());
                    // Rounds scrollX to the nearest screen: with width 480 and scrollX 700, (700 +
                    // 240) / 480 = 1.
                    int nearest = (getScrollX() + width / 2) / width;
                    if (velocity > snapVelocity && currentScreen > 0) {
                        // A fling to the right goes at least one screen back and a fling to the
                        // left at least one forward, otherwise the nearest screen wins; the guards
                        // stop a fling past the first or last screen.
                        snapToScreen(Math.min(nearest, currentScreen - 1));
                    } else if (velocity < -snapVelocity && currentScreen < getChildCount() - 1) {
                        snapToScreen(Math.max(nearest, currentScreen + 1));
                    } else {
                        snapToScreen(nearest);
                    }
                    dragging = false;
                }
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        dragging = true;
        lastMotionX = x;
        if (getParent() != null) {
            // Keeps a scrolling parent from taking over the gesture once the drag has begun.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (listener != null) {
            listener.onScrollStart();
        }
    }

    private void snapToScreen(int screen) {
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        pendingChange = true;
        // Animates only the distance left from wherever the drag stopped, over SNAP_DURATION
        // milliseconds.
        int dx = currentScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        invalidate();
    }
}
