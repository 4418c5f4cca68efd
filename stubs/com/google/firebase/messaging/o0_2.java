// Stand-in for Firebase's received push message: t() gives the message's data, taken from the
// string extras of the intent that delivered it.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class o0_2 {

    private final Map<String, String> data = new HashMap<>();

    public o0_2(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
    }

    public Map<String, String> t() {
        return data;
    }
}
