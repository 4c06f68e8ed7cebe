/*
 * Sends files as wallet passes from the second account into a chat on the first and checks that
 * they render as cards. Labels can come translated from a localized strings file. Bytes that are
 * not a zip are marked failed and get no preview. sendPass builds a messages.sendMedia request
 * with an uploaded document named ticket.pkpass and sends it through account 1's connection. zip
 * packs name and content pairs into an archive.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.utils.file.pkpass.PkPassLoader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PkPassLoaderTest {

    /** Omid sends Sara a file as a wallet pass. */
    private static void sendPass(byte[] bytes) {
        TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
        // The peer is user 1001 as seen from account 1, so the message lands in account 0's dialog
        // with 1002, which the last step reads.
        req.peer = MessagesController.getInstance(1).getInputPeer(1001);
        req.message = "";
        // nanoTime gives each of the three sends its own random_id.
        req.random_id = System.nanoTime();
        req.media = new TLRPC.TL_inputMediaUploadedDocument();
        req.media.mime_type = "application/octet-stream";
        req.media.file = new TLRPC.InputFile();
        req.media.file.bytes = bytes;
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = "ticket.pkpass";
        req.media.attributes.add(name);
        ConnectionsManager.getInstance(1).sendRequest(req, null);
    }

    /**
     * Arguments alternate entry name and content, so an odd count fails with an index error on
     * entries[i + 1].
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // The entry at index 2, which is the second file, is written in UTF-16. In the
                // second pass that makes the strings file UTF-16 while pass.json stays UTF-8.
                zip.write(entries[i + 1].getBytes(i == 2 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    @Test
    public void passesShowAsCardsAndABrokenOneIsRememberedAsFailed() throws Exception {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        sendPass(zip("pass.json", "{\"organizationName\":\"City Museum\",\"description\":\"Day ticket\",\"backgroundColor\":\"rgb(20, 40, 60)\","
                + "\"eventTicket\":{\"primaryFields\":[{\"key\":\"d\",\"label\":\"Date\",\"value\":\"May 3\"}],\"auxiliaryFields\":[{\"key\":\"s\",\"label\":\"Seat\",\"value\":12}]}}"));
        // A numeric field value such as 12 is shown as text after its label, joined by a colon.
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Seat: 12") != null);
        assertNotNull(Ui.find(Ui.screen(), "City Museum"));
        assertNotNull(Ui.find(Ui.screen(), "Date: May 3"));

        // The organization name and the field label are keys in en.lproj/pass.strings, so the card
        // shows their translations. The description card has no entry and is shown as is.
        sendPass(zip("pass.json", "{\"organizationName\":\"club\",\"description\":\"card\",\"storeCard\":{\"headerFields\":[{\"key\":\"p\",\"label\":\"stars\",\"value\":7}]}}",
                "en.lproj/pass.strings", "\"club\" = \"Coffee Club\";\n\"stars\" = \"Stars\";\n"));
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Stars: 7") != null);
        assertNotNull(Ui.find(Ui.screen(), "Coffee Club"));
        assertNotNull(Ui.find(Ui.screen(), "card"));

        sendPass("not a zip file".getBytes(StandardCharsets.UTF_8));
        // The wait needs both a document on the last message and the failed mark for its id. After
        // that, the parsed result is null and no preview is offered.
        Ui.waitFor(() -> MessagesController.getInstance(0).dialogMessage.get(1002L).getDocument() != null
                && PkPassLoader.isFailed(MessagesController.getInstance(0).dialogMessage.get(1002L).getDocument().id));
        Ui.settle();
        TLRPC.Document broken = MessagesController.getInstance(0).dialogMessage.get(1002L).getDocument();
        assertEquals(null, PkPassLoader.get(broken.id));
        assertTrue(!PkPassLoader.canPreview(0, broken));
    }
}
