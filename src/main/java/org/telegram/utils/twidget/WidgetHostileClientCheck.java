/*
 * Debug check that a hostile host cannot decide a widget's checks: every "auto" test's widget gets
 * answers to requests it never made, touches at no point and without a down, and a broken colour
 * scheme. Its verdict must stay as it was before.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * run blocks the calling thread about 600 ms per "auto" test, and reports one line per test, then
 * a closing line.
 */
public final class WidgetHostileClientCheck {

    private final Context context;
    private final WidgetConformanceRunner.Progress progress;

    public WidgetHostileClientCheck(Context context, WidgetConformanceRunner.Progress progress) {
        this.context = context.getApplicationContext();
        this.progress = progress;
    }

    public void run() {
        // Switched on for the whole run and back off in finally, even when a test throws.
        WidgetEngine.conformance(true);
        try {
            File dir = new File(context.getExternalFilesDir(null), "conformance");
            JSONArray tests = new JSONObject(WidgetConformanceRunner.read(new File(dir, "manifest.json"))).getJSONArray("tests");
            for (int i = 0; i < tests.length(); i++) {
                JSONObject test = tests.getJSONObject(i);
                if (!"auto".equals(test.optString("set"))) continue;
                AtomicReference<String> verdict = new AtomicReference<>();
                WidgetSandboxSession session = new WidgetSandboxSession(context,
                    WidgetConformanceRunner.read(new File(dir, test.optString("file"))), WidgetSandboxTheme.scheme(false), 1, "en-US", null);
                // The listener keeps only the latest verdict the session reports.
                session.setConformanceListener(verdict::set);
                session.start(AndroidUtilities.dp(390), false);
                // The first pause lets the widget reach its verdict before any hostile input.
                Thread.sleep(300);
                String before = verdict.get();
                // Long.MAX_VALUE is an id no request was given.
                session.answerRequest(Long.MAX_VALUE, 0, "{}");
                // Three touches with different first arguments and no prior down: one at NaN
                // coordinates, one at negative coordinates, one at the origin.
                session.touch(0, Float.NaN, Float.NaN, 0, true);
                session.touch(2, -1, -1, 0, true);
                session.touch(3, 0, 0, 0, true);
                session.setTheme("not a scheme");
                Thread.sleep(300);
                session.close();
                // A test passes only with a verdict before and the same one after; no verdict
                // before is FAIL even if nothing changed.
                boolean ok = before != null && before.equals(verdict.get());
                WidgetSandboxSession.report(progress, (ok ? "PASS " : "FAIL ") + test.optString("id") + (ok ? " · held" : " · verdict changed"));
            }
            WidgetSandboxSession.report(progress, "hostile client · done");
        } catch (Exception e) {
            WidgetSandboxSession.report(progress, "error · " + e);
        } finally {
            WidgetEngine.conformance(false);
        }
    }
}
