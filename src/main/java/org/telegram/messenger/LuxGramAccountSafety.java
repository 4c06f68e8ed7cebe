/*
 * Builds a list of titled status rows describing how one account is protected, each with a
 * severity level, and reduces such a list to its highest level. collect asks BuildVars, the
 * account's LuxGramSecretary and LuxGramAntiDelete for their state and adds fixed OK rows for the
 * rest. worstLevel then takes the maximum level over the rows.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.List;

/** Текущее состояние защиты аккаунта. */
public final class LuxGramAccountSafety {

    /**
     * Larger means more serious; worstLevel relies on this numeric order.
     */
    public static final int LEVEL_OK = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARN = 2;

    private LuxGramAccountSafety() {
    }

    public static List<Item> collect(int account) {
        ArrayList<Item> items = new ArrayList<>();
        // Any failure is logged and the rows built so far are returned, so the list can be partial
        // or even empty.
        try {
            // This credential check is the only row that can reach LEVEL_WARN.
            if (BuildVars.isLeakedCredentialPair()) {
                items.add(new Item(LEVEL_WARN,
                    LocaleController.getString(R.string.LuxGramSafetyCredTitle),
                    LocaleController.getString(R.string.LuxGramSafetyCredWarn)));
            } else {
                items.add(new Item(LEVEL_OK,
                    LocaleController.getString(R.string.LuxGramSafetyCredTitle),
                    LocaleController.getString(R.string.LuxGramSafetyCredOk)));
            }

            // Per-account state; when the secretary is on, the detail is formatted with replies
            // this hour first, then replies today.
            LuxGramSecretary sec = LuxGramSecretary.getInstance(account);
            if (sec.isEnabled()) {
                items.add(new Item(LEVEL_INFO,
                    LocaleController.getString(R.string.LuxGramSafetySecretaryTitle),
                    LocaleController.formatString(R.string.LuxGramSafetySecretaryOn,
                        sec.getRepliesThisHour(), sec.getRepliesToday())));
            } else {
                items.add(new Item(LEVEL_OK,
                    LocaleController.getString(R.string.LuxGramSafetySecretaryTitle),
                    LocaleController.getString(R.string.LuxGramSafetySecretaryOff)));
            }

            // This row and the two at the end are always LEVEL_OK, whatever the state.
            items.add(new Item(LEVEL_OK,
                LocaleController.getString(R.string.LuxGramSafetySmartReplyTitle),
                LocaleController.getString(R.string.LuxGramSafetySmartReplyDetail)));

            // An available anti-delete feature counts as LEVEL_INFO, not OK.
            if (LuxGramAntiDelete.featureAvailable()) {
                items.add(new Item(LEVEL_INFO,
                    LocaleController.getString(R.string.LuxGramSafetyAntiDeleteTitle),
                    LocaleController.getString(R.string.LuxGramSafetyAntiDeleteDetail)));
            } else {
                items.add(new Item(LEVEL_OK,
                    LocaleController.getString(R.string.LuxGramSafetyAntiDeleteTitle),
                    LocaleController.getString(R.string.LuxGramSafetyAntiDeleteOff)));
            }

            items.add(new Item(LEVEL_OK,
                LocaleController.getString(R.string.LuxGramSafetyIdentityTitle),
                LocaleController.getString(R.string.LuxGramSafetyIdentityDetail)));
            items.add(new Item(LEVEL_OK,
                LocaleController.getString(R.string.LuxGramSafetyBulkTitle),
                LocaleController.getString(R.string.LuxGramSafetyBulkDetail)));
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return items;
    }

    /** Самый серьёзный уровень среди пунктов. */
    public static int worstLevel(List<Item> items) {
        // An empty list gives LEVEL_OK; for example levels OK, INFO, OK give 1.
        int worst = LEVEL_OK;
        for (int i = 0; i < items.size(); i++) {
            worst = Math.max(worst, items.get(i).level);
        }
        return worst;
    }

    /**
     * Immutable row; the constructor is package-private, so only code in this package creates
     * rows.
     */
    public static class Item {
        public final int level;
        public final String title;
        public final String detail;

        Item(int level, String title, String detail) {
            this.level = level;
            this.title = title;
            this.detail = detail;
        }
    }
}
