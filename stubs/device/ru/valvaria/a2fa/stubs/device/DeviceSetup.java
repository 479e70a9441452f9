// The device services that Robolectric lacks, put in place before the application starts, as a
// device has them: the Android Keystore stand-in (empty, as on a fresh install), this device's
// Widevine id, mounted shared storage with its public folders (Pictures, ...) under its root, and
// the media provider stand-in. Robolectric runs it for every test and for the start (see
// META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin).
package ru.valvaria.a2fa.stubs.device;

import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Security;

public class DeviceSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // a provider of an earlier sandbox's class loader would hand out that loader's classes
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        AndroidKeyStoreProvider.reset();
        // the device's CA store (the JDK's CAs as its system CAs), which HttpClient adds to its trust
        Security.removeProvider(AndroidCAStoreProvider.NAME);
        Security.addProvider(new AndroidCAStoreProvider());
        AndroidCAStoreProvider.reset();
        // Each setup puts this id back, so an id from setDeviceUniqueId lasts only until the next
        // test's setup.
        WidevineMediaDrm.setDeviceUniqueId(WidevineMediaDrm.THIS_DEVICE);
        // Robolectric's storage is "removed" and its public folders lie apart from its root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // in place of Robolectric's FakeMediaProvider (see MediaStoreProvider): the media provider's
        // package, whose provider the system creates with its context when an app first asks for it
        System.setProperty("robolectric.installFakeMediaProvider", "false");
        PackageInfo media = new PackageInfo();
        media.packageName = "com.android.providers.media.module";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = MediaStore.AUTHORITY;
        provider.name = MediaStoreProvider.class.getName();
        provider.exported = true;
        media.providers = new ProviderInfo[] { provider };
        new ShadowPackageManager().installPackage(media);
    }
}
