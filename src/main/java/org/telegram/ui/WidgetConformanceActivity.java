/*
 * Debug-only entry point that turns intent extras into one of several widget test runs and shows
 * their output on screen. onCreate and onNewIntent first try two one-shot commands: clearing
 * stored widget heights, or opening a bot profile. If neither applies, start builds a scrolling
 * monospace log once, configures WidgetSandboxSession from the extras and picks exactly one
 * runner. The runner executes on a background thread and reports each line through a Progress
 * callback that appends to the log and scrolls to the end. The views and worker thread are shared
 * across launches, so onNewIntent starts a new run only after the previous worker has ended.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.utils.twidget.WidgetAttackRunner;
import org.telegram.utils.twidget.WidgetBootRunner;
import org.telegram.utils.twidget.WidgetConformanceRunner;
import org.telegram.utils.twidget.WidgetProfileDebug;
import org.telegram.utils.twidget.WidgetSandboxSession;
import org.telegram.utils.twidget.WidgetStressRunner;

/**
 * Debug runner for the widget conformance, attack, boot, pool and stress
 * checks, driven by intent extras. Progress is shown in an on-screen log.
 * Finishes immediately outside BuildVars.DEBUG_PRIVATE_VERSION.
 */
public final class WidgetConformanceActivity extends Activity {
    /**
     * Created in onCreate only after the debug and one-shot checks pass; onNewIntent reads null
     * here as "this activity has no run UI".
     */
    private TextView log;
    /**
     * Thread of the current run. It is checked with isAlive before a new run starts and
     * interrupted on destroy.
     */
    private Thread worker;
    private LinearLayout root;
    /**
     * Null until the first start call builds the views, which makes the layout code run once per
     * activity.
     */
    private ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationLoader.postInitApplication();
        super.onCreate(savedInstanceState);
        // Non-debug builds close immediately without reading any extras.
        if (!BuildVars.DEBUG_PRIVATE_VERSION) {
            finish();
            return;
        }
        // A one-shot command does its work and finishes the activity without creating the log, so
        // no run starts.
        if (clearHeights(getIntent()) || openProfile(getIntent())) {
            finish();
            return;
        }
        log = new TextView(this);
        start(getIntent());
    }

    /**
     * {@code clearHeights} extra: wipes the stored widget heights of every
     * activated account.
     */
    private static boolean clearHeights(final Intent intent) {
        // Returns false when the extra is absent, so the caller falls through to the next command.
        if (!intent.getBooleanExtra("clearHeights", false)) {
            return false;
        }
        // Scans account slots 0 to 9 and skips those not activated. It returns true after the loop
        // even when no account was active.
        for (int acc = 0; acc < 10; acc++) {
            if (UserConfig.getInstance(acc).isClientActivated()) {
                MessagesStorage.getInstance(acc).clearWidgetHeights();
            }
        }
        Log.i("WidgetConformance", "widget heights cleared");
        return true;
    }

    /**
     * {@code profile} extra: applies the debug profile spec to the bot (given by
     * {@code bot} id or {@code botUsername}) and opens its profile, or, with
     * {@code fromChat}, opens the bot's chat and then its profile from there.
     */
    private boolean openProfile(final Intent intent) {
        // A missing extra means this is not a profile command; any non-null spec is handled here.
        final String spec = intent.getStringExtra("profile");
        if (spec == null) {
            return false;
        }
        // Bot id 0 means no id was given. Only then is botUsername resolved through the selected
        // account's known users and chats. If the name resolves to anything other than a user, the
        // id stays 0 and is passed on as is.
        long botId = intent.getLongExtra("bot", 0);
        String username = intent.getStringExtra("botUsername");
        if (botId == 0 && username != null) {
            TLObject object = MessagesController.getInstance(UserConfig.selectedAccount).getUserOrChat(username);
            if (object instanceof TLRPC.User) {
                botId = ((TLRPC.User) object).id;
            }
        }
        final long bot = botId;
        // When the spec is not applied, the command still counts as handled and returns true, so
        // no run starts.
        if (!WidgetProfileDebug.set(this, spec, bot)) {
            return true;
        }
        final boolean viaMember = intent.getBooleanExtra("fromChat", false);
        // Presentation is posted to the UI thread with a delay and pushes onto LaunchActivity's
        // last fragment. Nothing opens if the main app shows no fragment.
        AndroidUtilities.runOnUIThread(() -> {
            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
            if (fragment == null) {
                Log.e("WidgetConformance", "profile: open the app first");
                return;
            }
            // fromChat path: pushes the chat whose user_id is the bot. A second delayed post then
            // opens the profile through the chat header's avatar container, and is skipped if that
            // container does not exist yet.
            if (viaMember) {
                Bundle bundle = new Bundle();
                bundle.putLong("user_id", bot);
                ChatActivity chat = new ChatActivity(bundle);
                fragment.presentFragment(chat);
                // Present the chat first, then open the profile from its header.
                AndroidUtilities.runOnUIThread(() -> {
                    if (chat.getAvatarContainer() != null) {
                        chat.getAvatarContainer().openProfile(false);
                    }
                }, 900);
                return;
            }
            // Direct path: pushes the bot's widget profile for the selected account.
            fragment.presentFragment(BotProfileWidgetActivity.profileOf(UserConfig.selectedAccount, bot));
        }, 300);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same command order as onCreate; a handled command never starts a run.
        if (clearHeights(intent) || openProfile(intent)) {
            return;
        }
        // Don't start a new run while the previous one is still going.
        if (log != null && (worker == null || !worker.isAlive())) {
            start(intent);
        }
    }

    /**
     * Builds the log view on first use, reads the run options from the intent
     * extras and starts the selected runner on a worker thread.
     */
    private void start(Intent intent) {
        // The first call builds the view tree: a monospace log inside a ScrollView, which fills a
        // vertical LinearLayout through zero height and weight 1. Later runs reuse these views and
        // only reset the text.
        if (scroll == null) {
            log.setTypeface(Typeface.MONOSPACE);
            log.setTextSize(11);
            int pad = AndroidUtilities.dp(12);
            log.setPadding(pad, pad, pad, pad);
            scroll = new ScrollView(this);
            scroll.addView(log);
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xffe6ebee);
            root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(root);
        }
        // The sandbox session settings are static and set on every start, so each run takes them
        // from its own intent. Defaults: in-process off, processes -1, zygote on, filter on.
        WidgetSandboxSession.setInProcessEngine(intent.getBooleanExtra("inProcess", false));
        WidgetSandboxSession.setDebugProcesses(
            intent.getIntExtra("processes", -1),
            intent.getBooleanExtra("zygote", true));
        WidgetSandboxSession.setDebugNoFilter(intent.getBooleanExtra("noFilter", false));
        // Defaults: width 390, light theme, no filter, conformance mode.
        final int forceWidth = intent.getIntExtra("width", 390);
        final boolean dark = intent.getBooleanExtra("dark", false);
        final String filter = intent.getStringExtra("filter");
        final boolean attacks = intent.getBooleanExtra("attacks", false);
        final boolean stress = intent.getBooleanExtra("stress", false);
        final String pass = intent.getStringExtra("pass");
        final boolean bootRun = intent.getBooleanExtra("boot", false);
        final boolean hostileClient = intent.getBooleanExtra("hostileClient", false)
            && BuildVars.DEBUG_PRIVATE_VERSION;
        final boolean pool = intent.getBooleanExtra("pool", false) && BuildVars.DEBUG_PRIVATE_VERSION;
        // The header names the mode, by the same priority as the task below. For example, stress
        // with no pass gives "stress · measure", and a run with no extras gives "conformance ·
        // width 390 · light". A run that takes the filter gets " · " plus it when one is set.
        log.setText((bootRun ? "boot" : hostileClient ? "hostile client" : pool ? "pool"
                : stress ? "stress \u00b7 " + (pass != null ? pass : "measure")
                : (attacks ? "attacks" : "conformance \u00b7 width " + forceWidth
                    + " \u00b7 " + (dark ? "dark" : "light")))
            + (filter != null && (bootRun || !hostileClient && !pool) ? " \u00b7 " + filter : "") + "\n");
        // Each line is appended, and the scroll to the bottom is posted so it runs after the new
        // text is laid out.
        WidgetConformanceRunner.Progress progress = line -> {
            log.append(line + "\n");
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        };
        if (stress) {
            pinRefreshRate();
        }
        final Runnable task;
        // Mode priority: boot, then hostileClient, then pool, then stress, then attacks, else
        // conformance. The stress flag still pins the refresh rate even when boot wins.
        if (bootRun) {
            // Boot defaults: count 10, gap 1500 ms, burst 1, cold off, expectMs -1, holdMs 0.
            WidgetBootRunner boot = new WidgetBootRunner(this, filter,
                intent.getIntExtra("count", 10),
                intent.getIntExtra("gapMs", 1500),
                intent.getIntExtra("burst", 1),
                intent.getBooleanExtra("cold", false),
                progress)
                .setExpect(intent.getIntExtra("expectMs", -1))
                .setHold(intent.getIntExtra("holdMs", 0));
            task = boot::run;
        } else if (hostileClient) {
            task = WidgetConformanceRunner.hostileClientCheck(this, progress);
        } else if (pool) {
            task = WidgetConformanceRunner.poolCheck(this, progress);
        } else if (stress) {
            // The stress runner also receives the root layout. measureMs defaults to 0, and drag
            // is off unless set.
            WidgetStressRunner runner = new WidgetStressRunner(this, root, pass, filter,
                intent.getIntExtra("measureMs", 0),
                intent.getStringExtra("deviceClass"),
                progress)
                .setDrag(intent.getBooleanExtra("drag", false));
            task = runner::run;
        } else {
            task = attacks
                ? new WidgetAttackRunner(this, filter, progress)::run
                : new WidgetConformanceRunner(this, forceWidth, dark, filter, progress)::run;
        }
        // Keep the screen on for the duration of the run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The worker runs the whole task, then posts clearing of the keep-screen-on flag back to
        // the UI thread.
        worker = new Thread(() -> {
            task.run();
            runOnUiThread(() -> getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }, "WidgetConformance");
        worker.start();
    }

    /**
     * Pins the window to the highest refresh rate available at the current
     * resolution for stress runs.
     */
    private void pinRefreshRate() {
        // Takes the current mode as a baseline and keeps any supported mode with the same physical
        // resolution and a higher rate. For example, 1080x2400 at 60 with 90 and 120 available
        // ends at 120. Modes at other resolutions are never picked.
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode best = display.getMode();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == best.getPhysicalWidth()
                && mode.getPhysicalHeight() == best.getPhysicalHeight()
                && mode.getRefreshRate() > best.getRefreshRate()) {
                best = mode;
            }
        }
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.preferredDisplayModeId = best.getModeId();
        wlp.preferredRefreshRate = best.getRefreshRate();
        getWindow().setAttributes(wlp);
        // On API 35 and up, the root view also requests that frame rate. start builds root before
        // calling here.
        if (Build.VERSION.SDK_INT >= 35 && root != null) {
            root.setRequestedFrameRate(best.getRefreshRate());
        }
    }

    @Override
    protected void onDestroy() {
        // interrupt only sets the thread's interrupt status; the run ends early only if the task
        // reacts to it.
        if (worker != null) {
            worker.interrupt();
        }
        super.onDestroy();
    }
}
