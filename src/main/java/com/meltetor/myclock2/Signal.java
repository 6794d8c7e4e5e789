/*
 * Plain data holder for one alarm sound, shared by database and media queries.
 */
package com.meltetor.myclock2;

public class Signal 
{
	int Id;
	String Name;
	String Url;
	int PlaylistId;
	AlarmSignalType Type;
}
