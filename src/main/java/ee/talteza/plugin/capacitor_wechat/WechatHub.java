/*
 * Owns the single process-wide WeChat API object and relays SDK requests and responses from the
 * entry activity to one weakly held listener. register builds the API for an app id. When nothing
 * has registered yet, ensureApi builds it from the id that WechatConfig saved. The API methods are
 * synchronized on the hub, while dispatch and listener changes are not locked and use concurrent
 * queues.
 */
package ee.talteza.plugin.capacitor_wechat;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide bridge between {@link WechatBaseActivity} (where the SDK delivers
 * requests and responses) and the currently registered {@link WechatCallback}.
 *
 * Requests and responses that arrive while no callback is registered are queued and
 * flushed to the next callback that installs itself via
 * {@link #setListener(WechatCallback)}.
 */
final class WechatHub {

    private static final WechatHub instance = new WechatHub();

    static WechatHub getInstance() {
        return instance;
    }

    private final Queue<BaseResp> responseQueue = new ConcurrentLinkedQueue<>();
    private final Queue<BaseReq> requestQueue = new ConcurrentLinkedQueue<>();

    /**
     * Held weakly so the hub never keeps a callback alive; once it is collected, dispatch queues
     * items as if no listener were set.
     */
    private WeakReference<WechatCallback> listener = new WeakReference<>(null);
    private IWXAPI api;
    private String appId;
    private Context appContext;

    /**
     * The context is stored even when the id is empty. The same id with an existing API is a
     * no-op, while a different id replaces the API.
     */
    synchronized void register(Context context, String newAppId) {
        appContext = context.getApplicationContext();
        if (TextUtils.isEmpty(newAppId)) return;
        if (newAppId.equals(appId) && api != null) return;
        appId = newAppId;
        api = WXAPIFactory.createWXAPI(appContext, newAppId, true);
        api.registerApp(newAppId);
    }

    synchronized IWXAPI getApi() {
        return api;
    }

    /**
     * Returns null when nothing has registered and no id is saved, which makes the entry activity
     * finish without handling the intent.
     */
    synchronized IWXAPI ensureApi(Context context) {
        if (api == null) {
            String configuredId = WechatConfig.getAppId(context);
            if (!TextUtils.isEmpty(configuredId)) {
                register(context, configuredId);
            }
        }
        return api;
    }

    void dispatchRequest(BaseReq req) {
        WechatCallback targetListener = listener.get();
        if (targetListener != null) {
            targetListener.onWechatRequest(req);
            return;
        }
        requestQueue.add(req);
    }

    void dispatchResponse(BaseResp resp) {
        WechatCallback targetListener = listener.get();
        if (targetListener != null) {
            targetListener.onWechatResponse(resp);
            return;
        }
        responseQueue.add(resp);
    }

    void setListener(WechatCallback newListener) {
        listener = new WeakReference<>(newListener);
        dispatchPending();
    }

    /**
     * Clears only if the given callback is still current, so a stale callback removing itself
     * cannot drop a newer one.
     */
    void removeListener(WechatCallback existingListener) {
        if (listener.get() == existingListener) {
            listener = new WeakReference<>(null);
        }
    }

    /**
     * Order within each queue is kept, but all queued responses are delivered before any queued
     * request.
     */
    private void dispatchPending() {
        WechatCallback targetListener = listener.get();
        if (targetListener == null) return;
        BaseResp queuedResponse;
        while ((queuedResponse = responseQueue.poll()) != null) {
            targetListener.onWechatResponse(queuedResponse);
        }
        BaseReq queuedRequest;
        while ((queuedRequest = requestQueue.poll()) != null) {
            targetListener.onWechatRequest(queuedRequest);
        }
    }
}
