/*
 * Part of the host's network stand-in (HostRoutes): an https URL whose host is routed to a local
 * stand-in server still gives the app an HttpsURLConnection; it is carried over the plain
 * connection to 127.0.0.1 that HostRoutes opened.
 */
package org.telegram.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

final class LocalHttpsConnection extends HttpsURLConnection {

    private final HttpURLConnection link;

    LocalHttpsConnection(URL url, HttpURLConnection link) {
        super(url);
        this.link = link;
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        link.setRequestMethod(method);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        link.setDoOutput(doOutput);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        link.setRequestProperty(key, value);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        link.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        link.setReadTimeout(timeout);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        link.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        link.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return link.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return link.getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return link.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return link.getErrorStream();
    }

    @Override
    public void connect() throws IOException {
        link.connect();
    }

    @Override
    public void disconnect() {
        link.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return link.usingProxy();
    }

    @Override
    public String getCipherSuite() {
        // Null even after connecting, unlike HttpsURLConnection, which names the negotiated suite
        // and throws before connecting.
        return null;
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return null;
    }

    @Override
    public Certificate[] getServerCertificates() {
        // No certificates at all, whereas a real HttpsURLConnection gives the server's chain or
        // throws SSLPeerUnverifiedException.
        return new Certificate[0];
    }
}
