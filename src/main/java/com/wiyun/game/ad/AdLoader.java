/*
 * Fetches a banner ad description over HTTP, turns its JSON into an AdData, loads its icon or
 * banner bitmap, and reports clicks to a tracking URL. fetchAd builds a query from device and view
 * details and stores the last response in a cache file, so an orientation change can reuse it
 * without a request. It then checks the required fields before loading an image, trying a disk
 * copy named after the image URL before any download. Both entry points create their own HTTP
 * client and shut its connection manager down in a finally block. The static orientation map is
 * shared by all views.
 */
package com.wiyun.game.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.wiyun.game.WiGame;
import com.wiyun.game.Utils;
import com.wiyun.game.util.NetworkProxyMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;
import org.json.JSONTokener;

class AdLoader {
	/**
	 * In milliseconds, used for both the connect timeout and the socket read timeout of every
	 * client built here, so a stalled request fails after about ten seconds.
	 */
	private static int timeoutMillis = 10000;
	/**
	 * Maps a view's resource id to the screen orientation seen at its last fetch; a missing entry
	 * is reported as -1 by getCachedOrientation. It is a plain HashMap with no synchronization.
	 */
	private final static Map<String, Integer> orientationCache = new HashMap<String, Integer>();

	/**
	 * Builds a client that only registers plain http on port 80, using HTTP/1.1, UTF-8 content and
	 * no Expect: 100-continue. A proxy from NetworkProxyMonitor is applied only when isConnected()
	 * is false, hasProxy() is true and the host is non-null; otherwise the client connects
	 * directly.
	 */
	private static DefaultHttpClient createHttpClient() {
		final SchemeRegistry supportedSchemes = new SchemeRegistry();

		final SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));

		final HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);

		final ClientConnectionManager ccm = new ThreadSafeClientConnManager(
				httpParams, supportedSchemes);
		DefaultHttpClient client = new DefaultHttpClient(ccm, httpParams);

		if (NetworkProxyMonitor.isConnected() || !NetworkProxyMonitor.hasProxy()) {
			return client;
		}

		final HttpHost proxy = NetworkProxyMonitor.getProxyHost();
		if (proxy != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}

		return client;
	}

	/**
	 * Null yields an empty string rather than throwing, so callers can chain it after reads that
	 * may return null.
	 */
	private static String toUtf8String(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		return decodeUtf8(bytes, 0, bytes.length);
	}

	private static String decodeUtf8(byte[] bytes, int start, int len) {
		if (bytes == null) {
			return "";
		}
		try {
			return new String(bytes, start, len, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			return "";
		}
	}

	/**
	 * Only space, square brackets and the pipe are escaped and all other characters pass through,
	 * e.g. "a b|c" becomes "a%20b%7Cc".
	 */
	private static String encodeUrlChars(String source) {
		return source.replace(" ", "%20").replace("[", "%5B").replace("]",
				"%5D").replace("|", "%7C");
	}

	private static String readEntityToString(HttpEntity entity) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			final InputStream is = entity.getContent();
			// The loop starts with i = 0, so the first pass writes zero bytes before the first
			// read; it ends when read returns -1. Any failure, including a null entity, yields an
			// empty string.
			for (int i = 0; i != -1; i = is.read(buf)) {
				baos.write(buf, 0, i);
			}
			return toUtf8String(baos.toByteArray());
		} catch (Exception e1) {
			// do nothing
		}
		return "";
	}

	/**
	 * Sends a single GET to the ad's click tracking URL and ignores the response; nothing is sent
	 * when the ad or that URL is missing.
	 */
	static void recordClick(Context context, AdData adData) {
		if (adData == null || TextUtils.isEmpty(adData.clickTrackingUrl)) {
			return;
		}

		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
			AdUtil
					.error("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />");
		}

		DefaultHttpClient client = createHttpClient();

		try {
			StringBuilder sb = new StringBuilder(adData.clickTrackingUrl);
			// r is appended first with '?', so the leading '&' added by appendParam always follows
			// an existing query. For example, resId 7 and adId 11 give url?r=7&p=11. Empty values
			// are dropped by appendParam.
			sb.append('?').append("r").append("=").append(adData.resId);
			appendParam(sb, "p", adData.adId);
			appendParam(sb, "q", adData.adGroup);
			appendParam(sb, "ra", adData.recordId);
			HttpGet get = new HttpGet(sb.toString());
			client.execute(get);
		} catch (Exception e1) {
			Log.w("AdSdk", "Failed to record ad click", e1);
		} finally {
			// Shutting the manager down releases the connection whether the request succeeded or
			// threw.
			client.getConnectionManager().shutdown();
		}
	}
	
	private static int getCachedOrientation(AdView adView) {
		Integer i = orientationCache.get(adView.getResId());
		return i == null ? -1 : i.intValue();
	}

	/**
	 * Returns a complete ad or null. It picks canned test JSON or cached JSON, otherwise requests
	 * the server, then checks the required fields, then attaches an icon or banner bitmap.
	 */
	static AdData fetchAd(Context context, AdView adView) {
		String json = null;
		if (adView.isTestMode()) {
			// Only test ad type 2 has canned JSON. Other types are reported through AdUtil.error
			// and leave json null, so the normal request path runs.
			switch (adView.getTestAdType()) {
			case 2:
				json = "{\"p\":\"1111111111\",\"q\":\"5555555555\",\"ra\":\"23423423424\",\"t\":\"当前为测试模式, 点击该条广告将打开百度首页\",\"tc\":\"#ff000000\",\"bc\":\"#debb1de3\",\"c\":\"http://www.baidu.com\",\"m\":\"text/html\",\"a\":\"2\",\"i\":\"http://mm.admob.com/static/android/tiles/8.png\",\"z\":\"http://www.baidu.com\"}";
				break;
			default:
				AdUtil
						.error("We only support banner ad in WiGame client");
				break;
			}
		}

		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
			AdUtil
					.error("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />");
		}

		AdData adData = null;
		final DefaultHttpClient client = createHttpClient();
		try {
			// One cache file name is used for every view, so it holds whichever response was
			// stored last.
			File cachedAdFile = new File(context.getCacheDir(), "wiyun_last_ad_json");
			final int cachedOrientation = getCachedOrientation(adView);
			final int currentOrientation = context.getResources().getConfiguration().orientation;
			// On a view's first fetch the orientation is only recorded. Later, if the orientation
			// differs from the recorded one, the stored response is reused without a network call
			// and the new orientation is recorded. The same orientation means a fresh request.
			if (cachedOrientation != -1) {
				if (cachedOrientation != currentOrientation) {
					// orientation changed, load from cache
					if (cachedAdFile.exists()) {
						byte[] bytes = readFileBytes(cachedAdFile);
						if (bytes != null) {
							String s = toUtf8String(bytes);
							if (!TextUtils.isEmpty(s)) {
								json = s;
							}
						}
					}
					orientationCache.put(adView.getResId(), currentOrientation);
				}
			} else {
				orientationCache.put(adView.getResId(), currentOrientation);
			}

			if (TextUtils.isEmpty(json)) {
				// The base URL can be overridden by the wiyun.ad.url system property.
				final String baseUrl = System.getProperty("wiyun.ad.url", "http://ads.example/adv/d/");
				StringBuilder sb = new StringBuilder(baseUrl);
				// t carries the current time in milliseconds and comes first, so every later
				// parameter can be joined with '&'.
				sb.append('?').append("t").append("=").append(
						System.currentTimeMillis());
				appendParam(sb, "r", adView.getResId());
				appendParam(sb, "s", "1.0.0");
				final DisplayMetrics dm = context.getResources()
						.getDisplayMetrics();
				appendIntParam(sb, "h", dm.heightPixels);
				appendIntParam(sb, "w", dm.widthPixels);
				appendParam(sb, "o",
						WiGame.isEmulator() ? "Android Emulator" : "Android");
				appendParam(sb, "v", Build.VERSION.RELEASE);
				appendParam(sb, "b", Build.BRAND);
				appendParam(sb, "m", Build.MODEL);
				appendParam(sb, "u", WiGame.getDeviceId());
				appendParam(sb, "n", AdUtil
						.getNetworkType(context));
				// f is always sent as 0.
				appendIntParam(sb, "f", 0);
				appendParam(sb, "l", Locale.getDefault().getLanguage());
				appendParam(sb, "c", AdUtil
						.getCarrierName(context));
				appendParam(sb, "mm", adView.getAcceptType());
				if (!TextUtils.isEmpty(adView.getTargetUrl())) {
					appendParam(sb, "k", adView.getTargetUrl());
				}
				final HttpGet request = new HttpGet(sb.toString());
				request.setHeader(HTTP.USER_AGENT, AdUtil.getUserAgent());

				final HttpResponse response = client.execute(request);
				final int statusCode = response.getStatusLine().getStatusCode();

				// Any status of 300 or above is logged and leaves json unchanged, so nothing is
				// cached or parsed from that response.
				if (statusCode >= 300) {
					Log.w("AdSdk", "Failed to get ad, statusCode: " + statusCode);
				} else {
					json = readEntityToString(response.getEntity());
				}

				// Only a non-empty fresh response replaces the cached file that a later
				// orientation change will read.
				if (!TextUtils.isEmpty(json)) {
					writeStringToFile(cachedAdFile, json);
				}
			}

			if (!TextUtils.isEmpty(json)) {
				final JSONObject obj = new SafeJsonObject(
						new JSONTokener(json));

				String p = obj.optString("p");
				String q = obj.optString("q");
				int a = obj.optInt("a");
				String m = obj.optString("m");
				String z = obj.optString("z");
				String ra = obj.optString("ra");
				String c = obj.optString("c");
				if (!TextUtils.isEmpty(p)
						&& !TextUtils.isEmpty(q)
						&& !TextUtils.isEmpty(z)
						&& !TextUtils.isEmpty(ra)
						&& !TextUtils.isEmpty(c)
						&& a == 2
						&& !"application/x-search".equals(m)
						&& !("application/x-map".equals(m) && !c
								.startsWith("addr://") && !c
								.startsWith("http://")
								&& !c.startsWith("loc://"))) {
					AdData ad = new AdData();
					ad.adId = p;
					ad.adGroup = q;
					ad.layoutType = a;
					ad.iconUrl = obj.optString("i");
					ad.text = obj.optString("t");
					ad.caption = obj.optString("st");
					ad.smsBody = obj.optString("sh");
					ad.clickTrackingUrl = z;
					ad.target = obj.optString("c");
					ad.bannerUrl = obj.optString("b");
					ad.height = obj.optInt("h");
					ad.width = obj.optInt("w");
					ad.recordId = ra;
					ad.contentType = m;

					String s = obj.optString("bc");
					if (!TextUtils.isEmpty(s)) {
						// The color is parsed as hex after the leading character, going through a
						// long so that values with the top bit set wrap into a negative int. For
						// example, #ff000000 parses to 4278190080, which becomes -16777216.
						ad.priority = (int) Long.parseLong(s.substring(1), 16);
					}
					s = obj.optString("tc");
					if (!TextUtils.isEmpty(s)) {
						ad.flags = (int) Long.parseLong(s.substring(1), 16);
					}

					// optInt returns 0 when ts is absent, so a missing or smaller size is raised
					// to 13.
					ad.textSize = (float) Math.max(obj.optInt("ts"), 13);
					ad.resId = adView.getResId();

					if (!adView.isTestMode()) {
						// With an icon URL the ad is accepted even if the icon cannot be loaded.
						// The disk copy is tried first. A download is written back only when it
						// decodes, under the same doubly encoded file name, so the next lookup
						// finds it.
						if (!TextUtils.isEmpty(ad.iconUrl)) {
							adData = ad;
							byte[] bytes = readFileBytes(new File(context.getCacheDir(),
									Utils.encodeUrlHex(Utils.encodeUrlHex(ad.iconUrl))));
							if (bytes != null) {
								ad.icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							}
							if (ad.icon == null) {
								HttpResponse response = client.execute(new HttpGet(
										encodeUrlChars(ad.iconUrl)));
								if (response.getStatusLine().getStatusCode() < 300) {
									bytes = readResponseBytes(response);
									ad.icon = BitmapFactory.decodeByteArray(bytes, 0,
											bytes.length);
									if (ad.icon != null) {
										File f = new File(context.getCacheDir(),
												Utils.encodeUrlHex(Utils.encodeUrlHex(ad.iconUrl)));
										writeBytesToFile(f, bytes);
									}
								}
							}
						} else if (!TextUtils.isEmpty(ad.bannerUrl)) {
							// A banner ad needs a decoded image. adData is set only when the
							// bitmap exists, and then the icon, icon URL and text are cleared.
							byte[] bytes = readFileBytes(new File(context.getCacheDir(),
									Utils.encodeUrlHex(Utils.encodeUrlHex(ad.bannerUrl))));
							if (bytes != null) {
								ad.image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							}
							if (ad.image == null) {
								HttpResponse response = client.execute(new HttpGet(
										encodeUrlChars(ad.bannerUrl)));
								if (response.getStatusLine().getStatusCode() < 300) {
									bytes = readResponseBytes(response);
									ad.image = BitmapFactory.decodeByteArray(bytes, 0,
											bytes.length);
									if (ad.image != null) {
										File f = new File(context.getCacheDir(),
												Utils.encodeUrlHex(Utils.encodeUrlHex(ad.bannerUrl)));
										writeBytesToFile(f, bytes);
									}
								}
							}
							if (ad.image != null) {
								ad.icon = null;
								ad.iconUrl = null;
								ad.text = null;
								adData = ad;
							}
						}
					} else {
						// Test ads skip image loading and use the app's drawable named icon when
						// the package has one; getIdentifier returns 0 when it does not.
						Resources res = context.getResources();
						int drawable = res.getIdentifier("icon", "drawable",
								context.getPackageName());
						if (drawable != 0) {
							ad.icon = BitmapFactory
									.decodeResource(res, drawable);
						}
						adData = ad;
					}
				}
			} else {
				Log.w("AdSdk", "Failed to get ad");
			}
		} catch (Throwable e1) {
			Log.w("AdSdk", "Failed to get ad");
		} finally {
			client.getConnectionManager().shutdown();
			// This warning is also logged here, so every path that produced no ad leaves one.
			if (adData == null) {
				Log.w("AdSdk", "Failed to get ad");
			}
		}

		return adData;
	}

	/**
	 * Returns null when the entity yields no stream or reading throws. An opened stream is closed
	 * on both outcomes.
	 */
	private static byte[] readResponseBytes(HttpResponse res)
			throws IOException {
		ByteArrayOutputStream baos = null;
		byte[] buf = new byte[1024];
		final HttpEntity entity = res.getEntity();
		InputStream is = entity.getContent();
		if (is != null) {
			try {
				baos = new ByteArrayOutputStream();
				for (int i = 0; i != -1; i = is.read(buf)) {
					baos.write(buf, 0, i);
				}
				return baos.toByteArray();
			} catch (Exception e1) {
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e1) {
						// Do nothing
					}
				}
			}
		}
		return null;
	}

	/**
	 * Skips null or empty values and URL-encodes the rest as UTF-8, where spaces become '+'.
	 */
	private static void appendParam(StringBuilder sb, String k, String v)
			throws UnsupportedEncodingException {
		if (v != null && v.length() > 0)
			sb.append("&").append(k).append("=").append(
				URLEncoder.encode(v, "UTF-8"));
	}

	private static void appendIntParam(StringBuilder sb, String k, int v) {
		sb.append("&").append(k).append("=").append(v);
	}

	/**
	 * Returns null for a missing file or one that cannot be opened; otherwise the result of
	 * readStreamBytes.
	 */
	private static byte[] readFileBytes(File file) {
		FileInputStream fis = null;
		try {
			if (!file.exists()) {
				return null;
			}
			fis = new FileInputStream(file);
			return readStreamBytes(fis);
		} catch (FileNotFoundException e1) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e1) {
					// Do nothing
				}
			}
		}
	}

	/**
	 * Reads until end of stream. If a read throws, result stays null, so callers get either all
	 * the bytes or null. A non-null input is closed in every case.
	 */
	private static byte[] readStreamBytes(InputStream input) {
		byte[] result = null;

		try {
			if (input != null) {
				int read = -1;
				byte[] buf = new byte[1024];
				ByteArrayOutputStream output = new ByteArrayOutputStream();

				while ((read = input.read(buf)) != -1) {
					output.write(buf, 0, read);
				}

				result = output.toByteArray();
				output.flush();
				output.close();
			}
		} catch (Throwable e) {
			// ignore, return what was read
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e1) {
				// Do nothing
			}
		}

		return result;
	}

	/**
	 * Stores the string as UTF-8 bytes through writeBytesToFile.
	 */
	private static boolean writeStringToFile(File file, String s) {
		try {
			writeBytesToFile(file, s.getBytes("utf-8"));
			return true;
		} catch (UnsupportedEncodingException e1) {
			// do nothing
		}
		return false;
	}

	/**
	 * Creates missing parent directories, then overwrites any existing content, because
	 * FileOutputStream truncates the file. Logs and returns false when an IOException occurs.
	 */
	private static boolean writeBytesToFile(File file, byte[] data) {
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream fos = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
		} catch (IOException e1) {
			Log.w("AdSdk", "Failed to cache ad to file: "
					+ file.getAbsolutePath());
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (IOException e1) {
				// Do nothing
			}
		}
		return true;
	}
}
