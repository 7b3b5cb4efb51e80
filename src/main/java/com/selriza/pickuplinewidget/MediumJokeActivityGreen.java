/*
 * Shows one pickup line from the raw pickup_lines resource in a fixed-size, centred window,
 * choosing it by the "JokeIndex" extra of the launching intent. onCreate parses the resource into
 * two parallel lists, fills the setup and punchline views, and wires the close button. That button
 * sends an ACTION_APPWIDGET_UPDATE broadcast to PickupMediumWidgetGreen for the widget ids that
 * came with the launch intent, then finishes. onResume sets up Appodeal banner, MREC and native
 * ads each time the activity comes to the front, and binds the first loaded native ad to the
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

public class MediumJokeActivityGreen extends Activity {

    /**
     * Set only inside the close-button handler, from the launch extras.
     */
    private int mAppWidgetId;
    /**
     * Holds the first native ad delivered to onNativeLoaded so it can be bound to the
     * content-stream view.
     */
    private NativeAd mNativeAd;

    private String TAG = "MediumJokeActivityGreen";

    /**
     * Setup halves of the resource lines in file order; entry i here and entry i in punchList come
     * from the same line.
     */
    private List<String> tagList = new ArrayList<>();

    private List<String> punchList = new ArrayList<>();

    /**
     * Preference key shared with the widget providers, which write their chosen index under it;
     * getSavedJokeIndex reads it back with 0 as the default.
     */
    private final String JOKE_KEY = "JOKE_KEY";

    /**
     * Key under which the providers store IntentData as Gson JSON.
     */
    private String INTENT_DATA_KEY = "INTENT_DATA_KEY";

    private String URI_SCHEME = "EFGH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: MediumJokeActivityGreen launched");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_activity_joke);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Sizes are given in dp and converted to pixels, so at density 2.0 the window is 700 px
        // wide and 1170 px high; setAttributes applies the changed params.
        params.height = dpToPx(585);
        params.width = dpToPx(350);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);


        // Must run before the text views are filled, because it fills tagList and punchList; its
        // returned string is not used here.
        readRawTextFile(R.raw.pickup_lines);

        Intent intentT = getIntent();
        //Create extras from intent
        final Bundle[] extras = {intentT.getExtras()};

        // getInt yields 0 when the extra is missing, which shows the first line; the index has to
        // be below the number of lines, or get() throws IndexOutOfBoundsException.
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
                // Returns the array the widget stored; if absent, null is forwarded.
                final int[] appWidgetIds = extras[0].getIntArray(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS);

                //Create a result intent to tell appWidgetManager that we are finished
                Intent resultValue = new Intent();
                // With no id extra this is INVALID_APPWIDGET_ID (0), and that value is returned
                // too.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // The result reaches only a caller that started this activity for a result, and
                // only once finish() runs below.
                setResult(RESULT_OK, resultValue);
                getSavedIntentData();

                //create new broadcast intent that targets the PickupMediumWidgetGreen provider
                Intent jokeIntent = new Intent (getApplicationContext(), PickupMediumWidgetGreen.class);
                Log.d(TAG, "onClick: mAppWidgetID" + mAppWidgetId);
                // Intents that differ only in extras count as the same for PendingIntent matching,
                // so this per-widget URI keeps each widget's broadcast distinct under request code
                // 0 and FLAG_UPDATE_CURRENT.
                Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(mAppWidgetId));
                jokeIntent.setData(data);
                // Uses the standard widget update action, so the receiving provider handles it
                // like a system update for the ids in EXTRA_APPWIDGET_IDS.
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
                    // send() throws PendingIntent.CanceledException if the intent was cancelled;
                    // the catch only logs it, and finish() still runs.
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

        // Runs on every resume, so the whole ad setup, including initialize, cache and show,
        // repeats each time the activity returns to the foreground.
        Appodeal.getUserSettings(this);

        Appodeal.setAutoCacheNativeIcons(true);
        Appodeal.setAutoCacheNativeImages(false);
        Appodeal.setLogging(false);

        String appKey = "YOUR_APPODEAL_APP_KEY";


        // Tell the SDK which views in this layout hold the banner and MREC ads.
        Appodeal.setBannerViewId(R.id.appodealBannerView);

        Appodeal.setMrecViewId(R.id.appodealMrecView);

        Appodeal.initialize(this, appKey, 768);
        Appodeal.cache(this, 512, 3);
        Appodeal.show(this, 256);
        // Needed because inside the anonymous NativeCallbacks, "this" is the callback object,
        // while findViewById must be called on the activity.
        final Activity green = this;


        Appodeal.setNativeCallbacks(new NativeCallbacks() {
            @Override
            public void onNativeLoaded(List<NativeAd> nativeAdList) {

                // Only the first ad in the delivered list is kept and shown.
                mNativeAd = nativeAdList.get(0);
                if (nativeAdList.size() > 1) {
                }

                Log.d(TAG, "onNativeLoaded: ad 0 loaded");
                NativeAdViewContentStream nav_cs = green.findViewById(R.id.native_ad_view_content_stream);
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
     * Splits each line at its first '|': "A|B" gives tag "A" and punch "B", while "x|y|z" gives
     * "x" and "y|z". Each line must contain a '|'. The parsed data ends up in the two lists, not
     * in the returned string; an IOException returns null.
     */
    private String readRawTextFile(int id)
    {
        InputStream inputStream = getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        String line;

        StringBuilder text = new StringBuilder();

        // Try-with-resources closes the reader, and with it the raw stream, whether reading ends
        // normally or fails.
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
     * Reads the index a provider saved under JOKE_KEY in the default shared preferences, or 0 if
     * none was saved.
     */
    private int getSavedJokeIndex(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        return sharedPref.getInt(JOKE_KEY, 0);
    }

    /**
     * Decodes the IntentData JSON written by a provider's saveIntentData, from the same default
     * preferences.
     */
    private IntentData getSavedIntentData(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        String json = sharedPref.getString(INTENT_DATA_KEY, "");

        return gson.fromJson(json, IntentData.class);

    }


    /**
     * Multiplies by the system display density and truncates the result, so 585 dp at density 1.5
     * is 877.5, giving 877 px. Uses the system Resources, not this activity's own.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }


}
