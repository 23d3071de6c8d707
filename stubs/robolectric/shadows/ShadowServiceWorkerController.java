package shadows;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow standing in for the device's WebView provider, which the host lacks:
 * Capacitor's bridge hands its service-worker client to ServiceWorkerController.getInstance().
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static ServiceWorkerController instance;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new ServiceWorkerController() {
                private ServiceWorkerClient client;

                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Returns null, whereas Android's controller returns a
                    // ServiceWorkerWebSettings object.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
                    client = serviceWorkerClient;
                }
            };
        }
        return instance;
    }
}
