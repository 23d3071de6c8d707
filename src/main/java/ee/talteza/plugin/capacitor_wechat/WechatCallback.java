package ee.talteza.plugin.capacitor_wechat;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Receives WeChat requests and responses forwarded by {@link WechatHub}.
 */
interface WechatCallback {
    void onWechatResponse(BaseResp resp);
    void onWechatRequest(BaseReq req);
}
