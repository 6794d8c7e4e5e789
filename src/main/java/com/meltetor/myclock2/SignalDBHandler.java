/*
 * Wraps the Signals SQLite table, which lists the sounds saved in each playlist. The constructor
 * opens a writable database and compiles one insert statement that every insert reuses, so closeDB
 * belongs at the end of the handler's use. Selects and deletes take a raw WHERE clause built by
 * the caller, and the signal type is stored as its enum name.
 */
package com.meltetor.myclock2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class SignalDBHandler {
	private static final int DATABASE_VERSION = 1;
	private String DATABASE_NAME;
	private String TABLE_NAME;
	private String INSERT;
	private Context context;
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;
	
	public SignalDBHandler(Context context) {
		this.context = context;
		
		DATABASE_NAME = "Signals";
		TABLE_NAME = "Signals";
		INSERT =  "INSERT INTO " + TABLE_NAME + " (Title, SignalUrl, SignalType, PlaylistId) VALUES (?, ?, ?, ?)";
		OpenHelper openHelper = new OpenHelper(this.context);
		
		this.db = openHelper.getWritableDatabase();
		this.insertStmt = db.compileStatement(INSERT);
	}
	
	public long insert(Signal signal) {
		// Returns the new row ID, or -1 if the insert fails; binding a null Name or Url throws
		// instead.
		this.insertStmt.clearBindings();
		this.insertStmt.bindString(1, signal.Name);
		this.insertStmt.bindString(2, signal.Url);
		this.insertStmt.bindString(3, signal.Type.name());
		this.insertStmt.bindLong(4, signal.PlaylistId);
		return this.insertStmt.executeInsert();
	}

	public void deleteSelected(String selections) {
		// A null selection deletes every row in the table.
		db.delete(TABLE_NAME, selections, null);
	}

	public void update(Signal signal) {
		ContentValues cv = new ContentValues(4);
		cv.put("Title", signal.Name);
		cv.put("SignalUrl", signal.Url);
		cv.put("SignalType",  signal.Type.name());
		cv.put("PlaylistId", signal.PlaylistId);
		
		// Only the row whose ID matches signal.Id changes; if no ID matches, nothing is updated.
		db.update(TABLE_NAME, cv, "ID=" + signal.Id, null);
	}
	
	public void closeDB() {
		db.close();
	}
	
	public Cursor select(String selections, String orderBy, String limit) {
		// Null columns return all columns in table order (ID, Title, SignalUrl, SignalType,
		// PlaylistId), which is the order SignalHandler reads by index.
		return db.query(TABLE_NAME, null, selections, null, null, null, orderBy, limit);
	}

	private class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, 
				  DATABASE_NAME, 
				  null, 
				  DATABASE_VERSION
				 );
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " " 	+ 
					   "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					   "Title TEXT, " + 
					   "SignalUrl TEXT, " +
				   	   "SignalType TEXT, " +
					   "PlaylistId LONG);"
					  );		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, so all saved signals are lost.
			Log.w("Example", "Upgrading database, this will drop tables and recreate.");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
