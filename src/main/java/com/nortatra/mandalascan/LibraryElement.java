/*
 * Shows the list entries of one library topic for the current client and routes to a detail, scan
 * or back screen. onCreate reads the client id and language from "setting", and the topic and
 * group name from the launching intent. It then looks up the client's name and date in
 * SESSIONMSCAN's ClientDetail, the topic's scan flag in "topic" and the topic's entries in "list"
 * within "Database". Each entry fills both mylist, the adapter rows, and randomarr, which is
 * passed to ScanSingle. Every navigation finishes this activity and passes the topic or group on
 * as extras, so the next screen can rebuild its state.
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

public class LibraryElement extends Activity {
	int clientid,lang,scanstat;
	/**
	 * mCursor and mDb are reused across all three queries, and mDb is switched from the session
	 * database to the library database between them.
	 */
	public Cursor mCursor; public DbHelperSession sHelper;	public DbHelperLibrary mHelper ;
	public SQLiteDatabase mDb;
	public	String clientnames,lastdateshwon,topic,randomarr[],topicgroupname;
	public Typeface customFont;

	public ListView list_viewcate = null;
	public ArrayList<String> ranelements = new ArrayList<String>();
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	public HashMap<String, String> map = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_libraryelement);

		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		
		SharedPreferences prefforshow =getApplicationContext().getSharedPreferences("setting",
				MODE_PRIVATE); 
		clientid=prefforshow.getInt("clientid", 0);
		lang=prefforshow.getInt("language", 0);
		
		Intent intent = getIntent();    
		topic = intent.getStringExtra("topic");
		topicgroupname = intent.getStringExtra("groupname");

    	TextView gshow=(TextView)findViewById(R.id.groupname_sh);  
    	gshow.setTypeface(customFont);
    	gshow.setText(topicgroupname);
    	
    	TextView toshow=(TextView)findViewById(R.id.listname_sh); 
    	toshow.setTypeface(customFont);
    	toshow.setText(topic);
    	
    	sHelper = new DbHelperSession(LibraryElement.this);
		mDb = sHelper.getWritableDatabase();
		
		try { 					
			// The id is quoted and matched with LIKE, so a clientid of 7 gives WHERE client_id
			// LIKE '7'. When several rows match, the loop keeps the values from the last one.
			// clientnames is built as "surname name".
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE"
					+ " '"+clientid+"'", null);
			mCursor.moveToFirst();
			if (mCursor!= null) {					 	
				if  (mCursor.moveToFirst()) {
					do {
						String name =mCursor.getString(1);
						String surname =mCursor.getString(2);
						lastdateshwon=mCursor.getString(10);
						clientnames=surname + " " + name;         		
						
					} while (mCursor.moveToNext());
				}
			}
		}
		catch (SQLiteException se ) 
		{   
		}
		finally
		{   					 
			// On a caught SQLiteException, clientnames and lastdateshwon stay null, and the
			// TextViews below then show no text.
			mCursor.close(); 
		}				
		TextView showclienna=(TextView)findViewById(R.id.list_clname);    	
		showclienna.setTypeface(customFont);
		showclienna.setText(clientnames);		
		
		TextView showclienlasd=(TextView)findViewById(R.id.list_cldate);    	
		showclienlasd.setTypeface(customFont);
		showclienlasd.setText(lastdateshwon);		
		
		mHelper = new DbHelperLibrary(LibraryElement.this);
		mDb = mHelper.getWritableDatabase();
		try { 					
			// String.valueOf turns a missing "topic" extra into the text "null", which matches
			// only a topic_name of "null". Under LIKE, "_" and "%" in a topic act as wildcards, so
			// "A_B" also matches "AXB".
			mCursor = mDb.rawQuery("SELECT * FROM topic WHERE topic_name LIKE ?",
					new String[] {String.valueOf(topic)});
			mCursor.moveToFirst();
			if (mCursor!= null) {					 	
				if  (mCursor.moveToFirst()) {
					do {
						// Column 1 is the scan flag, and the last matching row wins. It stays 0
						// when no row matches, which hides the scan button below.
						scanstat=mCursor.getInt(1); 
						
					} while (mCursor.moveToNext());
				}
			}
		}
		catch (SQLiteException se) 
		{ 	
			Toast.makeText(getApplicationContext(),
					"Cannot Connect Database Topic",
					Toast.LENGTH_SHORT).show();
		}
		finally
		{   					 
			mCursor.close(); 
		}

		try { 					
			mCursor = mDb.rawQuery("SELECT * FROM list WHERE topic_name LIKE ?",
					new String[] {String.valueOf(topic)});
			mCursor.moveToFirst();
			if (mCursor!= null) {					 	
				if  (mCursor.moveToFirst()) {
					do {
						// Column 1 goes into both collections in row order, so randomarr[i] and
						// mylist.get(i) hold the same entry.
						ranelements.add(mCursor.getString(1)); 

						String inputshow=mCursor.getString(1);    
						// A new map is needed per row. Reusing one instance would make every row
						// show the last entry's name.
						map = new HashMap<String, String>();
						map.put("nameshow", inputshow);
						mylist.add(map);					
					} while (mCursor.moveToNext());
				}
			}
		}
		catch (SQLiteException se) {}
		finally
		{   					 
			mCursor.close(); 
		}
  		randomarr = ranelements.toArray(new String[ranelements.size()]);
		
		list_viewcate = (ListView) findViewById(R.id.activitycategories_listview);
		
		SimpleAdapter categorieslist =
				new SimpleAdapter(this, mylist, R.layout.row_listincludenumber, new String[] {"nameshow"},new int[] {R.id.TOPIC}) {

			// Overridden so that each row gets the custom font. It reuses convertView when one is
			// given and only inflates a new row otherwise.
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) { 
				View v = convertView;
				if(v == null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row_listincludenumber, null);
				}
				TextView tv  = (TextView) v.findViewById(R.id.TOPIC);
				tv.setText(mylist.get(pos).get("nameshow"));
				tv.setTypeface(customFont);
				return v;
			}
		};
		
		list_viewcate.setAdapter(categorieslist);
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					int position, long mylng) {
			
				// position indexes mylist directly, since the list has no header rows.
				String elements=mylist.get(position).get("nameshow").toString();
				
				finish();
		        Intent sendcate = new Intent(LibraryElement.this,LibraryElementDetail.class);
		        sendcate.putExtra("list", elements);
		        sendcate.putExtra("topic", topic);
		        sendcate.putExtra("groupname", topicgroupname);
		        startActivity(sendcate); 

			}
		});
		Button scannow = (Button) findViewById(R.id.scanelement);
		// The scan button is hidden whenever scanstat is 0, which includes a missing topic row or
		// a failed topic query.
		if(scanstat==0){
			scannow.setVisibility(View.GONE);
		}
		scannow.setTypeface(customFont);
		// A language value of 1 selects the Chinese labels. Any other value keeps the layout's
		// text.
		if(lang==1){
			scannow.setText("掃描");
		}		
		scannow.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
				Intent intentpass = new Intent(LibraryElement.this, ScanSingle.class);
				intentpass.putExtra("randomarr",randomarr);
				intentpass.putExtra("chosentopic",topic);
				startActivity(intentpass);    		 		
			}
		});
		Button backnow = (Button) findViewById(R.id.backelement);
		backnow.setTypeface(customFont);
		if(lang==1){
			backnow.setText("回到上一頁");
		}
		
		backnow.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent sendback = new Intent(LibraryElement.this, LibraryList.class);
				// The group is passed under "gname", not "groupname", which is the key this
				// activity reads.
				sendback.putExtra("gname",topicgroupname); //The group name
				startActivity(sendback);
			}
		});		

	}
	
	/**
	 * The back key does the same as the back button: it finishes and reopens LibraryList with the
	 * group name. It then still returns the default handling's result.
	 */
	@Override
	public boolean onKeyDown(int key,KeyEvent event){

	     if (key== KeyEvent.KEYCODE_BACK)
	     {
	    	 finish();
	    	 Intent sendback = new Intent(LibraryElement.this, LibraryList.class);
	    	 sendback.putExtra("gname",topicgroupname); //The group name
	    	 startActivity(sendback);	     }
	     return super.onKeyDown(key, event);
	}	

}
