// Stand-in for Mixpanel's analytics client (com.mixpanel.android.mpmetrics.MixpanelAPI): records the events,
// the identified user and the people properties in memory and logs them; flush() only logs and clears the queue.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {

    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final String token;
    private final List<String> events = new ArrayList<>();
    private final Map<String, Long> timedEvents = new HashMap<>();
    private final People people = new People();
    private String distinctId;

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            instances.put(token, instance);
        }
        return instance;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        Long start = timedEvents.remove(eventName);
        String event = eventName + (properties == null ? "" : " " + properties)
                + (start == null ? "" : " duration=" + (SystemClock.elapsedRealtime() - start) + "ms");
        events.add(event);
        Log.d(TAG, token + " track " + event + " (user " + distinctId + ")");
    }

    public synchronized void timeEvent(String eventName) {
        timedEvents.put(eventName, SystemClock.elapsedRealtime());
        Log.d(TAG, token + " timeEvent " + eventName);
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
        Log.d(TAG, token + " identify " + distinctId);
    }

    public People getPeople() {
        return people;
    }

    public synchronized void flush() {
        Log.d(TAG, token + " flush " + events.size() + " events");
        events.clear();
    }

    public class People {

        private final Map<String, Object> properties = new HashMap<>();
        private String distinctId;

        public synchronized void identify(String distinctId) {
            this.distinctId = distinctId;
            Log.d(TAG, token + " people identify " + distinctId);
        }

        public synchronized void set(String property, Object value) {
            properties.put(property, value);
            Log.d(TAG, token + " people " + distinctId + " set " + property + "=" + value);
        }
    }
}
