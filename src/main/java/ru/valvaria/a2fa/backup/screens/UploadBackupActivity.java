/*
 * Finds the most recent picture backup in the device's image store and reads its payload from the
 * image's EXIF user comment. The first two characters give the backup type; for sP or fL the type
 * and one following character are stripped from data. imageUri, data and type stay in fields that
 * UploadBackupFragment reads from this activity. A failure finishes the activity with
 * RESULT_CANCELED and a message id for the caller.
 */
package ru.valvaria.a2fa.backup.screens;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import androidx.exifinterface.media.ExifInterface;
import androidx.navigation.Navigation;

import java.io.IOException;
import java.io.InputStream;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseAppCompatActivity;
import ru.valvaria.a2fa.R;

public class UploadBackupActivity extends BaseAppCompatActivity {

    String data;
    Uri imageUri;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_backup);
        setToolbar(findViewById(R.id.toolbar));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The skip button closes the screen only when no app PIN is set; otherwise it is hidden.
        if (!App.instance().accountsLiveData().isAppPinSet())
            findViewById(R.id.skip_btn).setOnClickListener((v) -> finish());
        else findViewById(R.id.skip_btn).setVisibility(View.GONE);

        imageUri = findBackupImage();
        if (imageUri == null) onFailedReceivingBackup(R.string.backupNotFound);
        else {
            try (InputStream is = App.instance().getContentResolver().openInputStream(imageUri)) {
                if (is != null) {
                    ExifInterface exif = new ExifInterface(is);
                    data = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                }
            } catch (IOException ex) {
                onFailedReceivingBackup(R.string.file_corrupted);
            }
            if (data == null) {
                onFailedReceivingBackup(R.string.file_corrupted);
                return;
            }
            // E.g. a comment made of fL, one separator character and the payload yields type fL
            // and data holding just the payload.
            type = data.substring(0, 2);
            if(type.equals("sP") || type.equals("fL")) data = data.substring(3);
            // Types other than sP navigate straight to the upload screen with no PIN argument; sP
            // stays on the current destination.
            if (!type.equals("sP"))
                Navigation.findNavController(this, R.id.nav_host_fragment)
                        .navigate(R.id.action_enterBackupPinFragment_to_uploadBackupFragment);
        }
    }

    /**
     * Puts the string resource id under the receivingFailedText extra so the caller can show the
     * reason.
     */
    private void onFailedReceivingBackup(int receivingFailedText){
        setResult(RESULT_CANCELED, new Intent().putExtra("receivingFailedText", receivingFailedText));
        finish();
    }

    /**
     * Queries every external image for its id and display name, unfiltered and unsorted, and
     * returns the content URI of the first whose name is contained in the stored last picture
     * backup name. A null cursor or any exception reports backupNotFound; no match returns null.
     */
    public Uri findBackupImage() {
        try {
            String[] projection = new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
            };

            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
            );

            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                String backupName = App.instance().backupStore().getLastPictureBackup();

                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameColumn);
                    long id = cursor.getLong(idColumn);

                    if (backupName.contains(name)) {
                        cursor.close();
                        return ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                id);
                    }
                }
                cursor.close();
            } else onFailedReceivingBackup(R.string.backupNotFound);
        } catch (Exception e){
            onFailedReceivingBackup(R.string.backupNotFound);
        }
        return null;
    }
}
