/*
 * One screen of the app. LaunchActivity keeps the screens on a stack: presentFragment pushes one,
 * finishFragment pops it. A screen builds its view in createView, under its ActionBar.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.LaunchActivity;

public abstract class BaseFragment {

    protected int currentAccount = UserConfig.selectedAccount;
    protected View fragmentView;
    protected ActionBar actionBar;
    protected Bundle arguments;
    protected LaunchActivity parentActivity;
    protected boolean finished;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    /** How a fragment shown as a sheet comes in (here it is presented on the stack). */
    public static class BottomSheetParams {
        public boolean transitionFromLeft;
        public boolean allowNestedScroll;
    }

    public void showAsSheet(BaseFragment fragment, BottomSheetParams params) {
        presentFragment(fragment);
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    public Dialog showDialog(Dialog dialog) {
        if (dialog != null && parentActivity != null && !parentActivity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        finished = true;
    }

    public abstract View createView(Context context);

    /** Builds the action bar and the view the first time the screen is shown. */
    public View ensureView(Context context) {
        if (fragmentView == null) {
            if (actionBar == null) {
                actionBar = createActionBar(context);
            }
            fragmentView = createView(context);
        }
        return fragmentView;
    }

    public ActionBar createActionBar(Context context) {
        return new ActionBar(context);
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    /** The action bar of a screen whose one action is back: its title, and back closes the screen. */
    protected void setUpBackBar(CharSequence title) {
        actionBar.setBackButtonImage(org.telegram.messenger.R.drawable.ic_ab_back);
        actionBar.setTitle(title);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
    }

    public void onResume() {
    }

    /** The system bars' insets, in pixels; screens may pad their content with them. */
    public void onInsets(int left, int top, int right, int bottom) {
    }

    public boolean isSupportEdgeToEdge() {
        return false;
    }

    public void onPause() {
    }

    /** @return true to let the back key close this screen. */
    public boolean onBackPressed() {
        return true;
    }

    public void setParentActivity(LaunchActivity activity) {
        parentActivity = activity;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public Context getContext() {
        return parentActivity;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentActivity != null && parentActivity.presentFragment(fragment);
    }

    /** Starts an activity (a picker); its result comes to onActivityResultFragment. */
    public void startActivityForResult(android.content.Intent intent, int requestCode) {
        if (parentActivity != null) {
            parentActivity.startActivityForResult(intent, requestCode);
        }
    }

    public void onActivityResultFragment(int requestCode, int resultCode, android.content.Intent data) {
    }

    public void finishFragment() {
        if (parentActivity != null && !finished) {
            parentActivity.finishFragment(this);
        }
    }
}
