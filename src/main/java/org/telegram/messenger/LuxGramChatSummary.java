/*
 * Turns the chat's messages into a plain-text transcript, sends it to the configured
 * chat-completions endpoint and shows the returned text in a dialog with a copy button. summarize
 * runs its checks and builds the transcript on the calling thread. It then posts request to the
 * background queue, and the result goes back to the UI thread for showResult. request catches
 * every failure and turns it into a localized message, so showResult always gets text to display.
 * readLimited bounds how much of the response body is buffered.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Per-chat AI summary ("خلاصه‌ساز فارسی"). Summarises the conversation currently shown in a chat
 * into a few Persian bullet points using the OpenAI-compatible model configured in
 * {@link LuxGramAIConfig}, and shows the result in a dialog.
 *
 * The request runs off the UI thread over HTTPS only: a bounded read (size cap), redirects off,
 * non-https endpoints refused. Best-effort: any failure shows a calm message instead of touching the app.
 */
public final class LuxGramChatSummary {

    /** Cap on messages fed to the model (newest N) to bound latency and cost. */
    private static final int MAX_MESSAGES = 80;
    /** Cap on the transcript size (chars) to keep the prompt bounded. */
    private static final int MAX_CHARS = 12000;
    /** Cap on the response bytes read. */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    /**
     * Static helpers only.
     */
    private LuxGramChatSummary() {
    }

    /**
     * Summarise {@code messages} (oldest first) within {@code fragment} and show the result in a
     * dialog. Shows a hint instead if no API key is set or there is nothing to summarise.
     */
    public static void summarize(final BaseFragment fragment, final ArrayList<MessageObject> messages) {
        try {
            // Returns without feedback when the fragment is not attached to an activity.
            if (fragment == null || fragment.getParentActivity() == null) {
                return;
            }
            if (TextUtils.isEmpty(LuxGramAIConfig.getApiKey())) {
                Toast.makeText(fragment.getParentActivity(),
                        LocaleController.getString(R.string.LuxGramAiNoKey), Toast.LENGTH_LONG).show();
                return;
            }
            final String transcript = buildTranscript(messages);
            if (TextUtils.isEmpty(transcript)) {
                Toast.makeText(fragment.getParentActivity(),
                        LocaleController.getString(R.string.LuxGramAiSummaryEmpty), Toast.LENGTH_SHORT).show();
                return;
            }
            // The "working" toast is queued on the UI thread ahead of the background request.
            AndroidUtilities.runOnUIThread(() -> {
                try {
                    Toast.makeText(fragment.getParentActivity(),
                            LocaleController.getString(R.string.LuxGramAiWorking), Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
            });
            Utilities.globalQueue.postRunnable(() -> {
                // A blocking network call on the background queue; it can take up to 15 s to
                // connect plus 45 s to read.
                final String result = request(transcript);
                AndroidUtilities.runOnUIThread(() -> showResult(fragment, result));
            });
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    /** Build an oldest-first transcript of the newest conversation messages. */
    private static String buildTranscript(ArrayList<MessageObject> messages) {
        // A null or empty list yields "", which summarize reports with the "empty" toast.
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int taken = 0;
        // iterate from the end of the list and prepend each line to the transcript
        for (int i = messages.size() - 1; i >= 0 && taken < MAX_MESSAGES && sb.length() < MAX_CHARS; i--) {
            try {
                MessageObject m = messages.get(i);
                if (m == null || m.messageOwner == null) {
                    continue;
                }
                // Service actions are skipped; only messages with text are used.
                if (m.messageOwner.action != null) {
                    continue;
                }
                String text = m.messageOwner.message;
                if (TextUtils.isEmpty(text)) {
                    continue;
                }
                // A single message contributes at most 1500 characters plus its speaker label.
                if (text.length() > 1500) {
                    text = text.substring(0, 1500);
                }
                String who;
                if (m.isOutOwner()) {
                    // Outgoing messages get a fixed label instead of a name.
                    who = "من";
                } else {
                    // The sender is looked up under the selected account. A sender not found as a
                    // user is shown as "?".
                    TLRPC.User u = MessagesController.getInstance(UserConfig.selectedAccount).getUser(m.getSenderId());
                    who = (u != null ? UserObject.getFirstName(u) : "?");
                }
                // Newlines become spaces, so every message stays on one transcript line.
                sb.insert(0, who + ": " + text.replace('\n', ' ') + "\n");
                taken++;
            } catch (Throwable ignored) {
            }
        }
        // Trimming removes the trailing newline. If every message was skipped, the result is "".
        return sb.toString().trim();
    }

    /** Blocking summarisation; returns the summary text or a fallback message. */
    private static String request(String transcript) {
        try {
            String endpoint = LuxGramAIConfig.getEndpoint();
            String model = LuxGramAIConfig.getModel();
            String apiKey = LuxGramAIConfig.getApiKey();

            URL url = new URL(endpoint);
            // A non-https endpoint returns the failure message before any connection is opened.
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                return LocaleController.getString(R.string.LuxGramAiRequestFailed);
            }
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response lands in the non-2xx branch and is
            // reported with its status.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(45000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + apiKey);

            JSONArray messages = new JSONArray();
            // A fixed system instruction comes first; the transcript goes in as the single user
            // message.
            messages.put(new JSONObject()
                    .put("role", "system")
                    .put("content", "\u062a\u0648 \u062e\u0644\u0627\u0635\u0647\u200c\u0633\u0627\u0632 \u0641\u0627\u0631\u0633\u06cc \u0644\u0648\u06a9\u0633\u200c\u06af\u0631\u0627\u0645 \u0647\u0633\u062a\u06cc. \u06af\u0641\u062a\u06af\u0648\u06cc \u0632\u06cc\u0631 \u0631\u0627 \u062f\u0631 \u06f3 \u062a\u0627 \u06f5 \u0646\u06a9\u062a\u0647\u0654 \u06a9\u0648\u062a\u0627\u0647 \u0641\u0627\u0631\u0633\u06cc \u062e\u0644\u0627\u0635\u0647 \u06a9\u0646\u061b "
                            + "\u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647\u200c\u0647\u0627 \u0631\u0627 \u062d\u0641\u0638 \u06a9\u0646\u060c \u062a\u0635\u062d\u06cc\u062d \u0627\u0645\u0644\u0627\u06cc\u06cc \u062c\u0632\u0626\u06cc \u0645\u062c\u0627\u0632 \u0627\u0633\u062a \u0648 \u0647\u06cc\u0686 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062c\u062f\u06cc\u062f \u0646\u0633\u0627\u0632."));
            messages.put(new JSONObject().put("role", "user").put("content", transcript));

            JSONObject payload = new JSONObject()
                    .put("model", model)
                    .put("messages", messages)
                    .put("max_completion_tokens", 700);

            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact body length up front, so the body is streamed with a
            // Content-Length header.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }

            int status;
            String raw;
            try {
                status = c.getResponseCode();
                // Non-2xx responses are read from the error stream, which may be null and is then
                // treated as "".
                InputStream is = (status >= 200 && status < 300) ? c.getInputStream() : c.getErrorStream();
                raw = is == null ? "" : readLimited(is);
            } finally {
                c.disconnect();
            }

            if (status < 200 || status >= 300) {
                // For example, status 401 yields the localized failure text followed by " (HTTP
                // 401)".
                return LocaleController.getString(R.string.LuxGramAiRequestFailed) + " (HTTP " + status + ")";
            }
            // Expects choices[0].message.content. Malformed JSON throws and reaches the catch,
            // which returns the generic failure text.
            JSONObject json = new JSONObject(raw);
            JSONArray choices = json.optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                return LocaleController.getString(R.string.LuxGramAiNoResult);
            }
            JSONObject msg0 = choices.getJSONObject(0).optJSONObject("message");
            String summary = msg0 == null ? "" : msg0.optString("content", "").trim();
            if (TextUtils.isEmpty(summary)) {
                return LocaleController.getString(R.string.LuxGramAiNoResult);
            }
            return summary;
        } catch (Throwable t) {
            FileLog.e(t);
            return LocaleController.getString(R.string.LuxGramAiRequestFailed);
        }
    }

    /**
     * The cap is checked before each chunk is written. Reading stops once 262,144 bytes are
     * stored, but the last chunk can carry the total up to 8191 bytes past the cap.
     */
    private static String readLimited(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        while ((n = is.read(buf)) > 0) {
            if (total >= MAX_RESPONSE_BYTES) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }
        try {
            is.close();
        } catch (Throwable ignored) {
        }
        // The bytes are decoded as UTF-8 only after reading stops.
        return out.toString("UTF-8");
    }

    private static void showResult(BaseFragment fragment, String summary) {
        try {
            final Activity activity = fragment.getParentActivity();
            // The activity may have closed during the request, so the dialog is skipped when it is
            // gone or finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder b = new AlertDialog.Builder(activity, fragment.getResourceProvider());
            b.setTitle(LocaleController.getString(R.string.LuxGramAiSummaryTitle));
            b.setMessage(summary);
            b.setPositiveButton(LocaleController.getString(R.string.Copy), (d, w) -> {
                // Copies the whole summary text to the clipboard.
                AndroidUtilities.addToClipboard(summary);
                try {
                    Toast.makeText(activity, LocaleController.getString(R.string.LuxGramCopied), Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
            });
            b.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
            b.show();
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }
}
