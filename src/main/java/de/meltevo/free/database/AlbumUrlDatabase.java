package de.meltevo.free.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.meltevo.free.model.Album;

import java.util.ArrayList;

/**
 * The album cover store: one row per album with its name, artist and
 * cover URL. Written by the cover scan, read by MediaLibrary.getStoredUrls.
 */
public class AlbumUrlDatabase {

	private static final String DATENBANKNAME = "AlbumUrlDatenbank.db";
	private static final int VERSION = 1;

	private AlbumUrlDatabaseHelper helper;

	public AlbumUrlDatabase(Context context) {
		helper = new AlbumUrlDatabaseHelper(context, DATENBANKNAME, null, VERSION);
	}

	public void saveAlbums(ArrayList<Album> albums) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// All inserts share one transaction.
		db.beginTransaction();
		try {
			for(int i = 0; i < albums.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put(AlbumUrlDatabaseHelper.COL_ALBUMNAME, albums.get(i).getAlbumName());
				cv.put(AlbumUrlDatabaseHelper.COL_INTERPRET, albums.get(i).getInterpret());
				cv.put(AlbumUrlDatabaseHelper.COL_URL, albums.get(i).getCoverPath());
				db.insert(AlbumUrlDatabaseHelper.TABLE_NAME, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * Rows come back in insertion order; the cursor is empty before the first scan. The caller
	 * owns the returned cursor and must close it.
	 */
	public Cursor queryAlbums() {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + AlbumUrlDatabaseHelper.TABLE_NAME + " ORDER BY rowid;", null);
	}

	public void close() {
		helper.close();
	}

	public void reset() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Drops every stored album and leaves an empty table.
		helper.recreateTable(db);
	}

	private static class AlbumUrlDatabaseHelper extends SQLiteOpenHelper {

		public static final String COL_ALBUMNAME = "ALBUMNAME";
		public static final String COL_INTERPRET = "INTERPRET";
		public static final String COL_URL = "URL";
		public static final String TABLE_NAME = "AlbumUrlDatenbank";

		public AlbumUrlDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME + " (" +
					COL_ALBUMNAME + " text, " +
					COL_INTERPRET + " text, " +
					COL_URL + " text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			recreateTable(db);
		}

		public void recreateTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			this.onCreate(db);
		}
	}
}
