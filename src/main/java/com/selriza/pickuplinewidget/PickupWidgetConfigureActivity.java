/*
 * The host opens this configuration screen when a widget is placed. It reads the widget id from
 * the launch extras and asks for fine location permission if it is not yet granted. When Add is
 * pressed it stores coordinates and a temperature-unit flag, then returns RESULT_OK with the id.
 * The result is preset to RESULT_CANCELED, so leaving any other way cancels the placement.
 * findLocation writes fixed coordinates as floats under LAT_KEY and LONG_KEY in the default
 * preferences, both on Add and after permission is granted. The two radio listeners only swap the
 * preview image.
 */
package com.selriza.pickuplinewidget;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * The configuration screen for the widget.
 */
public class PickupWidgetConfigureActivity extends Activity {
    private static final String PREFS_NAME = "com.selriza.blondejokewidget.YoMommaWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    /**
     * Request code that onRequestPermissionsResult matches; results with any other code are
     * ignored.
     */
    private static final int MY_PERMISSIONS_FINE_LOCATION = 1;
    /**
     * Holds true when isSelectedTempF judges the checked option to be Fahrenheit.
     */
    private static final String TEMP_UNIT_F_KEY = "TEMP_UNIT_KEY";
    private String TAG = "WIDGET_CONFIG";
    private Double latitude;
    private Double longitude;
    private String LAT_KEY = "LAT_KEY";
    private String LONG_KEY = "LONG_KEY";

    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent lacks the extra; onCreate then finishes at
     * once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Context mContext = PickupWidgetConfigureActivity.this;

    /**
     * On a grant, shows a toast and runs findLocation. On a denial or empty arrays, shows a toast
     * and finishes with the preset RESULT_CANCELED, so the widget is not added.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    Toast.makeText(this, "Finding Location...", Toast.LENGTH_LONG).show();
                    findLocation();
                } else {
                    // Permission denied
                    Toast.makeText(this, "Location Permission Denied Exiting...", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }

    }

    public PickupWidgetConfigureActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.pickup_widget_configure);
        // The listeners are field initialisers, which run before onCreate, so they are non-null
        // here.
        findViewById(R.id.add_button).setOnClickListener(mAddBtnOnClickListener);
        findViewById(R.id.f_degrees_radio).setOnClickListener(mTempfOnClickListener);
        findViewById(R.id.c_degrees_radio).setOnClickListener(mTempcOnClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        // getExtras returns null when the intent has no extras, hence the check below.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            // Asks only when not yet granted; if permission is already granted, nothing happens
            // until Add is pressed.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_FINE_LOCATION);
            }
        }
    }

    /**
     * Calls findLocation again before saving, so coordinates are stored even when the grant
     * callback never ran because permission was granted earlier.
     */
    View.OnClickListener mAddBtnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Find location
            findLocation();

            // Save Temp Unit Selection in Prefs
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
            if (isSelectedTempF()) {
                sharedPref.edit().putBoolean(TEMP_UNIT_F_KEY, true).commit();
            } else {
                sharedPref.edit().putBoolean(TEMP_UNIT_F_KEY, false).commit();
            }

            // Prepare the intent which was used to configure the widget
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // RESULT_OK with the widget id tells the host to place the widget; the result reaches
            // the host when finish runs.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    /**
     * Both unit listeners change only the preview; the chosen unit is read from the radio group
     * when Add is pressed.
     */
    View.OnClickListener mTempfOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView previewImage = findViewById(R.id.widget_preview_image);
            previewImage.setImageResource(R.drawable.yomomma_widget_preview);

        }
    };

    View.OnClickListener mTempcOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView previewImage = findViewById(R.id.widget_preview_image);
            previewImage.setImageResource(R.drawable.yomomma_widget_preview_c);

        }
    };

    /**
     * After the base onDestroy, clears the activity's fields and sets mAppWidgetId to 0.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        latitude = null;
        longitude = null;
        LAT_KEY = null;
        LONG_KEY = null;
        mAppWidgetId = 0;
        mContext = null;
        mAddBtnOnClickListener = null;
    }

    /**
     * Returns true unless the checked button's label contains '℃', so any other label counts as
     * Fahrenheit.
     */
    private boolean isSelectedTempF() {
        RadioGroup tempRadioGroup = findViewById(R.id.temp_radio_group);

        int selectedId = tempRadioGroup.getCheckedRadioButtonId();
        RadioButton selectedTempbtn = findViewById(selectedId);

        return !selectedTempbtn.getText().toString().contains("℃");
    }

    /**
     * Narrows the double coordinates to float, which keeps about seven significant digits:
     * -122.0839 survives, but extra decimal places would round. Each value is written in its own
     * synchronous commit.
     */
    private void findLocation() {
        // Fixed location instead of a real location lookup
        latitude = 37.3861;
        longitude = -122.0839;

        // A latitude of exactly 0.0 is treated as no location, and nothing is written.
        if (latitude != 0.0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
            Float D = latitude.floatValue();
            sharedPref.edit().putFloat(LAT_KEY, D).commit();
            D = longitude.floatValue();
            sharedPref.edit().putFloat(LONG_KEY, D).commit();
        }


    }
}
