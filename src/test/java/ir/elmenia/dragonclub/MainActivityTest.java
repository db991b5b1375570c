/*
 * Robolectric checks of MainActivity and its JavaScript Bridge: which page loads, from the assets
 * or from an installed UI bundle held as pending until the page confirms it; version ordering;
 * handing deep links, routes and notification taps to page JavaScript; site overlay WebViews with
 * their navigation, file chooser, camera permission and downloads; notifications; device id;
 * clipboard; and external links. Most tests build an activity with start, create a Bridge on it,
 * call a bridge method, idle the main looper so posted work runs, then read state through
 * Robolectric shadows. js reads the last script the main WebView ran, which is how routes are
 * observed; DCWidgetTest reuses start, idle and js.
 */
package ir.elmenia.dragonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page built into the app's assets, loaded when no confirmed bundle is active.
     */
    static final String ASSET = "file:///android_asset/ui/index.html";

    static ActivityController<MainActivity> start(Intent i) {
        // setup runs create, start and resume; a null intent is a plain launch.
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Returns null until the main WebView has run any script.
     */
    static String js(MainActivity a) { return shadowOf(a.ui).getLastEvaluatedJavascript(); }

    static String bundle(String html) {
        // A bundle is {"files":{name: base64 content}}; here it holds a single index.html.
        return "{\"files\":{\"index.html\":\"" + Base64.getEncoder().encodeToString(html.getBytes()) + "\"}}";
    }

    @Test
    public void launchLoadsTheAssetPage() throws Exception {
        MainActivity a = start(null).get();
        assertEquals(ASSET, shadowOf(a.ui).getLastLoadedUrl());
        // The built-in page calls uiOk() itself, so it is never rolled back.
        assertTrue(new String(a.getAssets().open("ui/index.html").readAllBytes()).contains("uiOk()"));
    }

    @Test
    public void installedBundleLoadsPendingUntilUiOkElseIsFlaggedBad() {
        MainActivity a = start(null).get();
        MainActivity.Bridge b = a.new Bridge();
        // A three-part version is accepted and reported back by uiVersion.
        assertTrue(b.installUi("1.4.6", bundle("<p>new</p>")));
        assertEquals("1.4.6", b.uiVersion());
        // Reload loads files/ui/1.4.6/index.html and records 1.4.6 as pending until the page calls
        // uiOk.
        b.reload();
        idle();
        assertEquals(Uri.fromFile(new File(a.getFilesDir(), "ui/1.4.6/index.html")).toString(),
                shadowOf(a.ui).getLastLoadedUrl());
        assertEquals("1.4.6", a.prefs.getString("ui_pending", null));
        b.uiOk();
        assertFalse(a.prefs.contains("ui_pending"));

        b.reload();                     // loads pending again and never confirms
        idle();
        // The next launch finds 1.4.6 still pending and unconfirmed, so it falls back to the asset
        // page, uiBad reports 1.4.6 as bad, and uiVersion then reads 1.4.5.
        MainActivity next = start(null).get();
        assertEquals(ASSET, shadowOf(next.ui).getLastLoadedUrl());
        assertTrue(next.new Bridge().uiBad("1.4.6"));
        assertEquals("1.4.5", next.new Bridge().uiVersion());
    }

    @Test
    public void installUiRefusesBadVersionsAndPathsAndKeepsNewAndPrevious() {
        MainActivity a = start(null).get();
        MainActivity.Bridge b = a.new Bridge();
        // Refused in turn: a two-part version, a version containing a path, and a file name that
        // climbs out of the bundle folder; none of them makes a version active.
        assertFalse(b.installUi("1.4", bundle("x")));
        assertFalse(b.installUi("../1.4.6", bundle("x")));
        assertFalse(b.installUi("1.4.6", "{\"files\":{\"../../evil.html\":\"eA==\"}}"));
        assertFalse(a.prefs.contains("ui_active"));
        // After three installs only the two newest folders remain, so 1.4.6 is deleted.
        for (String v : new String[]{"1.4.6", "1.4.7", "1.4.8"}) assertTrue(b.installUi(v, bundle(v)));
        String[] left = new File(a.getFilesDir(), "ui").list();
        Arrays.sort(left);
        assertEquals("[1.4.7, 1.4.8]", Arrays.toString(left));
    }

    @Test
    public void newerComparesNumericParts() {
        // Parts compare as numbers, so 10 beats 9; "1.4" is not newer than "1.4.0", and the two
        // cases with "x" pin how a non-numeric part compares.
        assertTrue(MainActivity.newer("1.4.10", "1.4.9"));
        assertFalse(MainActivity.newer("1.4.9", "1.4.10"));
        assertFalse(MainActivity.newer("1.4", "1.4.0"));
        assertFalse(MainActivity.newer("1.x.2", "1.0.2"));
        assertTrue(MainActivity.newer("1.0.2", "1.x.1"));
    }

    @Test
    public void routesReachThePageOnce() {
        // The deep link waits until the page reports it has finished loading; it is then sent as a
        // JSON string with its slashes written as \/.
        ActivityController<MainActivity> c = start(new Intent(Intent.ACTION_VIEW, Uri.parse("dragonclub://notes")));
        MainActivity a = c.get();
        assertNull(js(a));
        shadowOf(a.ui).getWebViewClient().onPageFinished(a.ui, ASSET);
        assertEquals("window.__dlLink && window.__dlLink(\"dragonclub:\\/\\/notes\")", js(a));

        Intent go = new Intent().putExtra("dc_go", "radar");
        // With the page already loaded the route is sent at once and its extra is removed, so it
        // can't be sent twice.
        c.newIntent(go);
        assertEquals("window.__dlGo && window.__dlGo(\"radar\")", js(a));
        assertFalse(go.hasExtra("dc_go"));
        // The deep link was consumed by the first page-finished call, so a second finish sends
        // nothing.
        shadowOf(a.ui).getWebViewClient().onPageFinished(a.ui, ASSET);       // the link is not sent again
        assertEquals("window.__dlGo && window.__dlGo(\"radar\")", js(a));

        Intent notify = new Intent().putExtra("dc_notify", "{\"sec\":\"tech\",\"id\":7}");
        c.newIntent(notify);
        assertEquals("window.__dlNotify && window.__dlNotify(\"{\\\"sec\\\":\\\"tech\\\",\\\"id\\\":7}\")", js(a));
        assertFalse(notify.hasExtra("dc_notify"));
        // A plain https view intent sends nothing, so the last script is still the notify call.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/")));
        assertTrue(js(a).contains("__dlNotify"));

        // A route that arrives at launch is held and sent once 2500 ms of looper time has passed,
        // without a page-finished call.
        MainActivity early = start(new Intent().putExtra("dc_go", "notes")).get();
        assertNull(js(early));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("window.__dlGo && window.__dlGo(\"notes\")", js(early));
    }

    static WebResourceRequest nav(String url) {
        // A main-frame GET with a user gesture, as a tapped link would produce, for
        // shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void siteOverlayShowsReusesNavigatesHidesAndGoesBack() {
        MainActivity a = start(null).get();
        MainActivity.Bridge b = a.new Bridge();
        // After both calls only "shop" has an overlay; its 120 becomes the overlay box's top
        // margin.
        b.showSite("x", "http://site.example/", 0);
        b.showSite("shop", "https://app.shop.example/", 120);
        idle();
        assertEquals(1, a.sites.size());
        WebView w = a.sites.get("shop");
        assertEquals(View.VISIBLE, a.siteBox.getVisibility());
        assertEquals(120, ((FrameLayout.LayoutParams) a.siteBox.getLayoutParams()).topMargin);
        b.showSite("news", "https://news.example/", 0);
        // Showing an open site again reuses its WebView and hides the others.
        b.showSite("shop", "https://app.shop.example/", 0);
        idle();
        assertSame(w, a.sites.get("shop"));
        assertEquals(View.GONE, a.sites.get("news").getVisibility());

        // A subdomain of the same site stays in the overlay (false); a different site is handed to
        // an outside activity (true).
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, nav("https://m.shop.example/cart")));
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, nav("https://other.example/")));
        assertEquals("https://other.example/", shadowOf(a).getNextStartedActivity().getDataString());

        shadowOf(w).setCanGoBack(true);
        // Back goes back within the visible overlay's history.
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        b.hideSites();
        idle();
        assertEquals(View.GONE, a.siteBox.getVisibility());
        // With the overlays hidden, back no longer moves the overlay but is passed to the page as
        // __dlBack.
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(js(a).contains("__dlBack"));
    }

    @Test
    public void sameSiteRule() {
        // Hosts match when they end in the same registered name at a dot boundary, so badshop is
        // not shop; about:blank has no host.
        assertTrue(MainActivity.sameSite("https://www.shop.example/a", "https://app.shop.example/"));
        assertTrue(MainActivity.sameSite("https://m.shop.example/", "https://shop.example/"));
        assertFalse(MainActivity.sameSite("https://badshop.example/", "https://shop.example/"));
        assertFalse(MainActivity.sameSite("about:blank", "https://shop.example/"));
    }

    /**
     * A camera permission request from a site; answer records which reply, if any, it got.
     */
    static class Asked extends PermissionRequest {
        final String origin; String answer;
        Asked(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] r) { answer = "grant"; }
        public void deny() { answer = "deny"; }
    }

    /**
     * Opens the shop overlay and returns its WebView.
     */
    static WebView shop(MainActivity a) {
        a.new Bridge().showSite("shop", "https://shop.example/", 0);
        idle();
        return a.sites.get("shop");
    }

    @Test
    public void siteFileChooserPermissionsAndDownloads() {
        MainActivity a = start(null).get();
        WebView w = shop(a);
        MainActivity.Chrome chrome = (MainActivity.Chrome) shadowOf(w).getWebChromeClient();
        FileChooserParams params = new FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        Uri[][] got = new Uri[1][];
        Intent two = new Intent();
        two.setClipData(ClipData.newRawUri("", Uri.parse("content://f/1")));
        two.getClipData().addItem(new ClipData.Item(Uri.parse("content://f/2")));
        // Results in order: clip data with two URIs gives 2, a single data URI gives 1, and a
        // cancel gives null, counted as -1.
        Intent[] results = {two, new Intent().setData(Uri.parse("content://f/3")), null};
        int[] sizes = {2, 1, -1};
        for (int k = 0; k < 3; k++) {
            assertTrue(chrome.onShowFileChooser(w, r -> got[0] = r, params));
            Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
            assertTrue(((Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            a.onActivityResult(MainActivity.REQ_FILE, k < 2 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, results[k]);
            assertEquals(sizes[k], got[0] == null ? -1 : got[0].length);
        }

        Asked other = new Asked("https://other.example");
        // A request from an origin with no open overlay is denied at once.
        chrome.onPermissionRequest(other);
        assertEquals("deny", other.answer);
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            MainActivity asking = start(null).get();
            Asked cam = new Asked("https://shop.example");
            ((MainActivity.Chrome) shadowOf(shop(asking)).getWebChromeClient()).onPermissionRequest(cam);
            assertNull(cam.answer);
            assertEquals(Manifest.permission.CAMERA, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
            asking.onRequestPermissionsResult(MainActivity.REQ_PERM, new String[]{Manifest.permission.CAMERA}, new int[]{result});
            assertEquals(result == PackageManager.PERMISSION_GRANTED ? "grant" : "deny", cam.answer);
        }
        Asked first = new Asked("https://shop.example"), second = new Asked("https://shop.example");
        chrome.onPermissionRequest(first);
        // A second request while one is held denies the first; an empty permission result then
        // denies the second.
        chrome.onPermissionRequest(second);
        assertEquals("deny", first.answer);
        a.onRequestPermissionsResult(MainActivity.REQ_PERM, new String[0], new int[0]);
        assertEquals("deny", second.answer);

        // A download from the overlay is queued with DownloadManager.
        shadowOf(w).getDownloadListener().onDownloadStart("https://shop.example/f.pdf", "UA",
                "attachment; filename=f.pdf", "application/pdf", 10);
        assertEquals(1, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void notificationNeedsPermissionAndCarriesItsRoute() {
        MainActivity a = start(null).get();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without POST_NOTIFICATIONS the bridge asks for it and posts nothing.
        a.new Bridge().notify("Signal", "Body", "{\"sec\":\"tech\",\"id\":1}");
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(nm).size());

        shadowOf(a).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.new Bridge().notify("Signal", "Body", "{\"sec\":\"tech\",\"id\":1}");
        idle();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Tapping the notification carries its JSON string as dc_notify, which MainActivity then
        // sends to the page as __dlNotify.
        assertEquals("{\"sec\":\"tech\",\"id\":1}", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("dc_notify"));
    }

    @Test
    public void deviceBridgeIdClipboardAndExternalLinks() {
        MainActivity a = start(null).get();
        MainActivity.Bridge b = a.new Bridge();
        String id = b.deviceId();
        // The id is 32 characters and is the same through a second Bridge on the same activity.
        assertEquals(32, id.length());
        assertEquals(id, a.new Bridge().deviceId());
        b.copy("note text");
        idle();
        assertEquals("note text", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        // Makes starting an activity fail when nothing can handle the intent, so openExternal
        // falls back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        b.openExternal("nothing://here");
        idle();
        assertEquals("برنامه‌ای برای باز کردن این لینک پیدا نشد", ShadowToast.getTextOfLatestToast());
    }
}
