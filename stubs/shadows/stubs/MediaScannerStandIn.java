package stubs;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the system media scanner (a Robolectric shadow, named in robolectric.properties):
 * it adds each scanned video to the media store and reports its row, as the device's scanner
 * does. Robolectric's own never answers. The row gives the file's name and MIME type; the media
 * provider fills in the rest.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/" + path.substring(path.lastIndexOf('.') + 1));
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            callback.onScanCompleted(path, uri);
        }
    }
}
