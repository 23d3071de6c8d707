/*
 * Drives the OneClickLogin plugin through PageCalls against the stubbed sign-in helper, whose
 * getToken answer depends on the auth info that init passes and on a token a test injects. The
 * first test walks getToken from uninitialised to success; the second shows which init arguments
 * reach the helper.
 */
package top.ai.eanagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneClickLoginPluginTest {

    @After
    public void dropTestToken() {
        // The token is held in a static field for the whole process, so clearing it keeps one
        // test's token out of the next.
        PhoneNumberAuthHelper.setTokenForTest(null);
    }

    private String tokenFailureCode(PageCalls page) throws Exception {
        page.call("OneClickLogin", "getToken", new JSObject());
        // The rejection message is itself JSON carrying the helper's code, so the code is read
        // back out of it.
        return new JSONObject(page.rejected()).getString("code");
    }

    @Test
    public void getTokenAnswersWithTheSdksResultOnceInitialised() throws Exception {
        PageCalls page = new PageCalls();
        page.call("OneClickLogin", "getToken", new JSObject());
        assertEquals("SDK 未初始化", page.rejected());

        page.call("OneClickLogin", "init", new JSObject().put("appKey", "app-key").put("schemeCode", ""));
        page.resolved();
        // Auth info is set but no token is injected yet, so the helper answers NO_SIM.
        assertEquals("NO_SIM", tokenFailureCode(page));
        page.call("OneClickLogin", "prefetch", new JSObject());
        page.resolved();

        PhoneNumberAuthHelper.setTokenForTest("tok-1");
        page.call("OneClickLogin", "getToken", new JSObject());
        PluginCall second = page.call("OneClickLogin", "getToken", new JSObject());
        PageCalls.Answer answer = page.next();
        // The first answer queued belongs to the second call, so the earlier getToken got no
        // answer ahead of it.
        assertSame(second, answer.call);
        // The token field holds the helper's whole success JSON as text, so it is parsed again to
        // reach the token.
        assertEquals("tok-1", new JSONObject(answer.data.getString("token")).getString("token"));
        page.call("OneClickLogin", "hideLoginPage", new JSObject());
        page.resolved();
    }

    @Test
    public void initPassesSchemeCodeOnlyWhenAppKeyIsEmpty() throws Exception {
        PageCalls page = new PageCalls();
        page.call("OneClickLogin", "init", new JSObject().put("appKey", "").put("schemeCode", ""));
        page.resolved();
        // Empty appKey and empty schemeCode leave the helper with empty auth info, hence
        // NO_AUTH_INFO rather than NO_SIM.
        assertEquals("NO_AUTH_INFO", tokenFailureCode(page));

        page.call("OneClickLogin", "init", new JSObject().put("appKey", "").put("schemeCode", "scheme"));
        page.resolved();
        assertEquals("NO_SIM", tokenFailureCode(page));
    }
}
