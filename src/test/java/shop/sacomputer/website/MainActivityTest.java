package shop.sacomputer.website;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shop.sacomputer.website.stubs.Launcher;
import shop.sacomputer.website.stubs.Storefront;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://storefront.example/";

  @Rule public TemporaryFolder site = new TemporaryFolder();

  /** The website stand-in serves an empty folder unless a test puts files in it or serves another. */
  @Before public void serveSite() throws Exception {
    Storefront.serve(site.getRoot().toPath());
  }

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

  private static View loadingScreen(MainActivity activity) {
    return (View) views(activity.getWindow().getDecorView(), ScrollView.class).get(0).getParent();
  }

  private static void assertBranding(MainActivity activity, String brand, int[] background, int accent) {
    assertTrue(shownTexts(activity).contains(brand));
    assertArrayEquals(background, ((GradientDrawable) loadingScreen(activity).getBackground()).getColors());
    ProgressBar progress = views(activity.getWindow().getDecorView(), ProgressBar.class).get(0);
    assertEquals(accent, progress.getProgressTintList().getDefaultColor());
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

  @Test public void brandingFromTheWebsiteIsAppliedKeptAndRefreshedWithinItsChecks() throws Exception {
    Path config = site.getRoot().toPath().resolve("mobile-config.json");
    Files.writeString(config, "{\"schema\":0,\"brand\":\"OTHER\",\"backgroundStart\":\"#000000\"}");
    MainActivity refused = start(null);
    Launcher.awaitBranding();
    assertBranding(refused, "BRIGHTLINE", new int[] { 0xff160d29, 0xff2d1548, 0xff421b53 }, 0xffe5b9ff);

    Storefront.serve(Paths.get("stubs/site"));
    ActivityController<MainActivity> controller = launch(null);
    Launcher.awaitBranding();
    MainActivity branded = controller.get();
    assertBranding(branded, "BRIGHTLINE PRINT", new int[] { 0xff0b3d4f, 0xff145a32 }, 0xfff2a900);
    assertTrue(shownTexts(branded).containsAll(List.of("PRINTING, DESIGN & COPY CENTRE", "NORTHGATE · WESTHILL · EASTBROOK")));
    ImageView logo = (ImageView) described(branded, "BRIGHTLINE logo");
    assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

    // Kept for the next start, when the website has no config.
    Storefront.serve(site.getRoot().toPath());
    Files.delete(config);
    MainActivity next = start(null);
    Launcher.awaitBranding();
    assertBranding(next, "BRIGHTLINE PRINT", new int[] { 0xff0b3d4f, 0xff145a32 }, 0xfff2a900);

    // Refreshed on resume at most every 30 s; fields that fail the checks fall back to the defaults.
    Files.writeString(config, "{\"schema\":1,\"brand\":\"BRIGHT\\nLINE\",\"backgroundStart\":\"red\","
      + "\"backgroundEnd\":\"#421B53\",\"accent\":\"#F2A900FF\"}");
    controller.pause().resume();
    Launcher.awaitBranding();
    assertBranding(branded, "BRIGHTLINE PRINT", new int[] { 0xff0b3d4f, 0xff145a32 }, 0xfff2a900);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    controller.pause().resume();
    Launcher.awaitBranding();
    assertBranding(branded, "BRIGHTLINE", new int[] { 0xff160d29, 0xff421b53 }, 0xffa76ce0);
  }
}
