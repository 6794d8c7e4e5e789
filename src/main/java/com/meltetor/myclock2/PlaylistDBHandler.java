/*
 * Stores playlist names in a SQLite table named Playlists, with an autoincrementing ID and a Title
 * column, inside a database of the same name. The constructor opens the database for writing and
 * compiles the insert statement once; every method then uses that connection until closeDB.
 */
package com.meltetor.myclock2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class PlaylistDBHandler
{
	private String DATABASE_NAME;
	private static final int DATABASE_VERSION = 1;
	private String INSERT;
	private Context context;
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;
	private String TABLE_NAME;

	public PlaylistDBHandler(Context context)
	{
		this.context = context;
		DATABASE_NAME = "Playlists";
		TABLE_NAME = DATABASE_NAME;
		INSERT = "INSERT INTO " + TABLE_NAME + " (Title) VALUES (?)";
		OpenHelper openHelper = new OpenHelper(this.context);
		db = openHelper.getWritableDatabase();
		insertStmt = db.compileStatement(INSERT);
	}

	
	/**
	 * Reuses the compiled statement and returns the new row ID, or -1 if the insert fails.
	 */
	public long insert(Playlist val)
	{
		insertStmt.clearBindings();
		insertStmt.bindString(1, val.Name);
		
		return insertStmt.executeInsert();
	}

	/**
	 * selection is a WHERE clause without the keyword; null deletes every row.
	 */
	public void deleteSelected(String selection)
	{
		db.delete(this.TABLE_NAME, selection, null);
	}

	public void update(Playlist val)
	{
		ContentValues cValues = new ContentValues(1);
		cValues.put("Title", val.Name);
		
		// Only Title changes, on the row whose ID equals val.Id.
		db.update(this.TABLE_NAME, cValues, "ID=" + val.Id, null);
	}

	public void closeDB()
	{
		db.close();
	}
	
	public Cursor select(String selections, String orderBy, String limit)
	{
		// Null columns selects all of them; selections, orderBy and limit are passed through
		// unchanged.
		return db.query(this.TABLE_NAME, null, selections, null, null, null, orderBy, limit);
	}
	
	private class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE_NAME
					+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("Example",
					"Upgrading database, this will drop tables and recreate.");
			// Any version change drops the table and all stored playlists, then recreates it
			// empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
