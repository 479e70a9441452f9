/*
 * Names, finds and picks backup images on shared storage. getBackupName stamps a new file name
 * with the current time. getLastPictureBackup lists the recovery folder under Pictures through
 * CustomFilenameFilter and returns the name with the latest leading timestamp, which relies on the
 * pattern that getBackupName writes.
 */
package ru.valvaria.a2fa.backup.tools;

import android.Manifest;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.valvaria.a2fa.App;

public class BackupMediaStore {

    /**
     * Chosen once when the class loads: API 33 and above ask for image read access, older releases
     * for external storage write access.
     */
    public static final String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static final String RECYCLE_BIN = ".trashed";

    public static final String BACKUP_NAME = "AladdinA2FABkp.jpeg";
    public static final String BACKUP_FULL = "fL";
    public static final String BACKUP_SIMPLE = "sP";


    public String getBackupName() {
        String format = "yyyy-MM-dd-HH-mm-ss";
        String date = DateFormat.format(format, new java.util.Date()).toString();
        // The result is the timestamp, an underscore, then BACKUP_NAME; getLastPictureBackup
        // splits names on "_A", which recovers the timestamp because BACKUP_NAME begins with 'A'.
        return date + "_" + BACKUP_NAME;
    }

    public boolean isBackupExist(){
        // Resolved against the app's external profile directory, not the shared storage root that
        // getLastPictureBackup lists.
        String path = App.instance().getExternalProfileDir().toString() + "/Pictures";
        File directory = new File(path, "Aladdin Recovery");
        return directory.exists();
    }

    public String getLastPictureBackup(){
        String path = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +"Aladdin Recovery";
        File file = new File(path);
        String[] listArray = file.list(new CustomFilenameFilter(BACKUP_NAME, RECYCLE_BIN));
        // list() gives null when the folder is missing or unreadable; that case and an empty match
        // both return null.
        if (listArray == null) return null;
        if (listArray.length < 1) return null;

        String result = listArray[0];

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        for (String s : listArray) {
            Date firstDate = null, secondDate = null;
            try {
                secondDate =  sdf.parse(s.split("_A")[0]);
                firstDate =  sdf.parse(result.split("_A")[0]);
            } catch (ParseException e) {
                // names without a parsable date are skipped; a dated name replaces an undated result
            }
            // Only a strictly later date replaces the current pick, so on a tie the entry met
            // first stays; if no name parses, the first listed name is returned.
            if (secondDate != null) if (firstDate == null || secondDate.getTime() > firstDate.getTime()) result  = s;
        }
        return result;
    }

    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount reports a different state, so it counts as unavailable.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

}
