/*
 * Shows one topic chosen on ResultMulti: its group name is looked up in the library database, its
 * name and scan count come from the intent, and up to five matching element rows come from the
 * temporary database's result_list table. onCreate reads the extras first, because both queries
 * use topictosendech, and then calls pullelefromdb, which fills two parallel arrays that feed the
 * list. Tapping an element opens the detail screen with topic, count, date and element, and the
 * save button opens the save-and-share screen. The back button and the Back key both start a new
 * ResultMulti with only the date.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultMultiListSelected extends Activity {

	public Typeface customFont;
	public ListView list_view1 = null;
	public SQLiteDatabase mSql;
	public DbHelperTemp lmHelper;
	public Cursor mCursor;
	/**
	 * Parallel arrays taken from columns 1 and 2 of the matching result_list rows.
	 */
	public String[] tempelements;
	public String[] tempnum;
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();  
	public HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Intent extras that are passed on unchanged to every next screen.
	 */
	public String topictosendech;
	public String numtosendech;
	public String list;
	public String formattedDate;
	public DbHelperLibrary mHelper;
	/**
	 * Column 2 of the last matching topic row; it stays null when nothing matches.
	 */
	public String groupn;
	public int lang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resultmultilistselected);
		lang = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getInt("language", 0);
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		TextView resulthead = (TextView) findViewById(R.id.resulthead);
		resulthead.setTypeface(customFont);
		if (lang==1) {
			resulthead.setText("掃描報告");
		}
		
		//get info from previous page
		Intent intent = getIntent();
		topictosendech=intent.getStringExtra("topictosendech");
		numtosendech=intent.getStringExtra("numtosendech");
		formattedDate=intent.getStringExtra("formattedDate");
		
		mHelper = new DbHelperLibrary(ResultMultiListSelected.this);
		mSql = mHelper.getWritableDatabase();
		
		try {
			// The bound value has no wildcards added, so this finds names equal to the topic under
			// SQLite's case-insensitive LIKE, but any % or _ in a name acts as a wildcard; a
			// missing extra becomes the text "null" through String.valueOf.
			mCursor=mSql.rawQuery("SELECT * FROM topic WHERE topic_name LIKE ?", new String[] {String.valueOf(topictosendech)});
			mCursor.moveToFirst();
			if (mCursor !=null && mCursor.moveToFirst()) {
				do{
					// Each pass overwrites groupn, so with several matches the last row returned
					// wins.
					groupn=mCursor.getString(2); 
				} while(mCursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		}finally {
			mCursor.close();
			mSql.close();
		}
		
		TextView groupnameview = (TextView) findViewById(R.id.groupppp);
		groupnameview.setTypeface(customFont);
		groupnameview.setText(groupn);

		TextView topicnameview = (TextView) findViewById(R.id.topic);
		topicnameview.setTypeface(customFont);
		topicnameview.setText(topictosendech);
		
		TextView totalscannew = (TextView) findViewById(R.id.rtimes);
		totalscannew.setTypeface(customFont);
		// The count is shown exactly as the string received from ResultMulti.
		totalscannew.setText(numtosendech); 
		
		// Must come after topictosendech is read, since the query filters on it, and before the
		// loop, which reads both arrays.
		pullelefromdb();
		
		//show listview (at most 5 entries)
		if (tempelements.length<=5) {
			for (int i = 0; i < tempelements.length; i++) {
				map=new HashMap<String, String>();
				map.put("list",tempelements[i]); 
				// The time key holds column 2 of result_list.
				map.put("time", tempnum[i]);
				mylist.add(map);
	        }
		}else {
			for (int i = 0; i < 5; i++) {
				map=new HashMap<String, String>();
				map.put("list",tempelements[i]); 
				map.put("time", tempnum[i]);
				mylist.add(map);
	        }
		}
		
		
		list_view1 = (ListView) findViewById(R.id.topres);
		SimpleAdapter lmlist = new SimpleAdapter(this, mylist, R.layout.row_listincludenumber,
			new String[] {"list","time"}, new int[] { R.id.TOPIC,R.id.TIME}) 
		{
			@Override    
				public View getView(final int pos, View convertView, ViewGroup parent) {
				
				if(convertView == null) {
					 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 convertView = vi.inflate(R.layout.row_listincludenumber, null);
				}
				
				TextView elements = (TextView) convertView.findViewById(R.id.TOPIC);
				elements.setText(mylist.get(pos).get("list"));
				elements.setTypeface(customFont);
				
				TextView times = (TextView) convertView.findViewById(R.id.TIME);
				times.setText(mylist.get(pos).get("time"));
				times.setTypeface(customFont);
				return convertView;
			}
        };
        list_view1.setAdapter(lmlist);
        
        list_view1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
                // The tapped element is stored in the field before this screen finishes and is
                // then passed on as the list extra.
                list = mylist.get(position).get("list").toString();
                finish();
                Intent todesmulti = new Intent(ResultMultiListSelected.this, ResultMultiListSelectedDetail.class);
                todesmulti.putExtra("topictosendech", topictosendech);
                todesmulti.putExtra("numtosendech", numtosendech);
                todesmulti.putExtra("formattedDate", formattedDate);
                todesmulti.putExtra("list", list);
               ResultMultiListSelected.this.startActivity(todesmulti);
                
            }
        });		
		
		// The view with the clearlist id serves as the back button on this screen.
		Button backbtn = (Button) findViewById(R.id.clearlist);
		backbtn.setTypeface(customFont);
		if (lang==1) {
			backbtn.setText("回到上一頁");
		}
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Only the date is passed, so soundsing defaults to 0 in ResultMulti: no bell
				// plays and the date is kept.
				Intent sendback = new Intent(ResultMultiListSelected.this, ResultMulti.class);
				sendback.putExtra("formattedDate", formattedDate);
                
                startActivity(sendback);
			}
		});
		
		Button savesharebtn = (Button) findViewById(R.id.savelist);
		savesharebtn.setTypeface(customFont);
		if (lang==1) {
			savesharebtn.setText("儲存並且回報");
		}
		savesharebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				Intent tosaveandshare = new Intent(ResultMultiListSelected.this, ResultMultiListSelectedSaveShare.class);
				tosaveandshare.putExtra("topictosendech", topictosendech);
				tosaveandshare.putExtra("numtosendech", numtosendech);
				tosaveandshare.putExtra("formattedDate", formattedDate);
                
                startActivity(tosaveandshare);
                // Zero animation resources turn off the transition to the save screen.
                overridePendingTransition(0, 0);
			}
		});
		
	}
	
	public void pullelefromdb() {
		ArrayList<String> elefromdb = new ArrayList<String>();
		ArrayList<String> numfromdb = new ArrayList<String>();
		
		lmHelper = new DbHelperTemp(ResultMultiListSelected.this);
		mSql = lmHelper.getWritableDatabase();
		try {
			// Rows are matched on the topics column the same way as the topic lookup; column 0 is
			// never read.
			mCursor=mSql.rawQuery("SELECT * FROM result_list WHERE topics LIKE ?", new String[] {String.valueOf(topictosendech)});
			mCursor.moveToFirst();
			if (mCursor !=null && mCursor.moveToFirst()) {
				do{
					elefromdb.add(mCursor.getString(1)); 
					numfromdb.add(mCursor.getString(2));
				}while(mCursor.moveToNext());
			}
		} catch (SQLiteException e) {
			
		}finally {
			mCursor.close();
			mSql.close();
		}
		
		// Errors from the query are swallowed without a toast, so the arrays hold only the rows
		// read before the failure, possibly none.
		tempelements= elefromdb.toArray(new String[0]);
		tempnum=numfromdb.toArray(new String[0]);
		
	}
	
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 // Back closes this screen and starts a new ResultMulti in its place.
			 finish();
			 Intent sendback = new Intent(ResultMultiListSelected.this, ResultMulti.class);
			 sendback.putExtra("formattedDate", formattedDate);
             startActivity(sendback);
	        }
		// The Back key is still passed on to default handling after the new screen is started.
		return super.onKeyDown(keyCode, event);
	}

}
