/*
 * A channel's live stream: the player (BroadcastController) plays its video channel from the
 * live edge on; each second shown is listed with its camera and the bandwidth measured, and the
 * status line tells when the player waits for a part or the stream can't be had.
 */
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.broadcast.BroadcastController;
import org.telegram.messenger.broadcast.BroadcastPartHeader;
import org.telegram.messenger.voip.MediaDecoder;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LazyView;

public class LiveStreamActivity extends BaseFragment {

    /**
     * Used both to look up the chat and as the call id.
     */
    private final long chatId;
    private BroadcastController player;
    private TextView statusView;
    /** The list of seconds shown, made once the first one arrives. */
    private LazyView partsView;

    public LiveStreamActivity(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public boolean onFragmentCreate() {
        TLRPC.Chat chat = getMessagesController().getChat(chatId);
        TLRPC.TL_inputGroupCall call = new TLRPC.TL_inputGroupCall();
        call.id = chatId;
        // 0 when MessagesController doesn't hold the chat.
        call.access_hash = chat != null ? chat.access_hash : 0;
        // Made here but started only in createView, once statusView and partsView exist, because
        // the listener writes to both.
        player = new BroadcastController(currentAccount, call, 2, 1, new BroadcastController.Listener() {
            @Override
            public void onPart(long timestampMs, BroadcastPartHeader header, byte[] data, int offset, int length) {
                // Any part that arrives means the stream is live, so a waiting or unavailable
                // status is replaced.
                statusView.setText(LocaleController.getString(R.string.LiveStreamLive));
                TextView line = new TextView(getContext());
                // A null header leaves out the endpoint. For the kbps figure, the bandwidth
                // estimate is divided by 1000 and rounded.
                line.setText((header != null ? header.endpointId + " \u00b7 " : "") + MediaDecoder.decode(data, offset, length) + " \u00b7 "
                        + Math.round(player.bandwidth.getEstimate() / 1000) + " kbps");
                line.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                // Shown again here after onRejoinNeeded hid it. Each line goes in at index 0, so
                // the newest is on top.
                partsView.setVisibility(View.VISIBLE);
                ((LinearLayout) ((ScrollView) partsView.view()).getChildAt(0)).addView(line, 0);
            }

            @Override
            public void onWaiting(long timestampMs) {
                statusView.setText(LocaleController.getString(R.string.LiveStreamWaiting));
            }

            @Override
            public void onRejoinNeeded() {
                statusView.setText(LocaleController.getString(R.string.LiveStreamUnavailable));
                // Hidden rather than cleared, so the earlier lines come back when the next part
                // arrives.
                partsView.setVisibility(View.GONE);
            }
        });
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Stops the player that createView started.
        player.stop();
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        setUpBackBar(LocaleController.getString(R.string.LiveStream));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), 0);
        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        statusView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        // Waiting stays the status until the first part arrives or a rejoin is needed.
        statusView.setText(LocaleController.getString(R.string.LiveStreamWaiting));
        layout.addView(statusView);
        partsView = new LazyView() {
            @Override
            public View makeView() {
                ScrollView scroll = new ScrollView(context);
                LinearLayout list = new LinearLayout(context);
                list.setOrientation(LinearLayout.VERTICAL);
                scroll.addView(list);
                // Added to layout under the status line with height 0 and weight 1, so it fills
                // the rest of the screen. The ScrollView's one child is the list that onPart
                // inserts into.
                layout.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
                return scroll;
            }
        };
        fragmentView = layout;
        player.start();
        return fragmentView;
    }
}
