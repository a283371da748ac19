/*
 * Shows one client's saved session topics, for the client id passed in the launching intent.
 * onCreate reads the client's detail row to show the surname and name, loads every
 * ClientSavedTopic row for that client into a list of string maps, and binds that list to a list
 * view. A tap opens SessionSavedResultElementH with that row's values. A long press opens the
 * multi-delete screen, and the share button opens the multi-share screen, each given only the
 * client id. The back button and the hardware back key both go to Main. One connection opened in
 * onCreate serves both queries and stays open until onDestroy.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class SessionSavedResultH extends Activity {

	public SQLiteDatabase mDb;
	public DbHelperSession mHelper;
	public Cursor mCursor;

	public String clientid;
	public String tel;
	public String birthyear;
	public String name;
	public String surname;
	public String address;
	public String email;

	public String birthmonth;
	public String birthdate;

	public String summa;

	public String lastdate;

	public Typeface customFont;
	public int lang;
	
	public ListView list_viewcate;
	
	/**
	 * One map per saved-topic row, in cursor order; list positions index straight into it, so the
	 * click handler depends on this order matching the adapter's.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Replaced by a fresh HashMap for each row, so every list entry is a distinct object; reusing
	 * one map would make every row show the last topic read.
	 */
	public HashMap<String, String> map = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessionsavedresult);
		
		list_viewcate=null;

		// GET SETTING
		SharedPreferences languageget = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// A value of 1 swaps the heading and button labels to Chinese; any other value, including
		// the default 0 when nothing is stored, keeps the layout's own text.
		lang = languageget.getInt("language", 0);

		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

		TextView cdhead = (TextView) findViewById(R.id.listhead);
		cdhead.setTypeface(customFont);

		if (lang == 1) {
			cdhead.setText("療程記錄");
		}
		
		
		// GET CLIENT ID
		Intent getclientid = getIntent();
		clientid = getclientid.getStringExtra("clientid");
		
		
		
		//***** GET CLIENT INFORMATION *****
		mHelper = new DbHelperSession(this);
		mDb = mHelper.getWritableDatabase();
		try {
			// Columns are read by position: 1 name, 2 surname, 3 to 5 birth date, month and year,
			// 6 address, 7 tel, 8 email, 9 summa, 10 lastdate. If several rows match, the last
			// one's values remain.
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?", new String[] { String.valueOf(clientid) });
			mCursor.moveToFirst();
			if ((mCursor != null) && mCursor.moveToFirst()) {
				do {
					name=mCursor.getString(1);   
		    		surname=mCursor.getString(2);
		    		birthdate=mCursor.getString(3);
		    		birthmonth=mCursor.getString(4);
		    		birthyear=mCursor.getString(5);
		    		address=mCursor.getString(6);
		    		tel=mCursor.getString(7);
		    		email=mCursor.getString(8);
		    		summa=mCursor.getString(9);
		    		lastdate=mCursor.getString(10);
				} while (mCursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		} finally {
			mCursor.close();
		}
				
		// Surname comes first; if no detail row matched, both fields are still null and the text
		// reads "null null".
		String cnameinput=surname+" "+name;
		
		TextView listshow = (TextView)findViewById(R.id.clientname);
		listshow.setText(cnameinput);
		
		listshow.setTypeface(customFont);
		
		// TOPIC HISTORY
				
		try {
			// Column 1 is the group name, 2 the topic, 3 the date and 4 the time; the topic is
			// kept under "topicsh" for display and under "topic" for the tap handler.
			mCursor = mDb.rawQuery("SELECT * FROM ClientSavedTopic WHERE client_id LIKE ?", new String[] { String.valueOf(clientid) });
			mCursor.moveToFirst();
			if ((mCursor != null) && mCursor.moveToFirst()) {
				do {
					
					map = new HashMap<String, String>();
					
					String groupname=mCursor.getString(1);
					String topicsh=mCursor.getString(2);
					map.put("topicsh", topicsh);

					map.put("groupnamese", groupname);
					
					map.put("topic", mCursor.getString(2));
					map.put("date", mCursor.getString(3));
					map.put("ttime", mCursor.getString(4));
					mylist.add(map);
				} while (mCursor.moveToNext());
				
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		} finally {
			mCursor.close();
		}
		
		list_viewcate=(ListView)findViewById(R.id.listsavedtopic);
		// getView is overridden to fill the two text views from mylist itself so it can also set
		// the custom font, reusing convertView when the list hands one back.
		SimpleAdapter categorieslist = new SimpleAdapter(SessionSavedResultH.this,mylist , R.layout.row_listincludenumber,
				new String[] { "topicsh", "date" }, new int[] {R.id.TOPIC, R.id.TIME}){
		    @Override
		    public View getView(int pos, View convertView, ViewGroup parent) {
		        View v = convertView;
		        if (v == null) {
		            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = inflater.inflate(R.layout.row_listincludenumber, null);
		        }
		 
		        TextView tv = (TextView) v.findViewById(R.id.TOPIC);
		        tv.setText(mylist.get(pos).get("topicsh"));
		        tv.setTypeface(customFont);
		        
		        TextView tvs = (TextView) v.findViewById(R.id.TIME);
		        tvs.setText(mylist.get(pos).get("date"));
		        tvs.setTypeface(customFont);
		        
		        return v;
		    }
		};
		
		
		list_viewcate.setAdapter(categorieslist);
		list_viewcate .setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					int position, long mylng) {
				
				// All four values come from the map at the tapped position, so the next screen
				// gets the same topic, date, group and time the row was built from.
				String topic = mylist.get(position).get("topic").toString();
				String date = mylist.get(position).get("date").toString();
				String groupnamesend = mylist.get(position).get("groupnamese").toString();
				String ttime = mylist.get(position).get("ttime").toString();
				
				// CLOSE CURRENT ACTIVITY
				finish();
					
				Intent sendclientdetaillist=new Intent(SessionSavedResultH.this, SessionSavedResultElementH.class);
				sendclientdetaillist.putExtra("topic",topic);
				sendclientdetaillist.putExtra("date",date);  
				sendclientdetaillist.putExtra("clientid",clientid);  
				sendclientdetaillist.putExtra("groupnamesend",groupnamesend); 
				sendclientdetaillist.putExtra("ttime",ttime);  
				startActivity(sendclientdetaillist);
				
			}
		});
		
		
		// LONG CLICK
		list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		  // The pressed position is not used: the multi-delete screen receives only the client id
		  // and loads the topic list again itself. Returning true consumes the long press.
		  public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos,
		      long id) {
				// CLOSE CURRENT ACTIVITY
				finish();
					
				Intent sendcate=new Intent(SessionSavedResultH.this, SessionSavedResultMultiDeleteH.class);
				sendcate.putExtra("clientid",clientid);  
				startActivity(sendcate);
				// Passing 0 for both animations makes the switch to the next screen happen without
				// a transition.
				overridePendingTransition(0, 0);
		    return true;
		  }
		});
		
		Button backnow = (Button) findViewById(R.id.backclient);
		backnow.setTypeface(customFont);

		if (lang == 1) {
			backnow.setText("回到上一頁");
		}

		backnow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLOSE CURRENT ACTIVITY
				finish();

				Intent sendcate = new Intent(SessionSavedResultH.this, Main.class);
				startActivity(sendcate);

			}
		});

		
		Button sharebtn = (Button) findViewById(R.id.sharebtn);
		sharebtn.setTypeface(customFont);
		if (lang == 1) {
			sharebtn.setText("回報");
		}

		sharebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLOSE CURRENT ACTIVITY
				finish();

				Intent sendcate = new Intent(SessionSavedResultH.this, SessionSavedResultMultiShareH.class);
				sendcate.putExtra("clientid", clientid);
				startActivity(sendcate);
				overridePendingTransition(0, 0);

			}
		});
		
	}

	/**
	 * The back key finishes this screen and opens Main, then the event is still handed to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// CLOSE CURRENT ACTIVITY
			finish();
					
			Intent sendcate=new Intent(SessionSavedResultH.this, Main.class);
			startActivity(sendcate);
		}
		return super.onKeyDown(keyCode, event);
	}

	// However the screen ends, its connection is let go with it.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database is closed before its helper.
		mDb.close();
		mHelper.close();
	}
}
