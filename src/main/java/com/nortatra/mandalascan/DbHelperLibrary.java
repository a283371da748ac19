/*
 * Opens the SQLite file "Database" at version 1 and supplies the table names "topic" and "list"
 * and the column names used by raw queries elsewhere, such as LibraryElement. onCreate defines no
 * tables. onUpgrade drops both tables and then calls onCreate. Because DB_VERSION is 1, onUpgrade
 * runs only on a file with a lower stored version, that is, after the constant is raised.
 */
package com.nortatra.mandalascan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelperLibrary extends SQLiteOpenHelper {
	public static final String TABLE1_NAME = "topic";
	public static final String TABLE2_NAME = "list";
	/**
	 * File name of the database
	 */
	private static final String DB_NAME = "Database"; 
	/**
	 * Version number for the database. If you change the database schema, you must increment the database version.
	 */
	private static final int DB_VERSION = 1;
	/**
	 * Column names in the database for topic
	 */
	public static final String COL_TOPIC_NAME="topic_name", COL_TOPIC_GNAME="topic_gname",COL_LIST_NAME="list_name";
	

	/**
	 * Constructor which basically passes information onto the super class SQLiteOpenHelper
	 * @param ourContext
	 */
	public DbHelperLibrary(Context ourContext) {
		// The first getWritableDatabase call compares DB_VERSION with the version stored in the
		// file, then calls onCreate for a new file or onUpgrade when this version is higher. The
		// null factory gives default cursors.
		super(ourContext, DB_NAME, null, DB_VERSION);
	}
	 
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	/**
	 * Dropping both tables means that raising DB_VERSION discards every stored topic and list row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//When revised, delete the previous table
		db.execSQL("DROP TABLE IF EXISTS "+TABLE1_NAME); //Delete previous table
		db.execSQL("DROP TABLE IF EXISTS "+TABLE2_NAME); //Delete previous table
		db.delete(TABLE2_NAME, null, null);
		db.delete(TABLE1_NAME, null, null);
		onCreate(db);
	}

}
