// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
// Only the members the SDK's UserMap uses are here.
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * Whether the map shows route information (the add-on's terms require the answer).
     */
    protected abstract boolean isRouteDisplayed();
}
