/*
 * Picks a random pickup line whenever the host asks for an update and shows it in the green medium
 * widget layout. Tapping the text opens MediumJokeActivityGreen for that line. onUpdate sets
 * mContext first, because readRawTextFile and both save helpers read it, and it chooses the line
 * before calling the static updateAppWidget, which reads the chosen text from the static
 * tagLineText. The chosen index and the broadcast's widget ids are written to default shared
 * preferences, and the ids are stored as Gson JSON. Only ids whose provider info carries the green
 * preview image are redrawn.
 */
package com.selriza.pickuplinewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */
public class PickupMediumWidgetGreen extends AppWidgetProvider {

    private String TAG = "PickupMediumWidgetGreen";
    /**
     * Scheme of the per-widget data URI built in updateAppWidget; it is static because that method
     * is static.
     */
    private static String URI_SCHEME = "abcd";
    Context mContext;
    /**
     * Static so that the static updateAppWidget can read the line chosen in onUpdate; it holds
     * only the latest choice, so every widget redrawn in one pass shows the same line.
     */
    private static String tagLineText;
    /**
     * Filled by readRawTextFile with the text before '|' on each line; onUpdate reads its size
     * right after filling it.
     */
    private List<String> tagList = new ArrayList<String>();

    /**
     * Same key that SmallJokeActivity.getSavedJokeIndex reads from the default preferences.
     */
    private final String JOKE_KEY = "JOKE_KEY";
    /**
     * Key for the Gson JSON of IntentData; SmallJokeActivity.getSavedIntentData reads the same
     * key.
     */
    private String INTENT_DATA_KEY = "INTENT_DATA_KEY";

    /**
     * Builds the green layout for one widget with tagLineText as its text, and makes a tap open
     * MediumJokeActivityGreen with the widget id, the whole id array and jokeIndex as extras. Call
     * it only after onUpdate has set tagLineText.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, int[] appWidgetIds, int jokeIndex) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pickup_medium_widget_green);
        views.setTextViewText(R.id.pickup_widget_text, tagLineText);

        // Construct an Intent to launch the activity when user clicks on the summary text.
        Intent jokeIntent = new Intent(context, MediumJokeActivityGreen.class);

        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId));
        jokeIntent.setData(data);
        jokeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        jokeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        jokeIntent.putExtra("JokeIndex", jokeIndex);

        // Request code 0 is the same for every widget, so only the data URI keeps the intents
        // apart; FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so a tap
        // carries the newest joke index.
        PendingIntent jokePendingIntent = PendingIntent.getActivity(context, 0, jokeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.pickup_widget_text, jokePendingIntent);



        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        mContext = context;
        // Must run before nextInt because it fills tagList; nextInt(0) on an empty list throws
        // IllegalArgumentException. The return value is not used.
        readRawTextFile(R.raw.pickup_lines);
        Random rn = new Random();
        // nextInt(n) yields 0 to n-1, so with 40 lines jIndex falls in 0..39 and is always a valid
        // index.
        int jIndex = rn.nextInt(tagList.size());
        tagLineText = tagList.get(jIndex);
        // Stores the chosen index under JOKE_KEY, which every medium provider shares.
        // The last provider to update wins.
        saveJokeIndex(jIndex);

        // Records the ids from this broadcast with forceUpdate false; saveIntentData overwrites
        // any earlier record.
        IntentData iData = new IntentData();
        iData.setForceUpdate(false);
        iData.setWidgetIds(appWidgetIds);

        Log.d(TAG, "onUpdate: AppwidgetIDS count " + appWidgetIds.length);
        saveIntentData(iData);

        for (int appWidgetId : appWidgetIds) {
            // Only update widgets of the green variant
            if (appWidgetManager.getAppWidgetInfo(appWidgetId) != null
                    && appWidgetManager.getAppWidgetInfo(appWidgetId).previewImage == R.drawable.pickup_preview_green) {
                Log.d(TAG, "onUpdate: AppWidgetID: " + appWidgetId);
                // The click extra gets the full appWidgetIds array, including non-green ids.
                updateAppWidget(context, appWidgetManager, appWidgetId, appWidgetIds, jIndex);
            }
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
     * Reads the raw resource line by line and adds the text before the first '|' to tagList. For
     * example, the line 'Are you tired?|Because...' adds 'Are you tired?'. It returns null on an
     * IOException; onUpdate relies only on the filled list.
     */
    private String readRawTextFile(int id) {
        InputStream inputStream = mContext.getResources().openRawResource(id);
        InputStreamReader in = new InputStreamReader(inputStream);
        String line;
        StringBuilder text = new StringBuilder();

        // try-with-resources closes the reader, and through it the resource stream, even when an
        // IOException ends the loop.
        try (BufferedReader buf = new BufferedReader(in)) {
            while ((line = buf.readLine()) != null) {
                int index = line.indexOf("|");

                Log.d(TAG, "readRawTextFile: line" + line);
                Log.d(TAG, "readRawTextFile: index" + index);

                String tempTag = line.substring(0, index);
                tagList.add(tempTag);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * commit() writes synchronously, so the index is stored before onUpdate goes on.
     */
    private void saveJokeIndex(int jokeIndex) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPref.edit().putInt(JOKE_KEY, jokeIndex).commit();
    }

    /**
     * Serialises IntentData with Gson and stores the JSON string, replacing any value under
     * INTENT_DATA_KEY.
     */
    private void saveIntentData(IntentData data) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();
        String json = gson.toJson(data);
        sharedPref.edit().putString(INTENT_DATA_KEY, json).commit();
    }

}
