/*
 * Serves cached update packages through content URIs built by uri(), read-only. resolve admits
 * only a single path segment named like release-<digits>.apk and maps it to that file in the cache
 * directory, so getType, openFile and query reject any other URI with IllegalArgumentException.
 * openFile accepts mode "r" only, query reports name and size, and every write operation throws.
 */
package tv.elvirex.testvpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
	static final String MIME = "application/vnd.android.package-archive";

	static Uri uri(File file) {
		return new Uri.Builder().scheme("content")
			.authority("tv.elvirex.testvpn.updates").appendPath(file.getName()).build();
	}

	private File resolve(Uri uri) {
		String name = uri.getLastPathSegment();
		// For example release-12.apk is accepted, while nested paths, other names or a missing
		// segment are rejected before any file is touched.
		if (uri.getPathSegments().size() != 1 || name == null || !name.matches("release-[0-9]+\\.apk"))
			throw new IllegalArgumentException();
		return new File(getContext().getCacheDir(), name);
	}

	@Override public boolean onCreate() { return true; }

	@Override public String getType(Uri uri) {
		// Called only to validate the URI; the type is the same for every accepted file.
		resolve(uri);
		return MIME;
	}

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!"r".equals(mode)) throw new SecurityException();
		return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection,
			String[] arguments, String order) {
		File file = resolve(uri);
		if (projection == null)
			projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor cursor = new MatrixCursor(projection);
		MatrixCursor.RowBuilder row = cursor.newRow();
		// Requested columns other than name and size get null values.
		for (String column : projection)
			row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName()
				: OpenableColumns.SIZE.equals(column) ? file.length() : null);
		return cursor;
	}

	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
		throw new UnsupportedOperationException();
	}
	@Override public int delete(Uri uri, String selection, String[] arguments) {
		throw new UnsupportedOperationException();
	}
}
