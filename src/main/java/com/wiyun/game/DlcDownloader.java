/*
 * Fetches one DLC package to a path chosen by the caller, on a daemon thread at the lowest
 * priority. It refuses an existing destination, creates missing parent directories, requests
 * /shop/dlc with the id, follows one 302 redirect, then streams the body to the file. Every
 * outcome is posted to WiGame's handler with the DlcTask, whose errorCode tells success apart from
 * each failure cause; progress messages carry the total and downloaded byte counts.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DlcDownloader extends Thread {
	/**
	 * Payload of every message, so the receiver reads alias, id, path and errorCode from it.
	 */
	private DlcTask task;
	private int totalLength;
	private int downloaded;

	public DlcDownloader(String alias, String dlcId, String destPath) {
		task = new DlcTask();
		task.dlcId = dlcId;
		task.alias = alias;
		task.destPath = destPath;
		setDaemon(true);
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

		DefaultHttpClient httpClient = null;
		try {
			File dstFile = new File(task.destPath);
			// An existing file is never overwritten; no request is made.
			if (dstFile.exists()) {
				task.errorCode = WiGame.DLCErrorCode.E_ALREADY_EXISTS;
				// DLC download failed
				Message msg = WiGame.getHandler().obtainMessage(1054, task);
				WiGame.getHandler().sendMessage(msg);
				return;
			} else if (!dstFile.getParentFile().exists()) {
				if (!dstFile.getParentFile().mkdirs()) {
					task.errorCode = WiGame.DLCErrorCode.E_CANNOT_CREATE;
					Message msg = WiGame.getHandler().obtainMessage(1054, task);
					WiGame.getHandler().sendMessage(msg);
					return;
				}
			}

			httpClient = HttpApi.createHttpClient();
			HttpResponse hr = HttpApi.executeRequest(httpClient, "/shop/dlc", "GET", false, "dlc_id",
					task.dlcId);

			int responseCode = hr.getStatusLine().getStatusCode();
			// Only one redirect is followed; a second 302 fails the check below and is reported as
			// E_DOWNLOAD_BREAK.
			if (responseCode == 302) {
				Header loc = hr.getFirstHeader("Location");
				HttpGet hg = new HttpGet(loc.getValue());
				hr = httpClient.execute(hg);
				responseCode = hr.getStatusLine().getStatusCode();
			}

			if (responseCode < 300) {
				final Header contentLen = hr.getFirstHeader("Content-Length");
				totalLength = Utils.parseInt(contentLen.getValue());

				if (saveResponse(hr, dstFile)) {
					task.errorCode = WiGame.DLCErrorCode.E_OK;
					// DLC download completed
					Message msg = WiGame.getHandler().obtainMessage(1053,
							task);
					WiGame.getHandler().sendMessage(msg);
				} else {
					task.errorCode = WiGame.DLCErrorCode.E_DOWNLOAD_BREAK;
					Message msg = WiGame.getHandler().obtainMessage(1054, task);
					WiGame.getHandler().sendMessage(msg);
				}
			} else {
				task.errorCode = WiGame.DLCErrorCode.E_DOWNLOAD_BREAK;
				Message msg = WiGame.getHandler().obtainMessage(1054, task);
				WiGame.getHandler().sendMessage(msg);
			}
		} catch (Exception e) {
			task.errorCode = WiGame.DLCErrorCode.E_GENERAL;
			Message msg = WiGame.getHandler().obtainMessage(1054, task);
			WiGame.getHandler().sendMessage(msg);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * On an exception while writing, the partial file is deleted and false is returned. An
	 * exception from getContent escapes to run and becomes E_GENERAL.
	 */
	private boolean saveResponse(HttpResponse hr, File dst) throws IOException {
		byte[] b = new byte[4096];
		HttpEntity entity = hr.getEntity();
		InputStream is = entity.getContent();
		if (is == null) {
			return false;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dst);

			// read starts at 0, so the first pass writes zero bytes and sends one progress message
			// before reading.
			for (int read = 0; read != -1; read = is.read(b)) {
				fos.write(b, 0, read);

				downloaded += read;
				// DLC download progress
				Message msg = WiGame.getHandler().obtainMessage(1055,
						totalLength, downloaded, task);
				WiGame.getHandler().sendMessage(msg);
			}
		} catch (Exception e) {
			dst.delete();
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				}
			} catch (Exception e) {

			}
		}

		return true;
	}

	/**
	 * Plain holder filled by the constructor; errorCode is set just before each message is sent.
	 */
	public static class DlcTask {
		public String alias;
		public String dlcId;
		public String destPath;
		public WiGame.DLCErrorCode errorCode;
	}
}
