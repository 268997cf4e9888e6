package com.wiyun.game.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;

import org.apache.http.HttpHost;

/**
 * Follows the active network (CONNECTIVITY_ACTION): whether it is a direct Wi-Fi/Ethernet
 * connection, and the mobile APN proxy. init/release are reference counted; shutdown stops at once.
 */
public class NetworkProxyMonitor {
    private static Context context;
    private static int refCount;
    private static boolean connected;
    private static HttpHost proxyHost;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            refresh();
        }
    };

    /** The handler runs the connectivity callbacks; null means the main thread. */
    public static synchronized void init(Context ctx, Handler handler) {
        if (refCount++ == 0) {
            context = ctx.getApplicationContext();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, handler);
            refresh();
        }
    }

    public static synchronized void release() {
        if (refCount > 0 && --refCount == 0) {
            shutdown();
        }
    }

    public static synchronized void shutdown() {
        refCount = 0;
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
        connected = false;
        proxyHost = null;
    }

    /** True when the active network is Wi-Fi or Ethernet, i.e. no mobile APN is in between. */
    public static synchronized boolean isConnected() {
        return connected;
    }

    public static synchronized boolean hasProxy() {
        return proxyHost != null;
    }

    public static synchronized HttpHost getProxyHost() {
        return proxyHost;
    }

    private static synchronized void refresh() {
        if (context == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        connected = info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
        String host = Proxy.getDefaultHost();
        proxyHost = host == null || host.length() == 0 ? null : new HttpHost(host, Proxy.getDefaultPort());
    }
}
