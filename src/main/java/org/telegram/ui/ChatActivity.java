/*
 * One chat: its messages, newest at the bottom, and a text field with a send button. Opened with
 * "user_id", "chat_id" or "dialog_id" in its arguments, and "message_id" to scroll to a message.
 * A long press on a message offers to delete it for everyone; the title opens the profile.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LuxGramAutoTranslate;
import org.telegram.messenger.LuxGramChatSummary;
import org.telegram.messenger.LuxGramMedia;
import org.telegram.messenger.LuxGramQuickReplies;
import org.telegram.messenger.LuxGramSendGuard;
import org.telegram.messenger.LuxGramZabanavis;
import org.telegram.messenger.LuxGramFavorites;
import org.telegram.messenger.LuxGramChatLock;
import org.telegram.messenger.LuxGramVault;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;

/**
 * A fragment for a single dialog. It keeps the messages oldest first and listens for new messages,
 * deletions and typing between onFragmentCreate and onFragmentDestroy. Menus are built as two
 * parallel lists, titles and actions, which showOptions or the header item turns into a picker.
 */
public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The id of the header's overflow item; showHeaderMenu uses the same id to find the item again
     * and open its menu.
     */
    private static final int menu_other = 1;

    /**
     * Signed: a positive value is a user id and a negative value is a chat id with its sign
     * flipped. Sign checks such as dialogId > 0 throughout the class rely on this.
     */
    private long dialogId;
    /**
     * Zero means there is no target. It is cleared when new messages arrive, so the list goes back
     * to following the newest message.
     */
    private int scrollToMessageId;
    /**
     * Oldest first, so an index here is also the adapter position. The same list object is read by
     * the date headers, the summary and the click handlers.
     */
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private RecyclerListView listView;
    private EditText messageEditText;
    /** The composer's dictation, which draws its glow around the field's text. */
    private org.telegram.ui.Dictation.DictationButton dictationButton;
    /** The composer's voice message recorder. */
    private org.telegram.ui.Components.voice.VoiceRecordButton voiceButton;
    /** The text style (LuxGramZabanavis) picked for the texts sent from here. */
    private int textStyle;
    /** The message the next text replies to (chosen with Reply in its long-press menu). */
    private MessageObject replyingTo;
    /** The theme modes' particles over the message list. */
    private org.telegram.ui.Components.LuxGramChatEffects effects;

    public ChatActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        long userId = arguments.getLong("user_id");
        long chatId = arguments.getLong("chat_id");
        // The precedence is user_id, then chat_id negated, then dialog_id. For example, chat_id 42
        // with no user_id gives -42.
        dialogId = userId != 0 ? userId : chatId != 0 ? -chatId : arguments.getLong("dialog_id");
        scrollToMessageId = arguments.getInt("message_id");
        if (dialogId == 0) {
            // With no dialog the fragment refuses to open, and it does so before any observer is
            // added.
            return false;
        }
        getNotificationCenter().addObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().addObserver(this, NotificationCenter.messagesDeleted);
        getNotificationCenter().addObserver(this, NotificationCenter.userIsTyping);
        // The history request starts before the view exists. Its callback checks listView, and
        // createView calls updateList, so the order in which the two finish does not matter.
        loadMessages();
        LuxGramChatLock.maybeLock(this, dialogId);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDeleted);
        getNotificationCenter().removeObserver(this, NotificationCenter.userIsTyping);
        // A pending typing reset is cancelled so showStatus doesn't run after the fragment is
        // gone.
        AndroidUtilities.cancelRunOnUIThread(typingEnd);
        // The microphone is not left on behind a closed chat.
        if (dictationButton != null) {
            // Both buttons are created together in createView, so one null check covers the voice
            // button too.
            dictationButton.cancel();
            voiceButton.cancel();
        }
        org.telegram.messenger.MediaController.getInstance().onChatLeft(getParentActivity(), dialogId);
        super.onFragmentDestroy();
    }

    public long getDialogId() {
        return dialogId;
    }

    private void loadMessages() {
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = getMessagesController().getInputPeer(dialogId);
        // Only the latest 100 messages are fetched; nothing here loads older pages.
        req.limit = 100;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            // An error or any other response type leaves the list as it was.
            if (!(response instanceof TLRPC.messages_Messages)) {
                return;
            }
            TLRPC.messages_Messages res = (TLRPC.messages_Messages) response;
            // The list is changed only on the UI thread, where the adapter also reads it.
            AndroidUtilities.runOnUIThread(() -> {
                getMessagesController().putUsers(res.users, false);
                getMessagesController().putChats(res.chats, false);
                messages.clear();
                // Walking the response from its end puts the list in oldest-first order, which the
                // layout shows with the newest at the bottom.
                for (int i = res.messages.size() - 1; i >= 0; i--) {
                    messages.add(new MessageObject(currentAccount, res.messages.get(i), true, true));
                }
                translate(messages);
                updateList();
                // With scrollToMessageId 0 no message matches, and updateList has already scrolled
                // to the bottom.
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getId() == scrollToMessageId && listView != null) {
                        listView.scrollToPosition(i);
                    }
                }
            });
        });
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(DialogsActivity.getDialogName(currentAccount, dialogId));
        showStatus();
        actionBar.createMenu().addItem(menu_other, R.drawable.ic_ab_other);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back button.
                if (id == -1) {
                    finishFragment();
                } else if (id == menu_other) {
                    showHeaderMenu(context);
                }
            }
        });
        // A tap anywhere on the action bar, not only on the title, opens the profile.
        actionBar.setOnClickListener(v -> openProfile());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        layout.setBackground(new org.telegram.ui.Components.ChatWallpaperDrawable(currentAccount));
        // The members bar needs the setting to be on and a negative dialog that is not a broadcast
        // channel, so it appears only in groups.
        if (org.telegram.messenger.SharedConfig.luxgramMembersBar && dialogId < 0 && !ChatObject.isChannelAndNotMegaGroup(getMessagesController().getChat(-dialogId))) {
            layout.addView(new LuxGramMembersBar(context, currentAccount, -dialogId, this), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 8, 4, 8, 4));
        }

        listView = new RecyclerListView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Stacking from the end keeps a short conversation against the bottom, next to the text
        // field.
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(new MessagesAdapter());
        // The decoration is given the same list object, so it sees every later change without
        // being replaced.
        listView.addItemDecoration(new org.telegram.ui.Components.ChatDateHeaders(messages));
        listView.setOnItemClickListener((view, position) -> {
            MessageObject message = messages.get(position);
            // Tapping a collapsed message expands it: the flag is set, its layout is rebuilt, and
            // only that row is rebound. A tap on a round video plays it instead.
            if (message.collapsed) {
                message.luxgramExpanded = true;
                message.generateLayout();
                listView.getAdapter().notifyItemChanged(position);
            } else if (message.isRoundVideo()) {
                org.telegram.messenger.MediaController.getInstance().playMessage(message);
            }
        });
        // Returning true consumes the long press, so it is never also handled as a click.
        listView.setOnItemLongClickListener((view, position) -> {
            showMessageOptions(context, messages.get(position));
            return true;
        });
        // A height of 0 with weight 1 gives the list all the space left between the members bar
        // and the composer panel.
        layout.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        // The effects are attached to the finished list; sendMessage and the new-message handler
        // call into them later.
        effects = new org.telegram.ui.Components.LuxGramChatEffects(listView);
        effects.onOpen();

        LinearLayout panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        messageEditText = new EditText(context) {
            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                // dictationButton is still null while this field is being set up, because it is
                // created further down; until then the field draws normally. drawField receives
                // the default drawing as a callback, so it can draw around the text.
                if (dictationButton != null) {
                    dictationButton.drawField(canvas, () -> super.onDraw(canvas));
                } else {
                    super.onDraw(canvas);
                }
            }
        };
        messageEditText.setHint(LocaleController.getString(R.string.TypeMessage));
        messageEditText.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText));
        messageEditText.setHintTextColor(Theme.getColor(Theme.key_chat_messagePanelHint));
        messageEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A count above zero means characters were inserted; deleting text never sends a
                // typing notice.
                if (count > 0) {
                    sendTyping();
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
        // A width of 0 with weight 1 lets the field take whatever width the fixed-size buttons
        // leave.
        panel.addView(messageEditText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 8, 0, 0, 0));
        ImageView sendButton = new ImageView(context);
        sendButton.setImageResource(R.drawable.ic_send);
        sendButton.setScaleType(ImageView.ScaleType.CENTER);
        sendButton.setContentDescription(LocaleController.getString(R.string.Send));
        sendButton.setOnClickListener(v -> sendMessage());
        ImageView repliesButton = new ImageView(context);
        repliesButton.setImageResource(R.drawable.ic_quick_replies);
        repliesButton.setScaleType(ImageView.ScaleType.CENTER);
        repliesButton.setContentDescription(LocaleController.getString(R.string.LuxGramQuickReplies));
        repliesButton.setOnClickListener(v -> showQuickReplies(context));
        panel.addView(repliesButton, LayoutHelper.createLinear(40, 48));
        ImageView stickersButton = new ImageView(context);
        stickersButton.setImageResource(R.drawable.ic_stickers);
        stickersButton.setScaleType(ImageView.ScaleType.CENTER);
        stickersButton.setContentDescription(LocaleController.getString(R.string.LuxGramStickersAndGifs));
        stickersButton.setOnClickListener(v -> showStickers(context));
        panel.addView(stickersButton, LayoutHelper.createLinear(40, 48));
        // The order of the addView calls sets the order on screen: quick replies, stickers, AI
        // compose, dictation, voice and send.
        panel.addView(new org.telegram.ui.Components.AiComposeButton(context, this, currentAccount, dialogId, messageEditText), LayoutHelper.createLinear(40, 48));
        panel.addView(dictationButton = new org.telegram.ui.Dictation.DictationButton(context, this, currentAccount, dialogId, messageEditText), LayoutHelper.createLinear(40, 48));
        panel.addView(voiceButton = new org.telegram.ui.Components.voice.VoiceRecordButton(context, currentAccount, dialogId, layout), LayoutHelper.createLinear(40, 48));
        panel.addView(sendButton, LayoutHelper.createLinear(48, 48));
        layout.addView(panel, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        fragmentView = layout;
        // Fills the list at once if the history arrived before the view was built.
        updateList();
        return fragmentView;
    }

    private void sendMessage() {
        String text = messageEditText.getText().toString().trim();
        // After trimming, a blank text sends nothing and the field keeps what was typed.
        if (text.length() == 0) {
            return;
        }
        SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(text, dialogId);
        if (textStyle != LuxGramZabanavis.STYLE_NORMAL) {
            // Entities given (empty for ornaments) mark the text as styled: the auto style leaves it.
            LuxGramZabanavis.Result styled = LuxGramZabanavis.apply(textStyle, text, null);
            params.message = styled.text;
            params.entities = styled.entities != null ? styled.entities : new ArrayList<>();
        }
        // A reply applies to one send only: it is attached here and cleared straight away.
        params.replyToMsg = replyingTo;
        replyingTo = null;
        SendMessagesHelper.getInstance(currentAccount).sendMessage(params);
        messageEditText.setText("");
        // The particles start 24dp in from the right edge, at the bottom of the list, close to the
        // send button.
        effects.onSend(listView.getWidth() - AndroidUtilities.dp(24), listView.getHeight());
    }

    /**
     * Starts at 0, so the first typed character always sends a typing notice.
     */
    private long lastTypingSent;
    /**
     * One shared instance, so showTyping and onFragmentDestroy can cancel the very Runnable that
     * was scheduled.
     */
    private final Runnable typingEnd = this::showStatus;

    /** The other user's status under the name: online or last seen (LuxGramLuxTexts may theme it). */
    private void showStatus() {
        // Groups, channels, the user's own chat and bots get no status line. Both branches clear
        // the compound drawable, which removes any hearts left by showTyping.
        TLRPC.User user = dialogId > 0 ? getMessagesController().getUser(dialogId) : null;
        if (user != null && !user.self && !user.bot && actionBar != null) {
            actionBar.setSubtitle(LocaleController.formatUserStatus(currentAccount, user));
            actionBar.getSubtitleTextView().setCompoundDrawables(null, null, null, null);
        } else if (actionBar != null && actionBar.getSubtitleTextView() != null) {
            actionBar.setSubtitle(null);
            actionBar.getSubtitleTextView().setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * The other user types or records a voice message: "typing…" or "recording…" (themed) for six
     * seconds, with pulsing hearts in love mode.
     */
    private void showTyping(TLRPC.SendMessageAction action) {
        // Any action other than audio recording is shown as typing.
        boolean recording = action instanceof TLRPC.TL_sendMessageRecordAudioAction;
        // When LuxGramLuxTexts returns a text it is used in place of the string resource.
        String themed = org.telegram.messenger.LuxGramLuxTexts.override(recording ? "RecordingAudio" : "Typing");
        actionBar.setSubtitle(themed != null ? themed : LocaleController.getString(recording ? R.string.RecordingAudio : R.string.Typing));
        if (org.telegram.messenger.LuxGramLuxTexts.iconMode() == 1) {
            org.telegram.ui.Components.LuxGramHeartDotsDrawable hearts = new org.telegram.ui.Components.LuxGramHeartDotsDrawable(true);
            hearts.setColor(actionBar.getSubtitleTextView().getCurrentTextColor());
            hearts.setIsChat(true);
            hearts.setBounds(0, 0, hearts.getIntrinsicWidth(), hearts.getIntrinsicHeight());
            hearts.start();
            actionBar.getSubtitleTextView().setCompoundDrawables(hearts, null, null, null);
        }
        // Cancelling before scheduling again pushes the reset back to six seconds after the latest
        // event. With events at 0s and 4s, the status comes back at 10s.
        AndroidUtilities.cancelRunOnUIThread(typingEnd);
        AndroidUtilities.runOnUIThread(typingEnd, 6000);
    }

    /** Tells the other user of a private chat that this one types (at most every five seconds). */
    private void sendTyping() {
        // Only private chats send notices, at most once every five seconds. Keystrokes at 0, 3 and
        // 6 seconds send two requests, at 0 and 6. The reply is not read.
        if (dialogId > 0 && System.currentTimeMillis() - lastTypingSent > 5000) {
            lastTypingSent = System.currentTimeMillis();
            TLRPC.TL_messages_setTyping req = new TLRPC.TL_messages_setTyping();
            req.peer = getMessagesController().getInputPeer(dialogId);
            req.action = new TLRPC.TL_sendMessageTypingAction();
            getConnectionsManager().sendRequest(req, null);
        }
    }

    private void openProfile() {
        Bundle args = new Bundle();
        // The key follows the dialog's sign, and Math.abs turns a negative group dialog back into
        // its chat id. Users open through BotProfileWidgetActivity.profileOf and chats through
        // ProfileActivity.
        args.putLong(dialogId > 0 ? "user_id" : "chat_id", Math.abs(dialogId));
        presentFragment(dialogId > 0 ? BotProfileWidgetActivity.profileOf(currentAccount, dialogId) : new ProfileActivity(args));
    }

    /** The header (the chat's avatar and title), or null before the view is made. */
    public AvatarContainer getAvatarContainer() {
        // A new wrapper is returned on each call; it holds no state and only forwards to
        // openProfile.
        return fragmentView == null ? null : new AvatarContainer();
    }

    public class AvatarContainer {
        public void openProfile(boolean byAvatar) {
            ChatActivity.this.openProfile();
        }
    }

    /**
     * The plain attach item and the portrait item open the same image picker; only these codes
     * tell their results apart.
     */
    private static final int REQUEST_PHOTO = 1401, REQUEST_PORTRAIT = 1402;

    /** A picked image gets LuxGramMedia's camera look and face edits (and the portrait blur if asked) off the UI thread, then is sent. */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, android.content.Intent data) {
        // A cancelled pick, another request code or a result without a URI is ignored.
        if ((requestCode != REQUEST_PHOTO && requestCode != REQUEST_PORTRAIT) || resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The resolver is taken here on the UI thread; decoding, editing and writing the image run
        // on globalQueue.
        android.content.ContentResolver resolver = getParentActivity().getContentResolver();
        org.telegram.messenger.Utilities.globalQueue.postRunnable(() -> {
            // A timestamp in the name keeps successive picks from overwriting one another in the
            // cache folder.
            java.io.File file = new java.io.File(org.telegram.messenger.ApplicationLoader.applicationContext.getCacheDir(), "luxgram_photo_" + System.currentTimeMillis() + ".png");
            try (java.io.InputStream in = resolver.openInputStream(data.getData()); java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                // The decoded image is copied into a mutable ARGB_8888 bitmap for the edits to
                // write into. An image that can't be decoded makes decodeStream return null, the
                // copy then throws, and the catch below logs it and sends nothing.
                android.graphics.Bitmap photo = android.graphics.BitmapFactory.decodeStream(in).copy(android.graphics.Bitmap.Config.ARGB_8888, true);
                org.telegram.messenger.LuxGramPhotoBeautify.process(photo, null, LuxGramMedia.beautifyStrength(), LuxGramMedia.beautifyNose(), LuxGramMedia.beautifyTeeth(),
                        LuxGramMedia.cameraFx(), LuxGramMedia.beautifyEyes(), LuxGramMedia.beautifyJaw(), LuxGramMedia.beautifyBlush(), LuxGramMedia.beautifyLips(),
                        LuxGramMedia.beautifyBright(), LuxGramMedia.beautifyDark(), LuxGramMedia.beautifySlim());
                // The portrait blur runs after the other edits, on the same bitmap.
                if (requestCode == REQUEST_PORTRAIT) {
                    org.telegram.messenger.LuxGramPhotoBeautify.applyPortraitBackgroundBlur(photo, 1f);
                }
                // Written as PNG, which is lossless. The try-with-resources block closes both
                // streams before the send is posted.
                photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                org.telegram.messenger.FileLog.e(e);
                return;
            }
            // Sending goes back to the UI thread and reads the finished file by its path.
            AndroidUtilities.runOnUIThread(() -> SendMessagesHelper.prepareSendingPhoto(org.telegram.messenger.AccountInstance.getInstance(currentAccount), file.getPath(), null, dialogId,
                    null, null, null, null, null, null, null, 0, null, true, 0, 0, null));
        });
    }

    /** The header's menu: the chat's tools. */
    private void showHeaderMenu(Context context) {
        // Index i of titles belongs to index i of actions; every title below is added together
        // with its action.
        ArrayList<CharSequence> titles = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        // Chat tools
        TLRPC.User callee = dialogId > 0 ? getMessagesController().getUser(dialogId) : null;
        // Calls are offered only for other users that are not bots.
        if (callee != null && !callee.self && !callee.bot) {
            titles.add(LocaleController.getString(R.string.LuxGramCall));
            actions.add(() -> {
                org.telegram.messenger.voip.VoIPService.startCall(currentAccount, callee);
                presentFragment(new CallActivity());
            });
        }
        titles.add(LocaleController.getString(R.string.LuxGramAttachPhoto));
        actions.add(() -> startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO));
        titles.add(LocaleController.getString(R.string.LuxGramPortraitPhoto));
        actions.add(() -> startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PORTRAIT));
        TLRPC.Chat channel = dialogId < 0 ? getMessagesController().getChat(-dialogId) : null;
        // Live streams are offered only in broadcast channels.
        if (channel != null && channel.broadcast) {
            titles.add(LocaleController.getString(R.string.LiveStream));
            actions.add(() -> presentFragment(new LiveStreamActivity(-dialogId)));
        }
        titles.add(LocaleController.getString(R.string.LuxGramAiSummary));
        actions.add(() -> LuxGramChatSummary.summarize(this, messages));
        // The translate, locked and hidden states are read when the menu is built, and their
        // labels and actions use those values. Reopening the menu shows any change.
        boolean translate = LuxGramAutoTranslate.isEnabled(dialogId);
        titles.add(LocaleController.getString(translate ? R.string.LuxGramAutoTranslateOn : R.string.LuxGramAutoTranslateOff));
        actions.add(() -> {
            LuxGramAutoTranslate.toggle(dialogId);
            // Translation is applied again at once: turning it on requests translations, and
            // turning it off restores the original texts.
            translate(messages);
        });
        titles.add(LocaleController.getString(R.string.LuxGramZabanavisTitle));
        // The chosen style is kept in textStyle and applied by the next sendMessage.
        actions.add(() -> LuxGramZabanavis.showPicker(this, textStyle, style -> textStyle = style));
        if (LuxGramMedia.isDrawSendEnabled()) {
            titles.add(LocaleController.getString(R.string.LuxGramDrawTitle));
            actions.add(() -> presentFragment(new LuxGramDrawActivity(dialogId)));
        }
        boolean locked = LuxGramChatLock.isLocked(dialogId);
        titles.add(LocaleController.getString(locked ? R.string.LuxGramUnlockChat : R.string.LuxGramLockChat));
        actions.add(() -> LuxGramChatLock.toggleLocked(dialogId, !locked));
        LuxGramVault vault = LuxGramVault.getInstance(currentAccount);
        boolean hidden = vault.isHidden(dialogId);
        titles.add(LocaleController.getString(hidden ? R.string.LuxGramUnhideFromVault : R.string.LuxGramHideInVault));
        actions.add(() -> {
            if (hidden) {
                vault.unhide(dialogId);
            } else {
                vault.hide(dialogId);
            }
        });
        // The menu opens from the header's overflow item instead of from a dialog.
        actionBar.createMenu().getItem(menu_other).openMenu(titles, actions);
    }

    private void showMessageOptions(Context context, MessageObject message) {
        ArrayList<CharSequence> titles = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        titles.add(LocaleController.getString(R.string.DeleteForAll));
        // The id list always holds one element, the long-pressed message.
        actions.add(() -> {
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(message.getId());
            getMessagesController().deleteMessages(ids, dialogId, true);
        });
        // Message actions
        if (message.messageOwner.message != null && message.messageOwner.message.length() > 0) {
            titles.add(LocaleController.getString(R.string.LuxGramCopyStyled));
            actions.add(() -> LuxGramZabanavis.showPicker(this, textStyle, style ->
                    LuxGramZabanavis.copyStyled(context, style, message.messageOwner.message, message.messageOwner.entities)));
        }
        titles.add(LocaleController.getString(R.string.LuxGramAdvFwdTitle));
        actions.add(() -> {
            ArrayList<MessageObject> forwarded = new ArrayList<>();
            forwarded.add(message);
            presentFragment(new LuxGramForwardEditor(forwarded));
        });
        titles.add(LocaleController.getString(R.string.Reply));
        actions.add(() -> {
            // Only marks the message; sendMessage attaches it to the next text sent.
            replyingTo = message;
            messageEditText.requestFocus();
        });
        titles.add(LocaleController.getString(R.string.LuxGramFavToggle));
        // Stores the dialog's name and the message's shown text as they are at the moment of the
        // tap.
        actions.add(() -> LuxGramFavorites.getInstance(currentAccount).toggle(dialogId, message.getId(),
                DialogsActivity.getDialogName(currentAccount, dialogId), String.valueOf(message.messageText)));
        showOptions(context, titles, actions);
    }

    /** The quick replies by title: the one chosen goes into the text field (none yet: their screen). */
    private void showQuickReplies(Context context) {
        ArrayList<CharSequence> titles = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        for (LuxGramQuickReplies.Item item : LuxGramQuickReplies.getAll()) {
            titles.add(item.title);
            // Each action captures its own item, so a tap fills the field with that reply and puts
            // the cursor at the end.
            actions.add(() -> {
                messageEditText.setText(item.text);
                messageEditText.setSelection(item.text.length());
            });
        }
        if (titles.isEmpty()) {
            // With no quick replies, their screen opens instead; showOptions then returns without
            // a dialog because the list is empty.
            presentFragment(new LuxGramQuickRepliesActivity());
        }
        showOptions(context, titles, actions);
    }

    /** The account's recent stickers and saved GIFs: the one chosen is sent once LuxGramSendGuard lets it. */
    private void showStickers(Context context) {
        // The GIF request is sent only once the sticker response is in, and the picker is built on
        // the UI thread once both have answered. A failed request just leaves its part out.
        getConnectionsManager().sendRequest(new TLRPC.TL_messages_getRecentStickers(), (stickers, error) ->
                getConnectionsManager().sendRequest(new TLRPC.TL_messages_getSavedGifs(), (gifs, error2) -> AndroidUtilities.runOnUIThread(() -> {
                    ArrayList<TLRPC.Document> documents = new ArrayList<>();
                    if (stickers instanceof TLRPC.TL_messages_recentStickers) {
                        documents.addAll(((TLRPC.TL_messages_recentStickers) stickers).stickers);
                    }
                    // The count marks where GIFs begin. With 3 stickers and 2 GIFs, indices 0 to 2
                    // are stickers and 3 to 4 are GIFs.
                    int stickerCount = documents.size();
                    if (gifs instanceof TLRPC.TL_messages_savedGifs) {
                        documents.addAll(((TLRPC.TL_messages_savedGifs) gifs).gifs);
                    }
                    ArrayList<CharSequence> titles = new ArrayList<>();
                    ArrayList<Runnable> actions = new ArrayList<>();
                    for (int i = 0; i < documents.size(); i++) {
                        TLRPC.TL_document document = (TLRPC.TL_document) documents.get(i);
                        boolean gif = i >= stickerCount;
                        titles.add(LocaleController.getString(gif ? R.string.LuxGramSgGifTitle : R.string.LuxGramSgStickerTitle) + " "
                                + (gif ? FileLoader.getDocumentFileName(document) : MessageObject.getStickerEmoji(document)));
                        // Sending happens only inside the confirmation callback, so
                        // LuxGramSendGuard decides whether the document goes out.
                        actions.add(() -> LuxGramSendGuard.confirmDocument(context, getResourceProvider(), document, gif, () ->
                                SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null, null, dialogId,
                                        null, null, null, null, null, null, true, 0, 0, 0, null, null, false, false))));
                    }
                    showOptions(context, titles, actions);
                })));
    }

    private void showOptions(Context context, ArrayList<CharSequence> titles, ArrayList<Runnable> actions) {
        // An empty list shows no dialog at all.
        if (titles.isEmpty()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The picked index selects the action in the parallel list.
        builder.setItems(titles.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run());
        showDialog(builder.create());
    }

    /**
     * With auto-translate on for this chat, its incoming texts show in the app's language (the
     * server's messages.translateText); with it off, as they were sent.
     */
    private void translate(ArrayList<MessageObject> list) {
        // Read once for this pass over the list; the response is checked again when it arrives.
        boolean on = LuxGramAutoTranslate.isEnabled(dialogId);
        ArrayList<MessageObject> asked = new ArrayList<>();
        TLRPC.TL_messages_translateText req = new TLRPC.TL_messages_translateText();
        req.to_lang = LocaleController.getLocaleStringIso639();
        for (MessageObject message : list) {
            String sent = message.messageOwner.message;
            // Outgoing messages, date rows, non-text types and empty texts are never translated.
            if (message.isOut() || message.isDateObject || message.type != 0 || sent == null || sent.isEmpty()) {
                continue;
            }
            if (on) {
                TLRPC.TL_textWithEntities text = new TLRPC.TL_textWithEntities();
                text.text = sent;
                req.text.add(text);
                asked.add(message);
            } else if (!sent.contentEquals(message.messageText)) {
                showText(message, sent);
            }
        }
        if (asked.isEmpty()) {
            return;
        }
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Checking again when the response arrives means translations switched off in the
            // meantime are not applied. Result i goes to asked message i, and if fewer results
            // come back the rest are left as they are.
            if (response instanceof TLRPC.TL_messages_translateResult && LuxGramAutoTranslate.isEnabled(dialogId)) {
                ArrayList<TLRPC.TL_textWithEntities> result = ((TLRPC.TL_messages_translateResult) response).result;
                for (int i = 0; i < asked.size() && i < result.size(); i++) {
                    showText(asked.get(i), MessageObject.formatTextWithEntities(result.get(i)));
                }
            }
        }));
    }

    private void showText(MessageObject message, CharSequence text) {
        message.messageText = text;
        // The layout is rebuilt only if it has been built before; otherwise the new text is used
        // whenever the layout is first made.
        if (message.textLayoutBlocks != null) {
            message.generateLayout();
        }
        if (listView != null) {
            // The whole list is rebound, because the message's position is not tracked here.
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    private void updateList() {
        if (listView != null) {
            listView.getAdapter().notifyDataSetChanged();
            // The jump to the bottom is skipped while a target message is set, so it doesn't undo
            // the scroll made in loadMessages.
            if (!messages.isEmpty() && scrollToMessageId == 0) {
                listView.scrollToPosition(messages.size() - 1);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.didReceiveNewMessages) {
            // Messages for other dialogs are ignored.
            if ((Long) args[0] != dialogId) {
                return;
            }
            for (MessageObject message : (ArrayList<MessageObject>) args[1]) {
                boolean known = false;
                // Each new message is compared with every message already in the list, so one that
                // is already there is not added again. Effects fire only for new incoming
                // messages.
                for (MessageObject old : messages) {
                    known |= old.getId() == message.getId();
                }
                if (!known) {
                    if (!message.isOut() && effects != null) {
                        effects.onIncoming();
                    }
                    messages.add(message);
                }
            }
            // The whole received batch goes to translate.
            translate((ArrayList<MessageObject>) args[1]);
            // Once new messages arrive, the list follows the bottom again.
            scrollToMessageId = 0;
            updateList();
        } else if (id == NotificationCenter.userIsTyping) {
            if ((Long) args[0] == dialogId && actionBar != null) {
                showTyping((TLRPC.SendMessageAction) args[1]);
            }
        } else if (id == NotificationCenter.messagesDeleted) {
            long channelId = (Long) args[1];
            // A nonzero channel id applies only to that channel; for example, channel 77 matches
            // dialogId -77. A zero channel id is ignored when this dialog is a channel.
            if (channelId != 0 ? dialogId != -channelId : ChatObject.isChannel(getMessagesController().getChat(-dialogId))) {
                return;
            }
            ArrayList<Integer> ids = (ArrayList<Integer>) args[0];
            // Every message whose id is in the deleted list is removed, then the list is rebound.
            messages.removeIf(message -> ids.contains(message.getId()));
            updateList();
        }
    }

    private class MessagesAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /** Voice messages and music files are drawn by a ChatMessageCell (1), the rest are text bubbles (0). */
        @Override
        public int getItemViewType(int position) {
            // Type 1 for anything with an audio attribute, type 0 for everything else.
            return messages.get(position).getAudioAttribute() != null ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            if (viewType == 1) {
                return new RecyclerListView.Holder(new org.telegram.ui.Cells.ChatMessageCell(context));
            }
            // A text row is a FrameLayout with the bubble at child index 0; onBindViewHolder finds
            // it there, and PkPassCard adds its card beside it as another child.
            FrameLayout cell = new FrameLayout(context);
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView bubble = new TextView(context);
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            bubble.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            bubble.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(6), AndroidUtilities.dp(10), AndroidUtilities.dp(6));
            // Only the starting margins; each bind sets the side and margins again.
            cell.addView(bubble, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 8, 4, 56, 4));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageObject message = messages.get(position);
            // Audio cells take the message directly and skip the bubble setup below.
            if (holder.itemView instanceof org.telegram.ui.Cells.ChatMessageCell) {
                ((org.telegram.ui.Cells.ChatMessageCell) holder.itemView).setMessageObject(message);
                return;
            }
            TextView bubble = (TextView) ((FrameLayout) holder.itemView).getChildAt(0);
            boolean out = message.isOutOwner();
            CharSequence text = message.getShownText();
            // In group chats, incoming bubbles start with a line showing the sender's name.
            if (!out && dialogId < 0 && message.messageOwner.from_id != null) {
                text = UserObject.getUserName(getMessagesController().getUser(message.getSenderId())) + "\n" + text;
            }
            bubble.setText(text);
            bubble.setBackgroundColor(Theme.getColor(out ? Theme.key_chat_outBubble : Theme.key_chat_inBubble));
            // The status check of an outgoing message (the theme's icon: stock, heart or "$")
            bubble.setCompoundDrawablePadding(AndroidUtilities.dp(6));
            // Half check while sending, full check once sent, and none on incoming messages.
            bubble.setCompoundDrawablesWithIntrinsicBounds(null, null, !out ? null : message.isSending() ? Theme.chat_msgOutHalfCheckDrawable : Theme.chat_msgOutCheckDrawable, null);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
            params.gravity = out ? Gravity.RIGHT : Gravity.LEFT;
            // An outgoing bubble sits on the right with 56dp free on the left; an incoming one is
            // mirrored.
            params.leftMargin = AndroidUtilities.dp(out ? 56 : 8);
            params.rightMargin = AndroidUtilities.dp(out ? 8 : 56);
            // Setting the changed params again is what makes the new side and margins take effect.
            bubble.setLayoutParams(params);
            // Called last, once the bubble's gravity is set, because the card copies it. When a
            // pass finishes loading, the callback rebinds every row.
            org.telegram.ui.Cells.PkPassCard.bind((FrameLayout) holder.itemView, bubble, currentAccount, message, this::notifyDataSetChanged);
        }
    }
}
