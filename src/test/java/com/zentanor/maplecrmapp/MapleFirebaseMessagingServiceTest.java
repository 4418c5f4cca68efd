package com.zentanor.maplecrmapp;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MapleFirebaseMessagingServiceTest {

    @Test
    public void pushMessageIsLoggedWithItsData() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Call back").putExtra("lead", "42");
        Robolectric.buildService(MapleFirebaseMessagingService.class, message).create().startCommand(0, 1);
        String logged = ShadowLog.getLogsForTag("MapleFMService").get(0).msg;
        assertTrue(logged, logged.startsWith("myFirebaseMessagingService - onMessageReceived - message: {"));
        assertTrue(logged, logged.contains("title=Call back") && logged.contains("lead=42"));
    }
}
