// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
// Only the members the SDK's UserMap uses are here (onTap(GeoPoint, MapView) is how a tap reaches
// onTap(index)).
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items that share a default marker. The subclass supplies the items through
 * size() and createItem(i); populate() reads them in. A tap hits the item whose marker bounds,
 * placed at the item's pixel position, contain it.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds of balloon so that its bottom centre is at (0, 0) and returns it.
     */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        synchronized (items) {
            items.clear();
            int n = size();
            for (int i = 0; i < n; i++) {
                items.add(createItem(i));
            }
        }
    }

    public final Item getItem(int position) {
        synchronized (items) {
            return items.get(position);
        }
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point point = new Point();
        Rect bounds = defaultMarker.getBounds();
        int hit = -1;
        synchronized (items) {
            // The last item is drawn on top, so it is tested first.
            for (int i = items.size() - 1; i >= 0; i--) {
                projection.toPixels(items.get(i).getPoint(), point);
                if (bounds.contains(tap.x - point.x, tap.y - point.y)) {
                    hit = i;
                    break;
                }
            }
        }
        if (hit < 0) {
            return false;
        }
        onTap(hit);
        mapView.invalidate();
        return true;
    }
}
