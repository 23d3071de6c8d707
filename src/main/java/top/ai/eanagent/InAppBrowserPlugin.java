/*
 * Capacitor plugin named InAppBrowser whose open call launches WebViewActivity with the given url
 * in the "extra_url" extra. The call resolves as soon as the activity starts, not when the page
 * loads.
 */
package top.ai.eanagent;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "InAppBrowser")
public class InAppBrowserPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !url.startsWith("https://")) {
            call.reject("invalid url");
            return;
        }

        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("extra_url", url);
        getActivity().startActivity(intent);
        call.resolve();
    }
}
