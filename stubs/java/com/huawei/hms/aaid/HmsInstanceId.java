// Stand-in for Huawei's HMS token source (not served by any registry). This machine has no HMS
// Core, so there is no token to give, as on a device without it.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private HmsInstanceId() { }

    public static HmsInstanceId getInstance(Context context) { return new HmsInstanceId(); }

    /**
     * Both arguments are ignored: every call throws.
     */
    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS Core is not installed");
    }
}
