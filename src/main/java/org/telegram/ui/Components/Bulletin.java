/*
 * A short message shown at the bottom of the screen for a moment. Shown as an android Toast,
 * so it needs no container and survives the screen that asked for it.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;

public class Bulletin {

    private final Context context;
    private final CharSequence text;
    private final int duration;

    Bulletin(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text == null ? "" : text;
        this.duration = duration;
    }

    /** Shows the message (on the UI thread) and returns this bulletin. */
    public Bulletin show() {
        if (context == null) {
            return this;
        }
        AndroidUtilities.runOnUIThread(() -> {
            try {
                Toast.makeText(context, text, duration).show();
            } catch (Throwable e) {
                FileLog.e(e);
            }
        });
        return this;
    }
}
