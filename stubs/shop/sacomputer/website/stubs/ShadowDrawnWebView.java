/*
 * Stand-in for the Android System WebView's renderer: Robolectric's WebView never draws, so it never
 * completes postVisualStateCallback. This shadow completes the callback on the main looper, as a drawn
 * frame would. Registered through shadows= in robolectric.properties.
 */
package shop.sacomputer.website.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDrawnWebView extends ShadowWebView {
  @Implementation
  protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
    // Completes on the next looper turn; a real WebView waits for current content to draw.
    new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
  }
}
