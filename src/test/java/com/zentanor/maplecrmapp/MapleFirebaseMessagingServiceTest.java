/*
 * Checks that a push received through Firebase reaches MapleFirebaseMessagingService and is logged
 * with its data. The push intent goes through FcmBroadcastProcessor, and Robolectric catches the
 * service start this causes. The service is then built and started with that intent by hand.
 */
package com.zentanor.maplecrmapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MapleFirebaseMessagingServiceTest {

    @Test
    public void pushMessageIsLoggedWithItsData() throws InterruptedException {
        // Firebase queues a received push and starts the app's messaging service, which takes it from the queue.
        Application application = RuntimeEnvironment.getApplication();
        // The extras title and lead become the message's data.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Call back").putExtra("lead", "42")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        new FcmBroadcastProcessor(application).process(push);
        // Polls with PhoneCallTest's five-second await until the service start appears.
        PhoneCallTest.await(() -> shadowOf(application).peekNextStartedService() != null);
        Intent started = shadowOf(application).getNextStartedService();
        // Robolectric does not run a started service itself, so the caught intent is handed to a
        // built service through startCommand.
        Robolectric.buildService(MapleFirebaseMessagingService.class, started).create().startCommand(0, 1);
        PhoneCallTest.await(() -> !ShadowLog.getLogsForTag("MapleFMService").isEmpty());
        String logged = ShadowLog.getLogsForTag("MapleFMService").get(0).msg;
        // The data is logged as a map, so each extra shows as key=value.
        assertTrue(logged, logged.startsWith("myFirebaseMessagingService - onMessageReceived - message: {"));
        assertTrue(logged, logged.contains("title=Call back") && logged.contains("lead=42"));
    }
}
