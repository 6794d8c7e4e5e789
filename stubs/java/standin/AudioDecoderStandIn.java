package standin;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's audio decoder, through Robolectric's MediaPlayer hooks: a data source
 * is accepted only when it can be read (an existing file, by path or file: URI, or one of the
 * app's own raw resources); any other source is refused as a phone refuses a file it can't open,
 * so the code's fallbacks run.
 */
public class AudioDecoderStandIn implements ShadowMediaPlayer.MediaInfoProvider {

	private static final int DURATION = 3000;
	private final Context context;

	public AudioDecoderStandIn(Context context) {
		this.context = context;
	}

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource source) {
		return canRead(describe(source)) ? new ShadowMediaPlayer.MediaInfo(DURATION, 0) : null;
	}

	private boolean canRead(String source) {
		Uri uri = Uri.parse(source);
		if (uri.getScheme() == null || uri.getScheme().equals("file")) {
			File file = new File(uri.getScheme() == null ? source : uri.getPath());
			return file.isFile() && file.canRead();
		}
		if (uri.getScheme().equals("android.resource") && context.getPackageName().equals(uri.getAuthority())) {
			try {
				InputStream in = context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()));
				in.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/** The text that Robolectric keeps for a data source: a path or a URI. */
	private static String describe(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(source);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
