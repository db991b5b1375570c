/*
 * Supplies each widget's list rows: saved notes, signals fetched over HTTP and merged, or, when no
 * plan token exists, a subscription row plus free articles. The system builds one Factory per
 * widget intent. onDataSetChanged reads that widget's mode from the shared "dc" preferences and
 * fills a fresh Row list, and getViewAt turns each row into a view whose fill-in extra completes
 * the widget's click template. Signal rows pass through the "w_cache_sig" preference, so a failed
 * fetch still shows the last good list.
 */
package ir.elmenia.dragonclub;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * منبع داده‌های ویجت.
 * در حالت «سیگنال‌ها» برای هر بخشی که کلید پلن دارد، فید همان بخش با کلید دریافت و
 * همه در یک فهرست (تازه‌ترین اول) ادغام و کش می‌شود؛ اگر چیزی نیامد، کش قبلی نشان
 * داده می‌شود. اگر هیچ کلیدی نباشد، معرفی اشتراک و خبرهای آزاد سایت نشان داده می‌شود.
 * در حالت «یادداشت‌ها» یادداشت‌های ذخیره‌شده نمایش داده می‌شوند.
 */
public class DCWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    static class Row {
        /**
         * Each row carries its layout plus one extra, a key and value, that getViewAt puts into
         * the click fill-in intent, for example dc_go=notes.
         */
        final int layout; final String meta, title, key, value;
        Row(int layout, String meta, String title, String key, String value) {
            this.layout = layout; this.meta = meta; this.title = title; this.key = key; this.value = value;
        }
    }

    static class Factory implements RemoteViewsFactory {
        final Context ctx; final int widgetId;
        List<Row> rows = new ArrayList<>();
        Factory(Context c, int id) { ctx = c; widgetId = id; }
        SharedPreferences p() { return ctx.getSharedPreferences("dc", Context.MODE_PRIVATE); }

        @Override public void onCreate() {}
        @Override public void onDestroy() {}
        @Override public int getCount() { return rows.size(); }
        @Override public RemoteViews getLoadingView() { return null; }
        /**
         * The three view types match the three row layouts: note, vip and item.
         */
        @Override public int getViewTypeCount() { return 3; }
        @Override public long getItemId(int i) { return i; }
        @Override public boolean hasStableIds() { return false; }

        @Override
        public RemoteViews getViewAt(int i) {
            // Returns null for a position beyond the current list.
            if (i >= rows.size()) return null;
            Row r = rows.get(i);
            RemoteViews v = new RemoteViews(ctx.getPackageName(), r.layout);
            v.setTextViewText(R.id.wi_meta, r.meta);
            v.setTextViewText(R.id.wi_title, r.title);
            Intent fill = new Intent();
            // The extra merges into the widget's activity template, so tapping the row opens the
            // app with dc_go or dc_notify set.
            fill.putExtra(r.key, r.value);
            v.setOnClickFillInIntent(R.id.wi_root, fill);
            return v;
        }

        @Override
        public void onDataSetChanged() {
            String mode = p().getString("w_mode_" + widgetId, "signals");
            // Rows are built in a new list and swapped in at the end. Any exception, from parsing
            // or from the network, leaves the widget with an empty list, so its empty view is
            // shown.
            List<Row> nr = new ArrayList<>();
            try {
                if ("notes".equals(mode)) notes(nr); else signals(nr);
            } catch (Exception ignored) { nr.clear(); }
            rows = nr;
        }

        void notes(List<Row> out) throws Exception {
            // Notes are a JSON array of objects with text and a millisecond time t; t is divided
            // by 1000 because ago takes seconds.
            JSONArray arr = new JSONArray(p().getString("notes", "[]"));
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) items.add(arr.getJSONObject(i));
            items.sort((a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));   // جدیدترین بالا
            for (JSONObject o : items) {
                String text = o.optString("text").trim();
                if (text.isEmpty()) continue;
                out.add(new Row(R.layout.dc_widget_note, ago(o.optLong("t") / 1000), text,
                        "dc_go", "notes"));
            }
        }

        void signals(List<Row> out) throws Exception {
            // Plan tokens come from the tokens object inside the w_data preference, keyed by the
            // first entry of each PLAN_SEC pair.
            JSONObject toks = new JSONObject(p().getString("w_data", "{}")).optJSONObject("tokens");
            List<JSONObject> items = new ArrayList<>();
            boolean plan = false;
            for (String[] pl : PLAN_SEC) {
                String key = toks == null ? "" : toks.optString(pl[0], "");
                if (key.isEmpty()) continue;
                // plan becomes true as soon as any token exists, even if its fetch fails, so the
                // free-article path runs only when no token is present.
                plan = true;
                String body = get(RADAR + "/api/feed?sec=" + pl[1]
                        + "&limit=20", key);
                if (body == null) continue;
                JSONObject fd = new JSONObject(body);
                JSONArray a = fd.optJSONArray("items");
                if (a != null) for (int k = 0; k < a.length(); k++)
                    items.add(a.getJSONObject(k).put("sec", pl[1]));
            }
            if (plan) {
                // With tokens but no fetched items, the last stored list is shown instead of an
                // empty widget.
                if (items.isEmpty()) { cached(out, "w_cache_sig"); return; }
                items.sort((a, b) -> Long.compare(when(b), when(a)));             // تازه‌ترین اول
                JSONArray keep = new JSONArray();
                // Only the 25 newest items across both sections are kept.
                for (int k = 0; k < Math.min(25, items.size()); k++) {
                    JSONObject it = items.get(k);
                    String ttl = it.optString("title_fa", "");
                    // Falls back to the plain title when title_fa is missing, empty or the literal
                    // text null.
                    if (ttl.isEmpty() || "null".equals(ttl)) ttl = it.optString("title");
                    String typ = KIND.containsKey(it.optString("kind"))
                            ? KIND.get(it.optString("kind")) : "خبر";
                    // Meta shows source, kind label, age and score bars. company takes priority
                    // over src_name, an unknown kind shows the generic label, and a score of 3
                    // gives three filled bars and two hollow ones.
                    String meta = it.optString("company", it.optString("src_name"))
                            + " · " + typ + " · " + ago(when(it)) + "  "
                            + bars(it.optInt("score", 1));
                    // The tap payload is a JSON string holding the item's section and id; cached
                    // later sends it as the dc_notify extra.
                    String tap = new JSONObject().put("sec", it.optString("sec"))
                            .put("id", it.optLong("id")).toString();
                    keep.put(new JSONArray().put(meta).put(ttl).put(tap));
                }
                // Rows are written to the cache and read back through cached, so fresh and
                // fallback lists share one format.
                p().edit().putString("w_cache_sig", keep.toString()).apply();
                cached(out, "w_cache_sig");
                return;
            }
            // بدون اشتراک: معرفی اشتراک + خبرهای آزاد سایت
            out.add(new Row(R.layout.dc_widget_vip,
                    "VIP · سیگنال‌های لحظه‌ای",
                    "تکنولوژی یا بازارهای مالی، فارسی و لحظه‌ای — برای خرید اشتراک بزنید",
                    "dc_go", "buy"));
            // This request sends no license header. If it fails or lacks an items array, only the
            // subscription row remains.
            String body = get(API + "/api/articles/", null);
            if (body == null) return;
            JSONArray arts = new JSONObject(body).optJSONArray("items");
            if (arts == null) return;
            for (int i = 0; i < Math.min(20, arts.length()); i++) {
                JSONObject it = arts.getJSONObject(i);
                // Known site codes get a display label; unknown codes are shown raw.
                String s = SITE.containsKey(it.optString("site"))
                        ? SITE.get(it.optString("site")) : it.optString("site");
                out.add(new Row(R.layout.dc_widget_item,
                        s + " · " + ago(it.optLong("published")), it.optString("title"),
                        "dc_go", "open:" + it.optString("url")));
            }
        }

        void cached(List<Row> out, String key) throws Exception {
            JSONArray c = new JSONArray(p().getString(key, "[]"));
            for (int i = 0; i < c.length(); i++) {
                JSONArray r = c.getJSONArray(i);
                out.add(new Row(R.layout.dc_widget_item, r.getString(0), r.getString(1),
                        "dc_notify", r.getString(2)));
            }
        }
    }

    // ── ابزارهای مشترک ──────────────────────────────────────────────────
    // The dc.api and dc.radar system properties point the widget at other servers.
    static final String API = System.getProperty("dc.api", "https://site.example/dragonclub");
    static final String RADAR = System.getProperty("dc.radar", "https://radar.example/radar/vip");
    static final String[][] PLAN_SEC = {{"vip", "tech"}, {"markets", "finance"}};
    static final Map<String, String> KIND = new HashMap<>();
    static final Map<String, String> SITE = new HashMap<>();
    static {
        String[] k = {"model","مدل جدید","product","محصول","feature","فیچر","devtools","ابزار توسعه",
            "research","پژوهش","business","کسب‌وکار","hardware","سخت‌افزار","security","امنیت",
            "policy","سیاست‌گذاری","crypto","کریپتو","forex","فارکس و ارز","stocks","سهام",
            "centralbank","بانک مرکزی","macro","اقتصاد کلان","commodities","کالا و طلا",
            "energy","انرژی و نفت","trade","تجارت","shipping","کشتیرانی","ecommerce","تجارت الکترونیک",
            "payments","پرداخت","banking","بانک","insurance","بیمه","earnings","گزارش مالی",
            "deal","معامله و ادغام","regulation","مقررات"};
        // The flat array holds key and label pairs, so it must keep an even length.
        for (int i = 0; i < k.length; i += 2) KIND.put(k[i], k[i + 1]);
        String[] s = {"lemura","لمورا","web369","۳۶۹ وب","wp369","WP369","seraf","Seraf","octoai","OctoAI"};
        for (int i = 0; i < s.length; i += 2) SITE.put(s[i], s[i + 1]);
    }

    /**
     * Uses published when it is positive, else found, else 0, which ago renders as an empty
     * string.
     */
    static long when(JSONObject o) { long t = o.optLong("published", 0); return t > 0 ? t : o.optLong("found", 0); }

    static String bars(int s) { StringBuilder b = new StringBuilder();
        // Fills s of the five bars: a score of 0 or less gives all hollow bars, and 5 or more
        // gives all filled.
        for (int i = 1; i <= 5; i++) b.append(i <= s ? '\u25ae' : '\u25af'); return b.toString(); }

    static String fa(String s) { StringBuilder b = new StringBuilder();
        // Adds 1728 to each ASCII digit, mapping '0' (U+0030) to U+06F0, the Extended Arabic-Indic
        // zero, so times show in Persian digits.
        for (char ch : s.toCharArray()) b.append(ch >= '0' && ch <= '9' ? (char) (ch + 1728) : ch);
        return b.toString(); }

    static String ago(long u) {
        // A future time clamps to 0 and reads as just now. For example, 7500 seconds ago gives
        // 7500 / 3600 = 2 hours.
        long d = Math.max(0, System.currentTimeMillis() / 1000 - u);
        if (u <= 0) return ""; if (d < 60) return "همین حالا";
        if (d < 3600) return fa(d / 60 + " دقیقه پیش");
        if (d < 86400) return fa(d / 3600 + " ساعت پیش");
        return fa(d / 86400 + " روز پیش");
    }

    /** GET با هدرِ اختیاریِ مجوز — بازگشت: بدنه یا null. */
    static String get(String url, String key) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read timeouts of 12 and 15 seconds bound each request.
            con.setConnectTimeout(12000); con.setReadTimeout(15000);
            con.setRequestProperty("User-Agent", "DragonClub-Widget");
            if (key != null) con.setRequestProperty("X-DL-License", key);
            // Any status other than 200 returns null, the same as a thrown exception, so callers
            // treat every failure alike.
            if (con.getResponseCode() != 200) return null;
            try (InputStream in = con.getInputStream();
                 ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                return bo.toString("UTF-8");
            }
        } catch (Exception e) { return null; }
        finally { if (con != null) con.disconnect(); }
    }
}
