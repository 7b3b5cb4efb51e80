/*
 * Handles each start request on the IntentService worker thread. It saves the widget ids and force
 * flag, fetches the forecast for the saved coordinates, and stores the rounded current
 * temperature, city and whole response in the default shared preferences. It then broadcasts an
 * update to YoMommaWidget for those ids. The preferences are the only link between this service,
 * the widget and JokeActivity, so the key strings must match theirs.
 */
package com.selriza.pickuplinewidget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.johnhiott.darkskyandroidlib.ForecastApi;
import com.johnhiott.darkskyandroidlib.models.WeatherResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the forecast for the location saved by PickupWidgetConfigureActivity, saves what
 * YoMommaWidget shows and has those widgets redrawn.
 */
public class YoUpdaterService extends IntentService {

    private static final String TAG = "YoUpdaterService";
    /**
     * Written by startActionUpdate and read back in onHandleIntent, so both sides must use the
     * same strings.
     */
    private static final String EXTRA_WIDGET_IDS = "com.selriza.blondejokewidget.extra.widget_ids";
    private static final String EXTRA_FORCE_UPDATE = "com.selriza.blondejokewidget.extra.force_update";

    /**
     * Literal keys that the configure screen, the widget and the tests read or write too; renaming
     * one here breaks that link.
     */
    private String INTENT_DATA_KEY = "MOMMA_INTENT_DATA_KEY";
    private String LAT_KEY = "LAT_KEY";
    private String LONG_KEY = "LONG_KEY";
    private String FROM_SERVICE_KEY = "FROM_SERVICE_KEY";
    private String CURRENT_TEMP_KEY = "C_TEMP_KEY";
    private String CITYNAME_KEY = "CITY_KEY";
    private String WEATHER_RESPONSE_KEY = "WEATHER_RESPONSE_KEY";

    public YoUpdaterService() {
        super("YoUpdaterService");
    }

    /**
     * Only packs the ids and force flag into an explicit intent for this service; the work happens
     * later in onHandleIntent.
     */
    public static void startActionUpdate(Context context, int[] appWidgetIds, boolean forceUpdate,
                                         AppWidgetManager appWidgetManager) {
        Intent intent = new Intent(context, YoUpdaterService.class);
        intent.putExtra(EXTRA_WIDGET_IDS, appWidgetIds);
        intent.putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int[] appWidgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();

        // JokeActivity's Close refreshes the widgets saved here.
        IntentData iData = new IntentData();
        iData.setWidgetIds(appWidgetIds);
        iData.setForceUpdate(intent.getBooleanExtra(EXTRA_FORCE_UPDATE, false));
        // Saved before the fetch, so the ids survive even when the fetch fails and returns early.
        sharedPref.edit().putString(INTENT_DATA_KEY, gson.toJson(iData)).commit();

        // Stored as floats and widened to double; with nothing saved, both default to 0 and the
        // fetch asks for 0,0.
        double latitude = sharedPref.getFloat(LAT_KEY, 0);
        double longitude = sharedPref.getFloat(LONG_KEY, 0);
        WeatherResponse weatherResponse;
        try {
            weatherResponse = ForecastApi.getForecast(latitude, longitude);
        } catch (IOException e) {
            // The widget keeps showing the data saved last time.
            Log.d(TAG, "onHandleIntent: forecast not fetched " + e.getMessage());
            return;
        }

        // One editor collects every result so a single commit writes them together; e.g. a current
        // temperature of 71.6 is saved as "72".
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saved in whole degrees Fahrenheit; the widget converts to Celsius itself.
        editor.putString(CURRENT_TEMP_KEY,
                String.valueOf(Math.round(weatherResponse.getCurrently().getTemperature())));
        // Null when the geocoder fails or finds nothing, and then the last saved city is kept.
        String cityName = findCity(latitude, longitude);
        if (cityName != null) {
            editor.putString(CITYNAME_KEY, cityName);
        }
        editor.putString(WEATHER_RESPONSE_KEY, gson.toJson(weatherResponse));
        // Tells the widget that this update needs no new fetch.
        editor.putBoolean(FROM_SERVICE_KEY, true);
        // commit writes synchronously, so the values and the flag are stored before the broadcast
        // below goes out.
        editor.commit();

        // Explicit broadcast to YoMommaWidget alone, carrying the ids from the start request,
        // which are null if that extra was missing.
        Intent updateIntent = new Intent(this, YoMommaWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        sendBroadcast(updateIntent);
    }

    /**
     * Returns the locality of the first match, or null on IOException, an empty result or an
     * address without a locality.
     */
    private String findCity(double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            Log.d(TAG, "findCity: " + e.getMessage());
        }
        return null;
    }
}
