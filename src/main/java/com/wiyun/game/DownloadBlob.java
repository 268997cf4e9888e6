/*
 * Downloads a blob from the "blob_url" extra on a background thread, showing progress, then
 * broadcasts the bytes and closes. onCreate reads the URL and binds the views. onPostCreate starts
 * the worker, which picks determinate or indeterminate progress from Content-Length and buffers
 * the whole body in memory through readResponse. It then either sends the BLOB_DOWNLOADED
 * broadcast or calls onDownloadFailed. The worker and the UI thread share the byte counters and
 * the destroyed and cancelled flags, and every view update is posted with runOnUiThread.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.util.NetworkProxyMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadBlob extends Activity implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView statusText;
    private String blobUrl;

    /**
     * The worker sets totalBytes from Content-Length and updates downloadedBytes per chunk;
     * UI-thread runnables read both to build the progress text.
     */
    private int totalBytes;
    private int downloadedBytes;

    private boolean destroyed;
    private boolean cancelled;
    /**
     * Set when the response has no Content-Length; readResponse then skips byte counting and
     * progress text.
     */
    private boolean indeterminate;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_download_blob);
        readIntent();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Thread t = new Thread() {
            @Override
            public void run() {
                DefaultHttpClient client = createHttpClient();
                try {
                    HttpGet method = new HttpGet(Utils.encodeUrl(blobUrl));
                    HttpResponse response = client.execute(method);
                    int statusCode = response.getStatusLine().getStatusCode();

                    // Any status below 300 counts as success. A status of 300 or above goes
                    // straight to onDownloadFailed without reading the body.
                    if (statusCode < 300) {
                        Header header = response.getFirstHeader("Content-Length");
                        if (header == null) {
                            indeterminate = true;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setIndeterminate(true);
                                }
                            });
                        } else {
                            // The parsed header value becomes the progress bar maximum.
                            totalBytes = Utils.parseInt(header.getValue());
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setMax(totalBytes);
                                }
                            });
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (readResponse(response, baos)) {
                            byte[] data = baos.toByteArray();
                            Intent intent = new Intent("com.wiyun.game.BLOB_DOWNLOADED");
                            intent.putExtra("blob", data);
                            // FLAG_RECEIVER_REGISTERED_ONLY delivers the broadcast only to
                            // receivers registered at runtime, so receivers declared in the
                            // manifest are not started for it.
                            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            sendBroadcast(intent);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            onDownloadFailed();
                        }
                    } else {
                        onDownloadFailed();
                    }
                } catch (Exception e) {
                    // Any exception, whether from encoding the URL, executing the request or
                    // reading the headers, ends in the same failure toast and finish.
                    onDownloadFailed();
                } finally {
                    // Shutting down the connection manager releases the client's connections on
                    // every path: success, failure or exception.
                    client.getConnectionManager().shutdown();
                }
            }
        };
        // The thread is neither joined nor interrupted. After a cancel it stops only at the next
        // flag check in readResponse, or when a blocked read returns or times out.
        t.setDaemon(true);
        t.setName("Blob Download Thread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    @Override
    protected void onDestroy() {
        // Signals the worker loop to stop; it sees this after its current read returns.
        destroyed = true;
        super.onDestroy();
    }

    private void readIntent() {
        Intent intent = getIntent();
        blobUrl = intent.getStringExtra("blob_url");
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.wy_progress);
        statusText = (TextView) findViewById(R.id.wy_text);
        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
    }

    /**
     * Safe to call from the worker thread because both the toast and the finish are posted to the
     * UI thread.
     */
    private void onDownloadFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DownloadBlob.this, R.string.wy_toast_failed_to_download_challenge_blob,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wy_button) {
            // The worker stops at its next check of cancelled: readResponse returns false, which
            // leads to onDownloadFailed.
            cancelled = true;
            finish();
        }
    }

    /**
     * Copies the entity stream into baos in 4096-byte chunks. It returns true only when the stream
     * ends. It returns false on a null stream, on a set cancel or destroy flag, or on any
     * exception during reading.
     */
    private boolean readResponse(HttpResponse response, ByteArrayOutputStream baos)
            throws IOException {
        byte[] buf = new byte[4096];
        HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        if (is == null) {
            return false;
        }

        try {
            // r starts at 0, so the first pass writes nothing and only checks the flags. Each
            // later pass handles the bytes from the read before it, and the loop ends when read
            // returns -1.
            for (int r = 0; r != -1; r = is.read(buf)) {
                baos.write(buf, 0, r);

                // The check comes after the write, so the chunk just read is already buffered when
                // the loop stops.
                if (destroyed || cancelled) {
                    return false;
                }
                if (!indeterminate) {
                    downloadedBytes += r;
                    // Each chunk posts a runnable that reads downloadedBytes when it runs, so the
                    // text may show a later total. With totalBytes 8192 and 4096 read, it shows
                    // "4096/8192 (50%)". A totalBytes of 0 shows 0% instead of dividing by zero.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String s = String.format("%d/%d (%d%%)", downloadedBytes,
                                    totalBytes,
                                    totalBytes == 0 ? 0 : (downloadedBytes * 100) / totalBytes);
                            statusText.setText(s);
                            progressBar.setProgress(downloadedBytes);
                        }
                    });
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private DefaultHttpClient createHttpClient() {
        final BasicHttpParams params = new BasicHttpParams();
        // Uses HTTP/1.0 with Expect: 100-continue turned off, and a 10000 ms limit both for
        // connecting and for waiting on each socket read.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);

        DefaultHttpClient client = new DefaultHttpClient(params);

        // The proxy is set only when isConnected() returns false and hasProxy() returns true. A
        // null proxy host leaves the client connecting directly.
        if (!NetworkProxyMonitor.isConnected() && NetworkProxyMonitor.hasProxy()) {
            HttpHost proxy = NetworkProxyMonitor.getProxyHost();
            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }

        return client;
    }
}
