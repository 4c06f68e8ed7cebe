/*
 * Exercises the vault that hides chats. A code is set from settings, and chats are moved in or out
 * through each chat's menu. Typing the code into the chat list's search opens a separate list
 * holding only the hidden chats. The helpers borrow menu and answer from LuxGramChatLockTest and
 * finish the fragment they opened, so the chat list is back on top. The second test reaches the
 * vault's code prompt from the quick settings tile instead of search.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LuxGramVaultTile;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class LuxGramVaultTest {

    /**
     * Leaves the settings screen after saving, so callers continue on the chat list.
     */
    static void setVaultCode(String code) {
        LuxGramChatLockTest.menu("Settings");
        Ui.find(Ui.screen(), "Vault code").performClick();
        LuxGramChatLockTest.answer(code, "OK");
        LaunchActivity.getLastFragment().finishFragment();
    }

    /**
     * Opens the chat, picks the item from its menu, then closes the chat again.
     */
    static void chatMenu(String chat, String item) {
        Ui.tapRow(chat);
        LuxGramChatLockTest.menu(item);
        LaunchActivity.getLastFragment().finishFragment();
    }

    static void search(String text) {
        EditText field = Ui.first(Ui.screen(), EditText.class);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.waitFor(() -> true);
    }

    @Test
    public void hiddenChatsLeaveTheListAndTheCodeInSearchShowsThem() throws Exception {
        Ui.launch();
        BaseFragment list = LaunchActivity.getLastFragment();
        setVaultCode("2468");
        chatMenu("Omid Karimi", "Hide in vault");
        chatMenu("Family", "Hide in vault");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Family") == null);
        assertNull(Ui.find(Ui.screen(), "Omid Karimi"));
        assertNotNull(Ui.find(Ui.screen(), "Lena Fischer"));

        // Neither a wrong code nor the right code entered right after it leaves the chat list. The
        // right code opens the vault only after the 1.6 second pause below.
        search("1111");
        search("2468");
        assertSame(list, LaunchActivity.getLastFragment());
        Thread.sleep(1600);
        search("2468");
        // A new fragment is now on top; it lists both hidden chats and leaves out the visible one.
        assertTrue(LaunchActivity.getLastFragment() != list);
        assertNotNull(Ui.find(Ui.screen(), "Omid Karimi"));
        assertNotNull(Ui.find(Ui.screen(), "Family"));
        assertNull(Ui.find(Ui.screen(), "Lena Fischer"));

        // Removing a chat from inside the vault drops it from the vault list. Back on the main
        // list that chat shows again, while the other hidden chat stays hidden.
        chatMenu("Omid Karimi", "Remove from vault");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Omid Karimi") == null);
        LaunchActivity.getLastFragment().finishFragment();
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Omid Karimi") != null);
        assertNull(Ui.find(Ui.screen(), "Family"));
    }

    @Test
    public void vaultTileOpensTheCodePromptOfTheVault() throws Exception {
        Ui.launch();
        setVaultCode("2468");
        // The tile is built as a service, and its private mService field in TileService is
        // replaced by a proxy of IQSService. The proxy records the PendingIntent passed as the
        // second argument of startActivity and returns null for every call.
        LuxGramVaultTile tile = Robolectric.setupService(LuxGramVaultTile.class);
        PendingIntent[] started = new PendingIntent[1];
        Field service = TileService.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(tile, Proxy.newProxyInstance(IQSService.class.getClassLoader(), new Class<?>[]{IQSService.class}, (proxy, method, args) -> {
            if (method.getName().equals("startActivity")) {
                started[0] = (PendingIntent) args[1];
            }
            return null;
        }));
        tile.onClick();
        Intent intent = shadowOf(started[0]).getSavedIntent();
        // The saved intent carries the luxgram_open_vault extra. Launching the activity with that
        // intent brings up the code prompt directly.
        assertTrue(intent.getBooleanExtra("luxgram_open_vault", false));

        Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        BaseFragment list = LaunchActivity.getLastFragment();
        // Answering the prompt with the vault code pushes the vault list over the chat list, so
        // only hidden chats and the Vault title show.
        LuxGramChatLockTest.answer("2468", "OK");
        assertTrue(LaunchActivity.getLastFragment() != list);
        assertNotNull(Ui.find(Ui.screen(), "Vault"));
        assertNull(Ui.find(Ui.screen(), "Lena Fischer"));
    }
}
