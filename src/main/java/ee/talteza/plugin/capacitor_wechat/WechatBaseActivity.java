package ee.talteza.plugin.capacitor_wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Base class for a WeChat entry activity. It routes WeChat intents into
 * {@link WechatHub}, which hands them to the registered callback, and then finishes.
 */
public abstract class WechatBaseActivity extends Activity implements IWXAPIEventHandler {

    /**
     * With no app id configured, or an intent that is not WeChat's, the intent cannot be handled,
     * so the activity closes at once rather than staying open empty.
     */
    private void handleIntent(Intent intent) {
        IWXAPI api = WechatHub.getInstance().ensureApi(this);
        if (api == null) {
            finish();
            return;
        }
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent actually handled.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        WechatHub.getInstance().dispatchRequest(req);
        // Finishes after dispatch, so a registered callback has already run when this returns.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatHub.getInstance().dispatchResponse(resp);
        // Same order as for requests: deliver or queue first, then close.
        finish();
    }
}
