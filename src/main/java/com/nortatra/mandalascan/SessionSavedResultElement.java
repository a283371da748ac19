/*
 * Shows the elements saved for one client's session and offers four actions: open an element, go
 * back, go to a playlist screen, or send the session as a report. The client, topic and date
 * arrive as intent extras. onCreate reads clinic settings and the client's record from the session
 * database, loads the saved rows into mylist, binds them to the list view, and builds the send
 * dialog. Sending calls pulldes to get each row's description and remark from the library
 * database. It packs the rows into JSON arrays sent as form fields and runs getHttpPost on a new
 * thread, which reports back through toast.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * All state is kept in public fields. onCreate fills them before the list, the dialog and the
 * buttons read them.
 */
public class SessionSavedResultElement extends Activity{
	/**
	 * Language flag from the "setting" preferences. 0, the default, keeps the layout's labels; 1
	 * swaps in Chinese labels for the header, the buttons, and the dialog title and buttons.
	 */
	public int lang;
	public ListView list_viewcate = null;
	/**
	 * Holds one map per saved row, with keys "element" and "time". The adapter, the click handler,
	 * the report builder and pulldes all index into it by row position.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Element names are added in the same loop as mylist, so its size equals the row count. The
	 * report loops and pulldes use it as that count.
	 */
	public ArrayList<String> forcount = new ArrayList<String>();

	/**
	 * Holds the last row map built. A new map is created for each row, so every mylist entry is a
	 * separate object.
	 */
	public HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Session database handle. It is opened for the client lookup and again for the saved-list
	 * query, and each finally block closes it.
	 */
	public SQLiteDatabase mDb;
	/**
	 * Library database handle. It is reopened and closed by every list lookup: the first element's
	 * file, topicname, and each row in pulldes.
	 */
	public SQLiteDatabase mDbt;
	public DbHelperSession mHelper;
	public DbHelperLibrary mHelpert;
	public Cursor mCursor;
	public Cursor mCursort;

	public String date;
	public String topic;
	public String clientName;
	/**
	 * Client fields come from ClientDetail columns 1 to 10. fol is column 4 of the first element's
	 * library row.
	 */
	public String name, surname, address, tel, email, summa, lastdate, fol;
	/**
	 * Clinic details come from the "clinic" preferences. The rest are intent extras that are
	 * passed on to the next screens.
	 */
	public String clinic, doctor, caddress, cphone, cemail, clientid, groupnamesend, ttime;
	public String birthdate, birthmonth, birthyear, bdate;

	/**
	 * Five-slot placeholders. pulldes replaces both with arrays sized to the row count before any
	 * report is built.
	 */
	public String[] destext = new String[5];
	public String[] remtext = new String[5];

	public AlertDialog alert;
	
	public Typeface customFont;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessionsavedresultelement);

		// Lifts the main thread's StrictMode checks for this screen.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = 
					new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// Preferences are read before any view is labelled, because lang decides which texts
		// replace the layout defaults.
		SharedPreferences prefs =getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		lang=prefs.getInt("language", 0);
		
		SharedPreferences prefforshow =getApplicationContext().getSharedPreferences("clinic", Context.MODE_PRIVATE);
		// These defaults are used when no clinic settings have been saved, and they then go into
		// the report fields unchanged.
		clinic=prefforshow.getString("clinicname", "Sample Clinic");
		doctor=prefforshow.getString("doctor", "Sample Clinic Doctor");
		caddress=prefforshow.getString("address", "1 Example Road, Example City 00000");
		cphone=prefforshow.getString("phone", "+10000000000");
		cemail=prefforshow.getString("email", "info@clinic.example");

		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		
		TextView svlhead=(TextView) findViewById(R.id.svlhead);
		svlhead.setTypeface(customFont);
		if (lang==1){
			svlhead.setText("療程記錄");}
		
		// topic, date and clientid are the keys of the saved-list query below. groupnamesend and
		// ttime only affect the display and are forwarded to the next screens.
		Intent intent = getIntent();
		topic=intent.getStringExtra("topic");
		date=intent.getStringExtra("date");
		clientid=intent.getStringExtra("clientid");
		groupnamesend=intent.getStringExtra("groupnamesend");
		ttime=intent.getStringExtra("ttime");

		//display date
		TextView dateshow=(TextView)findViewById(R.id.dsavedlist);
		dateshow.setTypeface(customFont);
		dateshow.setText(date);

		TextView totalsc=(TextView) findViewById(R.id.tscan);
		totalsc.setTypeface(customFont);
		totalsc.setText(ttime);
		
		String forshowgname;
		// For the "Combine" group the heading is the topic alone. Otherwise, group "A" and topic
		// "T" give "A: T".
		if (groupnamesend.equals("Combine")){
			forshowgname=topic ;}
		else{
			forshowgname=groupnamesend+": "+topic;}
		TextView groupshow=(TextView)findViewById(R.id.gsavedlist);
		groupshow.setTypeface(customFont);
		groupshow.setText(forshowgname);

		//get client detail
		mHelper = new DbHelperSession(this);  
		mDb = mHelper.getWritableDatabase(); 
		try{  
			// With no % or _ in the argument, SQLite LIKE matches the whole client_id and ignores
			// ASCII letter case.
			mCursor=  mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id " +
					"LIKE ?",new String[] {String.valueOf(clientid)});
			mCursor.moveToFirst();    
			if (mCursor != null && mCursor.moveToFirst()) {
				// If more than one row matches, each pass overwrites the fields, so the last row's
				// values remain.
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
		}
		catch (SQLiteException se ) {                
			Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();    
		} finally {  
			// The finally block closes the cursor and the database whether or not the query threw.
			mCursor.close();  
			mDb.close();
		}

		// Month "March", day "5" and year "1980" give "March 5, 1980". A client not found leaves
		// the parts null, and concatenation then yields "null null, null".
		bdate=birthmonth+" "+birthdate+", "+birthyear;

		// Surname comes first: name "Ann" with surname "Lee" shows as "Lee Ann".
		clientName=surname+" "+name;
		TextView clinameshow=(TextView)findViewById(R.id.cnsavedlist);
		clinameshow.setTypeface(customFont);
		clinameshow.setText(clientName);

		//display list
		mHelper = new DbHelperSession(this);  
		mDb = mHelper.getWritableDatabase(); 
		try{  
			// A row matches on all three keys. Column 3 is the element name and column 4 its time,
			// kept in cursor order.
			mCursor=  mDb.rawQuery("SELECT * FROM ClientSavedList WHERE client_id " +
					"LIKE ? and topic " +
					"LIKE ? and date " +
					"LIKE ?",new String[] {String.valueOf(clientid), String.valueOf(topic), String.valueOf(date)});
			mCursor.moveToFirst();    
			if (mCursor != null && mCursor.moveToFirst()) {
				do {                	
					forcount.add(mCursor.getString(3));
					map = new HashMap<String, String>();
					map.put("element", mCursor.getString(3));
					map.put("time", mCursor.getString(4));
					mylist.add(map);	
				} while (mCursor.moveToNext());
			}
		}
		catch (SQLiteException se ) {                
			Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();    
		} finally {  
			mCursor.close();  
			mDb.close();
		}

		list_viewcate = (ListView)findViewById(R.id.activitycategories_listview);

		// The from/to mapping is supplied, but the overridden getView fills both text views
		// itself.
		SimpleAdapter listshow = new SimpleAdapter( 
				this, mylist, R.layout.row_listincludenumber,                      
				new String[] {"element", "time"}, 
				new int[] {R.id.TOPIC, R.id.TIME})
		{
			@Override
			public View getView(int pos, View convertView, ViewGroup parent){
				// Reuses the recycled row view when one is given and inflates a fresh row only
				// otherwise.
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row_listincludenumber, null);
				}

				TextView tv = (TextView) v.findViewById(R.id.TOPIC);
				String elementnm=	mylist.get(pos).get("element");
				// In a combined session each row is prefixed with the topic of its library list,
				// looked up on every getView call. Topic "X" and element "E" show "X: E"; a list
				// with no library match shows "null: E".
				if (groupnamesend.equals("Combine")){
					String topicname=topicname(elementnm);
					tv.setText(topicname+": "+elementnm);}
				else
				{tv.setText(elementnm);}
				
				tv.setTypeface(customFont);

				TextView tvs = (TextView) v.findViewById(R.id.TIME);
				tvs.setText(mylist.get(pos).get("time"));
				tvs.setTypeface(customFont);

				return v;
			}
		};
		list_viewcate.setAdapter(listshow);

		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
				// The chosen element goes to the detail screen under the extra "list", together
				// with the session keys so that screen can find the same rows.
				String elements = mylist.get(position).get("element").toString();
				
				// finish() removes this screen before the detail screen is started.
				finish();
				Intent sendcate = new Intent(SessionSavedResultElement.this, SessionSavedResultElementDetail.class);
				sendcate.putExtra("list", elements);
				sendcate.putExtra("topic", topic);
				sendcate.putExtra("date", date);
				sendcate.putExtra("clientid", clientid);
				sendcate.putExtra("groupnamesend", groupnamesend);
				sendcate.putExtra("ttime", ttime);
				startActivity(sendcate);
			}	
		});

		Button backnow = (Button) findViewById(R.id.backelementnon);
		backnow.setTypeface(customFont);
		if (lang==1){
			backnow.setText("回到上一頁");}
		backnow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				// Going back starts SessionSavedResult anew with only clientid, since this screen
				// has already finished.
				Intent sendback = new Intent(SessionSavedResultElement.this, SessionSavedResult.class);
				sendback.putExtra("clientid", clientid);
				startActivity(sendback);
			}
		});
		
		// Both language branches build the same two senders. lang==1 changes only the title and
		// button labels; the message stays in English.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (lang==1){
			builder.setTitle("掃描報告");
			builder.setMessage("Confirm to send report?");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A combined session posts to the combine endpoint with group "-" and prefixes
					// each element with its topic. Other sessions send the group name and bare
					// element names.
					if (groupnamesend.equals("Combine")){
						String url = "https://reports.example/scanclient/listsendcombine.php";
						List<NameValuePair> params = new ArrayList<NameValuePair>();

						params.add(new BasicNameValuePair("name", clientName));
						params.add(new BasicNameValuePair("birth", bdate));
						params.add(new BasicNameValuePair("address", address));
						params.add(new BasicNameValuePair("tel", tel));
						params.add(new BasicNameValuePair("email", email));
						params.add(new BasicNameValuePair("note", summa));
						params.add(new BasicNameValuePair("clinic", clinic));
						params.add(new BasicNameValuePair("doctor", doctor));
						params.add(new BasicNameValuePair("caddress", caddress));
						params.add(new BasicNameValuePair("cphone", cphone));
						params.add(new BasicNameValuePair("cemail", cemail));
						params.add(new BasicNameValuePair("topic", topic));
						params.add(new BasicNameValuePair("date", date));
						params.add(new BasicNameValuePair("groupnamesend", "-"));
						params.add(new BasicNameValuePair("ttime", ttime));

						// pulldes must run before the loop, because it sizes destext and remtext
						// to the row count that the loop indexes.
						pulldes();

						JSONArray jlistmail = new JSONArray();
						JSONArray jtlistmail = new JSONArray();
						JSONArray jlistdes = new JSONArray();
						JSONArray jlistrem = new JSONArray();
						// The four arrays stay parallel: index lo in each holds the same row's
						// name, time, description and remark. Two saved rows give four arrays of
						// two entries each.
						for (int lo = 0; lo <forcount.size(); lo++) { 
							String element=mylist.get(lo).get("element");
							String topicname=topicname(element);
							jlistmail.put(topicname+": "+element);
							jtlistmail.put(mylist.get(lo).get("time"));
							jlistdes.put(destext[lo]);
							jlistrem.put(remtext[lo]);
						}
						String jsonlistmail=jlistmail.toString();
						String jsontlistmail=jtlistmail.toString();
						String jsonlistdes=jlistdes.toString();
						String jsonlistrem=jlistrem.toString();

						// Each array is sent as one form field holding its JSON text, such as
						// ["E1","E2"].
						params.add(new BasicNameValuePair("listmail", jsonlistmail));
						params.add(new BasicNameValuePair("tlistmail", jsontlistmail));
						params.add(new BasicNameValuePair("des", jsonlistdes));
						params.add(new BasicNameValuePair("rem", jsonlistrem));

						// The POST runs on its own thread after the dialog has been dismissed.
						new Thread() { public void run() { getHttpPost(url, params); } }.start();
					}
					else{
						// Non-combined session: the group name is sent as given, and the elements
						// are listed without a topic prefix.
						String url = "https://reports.example/scanclient/listsend.php";
						List<NameValuePair> params = new ArrayList<NameValuePair>();

						params.add(new BasicNameValuePair("name", clientName));
						params.add(new BasicNameValuePair("birth", bdate));
						params.add(new BasicNameValuePair("address", address));
						params.add(new BasicNameValuePair("tel", tel));
						params.add(new BasicNameValuePair("email", email));
						params.add(new BasicNameValuePair("note", summa));
						params.add(new BasicNameValuePair("clinic", clinic));
						params.add(new BasicNameValuePair("doctor", doctor));
						params.add(new BasicNameValuePair("caddress", caddress));
						params.add(new BasicNameValuePair("cphone", cphone));
						params.add(new BasicNameValuePair("cemail", cemail));
						params.add(new BasicNameValuePair("topic", topic));
						params.add(new BasicNameValuePair("date", date));
						params.add(new BasicNameValuePair("groupnamesend", groupnamesend));
						params.add(new BasicNameValuePair("ttime", ttime));

						pulldes();

						JSONArray jlistmail = new JSONArray();
						JSONArray jtlistmail = new JSONArray();
						JSONArray jlistdes = new JSONArray();
						JSONArray jlistrem = new JSONArray();
						for (int lo = 0; lo <forcount.size(); lo++) { 
							jlistmail.put(mylist.get(lo).get("element"));
							jtlistmail.put(mylist.get(lo).get("time"));
							jlistdes.put(destext[lo]);
							jlistrem.put(remtext[lo]);
						}
						String jsonlistmail=jlistmail.toString();
						String jsontlistmail=jtlistmail.toString();
						String jsonlistdes=jlistdes.toString();
						String jsonlistrem=jlistrem.toString();

						params.add(new BasicNameValuePair("listmail", jsonlistmail));
						params.add(new BasicNameValuePair("tlistmail", jsontlistmail));
						params.add(new BasicNameValuePair("des", jsonlistdes));
						params.add(new BasicNameValuePair("rem", jsonlistrem));

						// The POST runs on a new thread, and its result reaches the user only
						// through toast.
						new Thread() { public void run() { getHttpPost(url, params); } }.start();
					}
				}
			});

			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}else{
			builder.setTitle("Session Sharing");
			builder.setMessage("Confirm to send report?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Same as the Chinese-labelled branch above; only the dialog texts differ.
					if (groupnamesend.equals("Combine")){
						String url = "https://reports.example/scanclient/listsendcombine.php";
						List<NameValuePair> params = new ArrayList<NameValuePair>();

						params.add(new BasicNameValuePair("name", clientName));
						params.add(new BasicNameValuePair("birth", bdate));
						params.add(new BasicNameValuePair("address", address));
						params.add(new BasicNameValuePair("tel", tel));
						params.add(new BasicNameValuePair("email", email));
						params.add(new BasicNameValuePair("note", summa));
						params.add(new BasicNameValuePair("clinic", clinic));
						params.add(new BasicNameValuePair("doctor", doctor));
						params.add(new BasicNameValuePair("caddress", caddress));
						params.add(new BasicNameValuePair("cphone", cphone));
						params.add(new BasicNameValuePair("cemail", cemail));
						params.add(new BasicNameValuePair("topic", topic));
						params.add(new BasicNameValuePair("date", date));
						params.add(new BasicNameValuePair("groupnamesend", "-"));
						params.add(new BasicNameValuePair("ttime", ttime));

						pulldes();

						JSONArray jlistmail = new JSONArray();
						JSONArray jtlistmail = new JSONArray();
						JSONArray jlistdes = new JSONArray();
						JSONArray jlistrem = new JSONArray();
						for (int lo = 0; lo <forcount.size(); lo++) { 
							String element=mylist.get(lo).get("element");
							String topicname=topicname(element);
							jlistmail.put(topicname+": "+element);
							jtlistmail.put(mylist.get(lo).get("time"));
							jlistdes.put(destext[lo]);
							jlistrem.put(remtext[lo]);
						}
						String jsonlistmail=jlistmail.toString();
						String jsontlistmail=jtlistmail.toString();
						String jsonlistdes=jlistdes.toString();
						String jsonlistrem=jlistrem.toString();

						params.add(new BasicNameValuePair("listmail", jsonlistmail));
						params.add(new BasicNameValuePair("tlistmail", jsontlistmail));
						params.add(new BasicNameValuePair("des", jsonlistdes));
						params.add(new BasicNameValuePair("rem", jsonlistrem));

						new Thread() { public void run() { getHttpPost(url, params); } }.start();
					}
					else{
						// Non-combined path, with the same fields and order as the other language
						// branch.
						String url = "https://reports.example/scanclient/listsend.php";
						List<NameValuePair> params = new ArrayList<NameValuePair>();

						params.add(new BasicNameValuePair("name", clientName));
						params.add(new BasicNameValuePair("birth", bdate));
						params.add(new BasicNameValuePair("address", address));
						params.add(new BasicNameValuePair("tel", tel));
						params.add(new BasicNameValuePair("email", email));
						params.add(new BasicNameValuePair("note", summa));
						params.add(new BasicNameValuePair("clinic", clinic));
						params.add(new BasicNameValuePair("doctor", doctor));
						params.add(new BasicNameValuePair("caddress", caddress));
						params.add(new BasicNameValuePair("cphone", cphone));
						params.add(new BasicNameValuePair("cemail", cemail));
						params.add(new BasicNameValuePair("topic", topic));
						params.add(new BasicNameValuePair("date", date));
						params.add(new BasicNameValuePair("groupnamesend", groupnamesend));
						params.add(new BasicNameValuePair("ttime", ttime));

						pulldes();

						JSONArray jlistmail = new JSONArray();
						JSONArray jtlistmail = new JSONArray();
						JSONArray jlistdes = new JSONArray();
						JSONArray jlistrem = new JSONArray();
						for (int lo = 0; lo <forcount.size(); lo++) { 
							jlistmail.put(mylist.get(lo).get("element"));
							jtlistmail.put(mylist.get(lo).get("time"));
							jlistdes.put(destext[lo]);
							jlistrem.put(remtext[lo]);
						}
						String jsonlistmail=jlistmail.toString();
						String jsontlistmail=jtlistmail.toString();
						String jsonlistdes=jlistdes.toString();
						String jsonlistrem=jlistrem.toString();

						params.add(new BasicNameValuePair("listmail", jsonlistmail));
						params.add(new BasicNameValuePair("tlistmail", jsontlistmail));
						params.add(new BasicNameValuePair("des", jsonlistdes));
						params.add(new BasicNameValuePair("rem", jsonlistrem));

						new Thread() { public void run() { getHttpPost(url, params); } }.start();
					}
				}
			});

			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		alert = builder.create();



		//find first list in lib
				mHelpert = new DbHelperLibrary(this);  
				mDbt = mHelpert.getWritableDatabase(); 
				try{  			
					mCursort=  mDbt.rawQuery("SELECT * FROM list WHERE list_name " +
							"LIKE ?",new String[] {String.valueOf(mylist.get(0).get("element"))}); 
					mCursort.moveToFirst();    
					if (mCursort != null && mCursort.moveToFirst()) {
						do {
							fol=mCursort.getString(4);
						} while (mCursort.moveToNext());
					}
				}
				catch (SQLiteException se ) {                
					Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();    
				} finally {  
					mCursort.close();  
					mDbt.close();
				}
		
		// Opens the playlist preparation screen with the session keys, but only when the first
		// element has a file.
		Button playlist = (Button) findViewById(R.id.playlist);
		playlist.setTypeface(customFont);
		if (lang==1){
			playlist.setText("推薦程式清單");}
		playlist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No library entry for the first element (fol null) means no file, as "0" does.
				if (fol == null || fol.equals("0")){
					Toast.makeText(getApplicationContext(), "No file to send", Toast.LENGTH_SHORT).show();
				}else{
				finish();
				Intent toplaylist = new Intent(SessionSavedResultElement.this, SessionSavedResultPreplaylist.class);
				toplaylist.putExtra("topic", topic);
				toplaylist.putExtra("date", date);
				toplaylist.putExtra("clientid", clientid);
				toplaylist.putExtra("groupnamesend", groupnamesend);
				toplaylist.putExtra("ttime", ttime);
				startActivity(toplaylist);	}
			}
		});
	}

	/**
	 * Returns column 0 of the library list whose name matches listname. It returns null if nothing
	 * matches or the query fails, and the last row wins if several match. The library database is
	 * opened and closed on each call.
	 */
	public String topicname(String listname){
		String topic = null;
		
		mHelpert = new DbHelperLibrary(this);  
		mDbt = mHelpert.getWritableDatabase(); 
		try{  		
			mCursort=  mDbt.rawQuery("SELECT * FROM list WHERE list_name " +
					"LIKE ?",new String[] {String.valueOf(listname)});
			mCursort.moveToFirst();    
			if (mCursort != null && mCursort.moveToFirst()) {
				do {
					topic=mCursort.getString(0);
				} while (mCursort.moveToNext());
			}
		}
		catch (SQLiteException se ) {                
			Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();    
			// Returning here still runs the finally block first, so the cursor and database are
			// closed.
			return topic;
		} finally {  
			mCursort.close();  
			mDbt.close();
		}
		return topic;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like the back button: this screen finishes and SessionSavedResult is reopened
		// for the client. The key event is still passed on to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent sendback = new Intent(SessionSavedResultElement.this, SessionSavedResult.class);
			sendback.putExtra("clientid", clientid);
			startActivity(sendback);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sends params by POST as a UTF-8 form body. It returns the response body with its lines
	 * joined without separators, or an empty string when the status is not 200 or an exception
	 * occurs.
	 */
	public String getHttpPost(String url,List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only status 200 counts as sent. The message names the client's email from
			// ClientDetail.
			if (statusCode == HttpStatus.SC_OK) { // Download OK
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				reader.close();
				toast("The report is sent to "+email);
			} else {
				toast("Cannot connect to server.. ");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e ) {
			e.printStackTrace();
		} finally {
			// Each call creates its own client, and its connection manager is shut down in every
			// case.
			client.getConnectionManager().shutdown();
		}

		return str.toString();
	}

	/** The report's outcome, shown on the UI thread, since the post runs on its own thread. */
	public void toast(final String text) {
		runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		} });
	}
	
	/**
	 * For each saved row, this looks up the library list with the same name and copies column 2
	 * into destext and column 3 into remtext at that row's index. Both arrays hold one slot per
	 * row; a row with no match leaves its slot null.
	 */
	public void pulldes(){
// Sizing both arrays to the current row count keeps every index used by the report loops in range.
destext = new String[forcount.size()];
remtext = new String[forcount.size()];
for (int loy = 0; loy <forcount.size(); loy++) {

// The library database is reopened for each row and closed in the finally block below.
mHelpert = new DbHelperLibrary(this);  
mDbt = mHelpert.getWritableDatabase(); 
try{  
mCursort=  mDbt.rawQuery("SELECT * FROM list WHERE list_name " +
        "LIKE ?",new String[] {String.valueOf(mylist.get(loy).get("element"))}); 
mCursort.moveToFirst();    
if (mCursort != null && mCursort.moveToFirst()) {
  do {
  	
  	// If several library rows share the name, the last row's values remain.
  	destext[loy]=mCursort.getString(2);
  	remtext[loy]=mCursort.getString(3);
  	
  } while (mCursort.moveToNext());
}
}
catch (SQLiteException se ) {                
// A failed lookup leaves that row's slots null and moves on to the next row.
Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();    
} finally {  
mCursort.close();  
mDbt.close();
}
}
	}
}
