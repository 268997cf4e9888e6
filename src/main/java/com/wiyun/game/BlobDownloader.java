/*
 * Downloads a score's blob on a background daemon thread and reports the outcome through the
 * game's handler. run sends a GET for /score/blob with the score id and call id. It saves a
 * successful body to a fixed file in the app cache directory via saveEntityToFile, then posts
 * either a success message with the file path or, through notifyFailure, a failure message. Both
 * messages carry the same score id and call id, so the receiver can match the reply to its
 * request.
 */
package com.wiyun.game;

import android.content.Context;
import android.os.Message;

import com.wiyun.game.model.BlobResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class BlobDownloader extends Thread {
    private long callId;
    private String scoreId;

    public BlobDownloader(String scoreId, long callId) {
        this.scoreId = scoreId;
        this.callId = callId;
        // Daemon status lets the process exit without waiting for an unfinished download.
        setDaemon(true);
    }

    @Override
    public void run() {
        Context ctx = WiGame.getContext();
        // Without a context there is no cache directory to write to, so failure is reported before
        // any request is made.
        if (ctx == null)
        {
            notifyFailure();
            return;
        }
        DefaultHttpClient client = null;
        try
        {
            client = HttpApi.createHttpClient();

            final HttpUriRequest req = HttpApi.buildRequest(16,
                    "/score/blob", "GET", true, new String[] {"score_id", this.scoreId, "call_id", String.valueOf(this.callId)});

            HttpResponse resp = null;
            resp = client.execute(req);
            int statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode < 300)
            {
                // The name is fixed, so each download writes over the file left by the previous
                // one.
                File file = new File(ctx.getCacheDir(), "wy_tmp_blob");
                boolean success = saveEntityToFile(resp, file);
                if (success)
                {
                    // If no handler is registered, a successful download is reported to nobody,
                    // though the file stays in the cache.
                    if (WiGame.getHandler() != null)
                    {
                        BlobResult result = new BlobResult();
                        result.callId = this.callId;
                        result.scoreId = this.scoreId;
                        result.path = file.getAbsolutePath();
                        // 1031: blob downloaded successfully
                        Message msg = Message.obtain(WiGame.getHandler(), 1031, result);
                        WiGame.getHandler().sendMessage(msg);
                    }
                }
                else
                {
                    notifyFailure();
                }
            }
            else
            {
                notifyFailure();
            }
        }
        catch (Exception e)
        {
            notifyFailure();
        }
        finally
        {
            if (client != null)
            {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Does nothing when no handler is registered. Otherwise it posts a result whose path is not
     * set.
     */
    private void notifyFailure() {
        if (WiGame.getHandler() == null) return;

        BlobResult result = new BlobResult();
        result.callId = this.callId;
        result.scoreId = this.scoreId;
        // 1032: blob download failed
        Message msg = Message.obtain(WiGame.getHandler(), 1032, result);
        WiGame.getHandler().sendMessage(msg);
    }

    /**
     * Copies the body to file in 4096-byte chunks, creating missing parent directories first. It
     * returns false if the entity has no stream or reading or writing throws. With a null file the
     * body is read to the end and discarded, and the result is true.
     */
    private boolean saveEntityToFile(HttpResponse resp, File file) throws IOException {
        byte [] buf = new byte[4096];
        HttpEntity ent = resp.getEntity();
        InputStream is = ent.getContent();
        if (is == null) return false;
        FileOutputStream output = null;
        try
        {
            if (file != null)
            {
                if (!file.getParentFile().exists())
                {
                    file.getParentFile().mkdirs();
                }
                output = new FileOutputStream(file);
            }

            int l = 0;
            while ((l = is.read(buf)) != -1) {
                if (output != null) {
                    output.write(buf, 0, l);
                }
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (output != null)
                {
                    // Closing in finally releases the file handle on both the success and the
                    // failure paths.
                    output.close();
                    output = null;
                }
            }
            catch (Exception ex)
            {

            }
        }
    }
}
