package events;

import android.util.Log;

/**
 * The app has no analytics service, so an event and its data are only logged.
 */
public class EventTracker {

    public static void track(String event, String data) {
        Log.d("EventTracker", event + " " + data);
    }
}
