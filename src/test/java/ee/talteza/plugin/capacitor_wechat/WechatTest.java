/*
 * Exercises the WeChat path end to end under Robolectric. The entry activity closes at once when
 * nothing is stored. registerApp rejects an empty id, then stores the id and link and creates the
 * SDK api. A response passed to WXEntryActivity then reaches the page as a wechatResponse event. A
 * response dispatched before any plugin exists must still reach a page that listens later.
 */
package ee.talteza.plugin.capacitor_wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import top.ai.eanagent.PageCalls;
import top.ai.eanagent.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {

    @Before
    public void noCallbackRegistered() {
        // The hub is a process-wide singleton, so the plugin from an earlier test is cleared and
        // cannot take this test's responses.
        WechatHub.getInstance().setListener(null);
    }

    private static SendAuth.Resp authResponse(String transaction) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // An error response with code -2 and a transaction id, so the test can match each field in
        // the event.
        resp.errCode = -2;
        resp.errStr = "cancelled";
        resp.transaction = transaction;
        return resp;
    }

    @Test
    public void entryActivityHandsResponsesToThePageOnceAnAppIdIsStored() throws Exception {
        // Before registerApp has stored an app id, the entry activity finishes right after setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());

        PageCalls page = new PageCalls();
        page.call("Wechat", "registerApp", new JSObject().put("appId", ""));
        assertEquals("appId is required", page.rejected());
        page.call("Wechat", "registerApp", new JSObject().put("appId", "wx0123456789").put("universalLink", "https://example.com/app/"));
        // Only consumes the successful result; the stored values are checked next.
        page.resolved();
        assertEquals("wx0123456789", WechatConfig.getAppId(page.activity));
        assertEquals("https://example.com/app/", WechatConfig.getUniversalLink(page.activity));
        assertNotNull(WechatHub.getInstance().getApi());

        page.listen("Wechat", "wechatResponse");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // Calls onResp directly, as WeChat would. The response goes through the hub to the plugin,
        // and the activity must finish afterwards.
        entry.onResp(authResponse("login-1"));
        JSObject event = page.resolved();
        assertEquals(-2, (int) event.getInteger("errCode"));
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, (int) event.getInteger("type"));
        assertEquals("login-1", event.getString("transaction"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void responseArrivingBeforeThePluginIsQueuedForIt() throws Exception {
        // Dispatched before PageCalls builds the app, so no plugin is listening yet. The event
        // must be held and delivered once the page listens.
        WechatHub.getInstance().dispatchResponse(authResponse("early"));
        PageCalls page = new PageCalls();
        page.listen("Wechat", "wechatResponse");
        assertEquals("early", page.resolved().getString("transaction"));
    }
}
