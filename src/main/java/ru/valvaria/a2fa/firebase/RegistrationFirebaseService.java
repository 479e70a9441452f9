/*
 * Receives FCM messages and posts a notification with Confirm and Reject actions for each mobile
 * account whose tokenUID matches the one in the message data. It does this only while the app is
 * not in the foreground. When App is not yet initialized, the account list is loaded
 * asynchronously first, and the notification is shown from that callback, which also marks App
 * initialized. Notifications use the account id as both notification id and PendingIntent request
 * code, so FirebaseNotificationReceiver can cancel them by the same id. Refreshed FCM tokens are
 * passed to App's push-processing store.
 */
package ru.valvaria.a2fa.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.MainActivity;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.rh.RH;

public class RegistrationFirebaseService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {

        // Hands each refreshed token to the push-processing store before the base implementation
        // runs.
        App.instance().pushProcessingInfo().putNewPushToken(token);

        super.onNewToken(token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // All three values come from the data payload; a missing key yields null, and a null
        // tokenUID matches no account because String.equals(null) is false.
        String tokenUID = remoteMessage.getData().get("tokenUID");
        String pushTitle = remoteMessage.getData().get("push_title");
        String pushBody = remoteMessage.getData().get("push_body");

        Log.d("SupLog", "PUSH tokenUID - " + tokenUID);

        if (App.instance().isInitialized()) {

            // When already initialized, this reads whatever account list the LiveData currently
            // holds, without reloading it.
            List<Account> accounts = App.instance().accountsLiveData().accounts().getValue();
            showNotification(tokenUID, pushBody, pushTitle, accounts);

        } else {
            // Otherwise the accounts are loaded first. Only a successful load marks App
            // initialized and shows the notification; on an error nothing is posted and the
            // failure is only logged.
            App.instance().accountsLiveData().initialize(RH.mt((value, e) -> {

                if (e != null) {
                    Log.d("SupLog", "Init failed ", e);
                } else {
                    App.instance().setInitialized();

                    showNotification(tokenUID, pushBody, pushTitle, value);

                }
            }));
        }

        super.onMessageReceived(remoteMessage);
    }



    private void showNotification(String tokenUID, String pushBody, String pushTitle, List<Account> accounts) {
        // Every matching account gets its own notification. The jas null check must come before
        // the tokenUID dereference.
        for (Account a : accounts) {
            if (a.type == Account.Type.MOBILE)
                if (a.jas != null)
                    if (a.jas.tokenUID.equals(tokenUID))
                        if(!App.instance().getAppIsInForeground()){

                            NotificationCompat.Builder builder = getNotificationBuilder(a.id, pushBody, pushTitle);
                            notify(a.id, builder);
                        }
        }
    }

    private void notify(long pushAccountID, NotificationCompat.Builder builder) {

        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require a channel. Calling createNotificationChannel again with the
        // same id does not create a duplicate, and setChannelId replaces the "confirm_channel" id
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String notificationChannelId = "confirm_channel_id";
            CharSequence name = "Confirm channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            notifyMgr.createNotificationChannel(mChannel);
            builder.setChannelId(notificationChannelId);

        }else{
            // Before O, vibration and lights are set on the notification itself. The pattern
            // alternates off and on starting with off: wait 1 s, vibrate 1 s, wait, vibrate, then
            // a final 1 s pause.
            builder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000});
            builder.setLights(Color.GREEN, 1000, 1000);
        }

        // The id is the account id cast to int. For example, account 5 posts notification 5, which
        // the receiver later cancels, and a new push for the same account replaces it.
        notifyMgr.notify((int) pushAccountID, builder.build());
    }


    private NotificationCompat.Builder getNotificationBuilder(long pushAccountID, String pushBody, String pushTitle) {

        String notificationChannelId = "confirm_channel";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);

        // Request codes are per account so each notification keeps its own pushAccountID extra
        Intent intentMain = new Intent(this, MainActivity.class);
        intentMain.setAction("Main");
        intentMain.putExtra("pushAccountID", pushAccountID);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(App.instance(), (int) pushAccountID, intentMain, 0);

        Intent intentConfirm = new Intent(this, FirebaseNotificationReceiver.class);
        intentConfirm.setAction("Confirm");
        intentConfirm.putExtra("pushAccountID", pushAccountID);
        // Confirm and Reject share one request code but differ in action, so the system keeps them
        // as separate PendingIntents. The action string is also what the receiver switches on.
        PendingIntent confirmPendingIntent = PendingIntent.getBroadcast(this, (int) pushAccountID, intentConfirm, 0);

        Intent intentReject = new Intent(this, FirebaseNotificationReceiver.class);
        intentReject.setAction("Reject");
        intentReject.putExtra("pushAccountID", pushAccountID);
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, (int) pushAccountID, intentReject, 0);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(pushBody);


        // Auto-cancel removes the notification when its body is tapped, which opens MainActivity.
        // Action buttons rely on the receiver to cancel it. BigTextStyle shows the full body when
        // the notification is expanded.
        builder.setContentIntent(mainPendingIntent).setSmallIcon(R.drawable.ic_confirm)
                .setContentTitle(pushTitle)
                .setContentText(pushBody).setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(style)
                .addAction(R.drawable.ic_approve, getString(R.string.notification_confirm), confirmPendingIntent)
                .addAction(R.drawable.ic_reject, getString(R.string.notification_reject), rejectPendingIntent);

        return builder;
    }

}
