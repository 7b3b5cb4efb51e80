package com.selriza.pickuplinewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plays the parts of Android that Robolectric lacks for widgets: binds ids with the provider info
 * that the manifest names, and delivers each broadcast only to the component it names, to a new
 * instance each time.
 */
final class WidgetHost {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private int nextId = 1;

    /**
     * Robolectric hands a broadcast to every matching manifest receiver. Clearing them leaves
     * deliver as the only route.
     */
    WidgetHost() {
        // Robolectric hands a broadcast to every manifest receiver whose filter matches.
        shadowOf(app).clearRegisteredReceivers();
    }

    /** Binds a new widget id to the provider, as a launcher does before any configure screen. */
    int bind(Class<?> provider) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        PackageManager packageManager = app.getPackageManager();
        // GET_META_DATA is needed, or loadXmlMetaData finds no provider XML.
        ActivityInfo receiver = packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = receiver.loadXmlMetaData(packageManager,
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the first start tag, the root element that holds the provider attributes.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        // Only previewImage is copied. It is 0 when the XML names none.
        info.previewImage = xml.getAttributeResourceValue(ANDROID, "previewImage", 0);
        // Ids start at 1 and never repeat within one host.
        int id = nextId++;
        shadowOf(manager).addBoundWidget(id, info);
        return id;
    }

    /** Binds an id and delivers the provider's update broadcast. */
    int place(Class<?> provider) throws Exception {
        int id = bind(provider);
        update(provider, id);
        return id;
    }

    void update(Class<?> provider, int... ids) throws Exception {
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /** Delivers the broadcasts sent so far, each to a new instance of the receiver it names. */
    void deliverSent() throws Exception {
        // Idling the main looper first lets posted work send its broadcasts before they are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied and cleared before delivery, so broadcasts sent by these receivers wait for the
        // next deliverSent instead of growing this loop.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent : sent) {
            deliver(intent);
        }
    }

    private void deliver(Intent intent) throws Exception {
        // Only explicit broadcasts can be delivered: an implicit one has a null component and this
        // throws.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(
                intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
    }

    /** Taps a view of a widget, then delivers what the tap broadcast. */
    void tap(int widgetId, int viewId) throws Exception {
        // The click's broadcast lands in the sent list, and deliverSent hands it to its receiver.
        shadowOf(manager).getViewFor(widgetId).findViewById(viewId).performClick();
        deliverSent();
    }

    /** Opens the next activity that was started, as the system does. */
    Activity openStarted() throws Exception {
        // Takes the intent off the queue. With nothing started, it is null and this throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> activity = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Runs the updater service for each start request, then delivers what it broadcast. */
    void runStartedServices() throws Exception {
        Intent intent;
        // Services started while one runs are picked up by this loop too. Every request runs
        // YoUpdaterService, whatever class it names.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Called directly on the test thread, not on a worker thread. Same-package access
            // reaches the protected method.
            Robolectric.buildIntentService(YoUpdaterService.class, intent).create().get().onHandleIntent(intent);
        }
        deliverSent();
    }

    TextView textView(int widgetId, int viewId) {
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    String text(int widgetId, int viewId) {
        return textView(widgetId, viewId).getText().toString();
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The lines of a raw file, each "tag|punchline". */
    static List<String> lines(int rawId) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getResources().openRawResource(rawId)))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    /** Whether a line of the raw file starts with this tag. */
    static boolean isTag(int rawId, String tag) throws Exception {
        // The trailing "|" keeps a tag that is only the start of a longer tag from matching.
        return lines(rawId).stream().anyMatch(line -> line.startsWith(tag + "|"));
    }
}
