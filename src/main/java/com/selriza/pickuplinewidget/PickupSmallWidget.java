/*
 * Binds each small widget's button to open SmallJokeActivity, which picks and shows a line on its
 * own, so no text is set here. onUpdate stores the context in mContext, which only saveJokeIndex
 * reads.
 */
package com.selriza.pickuplinewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */

public class PickupSmallWidget extends AppWidgetProvider {

    String TAG = "SmallWidget";
    Context mContext;
    private final String JOKE_KEY = "JOKE_KEY";

    /**
     * Has an empty body; onUpdate builds the views itself.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        mContext = context;
        Log.d(TAG, "onUpdate: onUpdateCalled");
        for (int appWidgetId : appWidgetIds) {
            // A fresh layout per widget, carrying only the click binding.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.pickup_small_widget);

            Intent jokeIntent = new Intent(context, SmallJokeActivity.class);
            // Every small widget gets the same intent with request code 0 and no data URI or
            // extras, so all of them share one PendingIntent; flags 0 leaves an existing one
            // unchanged.
            PendingIntent jokePendingIntent = PendingIntent.getActivity(context,0,jokeIntent,0);
            remoteViews.setOnClickPendingIntent(R.id.smallwidget_btn,jokePendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            Log.d(TAG, "onUpdate: Update Finished");
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Writes the same JOKE_KEY the medium providers use; commit() is synchronous.
     */
    private void saveJokeIndex(int jokeIndex) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPref.edit().putInt(JOKE_KEY, jokeIndex).commit();
    }
}
