package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's media store (the host's content provider under the authority "media"),
 * which Robolectric does not have. It lists the audio files found under a folder of this machine,
 * the system property media.root (default stubs/media): internal/ stands for the phone and
 * external/ for the SD card, each with alarms/ (is_alarm) and music/ (is_music). A row's title is
 * its file name without the ending. It answers a projection, a selection that names one flag
 * column, and an order by one column.
 */
public class MediaStoreStandIn extends ContentProvider {

	private static final String[] COLUMNS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_MUSIC };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File volume = new File(System.getProperty("media.root", "stubs/media"), uri.getPathSegments().get(0));
		List<Object[]> rows = new ArrayList<Object[]>();
		int id = 1;
		for (String kind : new String[] { "alarms", "music" }) {
			File[] files = new File(volume, kind).listFiles();
			if (files == null) {
				continue;
			}
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
				rows.add(new Object[] { id++, title, file.getAbsolutePath(), kind.equals("alarms") ? 1 : 0, kind.equals("music") ? 1 : 0 });
			}
		}
		if (selection != null && !selection.trim().isEmpty()) {
			int flag = column(selection.trim());
			for (int i = rows.size() - 1; i >= 0; i--) {
				if (!Integer.valueOf(1).equals(rows.get(i)[flag])) {
					rows.remove(i);
				}
			}
		}
		if (sortOrder != null && !sortOrder.trim().isEmpty()) {
			String[] order = sortOrder.trim().split("\\s+");
			final int by = column(order[0]);
			final int sign = order.length > 1 && order[1].equalsIgnoreCase("DESC") ? -1 : 1;
			Collections.sort(rows, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] a, Object[] b) {
					return sign * String.valueOf(a[by]).compareToIgnoreCase(String.valueOf(b[by]));
				}
			});
		}
		String[] names = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(names);
		for (Object[] row : rows) {
			Object[] projected = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				projected[i] = row[column(names[i])];
			}
			cursor.addRow(projected);
		}
		return cursor;
	}

	private static int column(String name) {
		int index = Arrays.asList(COLUMNS).indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException("No column " + name);
		}
		return index;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
