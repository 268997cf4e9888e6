package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

/**
 * Crops the image file named by the "image-path" extra to the centre area of the asked aspect
 * ratio (aspectX:aspectY), scales it to outputX x outputY and returns it as the "data" extra.
 */
public class CropImage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent in = getIntent();
        Bitmap src = BitmapFactory.decodeFile(in.getStringExtra("image-path"));
        if (src == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int aspectX = in.getIntExtra("aspectX", 1);
        int aspectY = in.getIntExtra("aspectY", 1);
        int w = src.getWidth();
        int h = src.getHeight();
        if (w * aspectY > h * aspectX) {
            w = h * aspectX / aspectY;
        } else {
            h = w * aspectY / aspectX;
        }
        Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        Bitmap out = Bitmap.createScaledBitmap(cropped, in.getIntExtra("outputX", w), in.getIntExtra("outputY", h), true);

        Intent result = new Intent();
        if (in.getBooleanExtra("return-data", false)) {
            result.putExtra("data", out);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
