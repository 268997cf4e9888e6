/*
 * Downloads one save-card blob, identified by its tag, on a daemon thread and writes it to a temp
 * file in the cache dir. Results go through WiGame's handler: progress messages while reading,
 * then a success message carrying the tag and file path, or a failure message carrying the tag.
 */
package com.wiyun.game;

import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

public class BlobDownloader2 extends Thread {
	private String blobTag;
	/**
	 * Running byte total; sent as the second progress argument.
	 */
	private int downloaded;
	/**
	 * Expected size from Content-Length, else from Blob-Length, else 0; sent as the first progress
	 * argument.
	 */
	private int totalLength;

	public BlobDownloader2(String blobTag) {
		this.blobTag = blobTag;
		setDaemon(true);
	}

	@Override
	public void run() {
		DefaultHttpClient httpClient = null;
		try {
			httpClient = HttpApi.createHttpClient();
			HttpResponse hr = HttpApi.executeRequest(httpClient, "/savecard/blob", "GET", false,
					"tag", blobTag);
			final int responseCode = hr.getStatusLine().getStatusCode();
			// Any status below 300 counts as success; other statuses and any thrown exception
			// report failure.
			if (responseCode < 300) {
				final Header contentLen = hr.getFirstHeader("Content-Length");
				if (contentLen != null)
					totalLength = Utils.parseInt(contentLen.getValue());
				else {
					final Header blobLen = hr.getFirstHeader("Blob-Length");
					if (blobLen != null) {
						totalLength = Utils.parseInt(blobLen.getValue());
					}
				}

				// Every download uses the same file name, so a later blob overwrites an earlier
				// one.
				File tmp = new File(WiGame.getContext().getCacheDir(), "wy_tmp_blob");
				if (saveBlob(hr, tmp)) {
					String[] content = {blobTag, tmp.getAbsolutePath()};
					// blob downloaded
					Message msg = WiGame.getHandler().obtainMessage(1002,
							content);
					WiGame.getHandler().sendMessage(msg);
				} else {
					reportFailure();
				}
			} else {
				reportFailure();
			}
		} catch (Exception e) {
			reportFailure();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	private void reportFailure() {
		// blob download failed
		Message msg = WiGame.getHandler().obtainMessage(1048, blobTag);
		WiGame.getHandler().sendMessage(msg);

	}

	private boolean saveBlob(HttpResponse hr, File dst) throws IOException {
		byte[] b = new byte[4096];
		HttpEntity entity = hr.getEntity();
		InputStream is = entity.getContent();
		if (is == null)
			return false;

		FileOutputStream fos = null;
		try {
			if (dst != null) {
				if (!dst.getParentFile().exists()) {
					dst.getParentFile().mkdirs();
				}

				fos = new FileOutputStream(dst);
			}

			// The loop starts with read = 0, so the first pass writes nothing and sends one
			// progress message before any data arrives; the stream ends when read returns -1.
			for (int read = 0; read != -1; read = is.read(b)) {
				if (fos != null)
					fos.write(b, 0, read);

				downloaded += read;
				// download progress
				Message msg = WiGame.getHandler().obtainMessage(1047,
						totalLength, downloaded, blobTag);
				WiGame.getHandler().sendMessage(msg);
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (Exception e) {
			}
		}

		return true;
	}
}
