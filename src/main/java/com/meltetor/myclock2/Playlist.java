/*
 * Holds one playlist row: its ID column and its Title text.
 */
package com.meltetor.myclock2;

public class Playlist
{
	int Id;
	String Name;
}
