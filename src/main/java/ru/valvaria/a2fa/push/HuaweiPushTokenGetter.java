/*
 * Fetches the HMS push token on a new thread, because HmsInstanceId.getToken returns the token
 * synchronously rather than through a callback. The token is stored only when
 * isGoogleServiceWorked() is false. An ApiException is logged and nothing is stored.
 */
package ru.valvaria.a2fa.push;

import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

import ru.valvaria.a2fa.App;

public class HuaweiPushTokenGetter {

    public static void getToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = "YOUR_HMS_APP_ID";
                    String tokenScope = "HCM";
                    String token = HmsInstanceId.getInstance(App.instance()).getToken(appId, tokenScope);
                    if (!App.instance().isGoogleServiceWorked())
                        App.instance().pushProcessingInfo().putNewPushToken(token);
                    Log.i("SupLog", "get token: " + token);

                } catch (ApiException e) {
                    Log.e("SupLog", "get token failed, " + e);
                }
            }
        }.start();

    }
}
