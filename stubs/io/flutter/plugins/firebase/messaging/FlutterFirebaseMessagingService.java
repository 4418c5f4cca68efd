// Stand-in for the Flutter Firebase messaging plugin's service: when Android starts it with a push
// message (action com.google.firebase.MESSAGING_EVENT, the message's data as string extras), it hands
// the message to q. Its own q does nothing; the plugin would pass the message on to Flutter.
package io.flutter.plugins.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.o0_2;

public class FlutterFirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            q(new o0_2(intent));
        }
        return START_NOT_STICKY;
    }

    public void q(o0_2 remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
