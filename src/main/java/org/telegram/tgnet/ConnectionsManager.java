/*
 * The account's link to the server: sends requests and hands the answers to their delegates on the
 * network thread; updates the server pushes go to MessagesController. Here the server is the
 * in-process stand-in under stubs/ (org.telegram.server.Server).
 */
package org.telegram.tgnet;

import org.telegram.messenger.BaseController;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.LuxDohResolver;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.server.Server;
import org.telegram.utils.proxy.ProxySettings;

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
    /** Run after the account's earlier requests; the one network queue here keeps that order. */
    public static final int RequestFlagInvokeAfter = 4;

    private static final DispatchQueue networkQueue = new DispatchQueue("networkQueue");
    private static final AtomicInteger lastRequestToken = new AtomicInteger();
    private static final ConnectionsManager[] Instance = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];

    private final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
    /** The proxy the connection goes through (null: straight to the server), and how that went last. */
    private static volatile ProxySettings proxySettings;
    private static volatile int connectionState = ConnectionStateConnected;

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
            // Through a proxy, a request goes out only once a connection to it is up; until then
            // the requests wait (and the connection state says so).
            while (!connect()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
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

    /** Sends the request; the answer (or the error) is handed on through the executor, typed. */
    public <R extends TLObject> int sendRequestTyped(TLMethod<R> method, java.util.concurrent.Executor executor, org.telegram.messenger.Utilities.Callback2<R, TLRPC.TL_error> callback) {
        return sendRequestTyped(method, executor, callback, 0);
    }

    @SuppressWarnings("unchecked")
    public <R extends TLObject> int sendRequestTyped(TLMethod<R> method, java.util.concurrent.Executor executor, org.telegram.messenger.Utilities.Callback2<R, TLRPC.TL_error> callback, int flags) {
        return sendRequest(method, (response, error) -> executor.execute(() -> callback.run((R) response, error)), flags);
    }

    /** The user the account's session is signed in as, or null (sign-in is not rebuilt here). */
    public TLRPC.User getSessionUser() {
        TLRPC.TL_users_getUsers req = new TLRPC.TL_users_getUsers();
        req.id.add(new TLRPC.TL_inputUserSelf());
        TLObject answer = Server.get().handle(currentAccount, req);
        return answer instanceof Vector && !((Vector) answer).objects.isEmpty() ? (TLRPC.User) ((Vector) answer).objects.get(0) : null;
    }

    public void cancelRequest(int token, boolean notifyServer) {
        cancelled.add(token);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** From now on the connection goes through this proxy, or straight to the server when disabled. */
    public static void setProxySettings(boolean enabled, ProxySettings settings) {
        proxySettings = enabled ? settings : null;
        networkQueue.postRunnable(ConnectionsManager::connect);
    }

    /** Checks a proxy on its own thread; the delegate gets the time in ms, or -1 when it is dead. */
    public void checkProxy(ProxySettings settings, RequestTimeDelegate delegate) {
        new Thread(() -> delegate.run(ping(settings)), "proxyCheck").start();
    }

    private static boolean connect() {
        ProxySettings settings = proxySettings;
        connectionState = settings == null || ping(settings) > 0 ? ConnectionStateConnected : ConnectionStateConnectingToProxy;
        return connectionState == ConnectionStateConnected;
    }

    /** Resolves the proxy's host name (DNS over HTTPS); the server stand-in times a connect to it. */
    private static long ping(ProxySettings settings) {
        String ip = LuxDohResolver.resolve(settings.getAddress());
        return LuxDohResolver.isIpAddress(ip) ? Server.get().checkProxy(ip, settings.getPort()) : -1;
    }

    public int getCurrentTime() {
        return Server.get().getTime();
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The app talks to the one server (the stand-in), never to a separate test backend. */
    public boolean isTestBackend() {
        return false;
    }
}
