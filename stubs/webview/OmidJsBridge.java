// Stand-in for the OMID WebView script bridge used by the bundled com/iab/omid/.../i_2 (not served by
// any registry): keeps the injection callbacks registered per WebView and script.
package webview;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class OmidJsBridge {
    public interface InjectionCallback {
    }

    private static final Map<WebView, Map<String, InjectionCallback>> callbacks = new WeakHashMap<>();

    private OmidJsBridge() {
    }

    public static synchronized void addCallback(WebView webView, String script, Set<String> jsToInject, InjectionCallback callback) {
        callbacks.computeIfAbsent(webView, w -> new HashMap<>()).put(script, callback);
    }

    public static synchronized void removeCallback(WebView webView, String script) {
        Map<String, InjectionCallback> scripts = callbacks.get(webView);
        if (scripts != null) {
            scripts.remove(script);
        }
    }
}
