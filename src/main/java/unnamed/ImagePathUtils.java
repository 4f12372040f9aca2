/*
 * Maps an image Uri to a file-system path. Document Uris are split by provider authority, plain
 * content Uris are queried for their data column, and file Uris give their path directly.
 * getDataColumn is the one query step shared by the content branches, and unresolvable cases end
 * in null rather than throwing.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves an image Uri from the gallery or a document picker to a file path.
 */
public class ImagePathUtils {

    /**
     * Returns null when the Uri cannot be resolved.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        // Document Uris exist only from KitKat on; the version test short-circuits on older APIs,
        // so isDocumentUri is not called there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Ids here take the form volume:relative-path, e.g. primary:DCIM/a.jpg gives the
                // external storage directory plus /DCIM/a.jpg; any other volume falls through to
                // null.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    // A numeric id is appended to the public downloads Uri and queried; a
                    // non-numeric id throws NumberFormatException and is handled in the catch.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    // Ids prefixed raw: already carry the path, so the four-character prefix is
                    // stripped; other non-numeric ids give null.
                    return docId.startsWith("raw:") ? docId.substring(4) : null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":");
                // Only ids of the form image:<id> are looked up, by _ID in the external images
                // table; video or audio ids fall through to null.
                if (split.length > 1 && "image".equals(split[0])) {
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
                }
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // Any query failure, including a missing data column from getColumnIndexOrThrow, is
            // logged and yields null.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            Logger.e("ImagePathUtils", e);
        } finally {
            // Closes the cursor on every path, including the early return of the found value.
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
