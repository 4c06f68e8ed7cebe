/*
 * Shows a horizontally scrolling strip of a chat's members, each with an avatar, a short name and
 * a dot that appears only while the user is online, and opens the member's profile on tap. Members
 * load when the bar attaches to a window. Cached full-chat participants are used first; otherwise
 * supergroups fetch recent participants from the server, and basic groups request the full chat
 * and read it again after a delay. Every path that finds users replaces the shared members list
 * and refreshes the adapter, which reads that list directly. A long press hides the bar and
 * records the chat id in a static list, so bars built later for the same chat start hidden until
 * the process ends.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Compact horizontal strip of chat members with avatars and online dots.
 * A long press hides it for the rest of the session.
 */
public class LuxGramMembersBar extends FrameLayout {

    /**
     * Side of the avatar view, passed to LayoutHelper.createFrame in the cell builder.
     */
    private static final int AVATAR = 26;
    /**
     * Static, so every bar in the process shares it, and it is never cleared while the process
     * lives; it may hold the same id more than once, which contains still handles.
     */
    private static final ArrayList<Long> HIDDEN_THIS_SESSION = new ArrayList<>();

    private final int currentAccount;
    private final long chatId;
    private final BaseFragment parentFragment;
    private final RecyclerView listView;
    private final MembersAdapter adapter;
    /**
     * Backing list for the adapter. It is only replaced as a whole, always on the UI thread, and a
     * load that finds no users leaves the previous contents in place.
     */
    private final ArrayList<TLRPC.User> members = new ArrayList<>();
    /**
     * Set while the supergroup request is in flight so repeated attaches send no second request;
     * cleared when the reply arrives, whatever it holds, or when loadMembers throws.
     */
    private boolean loading;

    public LuxGramMembersBar(Context context, int currentAccount, long chatId, BaseFragment parentFragment) {
        super(context);
        this.currentAccount = currentAccount;
        this.chatId = chatId;
        this.parentFragment = parentFragment;

        boolean love = LuxGramThemeInstaller.isLoveMode();
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                love ? new int[]{0xE62A1018, 0xE61C0B11} : new int[]{0xE63A2C0E, 0xE6211A0A}
        );
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), love ? 0x66E63B52 : 0x66FFC94A);
        setBackgroundDrawable(bg);
        setPadding(dp(8), dp(6), dp(8), dp(6));
        setElevation(dp(3));

        adapter = new MembersAdapter();
        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        listView.setClipToPadding(false);
        listView.setPadding(dp(4), 0, dp(4), 0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        listView.setAdapter(adapter);
        addView(listView, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, 38, Gravity.CENTER));

        // Set on the bar itself; it hides the bar and returns true to consume the press.
        setOnLongClickListener(view -> {
            hideForThisSession();
            return true;
        });

        // A bar created for a chat already hidden this session starts GONE, so onAttachedToWindow
        // skips loading.
        if (HIDDEN_THIS_SESSION.contains(chatId)) {
            setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads again on every attach while visible; earlier results stay until a new non-empty
        // list replaces them.
        if (getVisibility() != GONE) loadMembers();
    }

    /**
     * Picks one of three sources. Cached participants win; otherwise a supergroup fetches up to 40
     * recent participants, and a basic group requests the full chat and reads it 2200 ms later. A
     * broadcast channel, or a chat missing from the cache, loads nothing.
     */
    private void loadMembers() {
        try {
            MessagesController controller = MessagesController.getInstance(currentAccount);
            TLRPC.Chat chat = controller.getChat(chatId);
            if (chat == null) return;

            TLRPC.ChatFull full = controller.getChatFull(chatId);
            // An empty cached participant list falls through to the network paths instead of being
            // applied.
            if (full != null && full.participants != null && full.participants.participants != null && !full.participants.participants.isEmpty()) {
                applyBasicParticipants(full.participants.participants);
                return;
            }

            if (ChatObject.isMegagroup(chat)) {
                // Drops the call while a request is pending, so at most one request per bar is in
                // flight.
                if (loading) return;
                loading = true;
                TLRPC.TL_channels_getParticipants req = new TLRPC.TL_channels_getParticipants();
                req.channel = controller.getInputChannel(chatId);
                req.filter = new TLRPC.TL_channelParticipantsRecent();
                req.offset = 0;
                req.limit = 40;
                // The reply is handled on the UI thread because it touches members and the
                // adapter; an error or any other response type only clears loading.
                ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                    loading = false;
                    if (!(response instanceof TLRPC.TL_channels_channelParticipants)) return;
                    TLRPC.TL_channels_channelParticipants participants = (TLRPC.TL_channels_channelParticipants) response;
                    // Stores the returned users first so the getUser lookups below can find them.
                    controller.putUsers(participants.users, false);
                    ArrayList<TLRPC.User> result = new ArrayList<>();
                    for (int i = 0; i < participants.participants.size(); i++) {
                        // Each participant's peer is turned into a user id; participants whose
                        // user cannot be resolved are left out.
                        long userId = MessageObject.getPeerId(participants.participants.get(i).peer);
                        TLRPC.User user = controller.getUser(userId);
                        if (user != null) result.add(user);
                    }
                    if (!result.isEmpty()) {
                        members.clear();
                        members.addAll(result);
                        adapter.notifyDataSetChanged();
                    }
                }));
            } else if (!ChatObject.isChannel(chat)) {
                // Basic group: request the full chat, then read its participants after a delay.
                controller.loadFullChat(chatId, 0, true);
                // Posted on the list view, so it runs on the UI thread. It does nothing if members
                // were filled in the meantime, and it is a single read with no further retry.
                listView.postDelayed(() -> {
                    if (members.isEmpty()) {
                        TLRPC.ChatFull delayedFull = controller.getChatFull(chatId);
                        if (delayedFull != null && delayedFull.participants != null && delayedFull.participants.participants != null) {
                            applyBasicParticipants(delayedFull.participants.participants);
                        }
                    }
                }, 2200L);
            }
        } catch (Throwable e) {
            loading = false;
            FileLog.e(e);
        }
    }

    /**
     * Resolves each participant's user_id through the cache and drops unknown users; if none
     * resolve, the current members stay untouched.
     */
    private void applyBasicParticipants(ArrayList<TLRPC.ChatParticipant> participants) {
        try {
            ArrayList<TLRPC.User> result = new ArrayList<>();
            MessagesController controller = MessagesController.getInstance(currentAccount);
            for (int i = 0; i < participants.size(); i++) {
                TLRPC.User user = controller.getUser(participants.get(i).user_id);
                if (user != null) result.add(user);
            }
            if (result.isEmpty()) return;
            members.clear();
            members.addAll(result);
            adapter.notifyDataSetChanged();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    private void hideForThisSession() {
        // Recorded before hiding so any bar built later for this chat starts hidden.
        HIDDEN_THIS_SESSION.add(chatId);
        setVisibility(GONE);
    }

    /**
     * Reads members directly, so every change to that list must be followed by a notify call, as
     * the loaders do.
     */
    private class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(5), 0, dp(5), 0);

            FrameLayout avatarFrame = new FrameLayout(context);
            View avatar = new View(context);
            avatarFrame.addView(avatar, LayoutHelper.createFrame(AVATAR, AVATAR, Gravity.CENTER));
            View online = new View(context);
            GradientDrawable greenDot = new GradientDrawable();
            greenDot.setShape(GradientDrawable.OVAL);
            greenDot.setColor(0xFF35D07F);
            online.setBackgroundDrawable(greenDot);
            // The online dot sits in the bottom-end corner over the avatar, sized 8 with a 1 inset
            // from the right and bottom.
            avatarFrame.addView(online, LayoutHelper.createFrame(8, 8, Gravity.END | Gravity.BOTTOM, 0, 0, 1, 1));
            cell.addView(avatarFrame, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            name.setTextColor(0xE6FFF6DF);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            // A fixed-width, single-line label ellipsized at the end keeps every cell the same
            // width.
            cell.addView(name, LayoutHelper.createLinear(52, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
            return new Holder(cell, avatar, name, online);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            TLRPC.User user = members.get(position);
            if (user == null) return;
            try {
                holder.avatar.setBackgroundDrawable(new AvatarDrawable(user));
            } catch (Throwable e) {
                FileLog.e(e);
            }
            holder.name.setText(UserObject.getUserName(user));
            // A user counts as online only when the status is the online type and its expiry is
            // later than the connection's current time. INVISIBLE rather than GONE keeps the dot's
            // space, so cells do not shift.
            boolean online = user.status instanceof TLRPC.TL_userStatusOnline && user.status.expires > ConnectionsManager.getInstance(currentAccount).getCurrentTime();
            holder.online.setVisibility(online ? View.VISIBLE : View.INVISIBLE);
            // Set on every bind because cells are recycled, so the captured user is the one just
            // bound; the profile opens only while the parent fragment has an activity.
            holder.cell.setOnClickListener(view -> {
                try {
                    if (parentFragment != null && parentFragment.getParentActivity() != null) {
                        Bundle args = new Bundle();
                        // ProfileActivity receives the user through the "user_id" argument.
                        args.putLong("user_id", user.id);
                        parentFragment.presentFragment(new ProfileActivity(args));
                    }
                } catch (Throwable e) {
                    FileLog.e(e);
                }
            });
        }

        @Override
        public int getItemCount() {
            return members.size();
        }

        /**
         * Keeps the cell and its three inner views so binding needs no view lookups; the root view
         * passed in is the LinearLayout built in onCreateViewHolder.
         */
        private class Holder extends RecyclerView.ViewHolder {
            final LinearLayout cell;
            final View avatar;
            final TextView name;
            final View online;
            Holder(@NonNull View view, View avatar, TextView name, View online) {
                super(view);
                cell = (LinearLayout) view;
                this.avatar = avatar;
                this.name = name;
                this.online = online;
            }
        }
    }
}
