/*
 * Plain bean holding widget IDs and a force-update flag, which the activities rebuild with Gson
 * from JSON in shared preferences.
 */
package com.selriza.pickuplinewidget;

public class IntentData {

    private int[] widgetIds;
    private boolean forceUpdate;

    public int[] getWidgetIds() {
        return widgetIds;
    }

    public void setWidgetIds(int[] widgetIds) {
        this.widgetIds = widgetIds;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
