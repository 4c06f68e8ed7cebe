/*
 * Sets up a cloud password (type 6: the first password of an account). Setting one is a
 * sign-in matter of the server that is not rebuilt here, so the screen only tells so.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public class TwoStepVerificationSetupActivity extends BaseFragment {

    private final int type;
    private final TL_account.Password password;

    public TwoStepVerificationSetupActivity(int type, TL_account.Password password) {
        this.type = type;
        this.password = password;
    }

    @Override
    public View createView(Context context) {
        setUpBackBar(LocaleController.getString(R.string.TwoStepVerification));
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        text.setText(LocaleController.getString(R.string.TwoStepVerificationSetupUnavailable));
        fragmentView = text;
        return fragmentView;
    }
}
