// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
// Only the members the SDK's UserMap uses are here (fromPixels is used by MapView for taps).
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and screen pixels of a MapView for its center and zoom.
 */
public interface Projection {

    /**
     * Writes the pixel position of in, relative to the top left of the MapView, into out (a new
     * Point when out is null) and returns it.
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
