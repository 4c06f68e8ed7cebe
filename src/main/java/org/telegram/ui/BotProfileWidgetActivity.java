/*
 * A bot's profile with the bot's profile widget under it. profileOf gives the profile page of a
 * bot: this one when the bot has a widget (the debug override of WidgetProfileDebug), else the
 * plain profile. The widget's code is inflated from its zlib payload and runs in a
 * WidgetSandboxMessage, which WidgetProfileDebug watches.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.utils.twidget.WidgetProfileDebug;
import org.telegram.utils.twidget.WidgetSandboxMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

public class BotProfileWidgetActivity extends ProfileActivity {

    /**
     * The widget that profileOf found for this bot. It is not null here, because profileOf creates
     * this class only when WidgetProfileDebug.override returns a widget.
     */
    private final TL_bots.TL_botProfileWidget widget;
    private WidgetSandboxMessage preview;

    /**
     * Private, so these pages are made only through profileOf. profileOf also sets the "user_id"
     * argument that the superclass and createView read.
     */
    private BotProfileWidgetActivity(Bundle args, TL_bots.TL_botProfileWidget widget) {
        super(args);
        this.widget = widget;
    }

    /**
     * With no override the result is a plain ProfileActivity; with one, it is this subclass
     * holding the override's widget. The account is set on either page before it is returned.
     */
    public static BaseFragment profileOf(int account, long botId) {
        Bundle args = new Bundle();
        args.putLong("user_id", botId);
        TL_bots.TL_botProfileWidget widget = WidgetProfileDebug.override(botId);
        BaseFragment fragment = widget == null ? new ProfileActivity(args) : new BotProfileWidgetActivity(args, widget);
        fragment.setCurrentAccount(account);
        return fragment;
    }

    @Override
    public View createView(Context context) {
        // The widget goes under the profile's own view, which is cast to LinearLayout so it can be
        // appended to.
        View view = super.createView(context);
        try {
            // The last argument is true when the perceived brightness of the white window
            // background is under one half, which is a dark theme.
            preview = new WidgetSandboxMessage(context, currentAccount, arguments.getLong("user_id"),
                inflate(widget.payload),
                org.telegram.messenger.AndroidUtilities.computePerceivedBrightness(Theme.getColor(Theme.key_windowBackgroundWhite)) < .5f);
            // The SDK string is a JSON object with an empty "data" and a "context" that carries
            // the widget's two query flags and preview set to false.
            preview.session().setSdk(new JSONObject().put("data", new JSONObject()).put("context", new JSONObject()
                .put("canQuery", widget.can_query).put("backgroundQuery", widget.background_query).put("preview", false)).toString());
            WidgetProfileDebug.watch(preview);
            ((LinearLayout) view).addView(preview, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        } catch (Exception e) {
            // If inflating or building the widget fails, the error is only logged and the profile
            // is still shown, without the widget.
            android.util.Log.e("WidgetConformance", "profile widget: " + e);
        }
        return view;
    }

    /**
     * Reads the whole zlib stream into memory and decodes it as UTF-8. A corrupt payload throws
     * here and ends up in createView's catch.
     */
    private static String inflate(byte[] payload) throws java.io.IOException {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(payload))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void onFragmentDestroy() {
        // preview stays null if createView failed or never ran, so a session is closed only when
        // one was made.
        if (preview != null) {
            preview.session().close();
        }
        super.onFragmentDestroy();
    }
}
