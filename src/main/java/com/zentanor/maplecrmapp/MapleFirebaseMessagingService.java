package com.zentanor.maplecrmapp;

import android.util.Log;

import com.google.firebase.messaging.o0_2;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService;

public class MapleFirebaseMessagingService extends FlutterFirebaseMessagingService {
    /**
     * This override only logs the message; it does not call the superclass method.
     */
    @Override
    public void q(o0_2 remoteMessage) {
        Log.d("MapleFMService", "myFirebaseMessagingService - onMessageReceived - message: " + remoteMessage.t().toString());
    }
}
