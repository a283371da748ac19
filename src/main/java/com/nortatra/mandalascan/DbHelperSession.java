/*
 * Opens the SQLite file "SESSIONMSCAN" at version 1 and names three client tables and their
 * columns for raw queries elsewhere. LibraryElement reads ClientDetail from it by client_id.
 * onCreate defines no tables, and onUpgrade drops all three tables before calling onCreate.
 */
package com.nortatra.mandalascan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelperSession extends SQLiteOpenHelper {
	/**
	 * LibraryElement reads this table by position under SELECT *: column 1 as name, 2 as surname
	 * and 10 as a date. Reordering its columns changes what that screen shows.
	 */
	public static final String TABLE1_NAME = "ClientDetail";
	public static final String TABLE2_NAME = "ClientSavedList";
	public static final String TABLE3_NAME = "ClientSavedTopic";
	/**
	 * File name of the database
	 */
	private static final String DB_NAME = "SESSIONMSCAN"; 
	/**
	 * Version number for the database. If you change the database schema, you must increment the database version.
	 */
	private static final int DB_VERSION = 1;
	
	
	
	/**
	 * Column names in the database for client sessions
	 */
	public static final String COL_CLIENTID="client_id", COL_CLIENTNAME="client_name",COL_CLIENTOPIC="topic",COL_CLIENTOPICT="topicname",COL_CLIENDATET="datescan",COL_CLIENDATE="date";;
	

	/**
	 * Constructor which basically passes information onto the super class SQLiteOpenHelper
	 * @param ourContext
	 */
	public DbHelperSession(Context ourContext) {
		super(ourContext, DB_NAME, null, DB_VERSION);
	}
	 
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	/**
	 * Runs only when DB_VERSION is raised above the file's stored version. It then deletes all
	 * client details, saved lists and saved topics, with no data carried over.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//When revised, delete the previous table
		db.execSQL("DROP TABLE IF EXISTS "+TABLE1_NAME); //Delete previous table
		db.execSQL("DROP TABLE IF EXISTS "+TABLE2_NAME); //Delete previous table
		db.execSQL("DROP TABLE IF EXISTS "+TABLE3_NAME); //Delete previous table
		onCreate(db);
	}

}
