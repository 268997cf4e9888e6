/*
 * Offers three ways to change the user's portrait: take a camera shot, pick and crop a gallery
 * image, or go back to the default icon. Both pickers return a bitmap in the result's "data"
 * extra. onActivityResult compresses it to PNG and uploads it with ApiClient.updateMyPortrait,
 * while the default row calls deleteMyPortrait directly. EventDispatcher delivers the type 19 and
 * 20 replies to onEvent. Each reply hides the loading view and shows a toast, and a success also
 * requests the user's info again. Positions 0 to 2 map to the actions through getItemAction for
 * both drawing and clicks.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.Response;
import com.wiyun.game.net.EventListener2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * getActivity returns this instance, which is passed as the host to
 * WiGame.session.startActivityForResult2.
 */
public class ChangeMyPortrait extends ListActivity implements ActivityHost, EventListener2 {
    /**
     * The two request codes tell onActivityResult which picker returned. Both are handled the same
     * way.
     */
    private static final int REQUEST_CODE_GET_PHOTO = 1;
    private static final int REQUEST_CODE_GET_CAMERA_PHOTO = 2;

    private FrameLayout contentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_change_my_portrait);

        registerListener();
        initViews();
    }

    @Override
    protected void onDestroy() {
        setListAdapter(null);

        Utils.hideLoading(contentFrame);

        EventDispatcher.getInstance().removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Falls through: a gallery result is handled exactly like a camera result.
            case REQUEST_CODE_GET_PHOTO:

            case REQUEST_CODE_GET_CAMERA_PHOTO: {
                // Cancelled or failed picks upload nothing and show no message.
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The key "data" is where return-data (gallery) or a capture with no
                        // output target (camera) puts the bitmap.
                        Bitmap photo = (Bitmap) extras.getParcelable("data");
                        byte[] buf = compressToPng(photo);
                        // buf is null when no bitmap came back or compression failed. In that case
                        // the loading view is never shown.
                        if (buf != null) {
                            Utils.showLoading(contentFrame);
                            ApiClient.updateMyPortrait(buf);
                        }
                    }
                }
            }
            break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Activity getActivity() {
        return this;
    }

    private void registerListener() {
        EventDispatcher.getInstance().addListener(this);
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);

        setListAdapter(new PortraitMenuAdapter());
    }

    /**
     * Asks a gallery picker for an image cropped to a 1:1 aspect at width by height pixels (128 by
     * 128 from the caller). return-data requests the bitmap in the result extras.
     */
    private Intent createCropIntent(int width, int height) {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT, null);
        it.setType("image/*");

        it.putExtra("crop", "true");
        it.putExtra("aspectX", 1);
        it.putExtra("aspectY", 1);
        it.putExtra("outputX", width);
        it.putExtra("outputY", height);
        it.putExtra("noFaceDetection", true); // no face detection
        it.putExtra("return-data", true);

        return it;
    }

    /**
     * A capture intent with no output target, so the camera app returns its small preview bitmap
     * in the "data" extra.
     */
    private Intent createCameraIntent(int width, int height) {
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        return it;
    }

    /**
     * Encodes a bitmap as PNG bytes and returns null for a null bitmap or an IOException. The
     * buffer starts at 4 bytes per pixel, so a 128 by 128 image reserves 65536 bytes. PNG is
     * lossless, so the quality value 100 does not change the output.
     */
    public byte[] compressToPng(Bitmap bitmap) {
        if (bitmap != null) {
            final int predictSize = bitmap.getWidth() * bitmap.getHeight() * 4;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(predictSize);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                baos.flush();
                baos.close();
                return baos.toByteArray();

            } catch (IOException e) {
                Log.w("WiYun", "unable to compress bitmap to png data");
                return null;
            }
        }
        return null;
    }

    private static final int TAG_PICK_FROM_CAMERA = 0x01;
    private static final int TAG_PICK_FROM_GALLERY = 0x02;
    private static final int TAG_USE_DEFAULT_PORTRAIT = 0x03;

    /**
     * Row 0 is the camera, row 1 the gallery and row 2 the default icon. Any other position gives
     * -1, which clicks ignore and getView rejects.
     */
    private int getItemAction(int position) {
        switch (position) {
            case 0:
                return TAG_PICK_FROM_CAMERA;

            case 1:
                return TAG_PICK_FROM_GALLERY;

            case 2:
                return TAG_USE_DEFAULT_PORTRAIT;
        }
        return -1;
    }

    /**
     * Labels for indexes 0 to 2, in the same order as getItemAction. Any other index gives null.
     */
    private Object getItemLabel(int action) {
        switch (action) {
            case 0:
                return getString(R.string.wy_item_take_from_camera);

            case 1:
                return getString(R.string.wy_item_choose_a_picture);

            case 2:
                return getString(R.string.wy_item_use_default_icon);
        }
        return null;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int tag = getItemAction(position);
        switch (tag) {
            case TAG_PICK_FROM_CAMERA: {
                // The size arguments match the 128 by 128 crop used for the gallery.
                Intent cameraIntent = createCameraIntent(128, 128);
                WiGame.session.startActivityForResult2(this, cameraIntent, REQUEST_CODE_GET_CAMERA_PHOTO);
            }
            break;

            case TAG_PICK_FROM_GALLERY: {
                Intent cropIntent = createCropIntent(128, 128);
                WiGame.session.startActivityForResult2(this, cropIntent, REQUEST_CODE_GET_PHOTO);
            }
            break;

            case TAG_USE_DEFAULT_PORTRAIT: {
                // Going back to the default icon needs no picker, so the delete request is sent at
                // once.
                Utils.showLoading(contentFrame);
                ApiClient.deleteMyPortrait();
            }
            break;

            default:
        }
    }

    public void onEvent(final Response r) {
        switch (r.type) {
            // portrait uploaded
            case 19: {
                if (r.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(ChangeMyPortrait.this, (String) r.data, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else {
                    // After a successful upload, the current user's info is requested again before
                    // the toast is shown.
                    ApiClient.getUserInfo(WiGame.getCurrentUserId());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(ChangeMyPortrait.this, R.string.wy_toast_portrait_is_updated,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            break;

            // portrait deleted
            case 20: {
                if (r.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(ChangeMyPortrait.this, (String) r.data, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else {
                    // Same follow-up as an upload: the user's info is requested again after the
                    // portrait is removed.
                    ApiClient.getUserInfo(WiGame.getCurrentUserId());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.hideLoading(contentFrame);
                            Toast.makeText(ChangeMyPortrait.this, R.string.wy_toast_use_default_portrait,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            break;

            default:
        }
    }

    /**
     * A fixed three-row menu with no backing data, drawn from getItemAction and getItemLabel.
     */
    private final class PortraitMenuAdapter extends BaseAdapter {

        public int getCount() {
            return 3;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final int tag = getItemAction(position);
            switch (tag) {
                case TAG_PICK_FROM_CAMERA:

                case TAG_PICK_FROM_GALLERY:

                case TAG_USE_DEFAULT_PORTRAIT:
                    return bindMenuItem(convertView, parent, tag, (String) getItemLabel(position));

                default:
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        public View bindMenuItem(View convertView, ViewGroup parent, int action, String label) {

            // Every row uses the same layout, so any recycled view is reused without checks.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ChangeMyPortrait.this);
                convertView = inflater.inflate(R.layout.wy_list_item_menu_style1, null);
            }

            // The cast requires the layout's root view to be a TextView.
            TextView tv = (TextView) convertView;
            tv.setText(label);
            // Sets each row's left icon. The camera and gallery rows, which open another screen,
            // also get a disclosure arrow on the right.
            switch (action) {
                case TAG_PICK_FROM_CAMERA:
                    tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                            R.drawable.wy_icon_take_from_camera), null, getResources().getDrawable(
                            R.drawable.wy_icon_disclosure_indicator), null);
                    break;

                case TAG_PICK_FROM_GALLERY:
                    tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                            R.drawable.wy_icon_choose_a_picture), null, getResources().getDrawable(
                            R.drawable.wy_icon_disclosure_indicator), null);
                    break;

                case TAG_USE_DEFAULT_PORTRAIT:
                    tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                            R.drawable.wy_icon_use_default_avatar), null, null, null);
                    break;
            }
            return convertView;
        }
    }
}
