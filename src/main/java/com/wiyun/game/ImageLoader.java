/*
 * Serves bitmaps from the cache dir and downloads missing ones on one background worker.
 * loadBitmap decodes a cached file at once; on a miss it queues a request and returns the default
 * drawable. The worker takes requests one at a time from the shared queue, saves each body under
 * its image id, broadcasts the download, and posts a handler message for ids with the p_ or ach_
 * prefix. The queue serves as the lock for the stop and cancel handoff, and worker names the
 * current thread, so a thread left from an earlier start leaves its loop.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.wiyun.game.util.NetworkProxyMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

class ImageLoader implements Runnable {
	private Queue<ImageRequest> queue;
	/**
	 * Starts true; start clears it, stop sets it, and the worker loop and saveResponse check it to
	 * end.
	 */
	private boolean stopped;
	private boolean cancelRequested;
	/**
	 * Volatile because start writes it and the worker reads it between chunks; a worker thread
	 * that no longer matches it exits.
	 */
	private volatile Thread worker;
	/**
	 * Shared by every file decode; the constructor may set its density fields.
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	private static final class ImageRequest {
		String url;
		String imageId;
	}

	ImageLoader(Context context) {
		// The fields are looked up by reflection, so this still runs where they are absent. Source
		// density 160 and the screen's densityDpi as target make decoding scale by densityDpi/160,
		// for example 2x on a 320 dpi screen.
		if (WiGame.hasDensityDpi) {
			try {
				Field fieldDensity = BitmapFactory.Options.class.getField("inDensity");
				Field fieldTargetDensity = BitmapFactory.Options.class
						.getField("inTargetDensity");
				Field fieldDpi = DisplayMetrics.class.getField("densityDpi");

				if ((fieldDensity != null) && (fieldTargetDensity != null) && (fieldDpi != null)) {
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					fieldDensity.set(decodeOptions, 160);
					fieldTargetDensity.set(decodeOptions, fieldDpi.get(dm));
				}
			} catch (final Exception e) {
			}
		}

		queue = new LinkedList<ImageRequest>();
		// No worker runs until start is called.
		stopped = true;
	}

	public void deleteImage(String imageId) {
		File dst = new File(WiGame.cacheDir, imageId);

		if (dst.exists()) {
			dst.delete();
		}
	}

	public void start() {
		if (stopped) {
			stopped = false;

			Thread th = new Thread(this);
			th.setPriority(Thread.MIN_PRIORITY);
			th.setDaemon(true);
			th.setName("Image manager");
			worker = th;
			th.start();
		}
	}

	public void stop() {
		synchronized (queue) {
			stopped = true;
			queue.notify();
		}
	}

	/**
	 * Drops every queued request; a download in progress aborts at its next chunk.
	 */
	public void cancel() {
		if (stopped) {
			return;
		}

		synchronized (queue) {
			// The worker clears this flag when it takes the next request and while aborting a
			// download in saveResponse.
			cancelRequested = true;
			queue.clear();
			queue.notify();
		}
	}

	/**
	 * Returns the cached bitmap, else the default drawable, else null when that id is 0 or
	 * decoding fails. A miss that has a URL queues a download without waiting, and the same id can
	 * be queued more than once.
	 */
	public Bitmap loadBitmap(String imageId, String imageUrl, int defaultDrawableId) {
		Bitmap im = null;
		if (!TextUtils.isEmpty(imageId)) {
			File dst = new File(WiGame.cacheDir, imageId);
			if (dst.exists()) {
				try {
					// An OutOfMemoryError is swallowed, so the default drawable is used instead.
					im = BitmapFactory.decodeFile(dst.getAbsolutePath(), decodeOptions);
				} catch (OutOfMemoryError e) {
				}
			} else if (!TextUtils.isEmpty(imageUrl)) {
				synchronized (queue) {
					ImageRequest ir = new ImageRequest();
					ir.url = imageUrl;
					ir.imageId = imageId;

					queue.offer(ir);
					queue.notify();
				}
			}
		}

		if ((im == null) && (defaultDrawableId != 0))
			try {
				im = BitmapFactory.decodeResource(WiGame.getContext().getResources(),
						defaultDrawableId);
			} catch (Throwable e) {
			}

		return im;
	}

	public void run() {
		trim();

		// One client serves every download of this worker and is shut down when the loop ends.
		DefaultHttpClient httpclient = createHttpClient();

		while (!stopped && worker == Thread.currentThread()) {
			ImageRequest r = null;

			synchronized (queue) {
				// An if, not a loop: after any notify the worker reads the queue again, and peek
				// returns null if the queue is still empty.
				if (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException ex) {
					}
				}

				// peek, not poll: the request stays queued while it downloads and is removed
				// afterwards, so cancel's clear also drops it.
				r = queue.peek();
				cancelRequested = false;
			}

			// With no request, a stop or a replaced worker, nothing is downloaded; the loop
			// condition then decides whether to wait again.
			if ((r == null) || (stopped) || (worker != Thread.currentThread())) {
				if (r == null)
					cancelRequested = false;
			} else {
				File dst = new File(WiGame.cacheDir, r.imageId);
				try {
					HttpResponse hr = httpclient.execute(new HttpGet(Utils.encodeUrl(r.url)));

					final int responseCode = hr.getStatusLine().getStatusCode();
					if ((responseCode < 300) && (saveResponse(hr, dst))) {
						sendImageBroadcast("com.wiyun.game.IMAGE_DOWNLOADED", r.imageId);
						// The prefix picks the handler message, and the id is sent without it.
						final String type = Utils.getIdPrefix(r.imageId);
						if ("p_".equals(type)) {
							// user icon downloaded
							Message msg = Message.obtain(WiGame.getHandler(),
									1010,
									Utils.stripIdPrefix(r.imageId));
							WiGame.getHandler().sendMessage(msg);
						} else if ("ach_".equals(type)) {
							// achievement icon downloaded
							Message msg = Message.obtain(WiGame.getHandler(),
									1036, Utils.stripIdPrefix(r.imageId));
							WiGame.getHandler().sendMessage(msg);
						}
					}

				} catch (Exception e) {
					Log.w("WiYun", "failed to download avatar for " + r.imageId);
				}

				synchronized (queue) {
					queue.remove(r);
				}
			}
		}

		httpclient.getConnectionManager().shutdown();
	}

	public void trim() {
		File[] files = WiGame.cacheDir.listFiles();
		if (files != null) {
			// 48 h = 48*60*60*1000 = 172,800,000 ms. Cached files older than this are deleted when
			// the thread starts and on trim().
			final long expirationDuration = 48 * 60 * 60 * 1000L;
			long now = System.currentTimeMillis();

			for (File f : files) {
				long diff = now - f.lastModified();
				if (diff > expirationDuration) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Uses HTTP/1.0 with 10 s connect and read timeouts; a proxy is set only when
	 * NetworkProxyMonitor reports no connection and does have a proxy.
	 */
	private DefaultHttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);

		final int timeoutInMS = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutInMS);
		HttpConnectionParams.setSoTimeout(params, timeoutInMS);

		DefaultHttpClient client = new DefaultHttpClient(params);

		if ((!NetworkProxyMonitor.isConnected()) && (NetworkProxyMonitor.hasProxy())) {
			HttpHost proxy = NetworkProxyMonitor.getProxyHost();
			if (proxy != null) {
				client.getParams().setParameter("http.route.default-proxy", proxy);
			}
		}

		return client;
	}

	private void sendImageBroadcast(String action, String imageId) {
		Intent i = new Intent(action);
		// Receivers key their caches by image_type + image_id, so the prefix travels apart.
		i.putExtra("image_id", Utils.stripIdPrefix(imageId));
		i.putExtra("image_type", Utils.getIdPrefix(imageId));
		i.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

		WiGame.broadcast(i);
	}

	/**
	 * Removes any old file first, then writes in 4 KB chunks, checking after each chunk for a
	 * stop, a replaced worker or a cancel. Any of these deletes the partial file and returns
	 * false, so only a fully read body is kept.
	 */
	private boolean saveResponse(HttpResponse hr, File dstFile) throws IOException {
		byte[] b = new byte[4096];
		HttpEntity entity = hr.getEntity();
		InputStream is = entity.getContent();
		if (is == null) {
			return false;
		}

		if ((dstFile.exists()) && (!dstFile.delete())) {
			is.close();
			return false;
		}

		File dir = dstFile.getParentFile();
		if ((!dir.exists()) && (!dir.mkdirs())) {
			is.close();
			return false;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dstFile);

			for (int read = 0; read != -1; read = is.read(b)) {
				fos.write(b, 0, read);

				if (stopped || worker != Thread.currentThread()) {
					if (fos != null) {
						fos.flush();
						fos.close();
						fos = null;
					}

					dstFile.delete();
					return false;
				}

				if (cancelRequested) {
					if (fos != null) {
						fos.flush();
						fos.close();
						fos = null;
					}

					dstFile.delete();

					// Clears the flag under the lock and wakes the worker, which is waiting on the
					// queue.
					synchronized (queue) {
						cancelRequested = false;
						queue.notify();
					}

					return false;
				}
			}
		} catch (Exception e) {
			dstFile.delete();
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				}
			} catch (IOException ex) {
			}
			try {
				is.close();
			} catch (IOException ex) {
			}
		}

		return true;
	}
}
