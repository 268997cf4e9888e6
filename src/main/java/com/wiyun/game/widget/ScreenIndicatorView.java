/*
 * Draws a centred row of dots, 3 dp in radius with 8 dp gaps, one per screen, with the current one
 * white and the rest gray. The count is kept at least 1 and the current index is clamped into
 * range. A new count changes the width and so needs a new layout, while a new current screen only
 * needs a redraw.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per Workspace screen; the dot of the current screen is drawn brighter.
 * Workspace keeps it up to date through setScreenCount and setCurrentScreen.
 */
public class ScreenIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private int screenCount = 1;
    private int currentScreen;

    public ScreenIndicatorView(Context context) {
        this(context, null);
    }

    public ScreenIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 8 * density;
    }

    public void setScreenCount(int count) {
        screenCount = Math.max(1, count);
        // Shrinking the count pulls the current dot onto the new last one: with 3 screens and
        // current 2, setScreenCount(2) makes it 1.
        currentScreen = Math.min(currentScreen, screenCount - 1);
        requestLayout();
        invalidate();
    }

    public void setCurrentScreen(int screen) {
        currentScreen = Math.max(0, Math.min(screen, screenCount - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for n dots and n - 1 gaps plus padding: at density 1 with 3 screens that is 3 * 6 +
        // 2 * 8 = 34 px, which resolveSize cuts to what the parent allows.
        int width = (int) Math.ceil(screenCount * 2 * radius + (screenCount - 1) * gap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowWidth = screenCount * 2 * radius + (screenCount - 1) * gap;
        // x starts at the centre of the first dot, with the whole row centred in the space inside
        // the padding.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < screenCount; i++) {
            paint.setColor(i == currentScreen ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + gap;
        }
    }
}
