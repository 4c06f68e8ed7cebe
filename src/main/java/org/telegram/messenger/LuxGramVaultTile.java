package org.telegram.messenger;

import android.content.Intent;
import android.service.quicksettings.TileService;

import org.telegram.ui.LaunchActivity;

// LuxGram: a Quick Settings tile that opens the app with a request to show the
// hidden-chats vault.
public class LuxGramVaultTile extends TileService {

    @Override
    public void onClick() {
        try {
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("luxgram_open_vault", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From API 34 an app targeting 34+ may only start through a PendingIntent here.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(android.app.PendingIntent.getActivity(this, 0, intent, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                startActivityAndCollapse(intent);
            }
        } catch (Throwable ignore) {
        }
    }
}
