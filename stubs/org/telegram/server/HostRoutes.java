/*
 * Stand-in for the host's network: the app's HTTP(S) requests to the internet hosts a run routes
 * here go to local stand-in servers on 127.0.0.1 (plain HTTP, same path and query), so no run or
 * test reaches the internet. It is java.net.URL's stream handler factory, installed once per JVM
 * by the first route; requests to hosts that are not routed pass through unchanged.
 */
package org.telegram.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.ConcurrentHashMap;

public final class HostRoutes {

    private static final ConcurrentHashMap<String, Integer> routes = new ConcurrentHashMap<>();
    /** URLs made before the factory is installed: they carry the JDK's own http and https handlers. */
    private static URL http, https;
    /** Hosts whose https requests get an HttpsURLConnection (carried over the local plain link). */
    private static final java.util.Set<String> secure = ConcurrentHashMap.newKeySet();

    /** Like route; https requests to the host are given as HttpsURLConnections. */
    public static void routeSecure(String host, int port) {
        route(host, port);
        secure.add(host.toLowerCase());
    }

    /** Sends requests for the host to the local server listening on the port. */
    public static synchronized void route(String host, int port) {
        if (http == null) {
            try {
                http = new URL("http://127.0.0.1/");
                https = new URL("https://127.0.0.1/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? new Handler() : null);
        }
        routes.put(host.toLowerCase(), port);
    }

    private static class Handler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            Integer port = routes.get(url.getHost().toLowerCase());
            // A URL made with a context of the same protocol keeps the context's (the JDK's) handler.
            URL target = port != null ? new URL(http, "http://127.0.0.1:" + port + url.getFile())
                    : new URL(url.getProtocol().equals("https") ? https : http, url.toString());
            URLConnection connection = proxy == null ? target.openConnection() : target.openConnection(proxy);
            return port != null && url.getProtocol().equals("https") && secure.contains(url.getHost().toLowerCase())
                    ? new LocalHttpsConnection(url, (java.net.HttpURLConnection) connection) : connection;
        }
    }
}
