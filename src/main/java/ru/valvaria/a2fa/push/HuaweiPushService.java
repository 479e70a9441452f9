/*
 * Handles HMS Push Kit events the same way the Firebase service handles its own. A new token is
 * stored only when isGoogleServiceWorked() is false, the reverse of the Firebase check. Each data
 * message is logged through pushNotificationReceived and then shown by PushNotificationBuilder.
 * When the app is not initialized, the account list is loaded first and both steps run in its
 * callback; after a load error neither runs.
 */
package ru.valvaria.a2fa.push;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.rh.RH;

public class HuaweiPushService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (!App.instance().isGoogleServiceWorked())
            App.instance().pushProcessingInfo().putNewPushToken(token);
        Log.d("SupLog", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String tokenUid = message.getDataOfMap().get("tokenUID");
        String pushTitle = message.getDataOfMap().get("push_title");
        String pushBody = message.getDataOfMap().get("push_body");
        long timeStamp;
        try {
            String timeStampAsStr = message.getDataOfMap().get("time_sec");
            // time_sec is read as epoch seconds. When it is absent or unparsable, the current time
            // in seconds is used instead, for example 12,345 ms gives 12 s.
            timeStamp = timeStampAsStr != null ? Long.parseLong(timeStampAsStr) : TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
        } catch (Exception e) {
            timeStamp = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
        }

        // The default of 60 survives an absent key or a bad number such as "1.5", which
        // Integer.parseInt rejects.
        int timeOut = 60;
        try {
            String timeOutAsStr = message.getDataOfMap().get("timeout");
            timeOut = timeOutAsStr != null ? Integer.parseInt(timeOutAsStr) : timeOut;
        } catch (Exception ignore) {
        }

        if (App.instance().isInitialized()) {
            pushNotificationReceived(message, App.instance().accountsLiveData().accounts().getValue());
            new PushNotificationBuilder(tokenUid, pushTitle, pushBody, App.instance().accountsLiveData().accounts().getValue(), timeStamp, timeOut).showNotification();
        } else {
            // Effectively final copies for the lambda, since both originals are reassigned above.
            int finalTimeOut = timeOut;
            long finalTimeStamp = timeStamp;
            App.instance().accountsLiveData().initialize(RH.mt((acc, err) -> {
                if (err != null) {
                    Log.d("SupLog", "Init failed ", err);
                } else {
                    pushNotificationReceived(message, acc);
                    // Marked initialized only after a successful load, so a failed load leaves the
                    // next push to try it again.
                    App.instance().setInitialized();
                    new PushNotificationBuilder(tokenUid, pushTitle, pushBody, acc, finalTimeStamp, finalTimeOut).showNotification();
                }
            }));
        }

        super.onMessageReceived(message);
    }

    private void pushNotificationReceived(RemoteMessage message, List<Account> accounts) {
        String tokenUID = message.getDataOfMap().get("tokenUID");
        String jassessionid = message.getDataOfMap().get("jassessionid");
        String sessionID = message.getDataOfMap().get("sessionID");
        String address = null;
        if (accounts != null) {
            for (Account account : accounts) {
                // The first account with a jas whose tokenUID matches wins. When the push has no
                // tokenUID, an account whose jas.tokenUID is null also matches.
                if (account.jas != null && Objects.equals(account.jas.tokenUID, tokenUID)) {
                    address = account.jas.address;
                    break;
                }
            }
        }
        PushLogManager pushLogManager = new PushLogManager();
        // Local device time with milliseconds and a numeric zone offset such as +0300, formatted
        // in the default locale.
        String mobileMessageLocalTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date());
        // Placeholders keep nulls out of the NOT NULL text columns; an unmatched address is stored
        // as an empty string.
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
