/*
 * Picks the push service for the device and starts its token retrieval. Google Play services are
 * tried first, then Huawei Mobile Services, and a label naming the choice is returned.
 */
package ru.valvaria.a2fa.push;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import ru.valvaria.a2fa.App;

public class ServicesSetter {
    public static String getServiceType (){
                String serviceType="Google services";
                if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.instance()) ==  ConnectionResult.SUCCESS){
                    FirebaseTokenGetter.getFirebaseToken();
                } else {

                    serviceType="HMS Core";
                    if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(App.instance()) == com.huawei.hms.api.ConnectionResult.SUCCESS){
                        HuaweiPushTokenGetter.getToken();
                    }
                    else {
                        // Neither service is available, so no token retrieval is started and "low
                        // api" is returned.
                        serviceType="low api";
                    }
                }
                return serviceType;
    }
}
