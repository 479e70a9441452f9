/*
 * Handles the Confirm and Reject buttons of a push notification. It records the choice, with the
 * push's time, timeout and account ID, in the app-wide PushProcessingInformation. It then removes
 * the notification and brings MainActivity to the front.
 */
package ru.valvaria.a2fa.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Objects;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.MainActivity;

public class PushNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Missing extras fall back to -1, and that value goes unchanged into the stored info and
        // the notification ID.
        long pushAccountID = intent.getLongExtra("pushAccountID", -1);

        long time = intent.getLongExtra("time", -1);
        int timeout = intent.getIntExtra("timeout", -1);


        Intent closePushScreens = new Intent(App.instance(), MainActivity.class);
        closePushScreens.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        NotificationManager notificationManager = (NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        // A null action throws here. Any action other than the two below stores nothing, but the
        // notification is still cancelled and the activity reopened.
        switch (Objects.requireNonNull(action)) {
            case "Confirm":
                // true marks a confirmation. Only the latest put is kept, so it replaces any
                // earlier choice not yet processed.
                App.instance().pushProcessingInfo().put(pushAccountID,true, time, timeout);
                notificationManager.cancel((int)pushAccountID);
                break;
            case "Reject":
                App.instance().pushProcessingInfo().put(pushAccountID,false, time, timeout);
                notificationManager.cancel((int)pushAccountID);
                break;
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            context.sendBroadcast(closeDialog);

        NotificationManager manager = (NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel((int)pushAccountID);

        // CLEAR_TOP finishes activities stacked above an existing MainActivity in its task.
        // NEW_TASK is needed to start an activity from a receiver context.
        App.instance().startActivity(closePushScreens);
    }
}
