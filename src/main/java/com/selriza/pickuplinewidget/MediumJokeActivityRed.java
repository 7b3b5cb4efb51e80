/*
 * Displays a pickup line chosen by the launch intent's "JokeIndex" extra in a centred, fixed-size
 * window. onCreate reads the raw pickup_lines resource into matching setup and punchline lists
 * before filling the two text views. The close button broadcasts ACTION_APPWIDGET_UPDATE to
 * PickupMediumWidgetRed with the received widget ids and then ends the activity. onResume
 * configures Appodeal ads on every resume; when native ads arrive, the first one is placed in the
 * content-stream view.
 */
package com.selriza.pickuplinewidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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

public class MediumJokeActivityRed extends Activity {

    /**
     * Filled from EXTRA_APPWIDGET_ID only when the close button is clicked.
     */
    private int mAppWidgetId;
    /**
     * The native ad taken from the loaded list and handed to the content-stream view.
     */
    private NativeAd mNativeAd;

    private String TAG = "MediumJokeActivityRed";

    /**
     * Text before the '|' of each resource line; it stays index-aligned with punchList because
     * both are appended in the same loop.
     */
    private List<String> tagList = new ArrayList<>();

    private List<String> punchList = new ArrayList<>();

    /**
     * Same preference key the widget providers use for their random index, read back by
     * getSavedJokeIndex.
     */
    private final String JOKE_KEY = "JOKE_KEY";

    /**
     * Key of the Gson-encoded IntentData that the providers store with their widget ids.
     */
    private String INTENT_DATA_KEY = "INTENT_DATA_KEY";

    private String URI_SCHEME = "EFGH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: MediumJokeActivityRed launched");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_activity_joke);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Converted from dp so the window keeps the same physical size on any screen; at density
        // 3.0 this gives 1050 by 1755 px.
        params.height = dpToPx(585);
        params.width = dpToPx(350);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);


        // Fills tagList and punchList, which the get(jIndex) calls below depend on.
        readRawTextFile(R.raw.pickup_lines);

        Intent intentT = getIntent();
        //Create extras from intent
        final Bundle[] extras = {intentT.getExtras()};

        // A missing extra reads as 0. An index at or above the number of lines makes the get calls
        // below throw.
        final int jIndex = extras[0].getInt("JokeIndex");


        TextView tagLine = findViewById(R.id.tagline_text);
        TextView punchLine = findViewById(R.id.punchline_text);

        tagLine.setText(tagList.get(jIndex) + "...");
        punchLine.setText(punchList.get(jIndex));


        Button closeBtn = findViewById(R.id.joke_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener(){


            @Override
            public void onClick(View v) {

                //Get useful data from our intent (what widget the user clicked)
                mAppWidgetId = extras[0].getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                // Reads the array the widget stored; if absent, null is forwarded.
                final int[] appWidgetIds = extras[0].getIntArray(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS);

                //Create a result intent to tell appWidgetManager that we are finished
                Intent resultValue = new Intent();
                // Falls back to INVALID_APPWIDGET_ID (0) when the launch intent carried no widget
                // id.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // The result is handed back only when finish() runs, and only if the caller asked
                // for one.
                setResult(RESULT_OK, resultValue);
                getSavedIntentData();

                //create new broadcast intent that targets the PickupMediumWidgetRed provider
                Intent jokeIntent = new Intent (getApplicationContext(), PickupMediumWidgetRed.class);
                Log.d(TAG, "onClick: mAppWidgetID" + mAppWidgetId);
                // The data URI is part of intent matching while extras are not, so each widget
                // gets its own PendingIntent even though all use request code 0.
                Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(mAppWidgetId));
                jokeIntent.setData(data);
                // ACTION_APPWIDGET_UPDATE makes the provider treat this as a regular update for
                // the ids in the extra below.
                jokeIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                jokeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                //wrap the update broadcast in a pending intent
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        0, // requestCode, not used
                        jokeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                //invoke updateAppWidget
                try {
                    Log.d(TAG, "forceUpdate: try pending intent");
                    // A cancelled PendingIntent throws CanceledException; it is only logged, and
                    // the activity closes anyway.
                    pendingIntent.send();
                } catch (Exception e) {
                  Log.d(TAG, "forceUpdate: " + e.getMessage());
                }


                //destroy this activity and return the intent result
                finish();


            }
        });


    }


    @Override
    protected void onResume() {
        super.onResume();

        // Everything here repeats on each resume, so the SDK is initialised and ads are cached and
        // shown again whenever the activity comes back.
        Appodeal.getUserSettings(this);

        Appodeal.setAutoCacheNativeIcons(true);
        Appodeal.setAutoCacheNativeImages(false);
        Appodeal.setLogging(false);

        String appKey = "YOUR_APPODEAL_APP_KEY";


        // Points the SDK at the views in this layout that show the banner and MREC ads.
        Appodeal.setBannerViewId(R.id.appodealBannerView);

        Appodeal.setMrecViewId(R.id.appodealMrecView);

        Appodeal.initialize(this, appKey, 768);
        Appodeal.cache(this, 512, 3);
        Appodeal.show(this, 256);
        // The anonymous callback's "this" is not the activity, so this reference is kept for the
        // findViewById call inside it.
        final Activity red = this;


        Appodeal.setNativeCallbacks(new NativeCallbacks() {
            @Override
            public void onNativeLoaded(List<NativeAd> nativeAdList) {

                // Takes the first ad only; any others in the list are not shown.
                mNativeAd = nativeAdList.get(0);
                if (nativeAdList.size() > 1) {
                }

                Log.d(TAG, "onNativeLoaded: ad 0 loaded");
                // Finds the ad view in the layout inflated in onCreate.
                NativeAdViewContentStream nav_cs = red.findViewById(R.id.native_ad_view_content_stream);
                // Set Native Ad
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
     * Reads the resource line by line and splits each line at its first '|' into setup and
     * punchline: "P|Q" adds "P" to tagList and "Q" to punchList. Every line needs a '|'. Results
     * are used through the lists; null is returned on IOException.
     */
    private String readRawTextFile(int id)
    {
        InputStream inputStream = getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        String line;

        StringBuilder text = new StringBuilder();

        // Closing the BufferedReader also closes the wrapped reader and the resource stream.
        try (BufferedReader buf = new BufferedReader(in)) {
            while (( line = buf.readLine()) != null) {

                int index = line.indexOf("|");
                Log.d(TAG, "readRawTextFile: line" + line);
                Log.d(TAG, "readRawTextFile: index" + index);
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

    /**
     * Returns the int stored under JOKE_KEY in the default preferences, or 0 when it is absent.
     */
    private int getSavedJokeIndex(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        return sharedPref.getInt(JOKE_KEY, 0);
    }

    /**
     * Parses, with Gson, the JSON that a provider's saveIntentData stored under INTENT_DATA_KEY.
     */
    private IntentData getSavedIntentData(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        String json = sharedPref.getString(INTENT_DATA_KEY, "");

        return gson.fromJson(json, IntentData.class);

    }


    /**
     * Scales dp by the system density and drops the fraction, so 350 dp at density 2.625 is
     * 918.75, giving 918 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }


}
