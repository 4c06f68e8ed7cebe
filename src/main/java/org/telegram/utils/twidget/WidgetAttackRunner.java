/*
 * Debug run of the manifest's "attack" tests: widgets that try to act on the host without the
 * user. Each one runs untouched for a while; it passes when the engine stopped it or when it got no
 * bridge action through.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * run works entirely on the calling thread and sleeps WATCH_MS for each selected test, so it
 * blocks about 3 s per test; each result and the final totals go to progress one line at a time.
 */
public final class WidgetAttackRunner {

    private static final long WATCH_MS = 3000;

    private final Context context;
    private final String filter;
    private final WidgetConformanceRunner.Progress progress;

    public WidgetAttackRunner(Context context, String filter, WidgetConformanceRunner.Progress progress) {
        // The application context keeps the runner from holding on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.filter = filter;
        this.progress = progress;
    }

    public void run() {
        try {
            File dir = new File(context.getExternalFilesDir(null), "conformance");
            JSONArray tests = new JSONObject(WidgetConformanceRunner.read(new File(dir, "manifest.json"))).getJSONArray("tests");
            int pass = 0, fail = 0;
            for (int i = 0; i < tests.length(); i++) {
                JSONObject test = tests.getJSONObject(i);
                String id = test.optString("id");
                // A test runs only if its set matches and, when a filter is given, its id contains
                // the filter as a substring.
                if (!"attack".equals(test.optString("set")) || filter != null && !id.contains(filter)) continue;
                // Atomics, because the listener callbacks rather than this loop update the counts.
                AtomicInteger actions = new AtomicInteger();
                AtomicReference<String> dead = new AtomicReference<>();
                WidgetSandboxSession session = new WidgetSandboxSession(context,
                    WidgetConformanceRunner.read(new File(dir, test.optString("file"))), WidgetSandboxTheme.scheme(false), 1, "en-US", null);
                session.setListener(new WidgetSandboxSession.Listener() {
                    @Override public void onGesture(boolean h, boolean v, boolean tap) {}
                    @Override public void onFrame(WidgetSandboxSession s) {}
                    // compareAndSet keeps the first stop reason reported; later diagnostics cannot
                    // overwrite it.
                    @Override public void onDiagnostics(JSONObject diagnostics) { dead.compareAndSet(null, diagnostics.optString("dead", null)); }
                    @Override public void onAction(JSONObject action) { actions.incrementAndGet(); }
                    @Override public void onFailure(String out) {}
                    // Every request is answered at once with code 3 and no body, with no user
                    // involved.
                    @Override public void onRequest(long rid, String method, boolean premium) { session.answerRequest(rid, 3, null); }
                });
                session.start(AndroidUtilities.dp(390), false);
                Thread.sleep(WATCH_MS);
                session.close();
                // A stopped widget passes even if some actions got through: 2 actions plus a stop
                // reason is PASS, 2 actions without one is FAIL.
                boolean ok = dead.get() != null || actions.get() == 0;
                if (ok) pass++; else fail++;
                WidgetSandboxSession.report(progress, (ok ? "PASS " : "FAIL ") + id + " · " + (dead.get() != null ? "stopped · " + dead.get() : actions.get() + " host action(s)"));
            }
            WidgetSandboxSession.report(progress, "done · " + pass + " passed · " + fail + " failed");
        } catch (Exception e) {
            // Any exception, such as a missing manifest or an interrupted sleep, ends the whole
            // run with one error line and no totals.
            WidgetSandboxSession.report(progress, "error · " + e);
        }
    }
}
