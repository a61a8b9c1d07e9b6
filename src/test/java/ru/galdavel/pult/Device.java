package ru.galdavel.pult;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's part as the device, for the tests and the start: a WebView package, a service
 * worker controller, and the page's way in and out of the bridge.
 */
public final class Device {
    private static int lastCallbackId;

    private Device() {}

    /** Robolectric's WebViewFactory is unsupported; this controller does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Android starts the app. */
    public static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Posts a NeboNet call as native-bridge.js does and returns the script the bridge evaluates
     * in the WebView with the reply.
     */
    public static String call(MainActivity activity, String method, String options) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = String.valueOf(++lastCallbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"NeboNet\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) return js;
        }
        throw new AssertionError("no reply to " + method);
    }
}
