/*
 * Texts of the gift sheets: the "understood" button's label with its thumbs-up mark shown as an
 * emoji.
 */
package org.telegram.ui.Stars;

public class StarGiftSheet {

    private StarGiftSheet() {
    }

    /** The text with its ":+1:" mark (if any) turned into the thumbs-up emoji. */
    public static CharSequence replaceUnderstood(String text) {
        return text.replace(":+1:", "\uD83D\uDC4D");
    }
}
