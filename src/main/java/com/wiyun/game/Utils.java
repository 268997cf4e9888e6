/*
 * Provides static helpers for the SDK: lenient number parsing, hex and UTF-8 conversion, URL
 * percent-encoding, file reads and writes, bitmap scaling, cached image loading by prefixed id,
 * toast and loading-spinner views, JSON building, distance and version arithmetic, and string/byte
 * encryption. Most methods stand alone. Shared state lives in the static spinner map and callback
 * list used by showLoading/hideLoading, and in the canvas, paint and rectangles that scaleBitmap
 * reuses. Image loading builds an id from a prefix and value, checks a caller-owned cache, then
 * falls back to WiGame.loadImage with a default drawable picked by the id prefix. Toasts are added
 * to an Activity and later handed to WiGame's handler as messages; encryption chains UTF-8,
 * TeaCipher with a key derived from the package name, and Base64.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wiyun.game.digest.Md5;
import com.wiyun.game.util.Base64;
import com.wiyun.game.util.TeaCipher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds only static members; nothing here needs an instance.
 */
public class Utils {
    /**
     * Listener told when a spinner is added by showLoading or removed by hideLoading; it is not
     * told which frame changed.
     */
    public interface LoadingCallback {
        void onLoadingShown();

        void onLoadingHidden();
    }

    /**
     * Registers into the shared list; adding the same callback twice makes it fire twice per
     * event.
     */
    public static void addLoadingCallback(LoadingCallback c) {
        dismissCallbacks.add(c);
    }

    /**
     * Removes one occurrence only, so a callback added twice needs two removals.
     */
    public static void removeLoadingCallback(LoadingCallback c) {
        dismissCallbacks.remove(c);
    }

    /**
     * Check if a CharSequence is in email format.
     */
    public static boolean isEmail(CharSequence s) {
        return EMAIL_PATTERN.matcher(s).matches();
    }

    /**
     * Parse a string as an integer in the given radix, or return defValue if it can't be parsed.
     */
    public static int parseIntOr(int radix, String s, int defValue) {
        if (s == null) {
            return defValue;
        }

        try {
            // Parses as long and then casts, so values beyond int range wrap rather than fail:
            // "ffffffff" in radix 16 gives 4294967295L, which becomes -1.
            return (int) Long.parseLong(s.trim(), radix);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Unlike the ranged overload, a null array throws here because bs.length is read before the
     * null check.
     */
    public static String toHex(byte[] bs) {
        return toHex(bs, 0, bs.length);
    }

    public static String toHex(byte[] bs, int offset, int len) {
        if (bs == null) {
            return "null";
        }
        // A range running past the array is cut at its end, so toHex(bs, 2, 100) on a 4-byte array
        // emits only bytes 2 and 3.
        int end = offset + len;
        if (end > bs.length) {
            end = bs.length;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < end; i++) {
            // Masks each nibble so negative bytes index correctly: byte 0xA5 (-91) gives index 10
            // then 5, producing "a5".
            sb.append(HEX_CHARS[(bs[i] & 0xF0) >>> 4]).append(HEX_CHARS[bs[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Unparseable or null input yields 0, so callers cannot tell "0" from bad input.
     */
    public static int parseIntRadix(int radix, String s) {
        return parseIntOr(radix, s, 0);
    }

    /**
     * Returns 0 for null or unparseable text; surrounding whitespace is trimmed first.
     */
    public static float parseFloat(String s) {
        if (s == null) {
            return 0;
        }

        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same lenient rule as parseFloat: null or bad text gives 0, with no wrapping because the
     * result is already long.
     */
    public static long parseLong(String s) {
        if (s == null) {
            return 0;
        }

        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseInt(String s) {
        return parseIntRadix(10, s);
    }

    /**
     * Null becomes an empty array rather than null, so callers can always read length.
     */
    public static byte[] toUtf8Bytes(String s) {
        if (s == null) {
            return new byte[0];
        }

        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream so = new DataOutputStream(bo);
                // writeUTF emits a 2-byte length prefix followed by modified UTF-8; the copy below
                // drops that prefix. Strings whose encoding exceeds 65535 bytes make writeUTF
                // throw, which returns an empty array.
                so.writeUTF(s);
                byte[] jdata = bo.toByteArray();
                bo.close();
                so.close();
                byte[] buff = new byte[jdata.length - 2];
                System.arraycopy(jdata, 2, buff, 0, buff.length);
                return buff;
            } catch (IOException e1) {
                return new byte[0];
            }
        }
    }

    /**
     * Null gives "" so callers need no null checks on the result.
     */
    public static String toUtf8String(byte[] s) {
        if (s == null) {
            return "";
        }

        return toUtf8String(s, 0, s.length);
    }

    /**
     * The offset and length are passed straight to the String constructor, so an out-of-range pair
     * throws instead of returning "".
     */
    public static String toUtf8String(byte[] s, int offset, int length) {
        if (s == null) {
            return "";
        }

        try {
            return new String(s, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be removed, leaving that child,
     * its later siblings and the parent in place and returning false.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            return false;
        }

        if (file.isDirectory()) {
            // listFiles returns null on an I/O error; the directory delete is still attempted then
            // and fails if anything remains.
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!deleteRecursively(f)) {
                        return false;
                    }
                }
            }

            return file.delete();
        } else
            return file.delete();
    }

    /**
     * The same crop extras are attached to both kinds of intent; only the target differs.
     */
    public static Intent cropImageIntent(int outputX, int outputY, int aspectX, int aspectY, Uri imagePath) {
        Intent intent;

        // With a known image, the SDK's own CropImage activity receives the file path. Without
        // one, a GET_CONTENT picker lets the user choose an image first.
        if (imagePath != null) {
            intent = new Intent(WiGame.getContext(), CropImage.class);
            intent.putExtra("image-path", imagePath.getPath());
        }
        else {
            intent = new Intent("android.intent.action.GET_CONTENT");
        }
        intent.setType("image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);

        return intent;
    }

    public static Intent captureImageIntent(Uri imagePath) {
        // EXTRA_OUTPUT tells the camera app where to write the full-size picture at imagePath.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
        intent.putExtra("return-data", true);

        return intent;
    }

    /**
     * Convert a {@link Bitmap} to byte array.
     *
     * @return JPEG data of the bitmap; null if the {@code bitmap} is null
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap != null) {
            // Pre-sizes the stream to the raw pixel byte count (width*height*4); JPEG output is
            // normally far smaller, so the buffer rarely grows.
            final int N = bitmap.getWidth() * bitmap.getHeight() * 4;
            ByteArrayOutputStream data = new ByteArrayOutputStream(N);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, data);
                data.flush();
                data.close();
                return data.toByteArray();
            } catch (IOException e) {
                Log.w("GameSdk", "unable to compress bitmap to png data");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Scale a {@link Bitmap} to fit in a region (maxWidth, maxHeight).
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        final int w = src.getWidth();
        final int h = src.getHeight();

        // A non-positive bound, or a source already inside both bounds, returns the original
        // object rather than a copy, so callers must not recycle the result when they still need
        // src.
        if (maxWidth <= 0 || maxHeight <= 0
                || (maxWidth >= w && maxHeight >= h)) {
            return src;
        }

        // Keeps the aspect ratio by fixing the tighter side. An 800x600 source in 400x400 gives
        // ratio 1.333; 400/1.333 = 300 <= 400, so the target is 400x300.
        final float ratio = (float) w / h;
        if (maxWidth / ratio <= maxHeight) {
            maxHeight = (int) (maxWidth / ratio);
        } else {
            maxWidth = (int) (maxHeight * ratio);
        }

        Bitmap.Config c = src.getConfig();
        // getConfig can return null for some bitmaps, so ARGB_8888 is used as a fallback.
        if (c == null) {
            c = Bitmap.Config.ARGB_8888;
        }
        final Bitmap dst = Bitmap.createBitmap(maxWidth, maxHeight, c);

        // Reuses the class-wide canvas, paint and rectangles, so each call overwrites the state
        // left by the previous one.
        final Canvas thumbCanvas = Utils.thumbCanvas;
        final Paint paint = Utils.paint;
        thumbCanvas.setBitmap(dst);
        paint.setDither(false);
        // Filtering smooths the downscaled pixels; dithering is turned off explicitly because the
        // paint is shared.
        paint.setFilterBitmap(true);
        dstRect.set(0, 0, maxWidth, maxHeight);
        srcRect.set(0, 0, w, h);
        thumbCanvas.drawBitmap(src, srcRect, dstRect, paint);

        return dst;
    }

    /**
     * Encodes with UTF-8; see encodeUrlWithCharset for the rules.
     */
    public static String encodeUrl(String url) {
        return encodeUrlWithCharset(url, "utf-8");
    }

    /**
     * Fully encode a URL, except the protocol and host, then the path will be encoded by given charset.
     */
    public static String encodeUrlWithCharset(String url, String charsetName) {
        // The scheme and host (parts[0]) are copied unchanged, followed by a slash. Each later
        // path segment is encoded and the segments are rejoined with '/'.
        if (url == null) return null;

        try {
            int protocolIndex = url.indexOf("://");
            String rest = url.substring(protocolIndex + "://".length());
            String[] parts = rest.split("/");

            StringBuilder sb = new StringBuilder(url.substring(0, protocolIndex + "://".length()));
            sb.append(parts[0]).append('/');

            for (int i = 1, partsLength = parts.length; i < partsLength; i++) {
                String part = parts[i];

                // Walks each '%' in the segment. A '%' followed by two letters or digits is kept
                // as an existing escape; every other '%' becomes "%25". For "a%20b%" the output is
                // "a", "%20", "b", "%25".
                int pos = part.indexOf('%');
                if (pos != -1) {
                    int lastPos = 0;
                    while (pos != -1) {
                        appendEncoded(sb, part.substring(lastPos, pos), charsetName);
                        // A '%' at the very end of the segment has nothing after it to form an
                        // escape.
                        if (pos == part.length() - 1) {
                            sb.append("%25");
                            lastPos = part.length();
                            pos = -1;
                        } else if (pos < part.length() - 2) {
                            char c = part.charAt(pos + 1);
                            // A doubled "%%" is consumed as a pair but written as a single "%25".
                            if (c == '%') {
                                sb.append("%25");
                                lastPos = pos + 2;
                                pos = part.indexOf('%', lastPos);
                                continue;
                            } else if (c >= '0' && c <= '9'
                                    || c >= 'A' && c <= 'Z'
                                    || c >= 'a' && c <= 'z') {
                                c = part.charAt(pos + 2);
                                if (c >= '0' && c <= '9'
                                        || c >= 'A' && c <= 'Z'
                                        || c >= 'a' && c <= 'z') {
                                    sb.append(part.substring(pos, pos + 3));
                                    lastPos = pos + 3;
                                    pos = part.indexOf('%', lastPos);
                                    continue;
                                } else {
                                    sb.append("%25");
                                    lastPos = pos + 1;
                                    pos = part.indexOf('%', lastPos);
                                    continue;
                                }
                            } else {
                                sb.append("%25");
                                lastPos = pos + 1;
                                pos = part.indexOf('%', lastPos);
                                continue;
                            }
                        } else {
                            sb.append("%25");
                            lastPos = pos + 1;
                            pos = part.indexOf('%', lastPos);
                            continue;
                        }
                    }
                    // Encodes whatever follows the last '%' handled.
                    appendEncoded(sb, part.substring(lastPos), charsetName);
                } else {
                    appendEncoded(sb, part, charsetName);
                }

                if (i < parts.length - 1) {
                    sb.append('/');
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            // If the charset is unknown, the input is returned untouched rather than partly
            // encoded.
            return url;
        }
    }

    /**
     * Returns the smallest position at or after fromIndex holding any character of chars, or -1 if
     * none appears. Each candidate character costs one indexOf scan.
     */
    private static int indexOfAny(String s, String chars, int fromIndex) {
        int index = Integer.MAX_VALUE;

        for (int i = 0, len = chars.length(); i < len; i++) {
            final int pos = s.indexOf(chars.charAt(i), fromIndex);
            if (pos != -1) {
                index = Math.min(index, pos);
            }
        }

        return index == Integer.MAX_VALUE ? -1 : index;
    }

    private static void appendEncoded(StringBuilder sb, String input, String charsetName) throws UnsupportedEncodingException {
        // These separators pass through literally so query strings keep their structure. Space is
        // written as "%20" instead of URLEncoder's '+': "a b?x=1" becomes "a%20b?x=1".
        String chars = "?&=:,()+ ";
        int index = indexOfAny(input, chars, 0);

        if (index != -1) {
            int fromIndex = 0;
            while (index != -1) {
                // Text between separators goes through URLEncoder, so other reserved or non-ASCII
                // characters are percent-encoded in the given charset.
                sb.append(URLEncoder.encode(input.substring(fromIndex, index), charsetName));
                char c = input.charAt(index);
                if (c == ' ') {
                    sb.append("%20");
                } else {
                    sb.append(c);
                }
                fromIndex = index + 1;
                index = indexOfAny(input, chars, fromIndex);
            }
            sb.append(URLEncoder.encode(input.substring(fromIndex), charsetName));
        } else {
            sb.append(URLEncoder.encode(input, charsetName));
        }
    }

    public static boolean writeFile(File f, byte[] data) {
        // Missing parent directories are created first; a mkdirs failure shows up as an
        // IOException from the write.
        if (!f.getParentFile().exists())
            f.getParentFile().mkdirs();

        boolean ok = true;
        FileOutputStream os = null;
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            // FileOutputStream truncates any existing content, so the file holds exactly data
            // afterwards.
            os = new FileOutputStream(f);
            os.write(data);
            os.flush();
        } catch (IOException e) {
            // Only IOExceptions are caught; a null data array throws out of the method.
            ok = false;
            Log.w("GameSdk", "Failed to save to file: " + f.getAbsolutePath());
        } finally {
            // A failure to close is ignored and does not change the returned flag.
            if (os != null) {
                try {
                    os.close();
                    os = null;
                } catch (IOException e) {
                }
            }
        }
        return ok;
    }

    public static byte[] readRawResource(Context context, int resId) {
        // A null context returns null without touching resources.
        if (context == null) return null;

        InputStream is = null;
        byte[] data = null;
        try {
            is = context.getResources().openRawResource(resId);
            // Copies in 1 KB chunks into memory, so the whole resource must fit in the heap.
            final byte[] buff = new byte[1024];
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read = 0;
            while ((read = is.read(buff)) != -1) {
                bos.write(buff, 0, read);
            }
            // The byte array is taken before the stream is closed; closing a ByteArrayOutputStream
            // does not affect data already copied.
            data = bos.toByteArray();
            bos.flush();
            bos.close();
        } catch (Throwable e) {
            // any failure returns what has been read so far, usually null
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        return data;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks; a null or missing file ends in the catch
     * and returns null.
     */
    public static byte[] readFile(File file) {
        InputStream is = null;
        byte[] data = null;

        try {
            is = new FileInputStream(file);
            final byte[] buff = new byte[1024];
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read = 0;
            while ((read = is.read(buff)) != -1) {
                bos.write(buff, 0, read);
            }
            data = bos.toByteArray();
            bos.flush();
            bos.close();
        } catch (Throwable e) {
            // any failure returns what has been read so far, usually null
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

        return data;
    }

    /**
     * Lays a spinner over the frame until hideLoading is called for it.
     */
    public static void showLoading(FrameLayout parent) {
        // Keeps at most one spinner per frame; repeated calls while one is showing do nothing and
        // fire no callbacks.
        if (loadingViews.containsKey(parent)) {
            return;
        }
        ProgressBar spinner = new ProgressBar(parent.getContext());
        parent.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The map keeps a reference to the frame and spinner until hideLoading is called with the
        // same frame.
        loadingViews.put(parent, spinner);
        // Iterates a copy so a callback may add or remove callbacks while being notified.
        for (LoadingCallback c : new ArrayList<LoadingCallback>(dismissCallbacks)) {
            c.onLoadingShown();
        }
    }

    public static boolean isLoading(FrameLayout parent) {
        return loadingViews.containsKey(parent);
    }

    /**
     * Callbacks fire only when a spinner was actually removed, so an extra hideLoading is silent.
     */
    public static void hideLoading(FrameLayout parent) {
        View v = loadingViews.remove(parent);
        if (v != null) {
            parent.removeView(v);
            for (LoadingCallback c : new ArrayList<LoadingCallback>(dismissCallbacks)) {
                c.onLoadingHidden();
            }
        }
    }

    /**
     * Recurses into nested groups and disables only leaf views; the groups themselves keep their
     * enabled state.
     */
    public static void disableViews(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableViews((ViewGroup) child);
            } else {
                child.setEnabled(false);
            }
        }
    }

    /**
     * Mirror of disableViews: enables every leaf view, including ones that were disabled before
     * disableViews ran.
     */
    public static void enableViews(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableViews((ViewGroup) child);
            } else {
                child.setEnabled(true);
            }
        }
    }

    /**
     * Returns the first matching known id prefix, or null when none matches. None of these
     * prefixes is a prefix of another, so the check order does not change the result. A null value
     * throws.
     */
    public static String getIdPrefix(String value) {
        if (value.startsWith("app_")) {
            return "app_";
        } else if (value.startsWith("p_")) {
            return "p_";
        } else if (value.startsWith("ach_")) {
            return "ach_";
        } else if (value.startsWith("cha_")) {
            return "cha_";
        } else if (value.startsWith("sscr_")) {
            return "sscr_";
        } else if (value.startsWith("bscr_")) {
            return "bscr_";
        } else if (value.startsWith("mrk_")) {
            return "mrk_";
        } else if (value.startsWith("gii_")) {
            return "gii_";
        } else {
            return null;
        }
    }

    /**
     * "ach_42" becomes "42"; an id with no known prefix is returned unchanged.
     */
    public static String stripIdPrefix(String value) {
        String pf = getIdPrefix(value);
        if (pf == null) {
            return value;
        } else {
            return value.substring(pf.length());
        }
    }

    public static String appendEncodedParam(String prefix, String value) {
        StringBuffer sb = new StringBuffer(prefix);
        // Values starting with "http" are replaced by the hex MD5 of the URL, giving a fixed
        // 32-character key: "p_" plus a URL becomes "p_" plus 32 hex digits. Other values,
        // including null (written as "null"), are appended as they are.
        if (value != null && value.startsWith("http")) {
            sb.append(Utils.encodeUrlHex(value));
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    public static Bitmap loadImage(Context context, Map<String, Bitmap> cache, boolean cancelCache, String prefix, String value, String url) {
        // The context is not used; this delegates straight to loadBitmap.
        return loadBitmap(cache, cancelCache, prefix, value, url);
    }

    public static Bitmap loadBitmap(Map<String, Bitmap> cache, boolean cancelCache, String prefix, String value, String url) {
        return loadBitmapOrDefault(cache, cancelCache, appendEncodedParam(prefix, value), url, false);
    }

    /**
     * Load bitmap of the prefixed id from cache.
     */
    public static Bitmap loadBitmap(Map<String, Bitmap> cache, boolean cancelCache, String id, String url) {
        return loadBitmapOrDefault(cache, cancelCache, id, url, false);
    }

    public static Bitmap loadBitmap(Map<String, Bitmap> cache, boolean cancelCache, String id, String url, boolean female) {
        return loadBitmapOrDefault(cache, cancelCache, id, url, female);
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and hexes the digest; null gives the literal "null".
     */
    public static String encodeUrlHex(String s) {
        if (s == null) {
            return "null";
        } else {
            return toHex(Md5.digest(toUtf8Bytes(s)));
        }
    }

    /**
     * Same as encodeUrlHex but hashes the given bytes directly.
     */
    public static String encodeBytesHex(byte[] raw) {
        if (raw == null) {
            return "null";
        } else {
            return toHex(Md5.digest(raw));
        }
    }

    private static Bitmap loadBitmapOrDefault(Map<String, Bitmap> cache, boolean cancelCache, final String prefixedId, String url, boolean female) {
        // A null cache disables both lookup and storage, so every call goes to WiGame.loadImage.
        Bitmap defaultRet = cache == null ? null : cache.get(prefixedId);

        // cancelCache forces a reload: the cached bitmap is recycled, so any view still showing it
        // must not draw it afterwards.
        if (cancelCache && defaultRet != null && !defaultRet.isRecycled()) {
            defaultRet.recycle();
            defaultRet = null;
            cache.remove(prefixedId);
        }

        // Recycled entries count as missing and are replaced.
        if (defaultRet == null || defaultRet.isRecycled()) {
            int dft = 0;
            // Picks the default drawable by id prefix. "p_" also depends on female, "sscr_",
            // "bscr_" and unknown prefixes get 0, and "mrk_" and "gii_" share one icon.
            String prefix = Utils.getIdPrefix(prefixedId);
            if ("p_".equals(prefix)) {
                dft = female ? ResourceUtil.getDrawableId("wy_default_avatar_female") : ResourceUtil.getDrawableId("wy_default_avatar_male");
            } else if ("app_".equals(prefix)) {
                dft = ResourceUtil.getDrawableId("wy_default_app_icon");
            } else if ("ach_".equals(prefix)) {
                dft = ResourceUtil.getDrawableId("wy_icon_unlocked");
            } else if ("sscr_".equals(prefix)) {
                dft = 0;
            } else if ("bscr_".equals(prefix)) {
                dft = 0;
            } else if ("cha_".equals(prefix)) {
                dft = ResourceUtil.getDrawableId("wy_default_challenge_icon");
            } else if ("mrk_".equals(prefix)) {
                dft = ResourceUtil.getDrawableId("wy_default_market_icon");
            } else if ("gii_".equals(prefix)) {
                dft = ResourceUtil.getDrawableId("wy_default_market_icon");
            }

            defaultRet = WiGame.loadImage(prefixedId, url, dft);
            if (cache != null) {
                // Whatever WiGame.loadImage returns is stored under the id, replacing any earlier
                // entry.
                cache.put(prefixedId, defaultRet);
            }
        }
        return defaultRet;
    }

    public static void showToast(String msg) {
        showToast(msg, false);
    }

    /**
     * Uses the enter animation from the SDK resources; fail controls whether the fail icon is
     * shown.
     */
    public static void showToast(String msg, boolean fail) {
        showToast(msg, fail, ResourceUtil.getAnimId("wy_toast_enter"));
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, false);
    }

    public static void showToast(Context context, String msg, boolean fail) {
        showToast(context, msg, fail, ResourceUtil.getAnimId("wy_toast_enter"));
    }

    public static void showToast(String msg, boolean fail, int toastAnimation) {
        // Uses WiGame's current activity; if that is not an Activity, nothing is shown.
        Context c = WiGame.getCurrentActivity();
        showToast(c, msg, fail, toastAnimation);
    }

    public static void showToast(Context c, String msg, boolean fail, int toastAnimation) {
        // A plain Context cannot host content views, so only an Activity shows the toast.
        if (!(c instanceof Activity)) return;
        View toast = LayoutInflater.from(c)
                .inflate(ResourceUtil.getLayoutId("wy_view_toast"), null);
        toast.findViewById(ResourceUtil.getViewId("wy_iv_fail_icon")).setVisibility(fail ? View.VISIBLE : View.GONE);

        TextView tvToast = (TextView)toast.findViewById(ResourceUtil.getViewId("wy_tv_toast"));
        tvToast.setText(msg);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Side 0 pins the toast to the top center and 1 to the bottom center, each 30 px from the
        // edge. Any other value leaves gravity unset.
        switch (WiGame.getToastSide()) {
            case 0: {
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                lp.topMargin = 30;
            }
            break;
            case 1: {
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                lp.bottomMargin = 30;
            }
            break;
            default: {
            }
            break;
        }

        ((Activity)c).addContentView(toast, lp);
        Animation anim = AnimationUtils.loadAnimation(c, toastAnimation);
        toast.startAnimation(anim);

        // After 3.3 s the toast view is posted to WiGame's handler with code 11, which ends the
        // toast. Code 11 must match what that handler expects.
        final int WHAT_TOAST_ANIM_COMPLETED = 11;
        Message msg2 = Message.obtain(WiGame.getHandler(), WHAT_TOAST_ANIM_COMPLETED, toast);
        WiGame.getHandler().sendMessageDelayed(msg2, 3300L);
    }

    /**
     * Like showToast, but the layout has buttons; each id in btnIds that exists in the layout gets
     * the listener.
     */
    public static void showChallengeToast(
            Context c,
            String msg,
            int toastAnimation,
            final View.OnClickListener btnListener,
            int... btnIds) {
        if (!(c instanceof Activity)) return;
        View toast = LayoutInflater.from(c)
                .inflate(ResourceUtil.getLayoutId("wy_view_challenge_toast"), null);

        TextView tvToast = (TextView)toast.findViewById(ResourceUtil.getViewId("wy_tv_toast"));
        tvToast.setText(msg);
        if (btnListener != null) {
            for (int id : btnIds) {
                View btn = toast.findViewById(id);
                if (btn != null) {
                    btn.setOnClickListener(btnListener);
                    // Tags each button with the toast view so the listener can find and hide the
                    // toast it belongs to.
                    btn.setTag(toast);
                }
            }
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        switch (WiGame.getToastSide()) {
            case 0: {
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                lp.topMargin = 30;
            }
            break;
            case 1: {
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                lp.bottomMargin = 30;
            }
            break;
            default: {
            }
            break;
        }

        ((Activity)c).addContentView(toast, lp);
        Animation anim = AnimationUtils.loadAnimation(c, toastAnimation);
        toast.startAnimation(anim);

        final int WHAT_TOAST_ANIM_COMPLETED = 11;
        Message msg2 = Message.obtain(WiGame.getHandler(), WHAT_TOAST_ANIM_COMPLETED, toast);
        // Stays 7 s instead of 3.3 s, giving time to press a button.
        WiGame.getHandler().sendMessageDelayed(msg2, 7000L);
    }

    public static void hideToast(View toast) {
        hideToast(toast, ResourceUtil.getAnimId("wy_toast_exit"));
    }

    /**
     * Plays the exit animation and only then asks the handler to remove the view. Any exception,
     * such as a null toast, is swallowed and the toast stays.
     */
    public static void hideToast(final View toast, int toastAnimation) {
        try {
            Context c = toast.getContext();
            if (c != null) {
                // The animation is loaded from WiGame's context rather than the toast's own
                // context.
                Animation anim = AnimationUtils.loadAnimation(WiGame.getContext(), toastAnimation);
                anim.setAnimationListener(
                        new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                // the toast view is removed through the handler
                                final int WHAT_HIDE_TOAST = 12;
                                Message msg2 = Message.obtain(WiGame.getHandler(), WHAT_HIDE_TOAST, toast);
                                WiGame.getHandler().sendMessage(msg2);
                            }
                        });
                toast.startAnimation(anim);
            }
        } catch (Exception e) {
        }
    }

    private static double toRadians(double deg) {
        // 180 degrees gives pi.
        return deg * Math.PI / 180.0;
    }

    /**
     * Great-circle distance in kilometres between two latitude/longitude points.
     */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula. The points (0,0) and (0,1) give dlon = 0.017453, a = 7.615e-5 and c =
        // 0.017453, so the distance is about 111.32 km.
        lat1 = toRadians(lat1);
        lat2 = toRadians(lat2);
        double dlat = lat1 - lat2;
        double dlon = toRadians(lon1) - toRadians(lon2);
        double a = Math.pow(Math.sin(dlat / 2.0), 2) + (Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dlon / 2.0), 2));
        double c = 2.0 * Math.asin(Math.sqrt(a));
        // Earth's equatorial radius in km, as in WGS-84.
        double R = 6378.137;
        double d = R * c;
        return d;
    }

    /**
     * The badge of the platform a user plays on ("android", "iphone"), or 0 for none.
     */
    public static int getDeviceIcon(String platform) {
        // Matching ignores case, so "Android" and "IPHONE" also get badges.
        if ("android".equalsIgnoreCase(platform)) {
            return ResourceUtil.getDrawableId("wy_icon_android");
        } else if ("iphone".equalsIgnoreCase(platform)) {
            return ResourceUtil.getDrawableId("wy_icon_iphone");
        } else {
            return 0;
        }
    }

    /**
     * Shows the loaded ad banner in place of the cloud banner; the title bar keeps its state.
     */
    public static void flipViews(View titleBar, View cloudBanner, View adBanner) {
        // Each view is changed only when non-null; titleBar is not touched.
        if (cloudBanner != null) {
            cloudBanner.setVisibility(View.GONE);
        }
        if (adBanner != null) {
            adBanner.setVisibility(View.VISIBLE);
        }
    }

    public static String decodeUrl(String s) {
        // Null and "" both give "". The decoder turns '+' into a space, and malformed % escapes
        // throw IllegalArgumentException out of this method.
        if (TextUtils.isEmpty(s)) {
            return "";
        }

        try {
            return URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Builds a flat object of string values in the map's iteration order. {a=x"y} becomes
     * {"a":"x\"y"}; an empty map gives "{}".
     */
    public static String toJson(Map<String, String> map) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('{');
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // A null key or value comes back from escapeJson as null and is written as the quoted
            // text "null".
            buffer.append('"').append(escapeJson(entry.getKey())).append("\":\"").append(escapeJson(entry.getValue())).append("\",");
        }
        // Removes the trailing comma left by the last entry; with no entries only '{' is present
        // and nothing is removed.
        if (buffer.length() > 1) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Escapes only quotes, backslashes and control characters; everything else, including
     * non-ASCII, is copied as is.
     */
    private static String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Test if subject contains the bytes of object.
     *
     * @param subject   the bytes that may contain the other
     * @param object    the bytes that may be contained by the other
     * @param bothUtf16 whether object is compared against every second byte of subject
     */
    public static boolean containsBytes(byte[] subject, byte[] object, boolean bothUtf16) {
        boolean ok = false;
        // If object is longer than subject, len is negative, the loop never runs and the result is
        // false. An empty object matches at i = 0 and returns true.
        final int N = subject.length;
        final int M = object.length;
        final int len = N - M;

        for (int i = 0; i <= len; i++) {
            ok = true;
            for (int k = 0; k < M; k++) {
                // In UTF-16 mode, object byte k is compared with subject byte i+2k. Subject bytes
                // "a",0,"b",0 with object "ab" match at i = 0; the idx check stops reads past the
                // end.
                int idx = bothUtf16 ? i + k * 2 : i + k;
                if (idx >= N || subject[idx] != object[k]) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                break;
            }
        }

        return ok;
    }

    public static boolean isExternalStorageMounted() {
        // True only for a mounted, writable state; read-only mounts report a different state and
        // give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Compares dot-separated parts as integers. "1.10" vs "1.9" gives 10-9 = 1. When all shared
     * parts are equal, the longer version wins: "1.0" vs "1" gives 1. Non-numeric parts count as
     * 0.
     */
    public static int compareVersions(String v1, String v2) {
        String[] parts1 = v1 == null ? new String[0] : v1.split("\\.");
        String[] parts2 = v2 == null ? new String[0] : v2.split("\\.");

        int len1 = parts1.length;
        int len2 = parts2.length;
        int len = Math.min(len1, len2);
        for (int i = 0; i < len; i++) {
            // The sign is what callers should use; the size is the raw difference of the first
            // unequal part.
            int d = parseInt(parts1[i]) - parseInt(parts2[i]);
            if (d != 0) {
                return d;
            }
        }

        return len1 - len2;
    }

    public static float dpToPx(float dp) {
        // Without an SDK context, dp is returned unscaled.
        Context c = WiGame.getContext();
        if (c == null) {
            return dp;
        }

        // Scales by display density: at density 2.0, 10 dp becomes 20 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                c.getResources().getDisplayMetrics());
    }

    public static byte[] encryptString(TeaCipher cipher, String str, String prepend) {
        // Null text gives an empty array, not null. A null cipher is replaced by a new TeaCipher.
        if (str == null) return new byte[0];
        if (cipher == null) cipher = new TeaCipher();

        // The key depends on the app package name and prepend, so decryption must run in the same
        // package with the same prepend.
        byte[] key = deriveKey(prepend);
        byte[] data = toUtf8Bytes(str);
        byte[] encrypted = cipher.encrypt(data, key);
        // Base64 output is text-safe and is what decryptString expects as input.
        byte[] encoded = Base64.encode(encrypted);
        return encoded;
    }

    public static byte[] encryptBytes(TeaCipher cipher, byte[] data, String prepend) {
        // Byte-array twin of encryptString; the input is not UTF-8 converted.
        if (data == null) return new byte[0];
        if (cipher == null) cipher = new TeaCipher();

        byte[] key = deriveKey(prepend);
        byte[] encrypted = cipher.encrypt(data, key);
        byte[] encoded = Base64.encode(encrypted);
        return encoded;
    }

    public static String decryptString(TeaCipher cipher, String str, String prepend) {
        // Reverses encryptString: Base64-decode, decrypt, then read as UTF-8. Empty input, a null
        // decrypt result or any exception gives null.
        if (TextUtils.isEmpty(str)) return null;
        if (cipher == null) cipher = new TeaCipher();

        try {
            byte[] key = deriveKey(prepend);

            byte[] dataBytes = toUtf8Bytes(str);
            byte[] data = Base64.decode(dataBytes);

            byte[] decrypted = cipher.decrypt(data, key);
            if (decrypted == null) {
                return null;
            }

            return toUtf8String(decrypted);
        } catch (Exception e) {
        }
        return null;
    }

    public static byte[] decryptBytes(TeaCipher cipher, byte[] data, String prepend) {
        // Reverses encryptBytes. On any exception the input is returned unchanged, so callers
        // cannot tell undecryptable data from a successful result by type alone.
        if (data == null) return null;
        if (cipher == null) cipher = new TeaCipher();

        try {
            byte[] key = deriveKey(prepend);

            byte[] dataBytes = data;
            byte[] rawData = Base64.decode(dataBytes);

            byte[] decrypted = cipher.decrypt(rawData, key);
            return decrypted;
        } catch (Exception e) {
            return data;
        }
    }

    private static byte[] deriveKey(String prepend) {
        // Needs WiGame's context to be set; otherwise this throws, and only the decrypt methods
        // catch it.
        String pkg = WiGame.getContext().getPackageName();
        byte[] pkgBytes = Utils.toUtf8Bytes(pkg);
        // Each package-name byte is modified in place by index-dependent additions and an XOR;
        // byte arithmetic wraps modulo 256.
        for (int i = 0; i < pkgBytes.length; i++) {
            pkgBytes[i] += (2010 % (6 + i));
            // the mixed values below are computed but never affect the key
            int mixed = 1001 + pkgBytes[i];
            mixed ^= 0x21;
            increment(mixed);
            pkgBytes[i] ^= 111 + i;
            int sum = pkgBytes[0] + pkgBytes[i];
            sum ^= 0x2C;
            increment(sum);
            pkgBytes[i] += (449 % (6 + i));
        }

        // MD5 gives a 16-byte key from the mixed package bytes.
        byte[] key = Md5.digest(pkgBytes);
        // A null prepend becomes an empty array, so null and "" produce the same key.
        byte[] prependBytes = Utils.toUtf8Bytes(prepend);
        int diff = Math.abs(key[0] - key[4]);
        diff ^= key[diff % key.length];
        increment(diff);
        prependBytes = Md5.digest(prependBytes);
        // XORs the key with the MD5 of prepend in reverse order: key[0] with hash[15], key[15]
        // with hash[0].
        for (int i = 0; i < key.length; i++) {
            key[i] ^= prependBytes[key.length - 1 - i];
        }

        return key;
    }

    private static int increment(int value) {
        return value + 1;
    }

    /**
     * Lowercase digits, so toHex output is lowercase.
     */
    private static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    /**
     * Paint, rectangles and canvas below are reused by every scaleBitmap call to avoid allocating
     * them each time.
     */
    private static final Paint paint = new Paint();

    private static final Rect dstRect = new Rect();

    private static final Rect srcRect = new Rect();

    private static Canvas thumbCanvas = new Canvas();

    /**
     * Maps each frame to the spinner showLoading added to it; the entry is removed by hideLoading.
     */
    private static Map<FrameLayout, View> loadingViews = new HashMap<FrameLayout, View>();

    /**
     * Notified on both show and hide events; it is copied before each notification pass.
     */
    private static List<LoadingCallback> dismissCallbacks = new ArrayList<LoadingCallback>();
}
