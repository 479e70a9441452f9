/*
 * Handles taps on the Confirm and Reject buttons of a push notification. It records the user's
 * answer for the account whose id arrives in the intent, sets the confirm-dialog flag on App,
 * collapses the notification shade, cancels that account's notification and brings MainActivity to
 * the front. The id here must match the one the notification was posted under, which is the
 * account id cast to int.
 */
package ru.valvaria.a2fa.firebase;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.MainActivity;

public class FirebaseNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The account id also serves as the notification id; it falls back to -1 when the extra is
        // absent.
        long pushAccountID = intent.getLongExtra("pushAccountID", -1);
        Intent activityIntent = new Intent(App.instance(), MainActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an Activity. CLEAR_TOP reuses an existing MainActivity instead of stacking another
        // one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        NotificationManager notifyMgr = (NotificationManager) (App.instance().getSystemService(Context.NOTIFICATION_SERVICE));

        // requireNonNull throws if the broadcast has no action. Any other action skips the switch
        // and still runs the shared steps below.
        switch (Objects.requireNonNull(action)) {
            case "Confirm":

                Log.d("SupLog", "Push id - " + pushAccountID);
                // Stores true against the account id; Reject stores false, so the boolean is the
                // user's answer.
                App.instance().pushProcessingInfo().put(pushAccountID, true, -1, -1);
                App.instance().m_isConfirmDialogOpen = true;
                notifyMgr.cancel((int) pushAccountID);
                break;

            case "Reject":
                App.instance().pushProcessingInfo().put(pushAccountID, false, -1, -1);
                App.instance().m_isConfirmDialogOpen = true;
                notifyMgr.cancel((int) pushAccountID);
                break;

        }

        context.sendBroadcast(closeDialog);
        NotificationManager manager = (NotificationManager) (App.instance().getSystemService(Context.NOTIFICATION_SERVICE));
        // Cancels again after the switch, so the notification is removed even for actions that
        // match neither case.
        manager.cancel((int) pushAccountID);

        App.instance().startActivity(activityIntent);

    }
}
