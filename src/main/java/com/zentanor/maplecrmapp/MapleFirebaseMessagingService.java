/*
 * Receives Firebase Cloud Messaging messages and only logs each message's data payload; the
 * override does not pass messages on to the superclass's handling.
 */
package com.zentanor.maplecrmapp;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService;

public class MapleFirebaseMessagingService extends FlutterFirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MapleFMService", "myFirebaseMessagingService - onMessageReceived - message: " + remoteMessage.getData().toString());
    }
}
