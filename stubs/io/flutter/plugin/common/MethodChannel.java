// Stand-in for the Flutter embedding's MethodChannel. No Flutter side runs here, so invokeMethod
// logs the channel, the method and its arguments.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {

    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        Log.d("MethodChannel", name + " " + method + " " + arguments);
    }
}
