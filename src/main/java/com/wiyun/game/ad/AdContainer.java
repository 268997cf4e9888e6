/*
 * Draws one ad as a custom view and turns presses on it into a click that opens the ad's target.
 * On each draw it fills the background with a gradient sheen, then draws either the banner image
 * or the wrapped text, then an optional icon on the left and two small markers at the right edge.
 * The text is split into lines once, on the first text draw, and kept in the lines field. When
 * there are three or more lines, drawText cross-fades pairs of them and schedules its own redraws
 * with postInvalidateDelayed. The pressed state ties the parts together: key and touch handlers
 * set it, setPressed redraws only when it changes, drawContent reads it to choose the highlight,
 * and handleClick clears it before openTarget records the click on a background thread and starts
 * an intent chosen by content type.
 */
package com.wiyun.game.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

class AdContainer extends View {
    /**
     * Created once when the class loads and shared by every instance.
     */
    private static final Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    private final AdData adData;
    /**
     * Kept opaque: the setters force the alpha byte to 0xFF, and the default is black.
     */
    private int backgroundColor = 0xFF000000;
    private int textColor = 0xFFFFFFFF;
    private Paint paint;
    /**
     * Filled lazily by drawText and never reset, so the text and the width at the first text draw
     * fix the wrapping for the life of the view.
     */
    private String[] lines;
    /**
     * Index of the first of the one or two lines now shown; it advances in steps of 2 and wraps to
     * 0.
     */
    private int lineIndex;
    /**
     * Time the current pair became steady; a transition begins once more than 5000 ms have passed
     * since then.
     */
    private long lineStartTime;
    /**
     * True while the fade between two pairs is running, which lasts 1000 ms from scrollStartTime.
     */
    private boolean scrolling;
    private long scrollStartTime;
    private AdView.AdListener adListener;

    public AdContainer(Context context, AdData adData, AdView.AdListener listener) {
        super(context);
        this.adData = adData;
        this.adListener = listener;

        // Only a view with ad data takes focus and clicks; with null data onDraw draws nothing of
        // its own.
        if (adData != null) {
            setFocusable(true);
            setClickable(true);
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        // Initial size only; drawText sets the size again before every text draw.
        paint.setTextSize(getTextSize());
    }

    public void setTextColor(int color) {
        // ORing with 0xFF000000 discards any alpha the caller passed, so 0x80336699 and 0x336699
        // both become 0xFF336699.
        textColor = 0xFF000000 | color;
        postInvalidate();
    }

    private float getTextSize() {
        // Only layout type 1 takes its size from the ad data (13 unless changed); null data and
        // every other type use 14.
        if (adData != null && adData.layoutType == 1) {
            return adData.textSize;
        } else {
            return 14f;
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = 0xFF000000 | color;
        postInvalidate();
    }

    protected AdData getAdData() {
        return adData;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is settled first, and the width is taken only when the height is nonzero, so an
        // ad that cannot be shown measures 0x0 and takes no space.
        int measuredHeight = measureHeight(heightMeasureSpec);
        int measuredWidth = 0;
        if (measuredHeight != 0) {
            measuredWidth = getSpecSize(widthMeasureSpec);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
        if (Log.isLoggable("WiYun", Log.DEBUG)) {
            Log.d("WiYun", "AdContainer.onMeasure() determined the ad to be " + measuredWidth +
                    "x" + measuredHeight + " pixels.");
        }

    }

    private int getSpecSize(int measureSpec) {
        // Uses the size whatever the mode, so an UNSPECIFIED width spec can yield 0.
        int specSize = MeasureSpec.getSize(measureSpec);
        return specSize;
    }

    /**
     * Determines the height of the ad to report to Android from the height measure spec.
     * <p/>
     * Ads of layout type 2 must be exactly 50 pixels tall; if they cannot get that height,
     * 0 is reported.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;

            case MeasureSpec.AT_MOST:
                // The default is 50, but the parent's limit wins, e.g. AT_MOST 40 gives 40.
                result = 50;
                result = Math.min(result, specSize);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                result = 50;
                break;
        }
        // For example, EXACTLY 60 or AT_MOST 40 on a layout type 2 ad both end as 0.
        if (result != 50 && adData != null &&
                adData.layoutType == 2) {
            Log.w("WiYun", "Cannot render the ad into " + result + " vertical pixels" +
                    " because it must be " + 50 + " tall.");
            result = 0;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The catch keeps a failure in the drawing code from escaping the framework's draw pass;
        // the error is logged and the frame stays partly drawn.
        try {
            super.onDraw(canvas);
            if (adData != null) {
                drawContent(canvas);
            }
        } catch (Exception e) {
            Log.e("WiYun", "Exception raised during onDraw.", e);
        }
    }

    /**
     * Centers the banner in the view and shrinks it only when it is too big, keeping its aspect
     * ratio; a smaller image is drawn at its natural size.
     */
    private void drawImage(Canvas canvas) {
        Bitmap image = adData.image;
        if (image != null) {
            int bitmapWidth = image.getWidth();
            int bitmapHeight = image.getHeight();
            int w = getWidth();
            int h = getHeight();
            float hRatio = (float) bitmapHeight / h;
            float wRatio = (float) bitmapWidth / w;
            Rect r;

            if (hRatio > 1.0 || wRatio > 1.0) {
                // Dividing both sides by the larger ratio makes the tighter side fit exactly: a
                // 480x40 image in a 320x50 view has ratios 1.5 and 0.8, so it becomes 320x26 with
                // top (50-26)/2 = 12.
                float maxRatio = Math.max(hRatio, wRatio);
                int scaleHeight = (int) (bitmapHeight / maxRatio);
                int scaleWidth = (int) (bitmapWidth / maxRatio);
                int left = (w - scaleWidth) / 2;
                int top = (h - scaleHeight) / 2;
                r = new Rect(left, top, left + scaleWidth, top + scaleHeight);
                drawTile(canvas, r, image);
            } else {
                int left = (w - bitmapWidth) / 2;
                int top = (h - bitmapHeight) / 2;
                r = new Rect(left, top, left + bitmapWidth, top + bitmapHeight);
                drawTile(canvas, r, image);
            }
        }
    }

    /**
     * Lays out the icon and text areas from the view height, then paints in a fixed order:
     * background, image or text, focus border, icon, pressed tint, ad logo at the top right, then
     * the type marker at the bottom right. Each later step paints over the earlier ones.
     */
    private void drawContent(Canvas canvas) {
        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        Bitmap icon = adData.icon;
        Bitmap image = adData.image;
        boolean hasIcon = icon != null;

        Rect iconRect = null;
        Rect textRect;
        int height = rect.height();
        if (hasIcon) {
            int width = icon.getWidth();
            int height1 = icon.getHeight();
            boolean sameSize = width == height1;
            int textLeft;
            int textTop;
            int textWidth;
            int textHeight;
            if (sameSize) {
                int size = width;
                // A square icon keeps its size only within 24..40; anything outside becomes 40. In
                // a 50-tall view a 48x48 icon becomes 40x40 with a 5 px margin, and the text
                // starts 5 px right of the icon.
                if (size > 40 || size < 24) {
                    size = 40;
                }
                // The margin comes from the view height and is used horizontally as well, so the
                // icon sits centered in a square cell as wide as the view is tall.
                textLeft = (height - size) / 2;
                textTop = textLeft;
                textWidth = size;
                textHeight = size;
                iconRect = new Rect(rect.left + textLeft, rect.top + textTop,
                        rect.left + textLeft + textWidth, rect.top + textTop + textHeight);
                textRect = new Rect(iconRect.right + textLeft, rect.top, rect.right - 8,
                        rect.bottom);

            } else {
                boolean w = width > height1;
                int size = w ? width : height1;
                // The longer side is clamped to 40 only when it is outside 24..40, and the shorter
                // side scales with it using integer division: 60x30 becomes 40x20, placed at left
                // 5 and top 15 in a 50-tall view.
                if (size > 40 || size < 24) {
                    size = 40;
                    if (w) {
                        textWidth = size;
                        textHeight = size * height1 / width;
                    } else {
                        textWidth = size * width / height1;
                        textHeight = size;
                    }
                } else {
                    textWidth = width;
                    textHeight = height1;
                }
                textLeft = (height - textWidth) / 2;
                textTop = (height - textHeight) / 2;
                iconRect = new Rect(rect.left + textLeft, rect.top + textTop,
                        rect.left + textLeft + textWidth, rect.top + textTop + textHeight);
                // The same left margin is used again as the gap between the icon and the text, and
                // the text keeps 8 px free on the right.
                textRect = new Rect(iconRect.right + textLeft, rect.top, rect.right - 8,
                        rect.bottom);
            }
        } else {
            // With no icon the text gets 8 px of padding on each side.
            textRect = new Rect(rect.left + 8, rect.top, rect.right - 8, rect.bottom);
        }
        // When pressed, the fill is orange and the text is drawn in black, ignoring textColor; a
        // banner image replaces the text in both states.
        if (isPressed()) {
            fillRect(canvas, rect, 0xFFFFB400);
            if (image != null) {
                drawImage(canvas);
            } else {
                drawText(canvas, textRect, 0xFF000000);
            }
        } else {
            fillRect(canvas, rect, backgroundColor);
            if (image != null) {
                drawImage(canvas);
            } else {
                drawText(canvas, textRect, textColor);
            }
            // The focus border is drawn only in the unpressed state.
            if (hasFocus()) {
                // The top is moved down one pixel only for the border and then restored, because
                // rect is still needed below as the full view bounds.
                rect.top += 1;
                drawBorder(canvas, rect);
                rect.top -= 1;
            }
        }
        if (hasIcon) {
            drawTile(canvas, iconRect, icon);
        }

        // drawColor tints the whole canvas, icon included, not just the image.
        if (image != null && isPressed()) {
            // Lighten the pressed banner image
            canvas.drawColor(0x33FFFFFF);
        }

        Rect adLogoRect;
        // The logo is decoded again on every draw and recycled right after it is drawn, so no
        // bitmap is kept between frames.
        Bitmap adLogo = BitmapFactory.decodeByteArray(AdIcons.adLogo, 0, AdIcons.adLogo.length);
        if (adLogo != null) {
            int logoWidth = adLogo.getWidth();
            // The logo must fit a square of half the view height at the right edge; in a 50-tall
            // view any side over 25 becomes 23. It is centered in that square and moved down 3 px.
            if (logoWidth > height / 2) {
                logoWidth = height / 2 - 2;
            }
            int logoHeight = adLogo.getHeight();
            if (logoHeight > height / 2) {
                logoHeight = height / 2 - 2;
            }
            int logoTop = (height / 2 - logoHeight) / 2;
            int logoLeft = rect.right - logoWidth - (height / 2 - logoWidth) / 2;
            adLogoRect = new Rect(logoLeft, logoTop + 3, logoLeft + logoWidth,
                    logoTop + logoHeight + 3);
            drawTile(canvas, adLogoRect, adLogo);
            adLogo.recycle();
        }

        Bitmap typeIcon = loadTypeIcon();
        if (typeIcon != null) {
            int iconWidth = typeIcon.getWidth();
            if (iconWidth > height / 2) {
                iconWidth = height / 2 - 2;
            }
            // The marker is forced square using its width and placed in the lower half: in a
            // 50-tall view a 20 px marker has top (25-20)/2 + 25 = 27, then 2 more.
            int iconHeight = iconWidth;
            int iconTop = (height / 2 - iconHeight) / 2 + height / 2;
            int iconLeft = rect.right - iconWidth - (height / 2 - iconWidth) / 2;
            Rect typeIconRect = new Rect(iconLeft, iconTop + 2, iconLeft + iconWidth,
                    iconTop + iconHeight + 2);
            drawTile(canvas, typeIconRect, typeIcon);
            typeIcon.recycle();
        }
    }

    /**
     * Chooses a bundled marker by content type; the two video types share one, and an unmatched or
     * null type gives null, so no marker is drawn.
     */
    private Bitmap loadTypeIcon() {
        Bitmap typeIcon = null;
        if ("text/html".equals(adData.contentType)) {
            typeIcon = BitmapFactory.decodeByteArray(AdIcons.htmlIcon, 0, AdIcons.htmlIcon.length);
        } else if ("text/x-phone-number".equals(adData.contentType)) {
            typeIcon = BitmapFactory.decodeByteArray(AdIcons.phoneIcon, 0, AdIcons.phoneIcon.length);
        } else if ("text/x-sms-number".equals(adData.contentType)) {
            typeIcon = BitmapFactory.decodeByteArray(AdIcons.smsIcon, 0, AdIcons.smsIcon.length);
        } else if ("audio/mp3".equals(adData.contentType)) {
            typeIcon = BitmapFactory.decodeByteArray(AdIcons.audioIcon, 0, AdIcons.audioIcon.length);
        } else if ("video/3gpp".equals(adData.contentType) ||
                "video/mp4".equals(adData.contentType)) {
            typeIcon = BitmapFactory.decodeByteArray(AdIcons.videoIcon, 0, AdIcons.videoIcon.length);
        } else if ("application/x-map".equals(adData.contentType)) {
            typeIcon = BitmapFactory.decodeByteArray(AdIcons.mapIcon, 0, AdIcons.mapIcon.length);
        } else if ("application/x-app-store".equals(adData.contentType)) {
            typeIcon = BitmapFactory.decodeByteArray(AdIcons.appStoreIcon, 0,
                    AdIcons.appStoreIcon.length);
        }
        return typeIcon;
    }

    /**
     * Paints a solid fill, then a white gradient from alpha 0x66 to fully transparent, running
     * down the rect's height, so the top looks lit; MIRROR repeats the gradient reflected past its
     * end points.
     */
    private static void fillRect(Canvas canvas, Rect rect, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawRect(rect, paint);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
                rect.height(), 0x66FFFFFF, 0, Shader.TileMode.MIRROR));
        canvas.drawRect(rect, paint);
        paint.setShader(null);
    }

    /**
     * The whole bitmap is scaled into rect, so it stretches when the two aspect ratios differ.
     */
    private static void drawTile(Canvas canvas, Rect rect, Bitmap tile) {
        Paint paint = new Paint();
        Rect src = new Rect(0, 0, tile.getWidth(), tile.getHeight());
        canvas.drawBitmap(tile, src, rect, paint);
    }

    /**
     * Draws the passed in text to the canvas.  The text might wrap onto multiple lines if it is too
     * long to fit the canvas.
     *
     * @param canvas the canvas to draw on
     * @param rect   the rectangle to draw within
     * @param color  the color of the text
     */
    private void drawText(Canvas canvas, Rect rect, int color) {
        String text = adData.text;
        if (text == null) {
            return;
        }
        // Size and color are set again on each call because the pressed and unpressed paths pass
        // different colors, and the fade may have left a lower alpha on the paint.
        paint.setTextSize(getTextSize());
        paint.setColor(color);
        if (lines == null) {
            // Text wraps 25 px short of the text area, which leaves room for the markers drawn on
            // the right.
            lines = splitLines(paint, text, rect.width() - 25);
            lineIndex = 0;
            lineStartTime = System.currentTimeMillis();
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // One line's height; each following line is drawn this far below the previous one.
        float h = fontMetrics.descent - fontMetrics.ascent;
        if (lines.length < 3) {
            // The centering assumes two lines even when there is only one, so a lone line sits in
            // the upper of two slots; this branch schedules no redraw.
            float y = (rect.height() - h - h) / 2 - (int) paint.ascent(); // Vertically spaced
            for (String line : lines) {
                canvas.drawText(line, rect.left, y, paint);
                y += h;
            }
        } else {
            long currentTime = System.currentTimeMillis();
            // The check runs only when the view is redrawn, which the steady branch asks for every
            // 3000 ms, so without other redraws a pair stays up about 6 s before fading.
            if (!scrolling && currentTime > lineStartTime + 5000) {
                lineStartTime = currentTime;
                scrolling = true;
                scrollStartTime = currentTime;
            }
            if (!scrolling) {
                paint.setAlpha(255);

                // With an odd number of lines the last pair holds one line: 5 lines with lineIndex
                // 4 give 1.
                int lineCount = Math.min(2, lines.length - lineIndex);
                float y = (rect.height() - h * lineCount) / 2 - (int) paint.ascent();
                for (int i = 0; i < lineCount; ++i) {
                    canvas.drawText(lines[lineIndex + i], rect.left, y, paint);
                    y += h;
                }
                postInvalidateDelayed(3000);
            } else {
                // Alpha falls in a straight line from 1 to 0 over 1000 ms; 250 ms in it is 0.75,
                // i.e. paint alpha 191.
                float alpha = Math.max(0, 1 - (currentTime - scrollStartTime) / 1000f);
                paint.setAlpha((int) (255 * alpha));
                int lineCount = Math.min(2, lines.length - lineIndex);
                // Multiplying the outgoing lines' y by alpha moves them up toward the top edge as
                // they fade.
                float y = (rect.height() - h * lineCount) / 2 + h * lineCount;
                canvas.drawText(lines[lineIndex], rect.left, y * alpha - h * lineCount -
                        fontMetrics.ascent, paint);
                if (lineCount > 1) {
                    canvas.drawText(lines[lineIndex + 1], rect.left, y * alpha - fontMetrics.descent,
                            paint);
                }
                int nextLineIndex;
                // Pairs advance by 2 and wrap: with 5 lines the order is 0, 2, 4, then back to 0
                // because only one line remains at 4; with 6 lines (4+2)%6 gives 0.
                if (lines.length - lineIndex >= 2) {
                    nextLineIndex = (lineIndex + 2) % lines.length;
                } else {
                    nextLineIndex = 0;
                }
                lineCount = Math.min(2, lines.length - nextLineIndex);
                y = (rect.height() - h * lineCount) / 2;
                // The incoming pair uses the complementary alpha, so it fades in as the old pair
                // fades out, rising from the bottom edge to its centered position.
                paint.setAlpha(255 - paint.getAlpha());
                canvas.drawText(lines[nextLineIndex], rect.left, y + (rect.height() - y) * alpha -
                        fontMetrics.ascent, paint);
                if (lineCount > 1) {
                    canvas.drawText(lines[nextLineIndex + 1], rect.left, y + h + (rect.height() - y) * alpha - fontMetrics.ascent, paint);
                }
                // When the fade ends, the next pair becomes current and the hold timer restarts;
                // until then a redraw every 50 ms gives about 20 frames per transition.
                if (alpha == 0) {
                    scrolling = false;
                    postInvalidateDelayed(3000);
                    lineIndex = nextLineIndex;
                    lineStartTime = currentTime;
                } else {
                    postInvalidateDelayed(50);
                }
            }
        }
    }

    /**
     * Outlines rect as a 2 px orange rounded rectangle with corner radius 3.
     */
    private static void drawBorder(Canvas canvas, Rect rect) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(0xFFEE7F27);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setPathEffect(new CornerPathEffect(3));
        Path path = new Path();
        path.addRoundRect(new RectF(rect), 3, 3, Path.Direction.CW);
        canvas.drawPath(path, p);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Log.isLoggable("WiYun", Log.VERBOSE)) {
            Log.v("WiYun", "onKeyDown: keyCode=" + keyCode);
        }
        // Only Enter and D-pad center show the pressed state; every key still reaches the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            setPressed(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only Enter and D-pad center click, but releasing any key clears the pressed state.
        if (keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            handleClick();
        }
        setPressed(false);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            float x = ev.getX();
            float y = ev.getY();
            int left = 0;
            int top = 0;
            int right = getWidth();
            int bottom = getHeight();

            if (x < left || x > right || y < top || y > bottom) {
                setPressed(false);
            } else {
                setPressed(true);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (isPressed()) {
                handleClick();
            }
            setPressed(false);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The guard skips the invalidate when the state is unchanged, which matters because every
        // touch move calls this.
        if (isPressed() != pressed) {
            super.setPressed(pressed);
            invalidate();
        }
    }

    private void handleClick() {
        // Nothing happens without ad data; otherwise the press is cleared first so the next redraw
        // shows the normal state while the target opens.
        if (adData != null) {
            if (isPressed()) {
                setPressed(false);
            }
            openTarget();
        }
    }

    private void openTarget() {
        // Every intent below gets FLAG_ACTIVITY_NEW_TASK because an activity is started from the
        // application context rather than from an activity.
        final Context context = getContext().getApplicationContext();
        // The click is recorded on its own thread and not waited for, so it is recorded even when
        // no activity can handle the target.
        new Thread() {
            @Override
            public void run() {
                AdLoader.recordClick(context, adData);
            }
        }.start();

        if ("text/html".equals(adData.contentType) ||
                "application/x-app-store".equals(adData.contentType)) {
            // HTML and app-store targets are opened as plain URIs; each branch logs a failed
            // launch, such as having no handler activity, instead of throwing.
            Intent viewerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.target));
            viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(viewerIntent);
            } catch (Exception e) {
                Log.e("WiYun", "Could not open viewer on ad click to " + adData.target, e);
            }
        } else if ("text/x-phone-number".equals(adData.contentType)) {
            // The dialer opens with the number filled in, so the user confirms the call.
            Intent call = new Intent(Intent.ACTION_DIAL);
            
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The target is placed after "tel:" as given, without reformatting.
            call.setData(Uri.parse("tel:" + adData.target));
            try {
                context.startActivity(call);
            } catch (Exception e) {
                Log.e("WiYun", "Could not call phone number " + adData.target, e);
            }
        } else if ("text/x-sms-number".equals(adData.contentType)) {
            Intent sms = new Intent(Intent.ACTION_SENDTO);
            sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sms.setData(Uri.parse("smsto:" + adData.target));
            // The body extra is added only when there is text, so an empty body opens a blank
            // message.
            if (!TextUtils.isEmpty(adData.smsBody)) {
                sms.putExtra("sms_body", adData.smsBody);
            }
            try {
                context.startActivity(sms);
            } catch (Exception e) {
                Log.e("WiYun", "Could not send sms to number " + adData.target, e);
            }
        } else if ("audio/mp3".equals(adData.contentType) ||
                "video/3gpp".equals(adData.contentType) ||
                "video/mp4".equals(adData.contentType)) {
            Intent playerIntent = new Intent(Intent.ACTION_VIEW);
            playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The explicit MIME type lets a media player for that type handle the URI.
            playerIntent.setDataAndType(Uri.parse(adData.target), adData.contentType);
            try {
                context.startActivity(playerIntent);
            } catch (Exception e) {
                Log.e("WiYun", "Could not open browser on ad click to " + adData.target, e);
            }
        } else if ("application/x-map".equals(adData.contentType)) {
            final String addr = "addr://";
            final String loc = "loc://";
            Uri mapUri = null;
            if (adData.target.startsWith(addr)) {
                mapUri = Uri.parse(String.format("geo:0,0?q=%s",
                        adData.target.substring(addr.length())));
            } else if (adData.target.startsWith(loc)) {
                String coordinate, label = null;
                int labelIndex = adData.target.lastIndexOf('@');
                if (labelIndex == -1) {
                    coordinate = adData.target.substring(loc.length());
                } else {
                    coordinate = adData.target.substring(loc.length(), labelIndex);
                    label = adData.target.substring(labelIndex + 1);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("http://maps.google.com/maps?q=").append(coordinate);
                if (!TextUtils.isEmpty(label)) {
                    sb.append('(').append(label).append(')');
                }
                mapUri = Uri.parse(sb.toString());
            } else if (adData.target.startsWith("http://")) {
                mapUri = Uri.parse(adData.target);
            }

            if (mapUri != null) {
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);

                try {
                    // When the maps app package is installed, the intent names its activity
                    // directly; when it is not, the caught exception leaves the intent for the
                    // system to resolve.
                    if (getContext().getPackageManager().getPackageInfo("com.google.android.apps.maps", 0) != null) {
                        mapIntent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Maps is not installed
                }
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(mapIntent);
                } catch (Exception e) {
                    Log.e("WiYun", "Could not open google map on ad click to " +
                            adData.target, e);
                }
            }
        }

        // The listener is notified after every click with ad data, whatever the content type and
        // whether or not a launch succeeded.
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    /**
     * A line ends at '\r' or '\n', or when its measured width goes past width minus the width of
     * "0". '\n' also adds a blank line after the line; '\r' does not.
     */
    private static String[] splitLines(Paint p, String text, float width) {
        String[] lines = null;

        if (text != null) {
            LinkedList<String> l = new LinkedList<String>();
            boolean firstLine = true;
            int start = 0;
            int lineBreak = 0;
            int ls = 0; // index of the last non-space character
            // Subtracting one "0" width ends each line a little short of the limit.
            width -= p.measureText("0");
            char[] textChars = text.toCharArray();
            for (int i = 0; i < textChars.length; ++i) {
                boolean withHypen = textChars[i] == '-' || textChars[i] == '/';
                boolean space = textChars[i] == ' ';
                boolean paragraph = textChars[i] == '\n';
                boolean text1 = textChars[i] == '\r';
                boolean split = paragraph || text1;
                float w = p.measureText(textChars, start, i - start);
                // A hard break cuts at the break character itself; an overflow cuts at the last
                // break point on this line, or else just before the previous character.
                if (split || w > width) {
                    int end;
                    if (split) {
                        end = i;
                    } else {
                        // Break at the last known break point if there is one on this line
                        if (lineBreak > start) {
                            end = lineBreak;
                        } else {
                            end = i - 1;
                        }
                    }
                    String chunk = text.substring(start, end);
                    l.add(trimString(chunk, firstLine));
                    if (split) {
                        start = end + 1; // skip the line break character
                        if (paragraph) {
                            // '\n' adds an empty entry after the line, and firstLine set to true
                            // keeps the next line's leading spaces, e.g. "ab\ncd" becomes "ab",
                            // "", "cd".
                            l.add("");
                        }
                        firstLine = true;
                    } else {
                        // After a soft wrap nothing is skipped, and firstLine set to false lets
                        // trimString remove the spaces the new line starts with.
                        start = end;
                        firstLine = false;
                    }
                }
                if (withHypen) {
                    lineBreak = i + 1; // the line break is _after_ the breaking character
                }
                if (space) {
                    // At a space the break point goes right after the last non-space character, so
                    // runs of spaces move to the next line and are trimmed away there.
                    lineBreak = ls + 1;
                } else {
                    ls = i;
                }
            }
            // The rest of the text is always added, so any non-null text gives at least one entry,
            // which may be empty.
            l.add(trimString(text.substring(start), firstLine));
            lines = new String[l.size()];
            l.toArray(lines);
        }
        return lines;
    }

    /**
     * If this line starts a paragraph, trims the string to remove trailing space. Otherwise trims
     * leading and trailing whitespace.
     */
    private static String trimString(String string, boolean firstLine) {
        if (firstLine) {
            int i = string.length() - 1;
            while (i >= 0 && string.charAt(i) <= 0x20) {
                --i;
            }
            if (i <= 0) {
                return string;
            } else {
                return string.substring(0, i + 1);
            }
        } else {
            return string.trim();
        }
    }
}
