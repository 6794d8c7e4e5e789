/*
 * Stores Alarm objects as rows of one SQLite table and reads them back. The constructor opens a
 * writable database through the inner helper, which creates the table when the database file is
 * first made, and compiles one reusable INSERT statement. insert, update, deleteSelected and
 * select all use that one connection until closeDB closes it. Enum fields are stored as their
 * constant names, and the seven repeat-day flags as a string of 1s and 0s.
 */
package com.meltetor.myclock2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class AlarmDBHandler {

	/**
	 * Raising this number makes onUpgrade drop and recreate the table, which loses every saved
	 * alarm.
	 */
	private static final int DATABASE_VERSION = 1;
	private String INSERT;
	private Context context;
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;
	private String TABLE_NAME;
	private String DATABASE_NAME;

	public AlarmDBHandler(Context context) {
		this.context = context;

		// These must be set before OpenHelper is built, because its constructor reads
		// DATABASE_NAME and onCreate reads TABLE_NAME.
		DATABASE_NAME = "myClock";
		TABLE_NAME = "Alarms";
		// The 15 placeholders follow the column list in order, so the bind indexes in insert must
		// match it.
		INSERT = "INSERT INTO " + TABLE_NAME
				+ " (Active, Title, Time, SignalType, SignalUrl, RepeatType, RepeatDays, Type, SnoozeTime, TimeOutTime, TimeOutType, FadeInTime, Vibration, SnoozeMathProblem, DismissMathProblem) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		OpenHelper openHelper = new OpenHelper(this.context);
		this.db = openHelper.getWritableDatabase();
		this.insertStmt = this.db.compileStatement(INSERT);
	}

	public long insert(Alarm alarm) {

		// create a string representation of the bool vars
		String RepeatDays = "";
		for (int i = 0; i < alarm.RepeatDays.length; i++) {
			// For example, flags {true, false, false, false, false, false, true} give "1000001".
			RepeatDays = RepeatDays + (alarm.RepeatDays[i] ? "1" : "0");
		}

		// prepare the sqlite
		insertStmt.clearBindings();
		// Active is stored as 1 whatever alarm.Active holds, and ID is left to the AUTOINCREMENT
		// key; executeInsert returns the new row id.
		insertStmt.bindLong(1, 1);
		insertStmt.bindString(2, alarm.Title);
		// Only FirstTime is saved; NextTime has no column.
		insertStmt.bindLong(3, alarm.FirstTime.getTime());
		insertStmt.bindString(4, alarm.SignalType.name());
		insertStmt.bindString(5, alarm.SignalUrl);
		insertStmt.bindString(6, alarm.RepeatType.name());
		insertStmt.bindString(7, RepeatDays);
		insertStmt.bindString(8, alarm.Type.name());
		insertStmt.bindLong(9, alarm.SnoozeTime);
		insertStmt.bindLong(10, alarm.TimeOutTime);
		insertStmt.bindString(11, alarm.TimeOutType.name());
		insertStmt.bindLong(12, alarm.FadeInTime);
		insertStmt.bindString(13, alarm.Vibration.name());
		insertStmt.bindString(14, alarm.SnoozeMathProblem.name());
		insertStmt.bindString(15, alarm.DismissMathProblem.name());

		// execute the sqlite
		return insertStmt.executeInsert();

	}

	/**
	 * selection is a raw WHERE clause with no bound arguments; null deletes every row.
	 */
	public void deleteSelected(String selection) {
		// execute the sqlite
		db.delete(TABLE_NAME, selection, null);
	}

	public void update(Alarm alarm) {

		// create a string representation of the bool vars
		String RepeatDays = "";
		for (int i = 0; i < alarm.RepeatDays.length; i++) {
			RepeatDays = RepeatDays + (alarm.RepeatDays[i] ? "1" : "0");
		}

		// prepare the sqlite
		ContentValues args = new ContentValues(15);
		args.put("Active", alarm.Active ? 1 : 0);
		args.put("Title", alarm.Title);
		args.put("Time", alarm.FirstTime.getTime());
		args.put("SignalType", alarm.SignalType.name());
		args.put("SignalUrl", alarm.SignalUrl);
		args.put("RepeatType", alarm.RepeatType.name());
		args.put("RepeatDays", RepeatDays);
		args.put("Type", alarm.Type.name());
		args.put("SnoozeTime", alarm.SnoozeTime);
		args.put("TimeOutTime", alarm.TimeOutTime);
		args.put("TimeOutType", alarm.TimeOutType.name());
		args.put("FadeInTime", alarm.FadeInTime);
		args.put("Vibration", alarm.Vibration.name());
		args.put("SnoozeMathProblem", alarm.SnoozeMathProblem.name());
		args.put("DismissMathProblem", alarm.DismissMathProblem.name());

		// execute the sqlite
		db.update(TABLE_NAME, args, "ID=" + alarm.Id, null);
	}

	public void closeDB() {

		this.db.close();

	}

	private class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Columns declared LONG get SQLite's numeric affinity, so the times and counts stored
			// in them come back as integers.
			db.execSQL("CREATE TABLE "
					+ TABLE_NAME
					+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, Active LONG, Title TEXT, Time LONG, SignalType TEXT, SignalUrl TEXT, RepeatType TEXT, RepeatDays TEXT, Type TEXT, SnoozeTime LONG, TimeOutTime LONG, TimeOutType TEXT, FadeInTime LONG, Vibration TEXT, SnoozeMathProblem TEXT, DismissMathProblem TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Example",
					"Upgrading database, this will drop tables and recreate.");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	public Cursor select(String selections, String orderBy, String limit) {

		// Passing null for columns returns every column; selections is a raw WHERE clause and
		// limit a string such as "1".
		return this.db.query(TABLE_NAME, null, selections, null, null, null,
				orderBy, limit);

	}

}
