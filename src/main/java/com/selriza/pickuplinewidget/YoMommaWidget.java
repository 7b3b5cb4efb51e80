/*
 * Renders a home-screen widget showing the temperature, city, today's high and low, the date and a
 * "Yo momma" joke. It reads each value from the app's default shared preferences, where a
 * JSON-serialized WeatherResponse is also stored. onUpdate asks YoUpdaterService for fresh data
 * unless a one-shot flag in those preferences says this update came from the service. It then
 * picks a joke line from a raw text resource and pushes one RemoteViews per widget id. Tapping the
 * temperature sends an update broadcast back to this provider. Tapping the joke opens
 * JokeActivity.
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

import com.google.gson.Gson;
import com.johnhiott.darkskyandroidlib.models.WeatherResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */

public class YoMommaWidget extends AppWidgetProvider {

    private static final String TAG = "YoMommaWidgetProvider";
    private static final String TEMP_UNIT_F_KEY = "TEMP_UNIT_KEY";
    /**
     * Static, so the last parsed response is shared by every instance of this provider; onUpdate
     * reloads it before each render.
     */
    private static WeatherResponse mWeatherResponse;
    Context mContext;

    /**
     * Keys into the default shared preferences; every reader and writer below uses the same
     * preference file.
     */
    private String FROM_SERVICE_KEY = "FROM_SERVICE_KEY";
    private String CURRENT_TEMP_KEY = "C_TEMP_KEY";
    private String CITYNAME_KEY = "CITY_KEY";
    private String WEATHER_RESPONSE_KEY = "WEATHER_RESPONSE_KEY";
    private String SAVED_TIME_KEY = "SAVED_TIME_KEY";
    private final String JOKE_KEY = "MOMMA_JOKE_KEY";

    /**
     * Filled by readRawTextFile with one entry per resource line; onUpdate indexes into it to pick
     * the joke.
     */
    private List<String> tagList = new ArrayList<String>();


    /**
     * Only logs; onUpdate does the real rendering.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        Log.d(TAG, "updateAppWidget: empty update...");

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Must be set before any helper below runs, since each one reads preferences through
        // mContext.
        mContext = context;

        Log.d(TAG, "onUpdate: Provider Started Update");

        // Unless this update was triggered by the service, ask the service to fetch new data.
        if (!isUpdateFromService()) {
            // isUpdateFromService also clears the flag, so a flagged update skips exactly one
            // service request and the next update asks again.
            YoUpdaterService.startActionUpdate(context, appWidgetIds, false, appWidgetManager);
        }

        String cTemp = getSavedCurrentTemp();
        String cityName = getSavedCity();
        loadWeatherResponse();
        String date = getDate();

        long currentTime = System.currentTimeMillis();
        long lastTime = getSavedLastUpdateTime();
        readRawTextFile(R.raw.momma_jokes);

        int jIndex;
        // Throttles joke changes: only a gap above 2000 ms picks a new random line. For example,
        // last 10,000 and now 11,500 give 1,500, so the saved index is reused and both updates
        // show the same joke. The saved time defaults to 0, so the first run always picks a new
        // joke.
        if (currentTime - lastTime > 2000) {
            Random rn = new Random();
            // nextInt's bound is exclusive, so the index stays within tagList; it requires at
            // least one line to have been read.
            jIndex = rn.nextInt(tagList.size());
            saveJokeIndex(jIndex);
            saveLastUpdateTime(currentTime);
        } else {
            // Falls back to index 1 when no index has been saved yet.
            jIndex = getJokeIndex();
        }

        for (int widgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.yo_momma_widget);

            // Update the Pending Intent for the refresh button.
            Intent intent = new Intent(context, YoMommaWidget.class);
            // This broadcast targets this provider with the current ids, so tapping the
            // temperature reruns onUpdate.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);


            // Set the values.
            if (isTempUnitF()) {
                // Appends a single character to the saved reading, which is shown unconverted in
                // this branch.
                remoteViews.setTextViewText(R.id.widget_text_temp, cTemp + (char) 8457);
            } else {
                // Fahrenheit to Celsius in integer arithmetic, which truncates toward zero: 77
                // gives 45*5/9 = 25, and 50 gives 90/9 = 10.
                int cTemperatue = ((Integer.valueOf(cTemp) - 32) * 5) / 9;
                remoteViews.setTextViewText(R.id.widget_text_temp, cTemperatue + "\u2103");
            }

            remoteViews.setTextViewText(R.id.widget_text_city, cityName);

            DecimalFormat df;
            if (mWeatherResponse != null) {
                // The "#" pattern with CEILING rounds up to a whole number, so 72.3 formats as
                // "73" and -3.7 as "-3". The result is then parseable by Integer.valueOf below.
                df = new DecimalFormat("#");
                df.setRoundingMode(RoundingMode.CEILING);
                // Day 0 of the daily data is used for today's high and low.
                String high = df.format(mWeatherResponse.getDaily().getData().get(0).getTemperatureMax());
                String low = df.format(mWeatherResponse.getDaily().getData().get(0).getTemperatureMin());

                if (isTempUnitF()) {
                    remoteViews.setTextViewText(R.id.widget_htemp, "H " + high + "°");
                    remoteViews.setTextViewText(R.id.widget_ltemp, "L " + low + "°");

                } else {
                    // Same integer conversion on the rounded value: a high of "73" gives (41*5)/9
                    // = 205/9 = 22.
                    int cHigh = ((Integer.valueOf(high) - 32) * 5) / 9;
                    int cLow = ((Integer.valueOf(low) - 32) * 5) / 9;
                    remoteViews.setTextViewText(R.id.widget_htemp, "H " + cHigh + "°");
                    remoteViews.setTextViewText(R.id.widget_ltemp, "L " + cLow + "°");

                }
            } else {
                remoteViews.setTextViewText(R.id.widget_htemp, "H NA");
                remoteViews.setTextViewText(R.id.widget_ltemp, "L NA");
            }


            // jIndex comes either from a fresh random pick or from preferences, so every widget
            // shows the same joke.
            remoteViews.setTextViewText(R.id.momma_text, "Yo momma " + tagList.get(jIndex) + "...");

            remoteViews.setTextViewText(R.id.widget_date, date);


            Intent jokeIntent = new Intent(context, JokeActivity.class);

            // Request code 0 and no flags; the activity intent carries no extras.
            PendingIntent pi = PendingIntent.getActivity(context, 0,
                    jokeIntent, 0);


            // Set the pending intent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_text_temp, pendingIntent);


            remoteViews.setOnClickPendingIntent(R.id.momma_text, pi);


            // Tell the AppWidgetManager to perform an update on the current widget.
            Log.d(TAG, "onUpdate: Button");
            // Each widget id gets its own RemoteViews instance built from the same values.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Intentional empty body.
    }

    @Override
    public void onEnabled(Context context) {
        // Intentional empty body.
    }

    @Override
    public void onDisabled(Context context) {
        // Intentional empty body.
    }

    private void updaterPendingIntent(Context context, AppWidgetManager appWidgetManager,
                                      int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int widgetId : appWidgetIds) {

            // Get the remote views
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.yo_momma_widget);


            // The extras use their own string keys rather than EXTRA_APPWIDGET_IDS.
            Intent i = new Intent(context, YoMommaWidget.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra("com.selriza.blondejokewidget.extra.widget_ids", appWidgetIds);
            i.putExtra("com.selriza.blondejokewidget.extra.force_update", true);

            // Set the pending intent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0 /* no requestCode */, i, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_text_temp, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Builds a space-separated string from the full weekday name, the short month name and the day
     * of month, in the default locale.
     */
    private String getDate() {
        Locale locale = Locale.getDefault();
        Calendar cal = Calendar.getInstance();

        String date = cal.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, locale);
        date += (" " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale));
        date += (" " + cal.get(Calendar.DATE));

        return date;
    }

    private int getJokeIndex() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPref.getInt(JOKE_KEY, 1);
    }

    private void saveJokeIndex(int jokeIndex) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit() writes synchronously before returning.
        sharedPref.edit().putInt(JOKE_KEY, jokeIndex).commit();
    }


    private long getSavedLastUpdateTime() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        return sharedPref.getLong(SAVED_TIME_KEY, 0);
    }

    private void saveLastUpdateTime(long time) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPref.edit().putLong(SAVED_TIME_KEY, time).commit();
    }


    private String getSavedCurrentTemp() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPref.getString(CURRENT_TEMP_KEY, "");
    }

    private String getSavedCity() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPref.getString(CITYNAME_KEY, "");
    }


    private void loadWeatherResponse() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();
        String json = sharedPref.getString(WEATHER_RESPONSE_KEY, "");
        // If the stored string yields no object, mWeatherResponse is null and onUpdate shows "H
        // NA" and "L NA".
        mWeatherResponse = gson.fromJson(json, WeatherResponse.class);
    }

    private boolean isUpdateFromService() {
        boolean update = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Read-and-reset: a true value is returned once and cleared immediately.
        if (sharedPref.getBoolean(FROM_SERVICE_KEY, false)) {
            update = true;
            sharedPref.edit().putBoolean(FROM_SERVICE_KEY, false).commit();
        }
        return update;
    }

    // Collects the part before "|" of each line into tagList; the returned text stays empty.
    private String readRawTextFile(int id) {
        InputStream inputStream = mContext.getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        String line;
        StringBuilder text = new StringBuilder();
        try (BufferedReader buf = new BufferedReader(in)) {
            while ((line = buf.readLine()) != null) {
                // Keeps only the text before the first "|" of each line.
                int index = line.indexOf("|");
                String tempTag = line.substring(0, index);
                tagList.add(tempTag);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    public String getEmijoByUnicode(int unicode) {
        // toChars gives one char for a BMP code point and a surrogate pair for supplementary ones.
        return new String(Character.toChars(unicode));
    }

    private boolean isTempUnitF() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true, so temperatures are shown in Fahrenheit until the preference is stored
        // as false.
        return sharedPref.getBoolean(TEMP_UNIT_F_KEY, true);
    }
}
