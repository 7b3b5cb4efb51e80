/*
 * Walks every widget through a launcher's steps in one Robolectric test and prints what each shows
 * instead of asserting, so the output is read by eye. Each step goes through WidgetHost, which
 * binds ids, delivers broadcasts and runs YoUpdaterService by hand. Order matters: a tap, a Close
 * or a service start only takes effect once its broadcasts are delivered or its service is run.
 * The YoMomma part needs HostGeocoder for the city and the forecast server for the fetch.
 */
package com.selriza.pickuplinewidget;

import static com.selriza.pickuplinewidget.WidgetHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import forecastserver.ForecastServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the launcher. It places each widget, taps it, opens what the tap starts,
 * presses Close, and prints what each widget and popup shows. Run: mvn test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class HomeScreen {

    /**
     * Created in start, so each run gets a fresh host with Robolectric's manifest receivers
     * cleared.
     */
    private WidgetHost host;

    @Test
    public void start() throws Exception {
        host = new WidgetHost();
        // Stopped in the finally block so that a failing step does not leave the server running.
        HttpServer forecastServer = ForecastServer.start(Paths.get("stubs", "forecast.json"));
        try {
            int small = host.place(PickupSmallWidget.class);
            show("PickupSmallWidget", small, R.id.smallwidget_btn);
            host.tap(small, R.id.smallwidget_btn);
            popup();

            // Each colour gets its own widget, shown again after Close because Close's broadcast
            // redraws it.
            for (Class<?> provider : new Class<?>[] {PickupMediumWidget.class, PickupMediumWidgetBlue.class,
                    PickupMediumWidgetGreen.class, PickupMediumWidgetRed.class}) {
                int id = host.place(provider);
                show(provider.getSimpleName(), id, R.id.pickup_widget_text);
                host.tap(id, R.id.pickup_widget_text);
                popup();
                show(provider.getSimpleName() + " after Close", id, R.id.pickup_widget_text);
            }

            // Bound without an update so the configure screen runs first, as a launcher does
            // before a widget's first update.
            int momma = host.bind(YoMommaWidget.class);
            configure(momma, R.id.f_degrees_radio);
            host.update(YoMommaWidget.class, momma);
            showYoMomma("placed", momma);
            // The update only starts YoUpdaterService; running it saves the forecast and
            // broadcasts the redraw printed next.
            host.runStartedServices();
            showYoMomma("after YoUpdaterService", momma);
            host.tap(momma, R.id.widget_text_temp);
            host.runStartedServices();
            showYoMomma("after a tap on the temperature", momma);
            host.tap(momma, R.id.momma_text);
            popup();
            host.runStartedServices();
            showYoMomma("after Close", momma);
            // Reconfiguring the same id with the Celsius radio and updating again should change
            // the printed temperatures.
            configure(momma, R.id.c_degrees_radio);
            host.update(YoMommaWidget.class, momma);
            host.runStartedServices();
            showYoMomma("configured in ℃", momma);
        } finally {
            forecastServer.stop(0);
        }
    }

    /**
     * Grants any permission the screen asked for by answering request code 1 with a grant, then
     * picks the unit radio and presses Add. It prints the unit and the result code and id that
     * were set; the id prints as -1 when the result carries none.
     */
    private void configure(int widgetId, int unitRadio) {
        Activity activity = Robolectric.buildActivity(PickupWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            String[] permissions = request.requestedPermissions;
            System.out.println("PickupWidgetConfigureActivity asks for " + String.join(", ", permissions) + ": granted");
            shadowOf(host.app).grantPermissions(permissions);
            activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        activity.findViewById(unitRadio).performClick();
        activity.findViewById(R.id.add_button).performClick();
        System.out.println("PickupWidgetConfigureActivity: " + text(activity, unitRadio) + ", Add: result "
                + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + " for widget " + shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /**
     * Opens the activity the last tap started, prints its two lines and presses Close, then
     * delivers Close's broadcasts so the next show sees the redraw.
     */
    private void popup() throws Exception {
        Activity activity = host.openStarted();
        System.out.println("  popup " + activity.getClass().getSimpleName() + ": "
                + text(activity, R.id.tagline_text) + " / " + text(activity, R.id.punchline_text));
        activity.findViewById(R.id.joke_close_btn).performClick();
        System.out.println("  Close: " + (activity.isFinishing() ? "finished" : "still open"));
        host.deliverSent();
    }

    private void showYoMomma(String when, int widgetId) {
        show("YoMommaWidget " + when, widgetId, R.id.widget_text_temp, R.id.widget_text_city,
                R.id.widget_htemp, R.id.widget_ltemp, R.id.widget_date, R.id.momma_text);
    }

    /**
     * Prints the name followed by each view's text in brackets.
     */
    private void show(String name, int widgetId, int... viewIds) {
        StringBuilder line = new StringBuilder(name).append(':');
        for (int viewId : viewIds) {
            line.append(" [").append(host.text(widgetId, viewId)).append(']');
        }
        System.out.println(line);
    }
}
