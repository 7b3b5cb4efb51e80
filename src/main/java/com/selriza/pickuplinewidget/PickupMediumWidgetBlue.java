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
public class PickupMediumWidgetBlue extends AppWidgetProvider {
    Context mContext;
    private String TAG = "PickupMediumWidgetBlue";
    private static String tagLineText;
    private static String URI_SCHEME = "abcd";
    private List<String> tagList = new ArrayList<>();
    private final String JOKE_KEY = "JOKE_KEY";

    private String INTENT_DATA_KEY = "INTENT_DATA_KEY";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, int[] appWidgetIds, int jokeIndex) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pickup_medium_widget_blue);

        views.setTextViewText(R.id.pickup_widget_text, tagLineText);



        //create intent to hold jokeActivity
        Intent jokeIntent = new Intent (context, MediumJokeActivityBlue.class);
        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId));
        jokeIntent.setData(data);
        jokeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        //add array of widgetIds so we can retrieve it and send back an intent with all other IDs
        jokeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        jokeIntent.putExtra("JokeIndex", jokeIndex);

        PendingIntent jokePendingIntent = PendingIntent.getActivity(context, 0, jokeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.pickup_widget_text, jokePendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
       mContext = context;


        // Must run after mContext is set, because reading the raw resource goes through it.
        readRawTextFile(R.raw.pickup_lines);
        Random rn = new Random();

        // The raw file must have at least one line, or nextInt(0) throws.
        int jIndex = rn.nextInt(tagList.size());
        tagLineText = tagList.get(jIndex);

        // Stored under the same JOKE_KEY as the other medium providers, so whichever provider
        // updates last overwrites it.
        saveJokeIndex(jIndex);


        IntentData iData = new IntentData();
        iData.setForceUpdate(false);
        iData.setWidgetIds(appWidgetIds);
        Log.d(TAG, "onUpdate: AppwidgetIDS count " + appWidgetIds.length);
        saveIntentData(iData);

        //On each widget update, make sure to only iterate through active widgets of this type and update them
        for (int appWidgetId : appWidgetIds) {

            // Filters by preview image so this provider only updates the blue widgets even when it
            // receives other ids.
            if(appWidgetManager.getAppWidgetInfo(appWidgetId) != null && appWidgetManager.getAppWidgetInfo(appWidgetId).previewImage == R.drawable.pickup_preview_blue) {
                Log.d(TAG, "onUpdate: AppWidgetID: " + appWidgetId);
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
     * Each line needs a "|", since an index of -1 makes substring throw. Only the tag part is
     * kept, and the returned string is always empty, or null if reading fails.
     */
    private String readRawTextFile(int id)
    {
        InputStream inputStream = mContext.getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        String line;

        StringBuilder text = new StringBuilder();

        try (BufferedReader buf = new BufferedReader(in)) {
            while (( line = buf.readLine()) != null) {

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


    private void saveJokeIndex(int jokeIndex){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        sharedPref.edit().putInt(JOKE_KEY, jokeIndex).commit();
    }

    private void saveIntentData(IntentData data){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        Gson gson = new Gson();
        String json = gson.toJson(data);

        sharedPref.edit().putString(INTENT_DATA_KEY, json).commit();
    }
}
