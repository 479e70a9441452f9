/*
 * Turns one incoming push message into system notifications. showNotification walks the given
 * accounts and keeps those of mobile type whose token UID matches the message's. While the app is
 * in the background it builds and posts one notification for each of them. getNotificationBuilder
 * packs the message time, timeout and account ID into three pending intents: a tap opens
 * MainActivity, and Confirm or Reject broadcast to PushNotificationReceiver. notify posts the
 * result under the account ID, setting up a channel on Android O and later, or vibration and
 * lights on older versions.
 */
package ru.valvaria.a2fa.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.MainActivity;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;

public class PushNotificationBuilder {
    long time;
    String body;
    String title;
    int timeout;
    List<Account> accounts;
    String messageTokenUID;

    public PushNotificationBuilder(String messageTokenUID, String title, String body, List<Account> accounts, long time, int timeout) {
        this.time = time;
        this.body = body;
        this.title = title;
        this.timeout = timeout;
        this.accounts = accounts;
        this.messageTokenUID = messageTokenUID;
    }

    //Показываем уведомление
    public void showNotification(){
        // Several accounts can carry the matching token UID, and each one gets its own
        // notification, keyed by its own ID.
        for (Account account : accounts) {
            if (account.type == BaseAccount.Type.MOBILE && account.jas != null) {
                // A null messageTokenUID makes equals return false, so no notification is shown
                // for that account.
                if (account.jas.tokenUID.equals(messageTokenUID)){
                    // While the app is in the foreground nothing is posted here at all.
                    if(!App.instance().getAppIsInForeground()){
                        NotificationCompat.Builder builder = getNotificationBuilder(account.id);
                        notify(account.id, builder);
                    }
                }
            }
        }
    }

    // Отобразить уведомление
    private void notify(long accountID, NotificationCompat.Builder mBuilder) {
        String channelId = "confirm_channel_id";
        NotificationManager notificationManager = (NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Confirm channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(notificationChannel);
            // The channel ID set here replaces the "confirm_channel" ID the builder was created
            // with, so on O and later the notification is posted to "confirm_channel_id".
            mBuilder.setChannelId(channelId);
        } else {
            // The pattern alternates off and on durations in milliseconds, starting with a pause:
            // wait 1 s, vibrate 1 s, wait, vibrate, wait.
            long[] pattern = {1000, 1000, 1000, 1000, 1000};
            mBuilder.setVibrate(pattern);
            mBuilder.setLights(Color.GREEN, 1000, 1000);
        }

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify((int)accountID, mBuilder.build());
    }

    private NotificationCompat.Builder getNotificationBuilder(long accountID) {
        String channelId = "confirm_channel";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.instance(), channelId);

        Intent onNotifyIntent = new Intent(App.instance() ,MainActivity.class);
        onNotifyIntent.setAction("Main");
        onNotifyIntent.putExtra("time", time);
        onNotifyIntent.putExtra("timeout", timeout);
        onNotifyIntent.putExtra("pushAccountID", accountID);
        onNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        flags |= PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code 3000 is fixed and extras do not count when pending intents are matched.
        // With FLAG_UPDATE_CURRENT, a later notification therefore overwrites the extras of a
        // content intent still held by an earlier one, so tapping the older notification opens
        // with the newest values.
        PendingIntent onNotifyPendingIntent = PendingIntent.getActivity(App.instance(), 3000, onNotifyIntent, flags);

        Intent confirmIntent = new Intent(App.instance() ,PushNotificationReceiver.class);
        confirmIntent.setAction("Confirm");
        confirmIntent.putExtra("time", time);
        confirmIntent.putExtra("timeout", timeout);
        confirmIntent.putExtra("pushAccountID", accountID);
        // Confirm and Reject share request code 0 but differ in action, so they stay two separate
        // pending intents. The same FLAG_UPDATE_CURRENT rule lets the latest push's extras replace
        // earlier ones.
        PendingIntent pendingConfirmIntent = PendingIntent.getBroadcast(App.instance(), 0, confirmIntent, flags);

        Intent rejectIntent = new Intent(App.instance() , PushNotificationReceiver.class);
        rejectIntent.setAction("Reject");
        rejectIntent.putExtra("time", time);
        rejectIntent.putExtra("timeout", timeout);
        rejectIntent.putExtra("pushAccountID", accountID);
        PendingIntent pendingRejectIntent = PendingIntent.getBroadcast(App.instance(), 0, rejectIntent, flags);

        // Builds notification.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        builder.setContentIntent(onNotifyPendingIntent);
        builder.setSmallIcon(R.drawable.ic_confirm);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setAutoCancel(true);
        // PRIORITY_MAX only matters before Android O; from O on, the channel importance decides.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(bigTextStyle);

        // On Android 12 and later no Confirm or Reject buttons are added, so the only response
        // from the notification is tapping it to open MainActivity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            builder.addAction(0, App.instance().getString(R.string.notificationConfirm), pendingConfirmIntent );
            builder.addAction(0, App.instance().getString(R.string.notificationReject), pendingRejectIntent );
        }

        return builder;
    }

}
