/*
 * Opens the SQLite file "RESULTTEMP" at version 1 and names its two tables, "result_list" and
 * "topic", and their columns for raw queries elsewhere. onCreate defines no tables. onUpgrade
 * drops both tables and then calls onCreate, which runs only after DB_VERSION is raised.
 */
package com.nortatra.mandalascan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelperTemp extends SQLiteOpenHelper {
	public static final String RESULT_LIST = "result_list";
	/**
	 * The string "topic" serves both as this table name and, through COL_TOPIC, as a column name.
	 * Changing one constant does not change the other.
	 */
	public static final String TOPIC = "topic";
	/**
	 * File name of the database
	 */
	private static final String DB_NAME = "RESULTTEMP"; 
	/**
	 * Version number for the database. If you change the database schema, you must increment the database version.
	 */
	private static final int DB_VERSION = 1;
	
	
	/**
	 * Column names in the database for results
	 */
	public static final String COL_RELISTNAME="list_name", COL_RETOPIC="topics",COL_RENUM="num",COL_TOPIC="topic",COL_TSCAN="totalscan";
	

	/**
	 * Constructor which basically passes information onto the super class SQLiteOpenHelper
	 * @param ourContext
	 */
	public DbHelperTemp(Context ourContext) {
		super(ourContext, DB_NAME, null, DB_VERSION);
	}
	 
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//When revised, delete the previous table
		db.execSQL("DROP TABLE IF EXISTS "+TOPIC); //Delete previous table
		db.execSQL("DROP TABLE IF EXISTS "+RESULT_LIST); //Delete previous table
		db.delete(TOPIC, null, null);
		db.delete(RESULT_LIST, null, null);
		onCreate(db);
	}

}
