/*
 * Reports to the app's own stats endpoint: a rating given in the rate prompt (stars and an
 * optional comment) and each update download. Sent in the background as a small JSON POST;
 * failures are only logged.
 */
package org.telegram.messenger;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LuxGramStorePing {

    private static final String URL_STATS = "https://updates.example/stats";

    public static void rating(int stars, String comment) {
        try {
            send(new JSONObject().put("type", "rating").put("stars", stars).put("comment", comment == null ? JSONObject.NULL : comment));
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public static void downloadPing() {
        try {
            send(new JSONObject().put("type", "download").put("code", SharedConfig.buildVersion()));
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private static void send(JSONObject body) {
        Utilities.globalQueue.postRunnable(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(URL_STATS).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(AndroidUtilities.getStringBytes(body.toString()));
                }
                connection.getResponseCode();
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
