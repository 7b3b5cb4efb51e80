/*
 * Checks the pickup-line widgets through WidgetHost. A tap must open the matching popup, and each
 * popup must show one line of the pickup_lines raw file split at its bar. Close must finish the
 * popup and redraw the widget, and an update for one colour must leave other colours' widgets
 * alone.
 */
package com.selriza.pickuplinewidget;

import static com.selriza.pickuplinewidget.WidgetHost.isTag;
import static com.selriza.pickuplinewidget.WidgetHost.lines;
import static com.selriza.pickuplinewidget.WidgetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickupWidgetsTest {

    /**
     * MEDIUM and POPUPS are parallel: the popup at each index is the one that the widget at that
     * index must start.
     */
    private static final Class<?>[] MEDIUM = {PickupMediumWidget.class, PickupMediumWidgetBlue.class,
            PickupMediumWidgetGreen.class, PickupMediumWidgetRed.class};
    private static final Class<?>[] POPUPS = {MediumJokeActivity.class, MediumJokeActivityBlue.class,
            MediumJokeActivityGreen.class, MediumJokeActivityRed.class};

    private final WidgetHost host = new WidgetHost();

    @Test
    public void smallWidgetTapOpensSmallPopup() throws Exception {
        int small = host.place(PickupSmallWidget.class);
        host.tap(small, R.id.smallwidget_btn);
        assertEquals(SmallJokeActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smallPopupShowsOneLineAndCloseFinishes() throws Exception {
        Activity popup = Robolectric.buildActivity(SmallJokeActivity.class).setup().get();
        String tagline = text(popup, R.id.tagline_text);
        assertTrue(tagline.endsWith("..."));
        // Drops the three trailing dots, e.g. "abc..." gives "abc", so tag, bar and punchline
        // rebuild a raw line.
        String tag = tagline.substring(0, tagline.length() - 3);
        assertTrue(lines(R.raw.pickup_lines).contains(tag + "|" + text(popup, R.id.punchline_text)));
        popup.findViewById(R.id.joke_close_btn).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void mediumUpdateRedrawsOnlyItsOwnColour() throws Exception {
        for (int i = 0; i < MEDIUM.length; i++) {
            int own = host.bind(MEDIUM[i]);
            // The next colour, wrapping so that index 3 pairs with index 0; its text is
            // overwritten so any redraw of it would show.
            int other = host.place(MEDIUM[(i + 1) % MEDIUM.length]);
            host.textView(other, R.id.pickup_widget_text).setText("other colour");
            // Both ids go to one provider's update, and only the id bound to that provider may
            // change.
            host.update(MEDIUM[i], own, other);
            assertTrue(isTag(R.raw.pickup_lines, host.text(own, R.id.pickup_widget_text)));
            assertEquals("other colour", host.text(other, R.id.pickup_widget_text));
        }
    }

    @Test
    public void mediumTapOpensItsPopupAndCloseRedrawsTheWidget() throws Exception {
        for (int i = 0; i < MEDIUM.length; i++) {
            int id = host.place(MEDIUM[i]);
            String tag = host.text(id, R.id.pickup_widget_text);
            host.tap(id, R.id.pickup_widget_text);
            // Peeked rather than taken, so openStarted below still finds this intent.
            Intent started = shadowOf(host.app).peekNextStartedActivity();
            assertEquals(POPUPS[i].getName(), started.getComponent().getClassName());
            Activity popup = host.openStarted();
            assertEquals(tag + "...", text(popup, R.id.tagline_text));
            assertTrue(lines(R.raw.pickup_lines).contains(tag + "|" + text(popup, R.id.punchline_text)));
            // Overwritten so that the last check passes only if Close's broadcast, delivered next,
            // redrew the widget.
            host.textView(id, R.id.pickup_widget_text).setText("before Close");
            popup.findViewById(R.id.joke_close_btn).performClick();
            host.deliverSent();
            assertTrue(popup.isFinishing());
            assertTrue(isTag(R.raw.pickup_lines, host.text(id, R.id.pickup_widget_text)));
        }
    }
}
