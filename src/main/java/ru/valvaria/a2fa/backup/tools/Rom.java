/*
 * Reads the system property ro.build.version.emui by reflection on the hidden
 * android.os.SystemProperties class, and reports true only for a non-null, non-empty value.
 */
package ru.valvaria.a2fa.backup.tools;

import android.annotation.SuppressLint;

import java.lang.reflect.Method;

/**
 * Whether the device runs Huawei's EMUI: its builds set the system property ro.build.version.emui.
 */
public class Rom {
    @SuppressLint("PrivateApi")
    public static boolean isEmui() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String version = (String) get.invoke(null, "ro.build.version.emui");
            return version != null && !version.isEmpty();
        } catch (Exception e) {
            // Any lookup or call failure counts as false.
            return false;
        }
    }
}
