/*
 * Shows a random pickup line in a fixed-size, centred window. onCreate loads every line of the raw
 * resource, split at '|' into a setup list and a punchline list kept in step by index, then picks
 * one index and fills the two text views. Each onResume configures the ad SDK, binds the banner
 * and MREC views, caches and shows ads, and registers a callback that puts the first loaded native
 * ad into the content-stream view. The two preference getters read the keys that the medium widget
 * providers write.
 */
package com.selriza.pickuplinewidget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import java.util.Random;

public class SmallJokeActivity extends Activity {
    private String TAG = "SmallJokeActivity";
    /**
     * Filled in step with punchList, so one index picks a setup and its punchline.
     */
    private List<String> tagList = new ArrayList<String>();
    private List<String> punchList = new ArrayList<String>();
    private NativeAd mNativeAd;
    private final String JOKE_KEY = "JOKE_KEY";
    private String INTENT_DATA_KEY = "INTENT_DATA_KEY";
    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: SmallJokeActivity launched");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_activity_joke);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Sizes are in dp and converted with the system density; at density 2.0, 585 dp becomes
        // 1170 px and 350 dp becomes 700 px.
        params.height = dpToPx(585);
        params.width = dpToPx(350);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);

        // Fills both lists before nextInt; an empty resource would make nextInt(0) throw.
        readRawTextFile(R.raw.pickup_lines);
        Random rn = new Random();
        int jIndex = rn.nextInt(tagList.size());

        TextView tagLine = findViewById(R.id.tagline_text);
        TextView punchLine = findViewById(R.id.punchline_text);

        // Adds '...' to the setup, which leads into the punchline shown below it.
        tagLine.setText(tagList.get(jIndex) + "...");
        punchLine.setText(punchList.get(jIndex));

        Button closeBtn = findViewById(R.id.joke_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A final copy of this, so the anonymous callback can look up the native ad view.
        final Activity activity1 = this;

        // Setup ad settings
        Appodeal.getUserSettings(this);
        Appodeal.setAutoCacheNativeIcons(true);
        Appodeal.setAutoCacheNativeImages(false);
        Appodeal.setLogging(false);
        String appKey = "YOUR_APPODEAL_APP_KEY";

        // Bind views
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.setMrecViewId(R.id.appodealMrecView);

        // Init Appodeal sdk
        Appodeal.initialize(this, appKey, 768);
        Appodeal.cache(this, 512, 3);

        Appodeal.show(this, 256);

        // Registered again on every onResume, each time with a new callback object.
        Appodeal.setNativeCallbacks(new NativeCallbacks() {
            @Override
            public void onNativeLoaded(List<NativeAd> nativeAdList) {
                // Keeps only the first ad of the list, so the list must hold at least one.
                mNativeAd = nativeAdList.get(0);
                if (1 < nativeAdList.size()) {
                }

                Log.d(TAG, "onNativeLoaded: ad 0 loaded");

                NativeAdViewContentStream nav_cs = activity1.findViewById(R.id.native_ad_view_content_stream);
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
     * Uses the same format as the providers' reader but also keeps the text after the first '|'.
     * For example, 'A|B|C' gives setup 'A' and punchline 'B|C'. It returns null on an IOException.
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
     * Returns 0 when no provider has stored an index yet.
     */
    private int getSavedJokeIndex() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getInt(JOKE_KEY, 0);
    }

    /**
     * Reads back the IntentData JSON that a medium provider saved with Gson.
     */
    private IntentData getSavedIntentData() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        String json = sharedPref.getString(INTENT_DATA_KEY, "");
        return gson.fromJson(json, IntentData.class);
    }

    /**
     * Multiplies by the device-wide display density and truncates toward zero, so 350 dp at
     * density 1.5 gives 525 px, and 10 dp at 1.33 gives 13.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
