/*
 * The server's app config of one account, as typed keys. Values are kept in the account's
 * settings and replaced by each help.getAppConfig answer.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;
import org.telegram.utils.server.config.ConfigBoolean;
import org.telegram.utils.server.config.ConfigDouble;
import org.telegram.utils.server.config.ConfigLong;
import org.telegram.utils.server.config.ConfigRegistry;

public class AppGlobalConfig {

    private final ConfigRegistry registry = new ConfigRegistry();
    private final SharedPreferences preferences;

    public final ConfigBoolean pkpassPreviewDisabled = ConfigBoolean.builder().name("pkpass_preview_disabled").build(registry);
    public final ConfigDouble tonUsdRate = ConfigDouble.builder().name("ton_usd_rate").range(0, Double.MAX_VALUE).build(registry);
    public final ConfigLong tonStarGiftResaleAmountMin = ConfigLong.builder().name("ton_stargift_resale_amount_min").range(0, Long.MAX_VALUE).build(registry);
    public final ConfigLong tonStarGiftResaleAmountMax = ConfigLong.builder().name("ton_stargift_resale_amount_max").range(0, Long.MAX_VALUE).build(registry);

    AppGlobalConfig(SharedPreferences preferences) {
        this.preferences = preferences;
        registry.load(preferences);
    }

    /** Takes a new snapshot from the server; listeners of the changed keys run after it is stored. */
    void apply(TLRPC.TL_jsonObject object) {
        SharedPreferences.Editor editor = preferences.edit();
        if (registry.apply(editor, object)) {
            editor.apply();
            registry.dispatchChanges();
        }
    }
}
