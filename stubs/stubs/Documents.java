/*
 * Unlike DocumentsProvider, whose insert, update and delete throw UnsupportedOperationException,
 * this stub answers them with null or 0, and it finds a file by the uri's last path segment alone.
 */
package stubs;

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
import java.net.URLConnection;

/**
 * Stand-in for the system's document provider, the host's side of the pickers: the files of the
 * app's "documents" folder, as content://stubs.documents/NAME, with their name, size and type, to
 * read and to write. Tests register it and answer the picker with its uris.
 */
public class Documents extends ContentProvider {
  public static final String AUTHORITY = "stubs.documents";

  public static Uri uri(String name) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
  }

  public static File file(Context context, Uri uri) {
    return new File(new File(context.getFilesDir(), "documents"), uri.getLastPathSegment());
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    File file = file(getContext(), uri);
    if (!file.isFile()) return null;
    String[] columns = projection != null ? projection
        : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
      if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
    }
    MatrixCursor cursor = new MatrixCursor(columns);
    cursor.addRow(row);
    return cursor;
  }

  @Override public String getType(Uri uri) {
    return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(getContext(), uri);
    file.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }
}
