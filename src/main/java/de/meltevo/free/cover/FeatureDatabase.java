/*
 * Stores per-album image feature vectors in a local SQLite table, one row per feature value, each
 * row carrying the album name, interpret, cover path, feature index and value. saveAll writes
 * every album as ImageFeatures.numFeatures consecutive rows inside one transaction. loadAll reads
 * them back by regrouping each block of that many rows into an Album. The nested helper owns the
 * schema and drops and recreates the table both on a version change and when reset is called.
 */
package de.meltevo.free.cover;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.meltevo.free.model.Album;

import java.util.ArrayList;

public class FeatureDatabase {

	private static final String DATENBANKNAME = "BildfeatureDatenbank.db";
	private static final int VERSION = 1;
	
	/**
	 * Every method here goes through this helper, which opens the database on first use; close
	 * releases it.
	 */
	private FeatureDatabaseHelper helper;
	
	public FeatureDatabase(Context context) {
		helper = new FeatureDatabaseHelper(context, DATENBANKNAME,null,VERSION);
	}

	/**
	 * Each album must hold at least numFeatures samples, since get(j) reads indexes 0 through
	 * numFeatures-1. The whole batch commits or rolls back together, and the connection is closed
	 * afterwards.
	 */
	public void saveAll(ArrayList<Album> albums) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
		for(int i = 0; i < albums.size(); i++) {
			for(int j = 0; j < ImageFeatures.numFeatures; j++) {
				ContentValues cv = new ContentValues();
				cv.put(FeatureDatabaseHelper.COL_ALBUMNAME, albums.get(i).getAlbumName());
				cv.put(FeatureDatabaseHelper.COL_BILDURL, albums.get(i).getCoverPath());
				cv.put(FeatureDatabaseHelper.COL_INTERPRET, albums.get(i).getInterpret());
				// FEATUREID keeps the index j, but loadAll does not read it; the row order alone
				// decides which feature a value belongs to.
				cv.put(FeatureDatabaseHelper.COL_FEATUREID, j);
				cv.put(FeatureDatabaseHelper.COL_FEATUREWERT, albums.get(i).getSamples().get(j));
				db.insert(FeatureDatabaseHelper.TABLE_NAME, null, cv);
			}
		}
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * Returns an open cursor over every row, with no ORDER BY clause; the caller owns it and must
	 * close it.
	 */
	public Cursor queryAll() {
		String cmd = "SELECT * FROM " + FeatureDatabaseHelper.TABLE_NAME + ";";
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.rawQuery(cmd, null);
	}
	
	public ArrayList<Album> loadAll() {
		Cursor c = queryAll();
		ArrayList<Album> images = new ArrayList<Album>();
		// each album is stored as numFeatures consecutive rows, one per feature value
		for(int i = 0; i < c.getCount(); i = i + ImageFeatures.numFeatures) {
			// Rows are taken in the order saveAll inserted them, so row i starts a new album and
			// the next numFeatures-1 rows hold its remaining values. Name, interpret and cover
			// path are read from the first row only.
			c.moveToPosition(i);	
			Album album = new Album();			
			album.setAlbumName(c.getString(c.getColumnIndex(FeatureDatabaseHelper.COL_ALBUMNAME)));
			album.setCoverPath(c.getString(c.getColumnIndex(FeatureDatabaseHelper.COL_BILDURL)));
			album.addSample(c.getFloat(c.getColumnIndex(FeatureDatabaseHelper.COL_FEATUREWERT)));
			album.setInterpret(c.getString(c.getColumnIndex(FeatureDatabaseHelper.COL_INTERPRET)));
			for(int j = 1; j < ImageFeatures.numFeatures; j++) {
				c.move(1);
				album.addSample(c.getFloat(c.getColumnIndex(FeatureDatabaseHelper.COL_FEATUREWERT)));
			}
			images.add(album);
		}
		if(c != null) {
			c.close();
		}
		return images;
	}
	
	public void close() {
		 if( helper != null) {
			 helper.close();
		 }
	}
	
	/**
	 * Drops and recreates the table, discarding every stored feature vector.
	 */
	public void reset() {
	   SQLiteDatabase db = helper.getWritableDatabase();
	   helper.recreateTable(db);
	}
	
	private static class FeatureDatabaseHelper extends SQLiteOpenHelper {
		
		public static final String COL_ALBUMNAME = "ALBUMNAME";
		public static final String COL_INTERPRET = "INTERPRET";
		public static final String COL_BILDURL = "BILDURL";
		public static final String COL_FEATUREID = "FEATUREID";
		public static final String COL_FEATUREWERT = "FEATUREWERT";
		public static final String TABLE_NAME = "BildfeatureDatenbank";
		
		public FeatureDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String cmd = "create table " + TABLE_NAME + " (" +
					     COL_ALBUMNAME + " text, " +
					     COL_INTERPRET + " text, " +
					     COL_BILDURL + " text, " +		 
					     COL_FEATUREID + " integer not null, " + 
					     COL_FEATUREWERT + " float not null);";
			db.execSQL(cmd);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			this.onCreate(db);
		}
		
		public void recreateTable(SQLiteDatabase db){
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			this.onCreate(db);
		}
		
	}
	
	
}
