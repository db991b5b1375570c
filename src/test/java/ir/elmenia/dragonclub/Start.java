/*
 * The app's start, run by the README: Robolectric hosts the app as a phone would. It starts the
 * server stand-in from stubs/, launches MainActivity from the launcher intent, places a DCWidget,
 * gets its rows from DCWidgetService and prints what each shows. Not a test (surefire's default
 * names leave it out); run it with mvn -B test -Dtest=Start.
 */
package ir.elmenia.dragonclub;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Servers servers = new Servers(DCWidgetService.API, new File("stubs/data.json"));
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            System.out.println("MainActivity loads: " + shadowOf(app.ui).getLastLoadedUrl());

            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int id = shadowOf(mgr).createWidget(DCWidget.class, R.layout.dc_widget);
            View w = shadowOf(mgr).getViewFor(id);
            System.out.println("Widget tabs: " + text(w, R.id.w_tab_sig) + " | " + text(w, R.id.w_tab_notes)
                    + "; empty view: " + text(w, R.id.w_empty));
            RemoteViewsFactory rows = Robolectric.setupService(DCWidgetService.class).onGetViewFactory(
                    new Intent(ctx, DCWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            print(ctx, rows, "Signals, no plan key");
            app.new Bridge().widgetData("{\"tokens\":{\"vip\":\"my-key\",\"markets\":\"my-key\"}}");
            print(ctx, rows, "Signals, plan keys stored");
        } finally {
            servers.stop();
        }
    }

    static void print(Context ctx, RemoteViewsFactory rows, String what) {
        rows.onDataSetChanged();
        System.out.println(what + ": " + rows.getCount() + " rows"
                + (rows.getCount() == 0 ? ", so the widget shows its empty view" : ""));
        for (int i = 0; i < rows.getCount(); i++) {
            View v = rows.getViewAt(i).apply(ctx, null);
            System.out.println("  " + text(v, R.id.wi_meta) + "  |  " + text(v, R.id.wi_title));
        }
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
}
