/*
 * The chat list, the app's main screen and the bottom of LaunchActivity's stack.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class DialogsActivity extends BaseFragment {

    public DialogsActivity(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(context.getString(R.string.AppName));
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(0xffffffff);
        ListView listView = new ListView(context);
        TextView emptyView = new TextView(context);
        emptyView.setText(R.string.NoChats);
        emptyView.setTextColor(0xff8a8a8a);
        emptyView.setGravity(Gravity.CENTER);
        listView.setEmptyView(emptyView);
        frameLayout.addView(listView);
        frameLayout.addView(emptyView);
        fragmentView = frameLayout;
        return fragmentView;
    }
}
