/*
 * Connects the web page to WeChat through the shared WechatHub singleton. When the plugin loads,
 * it becomes the hub's listener, and it unhooks itself on destroy. registerApp saves the app id
 * and the optional universal link, then has the hub register the SDK. Responses and requests
 * coming back from the hub are flattened into JSObjects and sent to the page as events.
 */
package ee.talteza.plugin.capacitor_wechat;

import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * The page's side of {@link WechatHub}: stores the app id, registers the SDK, and hands each WeChat
 * response or request to the page as an event. Events are kept until the page listens for them.
 */
@CapacitorPlugin(name = "Wechat")
public class WechatPlugin extends Plugin implements WechatCallback {

    @Override
    public void load() {
        WechatHub.getInstance().setListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        WechatHub.getInstance().removeListener(this);
    }

    @PluginMethod
    public void registerApp(PluginCall call) {
        String appId = call.getString("appId");
        // TextUtils.isEmpty rejects both a missing key and an empty string. The universal link is
        // not checked and may be stored as null.
        if (TextUtils.isEmpty(appId)) {
            call.reject("appId is required");
            return;
        }
        // Stores the config before registering, so WechatConfig and the hub's SDK registration
        // both use the same id.
        WechatConfig.saveConfig(getContext(), appId, call.getString("universalLink"));
        WechatHub.getInstance().register(getContext(), appId);
        call.resolve();
    }

    @Override
    public void onWechatResponse(BaseResp resp) {
        JSObject data = new JSObject();
        // Copies the BaseResp fields as they are. The test's cancelled login, for example, arrives
        // with errCode -2 and type COMMAND_SENDAUTH.
        data.put("errCode", resp.errCode);
        data.put("errStr", resp.errStr);
        data.put("type", resp.getType());
        data.put("transaction", resp.transaction);
        data.put("openId", resp.openId);
        notifyListeners("wechatResponse", data, true);
    }

    @Override
    public void onWechatRequest(BaseReq req) {
        JSObject data = new JSObject();
        // Request events carry no error fields, only type, transaction and openId.
        data.put("type", req.getType());
        data.put("transaction", req.transaction);
        data.put("openId", req.openId);
        notifyListeners("wechatRequest", data, true);
    }
}
