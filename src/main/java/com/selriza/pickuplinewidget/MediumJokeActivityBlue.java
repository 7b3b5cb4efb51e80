/*
 * Shows one pickup line in a centered window and refreshes the blue medium widget on close.
 * onCreate loads parallel tagline and punchline lists from a raw resource and shows the pair at
 * the launching intent's "JokeIndex". The close button takes the widget ID and ID array from those
 * extras and sets an OK result. It then broadcasts ACTION_APPWIDGET_UPDATE to
 * PickupMediumWidgetBlue through a PendingIntent keyed by a per-widget data URI and finishes.
 * onResume sets up Appodeal ads and binds a native ad to its view once one loads.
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

public class MediumJokeActivityBlue extends Activity {

    private String TAG = "MediumJokeActivityBlue";
    private int mAppWidgetId;
    private List<String> tagList = new ArrayList<>();
    private List<String> punchList = new ArrayList<>();
    private final String JOKE_KEY = "JOKE_KEY";
    private String INTENT_DATA_KEY = "INTENT_DATA_KEY";
    /**
     * Scheme of the data URI that carries the widget ID on the update intent.
     */
    private String URI_SCHEME = "EFGH";

    private NativeAd mNativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: MediumJokeActivityBlue launched");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.small_activity_joke);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // SETTING UP WINDOW LAYOUT
        params.height = dpToPx(585);
        // The dp sizes are turned into pixels by dpToPx; for example, 585 dp is 1170 px at density
        // 2.0.
        params.width = dpToPx(350);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);


        // Has to come before the list lookups below, which depend on the entries it adds; its
        // return value is ignored.
        readRawTextFile(R.raw.pickup_lines);

        final Intent intent = getIntent();
        // The click listener reads the bundle through this final array. If the intent has no
        // extras, getExtras returns null and the next line throws.
        final Bundle[] extras = {intent.getExtras()};
        // An absent "JokeIndex" reads as 0; an index past either list's size makes get throw
        // IndexOutOfBoundsException.
        final int jIndex = extras[0].getInt("JokeIndex");
        TextView tagLine = findViewById(R.id.tagline_text);
        TextView punchLine = findViewById(R.id.punchline_text);
        tagLine.setText(tagList.get(jIndex) + "...");
        punchLine.setText(punchList.get(jIndex));

        Button closeBtn = findViewById(R.id.joke_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read when the button is pressed; it falls back to INVALID_APPWIDGET_ID if the
                // extra is absent.
                mAppWidgetId = extras[0].getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                int[] appWidgetIds = extras[0].getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

                // The result only matters to a caller that started this activity for a result.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);


                getSavedIntentData();

                Intent intent = new Intent(getApplicationContext(), PickupMediumWidgetBlue.class);
                Log.d(TAG, "onClick: mAppWidgetID" + mAppWidgetId);

                // unique data URI so each widget gets its own PendingIntent
                Uri widgetData = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(mAppWidgetId));
                intent.setData(widgetData);

                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Null if the launching intent carried no EXTRA_APPWIDGET_IDS array.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                // With FLAG_UPDATE_CURRENT, a matching PendingIntent keeps its identity but takes
                // the new extras, so the freshly read ID array is sent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    Log.d(TAG, "forceUpdate: try pending intent");
                    pendingIntent.send();
                } catch (Exception e) {
                    Log.d(TAG, "forceUpdate: " + e.getMessage());
                }
                // Finishes even when send throws, since the exception is only logged.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // SETUP ADS

        Appodeal.getUserSettings(this);
        // Repeated on every resume, so Appodeal setup and the native callback registration run
        // again whenever the activity returns to the foreground.
        Appodeal.setAutoCacheNativeIcons(true);
        Appodeal.setAutoCacheNativeImages(false);
        Appodeal.setLogging(BuildConfig.DEBUG);
        String appKey = "YOUR_APPODEAL_APP_KEY";
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.setMrecViewId(R.id.appodealMrecView);
        Appodeal.initialize(this, appKey, 768);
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
                Log.d(TAG, "onNativeLoaded: ad 0 loaded");

                // Needs native_ad_view_content_stream in the current layout, otherwise setNativeAd
                // is called on null.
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
     * Each line is cut at its first '|': "x|y|z" becomes tag "x" and punch "y|z". A line without
     * '|' makes indexOf return -1, and substring(0, -1) throws. On IOException it returns null,
     * and lines read earlier remain in the lists.
     */
    private String readRawTextFile(int id) {
        InputStream inputStream = getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        String line;
        StringBuilder text = new StringBuilder();
        try (BufferedReader buf = new BufferedReader(in)) {
            while ((line = buf.readLine()) != null) {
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
     * Yields 0 when JOKE_KEY is absent from the default preferences.
     */
    private int getSavedJokeIndex() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getInt(JOKE_KEY, 0);
    }

    private IntentData getSavedIntentData() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        // With the empty default, fromJson returns null instead of an IntentData.
        String json = sharedPref.getString(INTENT_DATA_KEY, "");

        return gson.fromJson(json, IntentData.class);
    }

    /**
     * Uses the system density, not this activity's resources: at 3.0, 350 dp gives 1050 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
