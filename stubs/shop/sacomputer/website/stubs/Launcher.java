/*
 * The start: does the Android launcher's part on this machine, where Robolectric is the app's host.
 * It serves stubs/site as the website, starts MainActivity with the launcher intent (or, given
 * -Dlink=URL, with a VIEW intent for that link), runs the main looper until the website's branding has
 * arrived, and prints what the screen shows. There is no renderer here, so no page ever loads: the
 * launch screen stays up, and the WebView's URL is the one it was told to open.
 */
package shop.sacomputer.website.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shop.sacomputer.website.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    Storefront.serve(Paths.get("stubs/site"));
    String link = System.getProperty("link", "");
    Intent intent = link.isEmpty()
      ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    awaitBranding();
    System.out.println("== BRIGHTLINE, as started by the launcher" + (link.isEmpty() ? "" : " with " + link));
    show(activity.getWindow().getDecorView());
  }

  /** Joins the app's branding thread, a few seconds at most, then runs what it posted to the main looper. */
  public static void awaitBranding() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("SA-branding")) thread.join(5000);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void show(View view) {
    // The bar's Home item is a TextView too, so it is looked for first.
    if ("Home".contentEquals(String.valueOf(view.getContentDescription()))) {
      System.out.println("bottom bar: " + (view.isShown() ? "shown" : "hidden"));
    } else if (view instanceof WebView) {
      System.out.println("WebView opens: " + shadowOf((WebView) view).getLastLoadedUrl());
    } else if (view instanceof TextView && view.isShown()) {
      System.out.println("text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
  }
}
