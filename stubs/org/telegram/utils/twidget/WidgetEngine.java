// Stand-in for the bot widget script runtime (a sandboxed renderer that can't be had here): it runs the plain widget script described below.
/*
 * A widget script here is a JSON object:
 *   "height"  its content height in CSS px,
 *   "targets" {id: [left, top, width, height]} in CSS px, "claims" {id: "h"/"v"/"t" letters} the
 *             gestures a target wants (default "t"),
 *   "steps"   its checks, in order, each with "id" and "name" and one of:
 *     "on": "tap ok" | "press ok" | "drag a b" | "cancel a" | "theme dark" | "visible false" | ...:
 *           waits for that event; the first event to come decides it, pass or fail ("got ..."),
 *     "intl": {request}, "want": text: asks host.intl at start and compares the answer,
 *     "read": "sdk.context.canQuery" (roots sdk, safeArea, host), "want": text: compares a value,
 *     "request": method ["want": text]: asks the bot through the host; passes on code 0 (and want),
 *     "throw": message: the widget dies with "error: message",
 *     "spin": ms: passes at once, or past the engine's budget the widget dies with "timeout";
 *   a step may carry "call": {bridge action}, done when the step passes (at start if it has no "on").
 * Verdicts are {"status": running|awaiting|done, "checks": [[id, name, status, detail]], "n": counts,
 * "targets": {id: box in px}}; they are sent only in conformance mode.
 */
package org.telegram.utils.twidget;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

import java.util.HashMap;
import java.util.Iterator;

final class WidgetEngine {

    static volatile boolean conforming;
    private static final long BUDGET_MS = 2000;

    static void conformance(boolean on) {
        conforming = on;
    }

    private final WidgetSandboxSession host;
    private final String source;
    private JSONObject script;
    private JSONArray steps;
    private final HashMap<String, String[]> rows = new HashMap<>();
    private final HashMap<Long, JSONObject> requests = new HashMap<>();
    private JSONObject targets = new JSONObject();
    private boolean started, closed, dead;
    private int widthPx;
    private String downId;
    private float downX, downY;
    private long downTime, nextRequest = 1;

    WidgetEngine(WidgetSandboxSession host, String source) {
        this.host = host;
        this.source = source;
    }

    synchronized void start(int widthPx) {
        if (started || closed) return;
        started = true;
        this.widthPx = widthPx;
        try {
            script = new JSONObject(source);
        } catch (Exception e) {
            die("parse: " + e.getMessage());
            return;
        }
        steps = script.optJSONArray("steps");
        if (steps == null) steps = new JSONArray();
        JSONObject boxes = script.optJSONObject("targets");
        try {
            for (Iterator<String> it = boxes == null ? null : boxes.keys(); it != null && it.hasNext(); ) {
                String id = it.next();
                JSONArray b = boxes.getJSONArray(id), px = new JSONArray();
                for (int i = 0; i < 4; i++) px.put(b.optDouble(i) * AndroidUtilities.density);
                targets.put(id, px);
            }
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                rows.put(step.optString("id"), new String[] { step.optString("name"), "pending", "" });
            }
        } catch (Exception e) {
            die("parse: " + e.getMessage());
            return;
        }
        report("running");
        host.frame(Math.round(script.optInt("height") * AndroidUtilities.density));
        for (int i = 0; i < steps.length() && !dead; i++) {
            JSONObject step = steps.optJSONObject(i);
            if (!step.has("on")) run(step);
        }
        report(null);
    }

    /** Runs a step that needs no event. */
    private void run(JSONObject step) {
        String id = step.optString("id");
        try {
            if (step.has("throw")) {
                host.failure(step.optString("throw"));
                die("error: " + step.optString("throw"));
            } else if (step.has("spin")) {
                if (step.optLong("spin") > BUDGET_MS) die("timeout");
                else resolve(step, true, step.optLong("spin") + " ms");
            } else if (step.has("intl")) {
                String got = host.intl(new JSONObject(step.getJSONObject("intl").toString()));
                resolve(step, got.equals(step.optString("want")), got);
            } else if (step.has("read")) {
                Object value = new JSONObject().put("sdk", new JSONObject(host.sdk))
                    .put("safeArea", new JSONObject(host.safeArea))
                    .put("host", new JSONObject().put("version", host.version).put("locale", host.locale)
                        .put("width", Math.round(widthPx / AndroidUtilities.density)));
                for (String key : step.optString("read").split("\\.")) {
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
                }
                String got = String.valueOf(value);
                resolve(step, got.equals(step.optString("want")), got);
            } else if (step.has("request")) {
                long rid = nextRequest++;
                requests.put(rid, step);
                JSONObject viewer = new JSONObject(host.sdk).optJSONObject("context");
                viewer = viewer == null ? null : viewer.optJSONObject("viewer");
                host.request(rid, step.optString("request"), viewer != null && viewer.optBoolean("premium"));
            } else {
                resolve(step, true, "");
            }
        } catch (Exception e) {
            rows.get(id)[1] = "fail";
            rows.get(id)[2] = String.valueOf(e.getMessage());
        }
    }

    private void resolve(JSONObject step, boolean ok, String detail) {
        String[] row = rows.get(step.optString("id"));
        row[1] = ok ? "pass" : "fail";
        row[2] = ok ? detail : "got " + detail;
        JSONObject call = step.optJSONObject("call");
        if (ok && call != null) host.action(call);
    }

    /** The first step still waiting for an event decides on this one. */
    synchronized void event(String event) {
        if (!started || closed || dead) return;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            if (step.has("on") && "pending".equals(rows.get(step.optString("id"))[1])) {
                resolve(step, event.equals(step.optString("on")), event);
                report(null);
                return;
            }
        }
    }

    synchronized void answer(long id, int code, String result) {
        JSONObject step = requests.remove(id);
        if (step == null || closed || dead) return;
        boolean ok = code == 0 && (!step.has("want") || step.optString("want").equals(result));
        resolve(step, ok, code == 0 ? String.valueOf(result) : "code " + code);
        report(null);
    }

    synchronized void theme(String scheme) {
        if (!started || closed || dead) return;
        host.frame(Math.round(script.optInt("height") * AndroidUtilities.density));
        try {
            event("theme " + (new JSONObject(scheme).optBoolean("dark") ? "dark" : "light"));
        } catch (Exception ignore) {
        }
    }

    synchronized void touch(int action, float x, float y) {
        if (!started || closed || dead) return;
        if (action == 0) {
            downId = hit(x, y);
            downX = x;
            downY = y;
            downTime = System.currentTimeMillis();
            String claims = downId == null ? "" : script.optJSONObject("claims") == null ? "t"
                : script.optJSONObject("claims").optString(downId, "t");
            host.gesture(claims.contains("h"), claims.contains("v"), claims.contains("t"));
        } else if (downId != null && action == 3) {
            event("cancel " + downId);
            downId = null;
        } else if (downId != null && action == 2) {
            String upId = hit(x, y), id = downId;
            downId = null;
            if (id.equals(upId) && Math.hypot(x - downX, y - downY) < 10 * AndroidUtilities.density) {
                event((System.currentTimeMillis() - downTime >= 300 ? "press " : "tap ") + id);
            } else {
                event("drag " + id + " " + (upId == null ? "out" : upId));
            }
        }
    }

    synchronized void close() {
        closed = true;
    }

    private String hit(float x, float y) {
        for (Iterator<String> it = targets.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONArray b = targets.optJSONArray(id);
            if (x >= b.optDouble(0) && y >= b.optDouble(1) && x <= b.optDouble(0) + b.optDouble(2) && y <= b.optDouble(1) + b.optDouble(3)) {
                return id;
            }
        }
        return null;
    }

    private void die(String reason) {
        dead = true;
        try {
            host.diagnostics(new JSONObject().put("dead", reason));
        } catch (Exception ignore) {
        }
    }

    /** Sends the verdict: status given, or awaiting while a step is pending, else done. */
    private void report(String status) {
        try {
            JSONArray checks = new JSONArray();
            JSONObject n = new JSONObject();
            boolean pending = false;
            for (int i = 0; i < steps.length(); i++) {
                String id = steps.getJSONObject(i).optString("id");
                String[] row = rows.get(id);
                checks.put(new JSONArray().put(id).put(row[0]).put(row[1]).put(row[2]));
                n.put(row[1], n.optInt(row[1]) + 1);
                pending |= "pending".equals(row[1]);
            }
            String s = status != null ? status : pending ? "awaiting" : "done";
            host.verdict(new JSONObject().put("status", s).put("checks", checks).put("n", n)
                .put("targets", targets).toString());
        } catch (Exception ignore) {
        }
    }
}
