/*
 * Quick Settings tile that switches the secretary on or off for the selected account and shows it
 * as active or inactive. A click flips the stored flag, tells the tools widget, then redraws.
 * Errors are swallowed so the tile cannot crash.
 */
package org.telegram.messenger;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class LuxGramSecretaryTile extends TileService {

    @Override
    public void onStartListening() {
        refresh();
    }

    @Override
    public void onClick() {
        try {
            LuxGramSecretary gramSecretary = LuxGramSecretary.getInstance(UserConfig.selectedAccount);
            gramSecretary.setEnabled(!gramSecretary.isEnabled());
            LuxGramToolsWidget.notifyStateChanged(ApplicationLoader.applicationContext);
        } catch (Throwable ignore) {
        }
        // Runs even if the toggle threw, so the tile shows whatever flag is actually stored.
        refresh();
    }

    private void refresh() {
        try {
            Tile tile = getQsTile();
            if (tile == null) {
                return;
            }
            boolean enabled = LuxGramSecretary.getInstance(UserConfig.selectedAccount).isEnabled();
            tile.setState(enabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        } catch (Throwable ignore) {
        }
    }
}
