/*
 * A bottom sheet where the user enters a TON price for reselling a gift. The entered price is
 * checked against configured limits, shown with a USD estimate, and passed in nano-TON to the
 * submit callback. Every edit goes through the TextWatcher, which cleans up the text, parses it
 * and calls setAmount; setAmount is the single place that recomputes the error flags, colors, hint
 * text and button state. Callers chain setFixedSale or setChangePrice after construction, and
 * setChangePrice prefills the field with the current price.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.BillingController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.BalanceCloud;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.WalletActivity;

public class OnchainSellPriceSheet extends BottomSheet {

    /**
     * Bit flags ORed into error. When both apply, setAmount checks ERROR_TOO_BIG first, so its
     * hint wins.
     */
    private static final int ERROR_TOO_SMALL = 1;
    private static final int ERROR_TOO_BIG = 2;

    private final TextView titleView;
    private final EditTextBoldCursor amountField;
    private final TextView usdView;
    private final TextView amountHint;
    private final ButtonWithCounterView button;

    /**
     * Limits are in nano-TON; the code divides by 1_000_000_000 to get whole TON.
     */
    private final long minAmount;
    private final long maxAmount;

    /**
     * Last parsed price in nano-TON, 0 when the field is empty or holds only ".".
     */
    private long amount;
    /**
     * Bitmask of the ERROR_ flags; 0 means the amount is within limits.
     */
    private int error;
    /**
     * fixedSale and changePrice choose the title, hint and button strings, and currentAmount is
     * the listed price that a price change must differ from.
     */
    private boolean fixedSale;
    private boolean changePrice;
    private long currentAmount;

    // Set while the current price is written into the field, so its decimals are not cut
    private boolean prefilling;

    public OnchainSellPriceSheet(Context context,
                                 int currentAccount,
                                 Theme.ResourcesProvider resourcesProvider,
                                 Utilities.Callback<Long> onSubmitted) {
        super(context, true, resourcesProvider);
        // Kept on the inherited field because setAmount reads the account's tonUsdRate from the
        // config on every edit.
        this.currentAccount = currentAccount;

        AppGlobalConfig config = MessagesController.getInstance(currentAccount).config;
        // The configured minimum is raised to the floor when it is lower, e.g. a config value of
        // 5_000_000 becomes 10_000_000.
        minAmount = Math.max(config.tonStarGiftResaleAmountMin.get(), 10_000_000L /* 0.01 TON */);
        maxAmount = config.tonStarGiftResaleAmountMax.get();

        smoothKeyboardAnimationEnabled = true;
        waitingKeyboard = true;

        setBackgroundColorKey(Theme.key_windowBackgroundGray);
        fixNavigationBarKey(Theme.key_windowBackgroundGray);
        behindKeyboardColorKey = Theme.key_windowBackgroundGray;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setText(LocaleController.getString(R.string.GiftOnchainSellTitle));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        layout.addView(titleView, LayoutHelper.createLinear(-1, 52, 22, 0, 22, 4));

        LinearLayout card = OnchainOfferSheet.card(context, resourcesProvider);
        layout.addView(card, LayoutHelper.createLinear(-1, -2, 12, 0, 12, 0));

        TextView header = new TextView(context);
        header.setText(LocaleController.getString(R.string.GiftOnchainSellPriceHeader));
        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        header.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(header, Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider);
        card.addView(header, LayoutHelper.createLinear(-1, -2, 18, 15, 18, 0));

        FrameLayout amountRow = new FrameLayout(context);
        card.addView(amountRow, LayoutHelper.createLinear(-1, 52, 0, 2, 0, 4));

        ImageView tonIcon = new ImageView(context);
        tonIcon.setImageResource(R.drawable.mini_gram_72);
        amountRow.addView(tonIcon, LayoutHelper.createFrame(22, 22, Gravity.CENTER_VERTICAL | Gravity.LEFT, 18, 0, 0, 0));

        amountField = new EditTextBoldCursor(context);
        amountField.setCursorSize(AndroidUtilities.dp(22));
        amountField.setCursorWidth(1.5f);
        amountField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        amountField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        amountField.setMaxLines(1);
        amountField.setSingleLine(true);
        amountField.setBackground(null);
        amountField.setPadding(0, 0, 0, 0);
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Allows the number of whole-TON digits of maxAmount plus three characters for the dot and
        // two decimals. For example, a maximum of 100_000 TON gives "100000", six digits, so nine
        // characters, which fits "100000.00".
        amountField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Long.toString(maxAmount / 1_000_000_000).length() + 3)});
        amountField.setCursorColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
        amountField.setHintText("0");
        amountField.setHintColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
        // The side margins leave room for the TON icon on the left and the USD label on the right.
        amountRow.addView(amountField, LayoutHelper.createFrame(-1, -1, Gravity.FILL, 50, 0, 120, 0));

        usdView = new TextView(context);
        usdView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        usdView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        usdView.setSingleLine(true);
        ThemeBind.textColor(usdView, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        amountRow.addView(usdView, LayoutHelper.createFrame(-2, -1, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 18, 0));

        amountHint = new TextView(context);
        amountHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        layout.addView(amountHint, LayoutHelper.createLinear(-1, -2, 24, 9, 24, 0));

        button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setOnClickListener(v -> {
            // Repeats the enabled check so a click during loading or on invalid input never
            // reaches the callback.
            if (!button.isEnabled() || button.isLoading()) return;
            AndroidUtilities.hideKeyboard(amountField);
            onSubmitted.run(amount);
        });
        layout.addView(button, LayoutHelper.createLinear(-1, 48, 12, 22, 12, 12));
        setCustomView(layout);

        BalanceCloud cloud = new BalanceCloud(context, currentAccount, AmountUtils.Currency.TON, resourcesProvider);
        cloud.setWalletBalance();
        ScaleStateListAnimator.apply(cloud);
        cloud.setOnClickListener(v -> {
            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
            if (lastFragment != null) {
                lastFragment.presentFragment(new WalletActivity());
            }
        });
        // statusBarHeight is in pixels, so dividing by density turns it into dp, which places the
        // cloud 8 dp below the status bar.
        container.addView(cloud, LayoutHelper.createFrame(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 8 + AndroidUtilities.statusBarHeight / AndroidUtilities.density, 0, 0));
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = s == null ? "" : s.toString();
                int dot = text.indexOf('.');
                // Keep at most two digits after the decimal point
                if (!prefilling && dot >= 0 && text.length() - dot - 1 > 2) {
                    s.delete(dot + 3, text.length());
                    return;
                }
                // An empty field and a lone dot both count as zero rather than as a parse failure.
                boolean empty = text.isEmpty() || ".".equals(text);
                AmountUtils.Amount typed = empty ? null : AmountUtils.Amount.fromDecimal(text, AmountUtils.Currency.TON);
                // Text that fromDecimal rejects loses its last character, and the resulting edit
                // runs this watcher again.
                if (!empty && typed == null) {
                    s.delete(text.length() - 1, text.length());
                    return;
                }
                setAmount(empty ? 0 : typed.asNano());
            }
        });
        // Sets the hint, USD label and button text for an empty field; the button starts disabled
        // because the amount is 0.
        setAmount(0);
    }

    /**
     * Builder-style call. The title is left alone in change-price mode, so that title wins
     * whichever setter runs first. setAmount runs again because the hint depends on fixedSale.
     */
    public OnchainSellPriceSheet setFixedSale(boolean fixedSale) {
        this.fixedSale = fixedSale;
        if (!changePrice)
            titleView.setText(LocaleController.getString(fixedSale ? R.string.GiftOnchainSellFixed : R.string.GiftOnchainSellTitle));
        setAmount(amount);
        return this;
    }

    public OnchainSellPriceSheet setChangePrice(long currentAmount) {
        this.changePrice = true;
        this.currentAmount = currentAmount;
        titleView.setText(LocaleController.getString(R.string.Gift2ChangePrice));
        // With no positive current price the field stays empty.
        if (currentAmount > 0) {
            String current = AmountUtils.Amount.fromNano(currentAmount, AmountUtils.Currency.TON).asDecimalString();
            // The length filter and the two-decimal trim (through prefilling) are both switched
            // off while the current price is written. Its full decimal string therefore reaches
            // the watcher, which sets amount from it; the saved filters then go back on for user
            // typing.
            InputFilter[] filters = amountField.getFilters();
            amountField.setFilters(new InputFilter[0]);
            prefilling = true;
            amountField.setText(current);
            prefilling = false;
            amountField.setFilters(filters);
            amountField.setSelection(amountField.length());
        }
        // Refreshes the button text and state for change-price mode. The button stays disabled
        // while the amount equals currentAmount, so the user has to change the price first.
        setAmount(amount);
        return this;
    }

    /**
     * Recomputes all derived UI from one amount. Zero is not an error, but it still disables the
     * button.
     */
    private void setAmount(long amount) {
        this.amount = amount;
        error = 0;
        if (amount > maxAmount) error |= ERROR_TOO_BIG;
        // For example, with a minimum of 1 TON, typing "0.5" gives 500_000_000 nano, which is
        // below 1_000_000_000, so ERROR_TOO_SMALL is set.
        if (amount > 0 && amount < minAmount) error |= ERROR_TOO_SMALL;
        ThemeBind.textColor(amountField, error == 0 ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_text_RedBold, resourcesProvider);

        // For example, 2_500_000_000 nano is 2.5 TON; at a rate of 3.0 that is 7.5 USD. The value
        // is passed as 750 cents with two decimals, and the long cast drops any fraction of a
        // cent.
        double usd = amount / 1_000_000_000.0 * MessagesController.getInstance(currentAccount).config.tonUsdRate.get();
        usdView.setText(BillingController.getInstance().formatCurrency((long) (usd * 100), "USD", 2));

        if ((error & ERROR_TOO_BIG) != 0) {
            amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainSellPriceHigh,
                    AmountUtils.Amount.fromNano(maxAmount, AmountUtils.Currency.TON).asFormatString())));
        } else if ((error & ERROR_TOO_SMALL) != 0) {
            amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainSellPriceLow,
                    AmountUtils.Amount.fromNano(minAmount, AmountUtils.Currency.TON).asFormatString())));
        } else {
            // With a valid amount the hint depends on the mode: change-price and fixed-sale share
            // one text, and a plain sale uses the other.
            amountHint.setText(LocaleController.getString(changePrice || fixedSale ? R.string.GiftOnchainSellHintBuyerPays : R.string.GiftOnchainSellHint));
        }
        ThemeBind.textColor(amountHint, error == 0 ? Theme.key_windowBackgroundWhiteGrayText : Theme.key_text_RedBold, resourcesProvider);

        button.setText(LocaleController.formatString(changePrice ? R.string.GiftOnchainChangePriceButton : R.string.GiftOnchainSellPriceButton,
                AmountUtils.Amount.fromNano(amount, AmountUtils.Currency.TON).asDecimalString()), true);
        // Submitting needs a positive amount within limits, and in change-price mode a value
        // different from the current price.
        boolean enabled = amount > 0 && error == 0 && !(changePrice && amount == currentAmount);
        button.setEnabled(enabled);
        button.setClickable(enabled);
        // A disabled button is dimmed to 0.6 alpha over 180 ms instead of being hidden.
        button.animate().alpha(enabled ? 1f : 0.6f).setDuration(180).start();
    }

    @Override
    public void show() {
        super.show();
        // Focus and the keyboard are requested 50 ms after the sheet is shown instead of inside
        // show itself.
        AndroidUtilities.runOnUIThread(() -> {
            amountField.requestFocus();
            AndroidUtilities.showKeyboard(amountField);
        }, 50);
    }
}
