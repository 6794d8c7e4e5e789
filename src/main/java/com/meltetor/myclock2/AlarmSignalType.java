/*
 * Six signal source choices, the last being None.
 */
package com.meltetor.myclock2;

public enum AlarmSignalType {
	AlarmFromPhone, AlarmFromSD, MusicFromPhone, MusicFromSD, Playlist, None
}
