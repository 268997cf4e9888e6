/*
 * Lets the user take a new avatar from the images button or from the camera, previews it, and
 * uploads it. The camera path captures to a file on external storage with request code 2 and then
 * starts a crop with request code 1; the images button starts a crop with request code 1 directly.
 * onActivityResult keeps the chosen bitmap in portrait. onClick compresses it with Codec.compress
 * and sends it through WiYunHttp.updateMyPortrait, and onGameEvent closes the screen when result
 * code 23 arrives. The activity owns the bitmap and recycles it in onDestroy.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.BlobResult;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;

import java.io.File;
import java.io.IOException;

/**
 * 更换头像
 */
public class ChangeMyPortrait extends Activity implements View.OnClickListener, EventListener {
    private ViewGroup mainPanel;
    private View progressPanel;
    private TextView hintText;
    private ImageView portraitView;
    /**
     * The selected image awaiting upload; it is null until a request-code-1 result supplies one,
     * and the upload button refuses to proceed while it is null.
     */
    private Bitmap portrait;
    /**
     * The capture file given to the camera and then to the crop step; it is cleared once that
     * crop's result has been handled.
     */
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the capture URI so that a recreated activity can still crop and delete the
        // camera file.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (WiGame.fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(LocalizedStrings.getLayoutId("wy_activity_change_my_portrait"));

        registerListener();

        initViews();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeListener(this);

        // Releases the bitmap's pixel memory and drops the reference.
        if (portrait != null) {
            portrait.recycle();
            portrait = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here and read back in onCreate, because this activity may be destroyed and
        // recreated while the camera activity runs.
        outState.putParcelable("cameraUri", cameraUri);
    }

    private void registerListener() {
        EventBus.getInstance().addListener(this);
    }

    private void initViews() {
        hintText = (TextView) findViewById(LocalizedStrings.getViewId("wy_tv_hint"));
        portraitView = (ImageView) findViewById(LocalizedStrings.getViewId("wy_iv_portrait"));

        progressPanel = findViewById(LocalizedStrings.getViewId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(LocalizedStrings.getViewId("wy_ll_main_panel"));

        Button btn = (Button) findViewById(LocalizedStrings.getViewId("wy_b_cancel"));
        btn.setOnClickListener(this);

        btn = (Button) findViewById(LocalizedStrings.getViewId("wy_b_upload"));
        btn.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(LocalizedStrings.getViewId("wy_ib_camera"));
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(LocalizedStrings.getViewId("wy_ib_images"));
        imageButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: /* 选取或裁剪后的图片 */
                if (resultCode == RESULT_OK) {
                    // The bitmap is taken from the "data" extra first; a "filePath" extra is
                    // decoded only when that extra is absent.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        portrait = extras.getParcelable("data");

                        if (portrait == null) {
                            final String filepath = extras.getString("filePath");
                            // Paths that resolve inside the app's own data directory are neither
                            // decoded nor deleted. Any other file is deleted afterwards in
                            // finally, even when decoding runs out of memory and leaves portrait
                            // null.
                            if (!TextUtils.isEmpty(filepath) && !isInAppDataDir(new File(filepath))) {
                                try {
                                    portrait = BitmapFactory.decodeFile(filepath);
                                } catch (OutOfMemoryError e) {
                                } finally {
                                    final File file = new File(filepath);
                                    if (file != null) {
                                        file.delete();
                                    }
                                }
                            }
                        }

                        // Only a non-null bitmap replaces the hint with the preview; otherwise the
                        // screen stays as it was.
                        if (portrait != null) {
                            hintText.setVisibility(View.INVISIBLE);

                            portraitView.setVisibility(View.VISIBLE);
                            portraitView.setImageBitmap(portrait);
                            portraitView.requestLayout();
                        }
                    }
                }
                // The temporary camera file is deleted whatever the result code, so a cancelled
                // crop also cleans it up; the images path leaves cameraUri null and skips this.
                if (cameraUri != null) {
                    File camera = new File(cameraUri.getPath());
                    if (camera.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        camera.delete();
                    }
                    cameraUri = null;
                }
                break;
            case 2: /* 拍照头像 */
                if (resultCode == RESULT_OK) { // crop
                    // Passes the capture URI to a 256x256, 1:1 crop intent whose result comes back
                    // through request code 1.
                    final Intent intent = Codec.createCropIntent(256, 256, 1, 1, cameraUri);
                    startActivityForResult(intent, 1);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Compares canonical paths, so links and ".." segments are resolved before the prefix test,
     * and the appended separator keeps a sibling directory whose name merely starts with the data
     * directory's name from matching. If canonicalization throws, the file is treated as inside
     * and left alone.
     */
    private boolean isInAppDataDir(File file) {
        try {
            final String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return true;
        }
    }

    public void onClick(View view) {
        final int id = view.getId();
        if (id == LocalizedStrings.getViewId("wy_b_upload")) {
            if (portrait == null) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_please_select_portrait"), Toast.LENGTH_SHORT).show();
            } else {
                // If compression returns null, nothing visible happens and the form stays enabled.
                final byte[] image = Codec.compress(portrait);
                if (image != null) {
                    progressPanel.setVisibility(View.VISIBLE);
                    Codec.disableViews(mainPanel);

                    WiYunHttp.updateMyPortrait(image);
                }
            }
        } else if (id == LocalizedStrings.getViewId("wy_b_cancel")) {
            finish();
        } else if (id == LocalizedStrings.getViewId("wy_ib_camera")) {
            try {
                // Each capture gets a new timestamp-named JPEG in the external storage root; the
                // URI is kept so request code 2 can crop it and request code 1 can delete it.
                cameraUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "pic_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                startActivityForResult(Codec.createCaptureIntent(cameraUri), 2);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_no_camera"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == LocalizedStrings.getViewId("wy_ib_images")) {
            try {
                // Starts the crop intent without a source URI; an ActivityNotFoundException is
                // reported with the no-gallery toast.
                startActivityForResult(Codec.createCropIntent(256, 256, 1, 1, null), 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_no_image_gallery"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onGameEvent(final BlobResult result) {
        switch (result.code) {
            case 23: /* UPDATE_MY_PORTRAIT */
                // Both outcomes show a toast and finish inside runOnUiThread. Only success sets
                // RESULT_OK, so a failure reaches the caller as RESULT_CANCELED.
                if (!result.success) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChangeMyPortrait.this, (String) result.message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChangeMyPortrait.this, LocalizedStrings.getStringId("wy_toast_portrait_renewed"),
                                    Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
                break;
        }
    }
}
