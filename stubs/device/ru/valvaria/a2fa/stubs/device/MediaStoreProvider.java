// Stand-in for the device's media provider (MediaStore's "media" authority; not the real one, which is
// a system app absent under Robolectric). Robolectric's own FakeMediaProvider, which it installs by
// default, stores every file as "<name>-<random number>.<ext>", not under its display name as a
// device does, so a file named by the app is not found where the app looks for it.
// This one keeps the images of content://media/external/images/media as files where MediaStore keeps
// them, <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME> (a name already taken gets " (1)", " (2)",
// ... before its extension), lists them in query (_id, _display_name, relative_path, mime_type, _data)
// and opens the file of one of them in openFile. Its rows live as long as the device, that is the
// test: an app's reinstall keeps them, as it keeps the files. DeviceSetup puts it in place.
package ru.valvaria.a2fa.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String[] COLUMNS = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.RELATIVE_PATH,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.DATA,
    };

    private static final class Row {
        final long id;
        final String displayName;
        final String relativePath;
        final String mimeType;
        final File file;

        Row(long id, String displayName, String relativePath, String mimeType, File file) {
            this.id = id;
            this.displayName = displayName;
            this.relativePath = relativePath;
            this.mimeType = mimeType;
            this.file = file;
        }

        Object value(String column) {
            switch (column) {
                case MediaStore.Images.ImageColumns._ID: return id;
                case MediaStore.Images.ImageColumns.DISPLAY_NAME: return displayName;
                case MediaStore.Images.ImageColumns.RELATIVE_PATH: return relativePath;
                case MediaStore.Images.ImageColumns.MIME_TYPE: return mimeType;
                case MediaStore.Images.ImageColumns.DATA: return file.getPath();
                default: throw new IllegalArgumentException("Invalid column " + column);
            }
        }
    }

    private final List<Row> m_rows = new ArrayList<>();
    private long m_lastId = 0;

    @Override
    public boolean onCreate() { return true; }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selections and sort orders are refused, where MediaStore applies them; rows come back in
        // insertion order.
        if (selection != null || sortOrder != null)
            throw new UnsupportedOperationException("The stand-in takes no selection or sort order");
        long id = imageId(uri);
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Row row : m_rows) {
            if (id >= 0 && row.id != id)
                continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = row.value(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (imageId(uri) >= 0)
            throw new IllegalArgumentException("Invalid URI " + uri);
        String name = values.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        String mimeType = values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE);
        String relativePath = values.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH);
        if (name == null || mimeType == null || !mimeType.startsWith("image/"))
            throw new IllegalArgumentException("An image needs a display name and an image MIME type");
        if (relativePath == null)
            relativePath = Environment.DIRECTORY_PICTURES;
        if (!relativePath.endsWith("/"))
            relativePath += "/";
        File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // A name counts as taken only once its file exists, and insert writes nothing itself, so
        // two inserts of one name before either is opened for writing get the same file, where
        // MediaStore gives each item a file of its own.
        for (int n = 1; file.exists(); n++)
            file = new File(dir, dot < 0 ? name + " (" + n + ")" : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        Row row = new Row(++m_lastId, file.getName(), relativePath, mimeType, file);
        m_rows.add(row);
        return ContentUris.withAppendedId(IMAGES, row.id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = imageId(uri);
        for (Row row : m_rows)
            if (row.id == id)
                return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode));
        throw new FileNotFoundException("No item at " + uri);
    }

    @Override
    public synchronized String getType(Uri uri) {
        long id = imageId(uri);
        if (id < 0)
            return "vnd.android.cursor.dir/image";
        for (Row row : m_rows)
            if (row.id == id)
                return row.mimeType;
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in does not update items");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in does not delete items");
    }

    /** -1 for the images collection, the item's id for one image; other URIs are not served. */
    private static long imageId(Uri uri) {
        if (uri.equals(IMAGES))
            return -1;
        List<String> segments = uri.getPathSegments();
        // Only items directly under the external images collection are served: other volumes and
        // collections end in IllegalArgumentException and a non-numeric id in
        // NumberFormatException, where MediaStore serves them.
        if (IMAGES.getAuthority().equals(uri.getAuthority()) && segments.size() == 4
                && IMAGES.getPathSegments().equals(segments.subList(0, 3)))
            return ContentUris.parseId(uri);
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
