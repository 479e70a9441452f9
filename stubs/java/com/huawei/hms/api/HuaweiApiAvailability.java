// Stand-in for Huawei's HMS availability check (not served by any registry). This machine has no
// HMS Core, and the check says so, as a device without it would.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() { return INSTANCE; }

    /**
     * The context is ignored: every call gives SERVICE_MISSING.
     */
    public int isHuaweiMobileServicesAvailable(Context context) { return ConnectionResult.SERVICE_MISSING; }
}
