/*
 * The app's one Activity. It hosts the screens (BaseFragment) on a stack, with the chat list
 * (DialogsActivity) at the bottom, and keeps the portrait lock of OrientationController.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LuxGramAutoProxy;
import org.telegram.messenger.LuxGramChatLock;
import org.telegram.messenger.LuxGramDecoy;
import org.telegram.messenger.LuxGramChannelPromo;
import org.telegram.messenger.LuxGramOccasions;
import org.telegram.messenger.LuxGramRatePrompt;
import org.telegram.messenger.LuxGramUpdater;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

public class LaunchActivity extends Activity {

    /**
     * Screens from bottom to top; the last entry is the one shown and resumed. The list is static,
     * so it outlives an activity instance: onCreate clears it, and onDestroy clears it only while
     * its bottom screen still belongs to that instance.
     */
    public static final ArrayList<BaseFragment> mainFragmentsStack = new ArrayList<>();

    private FrameLayout container;
    private OrientationController orientationController;
    /**
     * Stays true until the first onResume. Screens presented during onCreate are therefore neither
     * paused nor resumed by presentFragment, and onResume later resumes the top one.
     */
    private boolean paused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLoader.postInitApplication();
        orientationController = new OrientationController(this);
        container = new FrameLayout(this);
        setContentView(container);
        // Screens left in the static stack by an earlier instance are destroyed first, so the chat
        // list becomes the bottom entry.
        clearStack();
        presentFragment(new DialogsActivity(null));
        // Runs after the chat list is in place, because the vault request reads the bottom entry
        // of the stack.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Opens what the intent's extras ask for (from widgets, tiles and notifications). */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Intent extras
        if (intent.getBooleanExtra("luxgram_open_replies", false)) {
            // Each extra pushes its screen on top. When several extras are set, the screen pushed
            // last is the one shown.
            presentFragment(new LuxGramQuickRepliesActivity());
        }
        if (intent.getBooleanExtra("luxgram_open_saved", false)) {
            Bundle args = new Bundle();
            // The chat with the selected account's own user id.
            args.putLong("user_id", UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId());
            presentFragment(new ChatActivity(args));
        }
        if (intent.getBooleanExtra("luxgram_open_vault", false) && mainFragmentsStack.get(0) instanceof DialogsActivity) {
            ((DialogsActivity) mainFragmentsStack.get(0)).askVaultCode();
        }
    }

    /** Shows the chat list of another logged-in account. */
    public void switchToAccount(int account) {
        // selectedAccount is set before the new chat list is made, and the old account's screens
        // are all destroyed first.
        UserConfig.selectedAccount = account;
        clearStack();
        presentFragment(new DialogsActivity(null));
    }

    public OrientationController getOrientationController() {
        return orientationController;
    }

    public static BaseFragment getLastFragment() {
        return mainFragmentsStack.isEmpty() ? null : mainFragmentsStack.get(mainFragmentsStack.size() - 1);
    }

    public static BaseFragment getSafeLastFragment() {
        BaseFragment fragment = getLastFragment();
        // Also null when the top screen has no activity, so a non-null result always has one.
        return fragment != null && fragment.getParentActivity() != null ? fragment : null;
    }

    public boolean presentFragment(BaseFragment fragment) {
        // Set before onFragmentCreate so that call can already reach the activity. When it returns
        // false, the screen is not pushed and false is returned.
        fragment.setParentActivity(this);
        if (!fragment.onFragmentCreate()) {
            return false;
        }
        BaseFragment previous = getLastFragment();
        // Added before the previous screen is paused, so getLastFragment returns the new screen
        // from here on.
        mainFragmentsStack.add(fragment);
        if (previous != null && !paused) {
            previous.onPause();
        }
        showPage(fragment);
        if (!paused) {
            fragment.onResume();
        }
        return true;
    }

    public void finishFragment(BaseFragment fragment) {
        // Taken before the removal, because afterwards getLastFragment would return the screen
        // below.
        boolean wasLast = getLastFragment() == fragment;
        if (!mainFragmentsStack.remove(fragment)) {
            return;
        }
        if (wasLast && !paused) {
            fragment.onPause();
        }
        // A screen that isn't on top is destroyed without being paused, and nothing on screen
        // changes.
        fragment.onFragmentDestroy();
        BaseFragment top = getLastFragment();
        if (top == null) {
            // Removing the last screen closes the activity.
            finish();
        } else if (wasLast) {
            showPage(top);
            if (!paused) {
                top.onResume();
            }
        }
    }

    private void showPage(BaseFragment fragment) {
        // Only one page is shown at a time, so the previous page leaves the container.
        container.removeAllViews();
        View view = fragment.ensureView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        ActionBar actionBar = fragment.getActionBar();
        if (actionBar != null && actionBar.shouldAddToContainer()) {
            // A screen shown again still hangs in its old page's tree. A view can have only one
            // parent, so it is detached first.
            detach(actionBar);
            page.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ActionBar.getCurrentActionBarHeight()));
        }
        if (view != null) {
            detach(view);
            // Height 0 with weight 1 makes the screen's view take all the height left under the
            // action bar.
            page.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        container.addView(page);
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void clearStack() {
        // Destroyed from top to bottom.
        for (int i = mainFragmentsStack.size() - 1; i >= 0; i--) {
            mainFragmentsStack.get(i).onFragmentDestroy();
        }
        mainFragmentsStack.clear();
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = getLastFragment();
        // With only the chat list left, back goes to the system handling. A screen whose
        // onBackPressed returns false stays open.
        if (fragment != null && mainFragmentsStack.size() > 1) {
            if (fragment.onBackPressed()) {
                fragment.finishFragment();
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the top screen is resumed. presentFragment and finishFragment read this
        // flag to decide whether to pause or resume.
        paused = false;
        // On resume
        LuxGramChannelPromo.maybeShow(this);
        LuxGramRatePrompt.maybeShow(this);
        LuxGramOccasions.maybeGreet(this);
        LuxGramUpdater.maybeCheck(this);
        LuxGramAutoProxy.onAppOpen();
        LuxGramDecoy.onResumed(this);
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set so that screens pushed or finished while in the background are not resumed.
        paused = true;
        // On pause
        LuxGramChatLock.onAppPaused();
        LuxGramDecoy.onAppPaused();
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onPause();
        }
    }

    /** A picker's result goes to the screen on top, which started it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation lock is checked again after every configuration change and every
        // multi-window switch.
        orientationController.update();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        orientationController.update();
    }

    @Override
    protected void onDestroy() {
        // The stack is static, so a newer instance may already have replaced it in its own
        // onCreate. This old instance must not destroy those screens.
        if (mainFragmentsStack.size() > 0 && mainFragmentsStack.get(0).getParentActivity() == this) {
            clearStack();
        }
        super.onDestroy();
    }
}
