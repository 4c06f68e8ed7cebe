/*
 * Debug check of the engine's session pool: starts the widget of every "auto" test of the
 * conformance manifest at once, checks that each one draws its first frame, then closes them all.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

import java.io.File;
import java.util.ArrayList;

/**
 * All sessions stay open together until the end, so the pool has to hold one per "auto" test at
 * once.
 */
public final class WidgetPoolCheck {

    private final Context context;
    private final WidgetConformanceRunner.Progress progress;

    public WidgetPoolCheck(Context context, WidgetConformanceRunner.Progress progress) {
        this.context = context.getApplicationContext();
        this.progress = progress;
    }

    public void run() {
        // Declared outside the try so finally closes every session started, even after an
        // exception.
        ArrayList<WidgetSandboxSession> sessions = new ArrayList<>();
        try {
            File dir = new File(context.getExternalFilesDir(null), "conformance");
            JSONArray tests = new JSONObject(WidgetConformanceRunner.read(new File(dir, "manifest.json"))).getJSONArray("tests");
            int ready = 0;
            for (int i = 0; i < tests.length(); i++) {
                JSONObject test = tests.getJSONObject(i);
                if (!"auto".equals(test.optString("set"))) continue;
                WidgetSandboxSession session = new WidgetSandboxSession(context,
                    WidgetConformanceRunner.read(new File(dir, test.optString("file"))), WidgetSandboxTheme.scheme(false), 1, "en-US", null);
                sessions.add(session);
                session.start(AndroidUtilities.dp(390), false);
                // The frame is checked right after start, with no wait.
                if (session.frame() != null) ready++;
                else WidgetSandboxSession.report(progress, "FAIL " + test.optString("id") + " · no frame");
            }
            // The total counts every session started, so 11 framed of 12 reads "11 of 12"; after
            // an exception this line is skipped.
            WidgetSandboxSession.report(progress, "pool · " + ready + " of " + sessions.size() + " started");
        } catch (Exception e) {
            WidgetSandboxSession.report(progress, "error · " + e);
        } finally {
            for (WidgetSandboxSession session : sessions) session.close();
        }
    }
}
