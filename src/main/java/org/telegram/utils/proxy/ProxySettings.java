/*
 * One proxy of the client: its kind, host address and port, and the user, password or secret it
 * asks for. Equal settings are the same proxy.
 */
package org.telegram.utils.proxy;

import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * Immutable after construction. The private constructor turns null user, password and secret into
 * empty text, so equals can call their methods directly.
 */
public class ProxySettings {

    public enum Type { MTPROTO, SOCKS5, WEB }

    private final Type type;
    private final String address;
    private final int port;
    private final String user;
    private final String password;
    private final String secret;

    /**
     * For proxies needing no credentials. Note that isValid still fails for MTPROTO here, because
     * the secret is empty.
     */
    public ProxySettings(Type type, String address, int port) {
        this(type, address, port, "", "", "");
    }

    private ProxySettings(Type type, String address, int port, String user, String password, String secret) {
        this.type = type;
        this.address = address;
        this.port = port;
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
        this.secret = secret == null ? "" : secret;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Defaults are SOCKS5 and port 0, so a built proxy fails isValid until a port from 1 to
         * 65535 is set.
         */
        private Type type = Type.SOCKS5;
        private String address, user, password, secret;
        private int port;

        public Builder setType(Type type) { this.type = type; return this; }
        public Builder setAddress(String address) { this.address = address; return this; }
        public Builder setPort(int port) { this.port = port; return this; }
        public Builder setUser(String user) { this.user = user; return this; }
        public Builder setPassword(String password) { this.password = password; return this; }
        public Builder setSecret(String secret) { this.secret = secret; return this; }

        public ProxySettings build() {
            return new ProxySettings(type, address, port, user, password, secret);
        }
    }

    /**
     * Reads a proxy share link: t.me/proxy (MTProto, needs a secret) or t.me/socks (SOCKS5, with
     * optional user and pass), as https://t.me/... or tg://...; null when it is not a valid one.
     */
    public static ProxySettings fromLink(String link) {
        try {
            Uri uri = Uri.parse(link.trim());
            String kind = "tg".equals(uri.getScheme()) ? uri.getHost()
                    : "t.me".equals(uri.getHost()) && uri.getPath() != null ? uri.getPath().replace("/", "") : null;
            Type type = "proxy".equals(kind) ? Type.MTPROTO : "socks".equals(kind) ? Type.SOCKS5 : null;
            if (type == null) {
                return null;
            }
            // A missing or non-numeric port makes Integer.parseInt throw, and a null link fails at
            // trim. Both are caught below and give null.
            ProxySettings settings = new ProxySettings(type, uri.getQueryParameter("server"), Integer.parseInt(uri.getQueryParameter("port")),
                    uri.getQueryParameter("user"), uri.getQueryParameter("pass"), uri.getQueryParameter("secret"));
            return settings.isValid() ? settings : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The settings as a JSON text, read back by fromJson (how the proxy list is saved). */
    public String toJson() {
        try {
            return new JSONObject().put("type", type.name()).put("address", address).put("port", port)
                    .put("user", user).put("password", password).put("secret", secret).toString();
        } catch (JSONException e) {
            // Not expected with these string and int values, so it is turned into an unchecked
            // exception rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /** Null when the text is not saved settings. */
    public static ProxySettings fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // An unknown type name makes Type.valueOf throw, and a missing type, address or port
            // fails its getter. Both give null. Missing credentials read back as empty text.
            return new ProxySettings(Type.valueOf(o.getString("type")), o.getString("address"), o.getInt("port"),
                    o.optString("user"), o.optString("password"), o.optString("secret"));
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** Saves these settings as the client's current proxy. */
    public void toSharedPreferences(SharedPreferences.Editor editor) {
        // Only stages the write; the caller must still apply or commit the editor.
        editor.putString("proxy_current", toJson());
    }

    public boolean isValid() {
        // Requires a non-empty address and a port from 1 to 65535. Only MTPROTO additionally needs
        // a secret.
        return type != null && address != null && address.length() > 0 && port > 0 && port <= 65535
                && (type != Type.MTPROTO || secret.length() > 0);
    }

    public Type getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getSecret() {
        return secret;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProxySettings)) {
            return false;
        }
        ProxySettings p = (ProxySettings) o;
        // address may be null when built without one, so it alone is compared null-tolerantly.
        // hashCode uses the same six fields, keeping the two consistent.
        return type == p.type && port == p.port && Objects.equals(address, p.address) && user.equals(p.user)
                && password.equals(p.password) && secret.equals(p.secret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, address, port, user, password, secret);
    }
}
