// Stand-in for the Firebase push service, which this host can't reach: see README.
// Nothing delivers messages here; onNewToken is called by whoever hands the service a new token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
