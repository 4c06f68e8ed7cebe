/*
 * Proxies on the settings screen: a proxy added by link is listed and used (its host name through
 * the DNS-over-HTTPS stand-in), bad links are refused, the built-in proxies import without
 * duplicates, the use switch stays off with no proxy saved, and the resolver answers from its
 * records.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LuxDohResolver;
import org.telegram.messenger.LuxGramAutoProxy;
import org.telegram.messenger.SharedConfig;
import org.telegram.server.DohServer;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LuxGramProxyTest {

    /** A proxy on 127.0.0.1: accepts and counts connections; it closes by itself after a minute. */
    static int listener(AtomicInteger accepted) throws IOException {
        // Port 0 lets the system choose a free port, and the backlog is 50. Binding to loopback
        // means only this machine can connect.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // With this timeout a blocked accept throws after 60 s, and the catch ends the thread even
        // if no client ever connects.
        socket.setSoTimeout(60000);
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 60000;
            try (ServerSocket s = socket) {
                while (System.currentTimeMillis() < end) {
                    // Each connection is closed at once and only then counted. The counter shows
                    // that a client reached the port, not that any data passed.
                    s.accept().close();
                    accepted.incrementAndGet();
                }
            } catch (IOException ignore) {
            }
        });
        // A daemon thread cannot keep the test JVM alive once the tests end.
        thread.setDaemon(true);
        thread.start();
        // The port is read after binding, so callers get the one the system chose.
        return socket.getLocalPort();
    }

    static void openSettings() {
        // The first child of the action bar's menu opens the main menu, and its Settings entry is
        // tapped next.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
    }

    static void addByLink(String link) {
        Ui.find(Ui.screen(), "Add proxy by link").performClick();
        // Fills the first EditText of the latest dialog, so the link dialog must be the last one
        // opened.
        Ui.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(link);
        Ui.tapInDialog("OK");
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts its own DNS-over-HTTPS server and passes its address to the code under
        // test through the doh system property.
        System.setProperty("doh", DohServer.start());
    }

    @After
    public void tearDown() {
        // Switches the proxy off and empties the saved list, so no test's proxy carries into the
        // next one's size and enabled checks.
        ConnectionsManager.setProxySettings(false, null);
        SharedConfig.currentProxy = null;
        SharedConfig.proxyList.clear();
    }

    @Test
    public void proxyAddedByLinkIsListedAndUsed() throws Exception {
        // The link gives a host name, not an address. The listener is reached only if this record
        // resolves the name to 127.0.0.1.
        DohServer.put("proxy.home.test", "127.0.0.1");
        AtomicInteger accepted = new AtomicInteger();
        int port = listener(accepted);
        Ui.launch();
        openSettings();
        addByLink("tg://proxy?server=proxy.home.test&port=" + port + "&secret=ee0011");
        // Waits for the row of the added proxy, marked with a check mark and holding the
        // listener's port.
        Ui.waitFor(() -> Ui.find(Ui.screen(), "\u2713 proxy.home.test:" + port + " \u00b7 ") != null);
        assertTrue(SharedConfig.isProxyEnabled());
        assertEquals(ConnectionsManager.ConnectionStateConnected, ConnectionsManager.getInstance(0).getConnectionState());

        // The app's requests now go through it.
        int before = accepted.get();
        AtomicBoolean answered = new AtomicBoolean();
        // Any request will do here. The callback records whether a response came back.
        ConnectionsManager.getInstance(0).sendRequest(new TLRPC.TL_messages_getDialogFilters(), (response, error) -> answered.set(response != null));
        Ui.waitFor(answered::get);
        // The count must grow past the value taken before the request, which shows the request's
        // connection went to the local proxy.
        Ui.waitFor(() -> accepted.get() > before);
    }

    @Test
    public void badLinksAreRefused() {
        Ui.launch();
        openSettings();
        int saved = SharedConfig.proxyList.size();
        // Three links to refuse: a t.me link with no secret, a socks link whose port 70000 is
        // above 65535, and a link on a host other than t.me.
        for (String link : new String[]{"https://t.me/proxy?server=127.0.0.1&port=443", "tg://socks?server=127.0.0.1&port=70000",
                "https://example.com/proxy?server=127.0.0.1&port=443&secret=ee00"}) {
            addByLink(link);
            // The link is used as the assertion message, so a failure names the link that was
            // accepted.
            assertEquals(link, "Not a valid proxy link", ShadowToast.getTextOfLatestToast());
        }
        // A refused link must neither be saved nor switch the proxy on.
        assertEquals(saved, SharedConfig.proxyList.size());
        assertFalse(SharedConfig.isProxyEnabled());
    }

    @Test
    public void useProxyStaysOffWithNoProxySaved() {
        Ui.launch();
        openSettings();
        Switch use = (Switch) Ui.find(Ui.screen(), "Use proxy");
        // With no saved proxy, the tap must leave the switch unchecked and the proxy disabled.
        use.performClick();
        assertFalse(use.isChecked());
        assertFalse(SharedConfig.isProxyEnabled());
    }

    @Test
    public void builtInProxiesImportWithoutDuplicatesAndLoseTheAutoTagWhenAddedByHand() {
        Ui.launch();
        openSettings();
        Ui.find(Ui.screen(), "Add built-in proxies").performClick();
        assertEquals("5 proxies added", ShadowToast.getTextOfLatestToast());
        Ui.find(Ui.screen(), "Add built-in proxies").performClick();
        // The assertions fix the counts: the first import reports five, and ten entries are saved
        // after the second tap.
        assertEquals(10, SharedConfig.proxyList.size());
        assertNotNull(Ui.find(Ui.screen(), "node2.relay-d.example:8880"));
        SharedConfig.ProxyInfo first = SharedConfig.proxyList.get(0);
        assertTrue(LuxGramAutoProxy.isAutoTagged(first));

        // The host and port match an imported entry, so the list stays at ten. The current proxy
        // then loses the auto tag.
        addByLink("https://t.me/proxy?server=node1.relay-a.example&port=2083&secret=SECRET_PLACEHOLDER_1");
        assertEquals(10, SharedConfig.proxyList.size());
        assertFalse(LuxGramAutoProxy.isAutoTagged(SharedConfig.currentProxy));
        // The placeholder host has no A record: the proxy is down and requests wait.
        Ui.waitFor(() -> ConnectionsManager.getInstance(0).getConnectionState() == ConnectionsManager.ConnectionStateConnectingToProxy);
    }

    @Test
    public void resolverAnswersTheARecordAndNullForAnUnknownName() {
        DohServer.put("relay.lan.test", "127.0.0.7");
        assertEquals("127.0.0.7", LuxDohResolver.resolve("relay.lan.test"));
        assertNull(LuxDohResolver.resolve("nowhere.lan.test"));
        // An address literal comes back unchanged, though no record was put for it.
        assertEquals("10.0.0.1", LuxDohResolver.resolve("10.0.0.1"));
    }
}
