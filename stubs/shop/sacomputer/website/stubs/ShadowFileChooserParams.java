/*
 * Stand-in for the Android System WebView's part of a file input: Robolectric's WebView has no provider
 * for WebChromeClient.FileChooserParams.parseResult, which turns the picker's result into the files that
 * go back to the page. Here: the picked item or items of a successful result, else none (null).
 */
package shop.sacomputer.website.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip == null) return data.getData() == null ? null : new Uri[] { data.getData() };
    Uri[] picked = new Uri[clip.getItemCount()];
    for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
    return picked;
  }
}
