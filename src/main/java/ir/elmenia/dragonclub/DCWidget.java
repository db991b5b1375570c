/*
 * Draws a home-screen widget with two tabs, signals and notes, and handles its own tab and refresh
 * taps. Each widget's tab is stored in the "dc" preferences under "w_mode_" plus its id. draw
 * reads that key to style the tabs and bind the list to DCWidgetService, whose factory reads the
 * same key. Tab taps come back as ACT_MODE broadcasts that save the mode and then redraw, while
 * ACT_REFRESH only reloads the list.
 */
package ir.elmenia.dragonclub;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

/** ویجت خانه — دو زبانه: سیگنال‌ها (با میله‌های اهمیت) یا یادداشت‌های شما. */
public class DCWidget extends AppWidgetProvider {

    /**
     * These are custom actions for the broadcasts that broadcast builds; onReceive handles them
     * itself and passes every other action to the base provider.
     */
    static final String ACT_MODE = "example.dragonclub.W_MODE";
    static final String ACT_REFRESH = "example.dragonclub.W_REFRESH";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) draw(ctx, mgr, id);
        // The data-change call makes each list factory rerun onDataSetChanged, so the rows are
        // fetched again rather than only the frame being redrawn.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.w_list);
    }

    @Override
    public void onReceive(Context ctx, Intent in) {
        String a = in.getAction();
        // -1 marks a missing widget id; such intents fall through to the base class even when they
        // carry our actions.
        int id = in.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (ACT_MODE.equals(a) && id != -1) {
            // The mode is saved before draw and the data-change call because both draw and the
            // list factory read it back from preferences.
            prefs(ctx).edit().putString("w_mode_" + id, in.getStringExtra("mode")).apply();
            AppWidgetManager m = AppWidgetManager.getInstance(ctx);
            draw(ctx, m, id);
            m.notifyAppWidgetViewDataChanged(id, R.id.w_list);
            return;
        }
        if (ACT_REFRESH.equals(a) && id != -1) {
            AppWidgetManager.getInstance(ctx).notifyAppWidgetViewDataChanged(id, R.id.w_list);
            return;
        }
        super.onReceive(ctx, in);
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("dc", Context.MODE_PRIVATE);
    }

    static void draw(Context ctx, AppWidgetManager mgr, int id) {
        SharedPreferences p = prefs(ctx);
        String mode = p.getString("w_mode_" + id, "signals");
        boolean notes = "notes".equals(mode);

        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.dc_widget);
        // عنصرهای لیست از DCWidgetService می‌آیند؛ URI یکتا برای هر ویجت و حالت
        // تا برای هر کدام اداپتر جدا ساخته شود.
        Intent si = new Intent(ctx, DCWidgetService.class);
        si.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        si.setData(Uri.parse("dragonclub-widget://list/" + id + "/" + mode));
        v.setRemoteAdapter(R.id.w_list, si);
        v.setEmptyView(R.id.w_list, R.id.w_empty);
        v.setTextViewText(R.id.w_empty, notes ? "هنوز یادداشتی ندارید؛ با + یک یادداشت بنویسید."
                                              : "در حال دریافت سیگنال‌ها…");

        // Passing 0 as a background resource clears it, so only the active tab shows the highlight
        // drawable.
        v.setInt(R.id.w_tab_sig, "setBackgroundResource", notes ? 0 : R.drawable.w_tab_on);
        v.setInt(R.id.w_tab_notes, "setBackgroundResource", notes ? R.drawable.w_tab_on : 0);
        v.setTextColor(R.id.w_tab_sig, notes ? 0xFFC3B3E2 : 0xFFFBF8FF);
        v.setTextColor(R.id.w_tab_notes, notes ? 0xFFFBF8FF : 0xFFC3B3E2);

        // Request codes are id * 10 plus 1 to 6, so each widget and button gets its own
        // PendingIntent; widget 7 uses 71 to 76. With a shared code, FLAG_UPDATE_CURRENT would let
        // one button overwrite the other's mode extra.
        v.setOnClickPendingIntent(R.id.w_tab_sig, broadcast(ctx, id, ACT_MODE, "signals", 1));
        v.setOnClickPendingIntent(R.id.w_tab_notes, broadcast(ctx, id, ACT_MODE, "notes", 2));
        v.setOnClickPendingIntent(R.id.w_refresh, broadcast(ctx, id, ACT_REFRESH, mode, 3));

        v.setViewVisibility(R.id.w_add, notes ? android.view.View.VISIBLE : android.view.View.GONE);
        // The add button is wired on both tabs but is visible only on the notes tab.
        v.setOnClickPendingIntent(R.id.w_add, open(ctx, id * 10 + 4, "notes:new"));
        v.setOnClickPendingIntent(R.id.w_logo, open(ctx, id * 10 + 5, notes ? "notes" : "radar"));

        Intent tmpl = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The template must be mutable so each list row's fill-in intent can add its dc_go or
        // dc_notify extra when the row is tapped.
        v.setPendingIntentTemplate(R.id.w_list, PendingIntent.getActivity(ctx, id * 10 + 6, tmpl,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        mgr.updateAppWidget(id, v);
    }

    static PendingIntent broadcast(Context ctx, int id, String action, String mode, int code) {
        Intent i = new Intent(ctx, DCWidget.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("mode", mode);
        return PendingIntent.getBroadcast(ctx, id * 10 + code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent open(Context ctx, int code, String go) {
        Intent i = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("dc_go", go);
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** تازه‌سازی همهٔ ویجت‌های باز. */
    static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, DCWidget.class));
        // With no placed widgets there is nothing to redraw or notify.
        if (ids == null || ids.length == 0) return;
        for (int id : ids) draw(ctx, mgr, id);
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.w_list);
    }
}
