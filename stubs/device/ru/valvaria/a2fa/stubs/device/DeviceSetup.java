// The device services that Robolectric lacks, put in place before the application starts, as a
// device has them: the Android Keystore stand-in (empty, as on a fresh install) and this device's
// Widevine id. Robolectric runs it for every test and for the start (see
// META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin).
package ru.valvaria.a2fa.stubs.device;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Security;

public class DeviceSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // a provider of an earlier sandbox's class loader would hand out that loader's classes
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        AndroidKeyStoreProvider.reset();
        WidevineMediaDrm.setDeviceUniqueId(WidevineMediaDrm.THIS_DEVICE);
    }
}
