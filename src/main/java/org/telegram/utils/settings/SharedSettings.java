/*
 * App-wide switches kept in the global settings, each read with get().
 */
package org.telegram.utils.settings;

import org.telegram.messenger.MessagesController;

public final class SharedSettings {

    /** A boolean setting under a key, with its default. */
    public static final class BooleanSetting {
        private final String key;
        private final boolean byDefault;

        BooleanSetting(String key, boolean byDefault) {
            this.key = key;
            this.byDefault = byDefault;
        }

        public boolean get() {
            return MessagesController.getGlobalMainSettings().getBoolean(key, byDefault);
        }
    }

    public static final BooleanSetting audioRecorderNoiseSuppression = new BooleanSetting("audio_recorder_noise_suppression", true);

    private SharedSettings() {
    }
}
