/*
 * Reads and writes rows of the notes table through the shared NoteDbHelper and returns rows as
 * maps keyed by column name. Each update and delete opens a transaction, checks with a SELECT that
 * the target _id exists, and only then runs a compiled statement. These return false for a missing
 * row or any exception, and insertNote returns the new row id or -1. Missing timestamps and color
 * labels get defaults before writing, and the list and single-row reads replace an unset saved_at
 * with updated_at. List order comes from an int under "key_sort" in the default shared
 * preferences.
 */
package norvetec.noteboss.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import norvetec.noteboss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class NoteStore extends NoteStoreBase {
	private static final String TAG = NoteStore.class.getSimpleName();

	public NoteStore(Context context) {
		super(context);
	}

	// 新規作成　戻り値はレコードのID
	public final long insertNote(String file_name, String title, String sentence, int characters, int paper, int words, int bytes, String color_label, long created_at, long updated_at, long saved_at) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		long id = -1;
		// A null, empty or literal "null" label becomes the colorless value string, the one
		// findColorName maps to the colorless name.
		if (color_label == null || "".equals(color_label) || "null".equals(color_label)) {
			color_label = context.getString(R.string.color_name_value_colorless);
		}
		// Timestamps below 1 cascade: created_at falls back to now, updated_at to created_at, and
		// saved_at to updated_at. Example: called at time T with 0, 0, 0, all three store T; with
		// 100, 0, 0 they store 100, 100, 100.
		if (1 > created_at) {
			created_at = System.currentTimeMillis();
		}
		if (1 > updated_at) {
			updated_at = created_at;
		}
		if (1 > saved_at) {
			saved_at = updated_at;
		}
		SQLiteStatement stmt = null;
		db.beginTransaction();
		try {
			String query = "INSERT INTO notes (" +
					"file_name, " +
					"title, " +
					"sentence, " +
					"created_at, " +
					"updated_at, " +
					"saved_at, " +
					"characters, " +
					"paper, " +
					"words, " +
					"bytes, " +
					"color_label" +
					") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
			stmt = db.compileStatement(query);
			// bindString rejects null with IllegalArgumentException. A null file_name, title or
			// sentence therefore lands in the catch, the transaction is never marked successful
			// and rolls back, and -1 is returned.
			stmt.bindString(1, file_name);
			stmt.bindString(2, title);
			stmt.bindString(3, sentence);
			stmt.bindLong(4, created_at);
			stmt.bindLong(5, updated_at);
			stmt.bindLong(6, saved_at);
			stmt.bindLong(7, characters);
			stmt.bindLong(8, paper);
			stmt.bindLong(9, words);
			stmt.bindLong(10, bytes);
			stmt.bindString(11, color_label);

			// executeInsert gives the new row id. setTransactionSuccessful follows it inside the
			// try, so endTransaction commits only when the insert succeeded.
			id = stmt.executeInsert();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed here, so a failed bind releases the statement too.
			if (stmt != null) {
				stmt.close();
			}
			db.endTransaction();
		}
		return id;
	}

	// リスト表示用のデータを取得
	public final List<Map<String, Object>> getNoteList() {
		Cursor cursor;
		final SQLiteDatabase db = helper.getReadableDatabase();
		final String[] columns = {
				"_id",
				"file_name",
				"title",
				"sentence",
				"created_at",
				"updated_at",
				"saved_at",
				"characters",
				"paper",
				"words",
				"bytes",
				"color_label"
		};
		String orderBy;
		// Sort codes: 1 puts newest created first, 2 sorts by title then sentence, 3 by sentence
		// then title, and 0 or any other value puts newest updated first. Every order ends with
		// _id DESC, so rows with equal keys keep a fixed order.
		switch (getSortOrder()) {
			case 1:
				orderBy = "created_at DESC, _id DESC";
				break;
			case 2:
				orderBy =
						  "title ASC, "  +
			      		  "sentence ASC, "  +
			      		  "updated_at DESC, " +
						  "created_at DESC, " +
			      		  "_id DESC";
				break;
			case 3:
				orderBy =
						  "sentence ASC, "  +
			      		  "title ASC, "  +
			      		  "updated_at DESC, " +
						  "created_at DESC, " +
						  "_id DESC";
				break;
			default:
				orderBy = "updated_at DESC, created_at DESC, _id DESC";
				break;
		}
		cursor = db.query("notes", columns, null, null, null, null, orderBy);

		List<Map<String, Object>> list = new ArrayList<>();
		// An empty table yields an empty list rather than null.
		if (cursor.getCount() > 0) {
			if(cursor.moveToFirst()) {
				do {
					// Read as an int and boxed as a Long, so callers cast "_id" to Long, the four
					// counts to Integer and the timestamps to Long.
					long id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					String file_name = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					// A NULL title becomes "", while file_name, sentence and color_label are
					// passed through and may be null.
					title = (null == title) ? "" : title;
					String sentence = cursor.getString(cursor.getColumnIndexOrThrow("sentence"));
					long created_at = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
					long updated_at = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
					// getLong returns 0 for a NULL column, which is what rows predating the
					// saved_at column hold.
					long saved_at = cursor.getLong(cursor.getColumnIndexOrThrow("saved_at"));
					saved_at = (0 == saved_at) ? updated_at : saved_at;      // 保存日時が未設定なら更新日時を使う
					int characters = cursor.getInt(cursor.getColumnIndexOrThrow("characters"));
					int paper = cursor.getInt(cursor.getColumnIndexOrThrow("paper"));
					int words = cursor.getInt(cursor.getColumnIndexOrThrow("words"));
					int bytes = cursor.getInt(cursor.getColumnIndexOrThrow("bytes"));
					String color_label = cursor.getString(cursor.getColumnIndexOrThrow("color_label"));
					Map<String, Object> map = new HashMap<>();
					map.put("_id", id);
					map.put("file_name", file_name);
					map.put("title", title);
					map.put("sentence", sentence);
					map.put("created_at", created_at);
					map.put("updated_at", updated_at);
					map.put("saved_at", saved_at);
					map.put("characters", characters);
					map.put("paper", paper);
					map.put("words", words);
					map.put("bytes", bytes);
					map.put("color_label", color_label);
					list.add(map);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		return list;
	}

	// Preferences共通設定

	// 表示順の設定
	public final int getSortOrder() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Uses the default preferences, not the app's named file. It returns 0 when never set,
		// which selects the updated_at order.
		return pref.getInt("key_sort", 0);
	}

	public final void setSortOrder(int order) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		@SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();
		editor.putInt("key_sort", order);
		editor.apply();
	}

	public final boolean deleteNote(long id) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		boolean result;
		db.beginTransaction();
		try {
			// The existence check decides the result: a missing id returns false and deletes
			// nothing, and the transaction still commits without changes. IN (?) with one bound
			// value matches only that id.
			Cursor cursor = db.rawQuery("SELECT * FROM notes WHERE _id = ?", new String[]{Long.toString(id)});
			if (cursor.getCount() > 0) {
				String query = "DELETE FROM notes WHERE _id IN (?)";
				SQLiteStatement stmt = db.compileStatement(query);
				stmt.bindLong(1, id);
				stmt.executeUpdateDelete();
				stmt.close();
				result = true;
			} else {
				result = false;
			}
			cursor.close();
			db.setTransactionSuccessful();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
	}

	// 更新日時更新
	public final boolean touchNote(long id, long updated_at) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		boolean result;
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery("SELECT * FROM notes WHERE _id = ?", new String[]{Long.toString(id)});
			if (cursor.getCount() > 0) {
				// Sets updated_at and saved_at to the same given value. Unlike updateNote, a value
				// below 1 is stored as given rather than replaced with the current time.
				String query = "UPDATE notes SET "
						+ "updated_at = ?, "
						+ "saved_at = ? "
						+ "WHERE _id IN (?)";
				SQLiteStatement stmt = db.compileStatement(query);
				stmt.bindLong(1, updated_at);
				stmt.bindLong(2, updated_at);
				stmt.bindLong(3, id);
				stmt.executeUpdateDelete();
				stmt.close();
				result = true;
			} else {
				result = false;
			}
			cursor.close();
			db.setTransactionSuccessful();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
	}

	// 色ラベル更新
	public final boolean updateColorLabel(long id, String color_label, long saved_at) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		boolean result;
		if (color_label == null || "".equals(color_label) || "null".equals(color_label)) {
			color_label = context.getString(R.string.color_name_value_colorless);
		}
		// Only saved_at moves with a color change. updated_at stays, so the default list order is
		// unchanged when a note is recolored.
		if (1 > saved_at) {
			saved_at = System.currentTimeMillis();
		}
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery("SELECT * FROM notes WHERE _id = ?", new String[]{Long.toString(id)});
			if (cursor.getCount() > 0) {
				String query = "UPDATE notes SET "
						+ "color_label = ?, "
						+ "saved_at = ? "
						+ "WHERE _id IN (?)";
				SQLiteStatement stmt = db.compileStatement(query);
				stmt.bindString(1, color_label);
				stmt.bindLong(2, saved_at);
				stmt.bindLong(3, id);
				stmt.executeUpdateDelete();
				stmt.close();
				result = true;
			} else {
				result = false;
			}
			cursor.close();
			db.setTransactionSuccessful();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
	}

	// 更新
	public final boolean updateNote(long id, String file_name, String title, String sentence, int characters, int paper, int words, int bytes, long updated_at) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		boolean result = false;
		// A value below 1 becomes the current time, and that one value is then written to both
		// updated_at and saved_at.
		if (1 > updated_at) {
			updated_at = System.currentTimeMillis();
		}
		Cursor cursor = null;
		SQLiteStatement stmt = null;
		db.beginTransaction();
		try {
			cursor = db.rawQuery("SELECT * FROM notes WHERE _id = ?", new String[]{Long.toString(id)});
			if (cursor.getCount() > 0) {
				// created_at and color_label are left as they are; only the content, the counts
				// and the two timestamps change.
				String query = "UPDATE notes SET "
						+ "file_name = ?, "
						+ "title = ?, "
						+ "sentence = ?, "
						+ "updated_at = ?, "
						+ "saved_at = ?, "
						+ "characters = ?, "
						+ "paper = ?, "
						+ "words = ?, "
						+ "bytes = ? "
						+ "WHERE _id IN (?)";
				stmt = db.compileStatement(query);
				stmt.bindString(1, file_name);
				stmt.bindString(2, title);
				stmt.bindString(3, sentence);
				stmt.bindLong(4, updated_at);
				stmt.bindLong(5, updated_at);
				stmt.bindLong(6, characters);
				stmt.bindLong(7, paper);
				stmt.bindLong(8, words);
				stmt.bindLong(9, bytes);
				stmt.bindLong(10, id);
				stmt.executeUpdateDelete();
				result = true;
			}
			// Marked successful even when no row matched, so the transaction ends normally and
			// false is returned.
			db.setTransactionSuccessful();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closed here, so a failed bind releases both too.
			if (stmt != null) {
				stmt.close();
			}
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
	}

	// 指定したIDの情報を取得
	public final Map<String, Object> getNote(long id) {
		final SQLiteDatabase db = helper.getReadableDatabase();
		final String[] columns = {
				"_id",
				"file_name",
				"title",
				"sentence",
				"created_at",
				"updated_at",
				"saved_at",
				"characters",
				"paper",
				"words",
				"bytes",
				"color_label"
		};
		String where = "_id = ?";
		String args[] = {Long.toString(id)};
		// _id is the primary key, so at most one row matches and the order clause doesn't change
		// the result.
		Cursor cursor = db.query("notes", columns, where, args, null, null, "updated_at DESC, _id DESC");

		Map<String, Object> map = new HashMap<>();
		// A missing id returns an empty map, not null, so callers test isEmpty.
		if (cursor.getCount() > 0) {
			if(cursor.moveToFirst()) {
				String file_name = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
				String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				title = (null == title) ? "" : title;
				String sentence = cursor.getString(cursor.getColumnIndexOrThrow("sentence"));
				long created_at = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
				long updated_at = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
				long saved_at = cursor.getLong(cursor.getColumnIndexOrThrow("saved_at"));
				saved_at = (0 == saved_at) ? updated_at : saved_at;      // 保存日時が未設定なら更新日時を使う
				int characters = cursor.getInt(cursor.getColumnIndexOrThrow("characters"));
				int paper = cursor.getInt(cursor.getColumnIndexOrThrow("paper"));
				int words = cursor.getInt(cursor.getColumnIndexOrThrow("words"));
				int bytes = cursor.getInt(cursor.getColumnIndexOrThrow("bytes"));
				String color_label = cursor.getString(cursor.getColumnIndexOrThrow("color_label"));
				// _id comes from the long argument rather than being read back from the row.
				map.put("_id", id);
				map.put("file_name", file_name);
				map.put("title", title);
				map.put("sentence", sentence);
				map.put("created_at", created_at);
				map.put("updated_at", updated_at);
				map.put("saved_at", saved_at);
				map.put("characters", characters);
				map.put("paper", paper);
				map.put("words", words);
				map.put("bytes", bytes);
				map.put("color_label", color_label);
			}
		}
		cursor.close();
		return map;
	}

	// 指定したIDのファイル名を取得
	public final String getFileName(long id) {
		final SQLiteDatabase db = helper.getReadableDatabase();
		final String[] columns = { "file_name" };
		String where = "_id = ?";
		String args[] = {Long.toString(id)};
		Cursor cursor = db.query("notes", columns, where, args, null, null, "updated_at DESC, _id DESC");
		String file_name = "";
		// Returns "" both when no row has this id and when its file_name is NULL.
		if(cursor.moveToFirst()) {
			file_name = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
			file_name = (null == file_name) ? "" : file_name;
		}
		cursor.close();
		return file_name;
	}

	// 指定したIDの保存日時を取得（無ければ現在日時）
	public final long getSavedAt(long id) {
		final SQLiteDatabase db = helper.getReadableDatabase();
		final String[] columns = { "saved_at" };
		String where = "_id = ?";
		String args[] = {Long.toString(id)};
		Cursor cursor = db.query("notes", columns, where, args, null, null, "saved_at DESC, _id DESC");
		Long saved_at = null;
		if(cursor.moveToFirst()) {
			saved_at = cursor.getLong(cursor.getColumnIndexOrThrow("saved_at"));
		}
		cursor.close();
		// Falls back to the current time only when the id has no row. A row whose saved_at is NULL
		// reads as 0 through getLong and returns 0, unlike getNote, which substitutes updated_at.
		return (null == saved_at) ? System.currentTimeMillis() : saved_at;
	}
}
