/*
 * Per-account message helpers: the chats' AI compose styles (kept on the server, loaded once and
 * mirrored here) and the entities of a text being sent.
 */
package org.telegram.messenger;

import android.text.Spanned;
import android.text.style.URLSpan;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_aicompose;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MediaDataController extends BaseController {

    private static final MediaDataController[] Instance = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];

    private final ConcurrentHashMap<Long, TL_aicompose.inputAiComposeStyle> aiChatStyles = new ConcurrentHashMap<>();

    public static synchronized MediaDataController getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new MediaDataController(num);
        }
        return Instance[num];
    }

    private MediaDataController(int num) {
        super(num);
        getConnectionsManager().sendRequest(new TL_aicompose.TL_messages_getAiChatStyles(), (response, error) -> {
            if (response instanceof TL_aicompose.TL_messages_aiChatStyles) {
                ((TL_aicompose.TL_messages_aiChatStyles) response).styles.forEach(aiChatStyles::putIfAbsent);
            }
        });
    }

    public TL_aicompose.inputAiComposeStyle getAiChatStyle(long dialogId) {
        return aiChatStyles.get(dialogId);
    }

    /** Saves the chat's style here and on the server; null clears it. */
    public void setAiChatStyle(long dialogId, TL_aicompose.inputAiComposeStyle style) {
        if (style == null) {
            aiChatStyles.remove(dialogId);
        } else {
            aiChatStyles.put(dialogId, style);
        }
        TL_aicompose.TL_messages_setAiChatStyle req = new TL_aicompose.TL_messages_setAiChatStyle();
        req.dialog_id = dialogId;
        req.style = style;
        getConnectionsManager().sendRequest(req, null);
    }

    /** The links of the text as entities (the text itself stays as it is). */
    public ArrayList<TLRPC.MessageEntity> getEntities(CharSequence[] message, boolean allowStrike) {
        ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        if (message[0] instanceof Spanned) {
            Spanned spanned = (Spanned) message[0];
            for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
                TLRPC.MessageEntity entity = new TLRPC.MessageEntity();
                entity.offset = spanned.getSpanStart(span);
                entity.length = spanned.getSpanEnd(span) - entity.offset;
                entity.url = span.getURL();
                entities.add(entity);
            }
        }
        return entities;
    }
}
