// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
// Only the members the SDK's UserMap uses are here (setCenter is what animateTo does).
package com.google.android.maps;

/**
 * Moves and zooms its MapView. It may be called from any thread: the map is redrawn through
 * postInvalidate.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
        mapView.postInvalidate();
    }

    /**
     * Sets the zoom level, kept between 1 and the map's maximum, and returns the level set.
     */
    public int setZoom(int zoomLevel) {
        int z = mapView.setZoomLevel(zoomLevel);
        mapView.postInvalidate();
        return z;
    }

    /**
     * Centres the map on point. The stand-in has no tiles to animate over, so it moves at once.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
