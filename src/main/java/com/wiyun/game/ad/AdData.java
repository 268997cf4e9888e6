/*
 * Holds one ad's data in package-private fields that are read directly; AdContainer reads the
 * text, layout, content type, target and bitmaps. Two ads are equal when both adId and adGroup
 * match, and the hash uses adId alone, so equal ads share a hash. recycleBitmaps frees both
 * bitmaps and clears the fields.
 */
package com.wiyun.game.ad;

import android.graphics.Bitmap;

class AdData {
    String adId;
    String adGroup;
    String source;
    int layoutType;
    String description;
    String text;
    String caption;
    int priority;
    /**
     * Used for text only when layoutType is 1.
     */
    float textSize = 13f;
    String smsBody;
    int weight;
    String label;
    int rank;
    int flags;
    String token;
    String target;
    String contentType;
    Bitmap image;
    Bitmap icon;
    String extra;
    String iconUrl, bannerUrl, clickTrackingUrl, recordId, resId;
    int width, height;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AdData) {
            // Both objects need non-null adId and adGroup, since equals is called on the other
            // object's values.
            return ((AdData) obj).adId.equals(adId) && ((AdData) obj).adGroup.equals(adGroup);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return adId.hashCode();
    }

    public void recycleBitmaps() {
        if (icon != null && !icon.isRecycled()) {
            icon.recycle();
        }
        // Clearing the fields makes later draws skip the image and icon, so a recycled bitmap is
        // never drawn.
        icon = null;
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }
}
