/*
 * Keeps the user's AI chat endpoint, model name and API key in a private SharedPreferences file,
 * with the key encrypted by an AES-GCM key held in the Android Keystore. The getters catch
 * exceptions and fall back to the defaults or to an empty key. save checks its input and writes
 * all fields through one editor. encrypt and decrypt share getOrCreateKey, which creates the
 * keystore key on first use. The stored key is the Base64 of the IV followed by the ciphertext.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Secure storage for user-owned AI endpoint settings. */
public final class LuxGramAIConfig {

    public static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1/chat/completions";
    public static final String DEFAULT_MODEL = "gpt-4o-mini";

    private static final String PREFS = "luxgram_ai_tools";
    /**
     * Names the keystore entry; changing it would make decrypt use a new key, so keys stored
     * before would fail to decrypt and read as empty.
     */
    private static final String KEY_ALIAS = "luxgram_ai_api_key_v1";
    private static final String KEY_ENDPOINT = "endpoint";
    private static final String KEY_MODEL = "model";
    private static final String KEY_API_KEY = "api_key_encrypted";

    private LuxGramAIConfig() {
    }

    /**
     * Throws before the application context is set; every getter catches this and returns its
     * default.
     */
    private static SharedPreferences prefs() {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            throw new IllegalStateException("Application context is not ready");
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getEndpoint() {
        try {
            return prefs().getString(KEY_ENDPOINT, DEFAULT_ENDPOINT);
        } catch (Exception ignored) {
            return DEFAULT_ENDPOINT;
        }
    }

    public static String getModel() {
        try {
            return prefs().getString(KEY_MODEL, DEFAULT_MODEL);
        } catch (Exception ignored) {
            return DEFAULT_MODEL;
        }
    }

    public static String getApiKey() {
        try {
            String encoded = prefs().getString(KEY_API_KEY, "");
            if (TextUtils.isEmpty(encoded)) {
                return "";
            }
            return decrypt(encoded);
        } catch (Exception e) {
            // Decryption failures, such as a keystore key that was replaced, are logged and
            // treated as no key.
            FileLog.e(e);
            return "";
        }
    }

    public static void save(String endpoint, String model, String apiKey) throws Exception {
        String trimmedEndpoint = endpoint == null ? "" : endpoint.trim();
        // A null, empty or malformed endpoint throws MalformedURLException here, and it reaches
        // the caller.
        URL url = new URL(trimmedEndpoint);
        // Only https with a non-empty host is accepted; a plain http URL or one with no host is
        // rejected before anything is written.
        if (!"https".equalsIgnoreCase(url.getProtocol()) || TextUtils.isEmpty(url.getHost())) {
            throw new IllegalArgumentException("AI endpoint must use HTTPS");
        }
        String trimmedModel = model == null ? "" : model.trim();
        if (TextUtils.isEmpty(trimmedModel)) {
            throw new IllegalArgumentException("AI model is required");
        }
        SharedPreferences.Editor editor = prefs().edit()
            .putString(KEY_ENDPOINT, trimmedEndpoint)
            .putString(KEY_MODEL, trimmedModel);
        String trimmedKey = apiKey == null ? "" : apiKey.trim();
        // A blank key leaves the stored encrypted key untouched, so endpoint or model can change
        // without re-entering it.
        if (!TextUtils.isEmpty(trimmedKey)) {
            editor.putString(KEY_API_KEY, encrypt(trimmedKey));
        }
        editor.apply();
    }

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // If the alias holds something other than a secret key, a new key is generated under the
        // same alias.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            Key key = keyStore.getKey(KEY_ALIAS, null);
            if (key instanceof SecretKey) {
                return (SecretKey) key;
            }
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build();
        generator.init(spec);
        return generator.generateKey();
    }

    private static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Layout is IV first, then ciphertext with the GCM tag appended; decrypt assumes the IV is
        // the first 12 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
        buffer.put(iv);
        buffer.put(encrypted);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    private static String decrypt(String encoded) throws Exception {
        byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
        // A payload of 12 bytes or fewer cannot hold an IV plus data, so it reads as an empty key.
        if (payload.length <= 12) {
            return "";
        }
        byte[] iv = new byte[12];
        byte[] data = new byte[payload.length - iv.length];
        System.arraycopy(payload, 0, iv, 0, iv.length);
        System.arraycopy(payload, iv.length, data, 0, data.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is checked in doFinal, which throws if the data was altered or the key
        // differs; getApiKey turns that into an empty key.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
