/*
 * Robolectric checks of the list factory behind the widget: each test writes shared preferences
 * with set, builds and loads a factory for widget ID with factory, then reads its rows as
 * key=value tap extras, titles, layouts and meta lines. A local Servers HTTP server answers the
 * factory's fetches from stubs/data.json, is started before each test on the port of
 * DCWidgetService.API, and is stopped afterwards. Preferences must be written before factory is
 * called, because the rows are read when it calls onDataSetChanged.
 */
package ir.elmenia.dragonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DCWidgetServiceTest {
    /**
     * The widget id used throughout; its tab is kept under the key "w_mode_" + ID.
     */
    static final int ID = 3;
    /**
     * A cached signal list of one row, [meta, title, tap value], whose value is itself a JSON
     * string; the tests expect it to reappear as a dc_notify row when no feed answers.
     */
    static final String OLD = "[[\"cached meta\",\"cached title\",\"{\\\"sec\\\":\\\"tech\\\",\\\"id\\\":1}\"]]";

    final Application app = RuntimeEnvironment.getApplication();
    Servers servers;

    @Before
    public void startServers() throws Exception {
        servers = new Servers(DCWidgetService.API, new File("stubs/data.json"));
    }

    @After
    public void stopServers() {
        servers.stop();
        // paid is static, so a key accepted in one test would otherwise still be accepted in the
        // next.
        Servers.paid.clear();
    }

    /** The list factory that the system builds for widget id from the widget's intent, loaded. */
    static DCWidgetService.Factory factory(int id) {
        // The intent carries the widget id the way the host passes it; the cast reaches the
        // factory's rows field.
        DCWidgetService.Factory f = (DCWidgetService.Factory) Robolectric.setupService(DCWidgetService.class)
                .onGetViewFactory(new Intent(RuntimeEnvironment.getApplication(), DCWidgetService.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Loads the rows now, as the host does before asking for views, so callers can read rows
        // at once.
        f.onDataSetChanged();
        return f;
    }

    static void set(String key, String value) {
        // commit writes synchronously, so the value is stored before the next factory reads it.
        DCWidget.prefs(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    static List<String> values(DCWidgetService.Factory f) {
        List<String> l = new ArrayList<>();
        // Flattens each row to, for example, "dc_go=notes", so a whole list compares as one
        // string.
        for (DCWidgetService.Row r : f.rows) l.add(r.key + "=" + r.value);
        return l;
    }

    @Test
    public void notesTabShowsNewestFirstAndSkipsEmptyNotes() {
        // Note times "t" are in milliseconds: 7200000 is two hours ago and 120000 is two minutes
        // ago.
        long now = System.currentTimeMillis();
        set("w_mode_" + ID, "notes");
        set("notes", "[{\"text\":\"old\",\"t\":" + (now - 7200000) + "},{\"text\":\"  \",\"t\":" + now
                + "},{\"text\":\" new \",\"t\":" + (now - 120000) + "}]");
        // Of three notes the whitespace-only one is dropped, leaving 2, and " new " comes first,
        // trimmed, as the newest.
        DCWidgetService.Factory f = factory(ID);
        assertEquals(2, f.getCount());
        View row = f.getViewAt(0).apply(app, null);
        assertEquals("new", ((TextView) row.findViewById(R.id.wi_title)).getText().toString());
        // The age of 120000 ms, two minutes, is written with Persian digits.
        assertEquals("۲ دقیقه پیش", ((TextView) row.findViewById(R.id.wi_meta)).getText().toString());
        assertEquals("old", f.rows.get(1).title);
        assertEquals(R.layout.dc_widget_note, f.rows.get(1).layout);
        assertEquals("[dc_go=notes, dc_go=notes]", values(f).toString());
        // An index past the last row gives null rather than an exception.
        assertNull(f.getViewAt(2));
    }

    @Test
    public void signalsWithoutAPlanKeyShowTheVipRowThenTheSitesArticles() {
        // With no w_data there is no plan key, so a buy row leads and the site's articles follow,
        // newest first as the server sorts them.
        DCWidgetService.Factory f = factory(ID);
        assertEquals("[dc_go=buy, dc_go=open:https://web369.example/tools, dc_go=open:http://newsite.example/a, "
                + "dc_go=open:https://lemura.example/llm-guide, dc_go=open:https://seraf.example/rates]", values(f).toString());
        assertEquals(R.layout.dc_widget_vip, f.rows.get(0).layout);
        assertEquals(R.layout.dc_widget_item, f.rows.get(1).layout);
        assertTrue(f.rows.get(1).meta.startsWith("۳۶۹ وب · "));
        assertTrue(f.rows.get(2).meta.startsWith("newsite · "));
        assertEquals("ده ابزار تازه برای طراحان وب", f.rows.get(1).title);

        // Once the server is down the articles are gone, but the buy row still shows.
        servers.stop();
        assertEquals("[dc_go=buy]", values(factory(ID)).toString());
    }

    @Test
    public void signalsWithPlanKeysMergeTheFeedsOrShowTheCache() throws Exception {
        set("w_data", "{\"tokens\":{\"vip\":\"tech-key\",\"markets\":\"market-key\"}}");
        set("w_cache_sig", OLD);
        assertEquals("[dc_notify={\"sec\":\"tech\",\"id\":1}]", values(factory(ID)).toString());

        Servers.paid.add("tech-key");
        Servers.paid.add("market-key");
        DCWidgetService.Factory f = factory(ID);
        // With both keys accepted, the tech and finance feeds merge into 25 rows and no buy row is
        // shown.
        assertEquals(25, f.getCount());
        String[] taps = {"113", "100", "200", "101"};
        // The ids of the first four taps pin the merged order across the two sections.
        for (int i = 0; i < taps.length; i++) assertTrue(f.rows.get(i).value.endsWith("\"id\":" + taps[i] + "}"));
        assertEquals("dc_notify={\"sec\":\"finance\",\"id\":211}", values(f).get(24));
        assertEquals("Tech signal 14", f.rows.get(0).title);
        // Meta reads source · category · age and ends with a five-cell bar.
        assertTrue(f.rows.get(0).meta, f.rows.get(0).meta.startsWith("TechWire · ابزار توسعه · ")
                && f.rows.get(0).meta.endsWith("  ▮▯▯▯▯"));
        assertEquals("سیگنال فناوری 1", f.rows.get(1).title);
        assertTrue(f.rows.get(1).meta.startsWith("OpenLab · مدل جدید · ") && f.rows.get(1).meta.endsWith("▯▯▯▯▯"));
        assertTrue(f.rows.get(2).meta.startsWith("MarketDesk · کریپتو · ") && f.rows.get(2).meta.endsWith("▮▮▮▮▮"));
        assertTrue(f.rows.get(7).meta.startsWith("TechWire · خبر · ") && f.rows.get(7).meta.endsWith("▮▮▮▯▯"));
        // The merged rows are written back as the new cache, 25 entries.
        assertEquals(25, new JSONArray(DCWidget.prefs(app).getString("w_cache_sig", "")).length());

        Servers.paid.clear();
        // When the keys are refused again, the cache just written gives the same rows as the live
        // load.
        assertEquals(values(f), values(factory(ID)));
        set("w_data", "{\"tokens\":");
        // Unparseable w_data gives no rows at all, not even the buy row.
        assertEquals(0, factory(ID).getCount());
    }

    @Test
    public void agesReadInPersianDigits() {
        long now = System.currentTimeMillis() / 1000;
        // ago takes epoch seconds: 0 gives "", and anything under a minute old, or in the future,
        // reads as "just now"; 60 s gives 1 minute, 3600 s gives 1 hour and 86400×12 s gives 12
        // days.
        assertEquals("", DCWidgetService.ago(0));
        assertEquals("همین حالا", DCWidgetService.ago(now - 30));
        assertEquals("همین حالا", DCWidgetService.ago(now + 600));
        assertEquals("۱ دقیقه پیش", DCWidgetService.ago(now - 60));
        assertEquals("۱ ساعت پیش", DCWidgetService.ago(now - 3600));
        assertEquals("۱۲ روز پیش", DCWidgetService.ago(now - 86400 * 12));
    }
}
