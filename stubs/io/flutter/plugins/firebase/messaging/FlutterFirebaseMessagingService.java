// Stand-in for the Flutter Firebase messaging plugin's service, which would pass each push message on
// to the Flutter side. No Flutter side runs here, so it adds nothing to Firebase's service.
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {
}
