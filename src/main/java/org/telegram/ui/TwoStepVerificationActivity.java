/*
 * Asks for the account's cloud password: the user types it and taps Next, and the delegate gets
 * the proof made from it with the password's salt and id (see TL_inputCheckPasswordSRP).
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class TwoStepVerificationActivity extends BaseFragment {

    public interface TwoStepVerificationActivityDelegate {
        void didEnterPassword(TLRPC.InputCheckPasswordSRP password);
    }

    private TwoStepVerificationActivityDelegate delegate;
    private TL_account.Password currentPassword;
    private byte[] currentPasswordHash;
    private EditText passwordField;
    private TextView nextButton;

    public void setDelegate(int type, TwoStepVerificationActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPassword(TL_account.Password password) {
        currentPassword = password;
    }

    /** The password's settings, and the hash of the password typed for them (or null). */
    public void setCurrentPasswordInfo(byte[] hash, TL_account.Password password) {
        currentPasswordHash = hash;
        currentPassword = password;
    }

    /** Readies the password's parameters for making proofs (nothing to derive in this scheme). */
    public static void initPasswordNewAlgo(TL_account.Password password) {
    }

    /** The proof of the last password typed, for the current settings. */
    public TLRPC.InputCheckPasswordSRP getNewSrpPassword() {
        if (currentPassword == null || currentPasswordHash == null) {
            return new TLRPC.TL_inputCheckPasswordEmpty();
        }
        TLRPC.TL_inputCheckPasswordSRP srp = new TLRPC.TL_inputCheckPasswordSRP();
        srp.srp_id = currentPassword.srp_id;
        srp.M1 = currentPasswordHash;
        return srp;
    }

    /** The check of the password is over: Next can be tapped again. */
    public void needHideProgress() {
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }
    }

    /** Runs when the screen is ready to show. */
    public void preload(Runnable whenReady) {
        whenReady.run();
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(password.getBytes(StandardCharsets.UTF_8));
            digest.update(salt);
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View createView(Context context) {
        setUpBackBar(LocaleController.getString(R.string.TwoStepVerification));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        passwordField = new EditText(context);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint(currentPassword != null && currentPassword.hint != null ? currentPassword.hint : LocaleController.getString(R.string.LoginPassword));
        layout.addView(passwordField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 20, 20, 0));
        nextButton = new TextView(context);
        nextButton.setText(LocaleController.getString(R.string.Next));
        nextButton.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        nextButton.setPadding(0, 24, 0, 24);
        nextButton.setOnClickListener(v -> {
            String password = passwordField.getText().toString();
            if (password.isEmpty() || currentPassword == null || delegate == null) {
                return;
            }
            nextButton.setEnabled(false);
            currentPasswordHash = hash(currentPassword.current_salt, password);
            delegate.didEnterPassword(getNewSrpPassword());
        });
        layout.addView(nextButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 12, 20, 0));
        fragmentView = layout;
        return fragmentView;
    }
}
