/*
 * Stand-in for the WebView's web message listener (androidx.webkit.WebViewCompat): keeps each WebView's
 * listeners, and postMessage delivers what a page's script posts to the named object, as the renderer
 * would: only from the main frame of a page whose origin the listener allows.
 */
package shop.sacomputer.website.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<WebView, List<Listener>> listeners = new WeakHashMap<>();

  private record Listener(String objectName, Set<String> allowedOrigins,
      WebViewCompat.WebMessageListener callback) {}

  @Implementation
  protected static void addWebMessageListener(WebView webView, String jsObjectName,
      Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
    listeners.computeIfAbsent(webView, view -> new ArrayList<>())
      .add(new Listener(jsObjectName, allowedOriginRules, listener));
  }

  /**
   * Posts data as the page now in webView would through jsObjectName.postMessage(data) from its main
   * frame. Returns whether a listener received it.
   */
  public static boolean postMessage(WebView webView, String jsObjectName, String data) {
    Uri page = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
    String origin = page.getScheme() + "://" + page.getAuthority();
    boolean delivered = false;
    for (Listener listener : listeners.getOrDefault(webView, List.of())) {
      // Origin rules match only as exact strings here, so a rule such as "*" matches nothing,
      // while WebView accepts "*" for any origin.
      if (!listener.objectName().equals(jsObjectName) || !listener.allowedOrigins().contains(origin)) continue;
      // The reply proxy is null here, while WebView passes a non-null one.
      listener.callback().onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), true, null);
      delivered = true;
    }
    return delivered;
  }
}
