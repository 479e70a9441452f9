// Stand-in for the device's Widevine DRM module (not the real one, which is native code and absent
// under Robolectric): a Robolectric shadow of android.media.MediaDrm that answers the property
// data/AccountsLiveData reads, deviceUniqueId. Each device has its own; DeviceSetup gives this one
// a fixed id at every start, and setDeviceUniqueId makes it another device.
package ru.valvaria.a2fa.stubs.device;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@Implements(MediaDrm.class)
public class WidevineMediaDrm {
    static final byte[] THIS_DEVICE = "robolectric-device-0001".getBytes(StandardCharsets.US_ASCII);
    private static byte[] s_deviceUniqueId = THIS_DEVICE;

    public static void setDeviceUniqueId(byte[] id) { s_deviceUniqueId = id.clone(); }

    @Implementation
    protected void __constructor__(UUID uuid) { }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        if ("deviceUniqueId".equals(propertyName))
            return s_deviceUniqueId.clone();
        throw new IllegalArgumentException("Unknown property: " + propertyName);
    }

    @Implementation
    protected void release() { }

    @Implementation
    protected void close() { }
}
