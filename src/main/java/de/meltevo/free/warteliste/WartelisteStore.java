/*
 * Keeps the waiting list as rows of a SQLite table, one row per track, opened through a helper at
 * schema version 1. deleteTracksAt counts positions in the order a plain SELECT returns the rows.
 * insertTracks closes the connection when done. Cursors from the query methods belong to the
 * caller.
 */
package de.meltevo.free.warteliste;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.meltevo.free.model.MediaInfo;

import java.util.ArrayList;

public class WartelisteStore
{
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper( Context context, String name, SQLiteDatabase.CursorFactory factory, int version )
		{
			super( context, name, factory, version );
		}

		@Override
		public void onCreate( SQLiteDatabase database )
		{
			// URL and LAENGE reject null values; _id is the key that deleteTracksAt uses to remove
			// a row.
			database.execSQL( "create table WartelisteDB (_id integer primary key autoincrement, TITELID integer, TITEL text, INTERPRET text, ALBUM text, URL text not null, LAENGE integer not null, BILDURL text);" );
		}

		@Override
		public void onUpgrade( SQLiteDatabase database, int oldVersion, int newVersion )
		{
			// An upgrade drops all stored rows instead of migrating them.
			database.execSQL( "DROP TABLE IF EXISTS WartelisteDB" );

			onCreate( database );
		}

		public void recreateTable( SQLiteDatabase database )
		{
			database.execSQL( "DROP TABLE IF EXISTS WartelisteDB" );

			onCreate( database );
		}
	}

	private DatabaseHelper	dbHelper;

	public WartelisteStore( Context context )
	{
		dbHelper = new DatabaseHelper( context, "warteliste.db", null, 1 );
	}

	public void insertTracks( ArrayList< MediaInfo > tracks )
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// All rows share one transaction, which commits only if the loop finishes. A row that
		// insert rejects, such as one with a null path, returns -1 without throwing and is left
		// out.
		db.beginTransaction();

		try
		{
			for ( int i = 0; i < tracks.size(); ++i )
			{
				ContentValues values = new ContentValues();

				values.put( "URL", tracks.get( i ).getPath() );
				values.put( "TITEL", tracks.get( i ).getTitle() );
				values.put( "ALBUM", tracks.get( i ).getAlbum() );
				values.put( "INTERPRET", tracks.get( i ).getArtist() );
				values.put( "TITELID", tracks.get( i ).getId() );
				values.put( "LAENGE", tracks.get( i ).getDuration() );
				values.put( "BILDURL", tracks.get( i ).getCoverPath() );

				db.insert( "WartelisteDB", null, values );
			}
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		db.close();
	}

	/**
	 * Positions must be ascending and refer to the list before any deletion. For [2, 5] the
	 * offsets are 2 and then 5 - 1 = 4.
	 */
	public void deleteTracksAt( ArrayList< Integer > positions )
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor;
		int deletedRows = 0;

		for ( int i = 0; i < positions.size(); ++i )
		{
			// Positions refer to the list before deleting, so earlier deletions shift the offset
			cursor = db.rawQuery( "SELECT * FROM WartelisteDB LIMIT " + ( positions.get( i ) - deletedRows ) + ",1;", null );

			try
			{
				cursor.moveToPosition( 0 );

				db.delete( "WartelisteDB", "_id=" + cursor.getInt( cursor.getColumnIndex( "_id" ) ), null );

				++deletedRows;
			}
			catch ( Exception e )
			{
				Log.e( "WartelisteDB", "Löschen von Einträgen warf Exception: " + e.getMessage() );
			}
			finally
			{
				cursor.close();
			}
		}
	}

	public Cursor getAllTracks()
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The caller must close the returned cursor.
		return db.rawQuery( "SELECT * FROM WartelisteDB;", null );
	}

	public int getTrackCount()
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery( "SELECT _id FROM WartelisteDB;", null );

		int count = cursor.getCount();

		cursor.close();

		return count;
	}

	public void close()
	{
		dbHelper.close();
	}

	public void resetTable()
	{
		// Drops and recreates the table, which removes every stored row.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		dbHelper.recreateTable( db );
	}
}
