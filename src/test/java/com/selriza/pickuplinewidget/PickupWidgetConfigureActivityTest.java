/*
 * Drives PickupWidgetConfigureActivity through Robolectric and checks its three outcomes: a
 * finished Celsius setup, a launch without a widget id, and a denied location permission. Each
 * outcome is read from the saved preferences, the result code and intent, and whether the activity
 * is finishing.
 */
package com.selriza.pickuplinewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickupWidgetConfigureActivityTest {

    /**
     * setup() runs the whole launch lifecycle, so whatever the activity checks on start has
     * already happened on return.
     */
    private static Activity configure(Intent intent) {
        return Robolectric.buildActivity(PickupWidgetConfigureActivity.class, intent).setup().get();
    }

    private static Intent forWidget(int id) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    @Test
    public void celsiusSwitchesPreviewAndAddSavesUnitAndLocation() {
        // Granted before launch, so the activity can save a location without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = configure(forWidget(5));
        activity.findViewById(R.id.c_degrees_radio).performClick();
        ImageView preview = activity.findViewById(R.id.widget_preview_image);
        assertEquals(R.drawable.yomomma_widget_preview_c, shadowOf(preview.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.add_button).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default true makes the check fail if the key is missing; false is what the Celsius
        // choice stores.
        assertFalse(prefs.getBoolean("TEMP_UNIT_KEY", true));
        // Delta 0 demands exactly the float values the activity saved.
        assertEquals(37.3861f, prefs.getFloat("LAT_KEY", 0), 0);
        assertEquals(-122.0839f, prefs.getFloat("LONG_KEY", 0), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutWidgetIdFinishesCancelled() {
        Activity activity = configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deniedPermissionFinishes() {
        Activity activity = configure(forWidget(5));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
