/*
 * Robolectric tests that drive the playlist screens through the buttons, dialogs and context menus
 * a user would touch, then check both what is shown and what the SignalHandler store holds. setUp
 * calls Host.install and builds a new handler on the test Application for each test. Data is
 * seeded through that handler before a screen is opened, and screens are reached by following the
 * intents that Main and Playlists start. Every helper that confirms a dialog idles the main looper
 * afterwards, so work the click posts (saving, toasts, list refresh) has run before anything is
 * asserted.
 */
package com.meltetor.myclock2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	private Application app;
	/**
	 * Seeds playlists and songs and reads back what the screens wrote; it is built on the same
	 * Application the activities run in.
	 */
	private SignalHandler signals;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
		signals = new SignalHandler(app);
	}

	/**
	 * Builds Main, taps its playlists button and builds Playlists from the intent Main started, so
	 * the screen gets the same extras as in the app. Each call builds a new activity that reads
	 * the store afresh, which is how a test sees playlists added after an earlier open.
	 */
	private Playlists openPlaylists() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.actionbar_playlists).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		Playlists playlists = Robolectric.buildActivity(Playlists.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return playlists;
	}

	/**
	 * Asks the adapter for a new row (null convertView) instead of reading the ListView's
	 * children, so it works even though the list has never been laid out and drawn.
	 */
	private static String rowTitle(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.list_title)).getText().toString();
	}

	/** Types the name into the open name dialog and presses Save. */
	private static void enterName(String name) {
		// Relies on the name dialog being the most recently shown one, so it must be called right
		// after the click that opens it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stores a phone-music song straight through the handler, without any UI; the name is the last
	 * path segment, so "/music/a.wav" becomes "a.wav".
	 */
	private Signal song(String url, int playlistId) {
		Signal song = new Signal();
		song.Name = new File(url).getName();
		song.Url = url;
		song.Type = AlarmSignalType.MusicFromPhone;
		song.PlaylistId = playlistId;
		signals.addSongToPlaylist(song);
		return song;
	}

	/**
	 * The first open, with an empty store, shows the indicator; "Running" is added before
	 * "Evening", yet Evening comes first, so rows are sorted by name and not by insertion.
	 */
	@Test
	public void listIsSortedByNameAndEmptyShowsNoPlaylists() {
		Playlists playlists = openPlaylists();
		assertEquals(View.VISIBLE, playlists.findViewById(R.id.no_playlists_indicator).getVisibility());
		signals.addPlaylist("Running");
		signals.addPlaylist("Evening");
		playlists = openPlaylists();
		assertEquals(View.GONE, playlists.findViewById(R.id.no_playlists_indicator).getVisibility());
		assertEquals("Evening", rowTitle(playlists.listView, 0));
		assertEquals("Running", rowTitle(playlists.listView, 1));
		assertEquals("Running", ((Playlist) playlists.listView.getItemAtPosition(1)).Name);
	}

	/**
	 * A name of spaces only is refused, " Morning " is stored trimmed as "Morning", and "MORNING"
	 * counts as a duplicate of it regardless of case, so the store ends with one playlist.
	 */
	@Test
	public void namesMustBeNewAndNotEmpty() {
		Playlists playlists = openPlaylists();
		playlists.findViewById(R.id.actionbar_add).performClick();
		enterName("  ");
		assertEquals(app.getString(R.string.YouCantSaveAPlaylistWithNoName), ShadowToast.getTextOfLatestToast());
		playlists.findViewById(R.id.actionbar_add).performClick();
		enterName(" Morning ");
		assertEquals(app.getString(R.string.PlaylistSaved), ShadowToast.getTextOfLatestToast());
		assertEquals("Morning", rowTitle(playlists.listView, 0));
		playlists.findViewById(R.id.actionbar_add).performClick();
		enterName("MORNING");
		assertEquals(app.getString(R.string.PlaylistAlreadyExist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, signals.getPlaylists().size());
	}

	@Test
	public void renameChecksTheNameAndRemoveTakesTheSongs() {
		signals.addPlaylist("Old");
		signals.addPlaylist("Other");
		// Index 0 is the playlist named Old: the rename of row 0 below changes this id's name.
		int id = signals.getPlaylists().get(0).Id;
		song("/music/a.wav", id);
		Playlists playlists = openPlaylists();
		// Calls the activity's menu handler directly with a context item for row 0, in place of a
		// long press; the rename dialog opens pre-filled with the current name.
		playlists.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, EditTest.contextItem(PlaylistListFragment.CHANGE_PLAYLIST_NAME_ID, 0));
		assertEquals("Old", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		// "other" clashes with the existing "Other" when case is ignored, so the rename is
		// refused.
		enterName("other");
		assertEquals(app.getString(R.string.PlaylistAlreadyExist), ShadowToast.getTextOfLatestToast());
		playlists.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, EditTest.contextItem(PlaylistListFragment.CHANGE_PLAYLIST_NAME_ID, 0));
		enterName("New");
		assertEquals(app.getString(R.string.NameChanged), ShadowToast.getTextOfLatestToast());
		assertEquals("New", signals.getPlaylistName(id));

		playlists.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, EditTest.contextItem(PlaylistListFragment.REMOVE_PLAYLIST_ID, 0));
		// After removal the id resolves to an empty name, its songs are gone from the store, and
		// only "Other" is left in the list.
		assertEquals("", signals.getPlaylistName(id));
		assertEquals(0, signals.getSongsFromPlaylist(id).size());
		assertEquals(1, playlists.listView.getAdapter().getCount());
	}

	/**
	 * Returns the controller, not the activity, so a caller can recreate the editor before using
	 * it.
	 */
	private ActivityController<EditPlaylist> playlistEditor(int position) {
		Playlists playlists = openPlaylists();
		playlists.listView.performItemClick(null, position, 0);
		Intent intent = shadowOf(playlists).getNextStartedActivity();
		return Robolectric.buildActivity(EditPlaylist.class, intent).setup();
	}

	private EditPlaylist openPlaylist(int position) {
		EditPlaylist edit = playlistEditor(position).get();
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	/**
	 * The first dialog lists the source types in AlarmSignalType order, so type is an ordinal;
	 * clicking one opens a second dialog of that source's songs, where the song index is picked
	 * and confirmed.
	 */
	private static void pick(int type, int song) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
		AlertDialog songs = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(songs).clickOnItem(song);
		songs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void songsAreAddedOnceFromEachSourceAndRemoved() {
		signals.addPlaylist("Mix");
		int id = signals.getPlaylists().get(0).Id;
		EditPlaylist edit = openPlaylist(0);
		assertEquals("Mix", ((TextView) edit.findViewById(R.id.actionbar_title)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.no_songs_indicator).getVisibility());
		final ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of every MediaPlayer created, so the preview player of each pick can
		// be checked to have reached END.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String[] expected = { "Bell", "Siren", "Morning Song", "Evening Song" };
		for (int type = 0; type < 4; type++) {
			edit.findViewById(R.id.actionbar_add).performClick();
			pick(type, 0);
			// The preview is stopped and released.
			assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
		}
		ArrayList<String> names = new ArrayList<String>();
		for (Signal s : signals.getSongsFromPlaylist(id)) {
			names.add(s.Name);
		}
		// Four sources were added in dialog order, yet the store returns the songs sorted by name.
		assertEquals(java.util.Arrays.asList("Bell", "Evening Song", "Morning Song", "Siren"), names);
		assertEquals(View.GONE, edit.findViewById(R.id.no_songs_indicator).getVisibility());
		assertEquals("Evening Song", ((Signal) edit.editFragment.getListView().getItemAtPosition(1)).Name);

		edit.findViewById(R.id.actionbar_add).performClick();
		// Picking the first song of a source again is refused with a toast and the count stays at
		// 4.
		pick(AlarmSignalType.AlarmFromSD.ordinal(), 0);
		assertEquals(app.getString(R.string.ThisSignalHasAlreadyBeenAddedToThePlaylist), ShadowToast.getTextOfLatestToast());
		assertEquals(4, signals.getSongsFromPlaylist(id).size());

		// Row 0 is Bell, so removing it leaves Evening Song first.
		edit.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, EditTest.contextItem(PlaylistEditFragment.REMOVE_SIGNAL_ID, 0));
		assertEquals(3, signals.getSongsFromPlaylist(id).size());
		assertEquals("Evening Song", signals.getSongsFromPlaylist(id).get(0).Name);
	}

	@Test
	public void addStillWorksWhenTheEditorIsRecreated() {
		signals.addPlaylist("Turned");
		EditPlaylist edit = playlistEditor(0).recreate().get();
		edit.findViewById(R.id.actionbar_add).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void emptySourceToastsNoneAndMissingFilesAreMarked() throws Exception {
		signals.addPlaylist("Lost");
		int id = signals.getPlaylists().get(0).Id;
		song("/no/such/song.wav", id);
		// Points the media root at a new empty folder so the SD music source finds nothing and
		// only toasts None; the finally block clears the property so later tests see the default
		// again.
		System.setProperty("media.root", java.nio.file.Files.createTempDirectory("media").toString());
		try {
			EditPlaylist edit = openPlaylist(0);
			edit.findViewById(R.id.actionbar_add).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AlarmSignalType.MusicFromSD.ordinal());
			assertEquals(app.getString(R.string.None), ShadowToast.getTextOfLatestToast());
			// Falls back to looking the fragment up by its id when the activity's field is null.
			ListView list = edit.editFragment == null
					? ((PlaylistEditFragment) edit.getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment)).getListView()
					: edit.editFragment.getListView();
			// The stored song's path does not exist, so its row is drawn in the error colour and
			// carries one underline span.
			TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_title);
			assertEquals(app.getResources().getColor(R.color.StandardError), title.getCurrentTextColor());
			assertEquals(1, ((Spanned) title.getText()).getSpans(0, title.length(), UnderlineSpan.class).length);
		} finally {
			System.clearProperty("media.root");
		}
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void tabletOpensThePlaylistInThePaneAndChecksItsRow() {
		signals.addPlaylist("Zed");
		signals.addPlaylist("Alpha");
		Playlists playlists = openPlaylists();
		assertEquals("Alpha", rowTitle(playlists.listView, 0));
		playlists.listView.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// No activity is started, the pane holds the first playlist (Alpha, by name order) and
		// that row stays checked.
		assertNull(shadowOf(playlists).getNextStartedActivity());
		PlaylistEditFragment pane = (PlaylistEditFragment) playlists.getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment);
		assertEquals(signals.getPlaylists().get(0).Id, pane.getPlaylistId());
		assertEquals(0, playlists.listView.getCheckedItemPosition());
		// The pane's first row adds a song.
		pane.getListView().performItemClick(null, 0, 0);
		// Picks the second phone alarm sound; the test expects it to be named Chime.
		pick(AlarmSignalType.AlarmFromPhone.ordinal(), 1);
		assertEquals("Chime", signals.getSongsFromPlaylist(pane.getPlaylistId()).get(0).Name);
	}

	@Test
	public void alarmEditorOffersThePlaylists() {
		signals.addPlaylist("Wake-up mix");
		Playlist playlist = signals.getPlaylists().get(0);
		// SaveType New with AlarmId -1 opens the alarm editor for a new alarm.
		Intent intent = new Intent(app, Edit.class).putExtra("SaveType", "New").putExtra("AlarmId", -1);
		Edit edit = Robolectric.buildActivity(Edit.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Button signal = (Button) edit.findViewById(R.id.signal);
		signal.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AlarmSignalType.Playlist.ordinal());
		AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wake-up mix", lists.getListView().getAdapter().getItem(0).toString());
		lists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Wake-up mix", signal.getText().toString());
		edit.findViewById(R.id.actionbar_save).performClick();
		Alarm alarm = new AlarmHandler(app).getAllAlarms().get(0);
		assertEquals(AlarmSignalType.Playlist, alarm.SignalType);
		// A playlist alarm keeps the playlist's id, written as a decimal string, in SignalUrl.
		assertEquals(String.valueOf(playlist.Id), alarm.SignalUrl);
	}
}
