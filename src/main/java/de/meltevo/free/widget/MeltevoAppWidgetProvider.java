/*
 * Sets up the home-screen player widget. Each update points the album logo at
 * GlobalFragmentStarter and the play/pause, previous and next buttons at activities that drive the
 * player service, then applies the same views to every widget id. Finally it starts
 * WidgetStartActivity so the service is created and the widget text is filled in.
 */
package de.meltevo.free.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.meltevo.free.R;
import de.meltevo.free.start.GlobalFragmentStarter;

/**
 * Implementation of App Widget functionality.
 */
public class MeltevoAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;

        Intent onClickIntent = new Intent(context, GlobalFragmentStarter.class);
        Intent onClickIntentPlayPause = new Intent(context, WidgetPlayPauseActivity.class);
        Intent onClickIntentPreviousTitle = new Intent(context, WidgetVorherigerTitelActivity.class);
        Intent onClickIntentNextTitle = new Intent(context, WidgetNaechsterTitelActivity.class);

        // Each button gets its own request code; with flags 0 an existing matching PendingIntent
        // is returned rather than a new one.
        PendingIntent pendingIntentAlbumLogo = PendingIntent.getActivity(context, 1010, onClickIntent, 0);
        PendingIntent pendingIntentPlayPause = PendingIntent.getActivity(context, 1011, onClickIntentPlayPause, 0);
        PendingIntent pendingIntentPreviousTitle = PendingIntent.getActivity(context, 1012, onClickIntentPreviousTitle, 0);
        PendingIntent pendingIntentNextTitle = PendingIntent.getActivity(context, 1013, onClickIntentNextTitle, 0);

        // One RemoteViews is built once and pushed to every id, so all widget instances get the
        // same click targets; an empty id array skips the loop but still starts the activity.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.global_widget_player);

        views.setOnClickPendingIntent(R.id.widget_albenlogo, pendingIntentAlbumLogo);
        views.setOnClickPendingIntent(R.id.widget_playbutton, pendingIntentPlayPause);
        views.setOnClickPendingIntent(R.id.widget_vorheriger_titel_button, pendingIntentPreviousTitle);
        views.setOnClickPendingIntent(R.id.widget_naechster_titel_button, pendingIntentNextTitle);

        for (int i = 0; i < N; ++i) {

            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }

        //PlayerService sofort starten
        Intent intentWidgetStart = new Intent(context, WidgetStartActivity.class);
        // The context here is not an activity, so starting one needs FLAG_ACTIVITY_NEW_TASK.
        intentWidgetStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentWidgetStart);
    }
}
