/*
 * Sends a server request that must be authorised with the account's cloud password, asking the
 * user for the password when the server requires it and retrying until a final reply arrives.
 * Every open overload calls init with a null password and no fragment. init builds the request
 * through a caller callback and sends it. On password errors it shows a
 * TwoStepVerificationActivity whose delegate calls init again with the entered SRP. One
 * RequestScope is shared by all those retries: once it is closed, later replies are dropped and
 * its callbacks never run again.
 */
package org.telegram.ui.Wallet;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TwoStepVerificationActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;

public class PasswordRequest {

    /**
     * Shared state for one password-protected request and all of its retries. finished marks the
     * flow as over and makes every pending callback return early. delivering is set just before
     * the result goes to onResult, so the close that follows counts as completion and not
     * cancellation.
     */
    private final static class RequestScope {
        boolean finished;
        boolean delivering;
        /**
         * Runs on the first close whatever the outcome; may be null.
         */
        final Runnable cleanup;
        /**
         * Runs on the first close only when no result is being delivered, such as on setup
         * failures or when the password screen is destroyed; may be null.
         */
        final Runnable cancelled;
        RequestScope(Runnable cleanup) {
            this(cleanup, null);
        }
        RequestScope(Runnable cleanup, Runnable cancelled) {
            this.cleanup = cleanup;
            this.cancelled = cancelled;
        }
        /**
         * Idempotent: the finished check lets every error path call close without running the
         * callbacks twice. Example: the success path sets delivering and then closes, so cleanup
         * runs and cancelled does not; any later close does nothing.
         */
        void close() {
            if (!finished) {
                finished = true;
                if (cleanup != null) cleanup.run();
                if (cancelled != null && !delivering) cancelled.run();
            }
        }
        /**
         * Builds the password screen for this scope; destroying it while no result is being
         * delivered closes the scope. The delivering check matters because the result path
         * finishes this screen itself before calling onResult, and closing there would fire
         * cancelled. When the scope has neither callback, destroying the screen leaves finished
         * false, so a reply still in flight can still reach onResult.
         */
        TwoStepVerificationActivity passwordFragment() {
            return new TwoStepVerificationActivity() {
                @Override
                public void onFragmentDestroy() {
                    if ((cleanup != null || cancelled != null) && !delivering) {
                        close();
                    }
                    super.onFragmentDestroy();
                }
            };
        }
    }

    /**
     * Shortest form: the request is built synchronously from the SRP, progressDelayed is true, and
     * the password screen is pushed onto the stack rather than shown as a sheet.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onInputCheckPassword,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onResult
    ) {
        open(currentAccount, onInputCheckPassword, onResult, false, true);
    }
    /**
     * onInputCheckPassword returns the method to send for the given SRP, which is null on the
     * first attempt; returning null ends the flow without calling onResult.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onInputCheckPassword,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onResult,
        boolean asSheet,
        boolean progressDelayed
    ) {
        init(
                currentAccount,
                onInputCheckPassword, null,
                null, null,
                onResult,
                asSheet,
                progressDelayed,
                new RequestScope(null)
        );
    }
    /**
     * Asynchronous variant: the callback receives the SRP and a consumer and hands the built
     * method to that consumer, or null to abort; nothing is sent until it does.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.Callback2<
            TLRPC.InputCheckPasswordSRP,
            Utilities.Callback<TLMethod<Result>>
        > onInputCheckPassword,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onResult,
        boolean asSheet,
        boolean progressDelayed
    ) {
        init(
                currentAccount,
                null, onInputCheckPassword,
                null, null,
                onResult,
                asSheet,
                progressDelayed,
                new RequestScope(null)
        );
    }

    /**
     * Same as the synchronous form, plus cleanup, which runs once when the flow ends by result,
     * error or destruction of the password screen.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onInputCheckPassword,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onResult,
        boolean asSheet,
        boolean progressDelayed,
        Runnable cleanup
    ) {
        init(
            currentAccount,
            onInputCheckPassword, null,
            null, null,
            onResult,
            asSheet,
            progressDelayed,
            new RequestScope(cleanup)
        );
    }
    /**
     * Asynchronous builder with cleanup; the arguments follow the same rules as in the overloads
     * above.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.Callback2<
            TLRPC.InputCheckPasswordSRP,
            Utilities.Callback<TLMethod<Result>>
        > onInputCheckPassword,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onResult,
        boolean asSheet,
        boolean progressDelayed,
        Runnable cleanup
    ) {
        init(
            currentAccount,
            null, onInputCheckPassword,
            null, null,
            onResult,
            asSheet,
            progressDelayed,
            new RequestScope(cleanup)
        );
    }

    /**
     * Only overload taking cancelled. It runs on close when nothing reached onResult: no fragment
     * or user, the builder returned null, password info failed to load, or the password screen was
     * closed.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onInputCheckPassword,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onResult,
        boolean asSheet,
        boolean progressDelayed,
        Runnable cleanup,
        Runnable cancelled
    ) {
        init(
            currentAccount,
            onInputCheckPassword, null,
            null, null,
            onResult,
            asSheet,
            progressDelayed,
            new RequestScope(cleanup, cancelled)
        );
    }


    /**
     * Handles the first attempt and every retry. Each open overload passes only one of the two
     * builders, and both are forwarded unchanged into retries. password is the SRP placed in the
     * request. fragment is the screen that produced that SRP, or null. If fragment is non-null, it
     * is finished before onResult runs.
     */
    private static <Result extends TLObject> void init(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onInputCheckPassword,
        Utilities.Callback2<
            TLRPC.InputCheckPasswordSRP,
            Utilities.Callback<TLMethod<Result>>
        > onInputCheckPassword2,
        TLRPC.InputCheckPasswordSRP password,
        TwoStepVerificationActivity fragment,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> onResult,
        boolean asSheet,
        boolean progressDelayed,
        RequestScope scope
    ) {
        // A retry started by a delegate after the scope closed stops here.
        if (scope.finished) return;

        // The progress dialog and any later alert need a live fragment with a context; without one
        // the flow ends as cancelled.
        BaseFragment context = LaunchActivity.getSafeLastFragment();
        if (context == null || context.getContext() == null) {
            scope.close();
            return;
        }

        // activity is captured here because the error alert is built from it inside a later reply.
        final Activity activity = context.getParentActivity();
        final TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        if (activity == null || user == null) {
            scope.close();
            return;
        }

        // Created on every attempt and dismissed on every reply and on the null-method path, but
        // showDelayed is only called when progressDelayed is true.
        final AlertDialog progressDialog = new AlertDialog(context.getContext(), 3);
        if (progressDelayed) {
            progressDialog.showDelayed(250);
        }
        // One-element holder for the lambda that sends a built method. It is either run directly
        // with the synchronous builder's result, or handed to onInputCheckPassword2, which
        // supplies the method by invoking it.
        Utilities.Callback<TLMethod<Result>> [] call = new Utilities.Callback[] { null };
        call[0] = r -> {
            // A null method, or a scope closed while the builder was working, ends the flow
            // without sending anything.
            if (scope.finished || r == null) {
                progressDialog.dismiss();
                scope.close();
                return;
            }
            // Replies are posted to the UI thread through runOnUIThread, and the scope flags and
            // views below are read and changed there.
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(r, AndroidUtilities::runOnUIThread, (response, error) -> {
                progressDialog.dismiss();

                // The dialog is dismissed before this check so it also goes away when the reply is
                // ignored.
                if (scope.finished) return;

                if (error != null) {
                    // For these three error kinds the current password info is fetched. If the
                    // account has a password, a new password screen asks the user. Otherwise, or
                    // if the fetch fails, the scope is closed and an alert explains why.
                    if ("PASSWORD_MISSING".equals(error.text) || error.text.startsWith("PASSWORD_TOO_FRESH_") || error.text.startsWith("SESSION_TOO_FRESH_")) {
                        if (fragment != null) fragment.needHideProgress();
                        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (response2, error2) -> {
                            if (scope.finished) return;

                            // An account without a password can't answer a password screen: it gets the explanation.
                            if (error2 == null && response2.has_password) {
                                // The new screen's delegate re-enters init with the SRP the user
                                // typed and with this screen as fragment, so the final reply will
                                // finish it.
                                final TwoStepVerificationActivity baseFragment = scope.passwordFragment();
                                baseFragment.setCurrentAccount(currentAccount);
                                baseFragment.setDelegate(1, srp -> init(currentAccount, onInputCheckPassword, onInputCheckPassword2, srp, baseFragment, onResult, asSheet, progressDelayed, scope));
                                baseFragment.setPassword(response2);
                                // The top fragment is looked up again here, after getPassword has
                                // completed.
                                BaseFragment safeFragment = LaunchActivity.getSafeLastFragment();
                                if (safeFragment == null || safeFragment.getContext() == null) {
                                    scope.close();
                                    return;
                                }
                                // As a sheet, the screen slides in from the left with nested
                                // scrolling off; otherwise it is pushed onto the fragment stack.
                                if (asSheet) {
                                    BaseFragment.BottomSheetParams sheetParams = new BaseFragment.BottomSheetParams();
                                    sheetParams.transitionFromLeft = true;
                                    sheetParams.allowNestedScroll = false;
                                    safeFragment.showAsSheet(baseFragment, sheetParams);
                                } else {
                                    safeFragment.presentFragment(baseFragment);
                                }
                            } else {
                                // The scope closes before the alert is built, so cleanup and
                                // cancelled have already run while the user still sees the dialog.
                                scope.close();
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(LocaleController.getString(R.string.EditAdminTransferAlertTitle));

                                LinearLayout linearLayout = new LinearLayout(activity);
                                linearLayout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(2), AndroidUtilities.dp(24), 0);
                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                builder.setView(linearLayout);

                                TextView messageTextView = new TextView(activity);
                                ThemeBind.textColor(messageTextView, Theme.key_dialogTextBlack);
                                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                messageTextView.setGravity(((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP));
                                messageTextView.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.WithdrawChannelAlertText)));
                                linearLayout.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));


                                LinearLayout linearLayoutRow1 = new LinearLayout(activity);
                                linearLayoutRow1.setOrientation(LinearLayout.HORIZONTAL);
                                linearLayout.addView(linearLayoutRow1, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));
                                ImageView dotImageView = new ImageView(activity);
                                dotImageView.setImageResource(R.drawable.list_circle);
                                dotImageView.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(11) : 0, AndroidUtilities.dp(9), LocaleController.isRTL ? 0 : AndroidUtilities.dp(11), 0);
                                ThemeBind.colorFilter(dotImageView, Theme.key_dialogTextBlack, PorterDuff.Mode.MULTIPLY);

                                TextView textView = new TextView(activity);
                                ThemeBind.textColor(textView, Theme.key_dialogTextBlack);
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                textView.setGravity(((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP));
                                textView.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText1)));
                                // In RTL layouts the text goes first and the dot second with right
                                // gravity, mirroring the left-to-right order of dot then text.
                                if (LocaleController.isRTL) {
                                    linearLayoutRow1.addView(textView, LayoutHelper.createLinear(-1, -2));
                                    linearLayoutRow1.addView(dotImageView, LayoutHelper.createLinear(-2, -2, Gravity.RIGHT));
                                } else {
                                    linearLayoutRow1.addView(dotImageView, LayoutHelper.createLinear(-2, -2));
                                    linearLayoutRow1.addView(textView, LayoutHelper.createLinear(-1, -2));
                                }

                                LinearLayout linearLayoutRow2 = new LinearLayout(activity);
                                linearLayoutRow2.setOrientation(LinearLayout.HORIZONTAL);
                                linearLayout.addView(linearLayoutRow2, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));
                                ImageView dotImageView2 = new ImageView(activity);
                                dotImageView2.setImageResource(R.drawable.list_circle);
                                dotImageView2.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(11) : 0, AndroidUtilities.dp(9), LocaleController.isRTL ? 0 : AndroidUtilities.dp(11), 0);
                                ThemeBind.colorFilter(dotImageView2, Theme.key_dialogTextBlack, PorterDuff.Mode.MULTIPLY);
                                TextView textView2 = new TextView(activity);
                                ThemeBind.textColor(textView2, Theme.key_dialogTextBlack);
                                textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                textView2.setGravity(((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP));
                                textView2.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText2)));
                                if (LocaleController.isRTL) {
                                    linearLayoutRow2.addView(textView2, LayoutHelper.createLinear(-1, -2));
                                    linearLayoutRow2.addView(dotImageView2, LayoutHelper.createLinear(-2, -2, Gravity.RIGHT));
                                } else {
                                    linearLayoutRow2.addView(dotImageView2, LayoutHelper.createLinear(-2, -2));
                                    linearLayoutRow2.addView(textView2, LayoutHelper.createLinear(-1, -2));
                                }

                                // Only PASSWORD_MISSING offers a button that opens the password
                                // setup screen from the starting fragment; the other two errors
                                // add a third line of text and a plain OK button.
                                if ("PASSWORD_MISSING".equals(error.text)) {
                                    builder.setPositiveButton(LocaleController.getString(R.string.EditAdminTransferSetPassword), (dialogInterface, i) -> {
                                        context.presentFragment(new TwoStepVerificationSetupActivity(6, null));
                                    });
                                    builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
                                } else {
                                    TextView textView3 = new TextView(activity);
                                    ThemeBind.textColor(textView3, Theme.key_dialogTextBlack);
                                    textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                    textView3.setGravity(((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP));
                                    textView3.setText(LocaleController.getString(R.string.EditAdminTransferAlertText3));
                                    linearLayout.addView(textView3, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));
                                    builder.setNegativeButton(LocaleController.getString(R.string.OK), null);
                                }

                                // The alert attaches to the password screen when this attempt came
                                // from one, otherwise to the fragment that started the flow.
                                if (fragment != null) {
                                    fragment.showDialog(builder.create());
                                } else {
                                    context.showDialog(builder.create());
                                }
                            }
                        }, 8);
                    } else if ("SRP_ID_INVALID".equals(error.text)) {
                        // SRP_ID_INVALID: the password info is fetched again, and the request is
                        // retried at once with the SRP the screen derives from it.
                        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (response2, error2) -> {
                            if (scope.finished) return;

                            if (error2 == null) {
                                // The screen that produced the rejected SRP is reused. Only when
                                // there is none, as on the first attempt, is a new one created and
                                // shown after its preload completes.
                                TwoStepVerificationActivity baseFragment = fragment;
                                if (baseFragment == null) {
                                    baseFragment = scope.passwordFragment();
                                    baseFragment.setCurrentAccount(currentAccount);
                                    final TwoStepVerificationActivity sheetFragment = baseFragment;
                                    baseFragment.setDelegate(1, srp -> init(currentAccount, onInputCheckPassword, onInputCheckPassword2, srp, sheetFragment, onResult, asSheet, progressDelayed, scope));
                                    BaseFragment.BottomSheetParams sheetParams = new BaseFragment.BottomSheetParams();
                                    sheetParams.transitionFromLeft = true;
                                    sheetParams.allowNestedScroll = false;

                                    baseFragment.preload(() -> {
                                        BaseFragment safeFragment = LaunchActivity.getSafeLastFragment();

                                        // The preload callback can run after the flow has ended,
                                        // so the finished check comes before anything is shown.
                                        if (scope.finished) return;

                                        if (safeFragment == null) {
                                            scope.close();
                                            return;
                                        }

                                        if (asSheet) {
                                            safeFragment.showAsSheet(sheetFragment, sheetParams);
                                        } else {
                                            safeFragment.presentFragment(sheetFragment);
                                        }
                                    });
                                }
                                // response2 is stored on the screen and passed to
                                // initPasswordNewAlgo before getNewSrpPassword is read for the
                                // retry, which reuses the same scope and screen.
                                baseFragment.setCurrentPasswordInfo(null, response2);
                                TwoStepVerificationActivity.initPasswordNewAlgo(response2);
                                init(currentAccount, onInputCheckPassword, onInputCheckPassword2, baseFragment.getNewSrpPassword(), baseFragment, onResult, asSheet, progressDelayed, scope);
                            } else {
                                // If the password info cannot be reloaded, the flow ends as
                                // cancelled without calling onResult.
                                scope.close();
                            }
                        }, 8);
                    } else {
                        // Any other error is final and is delivered like a success. delivering is
                        // set before finishFragment so the screen's onFragmentDestroy does not
                        // close the scope and fire cancelled. The finally block still runs cleanup
                        // if onResult throws.
                        scope.delivering = true;
                        try {
                            if (fragment != null) {
                                fragment.needHideProgress();
                                fragment.finishFragment();
                            }
                            onResult.run(response, error, password);
                        } finally {
                            scope.close();
                        }
                    }
                } else {
                    // Success is delivered the same way, with error null and the SRP that was
                    // accepted, which is null if the first attempt succeeded.
                    scope.delivering = true;
                    try {
                        if (fragment != null) {
                            fragment.needHideProgress();
                            fragment.finishFragment();
                        }
                        onResult.run(response, error, password);
                    } finally {
                        scope.close();
                    }
                }
            });
        };

        // The first attempt starts here with password null; a synchronous builder's method is sent
        // at once.
        if (onInputCheckPassword != null) {
            call[0].run(onInputCheckPassword.run(password));
        } else if (onInputCheckPassword2 != null) {
            onInputCheckPassword2.run(password, call[0]);
        }
    }

}
