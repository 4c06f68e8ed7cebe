/*
 * The AI compose tones the user can pick: the default ones, by name.
 */
package org.telegram.messenger;

import org.telegram.tgnet.tl.TL_aicompose;

import java.util.ArrayList;

/**
 * The list is filled once in the constructor, formal first and friendly second.
 */
public class TonesController {

    public final ArrayList<TL_aicompose.AiComposeTone> tones = new ArrayList<>();

    public TonesController() {
        tones.add(tone("formal", R.string.AIToneFormal));
        tones.add(tone("friendly", R.string.AIToneFriendly));
    }

    private static TL_aicompose.AiComposeTone tone(String name, int title) {
        TL_aicompose.TL_aiComposeToneDefault tone = new TL_aicompose.TL_aiComposeToneDefault();
        tone.tone = name;
        // The title is resolved when the controller is built, so it stays in the language that was
        // in use at that moment.
        tone.title = LocaleController.getString(title);
        return tone;
    }
}
