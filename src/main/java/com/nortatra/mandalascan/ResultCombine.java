/*
 * Shows a scan result screen that reads the category, the times text, the sorted result names and
 * their parallel index strings from the launching intent, then lists at most five rows, each
 * labelled with a topic looked up in the library database. When soundsing is 1 it plays a bell,
 * stamps the current time as the date and trims both arrays to the top five, so later screens
 * receive only those entries. Tapping a row opens the element detail screen. The save button opens
 * the save/share screen. The clear button or the back key asks for confirmation before returning
 * to Main. Each of these forward paths calls finish() before starting the next screen.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ResultCombine extends Activity {

	public AlertDialog alert;
	public DbHelperLibrary mHelper;
	public DbHelperSession sHelper;
	public SQLiteDatabase mDb;
	public Cursor mCursor;
	/**
	 * Parallel to indexlist: indexlist[i] is shown as the time text of resultSorted[i], so
	 * indexlist must have at least as many entries as the rows taken from resultSorted.
	 */
	public String[] resultSorted;
	public Typeface customFont;
	public int lang;
	public String ttimes;
	public String catemain;
	public String[] indexlist;
	public int soundsing;
	public String formattedDate;
	public ListView list_view1 = null;
	public String groupn;
	/**
	 * Filled only in the soundsing == 1 branch, as staging lists for the trimmed arrays.
	 */
	public ArrayList<String> indextopf = new ArrayList<String>();
	public ArrayList<String> listtopf = new ArrayList<String>();
	
	/* A HashMap for Creating the list items */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Replaced with a new map for every row, so after onCreate it holds only the last row.
	 */
	public HashMap<String, String> map = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resultcombine);

		// Load SharedPreferences
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// A value of 1 switches the visible texts and dialog to Chinese; any other value keeps the
		// layout defaults and the English dialog.
		lang = prefs.getInt("language", 0);

		// Set font
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		TextView resulthead = (TextView) findViewById(R.id.resulthead);
		resulthead.setTypeface(customFont);

		if(lang == 1){
			resulthead.setText("掃描報告");
		}

		Intent intent = getIntent();
		ttimes = intent.getStringExtra("ttimes");
		catemain = intent.getStringExtra("catemain");
		resultSorted = intent.getStringArrayExtra("resultSorted");
		indexlist = intent.getStringArrayExtra("indexlist");
		// Defaults to 0 when the extra is missing, which skips both the bell and the trimming.
		soundsing = intent.getIntExtra("soundsing", 0);
		formattedDate = intent.getStringExtra("formattedDate");

		// Play the bell sound and keep only the top five results
		if(soundsing == 1){
			Uri notification = Uri.parse("android.resource://com.nortatra.mandalascan/" + R.raw.bellmes);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			// Overwrites the date passed in the intent; on the other path the passed value is kept
			// unchanged.
			formattedDate = df.format(c.getTime());
			
			// For example, 8 results copy indexes 0 to 4, while 3 results copy all 3.
			if (resultSorted.length <= 5) {
				for (int i=0; i<resultSorted.length; i++) {
					indextopf.add(indexlist[i]);
					listtopf.add(resultSorted[i]);
				}
			} else {
				for (int i=0; i<5; i++) {
					indextopf.add(indexlist[i]);
					listtopf.add(resultSorted[i]);
				}
			}
			
			// List array convert from ArrayList to Array
			resultSorted = listtopf.toArray(new String[listtopf.size()]);
			indexlist = indextopf.toArray(new String[indextopf.size()]);
			
		}

		// When soundsing is not 1 the arrays are not trimmed, so only the displayed rows are
		// capped at five while the full arrays are still forwarded.
		if (resultSorted.length <= 5) {
			for (int i=0; i<resultSorted.length; i++) {
				map = new HashMap<String, String>();
				map.put("list", resultSorted[i]);
				map.put("time", indexlist[i]);
				mylist.add(map);
			}

		} else {

			for (int i=0; i<5; i++) {
				map = new HashMap<String, String>();				
				map.put("list", resultSorted[i]);
				map.put("time", indexlist[i]);				
				mylist.add(map);	
			}
		}

		TextView rtimes = (TextView) findViewById(R.id.rtimes);	
		rtimes.setTypeface(customFont);

		TextView catesh = (TextView) findViewById(R.id.topic);
		catesh.setTypeface(customFont);
		catesh.setText(catemain);

		rtimes.setText(ttimes);

		list_view1 = (ListView) findViewById(R.id.topres);	

		// getView replaces the adapter's own binding so each row can be prefixed with its topic; a
		// recycled convertView is reused and only inflated when null.
		SimpleAdapter lmlist = new SimpleAdapter(this, mylist, R.layout.row_listincludenumber, new String[] { "list", "time" }, new int[] { R.id.TOPIC, R.id.TIME }) {
			@Override 
			public View getView(int pos, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.row_listincludenumber, null);
				}

				TextView tv = (TextView) v.findViewById(R.id.TOPIC);
				String listname = mylist.get(pos).get("list");
				// Runs a database lookup on every bind, including rebinds while scrolling. For
				// list "X" whose topic is "Y" the row reads "Y: X"; with no match, string
				// concatenation of the null topic gives "null: X".
				String topicname = topicname(listname);
				tv.setText(topicname+": "+listname);
				tv.setTypeface(customFont);

				TextView tvs = (TextView) v.findViewById(R.id.TIME);
				tvs.setText(mylist.get(pos).get("time"));
				tvs.setTypeface(customFont);
				return v;
			}
		};
		list_view1.setAdapter(lmlist);
		list_view1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
				// Only the tapped row's name is sent individually; the whole arrays go along so
				// the detail screen has the full result set.
				String list = mylist.get(position).get("list").toString();
				finish();
				Intent sendtolistdetail = new Intent(ResultCombine.this,ResultCombineElementDetail.class);
				sendtolistdetail.putExtra("list", list);
				sendtolistdetail.putExtra("catemain", catemain);
				sendtolistdetail.putExtra("ttimes", ttimes);
				sendtolistdetail.putExtra("resultSorted", resultSorted);
				sendtolistdetail.putExtra("indexlist", indexlist);
				sendtolistdetail.putExtra("formattedDate", formattedDate);
				startActivity(sendtolistdetail);       
			}
		});

		// -------------   This will show pop up for confirmation for clearing result
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Language
		if(lang == 1){
			// if Chinese
			builder.setTitle("扫描结果");
			builder.setMessage("确认清除扫描结果呢？");
			builder.setPositiveButton("確認", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Go To main page
					finish();
					startActivity(new Intent(ResultCombine.this, Main.class));
					dialog.dismiss();	
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		} else {

			// English
			builder.setTitle("Mandala Scan Result");
			builder.setMessage("Confirm to clear scanning result?");
			builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Go To main page
					finish();
					startActivity(new Intent(ResultCombine.this, Main.class));
					dialog.dismiss();	
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		}

		// Built once and shared by the clear button and the back-key handler.
		alert = builder.create();
		// -------------      

		Button clearlistbtn = (Button) findViewById(R.id.clearlist);
		clearlistbtn.setTypeface(customFont);

		if(lang == 1){
			clearlistbtn.setText("清除");			
		}

		clearlistbtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				alert.show();
			}
		});

		Button savelistbtn = (Button) findViewById(R.id.savelist);
		savelistbtn.setTypeface(customFont);

		if(lang == 1){
			savelistbtn.setText("儲存並且回報");	
		}

		savelistbtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//Go to page to choose group/session to save and also share out
				finish();
				Intent svandshare = new Intent(ResultCombine.this, ResultCombineSaveShare.class);
				svandshare.putExtra("ttimes", ttimes);
				svandshare.putExtra("catemain", catemain);
				svandshare.putExtra("resultSorted", resultSorted);
				svandshare.putExtra("indexlist", indexlist);
				svandshare.putExtra("formattedDate", formattedDate);
				startActivity(svandshare);
				// Passing 0 for both animations disables the transition between the two screens.
				overridePendingTransition(0, 0);
			}
		});

	}

	/**
	 * Matches with LIKE using the name itself as the pattern, so any % or _ in a name act as
	 * wildcards. The loop visits every matching row and keeps the first column of the last one. It
	 * returns null when nothing matches or when a SQLiteException is thrown. A new helper and a
	 * new database handle are opened on each call and closed in finally.
	 */
	public String topicname(String listname) {
		String topic = null;
		mHelper = new DbHelperLibrary(this);
		mDb = mHelper.getWritableDatabase();

		try {
			mCursor = mDb.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[] { listname });

			mCursor.moveToFirst();

			// The preceding moveToFirst() result is ignored, so this second call is the one that
			// decides whether any row exists.
			if (mCursor != null && mCursor.moveToFirst()) {
				do {
					topic = mCursor.getString(0);
				} while (mCursor.moveToNext());
			}

		} catch (SQLiteException se) {
			return topic;
		}

		finally {
			// Runs on the exception path too, before the catch block's return takes effect.
			mCursor.close();
			mDb.close();
		}

		return topic;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the same clear-result confirmation as the clear button and keeps
		// the key, so only the dialog can leave the result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			alert.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
