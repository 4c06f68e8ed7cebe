/*
 * Debug load run: shows the widget of every matching "auto" test at once in the given layout and,
 * for measureMs (a second when 0), taps each one in turn, or drags across it with drag set, timing
 * how long the host takes to hand each touch to the widget.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class WidgetStressRunner {

    private final Context context;
    private final LinearLayout root;
    private final String pass, filter, deviceClass;
    private final int measureMs;
    private final WidgetConformanceRunner.Progress progress;
    private boolean drag;

    public WidgetStressRunner(Context context, LinearLayout root, String pass, String filter, int measureMs, String deviceClass, WidgetConformanceRunner.Progress progress) {
        this.context = context;
        this.root = root;
        // The pass name only labels the report line; null becomes "measure".
        this.pass = pass != null ? pass : "measure";
        this.filter = filter;
        // A measure time of zero or less becomes one second, so 0 or -5 both run the loop for 1000
        // ms.
        this.measureMs = measureMs > 0 ? measureMs : 1000;
        this.deviceClass = deviceClass;
        this.progress = progress;
    }

    /**
     * Returns this so it can be chained after the constructor; it must be set before run, whose
     * loop reads it in every round.
     */
    public WidgetStressRunner setDrag(boolean drag) {
        this.drag = drag;
        return this;
    }

    /**
     * Blocks its caller for up to five seconds while the views are added, half a second more, then
     * the measure time. The views are made and removed on the main thread, while the touches are
     * sent from the calling thread.
     */
    public void run() {
        ArrayList<WidgetSandboxMessage> views = new ArrayList<>();
        try {
            File dir = new File(context.getExternalFilesDir(null), "conformance");
            JSONArray tests = new JSONObject(WidgetConformanceRunner.read(new File(dir, "manifest.json"))).getJSONArray("tests");
            ArrayList<String> sources = new ArrayList<>();
            for (int i = 0; i < tests.length(); i++) {
                JSONObject t = tests.getJSONObject(i);
                // A test is kept when its set is "auto" and, if a filter is given, its id contains
                // it; an empty filter keeps every auto test.
                if ("auto".equals(t.optString("set")) && (filter == null || t.optString("id").contains(filter))) {
                    sources.add(WidgetConformanceRunner.read(new File(dir, t.optString("file"))));
                }
            }
            // The latch holds the loop back until the main thread has added every view; after five
            // seconds the run goes on either way.
            CountDownLatch added = new CountDownLatch(1);
            AndroidUtilities.runOnUIThread(() -> {
                for (String source : sources) {
                    WidgetSandboxMessage view = new WidgetSandboxMessage(context, UserConfig.selectedAccount, 0, source, false);
                    views.add(view);
                    // Full width and wrap-content height: the width reaching onSizeChanged is what
                    // starts each session, and the height is the widget's frame height, the kept
                    // one, or 0.
                    root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                added.countDown();
            });
            added.await(5, TimeUnit.SECONDS);
            // Half a second for layout, so the views have a size and their sessions have started
            // before the first touch.
            Thread.sleep(500);
            long end = System.currentTimeMillis() + measureMs, total = 0, max = 0;
            int touches = 0;
            // With no matching tests the loop never runs, and the report shows 0 touches with an
            // average of 0.
            while (System.currentTimeMillis() < end && !views.isEmpty() && !Thread.currentThread().isInterrupted()) {
                for (WidgetSandboxMessage view : views) {
                    float w = view.getWidth(), y = view.getHeight() / 2f;
                    // A tap is s = 0 down and s = 1 up at the centre. A drag with 10 steps sends
                    // down at x = 0, moves at w·s/11 for s = 1..10, and up at s = 11, which lands
                    // on x = w.
                    int steps = drag ? 10 : 0;
                    for (int s = 0; s <= steps + 1; s++) {
                        // Only the call into the session is timed, in nanoseconds.
                        long t = System.nanoTime();
                        view.session().touch(s == 0 ? 0 : s > steps ? 2 : 1, drag ? w * s / (steps + 1) : w / 2, y, 0, true);
                        t = System.nanoTime() - t;
                        total += t;
                        max = Math.max(max, t);
                        touches++;
                    }
                }
                // About one 60 Hz frame passes between rounds over all views.
                Thread.sleep(16);
            }
            // Nanoseconds become microseconds by dividing by 1000: 4,000,000 ns over 200 touches
            // gives avg 20 µs.
            WidgetSandboxSession.report(progress, "stress · " + pass + (deviceClass != null ? " · " + deviceClass : "") + " · " + views.size() + " widgets · "
                + touches + " touches · avg " + (touches == 0 ? 0 : total / touches / 1000) + " µs · max " + max / 1000 + " µs");
        } catch (Exception e) {
            // Any failure ends the run with an error line instead of the stress line, an
            // unreadable manifest or an interrupted sleep included.
            WidgetSandboxSession.report(progress, "error · " + e);
        } finally {
            // On success or failure, each session is closed and its view removed on the main
            // thread.
            AndroidUtilities.runOnUIThread(() -> {
                for (WidgetSandboxMessage view : views) {
                    view.session().close();
                    root.removeView(view);
                }
            });
        }
    }
}
