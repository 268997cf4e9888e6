// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
// Only the members the SDK's UserMap uses are here. It draws no tiles and uses no network: it
// holds the overlays, projects points for its center and zoom, draws the overlays and routes taps
// to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map view in Web Mercator pixels (256 px wide world at zoom 0, doubled per level). It is
 * inflated from a layout with android:apiKey, which the stand-in does not need.
 */
public class MapView extends ViewGroup {
    private static final int MAX_ZOOM_LEVEL = 21;
    private static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private final MapController controller = new MapController(this);
    private volatile GeoPoint center = new GeoPoint(0, 0);
    private volatile int zoomLevel = 1;
    // Kept as set; the stand-in shows no zoom controls.
    private boolean builtInZoomControls;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    /**
     * Always 21 in this stub; the add-on's MapView gives the maximum zoom for the map at its
     * current center.
     */
    public int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * The projection for the current center, zoom and size.
     */
    public Projection getProjection() {
        return new MercatorProjection(center, zoomLevel, getWidth(), getHeight());
    }

    void setCenter(GeoPoint point) {
        center = point;
    }

    int setZoomLevel(int level) {
        zoomLevel = Math.max(1, Math.min(MAX_ZOOM_LEVEL, level));
        return zoomLevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : snapshot()) {
            // Each overlay is drawn once here, with shadow false; the add-on draws each overlay
            // twice, the shadow pass with true first.
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            tapping = true;
            break;
        // A drag here only cancels the tap; the add-on's MapView pans the map when dragged, while
        // this stub never moves the center on touch.
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                tapping = false;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (tapping) {
                tapping = false;
                GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
                List<Overlay> list = snapshot();
                // The last overlay is drawn on top, so it is offered the tap first.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).onTap(p, this)) {
                        break;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            tapping = false;
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every visible child is stretched over the whole view; the add-on's MapView places
        // children by their MapView.LayoutParams, such as at a GeoPoint.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(0, 0, r - l, b - t);
            }
        }
    }

    private List<Overlay> snapshot() {
        synchronized (overlays) {
            return new ArrayList<Overlay>(overlays);
        }
    }

    private static final class MercatorProjection implements Projection {
        private final int zoom;
        private final double centerX;
        private final double centerY;
        private final int width;
        private final int height;

        MercatorProjection(GeoPoint center, int zoom, int width, int height) {
            this.zoom = zoom;
            this.width = width;
            this.height = height;
            centerX = worldX(center.getLongitudeE6());
            centerY = worldY(center.getLatitudeE6());
        }

        private double worldSize() {
            return TILE_SIZE * Math.pow(2, zoom);
        }

        private double worldX(int longitudeE6) {
            return (longitudeE6 / 1E6 + 180.0) / 360.0 * worldSize();
        }

        private double worldY(int latitudeE6) {
            double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
            double sin = Math.sin(Math.toRadians(lat));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
        }

        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(worldX(in.getLongitudeE6()) - centerX + width / 2.0);
            out.y = (int) Math.round(worldY(in.getLatitudeE6()) - centerY + height / 2.0);
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize();
            double wx = centerX + x - width / 2.0;
            double wy = centerY + y - height / 2.0;
            double lon = wx / size * 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }
    }
}
