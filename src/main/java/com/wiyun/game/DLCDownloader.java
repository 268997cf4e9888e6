/*
 * Downloads a batch of DLC files, named by the dlc_ids extra, into the app's files directory on a
 * background thread, shows per-file and byte progress, and then hands the saved files to the game
 * handler. onCreate reads the extras and binds the views. onPostCreate starts a daemon thread that
 * loops over the ids, fetches each one through HttpApi (following at most one redirect) and writes
 * the body with saveResponse. The thread and the UI share totalBytes, downloadedBytes and the
 * stopped and cancelled flags; the cancel button sets cancelled, and saveResponse checks it after
 * each chunk. Whatever the outcome, the thread ends by posting finish().
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.ItemAttachment;
import com.wiyun.game.model.data.ItemConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DLCDownloader extends Activity implements View.OnClickListener {
    private TextView titleView;
    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * Parallel arrays from the intent, where aliases[i] is the item alias reported for the file
     * downloaded from dlcIds[i].
     */
    private String[] dlcIds;
    private String[] aliases;

    /**
     * Written by the download thread and read by UI-thread runnables. totalBytes comes from the
     * current file's Content-Length, and downloadedBytes restarts at zero for each file.
     */
    private int totalBytes;
    private int downloadedBytes;

    /**
     * saveResponse checks both flags after every chunk and deletes the partial file when either is
     * set; the cancel button sets cancelled.
     */
    private boolean stopped;
    private boolean cancelled;

    /**
     * Taken from the "use" extra, defaulting to false; when true, the first delivered alias is
     * registered with WiGame after the batch.
     */
    private boolean useAfterDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("wy_activity_dlc_downloader"));

        readIntentExtras();

        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Blocking HTTP and file I/O run off the UI thread, so every view change here goes through
        // runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean hasFailed = false;

                // Filled in step, so index k of dlcFiles and itemAliases describe the same item;
                // the finally block pairs them into attachments.
                final ArrayList<String> dlcFiles = new ArrayList<String>();
                final ArrayList<String> itemAliases = new ArrayList<String>();

                try {
                    for (int i = 0; i < dlcIds.length; i++) {
                        DefaultHttpClient client = null;
                        try {
                            final String dlcId = dlcIds[i];
                            // The id is used as a path under the files directory, so an id such as
                            // ../x would resolve outside it; isInsideDir rejects that case and the
                            // id counts as failed.
                            File file = new File(getFilesDir(), dlcId);
                            if (!isInsideDir(getFilesDir(), file)) {
                                hasFailed = true;
                            } else if (!file.exists()) {
                                // Ids holding subdirectories need their parent created first; if
                                // mkdirs fails, the id counts as failed and no request is made.
                                if (file.getParentFile().exists() || file.getParentFile().mkdirs()) {
                                    client = HttpApi.createHttpClient();
                                    HttpResponse resp = HttpApi
                                            .executeRequest(client, "/shop/dlc", "GET", false, new String[] { "dlc_id", dlcId });
                                    int code = resp.getStatusLine().getStatusCode();
                                    // Only one redirect is followed, with a plain GET to its
                                    // Location on the same client. A second 302 keeps a status of
                                    // 300 or above and falls into the failure branch.
                                    if (code == 302) {
                                        Header h = resp.getFirstHeader("Location");
                                        HttpGet get = new HttpGet(h.getValue());
                                        resp = client.execute(get);
                                        code = resp.getStatusLine().getStatusCode();
                                    }

                                    // Any status below 300 is taken as success and its body is
                                    // saved; every other 3xx, 4xx and 5xx marks the id as failed.
                                    if (code < 300) {
                                        // The size must come from Content-Length; without that
                                        // header this line throws, and the catch counts the id as
                                        // failed.
                                        Header cl = resp.getFirstHeader("Content-Length");
                                        totalBytes = Utils.parseInt(cl.getValue());
                                        downloadedBytes = 0;
                                        // i is zero-based, so the second of three ids shows 2/3.
                                        final String tmp = String.format("%d/%d", i + 1, dlcIds.length);
                                        // The UI thread resets the bar to this file's size before
                                        // the first progress update from saveResponse.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressBar.setMax(totalBytes);
                                                progressBar.setProgress(0);
                                                progressText.setText(tmp);
                                            }
                                        });
                                        if (saveResponse(resp, file)) {
                                            dlcFiles.add(file.getAbsolutePath());
                                            itemAliases.add(aliases[i]);
                                        } else {
                                            hasFailed = true;
                                            // stop the whole batch once the download was interrupted
                                            if (cancelled || stopped) {
                                                // Returning here still runs the inner and outer
                                                // finally blocks, so the client is shut down, files
                                                // finished earlier are delivered and finish() is
                                                // posted.
                                                return;
                                            }
                                        }
                                    } else {
                                        hasFailed = true;
                                    }
                                } else {
                                    hasFailed = true;
                                }
                            } else {
                                // A file already on disk is reused without a request; saveResponse
                                // deletes partial files, so an existing file is a completed one.
                                dlcFiles.add(file.getAbsolutePath());
                                itemAliases.add(aliases[i]);
                            }
                        } catch (Exception e) {
                            // An exception for one id, such as an I/O error from isInsideDir or
                            // the request, marks failure, but the loop continues with the next id.
                            hasFailed = true;
                        } finally {
                            // A client is created per id, so each one is shut down here, whether
                            // the download succeeded or not.
                            if (client != null) {
                                client.getConnectionManager().shutdown();
                            }
                        }
                    }
                } finally {
                    // One toast covers every failure in the batch, and showFailureToast also
                    // finishes the activity.
                    if (hasFailed) {
                        showFailureToast();
                    }

                    // Partial success still delivers. For example, with three ids where the second
                    // fails, the first and third are sent.
                    if (!dlcFiles.isEmpty()) {
                        int count = itemAliases.size();
                        final List<ItemAttachment> attachments = new ArrayList<ItemAttachment>();
                        for (int i = 0; i < count; i++) {
                            ItemAttachment a = new ItemAttachment();
                            a.setAlias(itemAliases.get(i));
                            a.setPath(dlcFiles.get(i));
                            attachments.add(a);
                        }
                        // Message 1015 carries the attachment list as obj to WiGame's handler.
                        Message msg = Message.obtain(WiGame.getHandler(), 1015, attachments);
                        WiGame.getHandler().sendMessage(msg);

                        // Only the first delivered alias is considered. With aliases [a, b] both
                        // delivered, only a is registered, and only when useAfterDownload is set
                        // and ItemRepository has it.
                        final String firstAlias = itemAliases.get(0);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (useAfterDownload) {
                                    String name = ItemRepository.getItemName(firstAlias);
                                    if (ItemRepository.hasItem(firstAlias)) {
                                        WiGame.registerDlc(name, firstAlias, ItemConverter.convert(
                                                ItemRepository.getItemId(firstAlias)));
                                    }
                                }
                            }
                        });
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        };
        // As a daemon thread it does not keep the process alive, and minimum priority leaves CPU
        // time to the UI.
        thread.setDaemon(true);
        thread.setName("Blob Download Thread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        dlcIds = intent.getStringArrayExtra("dlc_ids");
        aliases = intent.getStringArrayExtra("alias_array");
        useAfterDownload = intent.getBooleanExtra("use", false);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(ResourceUtil.getViewId("wy_text"));
        progressText = (TextView) findViewById(ResourceUtil.getViewId("wy_text2"));
        progressBar = (ProgressBar) findViewById(ResourceUtil.getViewId("wy_progress"));
        Button btn = (Button) findViewById(ResourceUtil.getViewId("wy_button"));
        btn.setOnClickListener(this);
    }

    /**
     * Setting cancelled is what stops the download thread at its next check in saveResponse;
     * finish() alone would leave the thread running.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtil.getViewId("wy_button")) {
            cancelled = true;
            finish();
        }
    }

    /**
     * Called from the download thread, so the toast is posted to the UI thread; it also finishes
     * the activity.
     */
    private void showFailureToast() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DLCDownloader.this, ResourceUtil.getStringId("wy_toast_failed_to_download_dlc"),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Compares canonical paths, which resolve .. segments, and appends a separator to the base so
     * that a sibling such as files2 does not match the prefix files. For example,
     * /data/app/files/../x becomes /data/app/x, which is not under /data/app/files/, so the result
     * is false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Streams the entity to the file in 4 KB chunks and returns true only when the end of the
     * stream is reached without stop or cancel. On interruption or an exception the partial file
     * is deleted and false is returned. Exceptions from getEntity or getContent reach the caller's
     * catch.
     */
    private boolean saveResponse(HttpResponse resp, File file) throws IOException {
        byte[] buffer = new byte[4096];
        FileOutputStream fos = null;
        HttpEntity entity = resp.getEntity();
        InputStream is = entity.getContent();
        if (is == null) {
            return false;
        }

        try {
            fos = new FileOutputStream(file);
            int size = 0;
            // size starts at 0, so the first pass writes nothing and only posts a progress update;
            // read returns -1 at end of stream, which ends the loop.
            while (size != -1) {
                fos.write(buffer, 0, size);
                // Checked after each write, so a cancel stops the transfer within one chunk.
                if (stopped || cancelled) {
                    break;
                }
                downloadedBytes += size;
                // One runnable is posted per chunk and reads downloadedBytes when it runs, so the
                // text may already include later chunks.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The percentage uses long arithmetic. At 30,000,000 of 40,000,000 bytes,
                        // the product 3,000,000,000 exceeds the int range but gives 75 in long; a
                        // zero total shows 0%.
                        String p = String.format("%d/%d (%d%%)",
                                downloadedBytes, totalBytes, totalBytes == 0 ? 0 : (long) downloadedBytes * 100 / totalBytes);
                        titleView.setText(p);
                        progressBar.setProgress(downloadedBytes);
                    }
                });
                size = is.read(buffer);
            }

            // Setting fos to null after closing keeps the finally block from flushing and closing
            // it a second time.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                    fos = null;
                }
            } catch (Exception e) {
                // ignore
            }

            // A partial file must not remain, or the exists() check would treat it as finished on
            // the next run.
            if (stopped || cancelled) {
                file.delete();
            } else {
                return true;
            }
        } catch (Exception e) {
            // A read or write error also removes the partial file, for the same reason.
            file.delete();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                    fos = null;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return false;
    }
}
