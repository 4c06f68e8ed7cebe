/*
 * The auto proxy: switched on in the settings, on the next app open it reads the proxy lists (the
 * list stand-in on 127.0.0.1), skips a dead candidate and uses the first one that answers (also in
 * a later scan that runs when the first cycle's safety timer falls due); a manual proxy keeps it out.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LuxGramAutoProxy;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.server.ProxyLists;
import org.telegram.tgnet.ConnectionsManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LuxGramAutoProxyTest {

    /** The list URLs the auto proxy reads. */
    static final String API = "https://api.telegramvpn.org/proxies?per=16&sort=ping&status=active";
    /**
     * MIRROR and the CDN entries are further list sources. launch registers all of them with
     * ProxyLists along with API.
     */
    static final String MIRROR = "https://raw.githubusercontent.com/example-user/mtproto/master/all_proxies.txt";
    static final String[] CDN = {"https://cdn.jsdelivr.net/gh/example-user/mtproto@master/all_proxies.txt",
            "https://gcore.jsdelivr.net/gh/example-user/mtproto@master/all_proxies.txt",
            "https://fastly.jsdelivr.net/gh/example-user/mtproto@master/all_proxies.txt"};

    /**
     * Registers the CDN sources, then API and MIRROR, builds the activity and waits for loaded
     * dialogs. It then turns on "Find proxies automatically" in settings. Tests add their list
     * entries before calling it.
     */
    static ActivityController<LaunchActivity> launch() throws Exception {
        ProxyLists.start(CDN);
        ProxyLists.start(API, MIRROR);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof DialogsActivity
                && LaunchActivity.getLastFragment().getMessagesController().dialogsLoaded);
        LuxGramProxyTest.openSettings();
        Ui.find(Ui.screen(), "Find proxies automatically").performClick();
        return controller;
    }

    @After
    public void tearDown() {
        // SharedConfig and the proxy settings are process-wide statics, so each test resets the
        // proxy, the current choice and the saved list.
        ConnectionsManager.setProxySettings(false, null);
        SharedConfig.currentProxy = null;
        SharedConfig.proxyList.clear();
    }

    @Test
    public void onAppOpenItUsesTheFirstWorkingCandidateAndSkipsADeadOne() throws Exception {
        // Binding port 0 and closing at once leaves a port with no listener, which becomes the
        // dead candidate.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        int live = LuxGramProxyTest.listener(new AtomicInteger());
        // The dead candidate is listed on API and the live one on MIRROR, so a working choice has
        // to come from a different list than the first.
        ProxyLists.add(API, "127.0.0.1", closed.getLocalPort(), "ee0dead", 5);
        ProxyLists.add(MIRROR, "127.0.0.1", live, "ee01ive", 0);
        ActivityController<LaunchActivity> controller = launch();
        assertTrue(SharedConfig.luxgramAutoProxy);

        // The scan runs on the next app open, which pause and resume simulate.
        controller.pause().resume();
        Ui.waitFor(() -> SharedConfig.currentProxy != null);
        // Only the live candidate is kept: one entry in the list, on the live port, tagged as
        // automatic.
        assertEquals(live, SharedConfig.currentProxy.settings.getPort());
        assertEquals(1, SharedConfig.proxyList.size());
        assertTrue(SharedConfig.isProxyEnabled() && LuxGramAutoProxy.isLuxGramAutoProxy(SharedConfig.currentProxy));
        assertTrue(LuxGramAutoProxy.isAutoTagged(SharedConfig.currentProxy));
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Auto proxy: 127.0.0.1 \u00b7 ") != null);
        assertTrue(((Switch) Ui.find(Ui.screen(), "Use proxy")).isChecked());
    }

    @Test
    public void aLaterScanStillUsesItsProxyWhenTheFirstCyclesSafetyTimerRunsOut() throws Exception {
        // A listening socket with backlog 50 completes connects even without accept().
        // Try-with-resources keeps it open for the whole test.
        try (ServerSocket live = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ProxyLists.add(MIRROR, "127.0.0.1", live.getLocalPort(), "ee04", 0);
            ActivityController<LaunchActivity> controller = launch();
            controller.pause().resume();
            Ui.waitFor(() -> SharedConfig.currentProxy != null);
            // Clears the first pick so that only the later scan can set a proxy again.
            ConnectionsManager.setProxySettings(false, null);
            SharedConfig.currentProxy = null;

            // One hundred seconds of main-looper time lets the first cycle's safety timer fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
            // scanNow must report SCAN_STARTED, meaning the new scan runs rather than being
            // blocked by the earlier cycle.
            assertEquals(LuxGramAutoProxy.SCAN_STARTED, LuxGramAutoProxy.scanNow());
            // Ninety more seconds give the second scan time to finish before the port is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
            Ui.waitFor(() -> SharedConfig.currentProxy != null);
            assertEquals(live.getLocalPort(), SharedConfig.currentProxy.settings.getPort());
        } finally {
            // launch() switched the auto proxy on; the other tests' launch() switches it on again.
            SharedConfig.toggleLuxGramAutoProxy();
        }
    }

    @Test
    public void aManualProxyKeepsTheAutoProxyOut() throws Exception {
        int manual = LuxGramProxyTest.listener(new AtomicInteger());
        launch();
        // The manual proxy points at a live listener and is added by link, which makes it the
        // current proxy.
        LuxGramProxyTest.addByLink("tg://proxy?server=127.0.0.1&port=" + manual + "&secret=ee02");
        SharedConfig.ProxyInfo chosen = SharedConfig.currentProxy;
        // With a manual proxy in use, the scan button only shows a refusal toast.
        Ui.find(Ui.screen(), "Scan for proxies now").performClick();
        assertEquals("Auto proxy is off or a manual proxy is in use", ShadowToast.getTextOfLatestToast());
        // An app open also leaves the same ProxyInfo object in place, and the stored
        // "proxy_current" entry stays set.
        LuxGramAutoProxy.onAppOpen();
        Ui.settle();
        assertSame(chosen, SharedConfig.currentProxy);
        assertNotNull(MessagesController.getGlobalMainSettings().getString("proxy_current", null));
    }
}
