/*
 * The account's link to the server: sends requests and hands the answers to their delegates on the
 * network thread; updates the server pushes go to MessagesController. Here the server is the
 * in-process stand-in under stubs/ (org.telegram.server.Server).
 */
package org.telegram.tgnet;

import org.telegram.messenger.BaseController;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.server.Server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionsManager extends BaseController {

    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateWaitingForNetwork = 2;
    public static final int ConnectionStateConnected = 3;
    public static final int ConnectionStateConnectingToProxy = 4;
    public static final int ConnectionStateUpdating = 5;

    public static final int RequestFlagFailOnServerErrors = 2;

    private static final DispatchQueue networkQueue = new DispatchQueue("networkQueue");
    private static final AtomicInteger lastRequestToken = new AtomicInteger();
    private static final ConnectionsManager[] Instance = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];

    private final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();

    static {
        Server.updatesListener = (account, updates) ->
                networkQueue.postRunnable(() -> MessagesController.getInstance(account).processUpdates((TLRPC.Updates) updates, false));
    }

    public static synchronized ConnectionsManager getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new ConnectionsManager(num);
        }
        return Instance[num];
    }

    private ConnectionsManager(int num) {
        super(num);
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock) {
        return sendRequest(object, completionBlock, 0);
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock, int flags) {
        return sendRequest(object, (response, error, time) -> {
            if (completionBlock != null) {
                completionBlock.run(response, error);
            }
        }, flags, 0, 0);
    }

    public int sendRequest(TLObject object, RequestDelegateTimestamp completionBlock, int flags, int connectionType, int datacenterId) {
        int token = lastRequestToken.incrementAndGet();
        networkQueue.postRunnable(() -> {
            TLObject answer = Server.get().handle(currentAccount, object);
            if (cancelled.remove(token) || completionBlock == null) {
                return;
            }
            if (answer instanceof TLRPC.TL_error) {
                completionBlock.run(null, (TLRPC.TL_error) answer, getCurrentTimeMillis());
            } else {
                completionBlock.run(answer, null, getCurrentTimeMillis());
            }
        });
        return token;
    }

    public void cancelRequest(int token, boolean notifyServer) {
        cancelled.add(token);
    }

    public int getConnectionState() {
        return ConnectionStateConnected;
    }

    public int getCurrentTime() {
        return Server.get().getTime();
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
