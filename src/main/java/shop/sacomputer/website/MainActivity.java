/*
 * Shows one HTTPS site in a WebView behind a native launch overlay, with a small native button
 * bar, a team dialog, and native print and file-save paths. onCreate builds the overlay, applies
 * cached branding, starts a background branding refresh, and creates and configures the WebView
 * only after the first layout pass. Each main-frame page start calls beginLoading, which bumps
 * pageGeneration and arms a 30-second timeout. Commit and finish events start confirmContentReady,
 * which polls a page script until real content exists and then fades the overlay once the page has
 * painted. Failures go through connectionFailed, and the fields pageGeneration, contentShown,
 * mainFrameFailed and revealPending are shared by every async callback to drop work for a
 * superseded load.
 */
package shop.sacomputer.website;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Every method here runs on the main thread except the branding download thread, which hands its
 * results back through the ui handler.
 */
public final class MainActivity extends Activity {
  /**
   * Must end in a slash: navigateNative and fetchBrandingAsset drop the last character to get the
   * origin and then append a path that starts with a slash.
   */
  private static final String HOME = "https://storefront.example/";
  /**
   * The only host isTrusted accepts, compared ignoring case; it also forms the single origin
   * allowed to reach the native message listener.
   */
  private static final String DOMAIN = "storefront.example";
  /**
   * Request codes that onActivityResult uses to tell a file-chooser result from a save-document
   * result.
   */
  private static final int FILE_PICKER = 0x1005;
  private static final int SAVE_FILE = 0x1006;

  private WebView web;
  private ProgressBar progress;
  private TextView status;
  private Button retry;
  private LinearLayout loading;
  /**
   * Bytes waiting while the create-document picker is open on releases before Q; only one save can
   * be pending, and onActivityResult always takes and clears it.
   */
  private byte[] pendingBlob;
  private TextView loadingCaption;
  private TextView splashBrand;
  private TextView splashTagline;
  private TextView splashLocation;
  private LinearLayout nativeBar;
  private ImageView splashLogo;
  private FrameLayout frame;
  /**
   * WebView file-chooser callback; every path answers it once, with null on replacement, cancel or
   * destroy.
   */
  private ValueCallback<Uri[]> pendingFiles;
  /**
   * All delayed and cross-thread work is posted here, so onDestroy can drop every pending callback
   * with a single removeCallbacksAndMessages(null).
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * At most one timeout is armed; beginLoading removes the previous one before posting a new one.
   */
  private Runnable loadTimeout;
  /**
   * Set by connectionFailed and cleared by beginLoading; while true, no reveal of the page can
   * start.
   */
  private boolean mainFrameFailed;
  /**
   * True only between onResume and onPause; automatic reconnects are skipped while the activity is
   * in the background.
   */
  private boolean foreground;
  private Dialog teamDialog;
  /**
   * elapsedRealtime at the last pause, or 0 once onResume has consumed it.
   */
  private long pausedAt;
  /**
   * Automatic home-page retries since the last successful reveal; capped at 2 and reset to 0 on
   * reveal.
   */
  private int reconnectAttempts;
  /**
   * Incremented by each beginLoading; async callbacks capture it and do nothing if it has moved
   * on, so a late result from an old load cannot reveal or fail a newer one.
   */
  private int pageGeneration;
  /**
   * Set once a visual-state callback has been requested, so overlapping polling chains cannot
   * request a second reveal.
   */
  private boolean revealPending;
  /**
   * Once true, the overlay stays hidden and connection errors become toasts; it is reset only by
   * the legacy redirect in onPageStarted and by renderer loss.
   */
  private boolean contentShown;
  /**
   * Together with brandingInFlight, this limits the branding fetch to one running request and at
   * most one start per 30 seconds.
   */
  private long brandingCheckedAt;
  private boolean brandingInFlight;
  // Popup windows not yet routed; one that a script fills never routes, so onDestroy destroys it.
  private final Set<WebView> popups = new HashSet<>();
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

  /**
   * Converts dp to pixels by multiplying by the screen density and rounding; for example, at
   * density 2.75, dp(6) is 16.5, which rounds to 17 px.
   */
  private int dp(float value) {
    return Math.round(getResources().getDisplayMetrics().density * value);
  }

  /**
   * Solid rounded-rectangle background; the radius is given in dp and converted here.
   */
  private GradientDrawable rounded(int color, int radiusDp) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radiusDp));
    return shape;
  }

  /**
   * Centered text label; the size is in sp, and bold switches to the bold default typeface.
   */
  private TextView splashText(String value, float sp, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // System bar colors match the dark overlay, so the launch screen reads as one surface.
    getWindow().setStatusBarColor(0xff1c0e33);
    getWindow().setNavigationBarColor(0xff1c0e33);

    frame = new FrameLayout(this);
    frame.setBackgroundColor(0xff1f1136);

    // Full-screen launch and error surface, added last to the frame so it draws above both the
    // WebView and the native bar until it is faded out.
    loading = new LinearLayout(this);
    loading.setOrientation(LinearLayout.VERTICAL);
    loading.setGravity(Gravity.CENTER);
    loading.setPadding(dp(18), dp(12), dp(18), dp(12));
    loading.setBackground(new GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      new int[] { 0xff160d29, 0xff2d1548, 0xff421b53 }));

    // Scroll wrapper so the whole stack, footer included, stays reachable when the content is
    // taller than the screen.
    ScrollView startupScroll = new ScrollView(this);
    startupScroll.setFillViewport(true);
    startupScroll.setVerticalScrollBarEnabled(false);
    loading.addView(startupScroll, new LinearLayout.LayoutParams(MATCH, MATCH));

    LinearLayout startupStack = new LinearLayout(this);
    startupStack.setOrientation(LinearLayout.VERTICAL);
    startupStack.setGravity(Gravity.CENTER);
    startupStack.setPadding(dp(8), dp(12), dp(8), dp(12));
    startupScroll.addView(startupStack, new FrameLayout.LayoutParams(MATCH, WRAP));

    // Main launch content; the scroll wrapper above keeps the footer reachable on short screens.
    LinearLayout center = new LinearLayout(this);
    center.setOrientation(LinearLayout.VERTICAL);
    center.setGravity(Gravity.CENTER);
    center.setPadding(dp(4), dp(10), dp(4), dp(10));
    startupStack.addView(center, new LinearLayout.LayoutParams(MATCH, WRAP));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.brand);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("BRIGHTLINE logo");
    GradientDrawable logoTile = rounded(0xfffaf7ff, 26);
    logoTile.setStroke(dp(1), 0xffe7d8fa);
    logo.setBackground(logoTile);
    logo.setPadding(dp(16), dp(16), dp(16), dp(16));
    // Kept so applyBranding can replace the image with a downloaded bitmap.
    splashLogo = logo;
    logo.setElevation(dp(8));
    center.addView(logo, new LinearLayout.LayoutParams(dp(82), dp(82)));

    TextView brand = splashText("BRIGHTLINE", 27, 0xffffffff, true);
    brand.setLetterSpacing(0.025f);
    brand.setPadding(0, dp(16), 0, 0);
    splashBrand = brand;
    center.addView(brand, new LinearLayout.LayoutParams(MATCH, WRAP));

    TextView tagline = splashText("PRINTING & DIGITAL SERVICES", 10, 0xffdbbfe9, false);
    tagline.setLetterSpacing(0.12f);
    tagline.setPadding(0, dp(7), 0, dp(18));
    splashTagline = tagline;
    center.addView(tagline, new LinearLayout.LayoutParams(MATCH, WRAP));

    LinearLayout people = new LinearLayout(this);
    people.setOrientation(LinearLayout.VERTICAL);
    people.setPadding(dp(10), dp(15), dp(10), dp(15));
    GradientDrawable peopleGlass = rounded(0x22ffffff, 22);
    peopleGlass.setStroke(dp(1), 0x36ffffff);
    people.setBackground(peopleGlass);
    TextView peopleTitle = splashText("THE PEOPLE BEHIND BRIGHTLINE", 9, 0xffe8d3f5, true);
    peopleTitle.setLetterSpacing(0.09f);
    peopleTitle.setPadding(0, 0, 0, dp(11));
    people.addView(peopleTitle, new LinearLayout.LayoutParams(MATCH, WRAP));
    // Requested 65 dp tiles; teamRow may shrink them to fit narrow screens.
    people.addView(teamRow(65, 12), new LinearLayout.LayoutParams(MATCH, WRAP));
    LinearLayout.LayoutParams peopleLp = new LinearLayout.LayoutParams(MATCH, WRAP);
    peopleLp.bottomMargin = dp(24);
    center.addView(people, peopleLp);

    // Driven by onProgressChanged until the page is revealed, then set to 100.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setProgress(0);
    progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xffe5b9ff));
    progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xff644678));
    LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(MATCH, dp(6));
    progressLp.leftMargin = dp(24);
    progressLp.rightMargin = dp(24);
    center.addView(progress, progressLp);

    loadingCaption = splashText("Connecting securely…", 12, 0xffe5d4f2, false);
    loadingCaption.setPadding(0, dp(12), 0, dp(4));
    center.addView(loadingCaption, new LinearLayout.LayoutParams(MATCH, WRAP));

    // Hidden until connectionFailed fills it with an error message.
    status = splashText("", 14, 0xffffe6ee, false);
    status.setPadding(0, dp(10), 0, dp(12));
    status.setVisibility(View.GONE);
    center.addView(status, new LinearLayout.LayoutParams(MATCH, WRAP));

    retry = new Button(this);
    retry.setAllCaps(false);
    retry.setText("Try again");
    retry.setTextColor(0xffffffff);
    retry.setTextSize(14);
    retry.setBackground(rounded(0xff783ba6, 15));
    retry.setVisibility(View.GONE);
    // If the WebView never got constructed, the activity is recreated to try again; otherwise the
    // home page is reloaded through startHome.
    retry.setOnClickListener(v -> { if (web == null) recreate(); else startHome(); });
    center.addView(retry, new LinearLayout.LayoutParams(MATCH, dp(48)));

    TextView foot = splashText("NORTHGATE  ·  WESTHILL", 10, 0xffb89ccf, false);
    foot.setLetterSpacing(0.14f);
    foot.setPadding(0, dp(14), 0, 0);
    startupStack.addView(foot, new LinearLayout.LayoutParams(MATCH, WRAP));
    // Kept so applyBranding can replace the location text.
    splashLocation = foot;

    // Adds the bar to the frame before the overlay, so the overlay covers the bar during launch.
    createNativeBar();

    frame.addView(loading, new FrameLayout.LayoutParams(MATCH, MATCH));
    setContentView(frame);
    try {
      // Shows the last saved server branding before any network call; with nothing saved the "{}"
      // default has no schema, and applyBranding ignores it.
      applyBranding(new org.json.JSONObject(getPreferences(MODE_PRIVATE).getString("mobile_branding", "{}")), null);
    } catch (Exception ignored) {}
    // Starts the network fetch, which applies and saves newer branding when it arrives.
    refreshBranding();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On R and later, the frame is padded by the system-bar and cutout insets, so neither the
      // page nor the overlay sits under them.
      frame.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
      frame.requestApplyInsets();
    }
    // Create the WebView after the first layout pass.
    frame.post(() -> {
      // The posted block can run after the activity has started finishing; creating a WebView then
      // would only leak it.
      if (isFinishing() || isDestroyed()) return;
      // The WebView constructor throws when the system WebView provider cannot load; the overlay
      // then shows an error, and its retry button recreates the activity.
      try { web = new WebView(this); }
      catch (RuntimeException error) {
        connectionFailed("Android System WebView could not start. Update it and reopen BRIGHTLINE.");
        return;
      }
      web.setBackgroundColor(0xffffffff);
      web.setVisibility(View.VISIBLE);
      // Index 0 puts the WebView beneath the native bar and the overlay, so the overlay hides it
      // until the reveal.
      frame.addView(web, 0, new FrameLayout.LayoutParams(MATCH, MATCH));
      // Clients and settings must be in place before the first load, or the first page's events
      // would be missed.
      configure();

      // A restored history wins; otherwise a launch URL that passes isTrusted is loaded
      // (/index.html becomes /pos), and anything else falls back to home.
      Uri target = getIntent() == null ? null : getIntent().getData();
      // A non-null restoreState result means a back/forward list came back; beginLoading arms the
      // timeout and overlay for the page it reloads.
      if (saved != null && web.restoreState(saved) != null) beginLoading();
      else if (isTrusted(target)) web.loadUrl(canonicalPosUri(target).toString());
      else startHome();
    });
  }

  /**
   * Square, center-cropped photo whose rounded background also serves as the clip outline, so the
   * image gets rounded corners.
   */
  private ImageView teamPhoto(int drawable, String name, int sizeDp) {
    ImageView photo = new ImageView(this);
    photo.setImageResource(drawable);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photo.setContentDescription(name + " photo");
    photo.setBackground(rounded(0xff3b254f, 18));
    photo.setClipToOutline(true);
    photo.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
    return photo;
  }

  /**
   * The ring has 2 dp padding on every side, so its outer size is sizeDp + 4, which leaves a 2 dp
   * gradient border around the photo.
   */
  private LinearLayout teamTile(int drawable, String name, int sizeDp, int nameSp) {
    LinearLayout tile = new LinearLayout(this);
    tile.setOrientation(LinearLayout.VERTICAL);
    tile.setGravity(Gravity.CENTER_HORIZONTAL);
    tile.setPadding(dp(3), dp(3), dp(3), dp(2));

    FrameLayout ring = new FrameLayout(this);
    GradientDrawable ringBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[] { 0xffe1c5fc, 0xff6f439c, 0xffc4a4e9 });
    ringBackground.setCornerRadius(dp(21));
    ring.setBackground(ringBackground);
    ring.setPadding(dp(2), dp(2), dp(2), dp(2));
    ImageView photo = teamPhoto(drawable, name, sizeDp);
    ring.addView(photo, new FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
    tile.addView(ring, new LinearLayout.LayoutParams(dp(sizeDp + 4), dp(sizeDp + 4)));

    TextView label = splashText(name, nameSp, 0xffffffff, true);
    label.setPadding(0, dp(8), 0, 0);
    // Allow the name to wrap onto a second line.
    label.setMaxLines(2);
    tile.addView(label, new LinearLayout.LayoutParams(MATCH, WRAP));
    return tile;
  }

  /**
   * Builds one row of equal-weight tiles from parallel name and photo arrays, which must stay the
   * same length.
   */
  private LinearLayout teamRow(int sizeDp, int nameSp) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.TOP);
    String[] names = { "Rahim Karim", "Nabil", "Tanvir" };
    int[] photos = { R.drawable.team_saiyem, R.drawable.team_iftee, R.drawable.team_sakib };
    // The size is clamped to a third of the width minus 100 dp, but never below 48; for example,
    // 360 dp gives 86, so 65 is kept; 280 dp gives 60; 200 dp gives 33, which is raised to 48.
    int availableDp = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
    // Three weighted columns plus the panel padding must fit the screen width.
    sizeDp = Math.max(48, Math.min(sizeDp, (availableDp - 100) / 3));
    for (int i = 0; i < names.length; i++) {
      row.addView(teamTile(photos[i], names[i], sizeDp, nameSp),
        new LinearLayout.LayoutParams(0, WRAP, 1));
    }
    return row;
  }

  /**
   * Returns early if the activity is going away or a team dialog is already showing, so repeated
   * taps open only one dialog.
   */
  private void showTeam() {
    if (isFinishing() || isDestroyed() || (teamDialog != null && teamDialog.isShowing())) return;
    Dialog overlay = new Dialog(this);
    teamDialog = overlay;
    overlay.requestWindowFeature(Window.FEATURE_NO_TITLE);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    panel.setPadding(dp(22), dp(24), dp(22), dp(24));
    panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[] { 0xff180d2c, 0xff35204e, 0xff4e2b6b }));
    scroll.addView(panel, new FrameLayout.LayoutParams(MATCH, WRAP));
    overlay.setContentView(scroll);

    TextView kicker = splashText("BRIGHTLINE  /  OUR PEOPLE", 11, 0xffdec2f7, true);
    kicker.setLetterSpacing(0.1f);
    panel.addView(kicker, new LinearLayout.LayoutParams(MATCH, WRAP));
    TextView title = splashText("Meet our team", 32, 0xffffffff, true);
    title.setPadding(0, dp(12), 0, dp(6));
    panel.addView(title, new LinearLayout.LayoutParams(MATCH, WRAP));
    TextView subtitle = splashText("\u0986\u09aa\u09a8\u09be\u09b0 \u09b8\u09c7\u09ac\u09be\u09df, \u098f\u0995\u09b8\u09be\u09a5\u09c7\u0964",
      16, 0xffe6d2f5, false);
    subtitle.setPadding(0, 0, 0, dp(22));
    panel.addView(subtitle, new LinearLayout.LayoutParams(MATCH, WRAP));

    LinearLayout gallery = new LinearLayout(this);
    gallery.setOrientation(LinearLayout.VERTICAL);
    gallery.setPadding(dp(13), dp(18), dp(13), dp(18));
    GradientDrawable glass = rounded(0x20ffffff, 25);
    glass.setStroke(dp(1), 0x39ffffff);
    gallery.setBackground(glass);
    panel.addView(gallery, new LinearLayout.LayoutParams(MATCH, WRAP));

    // The lead tile uses a fixed 142 dp photo, and its row spans the full width.
    LinearLayout lead = teamTile(R.drawable.team_saiyem, "Rahim Karim", 142, 19);
    gallery.addView(lead, new LinearLayout.LayoutParams(MATCH, WRAP));

    LinearLayout second = new LinearLayout(this);
    second.setOrientation(LinearLayout.HORIZONTAL);
    second.setPadding(0, dp(22), 0, 0);
    int availableDp = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
    // Two tiles share the width; for example, 360 dp gives (360 − 110) / 2 = 125, capped at 112,
    // while 240 dp gives 65, which is raised to 74.
    int secondSizeDp = Math.max(74, Math.min(112, (availableDp - 110) / 2));
    second.addView(teamTile(R.drawable.team_iftee, "Nabil", secondSizeDp, 16),
      new LinearLayout.LayoutParams(0, WRAP, 1));
    second.addView(teamTile(R.drawable.team_sakib, "Tanvir", secondSizeDp, 16),
      new LinearLayout.LayoutParams(0, WRAP, 1));
    gallery.addView(second, new LinearLayout.LayoutParams(MATCH, WRAP));

    TextView footer = splashText("Real people. Personal service.", 13, 0xffd8bde9, false);
    footer.setPadding(0, dp(22), 0, dp(16));
    panel.addView(footer, new LinearLayout.LayoutParams(MATCH, WRAP));

    Button close = new Button(this);
    close.setText("অ্যাপে ফিরে যান");
    close.setContentDescription("Close team");
    close.setAllCaps(false);
    close.setTextColor(0xff502176);
    close.setBackground(rounded(0xfff5ebff, 16));
    close.setOnClickListener(v -> overlay.dismiss());
    panel.addView(close, new LinearLayout.LayoutParams(MATCH, dp(50)));
    // Clearing the field on dismiss lets showTeam open the dialog again later.
    overlay.setOnDismissListener(dialog -> teamDialog = null);
    overlay.show();
    // The window is adjusted after show() and stretched to full screen, with bar colors matching
    // the panel.
    Window window = overlay.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(0xff211232));
      window.setLayout(MATCH, MATCH);
      window.setStatusBarColor(0xff211232);
      window.setNavigationBarColor(0xff211232);
    }
  }

  /**
   * Tappable text button; focusable and clickable for keyboard and accessibility use, with its own
   * content description.
   */
  private TextView nativeAction(String text, String description, Runnable action) {
    TextView view = splashText(text, 12, 0xff5d367f, true);
    view.setContentDescription(description);
    view.setFocusable(true);
    view.setClickable(true);
    view.setPadding(dp(4), dp(9), dp(4), dp(9));
    view.setBackground(rounded(0xfff6effb, 12));
    view.setOnClickListener(v -> action.run());
    return view;
  }

  /**
   * Four equal-weight buttons built from parallel label, description and action arrays; the bar
   * starts hidden, and syncNativeBar decides when it appears.
   */
  private void createNativeBar() {
    nativeBar = new LinearLayout(this);
    nativeBar.setOrientation(LinearLayout.HORIZONTAL);
    nativeBar.setGravity(Gravity.CENTER);
    nativeBar.setPadding(dp(10), dp(7), dp(10), dp(7));
    nativeBar.setBackgroundColor(0xffffffff);
    nativeBar.setElevation(dp(5));
    nativeBar.setVisibility(View.GONE);

    String[] labels = { "হোম", "সার্ভিস", "আমাদের টিম", "স্টাফ পোর্টাল" };
    String[] names = { "Home", "Services", "Meet our team", "Staff portal" };
    Runnable[] actions = {
      () -> navigateNative("/"),
      () -> navigateNative("/services.html"),
      this::showTeam,
      () -> navigateNative("/pos")
    };
    for (int i = 0; i < labels.length; i++) {
      LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(0, dp(46), 1);
      item.setMargins(dp(3), 0, dp(3), 0);
      nativeBar.addView(nativeAction(labels[i], names[i], actions[i]), item);
    }
    // Its 60 dp height is the same amount syncNativeBar reserves below the WebView.
    frame.addView(nativeBar, new FrameLayout.LayoutParams(MATCH, dp(60), Gravity.BOTTOM));
  }

  private void navigateNative(String path) {
    // Buttons do nothing until the first page has been revealed.
    if (web == null || !contentShown) return;
    // For example, "/services.html" becomes HOME's origin followed by that path; "/" yields HOME
    // itself.
    String target = HOME.substring(0, HOME.length() - 1) + path;
    // An exact URL match skips the load, so tapping the current page does not reload it, while the
    // same path with a query string still loads.
    if (!target.equals(web.getUrl())) web.loadUrl(target);
  }

  private boolean nativeBarPage(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    // Only the root, /home.html and /services.html on a host passing isTrusted get the bar; the
    // query and fragment do not affect the path check.
    return isTrusted(uri) && ("/".equals(path) || "/home.html".equals(path) || "/services.html".equals(path));
  }

  private void syncNativeBar(String url) {
    if (nativeBar == null || web == null) return;
    // The bar shows only after the reveal, without a pending failure, and on one of the bar pages.
    boolean show = contentShown && !mainFrameFailed && nativeBarPage(url);
    nativeBar.setVisibility(show ? View.VISIBLE : View.GONE);
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
    // The reserved bottom margin keeps the bar from covering the page's last 60 dp; layout params
    // are reset only when the value changes, avoiding needless relayouts.
    int reserve = show ? dp(60) : 0;
    if (lp.bottomMargin != reserve) {
      lp.bottomMargin = reserve;
      web.setLayoutParams(lp);
    }
  }

  private int brandColor(org.json.JSONObject cfg, String key, int fallback) {
    String value = cfg.optString(key, "");
    // Only the exact "#RRGGBB" form is accepted; "#FFF" or an 8-digit ARGB value falls back, so
    // every server color is opaque.
    return value.matches("#[0-9A-Fa-f]{6}") ? Color.parseColor(value) : fallback;
  }

  private String brandText(org.json.JSONObject cfg, String key, String fallback, int max) {
    String value = cfg.optString(key, fallback).trim();
    // A value is rejected if it is empty after trimming, longer than max, or contains a control
    // character; for example, a 40-character brand with max 32 keeps the fallback.
    if (value.isEmpty() || value.length() > max || value.matches("(?s).*[\\p{Cc}].*")) return fallback;
    return value;
  }

  /** Apply a validated whitelist of server-controlled startup text/colors to native UI. */
  private void applyBranding(org.json.JSONObject cfg, Bitmap logo) {
    // Only schema 1 is applied; the loading check skips calls that come before the overlay exists.
    if (cfg.optInt("schema", 0) != 1 || loading == null) return;
    int bg1 = brandColor(cfg, "backgroundStart", 0xff160d29);
    int bg2 = brandColor(cfg, "backgroundEnd", 0xff421b53);
    int accent = brandColor(cfg, "accent", 0xffa76ce0);
    // A two-stop gradient from the server colors replaces the three-stop one built in onCreate.
    loading.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { bg1, bg2 }));
    splashBrand.setText(brandText(cfg, "brand", "BRIGHTLINE", 32));
    splashTagline.setText(brandText(cfg, "tagline", "PRINTING & DIGITAL SERVICES", 60));
    splashLocation.setText(brandText(cfg, "location", "NORTHGATE · WESTHILL", 60));
    progress.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
    retry.setBackground(rounded(accent, 15));
    // A null logo leaves the current image, so the cached config applied in onCreate never changes
    // the logo.
    if (logo != null) splashLogo.setImageBitmap(logo);
  }

  private byte[] fetchBrandingAsset(String path, int maxBytes) throws Exception {
    // The URL is always HOME's origin plus the given path, so only that host is contacted.
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
      new java.net.URL(HOME.substring(0, HOME.length() - 1) + path).openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    // Redirects are not followed, so any 3xx answer fails the HTTP_OK check below.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) throw new java.io.IOException("branding unavailable");
      try (java.io.InputStream in = connection.getInputStream();
           java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
          // Reads in 4 KB chunks and aborts as soon as the total would exceed maxBytes; with
          // 16384, four full reads reach the limit, and any further byte throws.
          if (out.size() + read > maxBytes) throw new java.io.IOException("branding too large");
          out.write(buffer, 0, read);
        }
        return out.toByteArray();
      }
    } finally {
      // Runs on both success and failure, so the connection is always released.
      connection.disconnect();
    }
  }

  private void refreshBranding() {
    // Called on the main thread from onCreate and onResume; brandingCheckedAt == 0 means no check
    // yet.
    if (brandingInFlight || isFinishing() || isDestroyed()) return;
    long now = SystemClock.elapsedRealtime();
    if (brandingCheckedAt != 0 && now - brandingCheckedAt < 30_000) return;
    brandingCheckedAt = now;
    brandingInFlight = true;
    // Network work runs off the main thread; brandingInFlight is cleared through a post, so only
    // the main thread ever writes it, even when the fetch fails or returns early.
    new Thread(() -> {
      try {
        String text = new String(fetchBrandingAsset("/mobile-config.json", 16384), StandardCharsets.UTF_8);
        org.json.JSONObject cfg = new org.json.JSONObject(text);
        // Checking the schema before fetching the logo avoids a second download for a config that
        // would be ignored anyway.
        if (cfg.optInt("schema", 0) != 1) return;
        Bitmap logo = null;
        String logoPath = cfg.optString("logo");
        // Only this exact logo path is ever fetched; any other value leaves the logo null.
        if ("/assets/brand-email-logo.png".equals(logoPath)) {
          try {
            byte[] bytes = fetchBrandingAsset(logoPath, 1024 * 1024);
            // A bounds-only decode reads the dimensions without allocating pixels; undecodable
            // data leaves outWidth at −1 and is rejected, as is anything over 4096 px per side.
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 4096 || bounds.outHeight > 4096) throw new java.io.IOException("invalid");
            bounds.inJustDecodeBounds = false;
            // Aims for about 400 px on the long side; for example, 2000x1000 gives 5, which
            // BitmapFactory rounds down to 4, for 500x250; a 300 px image gives 0, which is raised
            // to 1.
            bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 400);
            logo = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
          } catch (Exception ignored) {}
        }
        Bitmap preview = logo;
        // Saving and applying happen on the main thread and are skipped once the activity is going
        // away; a logo failure still applies the text and colors.
        ui.post(() -> {
          if (isDestroyed() || isFinishing()) return;
          getPreferences(MODE_PRIVATE).edit().putString("mobile_branding", cfg.toString()).apply();
          applyBranding(cfg, preview);
        });
      } catch (Exception ignored) {}
      finally { ui.post(() -> brandingInFlight = false); }
    }, "SA-branding").start();
  }

  private boolean isPlainPublicHome() {
    if (web == null || web.getUrl() == null) return false;
    Uri uri = Uri.parse(web.getUrl());
    String path = uri.getPath();
    // Only the bare root or /home.html, with no query or fragment, counts; this gates both
    // automatic retries and the reload on resume.
    return isTrusted(uri) && ("/".equals(path) || "/home.html".equals(path))
      && uri.getQuery() == null && uri.getFragment() == null;
  }

  private boolean isTrusted(Uri uri) {
    // Requires the https scheme, an exact host match ignoring case, the default port or 443, and
    // no user info; a www-prefixed host fails here and is rewritten in handleNavigation.
    return uri != null && "https".equalsIgnoreCase(uri.getScheme())
      && DOMAIN.equalsIgnoreCase(uri.getHost())
      && (uri.getPort() == -1 || uri.getPort() == 443)
      && uri.getUserInfo() == null;
  }

  private boolean isLegacyPos(Uri uri) {
    return isTrusted(uri) && "/index.html".equalsIgnoreCase(uri.getPath());
  }

  private Uri canonicalPosUri(Uri uri) {
    // Only the path changes to /pos; for example, /index.html?x=1#a becomes /pos?x=1#a, and any
    // other URL is returned unchanged.
    if (!isLegacyPos(uri)) return uri;
    return uri.buildUpon()
      .scheme("https")
      .authority(DOMAIN)
      .encodedPath("/pos")
      .build();
  }

  /**
   * Returns true when the WebView must not load the URL itself; false only for a URL that passes
   * isTrusted and is not the legacy /index.html path.
   */
  private boolean handleNavigation(Uri uri) {
    // A null URL is cancelled outright.
    if (uri == null) return true;
    if (isLegacyPos(uri)) {
      web.loadUrl(canonicalPosUri(uri).toString());
      return true;
    }
    if (isTrusted(uri)) return false;
    if ("https".equalsIgnoreCase(uri.getScheme()) && "www.storefront.example".equalsIgnoreCase(uri.getHost())) {
      // The www host is folded into DOMAIN, keeping path, query and fragment.
      web.loadUrl(uri.buildUpon().authority(DOMAIN).build().toString());
      return true;
    }
    if ("https".equalsIgnoreCase(uri.getScheme()) && "legacy-preview.example".equalsIgnoreCase(uri.getHost())) {
      // The preview host's encoded path, query and fragment are moved onto DOMAIN unchanged, with
      // / as the default path, and /index.html is mapped to /pos.
      String path = uri.getEncodedPath() == null ? "/" : uri.getEncodedPath();
      String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
      String fragment = uri.getEncodedFragment() == null ? "" : "#" + uri.getEncodedFragment();
      web.loadUrl(canonicalPosUri(Uri.parse("https://" + DOMAIN + path + query + fragment)).toString());
      return true;
    }
    try {
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      // Only these four schemes are handed to another app as a browsable view intent; other
      // schemes are dropped without a message, but the method still returns true.
      if (scheme.equals("https") || scheme.equals("mailto") || scheme.equals("tel")
          || scheme.equals("whatsapp")) {
        Intent external = new Intent(Intent.ACTION_VIEW, uri);
        external.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(external);
      }
    } catch (Exception ignored) {
      // Failing to start an activity, for example when no app handles the intent, ends here.
      Toast.makeText(this, "Unable to open external link", Toast.LENGTH_SHORT).show();
    }
    return true;
  }

  private void startHome() {
    if (web == null) return;
    // beginLoading runs before loadUrl so the timeout covers this load; onPageStarted calls it
    // again, moving the generation once more.
    beginLoading();
    web.loadUrl(HOME);
  }

  private void beginLoading() {
    // The captured generation lets the timeout ignore loads that have already been superseded.
    int generation = ++pageGeneration;
    mainFrameFailed = false;
    revealPending = false;
    // Do not rearm the opaque launch overlay on soft reconnects/recovery reloads.
    if (!contentShown) {
      loading.animate().cancel();
      loading.setAlpha(1f);
      loading.setVisibility(View.VISIBLE);
      status.setVisibility(View.GONE);
      retry.setVisibility(View.GONE);
      progress.setProgress(0);
      progress.setVisibility(View.VISIBLE);
      loadingCaption.setText("Connecting securely…");
    }
    // Removing the previous timeout keeps only one armed at a time.
    if (loadTimeout != null) ui.removeCallbacks(loadTimeout);
    // After 30 seconds, fails only if this is still the current load, it has not already failed,
    // and nothing has been revealed.
    loadTimeout = () -> {
      if (generation == pageGeneration && !mainFrameFailed && !contentShown)
        connectionFailed("Connection timeout. Check internet and retry.");
    };
    ui.postDelayed(loadTimeout, 30_000);
  }

  private void confirmContentReady(int generation, int attempts) {
    if (web == null || mainFrameFailed || contentShown || revealPending
        || generation != pageGeneration) return;
    String url = web.getUrl();
    // A legacy /index.html URL is never revealed, because it is being redirected to /pos.
    if (url == null || !isTrusted(Uri.parse(url)) || isLegacyPos(Uri.parse(url))) return;
    // Content counts as ready once the body exists, parsing is past "loading", and there are
    // either more than 40 characters of text or more than two inputs, buttons or main regions.
    String script = "(function(){try{var b=document.body;if(!b||document.readyState==='loading')return false;"
      + "var t=(b.innerText||'').trim().length;var n=b.querySelectorAll('input,button,main,[role=main],#app').length;"
      + "return t>40||n>2;}catch(e){return false;}})()";
    // The result arrives as a JSON string, so a ready page yields exactly "true"; the state is
    // rechecked because it may change while the script runs.
    web.evaluateJavascript(script, ready -> {
      if (web == null || mainFrameFailed || contentShown || revealPending
          || generation != pageGeneration) return;
      if ("true".equals(ready) && !revealPending && !contentShown) {
        revealPending = true;
        // The callback fires once the DOM state at this point would be drawn, so the overlay fades
        // only over a painted page; the generation serves only as the request id.
        web.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
          @Override public void onComplete(long requestId) {
            if (web == null || mainFrameFailed || generation != pageGeneration
                || isLegacyPos(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
            // The load succeeded, so its timeout must not fire later.
            if (loadTimeout != null) ui.removeCallbacks(loadTimeout);
            contentShown = true;
            reconnectAttempts = 0;
            web.setVisibility(View.VISIBLE);
            syncNativeBar(web.getUrl());
            reportMobileViewport(web.getUrl());
            // Flushes cookies to storage, so a login made during this load survives a process
            // kill.
            CookieManager.getInstance().flush();
            installPrintAndDownload();
            progress.setProgress(100);
            loadingCaption.setText("Ready");
            // A 180 ms fade; the end action hides the overlay only if contentShown is still set,
            // since renderer loss during the fade resets it and the overlay must then stay up.
            loading.animate().alpha(0f).setDuration(180).withEndAction(() -> {
              if (contentShown) {
                loading.setVisibility(View.GONE);
                loading.setAlpha(1f);
              }
            }).start();
          }
        });
      } else if (attempts < 45) {
        // Retries every 200 ms; attempts 0 through 44 retry, and the 46th false result fails,
        // which is about 9 seconds of polling after the first check.
        ui.postDelayed(() -> confirmContentReady(generation, attempts + 1), 200);
      } else {
        connectionFailed("The website opened without visible content. Please retry.");
      }
    });
  }

  private void reportMobileViewport(String url) {
    // Runs only in debuggable builds and only on bar pages; it logs the WebView's expected CSS
    // width next to the page's reported metrics.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || web == null
        || !nativeBarPage(url)) return;
    WebView target = web;
    // Posted to the view so its width is measured after layout; the instance check drops the work
    // if the WebView was replaced in the meantime.
    target.post(() -> {
      if (web != target || isDestroyed() || !nativeBarPage(target.getUrl())) return;
      // The view's pixel width divided by density; for example, 1080 px at density 3 gives 360.
      int expected = Math.round(target.getWidth() / getResources().getDisplayMetrics().density);
      target.evaluateJavascript("(function(){return [window.innerWidth,"
          + "document.documentElement.clientWidth,window.devicePixelRatio,"
          + "window.matchMedia('(max-width: 600px)').matches,"
          + "window.matchMedia('(max-width: 800px)').matches,"
          + "document.documentElement.scrollWidth].join(',');})()", value -> {
        if (web == target && nativeBarPage(target.getUrl())) {
          android.util.Log.i("SAViewport", "expected=" + expected + " actual=" + value);
        }
      });
    });
  }

  private void configure() {
    // Called for every new WebView, both the first one and any created after renderer loss, so all
    // settings and clients must be set here.
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // File URLs are blocked, and mixed content is never allowed below.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    // Supporting multiple windows sends link targets that open new windows through onCreateWindow,
    // where they are routed; scripts cannot open windows without a gesture.
    s.setSupportMultipleWindows(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // LOAD_NO_CACHE always fetches pages from the network.
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setDefaultTextEncodingName("UTF-8");
    // Keep the WebView at device scale so the site's responsive layout applies.
    s.setUseWideViewPort(false);
    s.setLoadWithOverviewMode(false);
    // Sets the platform default user agent explicitly; the download listener forwards the same
    // string.
    s.setUserAgentString(WebSettings.getDefaultUserAgent(this));
    // 0 keeps the WebView's default initial scale.
    web.setInitialScale(0);
    web.setHorizontalScrollBarEnabled(false);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Use the site's responsive layout; do not expose persistent browser zoom controls.
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    CookieManager.getInstance().setAcceptCookie(true);
    // First-party cookies only.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // This is a process-wide static switch and affects every WebView in the app.
    WebView.setWebContentsDebuggingEnabled(false);
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // The SAComputerNative object is injected only into frames whose origin is https on DOMAIN.
      WebViewCompat.addWebMessageListener(web, "SAComputerNative",
        Collections.singleton("https://" + DOMAIN),
        (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
          // The sender must be the main frame, its origin must pass isTrusted, and the WebView's
          // current URL must pass too.
          if (!isMainFrame || !isTrusted(sourceOrigin)) return;
          Uri current = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
          if (!isTrusted(current)) return;
          try {
            // Messages are JSON with a type of "print" or "save"; other types and parse errors are
            // ignored.
            org.json.JSONObject msg = new org.json.JSONObject(message.getData());
            NativeBridge bridge = new NativeBridge();
            if ("print".equals(msg.optString("type"))) bridge.printCurrentPage();
            else if ("save".equals(msg.optString("type")))
              bridge.saveBlob(msg.optString("data"), msg.optString("name"),
                msg.optString("mime"));
          } catch (Exception ignored) {}
        });
    }

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only main-frame navigations are routed; subframes load without interception.
        return request.isForMainFrame() && handleNavigation(request.getUrl());
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        Uri uri = url == null ? null : Uri.parse(url);
        // A legacy /index.html start is stopped and reloaded at /pos; clearing contentShown first
        // makes beginLoading bring the overlay back.
        if (isLegacyPos(uri)) {
          contentShown = false;
          view.setVisibility(View.VISIBLE);
          beginLoading();
          view.stopLoading();
          view.loadUrl(canonicalPosUri(uri).toString());
        } else {
          // Keep the native launch surface opaque until the current document has painted.
          beginLoading();
          // Hides the bar as soon as a non-bar page starts loading.
          syncNativeBar(url);
        }
      }

      @Override public void onPageCommitVisible(WebView view, String url) {
        if (contentShown || mainFrameFailed || url == null || !isTrusted(Uri.parse(url))) return;
        // The first moment the page can be visible; polling starts for the current generation.
        confirmContentReady(pageGeneration, 0);
      }

      @Override public void onPageFinished(WebView view, String url) {
        if (mainFrameFailed || url == null || !isTrusted(Uri.parse(url))) return;
        // After the reveal, later page loads only update the bar, the viewport log and the
        // injected hooks; before it, another polling chain starts, and revealPending keeps the two
        // chains from revealing twice.
        if (contentShown) {
          syncNativeBar(url);
          reportMobileViewport(url);
          installPrintAndDownload();
        } else confirmContentReady(pageGeneration, 0);
      }

      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame errors count; failed subresources are ignored.
        if (request.isForMainFrame()) {
          connectionFailed("Can't load BRIGHTLINE. Please check the connection.");
          // Retry only the plain public home page, at most twice, and not after a TLS handshake failure.
          if (!contentShown && foreground && isPlainPublicHome() && reconnectAttempts < 2
              && error.getErrorCode() != WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            // Backoff grows with each attempt: 2500 ms after the first failure and 5000 ms after
            // the second.
            reconnectAttempts++;
            // The captured generation cancels the retry if any other load has started in the
            // meantime.
            int generation = pageGeneration;
            ui.postDelayed(() -> {
              if (foreground && !isDestroyed() && mainFrameFailed
                  && !contentShown && pageGeneration == generation) startHome();
            }, reconnectAttempts * 2500L);
          }
        }
      }

      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Codes 400 and above on the main document fail the load; redirects never reach this
        // check.
        if (request.isForMainFrame() && response.getStatusCode() >= 400)
          connectionFailed("Website returned HTTP " + response.getStatusCode() + ". Check internet and retry.");
      }

      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Certificate errors are always cancelled; a message is shown only when the failing URL
        // passes isTrusted.
        handler.cancel();
        if (error != null && isTrusted(Uri.parse(error.getUrl())))
          connectionFailed("Secure connection failed. Check the device date and internet connection.");
      }

      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Replace the dead WebView with a fresh one.
        frame.removeView(view);
        // The dead view is destroyed, and a replacement is inserted at index 0, under the overlay
        // and the bar.
        view.destroy();
        web = new WebView(MainActivity.this);
        web.setBackgroundColor(0xffffffff);
        web.setVisibility(View.VISIBLE);
        frame.addView(web, 0, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Clearing contentShown makes connectionFailed show the opaque overlay instead of a toast.
        contentShown = false;
        nativeBar.setVisibility(View.GONE);
        // The new view loads nothing until Retry calls startHome.
        configure();
        connectionFailed("Android WebView restarted. Tap Retry to reconnect.");
        // Returning true tells WebView the app handled the renderer's exit, so the app process is
        // not killed with it.
        return true;
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int p) {
        // Progress is ignored after the reveal or a failure.
        if (contentShown || mainFrameFailed) return;
        progress.setProgress(p);
        // 0–44 shows the first caption, 45–84 the second, and 85 and up the third; for example, 60
        // shows "Loading your website…".
        loadingCaption.setText(p < 45 ? "Connecting securely…"
          : p < 85 ? "Loading your website…" : "Preparing your screen…");
      }

      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
          WebChromeClient.FileChooserParams params) {
        // An earlier chooser callback is answered with null first, so it does not stay unanswered.
        if (pendingFiles != null) pendingFiles.onReceiveValue(null);
        pendingFiles = cb;
        try {
          // Returning true below means this activity owns the callback until onActivityResult
          // answers it.
          startActivityForResult(params.createIntent(), FILE_PICKER);
        } catch (ActivityNotFoundException ex) {
          pendingFiles = null;
          cb.onReceiveValue(null);
          Toast.makeText(MainActivity.this, "File picker unavailable", Toast.LENGTH_SHORT).show();
        }
        return true;
      }

      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
        // Windows opened without a user gesture are refused.
        if (!userGesture) return false;
        // This hidden view is never added to the layout; it exists only to capture the first real
        // URL the new window loads.
        final WebView popup = new WebView(MainActivity.this);
        popups.add(popup);
        popup.setWebViewClient(new WebViewClient() {
          // Only the first URL is routed; later events on the popup are ignored.
          boolean handled;
          void route(Uri uri) {
            if (uri == null || handled) return;
            handled = true;
            // URLs that pass isTrusted load in the main WebView (legacy paths become /pos); all
            // others go through handleNavigation.
            if (isTrusted(uri)) web.loadUrl(canonicalPosUri(uri).toString());
            else handleNavigation(uri);
            // Destruction is posted, so the popup is not destroyed inside its own client callback.
            ui.post(() -> { popup.stopLoading(); popup.destroy(); popups.remove(popup); });
          }
          @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
            route(request.getUrl());
            return true;
          }
          @Override public void onPageStarted(WebView v, String url, Bitmap favicon) {
            // about:blank is skipped, because new windows often start blank before they navigate.
            if (url != null && !url.equals("about:blank")) route(Uri.parse(url));
          }
        });
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView(popup);
        // Sends the message back, so WebView attaches the popup to the new window request.
        msg.sendToTarget();
        return true;
      }

      @Override public void onPermissionRequest(PermissionRequest request) {
        // Every page permission request is denied.
        request.deny();
      }
    });

    web.setDownloadListener((url, userAgent, disposition, mime, length) -> {
      try {
        Uri fileUri = Uri.parse(url);
        // Only URLs that pass isTrusted are downloaded; others, including blob: URLs, go to
        // handleNavigation, where a blob scheme is simply dropped.
        if (!isTrusted(fileUri)) {
          handleNavigation(fileUri);
          return;
        }
        // DownloadManager saves the file to the public Downloads folder under a name guessed from
        // the URL, disposition and MIME type.
        String name = URLUtil.guessFileName(url, disposition, mime);
        DownloadManager.Request download = new DownloadManager.Request(fileUri);
        download.setTitle(name);
        download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        download.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // The page's cookies and user agent are forwarded, so session-bound files download under
        // the same login.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) download.addRequestHeader("Cookie", cookie);
        if (userAgent != null) download.addRequestHeader("User-Agent", userAgent);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(download);
      } catch (Exception ex) {
        Toast.makeText(MainActivity.this, "Download unavailable", Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void connectionFailed(String message) {
    // Cancels the pending timeout, so the same load cannot report failure twice.
    mainFrameFailed = true;
    if (loadTimeout != null) ui.removeCallbacks(loadTimeout);
    // Once content is on screen, the page stays and only a toast is shown.
    if (contentShown) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    // Before the reveal, the overlay returns fully opaque with the message and Retry, and any fade
    // in progress is cancelled.
    status.setText(message);
    status.setVisibility(View.VISIBLE);
    loading.setVisibility(View.VISIBLE);
    retry.setVisibility(View.VISIBLE);
    progress.setVisibility(View.GONE);
    loadingCaption.setText("Unable to connect");
    loading.animate().cancel();
    loading.setAlpha(1f);
  }

  private void installPrintAndDownload() {
    // Requires the message listener, because the injected script reports through SAComputerNative.
    if (web == null || !isTrusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))
        || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    // Runs once per document thanks to a window flag; it replaces window.print, and in the capture
    // phase turns clicks on download links to blob: URLs into a "save" message carrying a data
    // URL, the download name and the MIME type.
    String script = "(function(){if(window.__saNativeSetup)return;window.__saNativeSetup=true;"
      + "window.print=function(){SAComputerNative.postMessage(JSON.stringify({type:'print'}))};"
      + "document.addEventListener('click',function(e){var a=e.target&&e.target.closest?"
      + "e.target.closest('a[download]'):null;if(!a||!a.href||a.href.indexOf('blob:')!==0)return;"
      + "e.preventDefault();fetch(a.href).then(function(r){return r.blob()}).then(function(b){"
      + "var fr=new FileReader();fr.onloadend=function(){SAComputerNative.postMessage(JSON.stringify("
      + "{type:'save',data:String(fr.result),name:a.getAttribute('download')||'BRIGHTLINE-file',"
      + "mime:b.type||'application/octet-stream'}))};fr.readAsDataURL(b)"
      + "}).catch(function(){alert('Download failed')});},true);})();";
    web.evaluateJavascript(script, null);
  }

  private static String safeName(String value) {
    if (value == null || value.trim().isEmpty()) return "BRIGHTLINE-file";
    // Every character other than letters, digits, dot, underscore, parentheses, space and hyphen
    // becomes "_", then the result is cut to 128 characters; for example, "a/b:c.pdf" becomes
    // "a_b_c.pdf".
    String clean = value.replaceAll("[^a-zA-Z0-9._() -]", "_");
    return clean.length() > 128 ? clean.substring(0, 128) : clean;
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == SAVE_FILE) {
      // pendingBlob is taken and cleared before any check, so a cancel or failure never leaves
      // stale bytes blocking the next save.
      byte[] bytes = pendingBlob;
      pendingBlob = null;
      if (result != Activity.RESULT_OK || data == null || data.getData() == null || bytes == null) return;
      try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
        if (output == null) throw new IllegalStateException();
        output.write(bytes);
        Toast.makeText(this, "File saved", Toast.LENGTH_SHORT).show();
      } catch (Exception ex) {
        Toast.makeText(this, "File save failed", Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (request != FILE_PICKER || pendingFiles == null) return;
    // parseResult turns the picker result into a Uri array, or null when the picker was cancelled.
    pendingFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
    pendingFiles = null;
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so later getIntent calls see it; the URL loads only if it passes
    // isTrusted and the WebView exists.
    setIntent(intent);
    if (web != null && intent != null && isTrusted(intent.getData()))
      web.loadUrl(canonicalPosUri(intent.getData()).toString());
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    // Saves the back/forward list that onCreate passes to restoreState.
    if (web != null) web.saveState(state);
    super.onSaveInstanceState(state);
  }

  @Override public void onBackPressed() {
    // Back first walks the WebView history, and only closes the activity when there is none.
    if (web != null && web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override protected void onPause() {
    super.onPause();
    foreground = false;
    // Records when the pause began for the reload check in onResume; cookies are flushed so a kill
    // in the background keeps the session.
    pausedAt = SystemClock.elapsedRealtime();
    CookieManager.getInstance().flush();
    if (web != null) web.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    foreground = true;
    refreshBranding();
    if (web != null) {
      web.onResume();
      // A plain home page that was revealed and left for 30 seconds or more is reloaded; for
      // example, 45 seconds away on the root reloads, while a return to /pos does not.
      if (pausedAt != 0 && SystemClock.elapsedRealtime() - pausedAt >= 30_000 && isPlainPublicHome()
          && contentShown) web.reload();
    }
    pausedAt = 0;
  }

  @Override protected void onDestroy() {
    // Pending posts are dropped first, so no queued callback touches views that are about to be
    // destroyed.
    ui.removeCallbacksAndMessages(null);
    if (teamDialog != null) {
      teamDialog.dismiss();
      teamDialog = null;
    }
    if (pendingFiles != null) {
      pendingFiles.onReceiveValue(null);
      pendingFiles = null;
    }
    // Popups still waiting to route are destroyed here.
    for (WebView popup : popups) popup.destroy();
    popups.clear();
    // The WebView is detached from its parent before destroy, and the field is then nulled so late
    // callbacks stop at their null checks.
    if (web != null) {
      ((ViewGroup) web.getParent()).removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  private final class NativeBridge {
    public void printCurrentPage() {
      // Both methods are called from the message listener and post to the main thread, rechecking
      // there that the current URL still passes isTrusted.
      ui.post(() -> {
        if (web == null || !isTrusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
        PrintManager printer = (PrintManager) getSystemService(PRINT_SERVICE);
        // Prints through the system print service using the WebView's print adapter.
        printer.print("BRIGHTLINE", web.createPrintDocumentAdapter("BRIGHTLINE"), null);
      });
    }

    public void saveBlob(String dataUrl, String name, String mime) {
      ui.post(() -> {
        try {
          if (web == null || !isTrusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
          // The limit is 40,000,000 characters of data URL, which is about 30 MB once decoded.
          if (dataUrl == null || dataUrl.length() > 40_000_000) throw new IllegalArgumentException("File too large");
          // Everything after the first comma is decoded as Base64; bad Base64 throws and ends in
          // the failure toast.
          int comma = dataUrl.indexOf(',');
          if (comma < 0) throw new IllegalArgumentException("Invalid file");
          byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Android 9 has no scoped Downloads provider. Use SAF instead of broad storage permission.
            if (pendingBlob != null) throw new IllegalStateException("Save already open");
            // The bytes wait in pendingBlob until onActivityResult writes them to the chosen
            // document.
            pendingBlob = bytes;
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime)
              .putExtra(Intent.EXTRA_TITLE, safeName(name));
            // If no activity can handle the picker request, the bytes are dropped and the error
            // goes to the failure toast.
            try { startActivityForResult(create, SAVE_FILE); }
            catch (Exception error) { pendingBlob = null; throw error; }
            return;
          }
          // From Q onward, the file is inserted straight into a fixed subfolder of Downloads
          // through MediaStore, with a cleaned display name.
          ContentValues values = new ContentValues();
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName(name));
          values.put(MediaStore.MediaColumns.MIME_TYPE,
            mime == null ? "application/octet-stream" : mime);
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BRIGHTLINE");
          // IS_PENDING 1 hides the new Downloads entry from other apps while its bytes are
          // written. It is set back to 0 only after the write succeeds; a failed write deletes it.
          values.put(MediaStore.MediaColumns.IS_PENDING, 1);
          // A null result from insert means no entry was created.
          Uri target = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
          if (target == null) throw new IllegalStateException("Storage unavailable");
          try (OutputStream output = getContentResolver().openOutputStream(target)) {
            if (output == null) throw new IllegalStateException("No output");
            output.write(bytes);
          } catch (Exception error) { getContentResolver().delete(target, null, null); throw error; }
          // Clearing values makes the update change only IS_PENDING, which makes the file visible.
          values.clear();
          values.put(MediaStore.MediaColumns.IS_PENDING, 0);
          getContentResolver().update(target, values, null, null);
          Toast.makeText(MainActivity.this, "Saved to Downloads / BRIGHTLINE", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
          Toast.makeText(MainActivity.this, "File save failed", Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}
