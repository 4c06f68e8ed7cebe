/*
 * Sends the account's messages to the server; the sent message comes back as an update.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class SendMessagesHelper extends BaseController {

    private static final SendMessagesHelper[] Instance = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    public static class SendMessageParams {
        public String message;
        public long peer;
        public MessageObject replyToMsg;
        public ArrayList<TLRPC.MessageEntity> entities;
        public boolean notify = true;
        public int scheduleDate;

        public static SendMessageParams of(String string, long dialogId) {
            SendMessageParams params = new SendMessageParams();
            params.message = string;
            params.peer = dialogId;
            return params;
        }
    }

    public static synchronized SendMessagesHelper getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new SendMessagesHelper(num);
        }
        return Instance[num];
    }

    private SendMessagesHelper(int num) {
        super(num);
    }

    public void sendMessage(SendMessageParams sendMessageParams) {
        if (sendMessageParams.message == null || sendMessageParams.message.length() == 0) {
            return;
        }
        // Outgoing text hooks
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = getMessagesController().getInputPeer(sendMessageParams.peer);
        req.message = sendMessageParams.message;
        req.random_id = Utilities.random.nextLong();
        req.silent = !sendMessageParams.notify;
        req.schedule_date = sendMessageParams.scheduleDate;
        if (sendMessageParams.entities != null) {
            req.entities = sendMessageParams.entities;
        }
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                getMessagesController().processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.e("send failed: " + error.text);
            }
        });
    }
}
