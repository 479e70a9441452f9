/*
 * Handles Firebase Cloud Messaging events. A new registration token is stored through App's push
 * info only when isGoogleServiceWorked() is true. Each incoming data message is parsed into a
 * title, a body, a token UID, a send time in seconds and a timeout. The message is then recorded
 * as a log row by pushNotificationReceived and shown by PushNotificationBuilder, both against the
 * current account list. If the app is not yet initialized, the accounts are loaded first and both
 * steps run in the load callback.
 */
package ru.valvaria.a2fa.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.rh.RH;

public class FirebasePushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        if (App.instance().isGoogleServiceWorked())
            App.instance().pushProcessingInfo().putNewPushToken(token);
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String tokenUid = message.getData().get("tokenUID");
        String pushTitle = message.getData().get("push_title");
        String pushBody = message.getData().get("push_body");
        long timeStamp;
        try {
            String timeStampAsStr = message.getData().get("time_sec");
            // A missing time_sec falls back to the current time in epoch seconds, for example
            // 5,999 ms becomes 5 s. A value that fails to parse reaches the catch below, which
            // uses the same fallback.
            timeStamp = timeStampAsStr != null ? Long.parseLong(timeStampAsStr) : TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
        } catch (Exception e) {
            timeStamp = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
        }
        // Stays 60 when timeout is absent or unparsable; for example "abc" throws, and the empty
        // catch keeps 60.
        int timeOut = 60;
        try {
            String timeOutAsStr = message.getData().get("timeout");
            timeOut = timeOutAsStr != null ? Integer.parseInt(timeOutAsStr) : timeOut;
        } catch (Exception ignore) {
        }

        Log.d("SupLog", "PUSH tokenUID - " + tokenUid);

        if (App.instance().isInitialized()) {
            // The LiveData's current value is used as is and may be null; pushNotificationReceived
            // skips the account lookup in that case.
            pushNotificationReceived(message, App.instance().accountsLiveData().accounts().getValue());
            new PushNotificationBuilder(tokenUid, pushTitle, pushBody, App.instance().accountsLiveData().accounts().getValue(), timeStamp, timeOut).showNotification();
        } else {
            // These copies are needed because the lambda can only capture effectively final
            // locals, and timeOut and timeStamp are reassigned above.
            int finalTimeOut = timeOut;
            long finalTimeStamp = timeStamp;
            App.instance().accountsLiveData().initialize(RH.mt((acc, err) -> {
                if (err != null) {
                    // When the load fails, no log row is written, no notification is shown and the
                    // app stays uninitialized, so the next push tries the load again.
                    Log.d("SupLog", "Init failed ", err);
                } else {
                    pushNotificationReceived(message, acc);
                    App.instance().setInitialized();
                    new PushNotificationBuilder(tokenUid, pushTitle, pushBody, acc, finalTimeStamp, finalTimeOut).showNotification();
                }
            }));
        }

        super.onMessageReceived(message);
    }

    private void pushNotificationReceived(RemoteMessage message, List<Account> accounts) {
        String tokenUID = message.getData().get("tokenUID");
        String jassessionid = message.getData().get("jassessionid");
        String sessionID = message.getData().get("sessionID");
        String address = null;
        if (accounts != null) {
            for (Account account : accounts) {
                // Takes the address from the first account whose jas tokenUID equals the push's.
                // Objects.equals also matches when both values are null.
                if (account.jas != null && Objects.equals(account.jas.tokenUID, tokenUID)) {
                    address = account.jas.address;
                    break;
                }
            }
        }
        PushLogManager pushLogManager = new PushLogManager();
        String mobileMessageLocalTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date());
        // Missing fields become fixed text and a missing address becomes empty, so no null reaches
        // the NOT NULL columns of the PushLogMessage table.
        tokenUID = (tokenUID == null) ? "tokeUID is null" : tokenUID;
        sessionID = (sessionID == null) ? "sessionID is null" : sessionID;
        jassessionid = (jassessionid == null) ? "jassessionid is null" : jassessionid;
        address = (address == null) ? "" : address;
        PushLogMessage loggerItem = new PushLogMessage("pushNotificationReceived", mobileMessageLocalTime, tokenUID,
                sessionID, jassessionid, address);
        pushLogManager.saveLogToDb(loggerItem);
        pushLogManager.sendLogs();
    }
}
