/*
 * Checks the standard folders made per account once folders have loaded from the server. The world
 * file gains a folders entry for user 1002 holding folder 6 "Work". Account 0 should get folders 2
 * to 6, with the expected flags and an Admin folder of the groups it runs, while account 1 keeps
 * only its own folder. titles flattens a folder list to "id title;" pairs, so a whole list
 * compares as one string. The last part deletes folder 5 on the server and checks it is not made
 * again.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LuxGramAutoTabsTest {

    /** The default world, where Omid (account 1) already has his own folder with id 6. */
    @BeforeClass
    public static void worldWithOwnFolder() throws Exception {
        String world = new String(Files.readAllBytes(new File("stubs/world.json").toPath()));
        File file = File.createTempFile("world", ".json");
        // The regex "\\{" matches the first opening brace, so the folders key becomes the first
        // member of the top-level object.
        Files.write(file.toPath(), world.replaceFirst("\\{", "{\"folders\": {\"1002\": [{\"id\": 6, \"title\": \"Work\", \"contacts\": true}]},").getBytes());
        System.setProperty("world", file.getPath());
    }

    /**
     * For example, folders 2 "PV" and 3 "Groups" give "2 PV;3 Groups;".
     */
    private static String titles(ArrayList<TLRPC.DialogFilter> filters) {
        StringBuilder builder = new StringBuilder();
        for (TLRPC.DialogFilter filter : filters) {
            builder.append(filter.id).append(' ').append(filter.title.text).append(';');
        }
        return builder.toString();
    }

    @Test
    public void standardFoldersAreMadeOnceAndAnOwnFolderSixIsKept() {
        Ui.launch();
        // Waits until account 0 has folder 6 and account 1 has loaded its folders, then until the
        // server holds five folders for account 0.
        Ui.waitFor(() -> MessagesController.getInstance(0).dialogFiltersById.get(6) != null && MessagesController.getInstance(1).dialogFiltersLoaded);
        Ui.waitFor(() -> LuxGramFolderPresetsTest.serverFolders(0).size() == 5);
        ArrayList<TLRPC.DialogFilter> sara = LuxGramFolderPresetsTest.serverFolders(0);
        assertEquals("2 PV;3 Groups;4 Channels;5 Bots;6 Admin;", titles(sara));
        assertTrue(sara.get(0).contacts && sara.get(0).non_contacts && sara.get(1).groups && sara.get(2).broadcasts && sara.get(3).bots);
        ArrayList<Long> admin = new ArrayList<>();
        for (TLRPC.InputPeer peer : sara.get(4).include_peers) {
            // A group peer carries chat_id, and any other peer is read by channel_id.
            admin.add(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
        }
        // Admin holds group 2001 but neither channel 3002 nor channel 3001.
        assertTrue(admin.contains(2001L));
        assertFalse(admin.contains(3002L));
        assertFalse(admin.contains(3001L));
        assertTrue(UserConfig.getInstance(0).luxAutoTabsCreated);

        ArrayList<TLRPC.DialogFilter> omid = LuxGramFolderPresetsTest.serverFolders(1);
        // Account 1 gets no standard folders: its list is only its own folder 6, with the contacts
        // flag and no peers.
        assertEquals("6 Work;", titles(omid));
        assertTrue(omid.get(0).contacts);
        assertTrue(omid.get(0).include_peers.isEmpty());
        assertEquals("Work", MessagesController.getInstance(1).dialogFiltersById.get(6).name);

        // An update request with only an id and no filter removes folder 5 on the server, then the
        // folders are loaded again.
        TLRPC.TL_messages_updateDialogFilter remove = new TLRPC.TL_messages_updateDialogFilter();
        remove.id = 5;
        ConnectionsManager.getInstance(0).sendRequest(remove, null);
        MessagesController.getInstance(0).loadDialogFilters();
        Ui.waitFor(() -> MessagesController.getInstance(0).dialogFiltersById.get(5) == null);
        Ui.settle();
        // The other four folders stay, and folder 5 stays gone, because the standard folders are
        // made only once.
        assertEquals("2 PV;3 Groups;4 Channels;6 Admin;", titles(LuxGramFolderPresetsTest.serverFolders(0)));
        assertNull(MessagesController.getInstance(0).dialogFiltersById.get(5));
    }
}
