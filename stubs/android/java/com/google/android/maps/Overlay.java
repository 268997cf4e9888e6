// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
// Only the members the SDK's UserMap uses are here (onTap is how MapView routes taps).
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map. The MapView calls draw on each of its overlays and offers taps
 * to them, topmost first.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Returns true when the tap at p was handled, so lower overlays do not see it.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
