package com.zentanor.maplecrmapp;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The app's screens are Flutter. When the overlay opens this activity with a "method" extra, the
 * method and its "data" are handed to the Flutter side on the app's channel.
 */
public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        String method = getIntent().getStringExtra("method");
        if (method != null) {
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.zentanor.maplecrmapp")
                    .invokeMethod(method, getIntent().getStringExtra("data"));
        }
    }
}
