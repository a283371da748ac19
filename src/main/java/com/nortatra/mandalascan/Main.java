/*
 * Acts as the home screen: it refreshes the bundled databases, shows the current client's name,
 * and routes to settings, the library, sessions and saved results. onCreate runs the three copy
 * steps and then reads the client row whose id is in the "setting" preferences. A non-null
 * clientName is what unlocks the library and saved-results buttons. onStart asks the system to
 * turn Bluetooth on when it is off, and the back key opens a quit dialog built once at the end of
 * onCreate.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Main extends Activity{
	public BluetoothSPP bt;
	public String clientName=null;
	public int clientid,lang;
	public SQLiteDatabase mDb;
	public DbHelperSession sHelper;
	public DbHelperLibrary mHelper;
	public Cursor mCursor;
	public AlertDialog alert;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		bt = new BluetoothSPP(this);

		SharedPreferences prefforshow = this.getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
		clientid=prefforshow.getInt("clientid", 0); 
		lang=prefforshow.getInt("language", 0);

		//checkDatabase
		checkDatabase();//db library
		checkDatabaseSession();
		checkDataTemp();
		//checkDatabase

		final Typeface customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		sHelper = new DbHelperSession(this);

		mDb = sHelper.getWritableDatabase();
		try {
			// The id is an int, so the quoted LIKE compares against its decimal text; if several
			// rows match, the last sets clientName.
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE '"+clientid+"'", null);
			mCursor.moveToFirst();
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					do {
						String name = mCursor.getString(1);
						String surname = mCursor.getString(2);
						// Built as column 2, a space, then column 1.
						clientName=surname+" "+name;
					} while (mCursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
		} finally {
			mCursor.close();
			mDb.close();
		}

		TextView headi=(TextView)findViewById(R.id.headmain);
		headi.setTypeface(customFont);
		if (lang==1){
			headi.setText("曼荼羅身心掃描器");
		}

		TextView listshow=(TextView)findViewById(R.id.clientname);
		listshow.setTypeface(customFont);
		// clientName stays null when no row matches or the query throws, which empties the label
		// and blocks the buttons that need a client.
		if(clientName!=null){
			listshow.setText(clientName);
		}else{
			listshow.setText("");
		}

		Button settinga = (Button)findViewById(R.id.settingbtnmain);
		settinga.setTypeface(customFont);
		if (lang==1){
			settinga.setText("設定");
		}
		settinga.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {	
				// Each route finishes this screen first, so coming back means starting Main again,
				// which re-runs all copy steps in onCreate.
				finish();
				Intent intent = new Intent(Main.this, Setting.class);
				startActivity(intent);
			}
		});

		ImageButton cate = (ImageButton)findViewById(R.id.cate);
		if (lang==1){
			cate.setImageResource(R.drawable.librarybtnc);
		}
		cate.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				// The library needs a chosen client; without one only a toast appears, in the
				// language from settings.
				if(clientName!=null){
					finish();
					Intent intentcate= new Intent(Main.this, LibraryGroup.class);
					startActivity(intentcate);
				}else{
					if (lang==1){
						Toast.makeText(getApplicationContext(), "请选择会话..", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), "Please Select Session..", Toast.LENGTH_SHORT).show();
					}
				}	

			}
		});

		Button listsave = (Button)findViewById(R.id.listbtnmain);
		listsave.setTypeface(customFont);
		if (lang==1){
			listsave.setText("療程");
		}
		listsave.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent intentlists = new Intent(Main.this, Session.class);
				startActivity(intentlists);		
			}
		});

		//session
		Button sessionbtn = (Button)findViewById(R.id.session);
		sessionbtn.setTypeface(customFont);
		if (lang==1){
			sessionbtn.setText("療程記錄");
		}
		sessionbtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(clientName!=null){
					finish();
					Intent sendcate = new Intent(Main.this, SessionSavedResultH.class);
					// The id travels as a string extra, e.g. client 7 becomes "7".
					String clientidstring=Integer.toString(clientid);
					sendcate.putExtra("clientid",clientidstring);
					startActivity(sendcate);

				}else{
					Toast.makeText(getApplicationContext(), "Please Select Client..", Toast.LENGTH_SHORT).show();
				}
			}
		});

		//session		
		AlertDialog.Builder quitbuilder= new AlertDialog.Builder(this);	
		if (lang==1){
			quitbuilder.setTitle("曼荼羅身心掃描器");
			quitbuilder.setMessage("确认退出?");
			quitbuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// System.exit ends the whole process, not just this activity.
					System.exit(0);
					dialog.dismiss();
				}
			});
			quitbuilder.setNegativeButton("撤消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}else{
			quitbuilder.setTitle("Mandala Scan");
			quitbuilder.setMessage("Confirm to quit?");
			quitbuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
					dialog.dismiss();
				}
			});
			quitbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		// Created once so the back key only has to show it; the language at creation decides its
		// text.
		alert=quitbuilder.create();

	}
	// Overwrites the existing library database with the bundled asset
	public void checkDatabase() {
		final String url = getDatabasePath("Database").getPath();
		File f = new File(url);
		if(f.exists()) {
			try {
				mHelper = new DbHelperLibrary(this);
				mDb = mHelper.getWritableDatabase();
				mDb.close();
				mHelper.close();
				InputStream in = getAssets().open("Database");
				OutputStream out = new FileOutputStream(url);
				// Reads until the asset ends, however few bytes each read returns.
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
				in.close();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}     	    
		}
	}
	// Copies the bundled session database only when none exists yet
	public void checkDatabaseSession() {
		final String url = getDatabasePath("SESSIONMSCAN").getPath();
		File f = new File(url);
		if(!f.exists()) {
			try {
				mHelper = new DbHelperLibrary(this);
				mDb = mHelper.getWritableDatabase();
				mDb.close();
				mHelper.close();
				InputStream in = getAssets().open("SESSIONMSCAN");
				OutputStream out = new FileOutputStream(url);
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
				in.close();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}     	    
		}
	}
	
	// Replaces the temporary result database with the bundled asset, creating it on a fresh install
	public void checkDataTemp() {
		// With no existence check, each creation of this screen replaces RESULTTEMP with the
		// asset, so results left in it from before are lost.
		final String url = getDatabasePath("RESULTTEMP").getPath();
		try {
			mHelper = new DbHelperLibrary(this);
			mDb = mHelper.getWritableDatabase();
			mDb.close();
			mHelper.close();
			InputStream in = getAssets().open("RESULTTEMP");
			OutputStream out = new FileOutputStream(url);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}     	    
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the enable request appears again each time the screen returns
		// while Bluetooth is off; 385 is the request code the result comes back with.
		if(!bt.isBluetoothEnabled()) { 
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 385);
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Shows the quit confirmation and keeps the key, so only the dialog can close the app.
			alert.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
