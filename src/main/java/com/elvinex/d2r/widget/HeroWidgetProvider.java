/*
 * Fills home-screen widgets with hero summaries read from the app's save directory. Both update
 * paths, the system's onUpdate and a per-widget refresh broadcast, lead into updateAsync. It reads
 * the saves once on a shared background thread and renders every target widget from that one
 * summary. Subclasses supply only the layout and how many hero columns it holds. render fills at
 * most that many columns, or shows a message when there is nothing to show. requestUpdate lets
 * other code trigger a redraw of every placed widget of both sizes.
 */
package com.elvinex.d2r.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.elvinex.d2r.DmActivity;
import com.elvinex.d2r.R;

import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HeroWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_REFRESH = "com.elvinex.d2r.widget.REFRESH";
    /**
     * One worker thread shared by every provider instance, so save reads never overlap and queued
     * updates run in order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * View ids per hero column, indexed by column; these arrays have three entries, so maxHeroes
     * must not exceed 3.
     */
    private static final int[] NAMES = {R.id.widget_name_0, R.id.widget_name_1, R.id.widget_name_2};
    private static final int[] STATS = {R.id.widget_stats_0, R.id.widget_stats_1, R.id.widget_stats_2};
    private static final int[] EXP = {R.id.widget_exp_0, R.id.widget_exp_1, R.id.widget_exp_2};
    private static final int[] GOLD = {R.id.widget_gold_0, R.id.widget_gold_1, R.id.widget_gold_2};
    private static final int[] COLUMNS = {R.id.widget_hero_0, R.id.widget_hero_1, R.id.widget_hero_2};
    /**
     * Indexed by the class byte; parse rejects values above 7, so every decoded hero maps to one
     * of these eight entries.
     */
    private static final int[] CLASS_NAMES = {
            R.string.dmAndroidWidgetClassAmazon, R.string.dmAndroidWidgetClassSorceress,
            R.string.dmAndroidWidgetClassNecromancer, R.string.dmAndroidWidgetClassPaladin,
            R.string.dmAndroidWidgetClassBarbarian, R.string.dmAndroidWidgetClassDruid,
            R.string.dmAndroidWidgetClassAssassin, R.string.dmAndroidWidgetClassWarlock
    };

    protected abstract int layoutResource();

    protected abstract int maxHeroes();

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        updateAsync(context, ids);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            // The id is refreshed only if it is currently placed for this concrete provider class;
            // an unknown or stale id, or one belonging to the other widget size, is ignored.
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int[] owned = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    new ComponentName(context, getClass())
            );
            for (int ownedId : owned) {
                if (ownedId == id) {
                    updateAsync(context, new int[]{id});
                    break;
                }
            }
            // Returning here keeps the custom action away from the base class dispatch.
            return;
        }
        // Standard widget broadcasts, including the update sent by requestUpdate, are routed by
        // the base class, which calls onUpdate.
        super.onReceive(context, intent);
    }

    private void updateAsync(Context context, int[] ids) {
        // The application context is captured because the work outlives this receiver call.
        Context app = context.getApplicationContext();
        // Copied so the background task is unaffected if the caller's array changes.
        int[] targets = ids.clone();
        // goAsync keeps the broadcast open until finish is called from the worker.
        PendingResult pending = goAsync();
        IO.execute(() -> {
            try {
                // One read of the save directory serves every widget id in this batch.
                SaveSummaryReader.Result summary = SaveSummaryReader.read(app.getFilesDir().toPath().resolve("save"));
                AppWidgetManager manager = AppWidgetManager.getInstance(app);
                for (int id : targets) {
                    manager.updateAppWidget(id, render(app, id, summary));
                }
            } finally {
                // Finishing in finally releases the broadcast even when reading or rendering
                // throws.
                if (pending != null) {
                    pending.finish();
                }
            }
        });
    }

    private RemoteViews render(Context context, int appWidgetId, SaveSummaryReader.Result summary) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutResource());
        Intent open = new Intent(context, DmActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping anywhere on the card opens the launcher activity, reusing an existing task.
        views.setOnClickPendingIntent(
                R.id.widget_card,
                PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        Intent refresh = new Intent(context, getClass())
                .setAction(ACTION_REFRESH)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code so each widget gets its own PendingIntent; with a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extra and every refresh button
        // would target the last widget rendered.
        views.setOnClickPendingIntent(
                R.id.widget_refresh,
                PendingIntent.getBroadcast(context, appWidgetId, refresh, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // For example, the 4x2 layout with five heroes shows 3 columns, while the footer still
        // receives the full count of 5.
        int count = Math.min(maxHeroes(), summary.heroes.size());
        views.setViewVisibility(R.id.widget_content, count == 0 ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_message, count == 0 ? View.VISIBLE : View.GONE);
        if (count == 0) {
            // EMPTY means no saves were found; any other state with no heroes is shown as an
            // error.
            views.setTextViewText(R.id.widget_message, context.getString(
                    summary.state == SaveSummaryReader.State.EMPTY
                            ? R.string.dmAndroidWidgetEmpty : R.string.dmAndroidWidgetError));
            views.setTextViewText(R.id.widget_footer, context.getString(
                    summary.state == SaveSummaryReader.State.EMPTY
                            ? R.string.dmAndroidWidgetEmptyHint : R.string.dmAndroidWidgetErrorHint));
        } else {
            NumberFormat number = NumberFormat.getIntegerInstance();
            // Loops to maxHeroes rather than count so unused columns are hidden; two heroes on the
            // 4x2 layout hide column 2.
            for (int i = 0; i < maxHeroes(); i++) {
                views.setViewVisibility(COLUMNS[i], i < count ? View.VISIBLE : View.GONE);
                if (i >= count) {
                    continue;
                }
                SaveSummaryReader.Hero hero = summary.heroes.get(i);
                views.setTextViewText(NAMES[i], hero.name);
                views.setTextViewText(STATS[i], context.getString(
                        R.string.dmAndroidWidgetStats, hero.level, context.getString(CLASS_NAMES[hero.classIndex])));
                // A negative value means the stat block was not decoded, so the unknown text is
                // shown instead of -1.
                views.setTextViewText(EXP[i], hero.experience >= 0L
                        ? context.getString(R.string.dmAndroidWidgetExp, number.format(hero.experience))
                        : context.getString(R.string.dmAndroidWidgetExpUnknown));
                views.setTextViewText(GOLD[i], hero.gold >= 0L
                        ? context.getString(R.string.dmAndroidWidgetGold, number.format(hero.gold))
                        : context.getString(R.string.dmAndroidWidgetGoldUnknown));
            }
            // PARTIAL means some files were rejected or the listing failed, so the footer signals
            // that the list may be incomplete.
            views.setTextViewText(R.id.widget_footer, context.getString(
                    summary.state == SaveSummaryReader.State.PARTIAL
                            ? R.string.dmAndroidWidgetPartial : R.string.dmAndroidWidgetFooter,
                    summary.heroes.size()));
        }
        return views;
    }

    public static void requestUpdate(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each concrete provider is asked separately because widget ids are registered per
        // component.
        for (Class<?> provider : new Class<?>[]{HeroWidget2x2Provider.class, HeroWidget4x2Provider.class}) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            // Sizes with no placed widgets get no broadcast.
            if (ids.length != 0) {
                Intent update = new Intent(context, provider)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(update);
            }
        }
    }
}
