/*
 * Robolectric checks of the DCWidget provider through the shadow AppWidgetManager: place creates
 * and draws a widget, view renders its latest RemoteViews, and click presses a view, then idles
 * the main looper so the resulting broadcast or activity start runs. The tests check per-widget
 * tab state kept in preferences, tab colours, add-button visibility, empty-view text, the dc_go
 * route carried by started activities, and redraws caused by MainActivity.Bridge. Row taps are
 * then followed into MainActivity, where the route reaches the page as JavaScript.
 */
package ir.elmenia.dragonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DCWidgetTest {
    /**
     * Empty-view texts of the signals and notes tabs, compared exactly.
     */
    static final String SIG_EMPTY = "در حال دریافت سیگنال‌ها…";
    static final String NOTES_EMPTY = "هنوز یادداشتی ندارید؛ با + یک یادداشت بنویسید.";

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager mgr = AppWidgetManager.getInstance(app);

    int place() { return shadowOf(mgr).createWidget(DCWidget.class, R.layout.dc_widget); }

    /**
     * Rendered from the last RemoteViews, so a redraw is seen on the next call.
     */
    View view(int id) { return shadowOf(mgr).getViewFor(id); }

    TextView text(int id, int view) { return view(id).findViewById(view); }

    void click(int id, int view) {
        view(id).findViewById(view).performClick();
        // Button presses go out as pending intents; idling delivers them before the next check.
        MainActivityTest.idle();
    }

    String mode(int id) { return DCWidget.prefs(app).getString("w_mode_" + id, null); }

    /**
     * Takes the next started activity off the queue, so each call reads a new start.
     */
    String opened() { return shadowOf(app).getNextStartedActivity().getStringExtra("dc_go"); }

    @Test
    public void placedWidgetStylesItsTabAndEachButtonSendsItsOwnIntent() {
        int one = place(), two = place();
        // A new widget opens on signals: the selected tab is 0xFFFBF8FF, the other 0xFFC3B3E2, and
        // the add button is hidden.
        assertEquals(0xFFFBF8FF, text(one, R.id.w_tab_sig).getCurrentTextColor());
        assertEquals(0xFFC3B3E2, text(one, R.id.w_tab_notes).getCurrentTextColor());
        assertEquals(View.GONE, view(one).findViewById(R.id.w_add).getVisibility());
        assertEquals(SIG_EMPTY, text(one, R.id.w_empty).getText().toString());

        click(one, R.id.w_tab_notes);
        assertEquals("notes", mode(one));
        // The mode is stored per widget id, so widget two keeps no mode.
        assertNull(mode(two));
        assertEquals(0xFFC3B3E2, text(one, R.id.w_tab_sig).getCurrentTextColor());
        assertEquals(0xFFFBF8FF, text(one, R.id.w_tab_notes).getCurrentTextColor());
        assertEquals(View.VISIBLE, view(one).findViewById(R.id.w_add).getVisibility());
        assertEquals(NOTES_EMPTY, text(one, R.id.w_empty).getText().toString());

        // In notes mode, add opens "notes:new" and the logo opens the current tab's route: notes
        // for one, radar for two, which is still on signals.
        click(one, R.id.w_add);
        assertEquals("notes:new", opened());
        click(one, R.id.w_logo);
        assertEquals("notes", opened());
        click(two, R.id.w_logo);
        assertEquals("radar", opened());
        click(one, R.id.w_tab_sig);
        assertEquals("signals", mode(one));
        assertEquals(SIG_EMPTY, text(one, R.id.w_empty).getText().toString());
    }

    @Test
    public void refreshAndIntentsWithoutAWidgetIdSaveNoMode() {
        int id = place();
        // A refresh carrying a mode extra and a mode intent without a widget id both leave the
        // stored mode unset.
        new DCWidget().onReceive(app, new Intent(DCWidget.ACT_REFRESH)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("mode", "notes"));
        new DCWidget().onReceive(app, new Intent(DCWidget.ACT_MODE).putExtra("mode", "notes"));
        assertNull(mode(id));
        assertEquals(SIG_EMPTY, text(id, R.id.w_empty).getText().toString());
    }

    @Test
    public void bridgeNotesAndWidgetDataRedrawPlacedWidgets() {
        int id = place();
        MainActivity.Bridge b = MainActivityTest.start(null).get().new Bridge();
        DCWidgetServiceTest.set("w_mode_" + id, "notes");
        // The notes are stored verbatim, and the redraw picks up the notes mode written straight
        // to preferences.
        b.notesSet("[{\"text\":\"buy milk\",\"t\":1}]");
        assertEquals("[{\"text\":\"buy milk\",\"t\":1}]", b.notesGet());
        assertEquals(NOTES_EMPTY, text(id, R.id.w_empty).getText().toString());

        String data = "{\"tokens\":{\"vip\":\"k\"}}";
        DCWidgetServiceTest.set("w_mode_" + id, "signals");
        // The tokens are stored as w_data and the signals tab is drawn again.
        b.widgetData(data);
        assertEquals(data, DCWidget.prefs(app).getString("w_data", null));
        assertEquals(SIG_EMPTY, text(id, R.id.w_empty).getText().toString());
        DCWidgetServiceTest.set("w_mode_" + id, "notes");
        b.widgetData(data);
        // With the stored mode now notes, the widget still shows the signals empty text after
        // widgetData.
        assertEquals(SIG_EMPTY, text(id, R.id.w_empty).getText().toString());
    }

    @Test
    public void rowTapAndLogoCarryTheirRouteIntoMainActivity() {
        int id = place();
        DCWidgetServiceTest.set("w_data", "{\"tokens\":{\"vip\":\"k\"}}");
        // One cached row whose tap value is {"sec":"tech","id":5}; row 0 is expected to come from
        // it.
        DCWidgetServiceTest.set("w_cache_sig", "[[\"m\",\"t\",\"{\\\"sec\\\":\\\"tech\\\",\\\"id\\\":5}\"]]");
        RemoteViews row = DCWidgetServiceTest.factory(id).getViewAt(0);
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);   // as the home screen's list marks its rows
        ListView list = view(id).findViewById(R.id.w_list);
        View shown = row.apply(app, list);
        // An adapter that returns the applied row gives the list a real child for the click.
        list.setAdapter(new ArrayAdapter<String>(app, 0, new String[]{""}) {
            @Override public View getView(int i, View old, ViewGroup parent) { return shown; }
        });
        // Measuring and laying out at 400×400 places the child in the list before it is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        // The row's fill-in extras merge into the list's template intent, which starts
        // MainActivity.
        list.performItemClick(shown, 0, 0);
        MainActivityTest.idle();

        ActivityController<MainActivity> c = MainActivityTest.start(shadowOf(app).getNextStartedActivity());
        // 2500 ms of looper time lets the queued route reach the page even though the page never
        // reported finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("window.__dlNotify && window.__dlNotify(\"{\\\"sec\\\":\\\"tech\\\",\\\"id\\\":5}\")",
                MainActivityTest.js(c.get()));
        click(id, R.id.w_logo);
        // Widget one is back on signals, so its logo routes to radar, delivered to the running
        // activity.
        c.newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("window.__dlGo && window.__dlGo(\"radar\")", MainActivityTest.js(c.get()));
    }
}
