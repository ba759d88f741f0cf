/*
 * Maps a uri to a filesystem path. A file uri gives its own path, and a content uri is queried for
 * the MediaStore data column. A null uri or any other scheme gives null.
 */
package com.qualetro.lib.uri;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 取 URI 对应的文件路径
 */
public class UriPathHelper {
	/**
	 * @return A file: uri's path, or the MediaStore data column of a content: uri; null when
	 *         there is none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			// A missing column (index -1) or a cursor with no rows leaves path null; the cursor is
			// closed in either case.
			if (index >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(index);
			}
			cursor.close();
		}
		return path;
	}
}
