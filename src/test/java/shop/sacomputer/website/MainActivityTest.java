package shop.sacomputer.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://storefront.example/";

  /** Starts MainActivity as the launcher (no link) or a link would, and lets the WebView be created. */
  private static ActivityController<MainActivity> launch(String link) {
    Intent intent = link == null
      ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  private static MainActivity start(String link) {
    return launch(link).get();
  }

  private static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof ViewGroup && !(root instanceof WebView)) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
    }
    return found;
  }

  private static List<String> shownTexts(MainActivity activity) {
    List<String> texts = new ArrayList<>();
    for (TextView view : views(activity.getWindow().getDecorView(), TextView.class))
      if (view.isShown()) texts.add(view.getText().toString());
    return texts;
  }

  private static View described(MainActivity activity, String description) {
    for (View view : views(activity.getWindow().getDecorView(), View.class))
      if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
    throw new AssertionError("no view described as " + description);
  }

  private static WebView web(MainActivity activity) {
    return views(activity.getWindow().getDecorView(), WebView.class).get(0);
  }

  @Test public void launchShowsTheLaunchScreenAndOpensHomeOrTheLink() {
    MainActivity activity = start(null);
    List<String> texts = shownTexts(activity);
    for (String text : new String[] { "BRIGHTLINE", "PRINTING & DIGITAL SERVICES", "Rahim Karim", "Nabil",
        "Tanvir", "Connecting securely…", "NORTHGATE  ·  WESTHILL" })
      assertTrue(text + " in " + texts, texts.contains(text));
    int[] photos = { R.drawable.team_saiyem, R.drawable.team_iftee, R.drawable.team_sakib };
    String[] names = { "Rahim Karim", "Nabil", "Tanvir" };
    for (int i = 0; i < names.length; i++) {
      ImageView photo = (ImageView) described(activity, names[i] + " photo");
      assertEquals(photos[i], shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
    assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());

    assertEquals("https://storefront.example/pos?order=7",
      shadowOf(web(start("https://storefront.example/index.html?order=7"))).getLastLoadedUrl());
    assertEquals(HOME, shadowOf(web(start("https://storefront.example.evil/pos"))).getLastLoadedUrl());

    ActivityController<MainActivity> controller = launch(null);
    shadowOf(web(controller.get())).pushEntryToHistory(HOME + "services.html");
    controller.recreate();
    shadowOf(Looper.getMainLooper()).idle();
    WebView restored = web(controller.get());
    assertEquals(HOME + "services.html", restored.getUrl());
  }
}
