/*
 * Tests YoMommaWidget, YoUpdaterService and JokeActivity together through WidgetHost, with
 * HostGeocoder answering geocodes and a forecast server serving a temporary file in each test.
 * Most tests seed the default shared preferences with the keys the service writes, then place or
 * update the widget and compare the temperature, city, date or joke views. The preferences carry
 * everything between the three parts: the saved forecast and flag, the joke index, and the widget
 * ids that JokeActivity's Close sends back.
 */
package com.selriza.pickuplinewidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selriza.pickuplinewidget.WidgetHost.isTag;
import static com.selriza.pickuplinewidget.WidgetHost.lines;
import static com.selriza.pickuplinewidget.WidgetHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import forecastserver.ForecastServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class YoMommaWidgetTest {

    /**
     * The service rounds the current 71.6 to 72, and the widget shows the daily 80.1 as 81 and
     * 60.0 as 60 in Fahrenheit.
     */
    private static final String FORECAST = "{\"currently\":{\"temperature\":71.6},"
            + "\"daily\":{\"data\":[{\"temperatureMax\":80.1,\"temperatureMin\":60.0}]}}";

    private final WidgetHost host = new WidgetHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    private Path forecast;
    private HttpServer forecastServer;

    @Before
    public void startForecastServer() throws Exception {
        // A fresh file for each test, deleted in stopForecastServer after the server stops.
        forecast = Files.createTempFile("forecast", ".json");
        Files.write(forecast, FORECAST.getBytes("UTF-8"));
        forecastServer = ForecastServer.start(forecast);
    }

    @After
    public void stopForecastServer() throws Exception {
        forecastServer.stop(0);
        Files.delete(forecast);
    }

    /**
     * Seeds a saved forecast whose "75" differs from the served 71.6, so the tests can tell saved
     * data from a new fetch.
     */
    private void saveForecast() {
        prefs.edit().putString("C_TEMP_KEY", "75").putString("CITY_KEY", "Springfield")
                .putString("WEATHER_RESPONSE_KEY", FORECAST).commit();
    }

    private String[] texts(int id) {
        return new String[] {host.text(id, R.id.widget_text_temp), host.text(id, R.id.widget_text_city),
                host.text(id, R.id.widget_htemp), host.text(id, R.id.widget_ltemp)};
    }

    private String mommaTag(int index) throws Exception {
        return lines(R.raw.momma_jokes).get(index).split("\\|")[0];
    }

    @Test
    public void showsSavedForecastInChosenUnit() throws Exception {
        saveForecast();
        int id = host.place(YoMommaWidget.class);
        // With TEMP_UNIT_KEY unset, Fahrenheit is expected.
        assertArrayEquals(new String[] {"75℉", "Springfield", "H 81°", "L 60°"}, texts(id));
        assertEquals(String.format("%tA %<tb %<te", Calendar.getInstance()), host.text(id, R.id.widget_date));
        String joke = host.text(id, R.id.momma_text);
        assertTrue(joke.startsWith("Yo momma ") && joke.endsWith("..."));
        // Index 9 skips "Yo momma " and the end drops the dots, leaving the tag to look up.
        assertTrue(isTag(R.raw.momma_jokes, joke.substring(9, joke.length() - 3)));

        prefs.edit().putBoolean("TEMP_UNIT_KEY", false).commit();
        host.update(YoMommaWidget.class, id);
        // The expected values match (F−32)×5/9 with the fraction dropped: 75 gives 23.9 → 23, 81
        // gives 27.2 → 27, and 60 gives 15.6 → 15.
        assertArrayEquals(new String[] {"23℃", "Springfield", "H 27°", "L 15°"}, texts(id));
    }

    @Test
    public void withoutForecastShowsNotAvailable() throws Exception {
        // No WEATHER_RESPONSE_KEY is saved, so the high and low fall back to NA.
        int id = host.place(YoMommaWidget.class);
        assertEquals("H NA", host.text(id, R.id.widget_htemp));
        assertEquals("L NA", host.text(id, R.id.widget_ltemp));
    }

    @Test
    public void updateWithinTwoSecondsKeepsTheJoke() throws Exception {
        int id = host.place(YoMommaWidget.class);
        // Picks an index other than the joke on screen, so the assertion passes only if the update
        // shows the saved MOMMA_JOKE_KEY index.
        int other = host.text(id, R.id.momma_text).equals("Yo momma " + mommaTag(0) + "...") ? 1 : 0;
        prefs.edit().putInt("MOMMA_JOKE_KEY", other).commit();
        host.update(YoMommaWidget.class, id);
        assertEquals("Yo momma " + mommaTag(other) + "...", host.text(id, R.id.momma_text));
    }

    @Test
    public void updateFromServiceClearsTheFlagAndStartsNoService() throws Exception {
        saveForecast();
        // Marks the update as coming from the service; the widget must reset the flag and start no
        // fetch.
        prefs.edit().putBoolean("FROM_SERVICE_KEY", true).commit();
        host.place(YoMommaWidget.class);
        assertFalse(prefs.getBoolean("FROM_SERVICE_KEY", true));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void serviceSavesForecastAndWidgetRedrawsFromIt() throws Exception {
        // Bound, not placed, so the coordinates are saved before the first update.
        int id = host.bind(YoMommaWidget.class);
        prefs.edit().putFloat("LAT_KEY", 37.3861f).putFloat("LONG_KEY", -122.0839f).commit();
        host.update(YoMommaWidget.class, id);
        host.runStartedServices();
        assertEquals("72", prefs.getString("C_TEMP_KEY", null));
        assertEquals(HostGeocoder.CITY, prefs.getString("CITY_KEY", null));
        assertTrue(prefs.getString("WEATHER_RESPONSE_KEY", "").contains("80.1"));
        assertArrayEquals(new String[] {"72℉", HostGeocoder.CITY, "H 81°", "L 60°"}, texts(id));
        // The service's redraw comes with FROM_SERVICE_KEY set, so no second service start
        // follows.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void serviceWithServerUnreachableKeepsSavedData() throws Exception {
        // Stopped first, so the fetch fails and the service returns before writing anything.
        forecastServer.stop(0);
        saveForecast();
        int id = host.place(YoMommaWidget.class);
        host.runStartedServices();
        assertEquals("75", prefs.getString("C_TEMP_KEY", null));
        assertEquals("Springfield", prefs.getString("CITY_KEY", null));
        assertEquals(FORECAST, prefs.getString("WEATHER_RESPONSE_KEY", null));
        assertArrayEquals(new String[] {"75℉", "Springfield", "H 81°", "L 60°"}, texts(id));
    }

    @Test
    public void jokePopupShowsSavedJokeAndCloseUpdatesSavedWidgets() throws Exception {
        // Ids 7 and 9 need not be bound; the check is only that Close sends them back to
        // YoMommaWidget.
        prefs.edit().putInt("MOMMA_JOKE_KEY", 2)
                .putString("MOMMA_INTENT_DATA_KEY", "{\"widgetIds\":[7,9]}").commit();
        Activity popup = Robolectric.buildActivity(JokeActivity.class).setup().get();
        String[] line = lines(R.raw.momma_jokes).get(2).split("\\|");
        assertEquals("Yo momma " + line[0] + "...", text(popup, R.id.tagline_text));
        assertEquals(line[1], text(popup, R.id.punchline_text));
        popup.findViewById(R.id.joke_close_btn).performClick();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals(YoMommaWidget.class.getName(), sent.get(0).getComponent().getClassName());
        assertArrayEquals(new int[] {7, 9}, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void mediumWidgetUpdatedLastLeavesYoMommaJokeAndIdsAlone() throws Exception {
        int momma = host.place(YoMommaWidget.class);
        host.runStartedServices();
        int medium = host.place(PickupMediumWidget.class);
        String mediumText = host.text(medium, R.id.pickup_widget_text);
        // The medium widget was updated after the YoMomma one, yet Close on the YoMomma popup must
        // redraw only the YoMomma ids and leave the medium text as it was.
        host.tap(momma, R.id.momma_text);
        Activity popup = host.openStarted();
        assertEquals(host.text(momma, R.id.momma_text), text(popup, R.id.tagline_text));
        popup.findViewById(R.id.joke_close_btn).performClick();
        host.deliverSent();
        assertEquals(mediumText, host.text(medium, R.id.pickup_widget_text));
    }
}
