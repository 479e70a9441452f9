/*
 * Asks Firebase once for the current registration token, after initializing FirebaseApp with the
 * application instance. The result arrives asynchronously. A failure is only logged. A success is
 * stored through putNewPushToken without the isGoogleServiceWorked() check that onNewToken
 * applies.
 */
package ru.valvaria.a2fa.push;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import ru.valvaria.a2fa.App;

public class FirebaseTokenGetter {

    public static void getFirebaseToken() {
        FirebaseApp.initializeApp(App.instance());

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w("SupLog", "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    Log.i("SupLog", "FCM token - " + token);
                    App.instance().pushProcessingInfo().putNewPushToken(token);
                });
    }
}
