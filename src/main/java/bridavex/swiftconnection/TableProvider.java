package bridavex.swiftconnection;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Content provider over one table of the app's database. Its URIs are content://authority/path
 * (every row), .../path/# (one row by _id) and .../path/uuid/UUID (the rows of a device).
 * The sort order is handed to SQLite as given, so it may end in a LIMIT.
 */
public abstract class TableProvider extends ContentProvider {
	static final String DATABASE = "swiftconnection.db";

	/**
	 * The database of both tables: the stored devices and the received notifications.
	 */
	static class Database extends SQLiteOpenHelper {
		Database(Context context) {
			super(context, DATABASE, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE dvr (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT, port TEXT,"
					+ " user TEXT, password TEXT, method TEXT, uuid TEXT, channel TEXT, version TEXT)");
			db.execSQL("CREATE TABLE notif (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert TEXT, datetime INTEGER,"
					+ " uuid TEXT, ch TEXT, uri TEXT, host TEXT, port TEXT, option1 TEXT, option2 TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private Database mDatabase;

	/**
	 * The table, which is also the first path segment of the URIs.
	 */
	protected abstract String table();

	/**
	 * The order of a query that gives none (null: SQLite's).
	 */
	protected String defaultSortOrder() {
		return null;
	}

	@Override
	public boolean onCreate() {
		mDatabase = new Database(getContext());
		return true;
	}

	/**
	 * The selection the URI names (a row or a device), joined with the caller's.
	 */
	private String where(Uri uri, String selection, List<String> args) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || !segments.get(0).equals(table()))
			throw new IllegalArgumentException("Unknown URI " + uri);
		String where = null;
		if (segments.size() == 2) {
			where = "_id = ?";
			args.add(0, Long.toString(ContentUris.parseId(uri)));
		} else if (segments.size() == 3 && segments.get(1).equals("uuid")) {
			where = "uuid = ?";
			args.add(0, segments.get(2));
		}
		if (selection == null)
			return where;
		return where == null ? selection : where + " AND (" + selection + ")";
	}

	private static List<String> arguments(String[] selectionArgs) {
		List<String> args = new java.util.ArrayList<String>();
		if (selectionArgs != null)
			args.addAll(java.util.Arrays.asList(selectionArgs));
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = arguments(selectionArgs);
		String where = where(uri, selection, args);
		Cursor cursor = mDatabase.getReadableDatabase().query(table(), projection, where,
				args.toArray(new String[0]), null, null, sortOrder != null ? sortOrder : defaultSortOrder());
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		where(uri, null, arguments(null));
		long id = mDatabase.getWritableDatabase().insert(table(), null, values);
		if (id < 0)
			return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = arguments(selectionArgs);
		String where = where(uri, selection, args);
		int count = mDatabase.getWritableDatabase().update(table(), values, where, args.toArray(new String[0]));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = arguments(selectionArgs);
		String where = where(uri, selection, args);
		int count = mDatabase.getWritableDatabase().delete(table(), where, args.toArray(new String[0]));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.bridavex." + table();
	}
}
