/*
 * Opens TLS connections for Apache HttpClient. Direct connections go through connectSocket.
 * Tunnels through a proxy are layered onto an existing socket by createSocket(Socket, ...). Both
 * paths check the certificate against the host name with browser-compatible rules, which throw an
 * IOException on a mismatch, so a mismatched socket is never returned.
 */
package com.wiyun.game.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS sockets from the platform's default SSL socket factory (default trust store). The server
 * certificate must match the host name.
 */
public class HttpsSocketFactory implements LayeredSocketFactory {
    private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    private final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();

    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // Reuses the socket from createSocket when the connection manager passes one; the cast
        // holds because the default SSL factory creates SSL sockets.
        SSLSocket ssl = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            // A negative port becomes 0, meaning any free port; a null address binds to the
            // wildcard address.
            ssl.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        // The connect timeout and the read timeout both come from the HttpClient parameters, where
        // 0 means wait indefinitely.
        ssl.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        ssl.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        hostnameVerifier.verify(host, ssl);
        return ssl;
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
        hostnameVerifier.verify(host, ssl);
        return ssl;
    }

    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }
}
