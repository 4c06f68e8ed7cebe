/*
 * The auto proxy's VPN watcher (registered at app start): with "off while a VPN is on" set, a VPN
 * coming up turns the auto proxy off, and the connection goes straight to the server again.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.telegram.messenger.SharedConfig;
import org.telegram.server.ProxyLists;
import org.telegram.tgnet.ConnectionsManager;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LuxGramAutoProxyVpnTest {

    @Test
    public void aVpnComingUpTurnsTheAutoProxyOff() throws Exception {
        // Lists one live candidate on API, so the scan has a proxy to switch on.
        ProxyLists.add(LuxGramAutoProxyTest.API, "127.0.0.1", LuxGramProxyTest.listener(new AtomicInteger()), "ee03", 1);
        // launch turns the auto proxy on, and pause/resume runs the scan. The wait holds until a
        // proxy is enabled.
        LuxGramAutoProxyTest.launch().pause().resume();
        Ui.waitFor(() -> SharedConfig.isProxyEnabled());
        Ui.find(Ui.screen(), "Turn auto proxy off while a VPN is on").performClick();

        // Builds capabilities with TRANSPORT_VPN and hands them straight to every network callback
        // registered with the connectivity service, for network 7. This acts out a VPN coming up.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), vpn);
        }
        // After settling, the proxy and its switch are off, the VPN option stays set, and account
        // 0 is connected again.
        Ui.settle();
        assertFalse(SharedConfig.isProxyEnabled());
        assertFalse(((Switch) Ui.find(Ui.screen(), "Use proxy")).isChecked());
        assertTrue(SharedConfig.luxgramAutoProxyVpnOff);
        assertEquals(ConnectionsManager.ConnectionStateConnected, ConnectionsManager.getInstance(0).getConnectionState());
    }
}
