/*
 * Opens the notes database at schema version 3 through one shared helper. onCreate builds the full
 * current table for new installs, and onUpgrade adds only the columns an older file lacks.
 */
package norvetec.noteboss.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("PointlessBooleanExpression")
public class NoteDbHelper extends SQLiteOpenHelper {
	private static final String TAG = NoteDbHelper.class.getSimpleName();
	private static NoteDbHelper instance = null;					// インスタンス

	private NoteDbHelper(Context context) {
		super(context, "NoteBossApplication.db", null, 3);
	}

	/**
	 * Synchronized lazy singleton: only the first call's context is used, and later contexts are
	 * ignored.
	 */
	static synchronized NoteDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new NoteDbHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NoteTable.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs when the upgrade crosses its version, so the steps chain. Going from 1 to
		// 3 adds created_at and then saved_at, while 2 to 3 adds only saved_at. Existing rows get
		// NULL in each added column.
		if (2 <= newVersion && 2 > oldVersion) {
			db.execSQL(NoteTable.ALTER_COLUMN2);
		}
		if (3 <= newVersion && 3 > oldVersion) {
			db.execSQL(NoteTable.ALTER_COLUMN3);
		}
	}

	private static class NoteTable {
		private static final String CREATE_TABLE =
			    "CREATE TABLE notes ("
			  + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			  + "file_name TEXT,"
			  + "title TEXT,"
			  + "sentence TEXT,"
			  + "created_at INTEGER,"
			  + "updated_at INTEGER,"
			  + "saved_at INTEGER,"
			  + "characters INTEGER,"
			  + "paper INTEGER,"
			  + "paper_korea INTEGER,"
			  + "words INTEGER,"
			  + "bytes INTEGER,"
			  + "color_label TEXT "
			  + ")";
		private static final String ALTER_COLUMN2 = "ALTER TABLE notes ADD created_at INTEGER";
		private static final String ALTER_COLUMN3 = "ALTER TABLE notes ADD saved_at INTEGER";
	}
}
