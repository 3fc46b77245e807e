/*
 * Drives MainActivity under Robolectric and checks how the app starts, loads and reveals its
 * website, recovers from failures, routes links and pop-ups, applies branding from the site's
 * config, and handles files, downloads, printing, back and permissions. It judges by what the
 * screen shows and by what the WebView was told to do. Each test launches the activity with launch
 * or start, then plays the WebView's side by calling its clients directly through helpers such as
 * reveal, fail, navigate and post. The main looper runs only when a test idles it, so every
 * delayed step of the activity, such as retries, timeouts and polls, fires only when idle moves
 * its clock. Before each test, serveSite points Storefront at a fresh empty folder, which a test
 * may fill or replace.
 */
package shop.sacomputer.website;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import shop.sacomputer.website.stubs.Launcher;
import shop.sacomputer.website.stubs.ShadowPrintManager;
import shop.sacomputer.website.stubs.ShadowWebViewCompat;
import shop.sacomputer.website.stubs.Storefront;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The home address that every expected URL is built on; the trailing slash lets paths such as
   * pos and services.html be appended directly.
   */
  private static final String HOME = "https://storefront.example/";

  /**
   * A fresh empty folder for each test; a test writes mobile-config.json into it to act as the
   * website's branding file.
   */
  @Rule public TemporaryFolder site = new TemporaryFolder();

  /** The website stand-in serves an empty folder unless a test puts files in it or serves another. */
  @Before public void serveSite() throws Exception {
    Storefront.serve(site.getRoot().toPath());
  }

  /** Starts MainActivity as the launcher (no link) or a link would, and lets the WebView be created. */
  private static ActivityController<MainActivity> launch(String link) {
    // With no link the intent matches a launcher tap; with one, a VIEW intent carries it as data,
    // as opening a link from another app would.
    Intent intent = link == null
      ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    // setup takes the activity through create, start and resume, and makes it visible, before the
    // looper is idled.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Runs only tasks already due on the main looper, without moving its clock, so nothing delayed
    // such as a retry or timeout fires here.
    idle(Duration.ZERO);
    return controller;
  }

  private static MainActivity start(String link) {
    return launch(link).get();
  }

  private static void idle(Duration time) {
    // idleFor advances the main looper's clock by time and runs every task that falls due, which
    // is how the tests reach the activity's timers.
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  private static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) found.add(type.cast(root));
    // WebView is itself a ViewGroup; its children are not searched, so only the activity's own
    // views are found, in depth-first tree order.
    if (root instanceof ViewGroup && !(root instanceof WebView))
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
    return found;
  }

  private static <T extends View> List<T> views(MainActivity activity, Class<T> type) {
    return views(activity.getWindow().getDecorView(), type);
  }

  private static List<String> shownTexts(MainActivity activity) {
    List<String> texts = new ArrayList<>();
    // isShown is true only when the view and all its ancestors are VISIBLE, so texts under a gone
    // loading screen or hidden bar are left out.
    for (TextView view : views(activity, TextView.class)) if (view.isShown()) texts.add(view.getText().toString());
    return texts;
  }

  private static View described(View root, String description) {
    for (View view : views(root, View.class))
      if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
    throw new AssertionError("no view described as " + description);
  }

  private static View described(MainActivity activity, String description) {
    return described(activity.getWindow().getDecorView(), description);
  }

  private static WebView web(MainActivity activity) {
    // Takes the first WebView in the tree; after a renderer crash the test expects the replacement
    // to be the one found.
    return views(activity, WebView.class).get(0);
  }

  private static String loaded(MainActivity activity) {
    // Reports the last URL given to loadUrl, not the page the WebView is on; pushEntryToHistory
    // changes only the latter.
    return shadowOf(web(activity)).getLastLoadedUrl();
  }

  private static View loadingScreen(MainActivity activity) {
    // The loading screen is taken as the parent of the first ScrollView, so this depends on that
    // ScrollView coming first in tree order.
    return (View) views(activity, ScrollView.class).get(0).getParent();
  }

  private static void assertBranding(MainActivity activity, String brand, int[] background, int accent) {
    assertTrue(shownTexts(activity).contains(brand));
    // The cast fails unless the loading screen's background is a GradientDrawable; getColors gives
    // its colours in order, so both their count and their order are checked.
    assertArrayEquals(background, ((GradientDrawable) loadingScreen(activity).getBackground()).getColors());
    // The accent is read from the first progress bar's tint.
    assertEquals(accent, views(activity, ProgressBar.class).get(0).getProgressTintList().getDefaultColor());
  }

  private static WebViewClient client(MainActivity activity) {
    return shadowOf(web(activity)).getWebViewClient();
  }

  private static WebChromeClient chrome(MainActivity activity) {
    return shadowOf(web(activity)).getWebChromeClient();
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Only getUrl gets a real answer; every other method returns mainFrame, so isForMainFrame
    // reports it. A method with a non-boolean return type, toString and hashCode included, would
    // throw ClassCastException.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[] { WebResourceRequest.class },
      (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  /** Plays the WebView failing to load the home page's main frame with the given error code. */
  private static void fail(MainActivity activity, int code) {
    // The request always names the home page as a main frame, whatever page the WebView is on.
    client(activity).onReceivedError(web(activity), request(HOME, true), new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "error " + code; }
    });
  }

  /** Plays the renderer's part for the page that the WebView is on: started, painted, with content. */
  private static void reveal(MainActivity activity) {
    WebView web = web(activity);
    // The WebView's current URL is passed, so the page revealed is whichever the test last loaded
    // or navigated to.
    client(activity).onPageStarted(web, web.getUrl(), null);
    client(activity).onPageCommitVisible(web, web.getUrl());
    // Answers the script the activity last evaluated with "true"; the empty-page test answers
    // "false" to the same check. If the activity has evaluated no script by now, this call fails
    // with a NullPointerException.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    // One second runs whatever the activity scheduled after the check, so the loading screen's
    // state can be asserted right after.
    idle(Duration.ofSeconds(1));
  }

  /** Plays the page moving to url by itself, as a tap on one of its links would. */
  private static void navigate(MainActivity activity, String url) {
    // Makes url the WebView's current entry without a loadUrl, so loaded keeps the last address
    // the activity opened while getUrl returns url.
    shadowOf(web(activity)).pushEntryToHistory(url);
    client(activity).onPageStarted(web(activity), url, null);
    client(activity).onPageFinished(web(activity), url);
  }

  private static boolean post(MainActivity activity, String message) {
    // Delivers message as the page's script would. false means it was not delivered, which the
    // print test expects once the WebView is on another host. The idle runs what the activity
    // posts in reply.
    boolean delivered = ShadowWebViewCompat.postMessage(web(activity), "SAComputerNative", message);
    idle(Duration.ZERO);
    return delivered;
  }

  @Test public void launchShowsTheLaunchScreenAndOpensHomeOrTheLink() {
    // The launch screen shows the brand, tagline, team, connection status and locations before any
    // page loads.
    MainActivity activity = start(null);
    assertTrue(shownTexts(activity).containsAll(List.of("BRIGHTLINE", "PRINTING & DIGITAL SERVICES",
      "Rahim Karim", "Nabil", "Tanvir", "Connecting securely…", "NORTHGATE  ·  WESTHILL")));
    // Photos must match the names in the same order; each photo is found by its description, the
    // name followed by "photo".
    int[] photos = { R.drawable.team_saiyem, R.drawable.team_iftee, R.drawable.team_sakib };
    String[] names = { "Rahim Karim", "Nabil", "Tanvir" };
    for (int i = 0; i < names.length; i++) {
      ImageView photo = (ImageView) described(activity, names[i] + " photo");
      assertEquals(photos[i], shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
    assertEquals(HOME, loaded(activity));
    // A link to the site's index.html opens the pos page instead and keeps the query:
    // index.html?order=7 becomes pos?order=7.
    assertEquals(HOME + "pos?order=7", loaded(start(HOME + "index.html?order=7")));
    // A host that only begins with the home host is not the site, so the link is dropped and home
    // opens.
    assertEquals(HOME, loaded(start("https://storefront.example.evil/pos")));

    ActivityController<MainActivity> controller = launch(null);
    // The history entry stands for a page the user moved to; after recreate the new activity is
    // expected to come back to it rather than to home.
    shadowOf(web(controller.get())).pushEntryToHistory(HOME + "services.html");
    controller.recreate();
    idle(Duration.ZERO);
    assertEquals(HOME + "services.html", web(controller.get()).getUrl());
  }

  @Test public void pageLoadFollowsProgressThenRevealsWithTheBottomBarOnItsPagesOnly() {
    MainActivity activity = start(null);
    // Progress 50 and 90 fall in different stages of the status text.
    chrome(activity).onProgressChanged(web(activity), 50);
    assertTrue(shownTexts(activity).contains("Loading your website…"));
    chrome(activity).onProgressChanged(web(activity), 90);
    assertTrue(shownTexts(activity).contains("Preparing your screen…"));
    reveal(activity);
    assertEquals(View.GONE, loadingScreen(activity).getVisibility());
    // Checked over every text view, shown or not, so the Ready status counts even though the
    // loading screen is gone.
    assertTrue(views(activity, TextView.class).stream().anyMatch(view -> "Ready".contentEquals(view.getText())));
    assertTrue(described(activity, "Home").isShown());
    // While the bar is shown, the WebView leaves 60 pixels at its bottom for it.
    assertEquals(60, ((FrameLayout.LayoutParams) web(activity).getLayoutParams()).bottomMargin);

    // On the pos page the bar is hidden and the margin drops to 0; moving on to services.html
    // brings the bar back.
    navigate(activity, HOME + "pos");
    assertFalse(described(activity, "Home").isShown());
    assertEquals(0, ((FrameLayout.LayoutParams) web(activity).getLayoutParams()).bottomMargin);
    navigate(activity, HOME + "services.html");
    assertTrue(described(activity, "Home").isShown());
  }

  @Test public void loadFailuresShowTheErrorRetryHomeAndAfterTheRevealOnlyToast() {
    MainActivity activity = start(null);
    fail(activity, WebViewClient.ERROR_CONNECT);
    assertTrue(shownTexts(activity).containsAll(List.of(
      "Can't load BRIGHTLINE. Please check the connection.", "Try again", "Unable to connect")));
    for (int retry = 1; retry <= 2; retry++) {
      // Waits 2.5 s before the first check and 5 s before the second. Each time the screen must be
      // back to connecting, which shows that an automatic retry happened.
      idle(Duration.ofMillis(retry * 2500L));
      assertTrue(shownTexts(activity).contains("Connecting securely…"));
      fail(activity, WebViewClient.ERROR_CONNECT);
    }
    // Ten more seconds after the third failure bring no further retry, so the error stays up with
    // its button.
    idle(Duration.ofSeconds(10));
    assertTrue("retried at most twice", shownTexts(activity).contains("Try again"));
    // Clicks every text view labelled Try again; the error screen then closes and home loads
    // again.
    for (TextView view : views(activity, TextView.class)) if ("Try again".contentEquals(view.getText())) view.performClick();
    assertFalse(shownTexts(activity).contains("Try again"));
    assertEquals(HOME, loaded(activity));

    MainActivity tls = start(null);
    fail(tls, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE);
    // Three seconds would cover the 2.5 s delay of a first retry, yet after a TLS handshake
    // failure the error stays on screen.
    idle(Duration.ofSeconds(3));
    assertTrue("no retry after a TLS handshake failure", shownTexts(tls).contains("Try again"));

    MainActivity http = start(null);
    // An HTTP error on the main frame is reported with its status code in the message.
    client(http).onReceivedHttpError(web(http), request(HOME, true),
      new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
    assertTrue(shownTexts(http).contains("Website returned HTTP 503. Check internet and retry."));

    MainActivity certificate = start(null);
    boolean[] cancelled = { false };
    client(certificate).onReceivedSslError(web(certificate), new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
    // The handler must be cancelled, and a message about the device date and connection shown.
    assertTrue(cancelled[0]);
    assertTrue(shownTexts(certificate).contains("Secure connection failed. Check the device date and internet connection."));

    MainActivity slow = start(null);
    // With no page events at all, 30 s on the clock end the load with a timeout.
    idle(Duration.ofSeconds(30));
    assertTrue(shownTexts(slow).contains("Connection timeout. Check internet and retry."));

    MainActivity empty = start(null);
    // The page commits, but its content check keeps answering false. 46 answers 200 ms apart,
    // about 9.2 s in all, end in the no-content error.
    client(empty).onPageCommitVisible(web(empty), HOME);
    for (int poll = 0; poll <= 45; poll++) {
      shadowOf(web(empty)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
      idle(Duration.ofMillis(200));
    }
    assertTrue(shownTexts(empty).contains("The website opened without visible content. Please retry."));

    MainActivity shown = start(null);
    reveal(shown);
    // After the reveal, a failure no longer brings back the error screen; only a toast with the
    // same text appears.
    fail(shown, WebViewClient.ERROR_CONNECT);
    assertEquals("Can't load BRIGHTLINE. Please check the connection.", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, loadingScreen(shown).getVisibility());
    WebView crashed = web(shown);
    // Returning true keeps the app alive after the renderer is gone. The old WebView must be
    // destroyed and a new one put in its place, with a message asking for Retry.
    assertTrue(client(shown).onRenderProcessGone(crashed, null));
    assertTrue(shadowOf(crashed).wasDestroyCalled());
    assertNotSame(crashed, web(shown));
    assertTrue(shownTexts(shown).contains("Android WebView restarted. Tap Retry to reconnect."));
  }

  @Test public void linksAreRoutedByTheirRules() {
    ActivityController<MainActivity> controller = launch(null);
    MainActivity activity = controller.get();
    WebView web = web(activity);
    WebViewClient client = client(activity);
    // false lets the WebView itself load a site page, or a sub-frame of another host such as an
    // embedded map.
    assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "services.html", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://maps.example/embed", false)));
    // Each pair is a link and what the activity loads instead. index.html goes to pos with its
    // query and fragment kept, the www host is folded to the home host, and the legacy preview
    // host's index.html also goes to pos.
    String[][] folded = { { HOME + "index.html?a=1#top", HOME + "pos?a=1#top" },
      { "https://www.storefront.example/services.html?q=2", HOME + "services.html?q=2" },
      { "https://legacy-preview.example/index.html?b=3", HOME + "pos?b=3" } };
    for (String[] link : folded) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(link[0], true)));
      assertEquals(link[1], loaded(activity));
    }
    // Other https hosts and a custom app scheme leave the app through an ACTION_VIEW intent
    // limited to browsable activities.
    for (String link : new String[] { "https://maps.example/shop", "whatsapp://send?phone=15550100" }) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(link, true)));
      Intent external = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, external.getAction());
      assertEquals(link, external.getDataString());
      assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
    // Plain http to the home host and intent: links are consumed, and nothing is started.
    for (String link : new String[] { "http://storefront.example/", "intent://scan#Intent;end" }) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(link, true)));
      assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // A window asked for without a user gesture is refused; this message carries no transport.
    assertFalse(chrome(activity).onCreateWindow(web, false, false, Message.obtain(new Handler(Looper.getMainLooper()))));
    // Each pair is where the new window is sent and what the main WebView then loads, or null when
    // the link should leave the app.
    for (String[] popup : new String[][] { { HOME + "index.html", HOME + "pos" }, { "https://maps.example/", null } }) {
      WebView.WebViewTransport transport = web.new WebViewTransport();
      // With a gesture, the activity hands back a new WebView through the transport and returns
      // true.
      assertTrue(chrome(activity).onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
      WebView window = transport.getWebView();
      // The pop-up's first navigation is routed like any link, and after the idle the pop-up is
      // destroyed.
      shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request(popup[0], true));
      idle(Duration.ZERO);
      assertTrue(shadowOf(window).wasDestroyCalled());
      if (popup[1] != null) assertEquals(popup[1], loaded(activity));
      else assertEquals(popup[0], shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
    // resolves an intent, so the tel: link cannot open.
    shadowOf(activity.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(web, request("tel:+15550100", true));
    assertEquals("Unable to open external link", ShadowToast.getTextOfLatestToast());

    WebView.WebViewTransport scripted = web.new WebViewTransport();
    chrome(activity).onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, scripted));
    // A pop-up still open when the activity is destroyed is destroyed with it.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(scripted.getWebView()).wasDestroyCalled());
  }

  @Test public void bottomBarOpensItsPagesAfterTheRevealOnly() {
    MainActivity activity = start(null);
    // Before the reveal the bar's buttons do nothing, and home stays the last load.
    described(activity, "Services").performClick();
    assertEquals(HOME, loaded(activity));
    reveal(activity);
    described(activity, "Services").performClick();
    assertEquals(HOME + "services.html", loaded(activity));
    described(activity, "Home").performClick();
    assertEquals(HOME, loaded(activity));
    // With the WebView already on pos, the Staff portal button loads nothing; after moving back to
    // home it loads pos.
    shadowOf(web(activity)).pushEntryToHistory(HOME + "pos");
    described(activity, "Staff portal").performClick();
    assertEquals("not again when already there", HOME, loaded(activity));
    navigate(activity, HOME);
    described(activity, "Staff portal").performClick();
    assertEquals(HOME + "pos", loaded(activity));
  }

  @Test public void teamScreenShowsThePeopleOnceAndCloses() {
    MainActivity activity = start(null);
    reveal(activity);
    described(activity, "Meet our team").performClick();
    // A second tap while the team screen is up opens no second dialog.
    described(activity, "Meet our team").performClick();
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    Dialog team = ShadowDialog.getLatestDialog();
    List<String> texts = new ArrayList<>();
    for (TextView view : views(team.getWindow().getDecorView(), TextView.class)) texts.add(view.getText().toString());
    assertTrue(texts.containsAll(List.of("Meet our team", "Rahim Karim", "Nabil", "Tanvir")));
    // The team dialog fills the height of the window.
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, team.getWindow().getAttributes().height);
    described(team.getWindow().getDecorView(), "Close team").performClick();
    assertFalse(team.isShowing());
    described(activity, "Meet our team").performClick();
    // Once the dialog is closed, the next tap builds a new one rather than showing the old one.
    assertNotSame(team, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test public void brandingFromTheWebsiteIsAppliedKeptAndRefreshedWithinItsChecks() throws Exception {
    Path config = site.getRoot().toPath().resolve("mobile-config.json");
    // A config with schema 0 is refused as a whole, so the built-in brand and colours stay.
    Files.writeString(config, "{\"schema\":0,\"brand\":\"OTHER\",\"backgroundStart\":\"#000000\"}");
    MainActivity refused = start(null);
    Launcher.awaitBranding();
    assertBranding(refused, "BRIGHTLINE", new int[] { 0xff160d29, 0xff2d1548, 0xff421b53 }, 0xffe5b9ff);

    // Serves the sample site from a path relative to the working directory, so the test must run
    // from the directory that holds stubs.
    Storefront.serve(Paths.get("stubs/site"));
    ActivityController<MainActivity> controller = launch(null);
    Launcher.awaitBranding();
    MainActivity branded = controller.get();
    assertBranding(branded, "BRIGHTLINE PRINT", new int[] { 0xff0b3d4f, 0xff145a32 }, 0xfff2a900);
    assertTrue(shownTexts(branded).containsAll(List.of("PRINTING, DESIGN & COPY CENTRE", "NORTHGATE · WESTHILL · EASTBROOK")));
    // The logo comes from the site and is expected as a bitmap 64 pixels wide.
    ImageView logo = (ImageView) described(branded, "BRIGHTLINE logo");
    assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

    // Kept for the next start, when the website has no config.
    Storefront.serve(site.getRoot().toPath());
    // With the config gone from the site, the next start still shows the branding fetched earlier.
    Files.delete(config);
    MainActivity next = start(null);
    Launcher.awaitBranding();
    assertBranding(next, "BRIGHTLINE PRINT", new int[] { 0xff0b3d4f, 0xff145a32 }, 0xfff2a900);

    // Refreshed on resume at most every 30 s; fields that fail the checks fall back to the defaults.
    Files.writeString(config, "{\"schema\":1,\"brand\":\"BRIGHT\\nLINE\",\"backgroundStart\":\"red\","
      + "\"backgroundEnd\":\"#421B53\",\"accent\":\"#F2A900FF\"}");
    // This resume comes within 30 s of the last fetch, so the new config is not read and the
    // branding stays.
    controller.pause().resume();
    Launcher.awaitBranding();
    assertBranding(branded, "BRIGHTLINE PRINT", new int[] { 0xff0b3d4f, 0xff145a32 }, 0xfff2a900);
    // Moving the clock 31 s past the last fetch lets the next resume read the config.
    idle(Duration.ofSeconds(31));
    controller.pause().resume();
    Launcher.awaitBranding();
    // The newline in brand, the colour name red and the eight-digit accent fail their checks and
    // give way to defaults, while the valid backgroundEnd is used. The fallback background here
    // has two colours and a different accent from the refused start above.
    assertBranding(branded, "BRIGHTLINE", new int[] { 0xff160d29, 0xff421b53 }, 0xffa76ce0);
  }

  /**
   * A file-input request for one image, whose createIntent opens the system picker for openable
   * images.
   */
  private static WebChromeClient.FileChooserParams picker() {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
      }
    };
  }

  @Test public void fileInputGetsThePickedFileOrNothing() {
    MainActivity activity = start(null);
    List<Uri[]> answers = new ArrayList<>();
    // true tells the WebView the activity took the request. The answer reaches the page through
    // the callback, collected here in answers in call order.
    assertTrue(chrome(activity).onShowFileChooser(web(activity), answers::add, picker()));
    Intent picking = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picking.getAction());
    // A successful result gives the page the one picked Uri.
    shadowOf(activity).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
    assertArrayEquals(new Uri[] { Uri.parse("content://media/1") }, answers.get(0));

    chrome(activity).onShowFileChooser(web(activity), answers::add, picker());
    // A cancelled picker still answers the callback, with null.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(1));

    // With no picker app available, null is answered at once and a toast explains why.
    shadowOf(activity.getApplication()).checkActivities(true);
    chrome(activity).onShowFileChooser(web(activity), answers::add, picker());
    assertNull(answers.get(2));
    assertEquals("File picker unavailable", ShadowToast.getTextOfLatestToast());
  }

  @Test public void trustedDownloadGoesToDownloadManagerWithTheSession() {
    MainActivity activity = start(null);
    // The session cookie set for the home page must be sent with the download.
    CookieManager.getInstance().setCookie(HOME, "session=42");
    DownloadListener downloads = shadowOf(web(activity)).getDownloadListener();
    downloads.onDownloadStart(HOME + "files/invoice.pdf", "BrightlineAgent/1", "attachment; filename=\"invoice.pdf\"",
      "application/pdf", 1024);
    DownloadManager manager = activity.getSystemService(DownloadManager.class);
    Cursor queued = manager.query(new DownloadManager.Query());
    assertEquals(1, queued.getCount());
    queued.moveToFirst();
    ShadowDownloadManager.ShadowRequest request =
      shadowOf(shadowOf(manager).getRequest(queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
    assertEquals(HOME + "files/invoice.pdf", request.getUri().toString());
    // The file keeps the name from Content-Disposition and goes to the public Download folder.
    assertTrue(request.getDestination().getPath().endsWith("/Download/invoice.pdf"));
    assertTrue(request.getRequestHeaders().containsAll(List.of(
      Pair.create("Cookie", "session=42"), Pair.create("User-Agent", "BrightlineAgent/1"))));

    // A download from another host is not queued; it is handed to a viewer app instead.
    downloads.onDownloadStart("https://files.example/a.zip", "BrightlineAgent/1", null, "application/zip", 1);
    assertEquals(1, shadowOf(manager).getRequestCount());
    assertEquals("https://files.example/a.zip", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void printPrintsTrustedPagesOnly() {
    MainActivity activity = start(null);
    reveal(activity);
    // The job list is static and shared across tests, so it is cleared first.
    ShadowPrintManager.jobs.clear();
    // A print message from a site page starts one job, named after the brand.
    assertTrue(post(activity, "{\"type\":\"print\"}"));
    assertEquals(List.of("BRIGHTLINE"), ShadowPrintManager.jobs);
    shadowOf(web(activity)).pushEntryToHistory("https://maps.example/");
    // Once the WebView is on another host, the message is not delivered and no job is added.
    assertFalse(post(activity, "{\"type\":\"print\"}"));
    assertEquals(1, ShadowPrintManager.jobs.size());
  }

  @Test public void generatedFileIsSavedToDownloadsWithACleanName() {
    MainActivity activity = start(null);
    reveal(activity);
    ContentResolver resolver = activity.getContentResolver();
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The first insert is expected to get id 1 and a later one id 2, so each save writes to its
    // own registered stream.
    shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written);
    // The name carries a parent-directory prefix and characters not allowed in file names.
    post(activity, "{\"type\":\"save\",\"data\":\"data:text/csv;base64,YSxiCjEsMgo=\",\"name\":\"../sales: 2026?.csv\","
      + "\"mime\":\"text/csv\"}");
    assertEquals("a,b\n1,2\n", written.toString());
    ContentValues inserted = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
    // Each of /, : and ? becomes _, while dots and spaces stay.
    assertEquals(".._sales_ 2026_.csv", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("Download/BRIGHTLINE", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // After the write, an update sets IS_PENDING back to 0, which makes the file visible to other
    // apps.
    assertEquals(Integer.valueOf(0),
      shadowOf(resolver).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals("Saved to Downloads / BRIGHTLINE", ShadowToast.getTextOfLatestToast());

    // A save without data, or with data lacking the comma before its payload, fails before
    // anything is inserted.
    for (String broken : new String[] { "{\"type\":\"save\",\"name\":\"a.txt\"}", "{\"type\":\"save\",\"data\":\"no comma\"}" }) {
      ShadowToast.reset();
      post(activity, broken);
      assertEquals("File save failed", ShadowToast.getTextOfLatestToast());
    }
    // Still one insert: neither failing message created an entry.
    assertEquals(1, shadowOf(resolver).getInsertStatements().size());

    Uri full = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2);
    shadowOf(resolver).registerOutputStream(full, new OutputStream() {
      // A stream that throws on every write, like a full disk.
      @Override public void write(int b) throws IOException { throw new IOException("No space left on device"); }
    });
    post(activity, "{\"type\":\"save\",\"data\":\"data:text/csv;base64,YSxiCjEsMgo=\",\"name\":\"b.csv\"}");
    assertEquals("File save failed", ShadowToast.getTextOfLatestToast());
    // The entry inserted for the failed save is deleted, so no empty file stays in Downloads.
    assertEquals(List.of(full), shadowOf(resolver).getDeletedUris());
  }

  @Test public void laterTrustedLinksOpenInTheApp() {
    ActivityController<MainActivity> controller = launch(null);
    // A link that arrives while the activity runs is folded as at launch: index.html becomes pos
    // with its query.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "index.html?order=9")));
    assertEquals(HOME + "pos?order=9", loaded(controller.get()));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/")));
    // A link to another host is ignored, and the page stays.
    assertEquals(HOME + "pos?order=9", loaded(controller.get()));
  }

  @Test public void backGoesBackThenLeavesAndALongPauseReloadsHome() {
    ActivityController<MainActivity> controller = launch(null);
    MainActivity activity = controller.get();
    reveal(activity);
    controller.pause();
    // A 29 s pause resumes without reloading, while a 30 s pause reloads once, so the limit is
    // reached at exactly 30 s.
    idle(Duration.ofSeconds(29));
    controller.resume();
    assertEquals(0, shadowOf(web(activity)).getReloadInvocations());
    controller.pause();
    idle(Duration.ofSeconds(30));
    controller.resume();
    assertEquals(1, shadowOf(web(activity)).getReloadInvocations());

    // With two history entries, back goes back once; with no entry left behind the page, back
    // finishes the activity.
    shadowOf(web(activity)).pushEntryToHistory(HOME);
    navigate(activity, HOME + "services.html");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void pagePermissionRequestsAreDenied() {
    boolean[] answer = { false, false };
    chrome(start(null)).onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(HOME); }
      @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE }; }
      @Override public void grant(String[] resources) { answer[0] = true; }
      @Override public void deny() { answer[1] = true; }
    });
    // For a camera and microphone request from the home page, deny is called and grant is not.
    assertArrayEquals(new boolean[] { false, true }, answer);
  }
}
