// Stand-in for AndroidX Core's FileProvider (no jar in the build): a ContentProvider serving, read-only, the files
// under the one root the app's res/xml/file_paths.xml names: <cache-path name="export" path="export/"/>, seen as
// content://<authority>/export/<path under cacheDir/export>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String ROOT_NAME = "export";

    private static File getRoot(Context context) {
        return new File(context.getCacheDir(), ROOT_NAME);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String rootPath = getRoot(context).getCanonicalPath() + File.separator;
            String path = file.getCanonicalPath();
            if (!path.startsWith(rootPath)) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath(ROOT_NAME).appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/")).build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    /** The file a uri names, refused when it lies outside the root. */
    private File getFileForUri(Uri uri) throws FileNotFoundException {
        File root = getRoot(getContext());
        String path = uri.getPath();
        String prefix = "/" + ROOT_NAME + "/";
        try {
            File file = new File(root, path.startsWith(prefix) ? path.substring(prefix.length()) : "").getCanonicalFile();
            if (!path.startsWith(prefix) || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve canonical path for " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens read-only whatever mode is asked for, unlike AndroidX's FileProvider, which
        // honours write modes.
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFileForUri(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        // Projection columns this stub doesn't know stay in the cursor as nulls, whereas AndroidX
        // leaves them out.
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always octet-stream here; AndroidX derives the type from the file extension.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, whereas AndroidX's FileProvider deletes the file and returns 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }
}
