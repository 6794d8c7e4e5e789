package standin;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Registers the host stand-ins of this folder with Robolectric and starts the weather server
 * stand-in, pointing the system property weather.url at it; the start and the tests call it.
 */
public class Host {

	private static WeatherServerStandIn weatherServer;

	public static void install() {
		if (weatherServer == null) {
			try {
				weatherServer = new WeatherServerStandIn(System.getProperty("weather.cities", "stubs/weather/cities.txt"));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("weather.url", weatherServer.url());
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(new AudioDecoderStandIn(context));
		// The phone's SD card is in and mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
