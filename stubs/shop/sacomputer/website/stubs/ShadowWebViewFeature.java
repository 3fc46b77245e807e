/*
 * Stand-in for the WebView's support-library features (androidx.webkit.WebViewFeature): Robolectric's
 * WebView reports none, so this shadow reports the web message listener, which ShadowWebViewCompat keeps.
 */
package shop.sacomputer.website.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  protected static boolean isFeatureSupported(String feature) {
    // Every other feature reads as unsupported, whatever a real WebView offers.
    return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
  }
}
