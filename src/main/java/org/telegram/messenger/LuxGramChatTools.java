/*
 * Keeps two per-account chat toggles in a SharedPreferences file and trims the text-layout block
 * list of long plain messages so that only the top part is shown. getInstance builds one instance
 * per account index on first use, and the constructor opens that account's preference file.
 * trimBlocks is static, but it reads the collapse toggle through getInstance for the account it is
 * given, so each account's setting applies on its own.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class LuxGramChatTools {

    // "Collapse long messages": text of at least COLLAPSE_MIN_CHARS characters is
    // cut down to the layout blocks that fit into COLLAPSE_KEEP_HEIGHT_DP.
    public static final int COLLAPSE_MIN_CHARS = 1500;
    public static final int COLLAPSE_KEEP_HEIGHT_DP = 170;

    /**
     * One slot per account index, so getInstance accepts only accounts 0 to 9; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private static volatile LuxGramChatTools[] instances = new LuxGramChatTools[10];

    public static LuxGramChatTools getInstance(int account) {
        LuxGramChatTools localInstance = instances[account];
        if (localInstance == null) {
            synchronized (LuxGramChatTools.class) {
                // The slot is read again under the lock so that two threads which both saw null
                // still create only one instance.
                localInstance = instances[account];
                if (localInstance == null) {
                    instances[account] = localInstance = new LuxGramChatTools(account);
                }
            }
        }
        return localInstance;
    }

    private final int currentAccount;
    private final SharedPreferences preferences;

    private LuxGramChatTools(int account) {
        currentAccount = account;
        // The file name includes the account number, so each account keeps its own toggle values.
        preferences = ApplicationLoader.applicationContext.getSharedPreferences("luxgram_chattools_" + account, Context.MODE_PRIVATE);
    }

    /**
     * A missing key or a failed read returns true, so collapsing is on until it is switched off.
     */
    public boolean isCollapseEnabled() { try { return preferences.getBoolean("collapse_long", true); } catch (Exception e) { return true; } }
    public void setCollapseEnabled(boolean v) { preferences.edit().putBoolean("collapse_long", v).apply(); }

    public boolean isQuickChatsEnabled() { try { return preferences.getBoolean("quick_chats", true); } catch (Exception e) { return true; } }
    public void setQuickChatsEnabled(boolean v) { preferences.edit().putBoolean("quick_chats", v).apply(); }

    // Given the full block list of a message, returns a copy holding only the
    // leading blocks up to the collapse height; returns the list unchanged when
    // the message is not eligible for collapsing or already fits.
    public static java.util.ArrayList<MessageObject.TextLayoutBlock> trimBlocks(int account, MessageObject messageObject, java.util.ArrayList<MessageObject.TextLayoutBlock> blocks) {
        try {
            // A list of two or fewer blocks is never shortened.
            if (blocks == null || blocks.size() <= 2 || messageObject == null) {
                return blocks;
            }
            if (messageObject.luxgramExpanded) {
                return blocks;
            }
            // Only type 0 messages qualify, and only when they have no code or quote blocks, which
            // are never cut.
            if (messageObject.type != 0 || messageObject.hasCode || messageObject.hasQuote || messageObject.hasSingleQuote) {
                return blocks;
            }
            // The length check includes the limit: a 1499-character text is returned whole, while
            // a 1500-character text goes on to be measured.
            if (messageObject.messageText == null || messageObject.messageText.length() < COLLAPSE_MIN_CHARS) {
                return blocks;
            }
            if (!getInstance(account).isCollapseEnabled()) {
                return blocks;
            }

            // AndroidUtilities.dp turns the dp limit into pixels. The loop adds each block's
            // padded height and stops at the first block whose total reaches the limit, and that
            // block is kept. Example: with a 170 px limit and three 100 px blocks, the total
            // reaches 200 at index 1, so blocks 0 and 1 are kept.
            final int keepHeight = AndroidUtilities.dp(COLLAPSE_KEEP_HEIGHT_DP);
            int currentHeight = 0;
            int lastIndex = -1;
            for (int i = 0; i < blocks.size(); ++i) {
                MessageObject.TextLayoutBlock block = blocks.get(i);
                currentHeight += block.padTop + block.height() + block.padBottom;
                lastIndex = i;
                if (currentHeight >= keepHeight) {
                    break;
                }
            }
            // If the cut falls on the last block, or the total never reaches the limit, the text
            // already fits and the original list is returned.
            if (lastIndex < 0 || lastIndex >= blocks.size() - 1) {
                return blocks;
            }
            // The sublist is copied into a new list, so the caller's full list is left unchanged.
            return new java.util.ArrayList<>(blocks.subList(0, lastIndex + 1));
        } catch (Throwable ignore) {
            return blocks;
        }
    }
}
