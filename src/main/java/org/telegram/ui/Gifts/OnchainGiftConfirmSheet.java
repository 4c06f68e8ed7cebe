/*
 * Bottom sheet that asks the user to confirm sending a prepared wallet message for a gift, shows
 * the estimated network fee, checks the balance and then sends. setMessage starts a fee emulation;
 * confirm waits for it (up to a timeout) and then calls doConfirm. doConfirm runs the optional
 * beforeSend hook, checks the balance and calls sendPreparedMessage, whose callbacks drive
 * finishSent, runBroadcast and dismiss. The flags sending, queued, handedOver and broadcastRan
 * make sure onSent and onBroadcast run at most once and that a pending send cannot be interrupted.
 * An optional deadline in server time closes the sheet once it passes, unless a send is already
 * under way.
 */
package org.telegram.ui.Gifts;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BottomSheetLayouted;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Components.TextHelper;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;

public class OnchainGiftConfirmSheet extends BottomSheetLayouted {

    /**
     * Shared by the in-sheet wait in confirm and by estimateFee: after 5000 ms the flow continues
     * without a fee estimate, so fee stays 0.
     */
    private static final long ESTIMATE_TIMEOUT_MS = 5000;

    private final GramWallet wallet;

    private final ImageView closeButton;
    private final TextView titleView;
    public final TableView tableView;
    private final LinkSpanDrawable.LinksTextView textView;
    private final LinkSpanDrawable.LinksTextView noteView;
    private final TextView feeView;
    private final ButtonWithCounterView cancelButton;
    private final ButtonWithCounterView confirmButton;
    private final FrameLayout bulletinContainer;

    /**
     * Format resource that receives the formatted total when the balance is too low;
     * setNotEnoughText replaces it.
     */
    private int notEnoughResId = R.string.GiftOnchainNotEnoughForFee;

    private Runnable onBroadcast;
    /**
     * The hook is given a callback and must answer with the message to send, or with null to abort
     * the confirmation.
     */
    private Utilities.Callback<Utilities.Callback<GramWallet.PreparedMessage>> beforeSend;
    private Runnable onSent;
    private Utilities.Callback<Boolean> onCompleted;
    private Utilities.Callback<String> onError;

    /**
     * cancelEmulation is non-null only while a fee emulation is pending; fee stays 0 until an
     * emulation returns a positive fee.
     */
    private GramWallet.PreparedMessage message;
    private Runnable cancelEmulation;
    private long fee;
    private boolean confirmWhenEstimated;

    /**
     * Deadline in the same seconds as ConnectionsManager.getCurrentTime; zero or negative disables
     * it.
     */
    private int deadline;
    private Runnable onDeadline;

    public OnchainGiftConfirmSheet(Context context, int account, TL_stars.StarGift gift, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        currentAccount = account;
        wallet = GramWallet.getInstance(account);

        fixNavigationBar();
        layout.setLayoutParams(new RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        topPadding = .1f;
        // Converts backgroundPaddingLeft from pixels to dp, because the LayoutHelper margins below
        // take dp; it is used for both horizontal sides.
        final float padDpTop = backgroundPaddingLeft / AndroidUtilities.density;

        final FrameLayout topView = new FrameLayout(context);
        layout.addView(topView, LayoutHelper.createLinear(-1, -2));

        closeButton = new ImageView(context);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.msg_close);
        ThemeBind.colorFilter(closeButton, Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider, PorterDuff.Mode.SRC_IN);
        closeButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1));
        closeButton.setContentDescription(LocaleController.getString(R.string.Close));
        closeButton.setOnClickListener(v -> dismiss());
        closeButton.setVisibility(View.GONE);
        topView.addView(closeButton, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.TOP, padDpTop + 8, 8, 0, 0));

        if (gift != null) {
            // Touch dispatch returns false, so the gift preview is display-only and never reacts
            // to taps.
            GiftSheet.GiftCell imageView = new GiftSheet.GiftCell(context, account, resourcesProvider) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) { return false; }
            };
            // The backdrop flag is true when the gift carries a starGiftAttributeBackdrop
            // attribute.
            imageView.setStarsGift(
                gift, false, false, false,
                StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeBackdrop.class) != null, false
            );
            imageView.setImageSize(dp(90));
            imageView.hidePrice();
            topView.addView(imageView, LayoutHelper.createFrame(120, 120, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20, 0, 12));
        }

        titleView = TextHelper.makeTextView(context, 20, Theme.key_windowBackgroundWhiteBlackText, true);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Without a gift image the title gets a 20dp top margin so it does not sit flush against
        // the top row.
        layout.addView(titleView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 32, gift == null ? 20 : 0, 32, 0));

        textView = new LinkSpanDrawable.LinksTextView(context, resourcesProvider);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        ThemeBind.linkTextColor(textView, Theme.key_windowBackgroundWhiteLinkText, resourcesProvider);
        layout.addView(textView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 32, 8, 32, 0));

        tableView = new TableView(context, resourcesProvider);
        layout.addView(tableView, LayoutHelper.createLinear(-1, -2, Gravity.FILL_HORIZONTAL, padDpTop + 14, 18, padDpTop + 14, 0));

        noteView = new LinkSpanDrawable.LinksTextView(context, resourcesProvider);
        noteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        noteView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ThemeBind.textColor(noteView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        noteView.setVisibility(View.GONE);
        layout.addView(noteView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 32, 16, 32, 0));

        feeView = TextHelper.makeTextView(context, 14, Theme.key_windowBackgroundWhiteGrayText, false);
        feeView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        layout.addView(feeView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 32, 14, 32, 12));

        final FrameLayout buttonContainer = new FrameLayout(context);
        ThemeBind.backgroundColor(buttonContainer, Theme.key_dialogBackground, resourcesProvider);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        cancelButton = new ButtonWithCounterView(context, false, resourcesProvider);
        cancelButton.setRound();
        cancelButton.setBackground(Theme.createRoundRectDrawable(dp(24), Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), .07f)));
        cancelButton.setTextColorKey(Theme.key_windowBackgroundWhiteBlackText);
        cancelButton.setText(LocaleController.getString(R.string.Cancel), false);
        // Ignored while a send is in flight, so the sheet cannot be closed halfway through
        // beforeSend or sendPreparedMessage.
        cancelButton.setOnClickListener(v -> {
            if (!sending) dismiss();
        });
        linearLayout.addView(cancelButton, LayoutHelper.createLinear(0, 48, 1f, 0, 0, 6, 0));

        confirmButton = new ButtonWithCounterView(context, resourcesProvider);
        confirmButton.setRound();
        confirmButton.setText(LocaleController.getString(R.string.Confirm), false);
        confirmButton.setOnClickListener(v -> confirm());
        linearLayout.addView(confirmButton, LayoutHelper.createLinear(0, 48, 1f, 6, 0, 0, 0));

        // The buttons live in containerView rather than the list: 48 height + 8 top + 16 bottom =
        // 72dp, which is why the bulletin container and the list padding below both reserve 72dp.
        buttonContainer.addView(linearLayout, LayoutHelper.createFrame(-1, 48f, Gravity.FILL, padDpTop + 16, 8, padDpTop + 16, 16));
        containerView.addView(buttonContainer, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));

        bulletinContainer = new FrameLayout(context);
        bulletinContainer.setPadding(backgroundPaddingLeft + dp(6), 0, backgroundPaddingLeft + dp(6), 0);
        containerView.addView(bulletinContainer, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, 200,
            Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0, 0, 72
        ));

        // Extra 72dp bottom padding lets the last rows scroll above the pinned button bar.
        recyclerListView.setPadding(
            recyclerListView.getPaddingLeft(),
            recyclerListView.getPaddingTop(),
            recyclerListView.getPaddingRight(),
            recyclerListView.getPaddingBottom() + dp(72)
        );
    }

    public OnchainGiftConfirmSheet showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Replaces the default dismiss action; the sheet does not close itself unless onClick does so.
     */
    public OnchainGiftConfirmSheet setNegativeAction(CharSequence text, Runnable onClick) {
        cancelButton.setText(text, false);
        cancelButton.setOnClickListener(v -> {
            if (!sending) onClick.run();
        });
        return this;
    }

    public OnchainGiftConfirmSheet setTexts(CharSequence title, CharSequence text) {
        titleView.setText(title);
        // Also sets the sheet title, not only the visible title view.
        setTitle(title);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Schedules the check at once, so the deadline is active even before a message is set.
     */
    public OnchainGiftConfirmSheet setDeadline(int deadline, Runnable onDeadline) {
        this.deadline = deadline;
        this.onDeadline = onDeadline;
        scheduleDeadline();
        return this;
    }

    private boolean deadlinePassed() {
        // A deadline of 0 or less never counts as passed.
        return deadline > 0 && ConnectionsManager.getInstance(currentAccount).getCurrentTime() >= deadline;
    }

    private void scheduleDeadline() {
        AndroidUtilities.cancelRunOnUIThread(deadlineCheck);
        if (deadline <= 0) return;
        // Example: deadline 1000, current time 990 gives 10000 ms; an already passed deadline
        // gives a negative value, clamped to 0 so the check runs immediately. Cancelling first
        // keeps at most one pending check.
        long ms = ((long) deadline - ConnectionsManager.getInstance(currentAccount).getCurrentTime()) * 1000L;
        AndroidUtilities.runOnUIThread(deadlineCheck, Math.max(0, ms));
    }

    private final Runnable deadlineCheck = this::checkDeadline;

    private void checkDeadline() {
        // Once a send is in flight or handed over, the send's own callbacks decide the outcome, so
        // the deadline no longer closes the sheet.
        if (sending || handedOver) return;
        if (deadlinePassed()) {
            dismiss();
            if (onDeadline != null) onDeadline.run();
        } else {
            // If the timer fired before the server clock reached the deadline, the delay is
            // recomputed and the check is queued again.
            scheduleDeadline();
        }
    }

    public OnchainGiftConfirmSheet setNote(CharSequence note) {
        noteView.setText(note);
        noteView.setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
        return this;
    }

    public OnchainGiftConfirmSheet setConfirmText(CharSequence text) {
        confirmButton.setText(text, false);
        return this;
    }

    public OnchainGiftConfirmSheet setNotEnoughText(int resId) {
        this.notEnoughResId = resId;
        return this;
    }

    public OnchainGiftConfirmSheet setOnBroadcast(Runnable onBroadcast) {
        this.onBroadcast = onBroadcast;
        return this;
    }

    @Override
    public BulletinFactory getBulletinFactory() {
        return BulletinFactory.of(bulletinContainer, resourcesProvider);
    }

    public OnchainGiftConfirmSheet setBeforeSend(Utilities.Callback<Utilities.Callback<GramWallet.PreparedMessage>> beforeSend) {
        this.beforeSend = beforeSend;
        return this;
    }

    public OnchainGiftConfirmSheet setCallbacks(Runnable onSent, Utilities.Callback<Boolean> onCompleted, Utilities.Callback<String> onError) {
        this.onSent = onSent;
        this.onCompleted = onCompleted;
        this.onError = onError;
        return this;
    }

    /**
     * Setting a new message cancels any earlier emulation, so a stale result cannot overwrite the
     * fee of the new one.
     */
    public OnchainGiftConfirmSheet setMessage(GramWallet.PreparedMessage message) {
        this.message = message;
        if (cancelEmulation != null) cancelEmulation.run();

        SpannableStringBuilder loading = new SpannableStringBuilder(" ");
        // Shows a 140dp loading placeholder in the fee line until the emulation answers.
        loading.setSpan(new LoadingSpan(feeView, dp(140)), 0, loading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        feeView.setText(loading);
        feeView.setVisibility(View.VISIBLE);

        fee = 0;
        // emulate the transaction to estimate the network fee
        cancelEmulation = wallet.emulatePreparedMessage(message, (transaction, error) -> {
            cancelEmulation = null;
            // With no transaction or a non-positive fee the fee line is hidden and fee stays 0, so
            // the balance check uses the amount alone.
            if (transaction == null || transaction.fee <= 0) {
                feeView.setVisibility(View.GONE);
            } else {
                fee = transaction.fee;
                feeView.setText(LocaleController.formatString(R.string.GiftOnchainNetworkFee, OnchainGiftSale.gramText(fee)));
            }
            // Confirm was tapped while estimating: the pending timeout is dropped and the
            // confirmation continues with the fresh fee.
            if (confirmWhenEstimated) {
                confirmWhenEstimated = false;
                AndroidUtilities.cancelRunOnUIThread(estimateTimeout);
                confirmButton.setLoading(false);
                doConfirm();
            }
        });
        return this;
    }

    private void confirm() {
        // Drops repeated taps while sending or waiting for the estimate; without a message there
        // is nothing to send.
        if (sending || confirmWhenEstimated || message == null) return;
        // An emulation still pending means the fee is unknown, so the tap is remembered instead of
        // sending with fee 0 straight away.
        if (cancelEmulation != null) {
            // wait for the fee estimate, but not longer than the timeout
            confirmWhenEstimated = true;
            confirmButton.setLoading(true);
            AndroidUtilities.runOnUIThread(estimateTimeout, ESTIMATE_TIMEOUT_MS);
        } else {
            doConfirm();
        }
    }

    private final Runnable estimateTimeout = this::onEstimateTimeout;

    private void onEstimateTimeout() {
        // The estimate may already have resumed the confirmation, or dismiss may have cleared the
        // flag; in both cases the timeout does nothing.
        if (!confirmWhenEstimated) return;
        confirmWhenEstimated = false;
        confirmButton.setLoading(false);
        doConfirm();
    }

    private boolean handedOver;
    private boolean broadcastRan;
    /**
     * sending marks a request in flight; queued is set when sendPreparedMessage reports no error;
     * checkedBeforeSend is true only during the nested doConfirm call made from the beforeSend
     * callback.
     */
    private boolean sending, queued, checkedBeforeSend;

    private void doConfirm() {
        if (sending || message == null) return;
        // checkDeadline dismisses the sheet and runs onDeadline here, because sending is still
        // false at this point.
        if (deadlinePassed()) { checkDeadline(); return; }

        if (beforeSend != null && !checkedBeforeSend) {
            // sending is raised during the hook so that cancel and further confirms are ignored
            // until it answers.
            sending = true;
            confirmButton.setLoading(true);
            beforeSend.run(message -> {
                sending = false;
                confirmButton.setLoading(false);
                // A null answer aborts; an answer arriving after dismissal or handover is dropped.
                if (message == null || handedOver || isDismissed()) return;
                this.message = message;
                checkedBeforeSend = true;
                doConfirm();
                // The flag is cleared right after the nested call, so a later confirm after a
                // failure runs the hook again.
                checkedBeforeSend = false;
            });
            return;
        }

        // The gasless amount is used when the message offers one and the wallet supports it;
        // otherwise amount plus fee. Example: amount 1000, fee 50 gives 1050, and a balance of
        // 1040 shows the not-enough bulletin and sends nothing.
        final long total = message.gasless != null && wallet.isGaslessAvailable()
            ? message.gasless.amount : message.amount + fee;
        if (wallet.getBalance() < total) {
            OnchainGiftSale.showNotEnough(getContext(), currentAccount, resourcesProvider, BulletinFactory.of(container, resourcesProvider),
                LocaleController.formatString(notEnoughResId, GramWallet.formatGramCapital(total)));
            return;
        }

        sending = true;
        confirmButton.setLoading(true);
        // Three callbacks: an acceptance result with an optional error, a final ok result, and a
        // runnable that also finishes the send. finishSent and runBroadcast guard on flags, so
        // whichever path reaches them first wins and later calls do nothing.
        wallet.sendPreparedMessage(message, error -> {
            if (error != null) {
                sending = false;
                confirmButton.setLoading(false);
                // Cancelled sends only reset the button; other errors go to onError.
                if (onError != null && !GramWallet.isCancelled(error)) onError.run(error);
            } else {
                queued = true;
            }
        }, ok -> {
            // Only a queued send is finished or failed here; a failure after queuing returns
            // early, so onCompleted is not called in that case.
            if (queued) {
                if (!ok) {
                    queued = false;
                    sending = false;
                    confirmButton.setLoading(false);
                    // the message may already have reached the server, so the outcome is unknown
                    if (message.handedToServer) {
                        handedOver = true;
                        dismiss();
                        if (onError != null) onError.run("WALLET_SEND_UNCERTAIN");
                    } else if (onError != null) {
                        onError.run("WALLET_SEND_FAILED");
                    }
                    return;
                }
                finishSent();
                runBroadcast();
            }
            if (onCompleted != null) onCompleted.run(ok);
        }, () -> {
            finishSent();
            runBroadcast();
        });
    }

    private void finishSent() {
        // Shared with dismiss: handedOver makes onSent run at most once, whichever path hands the
        // send over first.
        if (handedOver) return;
        handedOver = true;
        queued = false;
        sending = false;
        dismiss();
        if (onSent != null) onSent.run();
    }

    private void runBroadcast() {
        // onBroadcast runs at most once even when both success paths reach this method.
        if (broadcastRan) return;
        broadcastRan = true;
        if (onBroadcast != null) onBroadcast.run();
    }

    @Override
    public void dismiss() {
        // Closing the sheet while a send is queued counts as handing it over, so onSent still
        // fires; from finishSent handedOver is already true and this is skipped.
        if (queued && !handedOver) {
            handedOver = true;
            queued = false;
            if (onSent != null) onSent.run();
        }
        // Pending timeouts, deadline checks and emulation are cancelled so that none of their
        // callbacks acts on a closed sheet.
        confirmWhenEstimated = false;
        AndroidUtilities.cancelRunOnUIThread(estimateTimeout);
        AndroidUtilities.cancelRunOnUIThread(deadlineCheck);
        if (cancelEmulation != null) {
            cancelEmulation.run();
            cancelEmulation = null;
        }
        super.dismiss();
    }

    /**
     * Reports the emulated fee, or 0 on failure or after the timeout; the shared done flag ensures
     * whenDone runs exactly once. Single-element arrays give the lambdas mutable shared state, and
     * the null check covers a timeout firing before cancel[0] is assigned.
     */
    public static void estimateFee(int currentAccount, GramWallet.PreparedMessage message, Utilities.Callback<Long> whenDone) {
        final boolean[] done = new boolean[1];
        final Runnable[] cancel = new Runnable[1];
        final Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            if (cancel[0] != null) cancel[0].run();
            whenDone.run(0L);
        };
        AndroidUtilities.runOnUIThread(timeout, ESTIMATE_TIMEOUT_MS);
        cancel[0] = GramWallet.getInstance(currentAccount).emulatePreparedMessage(message, (transaction, error) -> {
            if (done[0]) return;
            done[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            whenDone.run(transaction == null || transaction.fee <= 0 ? 0L : transaction.fee);
        });
    }

    /**
     * Returns true when the balance covers total, equality included; otherwise it shows the
     * not-enough bulletin and returns false.
     */
    public static boolean checkBalance(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, long total, int notEnoughResId) {
        if (GramWallet.getInstance(currentAccount).getBalance() >= total) return true;
        OnchainGiftSale.showNotEnough(context, currentAccount, resourcesProvider, bulletinFactory, LocaleController.formatString(notEnoughResId, GramWallet.formatGramCapital(total)));
        return false;
    }
}
