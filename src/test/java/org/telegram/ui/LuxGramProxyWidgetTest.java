/*
 * The proxy widget: shows the proxy in use with its status, address and ping; its button turns the
 * proxy off and on again, and the app (connection and settings screen) follows.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.telegram.messenger.LuxGramProxyWidget;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.ConnectionsManager;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LuxGramProxyWidgetTest {

    /**
     * Returns the text of the widget view with that id. The view must be a TextView.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheProxyAndItsButtonTurnsItOffAndOn() throws Exception {
        // The listener accepts connections so the proxy can be pinged. Its counter is not checked
        // here.
        int port = LuxGramProxyTest.listener(new AtomicInteger());
        Ui.launch();
        LuxGramProxyTest.openSettings();
        LuxGramProxyTest.addByLink("https://t.me/proxy?server=127.0.0.1&port=" + port + "&secret=ee01");
        // Waits until a ping has been measured, because the detail line below includes it.
        Ui.waitFor(() -> SharedConfig.currentProxy.ping > 0);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Creates one widget instance with this layout and renders it through Robolectric's widget
        // manager.
        int id = widgets.createWidget(LuxGramProxyWidget.class, R.layout.luxgram_widget_proxy);
        View widget = widgets.getViewFor(id);
        assertEquals("Connected", text(widget, R.id.luxgram_pw_status));
        assertEquals("127.0.0.1:" + port + " \u00b7 " + SharedConfig.currentProxy.ping + " ms", text(widget, R.id.luxgram_pw_detail));
        assertEquals("1 saved proxies", text(widget, R.id.luxgram_pw_nodes));

        widget.findViewById(R.id.luxgram_pw_toggle).performClick();
        // Lets the work started by the toggle run before the state is checked.
        Ui.settle();
        assertFalse(SharedConfig.isProxyEnabled());
        // The view is fetched again, so the checks see the widget as redrawn after the toggle.
        assertEquals("Off", text(widgets.getViewFor(id), R.id.luxgram_pw_status));
        assertEquals("Turn on", text(widgets.getViewFor(id), R.id.luxgram_pw_toggle));
        // The settings screen opened earlier follows the change made from the widget.
        assertFalse(((Switch) Ui.find(Ui.screen(), "Use proxy")).isChecked());

        widgets.getViewFor(id).findViewById(R.id.luxgram_pw_toggle).performClick();
        Ui.settle();
        assertTrue(((Switch) Ui.find(Ui.screen(), "Use proxy")).isChecked());
        // Turning the proxy back on reconnects through the same listener.
        assertEquals(ConnectionsManager.ConnectionStateConnected, ConnectionsManager.getInstance(0).getConnectionState());
    }
}
