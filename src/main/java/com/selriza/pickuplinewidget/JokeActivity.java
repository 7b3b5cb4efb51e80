/*
 * Shows one joke in a resized window and sends the widget a refresh when the window is closed.
 * onCreate loads every tagline|punchline pair from a raw resource into two parallel lists, then
 * shows the pair at the index saved in shared preferences. The close button rebuilds the widget ID
 * array from JSON in shared preferences, broadcasts ACTION_APPWIDGET_UPDATE to YoMommaWidget
 * through a PendingIntent, and finishes. onResume sets up Appodeal ads each time the activity
 * comes forward and fills the native ad view when an ad loads.
 */
package com.selriza.pickuplinewidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.native_ad.views.NativeAdViewContentStream;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class JokeActivity extends Activity {

    private String TAG = "JokeActivity";
    private int mAppWidgetId;
    /**
     * Parallel to punchList: entry i of each comes from the same resource line, so both are filled
     * together and read with the same index.
     */
    private List<String> tagList = new ArrayList<>();
    private List<String> punchList = new ArrayList<>();
    private final String JOKE_KEY = "MOMMA_JOKE_KEY";
    private String INTENT_DATA_KEY = "MOMMA_INTENT_DATA_KEY";
    private NativeAd mNativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_joke);

        // Height and width are converted from dp, while x and y are raw pixel offsets; y shifts
        // the window 50 px from where its gravity places it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.height = dpToPx(585);
        params.width = dpToPx(400);
        params.y = -50;

        getWindow().setAttributes(params);



        // Its return value is ignored; the call is needed because it fills tagList and punchList,
        // which the lines below index.
        readRawTextFile(R.raw.momma_jokes);

        // Defaults to 0 when nothing was saved; a stored index at or past the list size makes get
        // throw IndexOutOfBoundsException.
        final int jIndex = getSavedJokeIndex();

        TextView tagLine = findViewById(R.id.tagline_text);
        TextView punchLine = findViewById(R.id.punchline_text);
        tagLine.setText("Yo momma " + tagList.get(jIndex) + "...");
        punchLine.setText(punchList.get(jIndex));

        Button closeBtn = findViewById(R.id.joke_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Gson gives null for the empty default, so the JSON must be saved under this key
                // before the button is pressed.
                IntentData iData = getSavedIntentData();

                Intent intent = new Intent(getApplicationContext(), YoMommaWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, iData.getWidgetIds());

                // Request code 0 with no data URI means every press matches one PendingIntent;
                // FLAG_UPDATE_CURRENT puts the current ID array into its extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    Log.d(TAG, "forceUpdate: try pending intent");
                    pendingIntent.send();
                } catch (Exception e) {
                    Log.d(TAG, "forceUpdate: " + e.getMessage());
                }
                // Runs whether or not the send succeeded, because a failure is only logged.
                finish();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mNativeAd = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // SETUP ADS

        Appodeal.getUserSettings(this);
        // This block runs on every resume, so Appodeal is initialized and the native callbacks are
        // set again each time the activity returns to the foreground.
        Appodeal.setAutoCacheNativeIcons(true);
        Appodeal.setAutoCacheNativeImages(false);
        Appodeal.setLogging(BuildConfig.DEBUG);
        String appKey = "YOUR_APPODEAL_APP_KEY";
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.setMrecViewId(R.id.appodealMrecView);
        Appodeal.initialize(this, appKey, 772);
        Appodeal.cache(this, 512, 3);

        Appodeal.show(this, 256);

        final Activity activity = this;
        Appodeal.setNativeCallbacks(new NativeCallbacks() {
            @Override
            public void onNativeLoaded(List<NativeAd> nativeAds) {
                // Only the first ad is used; an empty list would make get(0) throw.
                mNativeAd = nativeAds.get(0);
                if (nativeAds.size() > 1) {
                    // there are more native ads
                }
                // Use native ad object
                Log.d(TAG, "onNativeLoaded: ad loaded");

                // The layout must contain native_ad_view_content_stream, or setNativeAd is called
                // on null.
                NativeAdViewContentStream nav_cs = activity.findViewById(R.id.native_ad_view_content_stream);

                nav_cs.setNativeAd(mNativeAd);

            }

            @Override
            public void onNativeFailedToLoad() {
                Log.d(TAG, "onNativeLoaded: ad loaded FAILED");
            }

            @Override
            public void onNativeShown(NativeAd nativeAd) {
                Log.d(TAG, "onNativeLoaded: ad loaded SHOWN");
            }

            @Override
            public void onNativeClicked(NativeAd nativeAd) {

            }
        });


    }

    /**
     * Splits each line at its first '|': "a|b|c" gives tag "a" and punch "b|c". A line without '|'
     * gives index -1, and substring(0, -1) throws. On IOException it returns null, and the lists
     * keep the lines read before the failure.
     */
    private String readRawTextFile(int id) {
        InputStream inputStream = getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        String line;
        StringBuilder text = new StringBuilder();
        try (BufferedReader buf = new BufferedReader(in)) {
            while ((line = buf.readLine()) != null) {
                int index = line.indexOf("|");
                String tempTag = line.substring(0, index);
                String tempPunch = line.substring(index + 1, line.length());

                tagList.add(tempTag);
                punchList.add(tempPunch);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    private int getSavedJokeIndex() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getInt(JOKE_KEY, 0);
    }

    private IntentData getSavedIntentData() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        // The empty-string default makes fromJson return null rather than an empty IntentData.
        String json = sharedPref.getString(INTENT_DATA_KEY, "");

        return gson.fromJson(json, IntentData.class);
    }

    /**
     * Uses the system display density rather than this activity's resources: at density 2.625, 585
     * dp is 1535.625, and the cast truncates it to 1535.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
