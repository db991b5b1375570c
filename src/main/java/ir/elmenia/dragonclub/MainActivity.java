/*
 * Hosts a local HTML interface in one full-screen WebView and layers per-site WebViews above it in
 * a second frame, which the page shows and hides through the DLAndroid JavaScript bridge. Bridge
 * methods run off the main thread and post view work through the main Handler. Preference keys in
 * the "dc" file are shared between startup, the bridge and the widget refresh. Interface bundles
 * written by installUi are chosen at startup by uiUrl and marked pending when loaded; the mark is
 * cleared only when the page calls uiOk, so a bundle that never confirms is flagged bad on the
 * next launch. Incoming links are held until the interface page finishes loading, while
 * notification and navigation extras run after a fixed delay.
 */
package ir.elmenia.dragonclub;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * رابط کاربری وب داخل WebView اجرا می‌شود؛ بستهٔ رابط می‌تواند از پوشهٔ assets
 * یا از نسخهٔ نصب‌شده در فایل‌های برنامه بارگذاری شود.
 *
 * لینک‌های خارج از رابط و خارج از دامنهٔ هر سایت با برنامهٔ سیستمی باز می‌شوند.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that tell apart the file chooser result in onActivityResult and the camera or
     * microphone grant in onRequestPermissionsResult.
     */
    static final int REQ_FILE = 11;
    static final int REQ_PERM = 12;

    WebView ui;
    /**
     * Holds the WebView's outstanding file-chooser callback; it is cleared after onActivityResult
     * answers it or when the chooser cannot start.
     */
    ValueCallback<Uri[]> fileCallback;
    SharedPreferences prefs;
    /**
     * Set by Chrome.onPermissionRequest, then granted or denied and cleared in
     * onRequestPermissionsResult.
     */
    PermissionRequest pendingPermission;
    String pendingLink = null;      // لینک deep برای وقتی که UI هنوز بالا نیومده
    /**
     * Set in onPageFinished; decides whether handleIntent runs its script at once or defers it.
     */
    boolean uiLoaded = false;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starts at 100 and goes up by one per notification, serving as both notification id and
     * PendingIntent request code.
     */
    int notifyId = 100;

    /** WebView هر سایت به ازای کلید آن، که روی UI نمایش داده می‌شوند. */
    final Map<String, WebView> sites = new HashMap<>();
    /**
     * Home URL each cached site WebView was built for; site compares against it to decide whether
     * to reuse the view.
     */
    final Map<String, String> siteUrls = new HashMap<>();
    /**
     * Key of the visible site, or null while the overlay is hidden; onBackPressed uses it to route
     * back navigation.
     */
    String currentSite = null;
    FrameLayout root, siteBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Color.parseColor("#0a0613"));
        // All persisted state lives in this one private preferences file: interface version keys,
        // device id, notes and widget data.
        prefs = getSharedPreferences("dc", MODE_PRIVATE);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#06030c"));

        ui = new WebView(this);
        ui.setBackgroundColor(Color.parseColor("#06030c"));
        WebSettings s = ui.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The interface page comes from a file: URL, so file access is enabled here, unlike the
        // site WebViews built in site.
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Exposes Bridge to the interface page as window.DLAndroid; site WebViews get no bridge.
        ui.addJavascriptInterface(new Bridge(), "DLAndroid");

        ui.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String u = req.getUrl().toString();
                if (u.startsWith("file:")) return false; // خود رابط
                openExternal(u);                         // لینک خارجی → برنامهٔ سیستم
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                // The page is marked loaded before the held link is delivered, so later intents go
                // straight to evaluateJavascript; clearing the link keeps a later page finish from
                // resending it.
                uiLoaded = true;
                if (pendingLink != null) {
                    deliverLink(pendingLink);
                    pendingLink = null;
                }
            }
        });
        // A plain WebChromeClient, so the interface gets none of the file chooser or permission
        // handling that Chrome gives site views.
        ui.setWebChromeClient(new WebChromeClient());
        root.addView(ui, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        siteBox = new FrameLayout(this);                 // لایهٔ رابط‌های سایت روی UI
        siteBox.setVisibility(View.GONE);
        // Added after ui so it draws above it; both fill the root, and showSite later pushes it
        // down with a top margin.
        root.addView(siteBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        // Loading starts before handleIntent runs, so a launch link found there is held in
        // pendingLink until onPageFinished.
        ui.loadUrl(uiUrl());

        handleIntent(getIntent());
    }

    /**
     * مسیر نمایش رابط:
     *  • اگر نسخهٔ نصب‌شده هنوز در حالت pending باشد (اجرای قبلی آن را تأیید نکرد)،
     *    آن نسخه خراب علامت می‌خورد و کنار گذاشته می‌شود.
     *  • اگر نسخهٔ نصب‌شده از نسخهٔ برنامه جدیدتر باشد و فایلش موجود باشد،
     *    pending علامت می‌خورد و بارگذاری می‌شود.
     *  • در غیر این صورت رابط داخل assets.
     */
    String uiUrl() {
        String active = prefs.getString("ui_active", null);
        String pending = prefs.getString("ui_pending", null);
        // Active equal to pending means the last load of this bundle never reached uiOk. It is
        // then flagged under ui_bad_<version> and both keys are dropped; for example, active 1.4.6
        // with pending 1.4.6 writes ui_bad_1.4.6 and falls back to the asset interface.
        if (active != null && active.equals(pending)) {
            prefs.edit().putString("ui_bad_" + active, "1").remove("ui_active").remove("ui_pending").apply();
            active = null;
        }
        // An installed bundle is used only while its version is strictly above the app's
        // versionName, so an app update to an equal or higher version makes the bundled assets win
        // again.
        if (active != null && newer(active, version())) {
            java.io.File idx = new java.io.File(getFilesDir(), "ui/" + active + "/index.html");
            if (idx.exists()) {
                // Marked pending before loading; uiOk from the page clears it, otherwise the next
                // call to uiUrl treats the bundle as bad.
                prefs.edit().putString("ui_pending", active).apply();
                return Uri.fromFile(idx).toString();
            }
        }
        return "file:///android_asset/ui/index.html";
    }

    /** بزرگ‌تر بودن نسخه (۱.۴.۶ > ۱.۴.۵) با مقایسهٔ هر بخش. */
    static boolean newer(String a, String b) {
        // Splits on dots and compares the parts as numbers, padding the shorter list with zeros:
        // 1.4.10 against 1.4.9 compares 10 > 9 and returns true, while 1.4 against 1.4.0 finds no
        // difference and returns false.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length ? parse(x[i]) : 0, n = i < y.length ? parse(y[i]) : 0;
            if (m != n) return m > n;
        }
        return false;
    }

    static int parse(String s) {
        // Non-numeric or empty parts count as 0, so 1.x.2 compares like 1.0.2.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    String version() {
        // Returns the installed app's versionName, with 1.0.0 when the lookup throws.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.0.0"; }
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        handleIntent(i);
    }

    /** اکستراهای اعلان و راهبری و لینک‌های dragonclub:// را به UI می‌رساند. */
    void handleIntent(Intent i) {
        // dc_notify is set by notification taps built in showNotification. Its route goes to
        // window.__dlNotify as a JSON-quoted string literal, so quotes inside it stay part of the
        // string.
        String notify = i != null ? i.getStringExtra("dc_notify") : null;
        if (notify != null) {
            String js = "window.__dlNotify && window.__dlNotify(" + JSONObject.quote(notify) + ")";
            // Before the page has loaded, the call is posted 2500 ms later instead of being held
            // like links; the __dlNotify guard makes it a no-op if the function is still
            // undefined.
            if (uiLoaded) ui.evaluateJavascript(js, null);
            else main.postDelayed(() -> ui.evaluateJavascript(js, null), 2500);
        }
        String go = i != null ? i.getStringExtra("dc_go") : null;
        if (go != null) {
            // Removed from the intent so it is not handled a second time if the same intent is
            // processed again.
            i.removeExtra("dc_go");
            String js = "window.__dlGo && window.__dlGo(" + JSONObject.quote(go) + ")";
            if (uiLoaded) ui.evaluateJavascript(js, null);
            else main.postDelayed(() -> ui.evaluateJavascript(js, null), 2500);
        }
        // Removed only after use; the js string has already captured its value.
        if (notify != null) i.removeExtra("dc_notify");
        Uri data = i != null ? i.getData() : null;
        // فقط لینک‌های خودِ برنامه (dragonclub://...)
        if (data == null || !"dragonclub".equals(data.getScheme())) return;
        // A link arriving before load replaces any earlier held link, so only the latest is
        // delivered.
        if (uiLoaded) deliverLink(data.toString());
        else pendingLink = data.toString();
    }

    void deliverLink(String link) {
        // Passes the full link, scheme included, to window.__dlLink; the guard skips the call if
        // the page has not defined it.
        String js = "window.__dlLink && window.__dlLink(" + JSONObject.quote(link) + ")";
        ui.evaluateJavascript(js, null);
    }

    /**
     * ایجاد یا بازیابی WebView ثابت برای هر کلید سایت.
     */
    WebView site(String key, String home) {
        // اگر WebView قبلی با همان آدرس خانه بود، همان را برگردان؛ وگرنه از نو بساز
        WebView v = sites.get(key);
        // Reuse needs both the same key and the same home; a new home for an existing key destroys
        // the old view, with its history, and builds a new one.
        if (v != null && home.equals(siteUrls.get(key))) return v;
        if (v != null) { siteBox.removeView(v); v.destroy(); }

        WebView w = new WebView(this);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);                       // سایت نباید به فایل‌های محلی برسد
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        // Pages loaded over https may not pull in http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setUserAgentString(s.getUserAgentString() + " DragonClub/" + version());
        // Third-party cookies are accepted per view, on top of the global acceptance set in
        // onCreate.
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);

        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                if (!req.isForMainFrame()) return false;     // فقط navigation اصلی
                String u = req.getUrl().toString();
                if (sameSite(u, home)) return false;         // داخل همان سایت می‌ماند
                openExternal(u);                              // بقیه به سیستم
                return true;
            }
        });
        // Each site's Chrome keeps its own home, so permission requests are checked against that
        // site's domain.
        w.setWebChromeClient(new Chrome(home));
        // The URL, user agent, content disposition and MIME type go to download; the length is not
        // used.
        w.setDownloadListener((u, ua, cd, mime, len) -> download(u, ua, cd, mime));
        w.loadUrl(home);

        // New views start visible; showSite then hides all but the requested one.
        siteBox.addView(w, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        sites.put(key, w);
        siteUrls.put(key, home);
        return w;
    }

    static String host(String u) {
        try {
            String h = Uri.parse(u).getHost();
            return h == null ? "" : h.replaceFirst("^www\\.", "");
        } catch (Exception e) { return ""; }
    }

    /** همان دامنه یا زیردامنه‌های آن هم‌سایت حساب می‌شوند. */
    static boolean sameSite(String url, String home) {
        String h = host(url), r = host(home);
        if (r.startsWith("app.")) r = r.substring(4);        // پیشوند app. از دامنهٔ خانه حذف می‌شود
        return !h.isEmpty() && (h.equals(r) || h.endsWith("." + r));
    }

    /** نمایش یک سایت روی UI. topPx = فاصلهٔ بالای لایهٔ سایت از بالای صفحه. */
    void showSite(String key, String home, int topPx) {
        WebView v = site(key, home);
        // Every other cached site view is hidden, not destroyed, so each keeps its page state.
        for (WebView w : sites.values()) w.setVisibility(w == v ? View.VISIBLE : View.GONE);
        // siteBox was added with FrameLayout params in onCreate, so the cast holds; topPx 120
        // leaves the top 120 pixels of the interface visible above the overlay.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) siteBox.getLayoutParams();
        lp.topMargin = topPx;
        siteBox.setLayoutParams(lp);
        siteBox.setVisibility(View.VISIBLE);
        currentSite = key;
    }

    void hideSites() {
        // Hides the whole overlay but keeps each site WebView alive, so showing the same key and
        // home again reuses its page.
        siteBox.setVisibility(View.GONE);
        currentSite = null;
    }

    @Override
    public void onBackPressed() {
        if (currentSite != null) {
            WebView v = sites.get(currentSite);
            // Back first walks the visible site's own history; only when that is empty does the
            // interface get a chance.
            if (v != null && v.canGoBack()) { v.goBack(); return; }
        }
        // اگر رابط خودش بازگشت را مدیریت نکرد، رفتار پیش‌فرض
        ui.evaluateJavascript("window.__dlBack ? window.__dlBack() : false", r -> {
            if (!"true".equals(r)) super.onBackPressed();
        });
    }

    /** بازکردن لینک خارجی توسط برنامهٔ مناسب سیستم. */
    void openExternal(String url) {
        try {
            Intent i;
            if (url.startsWith("intent:")) {
                // intent: URLs are parsed into full intents, and clearing the component and
                // selector leaves resolution to the system.
                i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                i.setComponent(null);
                i.setSelector(null);
            }
            else i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The BROWSABLE category limits targets to activities that accept links from a
            // browser.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
        } catch (Exception e) {
            // Any failure, whether a malformed intent: URI or no matching activity, ends in this
            // toast.
            Toast.makeText(this, "برنامه‌ای برای باز کردن این لینک پیدا نشد", Toast.LENGTH_SHORT).show();
        }
    }

    void download(String url, String ua, String cd, String mime) {
        // Only http and https URLs go to DownloadManager; other schemes such as blob: or data:
        // return without any message.
        if (!url.startsWith("http")) return;
        try {
            // The file name is derived from the Content-Disposition header, the URL and the MIME
            // type.
            String name = android.webkit.URLUtil.guessFileName(url, cd, mime);
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            r.setMimeType(mime);
            // Cookies and user agent are copied into the request because DownloadManager fetches
            // the file outside the WebView's session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("Cookie", cookie);
            r.addRequestHeader("User-Agent", ua);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(r);
            Toast.makeText(this, "در حال دانلود: " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // If the request cannot be built or enqueued, the URL is handed to an external app
            // instead.
            openExternal(url);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == REQ_PERM && pendingPermission != null) {
            // The web request is granted in full only if every runtime permission asked for was
            // allowed; otherwise, or when the dialog was cancelled with no results, it is denied
            // in full.
            boolean ok = res.length > 0;
            for (int r : res) ok &= r == PackageManager.PERMISSION_GRANTED;
            if (ok) pendingPermission.grant(pendingPermission.getResources());
            else pendingPermission.deny();
            // Cleared so the request is answered once; results for other request codes are
            // ignored.
            pendingPermission = null;
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_FILE && fileCallback != null) {
            Uri[] results = null;
            if (res == RESULT_OK && data != null) {
                // Multiple selections arrive as ClipData and take precedence over getData; a
                // cancelled or empty result passes null, which tells the WebView the chooser was
                // cancelled.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    results = new Uri[n];
                    for (int i = 0; i < n; i++)
                        results[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) results = new Uri[]{ data.getData() };
            }
            fileCallback.onReceiveValue(results);
            // Clearing the callback after it is answered lets the next chooser start fresh.
            fileCallback = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    /** لایهٔ Chrome وابسته به دامنه، برای انتخاب فایل و دسترسی میکروفون/دوربین. */
    class Chrome extends WebChromeClient {
        final String home;
        Chrome(String h) { home = h; }

        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                         FileChooserParams params) {
            // An earlier callback that is still unanswered gets null first, so the WebView is not
            // left waiting on it.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            Intent i = params.createIntent();
            // Multi-select inputs ask the picker to allow several files.
            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                startActivityForResult(Intent.createChooser(i, "انتخاب فایل"), REQ_FILE);
                return true;
            } catch (ActivityNotFoundException e) {
                // Returning false tells the WebView no chooser was shown; the callback is dropped
                // without being invoked.
                fileCallback = null;
                return false;
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest req) {
            // Requests from an origin outside this site's domain are denied outright, by the same
            // rule as navigation.
            if (!sameSite(req.getOrigin().toString(), home)) { req.deny(); return; }
            java.util.List<String> need = new java.util.ArrayList<>();
            // A resource adds a runtime permission only when that permission is not already held;
            // other resource types add nothing.
            for (String r : req.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                        && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED)
                    need.add(Manifest.permission.RECORD_AUDIO);
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                        && checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED)
                    need.add(Manifest.permission.CAMERA);
            }
            // With nothing left to ask for, every requested resource is granted, including types
            // that need no runtime permission.
            if (need.isEmpty()) { req.grant(req.getResources()); return; }
            // Stored for onRequestPermissionsResult, which grants or denies the whole request; an
            // earlier request still waiting on the dialog is denied first so it is not left open.
            if (pendingPermission != null) pendingPermission.deny();
            pendingPermission = req;
            requestPermissions(need.toArray(new String[0]), REQ_PERM);
        }
    }

    /**
     * پل UI ↔︎ برنامه. متدها روی ترد JS فراخوانی می‌شوند، نه ترد UI؛ هر کاری
     * که ترد اصلی می‌خواهد از طریق main handler انجام می‌شود.
     */
    class Bridge {
        @JavascriptInterface
        public String deviceId() {
            // Generated once as 32 hex characters from a random UUID and stored, so it stays the
            // same across launches until app data is cleared.
            String id = prefs.getString("device", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device", id).apply();
            }
            return id;
        }

        @JavascriptInterface
        public String version() { return MainActivity.this.version(); }

        /** نسخهٔ رابط فعال اگر از نسخهٔ برنامه جدیدتر باشد، وگرنه نسخهٔ برنامه. */
        @JavascriptInterface
        public String uiVersion() {
            String a = prefs.getString("ui_active", null);
            // Applies the same strictly-newer test as uiUrl but not its file or pending checks:
            // active 1.4.6 on app 1.4.5 returns 1.4.6, while active 1.4.4 returns 1.4.5.
            return a == null || !newer(a, version()) ? version() : a;
        }

        /** آیا این نسخهٔ رابط قبلاً خراب علامت خورده است؟ */
        @JavascriptInterface
        public boolean uiBad(String version) {
            // Flags are written by uiUrl when a pending bundle never confirmed.
            return prefs.contains("ui_bad_" + version);
        }

        /** سازنده، مدل و نسخهٔ اندروید دستگاه به صورت متن. */
        @JavascriptInterface
        public String deviceModel() {
            String m = Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE;
            return m.trim();
        }

        @JavascriptInterface
        public void openExternal(String url) { main.post(() -> MainActivity.this.openExternal(url)); }

        /**
         * اعلان محلی؛ route در صورت وجود هنگام لمس اعلان به رابط داده می‌شود.
         */
        @JavascriptInterface
        public boolean notify(String title, String body, String route) {
            // Returns true as soon as the work is posted, before the permission check or display
            // happens.
            main.post(() -> showNotification(title, body, route));
            return true;
        }

        @JavascriptInterface
        public boolean copy(String text) {
            // Clipboard access is posted to the main thread; true is returned before the copy
            // runs.
            main.post(() -> {
                ClipboardManager cm =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Dragon Club", text));
            });
            return true;
        }

        /**
         * نمایش یک سایت روی UI بدون بستن UI.
         * key: کلید سایت، homeUrl: آدرس خانه (فقط https)، topPx: فاصله از بالا.
         */
        @JavascriptInterface
        public void showSite(String key, String homeUrl, int topPx) {
            // Only https home URLs are accepted; anything else returns without effect or signal to
            // the page.
            if (homeUrl == null || !homeUrl.startsWith("https://")) return;
            main.post(() -> MainActivity.this.showSite(key, homeUrl, topPx));
        }

        /** پنهان کردن لایهٔ سایت‌ها و بازگشت به رابط اصلی. */
        @JavascriptInterface
        public void hideSites() { main.post(MainActivity.this::hideSites); }

        /** رابطِ تازه با موفقیت بالا آمد → نسخه را قابل‌اعتماد علامت بزن. */
        @JavascriptInterface
        public void uiOk() { prefs.edit().remove("ui_pending").apply(); }

        /**
         * نصب یک بستهٔ رابط. فایل‌ها base64 هستند:
         *   {"files":{"<مسیر>":"<base64>", ...}}
         * فقط اگر همهٔ فایل‌ها نوشته شدند، پوشهٔ نسخه فعال می‌شود.
         */
        @JavascriptInterface
        public boolean installUi(String version, String filesJson) {
            try {
                // Only three-part numeric versions such as 1.4.6 pass, which also keeps the
                // version free of path separators when used as a folder name.
                if (!version.matches("\\d+\\.\\d+\\.\\d+")) return false;
                JSONObject files = new JSONObject(filesJson).getJSONObject("files");
                java.io.File root = new java.io.File(getFilesDir(), "ui");
                // Files are written into <version>.tmp and then renamed, so a failed write leaves
                // the active install untouched; any leftover tmp from an earlier attempt is wiped
                // first.
                java.io.File tmp = new java.io.File(root, version + ".tmp");
                java.io.File dest = new java.io.File(root, version);
                delete(tmp);
                // The trailing separator makes the prefix check require a real child, so a sibling
                // path like 1.4.6.tmpx cannot pass.
                String tmpPath = tmp.getCanonicalPath() + java.io.File.separator;
                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    java.io.File f = new java.io.File(tmp, name);
                    // جلوگیری از path traversal
                    if (!f.getCanonicalPath().startsWith(tmpPath)) return false;
                    // Intermediate folders for names like css/app.css are created as needed.
                    f.getParentFile().mkdirs();
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                        // Invalid base64 throws, and the catch turns the whole install into false.
                        out.write(Base64.decode(files.getString(name), Base64.DEFAULT));
                    }
                }
                // An existing folder for the same version is replaced wholesale.
                delete(dest);
                if (!tmp.renameTo(dest)) return false;
                // نسخهٔ قبلی بماند و بقیه پاک شوند
                String prev = prefs.getString("ui_active", null);
                // The new bundle becomes active and not pending; it loads, and is marked pending,
                // only on the next uiUrl call from a restart or reload.
                prefs.edit().putString("ui_active", version).remove("ui_pending").apply();
                java.io.File[] all = root.listFiles();
                // Keeps only the new version and the previously active one: installing 1.4.7 while
                // 1.4.6 is active deletes 1.4.5 and any leftover .tmp folders.
                if (all != null) for (java.io.File d : all) {
                    String n = d.getName();
                    if (!n.equals(version) && !n.equals(prev)) delete(d);
                }
                return true;
            } catch (Exception e) { return false; }
        }

        // ———— یادداشت‌ها ————
        // یادداشت‌ها به صورت JSON در prefs خودِ برنامه ذخیره می‌شوند.
        @JavascriptInterface
        public String notesGet() {
            // Returns the stored JSON text as is, or an empty array when nothing has been saved.
            return prefs.getString("notes", "[]");
        }

        @JavascriptInterface
        public void notesSet(String json) {
            // Text is stored without validation, with null becoming an empty array, and then every
            // widget is refreshed.
            prefs.edit().putString("notes", json == null ? "[]" : json).apply();
            DCWidget.refreshAll(MainActivity.this);
        }

        // ———— ویجت خانه ————
        // دادهٔ ویجت در prefs ذخیره می‌شود؛ بعد از هر تغییر همهٔ ویجت‌ها رفرش می‌شوند.
        @JavascriptInterface
        public void widgetData(String json) {
            if (json == null) return;
            // Identical data skips both the write and the widget refresh.
            if (json.equals(prefs.getString("w_data", ""))) return;
            prefs.edit().putString("w_data", json).apply();
            DCWidget.refreshAll(MainActivity.this);
        }

        // لایهٔ سایت‌ها پنهان و رابط از نو بارگذاری می‌شود.
        @JavascriptInterface
        public void reload() {
            // Runs uiUrl again, so a bundle installed since launch loads now and a bundle still
            // pending is flagged bad.
            main.post(() -> { hideSites(); ui.loadUrl(uiUrl()); });
        }
    }

    /** نمایش یک اعلان محلی؛ با لمس آن برنامه باز و route به رابط داده می‌شود. */
    void showNotification(String title, String body, String route) {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // On Android 13 and later the runtime permission is required; without it the notification
        // is dropped rather than queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                   != PackageManager.PERMISSION_GRANTED) {
            // مجوز درخواست می‌شود و این اعلان نمایش داده نمی‌شود.
            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 31);
            return;
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so this can run on every
            // notification.
            NotificationChannel ch = new NotificationChannel("radar", "رادار سیگنال",
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
            b = new Notification.Builder(this, "radar");
        } else {
            b = new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH);
        }
        // SINGLE_TOP delivers to the running activity through onNewIntent when it is on top, where
        // handleIntent reads dc_notify.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (route != null && !route.isEmpty()) open.putExtra("dc_notify", route);
        // Using notifyId as the request code keeps each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's route.
        PendingIntent pi = PendingIntent.getActivity(this, notifyId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle(title).setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setAutoCancel(true).setContentIntent(pi);
        nm.notify(notifyId++, b.build());
    }

    static void delete(java.io.File f) {
        // Recurses into folders first because File.delete removes only empty directories; failures
        // are ignored.
        if (f.isDirectory()) {
            java.io.File[] kids = f.listFiles();
            if (kids != null) for (java.io.File k : kids) delete(k);
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    @Override
    protected void onDestroy() {
        // Each site view is detached from siteBox before it is destroyed.
        for (WebView w : sites.values()) {
            ((ViewGroup) w.getParent()).removeView(w);
            w.destroy();
        }
        super.onDestroy();
    }
}
