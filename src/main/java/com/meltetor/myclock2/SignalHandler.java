/*
 * Gives screens one place to manage playlists and their songs, and to list audio from the phone's
 * media store. Playlist rows go through PlaylistDBHandler and song rows through SignalDBHandler,
 * both opened in the constructor; songs are tied to a playlist by their PlaylistId. Every method
 * catches all exceptions and falls back to an empty list, an empty string or false, so callers see
 * failure only through those values.
 */
package com.meltetor.myclock2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import java.util.ArrayList;

public class SignalHandler 
{
	Context context;
	SignalDBHandler signalDBHandler;
	PlaylistDBHandler playlistDBHandler;
	
	public SignalHandler(Context context) 
	{
		this.context = context;
		signalDBHandler = new SignalDBHandler(this.context);
		playlistDBHandler = new PlaylistDBHandler(this.context);
	}
	
	public ArrayList<Playlist> getPlaylists()
	{
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		try {
			Playlist playlist;
	        Cursor c = playlistDBHandler.select(null, "Title ASC", null);
	        
            // Column 0 is read as the ID and column 1 as the name; rows come back sorted by title.
            if (c.moveToFirst()) {  
	           do {                     
	        	   playlist = new Playlist();
	        	   playlist.Id = c.getInt(0);
	        	   playlist.Name = c.getString(1);
	        	   
	        	   playlists.add(playlist);
	           } while (c.moveToNext());
	        }
            c.close();
		} catch (Exception e) {}
		
		return playlists;
	}
	
	public String getPlaylistName(int playlistId)
	{
		String name = "";
		try {
	        // Limit "1" reads at most one row; with no match the name stays empty.
	        Cursor c = playlistDBHandler.select("ID=" + playlistId, null, "1");
	        
            if (c.moveToFirst()) {
	           name = c.getString(1);
	        }
            c.close();
		} catch (Exception e) {}
		
		return name;
	}
	
	public boolean changePlaylistName(int playlistId, String playlistName)
	{
		boolean successful = false;
		try {
		   // True here only means that no exception was thrown.
		   Playlist playlist = new Playlist();
		   playlist.Id = playlistId;
		   playlist.Name = playlistName;
		   playlistDBHandler.update(playlist);
		   successful = true;	
		} catch (Exception e) {
		}
		
		return successful;
	}
	
	public boolean addPlaylist(String playlistName)
	{
		boolean successful = false;
		try {
		   Playlist playlist = new Playlist();
		   playlist.Name = playlistName;
		   playlistDBHandler.insert(playlist);
		   successful = true;	
		} catch (Exception e) {
		}
		
		return successful;
	}
	
	public boolean removePlaylist(int playlistId)
	{
		boolean successful = false;
		try {
		   // The playlist row goes first, and its songs are then removed by PlaylistId. That
		   // call's own result is ignored, so true here does not confirm the songs were deleted.
		   playlistDBHandler.deleteSelected("ID=" + playlistId);
		   removeAllSongsFromPlaylist(playlistId);
		   successful = true;	
		} catch (Exception e) {
		}
		
		return successful;
	}
	
	public ArrayList<Signal> getSongsFromPlaylist(int playlistId)
	{
		ArrayList<Signal> signals = new ArrayList<Signal>();
		try {
			Signal signal;
	        // Reads columns in the SignalDBHandler table order. A stored type name unknown to
	        // AlarmSignalType makes valueOf throw, which ends the loop and returns the songs read
	        // before that row.
	        Cursor c = signalDBHandler.select("PlaylistId=" + playlistId, "Title ASC", null);
	        
            if (c.moveToFirst()) {  
	           do {                     
	        	   signal = new Signal();
	        	   signal.Id = c.getInt(0);
	        	   signal.Name = c.getString(1);
	        	   signal.Url = c.getString(2);
	        	   signal.Type = AlarmSignalType.valueOf(c.getString(3));
	        	   signal.PlaylistId = c.getInt(4);
	        	   
	        	   signals.add(signal);
	           } while (c.moveToNext());
	        }
            c.close();
		} catch (Exception e) {}
		
		return signals;
	}
	
	public boolean addSongToPlaylist(Signal signal)
	{
		boolean successful = false;
		try {
		   signalDBHandler.insert(signal);
		   successful = true;	
		} catch (Exception e) { 
		}
		
		return successful;
	}
	
	public boolean removeSongFromPlaylist(Signal signal)
	{
		boolean successful = false;
		try {
		   // Deletes by Signals row ID, so the signal must come from getSongsFromPlaylist rather
		   // than from a media store query, whose IDs are media IDs.
		   signalDBHandler.deleteSelected("ID=" + signal.Id);
		   successful = true;	
		} catch (Exception e) { 
		}
		
		return successful;
	}
	
	public boolean removeAllSongsFromPlaylist(int playlistId)
	{
		boolean successful = false;
		try {
		   signalDBHandler.deleteSelected("PlaylistId=" + playlistId);
		   successful = true;	
		} catch (Exception e) { 
		}
		
		return successful;
	}
		
	public ArrayList<Signal> getSongsFromPhone() {
		return getSongs(Media.INTERNAL_CONTENT_URI, Media.IS_MUSIC);
	}
	
	public ArrayList<Signal> getSongsFromSd() {
		return getSongs(Media.EXTERNAL_CONTENT_URI, Media.IS_MUSIC);
	}
	
	public ArrayList<Signal> getAlarmSignalsFromPhone() {
		return getSongs(Media.INTERNAL_CONTENT_URI, Media.IS_ALARM);
	}
	
	public ArrayList<Signal> getAlarmSignalsFromSd() {
		return getSongs(Media.EXTERNAL_CONTENT_URI, Media.IS_ALARM);
	}
	
	/**
	 * Works out the signal type from the URI and filter, then lists the matching media store rows
	 * sorted by title.
	 */
	private ArrayList<Signal> getSongs(Uri uriType, String songType){
		
		// AlarmFromPhone is the fallback for any other pair; for example, the external URI with
		// IS_MUSIC gives MusicFromSD.
		AlarmSignalType type = AlarmSignalType.AlarmFromPhone;
		if (uriType.compareTo(Media.INTERNAL_CONTENT_URI) == 0) {
			if (songType.equals(Media.IS_MUSIC))
				type = AlarmSignalType.MusicFromPhone;
			else if (songType.equals(Media.IS_ALARM))
				type = AlarmSignalType.AlarmFromPhone;
		} else if (uriType.compareTo(Media.EXTERNAL_CONTENT_URI) == 0) {
			if (songType.equals(Media.IS_MUSIC))
				type = AlarmSignalType.MusicFromSD;
			else if (songType.equals(Media.IS_ALARM))
				type = AlarmSignalType.AlarmFromSD;
		}
		
		ArrayList<Signal> songList = new ArrayList<Signal>();
		String[] store = new String[] { 
			MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA                            
		};
		
		try{
			ContentResolver contentResolver = context.getContentResolver();
			// songType is a column name such as is_music, used as the whole WHERE clause, so only
			// rows where that flag is non-zero are kept.
			Cursor cur = contentResolver.query(uriType, 
											   store, 
											   songType, 
											   null, 
											   MediaStore.Audio.Media.TITLE + " ASC"
											  );
	
		    if (cur.moveToFirst()) {
		           do {
		        	   	Signal song = new Signal();
		        	   	// The ID is the media store's own ID, and PlaylistId is left at 0 here.
		        	   	song.Id = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
		           		song.Name = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		           		// DATA holds the media file's path, which becomes the signal's Url.
		           		song.Url = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		        	   	song.Type = type;
		           		
		        	   	songList.add(song);
		           } while (cur.moveToNext());
		    }
		    
		    cur.close();
		} catch (Exception e){
		}
		
		return songList;
	}

}
