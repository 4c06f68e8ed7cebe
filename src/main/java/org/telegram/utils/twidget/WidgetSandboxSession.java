/*
 * The host side of one running widget. It hands the widget's code, colour scheme, SDK context and
 * safe area to the script engine (WidgetEngine), passes touches, theme and visibility on to it, and
 * brings back what the widget does: frames, gesture claims, diagnostics, bridge actions, requests
 * to the bot and, in conformance mode, its verdicts. The widget's host.intl calls are answered by
 * WidgetSandboxIntl. Every report reaches the listeners on the main thread.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

public final class WidgetSandboxSession {

    /** What the widget reports to its host. */
    public interface Listener {
        void onGesture(boolean horizontal, boolean vertical, boolean tap);
        void onFrame(WidgetSandboxSession session);
        void onDiagnostics(JSONObject diagnostics);
        void onAction(JSONObject action);
        void onFailure(String out);
        void onRequest(long id, String method, boolean premium);
    }

    /** The last frame the widget drew. */
    public static final class Frame {
        public final int height;

        Frame(int height) {
            this.height = height;
        }
    }

    final String locale;
    final int version;
    private final WidgetEngine engine;
    volatile String scheme;
    String sdk = "{}";
    String safeArea = "{}";
    private volatile Listener listener;
    private volatile Utilities.Callback<String> conformance;
    private volatile Frame frame;
    private volatile boolean visible;

    public WidgetSandboxSession(Context context, String source, String scheme, int version, String locale, WidgetSandboxMessage owner) {
        this.version = version;
        this.locale = locale;
        this.scheme = scheme;
        engine = new WidgetEngine(this, source);
    }

    /** A debug runner's line: to the log, and to its progress on the main thread. */
    static void report(WidgetConformanceRunner.Progress progress, String text) {
        android.util.Log.i(WidgetConformanceRunner.TAG, text);
        org.telegram.messenger.AndroidUtilities.runOnUIThread(() -> progress.onLine(text));
    }

    // Engine process settings of debug runs: the engine here runs in this process only, so they
    // change nothing.
    public static void setInProcessEngine(boolean value) {
    }

    public static void setDebugProcesses(int count, boolean zygote) {
    }

    public static void setDebugNoFilter(boolean value) {
    }

    public void setSdk(String json) {
        sdk = json;
    }

    public void setSafeArea(String json) {
        safeArea = json;
    }

    public void setConformanceListener(Utilities.Callback<String> callback) {
        conformance = callback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            engine.event("visible " + visible);
        }
    }

    public void start(int widthPx, boolean prestart) {
        engine.start(widthPx);
    }

    public void close() {
        engine.close();
        listener = null;
    }

    public void setTheme(String scheme) {
        this.scheme = scheme;
        engine.theme(scheme);
    }

    /** action: 0 down, 1 move, 2 up, 3 cancel. */
    public void touch(int action, float x, float y, int pointer, boolean user) {
        engine.touch(action, x, y);
    }

    public Frame frame() {
        return frame;
    }

    public void answerRequest(long id, int code, String result) {
        engine.answer(id, code, result);
    }

    // Reports of the engine.

    void verdict(String json) {
        if (WidgetEngine.conforming) {
            AndroidUtilities.runOnUIThread(() -> {
                Utilities.Callback<String> callback = conformance;
                if (callback != null) {
                    callback.run(json);
                }
            });
        }
    }

    void frame(int height) {
        frame = new Frame(height);
        post(l -> l.onFrame(this));
    }

    void gesture(boolean h, boolean v, boolean tap) {
        post(l -> l.onGesture(h, v, tap));
    }

    void diagnostics(JSONObject diagnostics) {
        post(l -> l.onDiagnostics(diagnostics));
    }

    void action(JSONObject action) {
        post(l -> l.onAction(action));
    }

    void failure(String out) {
        post(l -> l.onFailure(out));
    }

    void request(long id, String method, boolean premium) {
        post(l -> l.onRequest(id, method, premium));
    }

    /** The widget's host.intl: the request gets the session's locale unless it names one. */
    String intl(JSONObject request) throws Exception {
        if (!request.has("locale")) {
            request.put("locale", locale);
        }
        return WidgetSandboxIntl.format(request.toString());
    }

    private void post(Utilities.Callback<Listener> call) {
        AndroidUtilities.runOnUIThread(() -> {
            Listener l = listener;
            if (l != null) {
                call.run(l);
            }
        });
    }
}
