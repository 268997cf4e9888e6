/*
 * Draws the frame's children through a clip shaped as a rounded rectangle with 8 dp corners that
 * covers the whole view, or with no clip when rounding is off. setRounded redraws only when the
 * value actually changes.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that, while rounded, draws its children clipped to a rectangle with rounded
 * corners. It starts rounded.
 */
public class RoundRectFrameLayout extends FrameLayout {
    private boolean rounded = true;
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final float radius;

    public RoundRectFrameLayout(Context context) {
        this(context, null);
    }

    public RoundRectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 8 dp corners
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    public boolean isRounded() {
        return rounded;
    }

    public void setRounded(boolean rounded) {
        if (this.rounded != rounded) {
            this.rounded = rounded;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!rounded) {
            super.dispatchDraw(canvas);
            return;
        }
        // The path is rebuilt on every draw so the clip follows the current size; the path and
        // rect are reused fields, so drawing allocates nothing.
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Restoring to the saved count removes the clip after the children are drawn, so anything
        // drawn on the canvas afterwards is not clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
