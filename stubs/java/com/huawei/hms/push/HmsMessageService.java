// Stand-in for Huawei's HMS push service base class (not served by any registry). Only the
// members that push/HuaweiPushService calls; no HMS runs here, so nothing delivers messages to it
// but a caller that hands a RemoteMessage to onMessageReceived itself.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage message) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
