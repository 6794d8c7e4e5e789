package standin;

import android.content.Context;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Registers the host stand-ins of this folder with Robolectric; the start and the tests call it. */
public class Host {

	public static void install() {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(new AudioDecoderStandIn(context));
	}
}
