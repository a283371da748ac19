/*
 * Shows one saved session for a client: it reads the client's details and the saved element and
 * time rows for one topic and date from the session database, lists them, and lets the user open
 * an element, go back, or move on to a playlist screen. The extras topic, date, clientid,
 * groupnamesend and ttime arrive in onCreate and are handed unchanged to each screen it starts.
 * When groupnamesend is "Combine", each element is shown and reported with a topic name that
 * topicname looks up in the library database. The send dialog builds a form from client, clinic
 * and per-element data, with descriptions filled by pulldes. It posts that form from a background
 * thread through getHttpPost, which reports the outcome through toast.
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
 * All loaded data sits in instance fields, so the adapter, listeners and helpers created inside
 * onCreate read the same state after onCreate returns.
 */
public class SessionSavedResultElementH extends Activity{

	/**
	 * Handles for the session database (mDb, mCursor) and the library database (mDbt, mCursort).
	 * Each query opens a fresh handle, and the helper methods reassign these same fields, so each
	 * field holds only the handle opened last.
	 */
	public SQLiteDatabase mDb;
	public SQLiteDatabase mDbt;
	public Cursor mCursor;
	public Cursor mCursort;
	public DbHelperSession mHelper;
	public DbHelperLibrary mHelpert;

	/**
	 * The client fields come from ClientDetail columns 1 to 10, and the clinic fields come from
	 * the clinic preferences. The client fields stay null if no client row matches.
	 */
	public String surname,name,birthdate,birthmonth,birthyear,address,tel,email,summa,lastdate,bdate,clientName,clinic,doctor,caddress,cphone,cemail;

	/**
	 * clientid, topic and date arrive as intent extras. fol is column 4 of the library row for the
	 * first listed element, and the playlist button checks it.
	 */
	public String clientid,topic,date,fol;
	public String groupnamesend,ttime;
	/**
	 * The stored language setting: 1 switches the labels to alternate-language text, and any other
	 * value keeps the English labels.
	 */
	public int lang;

	public ListView list_viewcate = null;
	/**
	 * mylist holds one map per saved row, keyed element and time, in cursor order. forcount holds
	 * the same element names, so the two lists have the same size and index i refers to the same
	 * row in both.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	public ArrayList<String> forcount = new ArrayList<String>();
	public HashMap<String, String> map = new HashMap<String, String>();

	public Typeface customFont;
	public AlertDialog alert ;
	/**
	 * Initial five-slot arrays. pulldes replaces both with arrays sized to forcount before any
	 * send loop reads them.
	 */
	public String[] destext = new String[5];
	public String[] remtext = new String[5];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sessionsavedresultelement);
		// Lifts the main thread's StrictMode checks for this screen.
		if(Build.VERSION.SDK_INT>9){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Missing preference keys fall back to the defaults given in these calls, so the language
		// defaults to 0, which keeps the English labels.
		SharedPreferences get = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = get.getInt("language", 0);
		
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
		clinic = prefforshow.getString("clinicname", "Sample Clinic");
		doctor = prefforshow.getString("doctor", "Sample Clinic Doctor");
		caddress = prefforshow.getString("address", "1 Sample Road, Sample City 00000");
		cphone = prefforshow.getString("phone", "+10000000000");
		cemail = prefforshow.getString("email", "contact@clinic.example");
		
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

		TextView svlhead = (TextView)findViewById(R.id.svlhead);
		svlhead.setTypeface(customFont);
		if(lang==1) svlhead.setText("療程記錄");


		// The extras are read without checks. groupnamesend is compared with equals below, so it
		// must be present.
		Intent intent = getIntent();
		topic = intent.getStringExtra("topic");
		date = intent.getStringExtra("date");
		clientid = intent.getStringExtra("clientid");
		groupnamesend=intent.getStringExtra("groupnamesend");
		ttime=intent.getStringExtra("ttime");
		TextView dateshow = (TextView)findViewById(R.id.dsavedlist);
		dateshow.setTypeface(customFont);
		dateshow.setText(date);
		
		TextView totalsc = (TextView)findViewById(R.id.tscan);
		totalsc.setTypeface(customFont);
		totalsc.setText(ttime);

		// Combine sessions show the topic alone, and other groups show it prefixed: group A with
		// topic T displays "A: T".
		if(groupnamesend.equals("Combine")){
			String forshowgname_txttxtt = topic ;
			TextView groupshow = (TextView)findViewById(R.id.gsavedlist);
			groupshow.setTypeface(customFont);
			groupshow.setText(forshowgname_txttxtt);
		}
		else{
			String forshowgname_txttxtt = groupnamesend+": "+topic ;
			TextView groupshow = (TextView)findViewById(R.id.gsavedlist);
			groupshow.setTypeface(customFont);
			groupshow.setText(forshowgname_txttxtt);
		}

		//select name
		mHelper = new DbHelperSession(this);
		mDb = mHelper.getWritableDatabase();
		try{
			// A LIKE argument with no wildcards acts as an equality test that ignores ASCII case.
			// A % or _ inside clientid would act as a wildcard.
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?", new String[] { String.valueOf(clientid) });
			mCursor.moveToFirst();
			if (mCursor != null) {            	
				if (mCursor.moveToFirst()) {
					// If several rows match, each row overwrites the fields, so the last row's
					// values are kept.
					do {  
						name = mCursor.getString(1);
						surname = mCursor.getString(2);
						birthdate = mCursor.getString(3);
						birthmonth = mCursor.getString(4);
						birthyear = mCursor.getString(5);
						address = mCursor.getString(6);
						tel = mCursor.getString(7);
						email = mCursor.getString(8);
						summa=mCursor.getString(9);
						lastdate=mCursor.getString(10);

					} while (mCursor.moveToNext());
				}
			}
		}
		catch(SQLiteException se ){
			Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();

		} finally{
			// Closing in finally releases the cursor and the database both on success and after an
			// SQLiteException.
			mCursor.close();
			mDb.close();
		}
		// Built from whatever was read. For example, month May, day 3 and year 1980 give "May 3,
		// 1980". With no matching client row, Java concatenation puts the text null in place of
		// each missing part.
		bdate=birthmonth+" "+birthdate+", "+birthyear;
		clientName=surname+" "+name;
		TextView clinameshow = (TextView)findViewById(R.id.cnsavedlist);
		clinameshow.setTypeface(customFont);
		clinameshow.setText(clientName);

		// A new helper and handle are opened because the finally block above closed the previous
		// database.
		mHelper = new DbHelperSession(this);
		mDb = mHelper.getWritableDatabase();
		try{
			// Rows must match the client, the topic and the date. Column 3 is the element name and
			// column 4 is its time.
			mCursor = mDb.rawQuery("SELECT * FROM ClientSavedList WHERE client_id LIKE ? and topic LIKE ? and date LIKE ?",
					new String[] { String.valueOf(clientid), String.valueOf(topic), String.valueOf(date) });
			mCursor.moveToFirst();
			if (mCursor != null) {            	
				if (mCursor.moveToFirst()) {
					do {  
						// forcount and mylist are appended in the same step, so their indices stay
						// aligned for the send loops.
						forcount.add(mCursor.getString(3));
						map = new HashMap<String, String>();
						map.put("element", mCursor.getString(3));
						map.put("time", mCursor.getString(4));
						mylist.add(map);

					} while (mCursor.moveToNext());
				}
			}
		}
		catch(SQLiteException se ){
			Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();

		} finally{
			mCursor.close();
			mDb.close();
		}

		//////to show list
		list_viewcate = (ListView)findViewById(R.id.activitycategories_listview);
		// The overridden getView fills TOPIC and TIME itself instead of relying on the key-to-view
		// mapping, so it can apply the custom font and the Combine prefix.
		SimpleAdapter listshow = new SimpleAdapter(this, mylist, R.layout.row_listincludenumber, 
				new String[] { "element","time"}, new int[] { R.id.TOPIC,R.id.TIME })
		{
			public View getView(int pos, View convertView, ViewGroup parent) 
			{
				View v = convertView;

				// A recycled row view is reused when the list passes one in, and a new row is
				// inflated only when none is passed.
				if (v == null) {   
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					v = inflater.inflate(R.layout.row_listincludenumber, null);   
				}
				TextView tv = (TextView)v.findViewById(R.id.TOPIC);
				String elementnm = mylist.get(pos).get("element");


				// In Combine mode every row calls topicname, which runs a library query each time
				// the row is drawn. When no library row matches, the prefix is the text null.
				if (groupnamesend.equals("Combine")){
					String topicname = topicname(elementnm);
					tv.setText(topicname+": "+ elementnm);
				}else{
					tv.setText(elementnm);
				}
				tv.setTypeface(customFont);

				TextView tvs = (TextView)v.findViewById(R.id.TIME);
				String time = mylist.get(pos).get("time");
				tvs.setText(time);
				tvs.setTypeface(customFont);

				return v; 
			}
		};
		list_viewcate.setAdapter(listshow);

		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> myAdapter,  View myView, int position, long mylng)
			{
				// The tapped element goes to the detail screen as the extra "list", together with
				// the five received extras. This screen finishes before the new one starts.
				String elements = mylist.get(position).get("element").toString();
				finish();
				Intent sendcate = new Intent(SessionSavedResultElementH.this, SessionSavedResultElementDetailH.class);

				sendcate.putExtra("list", elements);
				sendcate.putExtra("topic", topic);
				sendcate.putExtra("date", date);
				sendcate.putExtra("clientid", clientid);
				sendcate.putExtra("groupnamesend",groupnamesend);
				sendcate.putExtra("ttime", ttime);
				startActivity(sendcate);

			}
		});

		//back to previous page
		Button backnow = (Button)findViewById(R.id.backelementnon);
		backnow.setTypeface(customFont);
		if(lang==1) backnow.setText("回到上一頁");
		// Returns to the session list for the same client, passing only clientid. onKeyDown does
		// the same for the hardware back key.
		backnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
				Intent sendback = new Intent(SessionSavedResultElementH.this,SessionSavedResultH.class);
				sendback.putExtra("clientid", clientid);
				startActivity(sendback);
			}
		});


		// Both language branches build the same dialog and the same send logic, and differ only in
		// the title and button labels.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(lang==1){		
			builder.setTitle("掃描報告");
			builder.setMessage("Confirm to send report?");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					// Combine posts to the combine endpoint, sends groupnamesend as "-", and
					// prefixes each element with its topic name. Other groups post to the plain
					// endpoint with the real group name and the bare element names.
					if(groupnamesend.equals("Combine")){
						String url = "https://reports.example/scanclient/listsendcombine.php";
						List <NameValuePair> params1 = new ArrayList <NameValuePair>();        
						params1.add(new BasicNameValuePair("name", clientName));
						params1.add(new BasicNameValuePair("birth", bdate));
						params1.add(new BasicNameValuePair("address", address));
						params1.add(new BasicNameValuePair("tel", tel));
						params1.add(new BasicNameValuePair("email", email));
						params1.add(new BasicNameValuePair("note", summa));
						params1.add(new BasicNameValuePair("clinic", clinic));
						params1.add(new BasicNameValuePair("doctor", doctor));
						params1.add(new BasicNameValuePair("caddress", caddress));

						params1.add(new BasicNameValuePair("cphone", cphone));
						params1.add(new BasicNameValuePair("cemail", cemail));
						params1.add(new BasicNameValuePair("topic", topic));
						params1.add(new BasicNameValuePair("date", date));
						params1.add(new BasicNameValuePair("groupnamesend", "-"));
						params1.add(new BasicNameValuePair("ttime", ttime));
						// Must run before the loop: it replaces destext and remtext with arrays
						// sized to forcount, so index i is in range for every element.
						pulldes();
						JSONArray jlistmail = new JSONArray();
						JSONArray jtlistmail = new JSONArray();
						JSONArray jlistdes = new JSONArray();
						JSONArray jlistrem = new JSONArray();
						// Builds four parallel JSON arrays with one entry per element. For
						// example, two rows A and B give listmail ["T1: A","T2: B"], tlistmail
						// with their two times, and des and rem with each element's library text.
						for(int i = 0 ; i < forcount.size(); i++){
							String element = mylist.get(i).get("element");
							String topicname = topicname(element);
							jlistmail.put(topicname+": "+element);
							jtlistmail.put(mylist.get(i).get("time"));
							jlistdes.put(destext[i]);
							jlistrem.put(remtext[i]);

						}
						// Each array travels as a single form field that holds its JSON text.
						String jsonlistmail= jlistmail.toString();
						String jsontlistmail= jtlistmail.toString();
						String jsonlistdes = jlistdes.toString();
						String jsonlistrem = jlistrem.toString();
						params1.add(new BasicNameValuePair("listmail", jsonlistmail));
						params1.add(new BasicNameValuePair("tlistmail", jsontlistmail));
						params1.add(new BasicNameValuePair("des", jsonlistdes));
						params1.add(new BasicNameValuePair("rem", jsonlistrem));
						// Runs on its own thread, so the screen stays live until the server replies.
						new Thread() { public void run() { getHttpPost(url, params1); } }.start();
					}
					else{
						String url = "https://reports.example/scanclient/listsend.php";
						List <NameValuePair> params1 = new ArrayList <NameValuePair>();        
						params1.add(new BasicNameValuePair("name", clientName));
						params1.add(new BasicNameValuePair("birth", bdate));
						params1.add(new BasicNameValuePair("address", address));
						params1.add(new BasicNameValuePair("tel", tel));
						params1.add(new BasicNameValuePair("email", email));
						params1.add(new BasicNameValuePair("note", summa));
						params1.add(new BasicNameValuePair("clinic", clinic));
						params1.add(new BasicNameValuePair("doctor", doctor));
						params1.add(new BasicNameValuePair("caddress", caddress));
						params1.add(new BasicNameValuePair("cphone", cphone));
						params1.add(new BasicNameValuePair("cemail", cemail));
						params1.add(new BasicNameValuePair("topic", topic));
						params1.add(new BasicNameValuePair("date", date));
						params1.add(new BasicNameValuePair("groupnamesend", groupnamesend));
						params1.add(new BasicNameValuePair("ttime", ttime));
						pulldes();

						JSONArray jlistmail = new JSONArray();
						JSONArray jtlistmail = new JSONArray();
						JSONArray jlistdes = new JSONArray();
						JSONArray jlistrem = new JSONArray();
						for(int i = 0 ; i < forcount.size(); i++){
							jlistmail.put(mylist.get(i).get("element"));
							jtlistmail.put(mylist.get(i).get("time"));
							jlistdes.put(destext[i]);
							jlistrem.put(remtext[i]);
						}
						String jsonlistmail= jlistmail.toString();
						String jsontlistmail= jtlistmail.toString();
						String jsonlistdes = jlistdes.toString();
						String jsonlistrem = jlistrem.toString();
						params1.add(new BasicNameValuePair("listmail", jsonlistmail));
						params1.add(new BasicNameValuePair("tlistmail", jsontlistmail));
						params1.add(new BasicNameValuePair("des", jsonlistdes));
						params1.add(new BasicNameValuePair("rem", jsonlistrem));
						new Thread() { public void run() { getHttpPost(url, params1); } }.start();
					}

				}});
			// The negative button only closes the dialog, and nothing is sent.
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});}
		else{
			builder.setTitle("Session Sharing");
			builder.setMessage("Confirm to send report?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					// Identical to the Combine send above; only the surrounding labels are
					// English.
					if(groupnamesend.equals("Combine")){
						String url = "https://reports.example/scanclient/listsendcombine.php";
						List <NameValuePair> params1 = new ArrayList <NameValuePair>();        
						params1.add(new BasicNameValuePair("name", clientName));
						params1.add(new BasicNameValuePair("birth", bdate));
						params1.add(new BasicNameValuePair("address", address));
						params1.add(new BasicNameValuePair("tel", tel));
						params1.add(new BasicNameValuePair("email", email));
						params1.add(new BasicNameValuePair("note", summa));
						params1.add(new BasicNameValuePair("clinic", clinic));
						params1.add(new BasicNameValuePair("doctor", doctor));
						params1.add(new BasicNameValuePair("caddress", caddress));

						params1.add(new BasicNameValuePair("cphone", cphone));
						params1.add(new BasicNameValuePair("cemail", cemail));
						params1.add(new BasicNameValuePair("topic", topic));
						params1.add(new BasicNameValuePair("date", date));
						params1.add(new BasicNameValuePair("groupnamesend", "-"));
						params1.add(new BasicNameValuePair("ttime", ttime));
						pulldes();

						JSONArray jlistmail = new JSONArray();
						JSONArray jtlistmail = new JSONArray();
						JSONArray jlistdes = new JSONArray();
						JSONArray jlistrem = new JSONArray();
						for(int i = 0 ; i < forcount.size(); i++){
							String element = mylist.get(i).get("element");
							String topicname = topicname(element);
							jlistmail.put(topicname+": "+element);
							jtlistmail.put(mylist.get(i).get("time"));
							jlistdes.put(destext[i]);
							jlistrem.put(remtext[i]);

						}
						String jsonlistmail= jlistmail.toString();
						String jsontlistmail= jtlistmail.toString();
						String jsonlistdes = jlistdes.toString();
						String jsonlistrem = jlistrem.toString();
						params1.add(new BasicNameValuePair("listmail", jsonlistmail));
						params1.add(new BasicNameValuePair("tlistmail", jsontlistmail));
						params1.add(new BasicNameValuePair("des", jsonlistdes));
						params1.add(new BasicNameValuePair("rem", jsonlistrem));
						new Thread() { public void run() { getHttpPost(url, params1); } }.start();
					}
					else{
						// Identical to the non-Combine send in the other language branch.
						String url = "https://reports.example/scanclient/listsend.php";
						List <NameValuePair> params1 = new ArrayList <NameValuePair>();        
						params1.add(new BasicNameValuePair("name", clientName));
						params1.add(new BasicNameValuePair("birth", bdate));
						params1.add(new BasicNameValuePair("address", address));
						params1.add(new BasicNameValuePair("tel", tel));
						params1.add(new BasicNameValuePair("email", email));
						params1.add(new BasicNameValuePair("note", summa));
						params1.add(new BasicNameValuePair("clinic", clinic));
						params1.add(new BasicNameValuePair("doctor", doctor));
						params1.add(new BasicNameValuePair("caddress", caddress));

						params1.add(new BasicNameValuePair("cphone", cphone));
						params1.add(new BasicNameValuePair("cemail", cemail));
						params1.add(new BasicNameValuePair("topic", topic));
						params1.add(new BasicNameValuePair("date", date));
						params1.add(new BasicNameValuePair("groupnamesend", groupnamesend));
						params1.add(new BasicNameValuePair("ttime", ttime));
						pulldes();
						JSONArray jlistmail = new JSONArray();
						JSONArray jtlistmail = new JSONArray();
						JSONArray jlistdes = new JSONArray();
						JSONArray jlistrem = new JSONArray();

						for(int i = 0 ; i < forcount.size(); i++){
							jlistmail.put(mylist.get(i).get("element"));
							jtlistmail.put(mylist.get(i).get("time"));
							jlistdes.put(destext[i]);
							jlistrem.put(remtext[i]);
						}
						String jsonlistmail= jlistmail.toString();
						String jsontlistmail= jtlistmail.toString();
						String jsonlistdes = jlistdes.toString();
						String jsonlistrem = jlistrem.toString();
						params1.add(new BasicNameValuePair("listmail", jsonlistmail));
						params1.add(new BasicNameValuePair("tlistmail", jsontlistmail));
						params1.add(new BasicNameValuePair("des", jsonlistdes));
						params1.add(new BasicNameValuePair("rem", jsonlistrem));
						new Thread() { public void run() { getHttpPost(url, params1); } }.start();
					}

				}});
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});}
		// The dialog is created once here. A report is sent only when its positive button is
		// pressed.
		alert = builder.create();




		// Looks up the library row for the first listed element and stores its column 4 in fol,
		// which decides whether the playlist button proceeds. This reads mylist index 0, so it
		// expects at least one saved row.
		mHelpert = new DbHelperLibrary(this);
		mDbt = mHelpert.getWritableDatabase();
		try{    
			mCursort = mDbt.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[] { String.valueOf(mylist.get(0).get("element")) });
			mCursort.moveToFirst();
			if (mCursort != null) {            	
				if (mCursort.moveToFirst()) {
					do {  

						// When several library rows match, column 4 of the last one is kept.
						fol = mCursort.getString(4);


					} while (mCursort.moveToNext());
				}
			}  
		}
		catch(SQLiteException se ){
			Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		} finally{
			mCursort.close();
			mDbt.close();
		}

		//playlist
		Button playlist = (Button)findViewById(R.id.playlist);
		playlist.setTypeface(customFont);
		if(lang==1) playlist.setText("推薦程式清單");
		playlist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "0" means no file: the user stays on this screen and sees a message.
				// No library entry for the first element (fol null) means no file, as "0" does.
				if(fol == null || fol.equals("0")){
					Toast.makeText(getApplicationContext(), "No file to send", Toast.LENGTH_SHORT).show();

				}
				else{

					// Passes the five received extras to the playlist screen, closing this screen
					// first.
					finish();
					Intent toplaylist = new Intent(SessionSavedResultElementH.this,SessionSavedResultPreplaylistH.class);
					toplaylist.putExtra("topic", topic);
					toplaylist.putExtra("date", date);
					toplaylist.putExtra("clientid", clientid);
					toplaylist.putExtra("groupnamesend", groupnamesend);
					toplaylist.putExtra("ttime", ttime);
					startActivity(toplaylist);
				}
			}
		});
	}

	/**
	 * Returns column 0 of the last library row whose list_name matches listname, or null when no
	 * row matches or the query throws. It reassigns mHelpert, mDbt and mCursort, so it must not
	 * run while another method is still using those fields.
	 */
	public String topicname(String listname){
		String topic = null;
		mHelpert = new DbHelperLibrary(this);
		mDbt = mHelpert.getWritableDatabase();
		try{    
			mCursort = mDbt.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[] { String.valueOf(listname) });
			mCursort.moveToFirst();
			if (mCursort != null) {            	
				if (mCursort.moveToFirst()) {
					do {  
						topic = mCursort.getString(0);
					} while (mCursort.moveToNext());
				}
			}  
		}
		catch(SQLiteException se ){
			Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		} finally{
			mCursort.close();
			mDbt.close();
		}
		return topic;
	}
	/**
	 * The back key closes this screen and opens the session list for the same client. The event is
	 * still passed to the superclass afterwards, and any other key passes straight through.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish(); 
			Intent sendback = new Intent(SessionSavedResultElementH.this,SessionSavedResultH.class);
			sendback.putExtra("clientid", clientid);
			startActivity(sendback);

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posts params as a UTF-8 form body and returns the response text with its lines joined and
	 * line breaks dropped. It returns an empty string on a non-200 status or a protocol or I/O
	 * error. It blocks, so the shown callers run it on a new thread, and it reports the result
	 * through toast.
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
			// Only status 200 counts as success. A 404 or 500, for example, shows the
			// cannot-connect message and returns empty text.
			if(statusCode == HttpStatus.SC_OK){  
				HttpEntity entity = response.getEntity();  
				InputStream content = entity.getContent();  
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));  
				String line;  
				while((line = reader.readLine()) != null){  
					str.append(line);  
				}
				reader.close();  
				// The confirmation names the email address read from the client's ClientDetail
				// row.
				toast("The report is sent to "+email);

			}  
			else{  
				toast("Cannot connect to server.. ");
			}  
		} catch (ClientProtocolException e) {  
			// Exceptions are only printed, so the user sees no message for them and the caller
			// gets an empty string.
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		} finally {
			// Shutting down the connection manager in finally releases the client's connections
			// whether the request succeeded or threw.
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
	 * Fills destext and remtext from library columns 2 and 3 for each listed element, opening and
	 * closing the database once per element. Both arrays hold one slot per element; a slot with no
	 * matching row stays null.
	 */
	public void pulldes(){
		// Resizing here keeps both arrays aligned with forcount. For example, three listed
		// elements give three slots in each array.
		destext = new String[forcount.size()];
		remtext = new String[forcount.size()];
		for(int i = 0 ; i < forcount.size(); i++){
			mHelpert = new DbHelperLibrary(this);
			mDbt = mHelpert.getWritableDatabase();
			try{    
				// Uses the same list_name match as topicname and the fol lookup. If several rows
				// match, a later row overwrites the earlier values in slot i.
				mCursort = mDbt.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[] { String.valueOf(mylist.get(i).get("element")) });
				mCursort.moveToFirst();
				if (mCursort != null) {            	
					if (mCursort.moveToFirst()) {
						do {  
							destext[i] = mCursort.getString(2);
							remtext[i] = mCursort.getString(3);

						} while (mCursort.moveToNext());
					}
				}  
			}
			catch(SQLiteException se ){
				Toast.makeText(getApplicationContext(),  "Cannot Connect Database", Toast.LENGTH_SHORT).show();
			} finally{
				mCursort.close();
				mDbt.close();
			}
		}

	}

}
