/*
 * Shows the scan result elements of one topic, up to five, each with a count and a tick box, then
 * saves the ticked ones or sends a report about them. onCreate first fills the shared fields from
 * SharedPreferences, the intent extras and three SQLite helpers (pullgname, pullelefromdb,
 * clientinformation), and only then builds the list and the buttons that read those fields. Save
 * writes the ticked rows through listsavetodb and reopens ResultMultiListSelected with the same
 * extras. Send, in the confirmation dialog, runs desdata and then share on a worker thread. The
 * worker posts client, clinic and element data as one form, and a Handler closes the loading
 * dialog afterwards.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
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

public class ResultMultiListSelectedSaveShare extends Activity {
	
	/**
	 * One map per shown row with keys "listname" and "listnum", plus "unchecked" once the row's
	 * box has been changed; the adapter and the Save button both read it by position.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	public HashMap<String, String> map = new HashMap<String, String>();
	
	public ArrayList<String> schecklist = new ArrayList<String>();
	public ArrayList<String> scheckindex = new ArrayList<String>();
	/**
	 * Names and counts that share sends, cut to the same length as mylist in onCreate; desdata
	 * reads mylist by the same indices.
	 */
	public String[] stosherelist = null;
	public String[] stosharenum = null;
	
	public Typeface customFont;

	public Handler handler;
	public Context context;
	public Dialog dialog;
	
	public AlertDialog sharealert;
	
	/**
	 * des and rem are filled by desdata, one entry per shown element, and are read by index in
	 * share.
	 */
	public String topictosendech, numtosendech, groupn, des[], rem[];
	/**
	 * A value of 1 selects the Chinese labels and dialog titles; any other value keeps the English
	 * ones.
	 */
	public int lang;
	/**
	 * Read from the "setting" preferences with a default of 0; it selects the ClientDetail row and
	 * is written into every saved row.
	 */
	public int clientid;
	public String formattedDate, clinic, doctor, caddress, cphone, cemail;
	public String lastdate;
	
	public Cursor mCursor, sessioncursor, tempcur, libcursor;
	public DbHelperLibrary mHelper, libhelper;
	public DbHelperTemp lmHelper, temphelper;
	public DbHelperSession dbhelpersession;
	public SQLiteDatabase mSql, sqlsession, tempdb, libsql;
	
	public String[] tempelements;
	public String[] tempnum;
	
	/**
	 * Reads the settings, clinic details and intent extras before the three loaders, since each
	 * loader reads topictosendech or clientid. The widgets are built only after groupn,
	 * tempelements and tempnum are set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resultsinglesaveshare);
		
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting",Context.MODE_PRIVATE);
		clientid = prefforshow.getInt("clientid", 0);
		lang = prefforshow.getInt("language", 0);
		
		// Above API level 9, the thread policy is replaced by one that permits every operation, so
		// disk and network calls made on the main thread are not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = 
		        new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		// Loading popup shown while the report is sent; it can't be closed by a touch outside it,
		// only by the handler created in the Send listener.
		dialog = new Dialog(ResultMultiListSelectedSaveShare.this);
		dialog.setContentView(R.layout.loading_popup);
		if (lang == 1) {dialog.setTitle("加载");}
		else {dialog.setTitle("Mandala Scan Loading");}
		dialog.setCanceledOnTouchOutside(false);
		
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		TextView resulthead = (TextView) findViewById(R.id.resulthead);
		resulthead.setTypeface(customFont);
		if (lang == 1) {resulthead.setText("掃描報告");}
		
		// Clinic details fall back to the sample values when nothing has been stored; share sends
		// them as they are.
		SharedPreferences prefforshow1 = getApplicationContext().getSharedPreferences("clinic",Context.MODE_PRIVATE);
		clinic = prefforshow1.getString("clinicname", "Sample Clinic");
		doctor = prefforshow1.getString("doctor", "Sample Clinic Doctor");
		caddress = prefforshow1.getString("address", "1 Example Road, Sample City 00000");
		cphone = prefforshow1.getString("phone", "+10000000000");
		cemail = prefforshow1.getString("email", "info@clinic.example");
		
		// These three extras are passed on unchanged whenever this screen hands back to
		// ResultMultiListSelected.
		Intent intent = getIntent();
		topictosendech = intent.getStringExtra("topictosendech");
		numtosendech = intent.getStringExtra("numtosendech");
		formattedDate = intent.getStringExtra("formattedDate");
		
		// pullgname and pullelefromdb both need topictosendech from the intent, and
		// clientinformation needs clientid, so these calls must stay after those reads.
		pullgname();
		pullelefromdb();
		clientinformation();
		
		TextView groupppp = (TextView) findViewById(R.id.groupppp);
		groupppp.setTypeface(customFont);
		groupppp.setText(groupn);
		TextView topicshow = (TextView) findViewById(R.id.topic);
		topicshow.setTypeface(customFont);
		topicshow.setText(topictosendech);
		TextView totalshocshow = (TextView) findViewById(R.id.rtimes);
		totalshocshow.setTypeface(customFont);
		totalshocshow.setText(numtosendech);
		ListView lisView1 = (ListView) findViewById(R.id.topres);
		
		// Show at most the first five elements
		if (tempelements.length <= 5){
			for(int i=0;i<tempelements.length;i++){
				map = new HashMap<String, String>();
				map.put("listname", tempelements[i]);
				map.put("listnum", tempnum[i]);
				mylist.add(map);
			}
		}
		else{
			// For example, with eight elements the loop takes indices 0 to 4 and the last three
			// are never shown or sent.
			for(int i=0;i<5;i++){
				map = new HashMap<String, String>();
				map.put("listname", tempelements[i]);
				map.put("listnum", tempnum[i]);
				mylist.add(map);
			}
		}	
		// The report sends the shown elements with their counts.
		stosherelist = Arrays.copyOf(tempelements, mylist.size());
		stosharenum = Arrays.copyOf(tempnum, mylist.size());
		// The adapter reads mylist live, so the rows must be added before this call.
		lisView1.setAdapter(new checkboxlistview(this));
		
		Button savetodbbtn = (Button) findViewById(R.id.savelist);
		savetodbbtn.setTypeface(customFont);
		if (lang == 1) {savetodbbtn.setText("儲存");}
		savetodbbtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// cnt counts ticked rows, and tosavelist and tosaveindex are rebuilt from the
				// growing lists at each tick, so after the loop they hold every ticked row in list
				// order.
				int cnt = 0;
				String[] tosavelist = null;
				String[] tosaveindex = null;
				
				ArrayList<String> checklist = new ArrayList<String>();
				ArrayList<String> checkindex = new ArrayList<String>();
				
				// Each row of mylist keeps its own tick ("unchecked" is "1" once the user unticks
				// it), so rows scrolled off the screen count too.
				int count = lisView1.getAdapter().getCount();
		        for (int i = 0; i < count; i++) {
		            // A row whose "unchecked" key is missing counts as ticked. For example, with
		            // five rows and only the second one unticked, four names and counts are saved.
		            if (!"1".equals(mylist.get(i).get("unchecked"))) {
		            	int ptof = i;
		            	String chlist = mylist.get(ptof).get("listname");
		            	checklist.add(chlist);
		            	String chind = mylist.get(ptof).get("listnum");
		            	checkindex.add(chind);
		            	tosavelist = checklist.toArray(new String[0]);
		            	tosaveindex = checkindex.toArray(new String[0]);
		            	cnt ++;
		            }
		        }
		        checklist.clear();
		        checkindex.clear();
		        // With nothing ticked, nothing is written and the screen stays open.
		        if (cnt == 0) {
		        	 if (lang == 1) {Toast.makeText(getApplicationContext(), "请选择元素..", Toast.LENGTH_SHORT).show();}
		        	 else {Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();}
        		} 
		        else{ 
		        	listsavetodb(tosavelist,tosaveindex);
		        	if (lang == 1) {Toast.makeText(getApplicationContext(), "结果保存..", Toast.LENGTH_SHORT).show();}
		        	else {Toast.makeText(getApplicationContext(), "Mandala Result is saved..", Toast.LENGTH_SHORT).show();}
					// The screen finishes before the result screen is started, so Save replaces it
					// in the back stack instead of stacking a new one on top.
					finish();
					Intent tosaveandshare = new Intent(ResultMultiListSelectedSaveShare.this,ResultMultiListSelected.class);
					tosaveandshare.putExtra("topictosendech", topictosendech);
					tosaveandshare.putExtra("numtosendech", numtosendech);
					tosaveandshare.putExtra("formattedDate", formattedDate);
					startActivity(tosaveandshare);
				}
			}
		});
		
		
		// Both language branches build the same flow with different texts. Send closes the
		// confirmation, shows the loading popup, runs the database reads and the network post off
		// the main thread, then posts a message that closes the popup.
		AlertDialog.Builder sharebuilder = new AlertDialog.Builder(this);
		if (lang == 1) {
			sharebuilder.setTitle("报告");
			sharebuilder.setMessage("确认发送报告？");
			sharebuilder.setPositiveButton("回報",
			  new DialogInterface.OnClickListener() 
			  {
			   public void onClick(DialogInterface dialog1, int which) 
			   {
			    dialog1.dismiss();
			    context = ResultMultiListSelectedSaveShare.this;
				// The Handler is created in a click listener, which runs on the main thread, so
				// handleMessage also runs there and can dismiss the dialog.
				handler = new Handler() 
				{
				  @Override
				  public void handleMessage(Message msg) 
				  {
				   dialog.dismiss();
				   super.handleMessage(msg);
				   }
				};
				
				dialog.show();	
				
				new Thread()
				{
				public void run() 
				  {
					// desdata has to run before share, because share reads des and rem by index.
					desdata(stosherelist.length);
					share(stosherelist.length,stosherelist,stosharenum);
				    // getHttpPost catches its own exceptions, so this message is sent whether or
				    // not the post succeeded.
				    handler.sendEmptyMessage(0);
				   }
				}.start(); // Start the operation
				}//onclick
			 });
			 }
			else
			{
				sharebuilder.setTitle("Mandala Scan Report");
				sharebuilder.setMessage("Confirm to send report?");
				sharebuilder.setPositiveButton("Send",
				  new DialogInterface.OnClickListener() 
				  {
				   public void onClick(DialogInterface dialog1, int which) 
				   {
				    dialog1.dismiss();
				    context = ResultMultiListSelectedSaveShare.this;
					handler = new Handler() 
					{
					  @Override
					  public void handleMessage(Message msg) 
					  {
					   dialog.dismiss();
					   super.handleMessage(msg);
					   }
					};
					
					dialog.show();	
					
					new Thread()
					{
					public void run() 
					  {
						desdata(stosherelist.length);
						share(stosherelist.length,stosherelist,stosharenum);
					    handler.sendEmptyMessage(0);
					   }
					}.start(); // Start the operation
				}//onclick
			 });
			}//lang
			
		if (lang == 1) {
		sharebuilder.setNegativeButton("取消",
		  new DialogInterface.OnClickListener() 
		  {
		   public void onClick(DialogInterface dialog, int which) 
		   {
		    dialog.dismiss();
		   }
		  });
		}
		else{
			sharebuilder.setNegativeButton("Cancel",
					  new DialogInterface.OnClickListener() 
					  {
					   public void onClick(DialogInterface dialog, int which) 
					   {
					    dialog.dismiss();
					   }
					  });
		}
		// Holds the finished confirmation dialog; the Send flow above starts only when this dialog
		// is shown and confirmed.
		sharealert = sharebuilder.create();
		
		// The button keeps its layout id but acts as a back button: it reopens the result screen
		// with the same extras and no transition animation.
		Button backbtn = (Button) findViewById(R.id.clearlist);
		backbtn.setTypeface(customFont);
		if (lang == 1) {backbtn.setText("回到上一頁");}
		backbtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
				Intent tosaveandshare = new Intent(ResultMultiListSelectedSaveShare.this,ResultMultiListSelected.class);
				tosaveandshare.putExtra("topictosendech", topictosendech);
				tosaveandshare.putExtra("numtosendech", numtosendech);
				tosaveandshare.putExtra("formattedDate", formattedDate);
				startActivity(tosaveandshare);
				overridePendingTransition(0, 0);
			}
		});
		
	}
	
	/**
	 * For each of the first numforcount rows of mylist, looks up the element name in the library
	 * "list" table. Column 2 becomes the description and column 3 the remark, and a row with no
	 * match adds an empty pair. The lists then become des and rem.
	 */
	public void desdata(int numforcount){
		ArrayList<String> checkdes = new ArrayList<String>();
		ArrayList<String> checkrem = new ArrayList<String>();
		
		for(int loy=0;loy<numforcount;loy++){
			// A new helper and database are opened for every element and closed in finally, so
			// each query runs on a fresh connection.
			libhelper = new DbHelperLibrary(this);
			libsql = libhelper.getWritableDatabase();
			int found = checkdes.size();
			try 
		 	{
		    	// The name is bound as a LIKE pattern, so SQLite matches it case-insensitively for
		    	// ASCII letters, and any % or _ in the name acts as a wildcard.
		    	libcursor = libsql.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[]{String.valueOf(mylist.get(loy).get("listname"))});
		    	libcursor.moveToFirst();
		    	if (libcursor!= null && libcursor.moveToFirst()){
		    		do{
		    			String List = libcursor.getString(2);
		    			checkdes.add(List);
		    			String rem = libcursor.getString(3);
		    			checkrem.add(rem);
					 } while (libcursor.moveToNext());
				 }
			} catch(SQLiteException e){
				} finally{
				 	libcursor.close();
			    	libsql.close();
			}
			// An element with no library row gets empty texts, so des and rem stay in step
			// with the element list.
			if (checkdes.size() == found) {checkdes.add(""); checkrem.add("");}
			
		}
		// For example, three elements with one library row each give des and rem of length three,
		// in the order of mylist.
		des = checkdes.toArray(new String[0]);
		rem = checkrem.toArray(new String[0]);
	}
	
	
	
	/**
	 * Adapter over mylist; each row shows a name, a count and a tick box bound to the row's
	 * "unchecked" entry.
	 */
	public class checkboxlistview extends BaseAdapter{
		private Context context;
		
		public checkboxlistview(Context c){
			context = c;
		}
		
		public int getCount() {
			return mylist.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Recycled row views are reused when given, so each call resets the texts, the tag and the
		 * box state from mylist for this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater adaptInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(convertView == null){
				convertView = adaptInflater.inflate(R.layout.row_checkbox, null);
			}
			TextView listnamel = (TextView)convertView.findViewById(R.id.listname);
			listnamel.setText(mylist.get(position).get("listname"));
			listnamel.setTypeface(customFont);
			TextView numl = (TextView)convertView.findViewById(R.id.numele);
			numl.setText(mylist.get(position).get("listnum"));
			numl.setTypeface(customFont);
			CheckBox Chk = (CheckBox)convertView.findViewById(R.id.chktoscan);
			// The listener reads this position back to keep the row's tick in mylist.
			Chk.setTag(position);
			// The old listener is removed before the box state is restored. Otherwise setChecked
			// on a recycled view would fire it and write the tick into the row it showed before.
			Chk.setOnCheckedChangeListener(null);
			Chk.setChecked(!"1".equals(mylist.get(position).get("unchecked")));
			Chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton box, boolean on) {
					// A tick stores "0" and an untick stores "1", so the state survives scrolling
					// and is what the Save button reads.
					mylist.get((Integer) box.getTag()).put("unchecked", on ? "0" : "1");
				}
			});
			return convertView;
		}

	}
	
	/**
	 * Sets groupn from column 2 of the library "topic" rows that match the current topic; with
	 * several matches the last one wins, and with none groupn stays null.
	 */
	public void pullgname(){
		mHelper = new DbHelperLibrary(this);
		mSql = mHelper.getWritableDatabase();
		try 
	 	{
	    	mCursor = mSql.rawQuery("SELECT * FROM topic WHERE topic_name LIKE ?", new String[]{String.valueOf(topictosendech)});
	    	mCursor.moveToFirst();
	    	if (mCursor!= null && mCursor.moveToFirst()){
	    		do{
					groupn = mCursor.getString(2);
				 } while (mCursor.moveToNext());
			 }
		} catch(SQLiteException e){
			} finally{
			 	mCursor.close();
		    	mSql.close();
		}
	}
	
	/**
	 * Loads the result rows for the current topic from the temp database. Column 1 is the element
	 * name and column 2 its count, kept as two parallel arrays in row order.
	 */
	public void pullelefromdb(){
		ArrayList<String> elefromdb = new ArrayList<String>();
		ArrayList<String> numfromdb = new ArrayList<String>();
		lmHelper = new DbHelperTemp(this);
		mSql = lmHelper.getWritableDatabase();
		try 
	 	{
	    	mCursor = mSql.rawQuery("SELECT * FROM result_list WHERE topics LIKE ?", new String[]{String.valueOf(topictosendech)});
	    	mCursor.moveToFirst();
	    	if (mCursor!= null && mCursor.moveToFirst()){
	    		do{
	    			String List = mCursor.getString(1);
	    			elefromdb.add(List);
	    			String num = mCursor.getString(2);
	    			numfromdb.add(num);
				 } while (mCursor.moveToNext());
			 }
		} catch(SQLiteException e){
			} finally{
			 	mCursor.close();
		    	mSql.close();
		}
		// With no matching rows both arrays are empty, so onCreate shows an empty list and Save
		// reports that nothing is selected.
		tempelements = elefromdb.toArray(new String[0]);
		tempnum = numfromdb.toArray(new String[0]);
	}
	
	public String bdate, clientName, name, surname,birthdate, birthmonth, birthyear, tel, email, address, summa;
	/**
	 * Copies columns 1 to 9 of the ClientDetail row for clientid into the client fields, then
	 * builds the birth text and full name that share sends.
	 */
	public void clientinformation(){
		dbhelpersession = new DbHelperSession(this);
		sqlsession = dbhelpersession.getWritableDatabase();
		try 
	 	{
	    	sessioncursor = sqlsession.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE '" + clientid + "'", null);
	    	sessioncursor.moveToFirst();
	    	if (sessioncursor!= null && sessioncursor.moveToFirst())
	    	{
	    		do
	    		{
	    			name = sessioncursor.getString(1);
	    			surname = sessioncursor.getString(2);
	    			birthdate = sessioncursor.getString(3);
	    			birthmonth = sessioncursor.getString(4);
	    			birthyear = sessioncursor.getString(5);
	    			address = sessioncursor.getString(6);
	    			tel = sessioncursor.getString(7);
	    			email = sessioncursor.getString(8);
	    			summa = sessioncursor.getString(9);
				 } while (sessioncursor.moveToNext());
			 }
		} catch(SQLiteException e){
			} finally{
				sessioncursor.close();
		    	sqlsession.close();
		}
		// String concatenation turns a null part into the text "null"; with no client row, bdate
		// reads "null null, null".
		bdate = birthmonth+" "+birthdate+", "+birthyear;
		clientName = surname+" "+name;
	}
	
	/**
	 * The two arrays are parallel: tosaveindex[i] is the count for tosavelist[i], and both must be
	 * at least as long as tosavelist.
	 */
	public void listsavetodb(String[] tosavelist, String[] tosaveindex)
	{
		dbhelpersession = new DbHelperSession(this);
		sqlsession = dbhelpersession.getWritableDatabase();
		
		// Sets the client's last date to the scan date before adding one ClientSavedTopic row for
		// this scan.
		ContentValues valuesdater = new ContentValues();
		valuesdater.put("client_lastdate", formattedDate);
		sqlsession.update("ClientDetail", valuesdater, "client_id = ?",new String[]{""+clientid});
		
		ContentValues valuestopic = new ContentValues();
		valuestopic.put("client_id", clientid);
		valuestopic.put("groupname", groupn);
		valuestopic.put("topicname", topictosendech);
		valuestopic.put("datescan", formattedDate);
		valuestopic.put("totalscan", numtosendech);
		sqlsession.insert("ClientSavedTopic", null, valuestopic);
		
		// Adds one ClientSavedList row per ticked element, each keyed by client, topic and date.
		for(int cnt=0; cnt<tosavelist.length; cnt++){
			ContentValues valuelist= new ContentValues();
			valuelist.put("client_id", clientid);
			valuelist.put("topic", topictosendech);
			valuelist.put("date", formattedDate);
			valuelist.put("element",tosavelist[cnt]);
			valuelist.put("time",tosaveindex[cnt]);
			sqlsession.insert("ClientSavedList", null, valuelist);
		}
		
		sessioncursor.close();
		sqlsession.close();
		
		// After the session rows are written, the temp topic row is marked "Saved" in the
		// onsavestat column.
		temphelper = new DbHelperTemp(this);
		tempdb = temphelper.getWritableDatabase();
		ContentValues tempupdate= new ContentValues();
		tempupdate.put("onsavestat","Saved");
		tempdb.update("topic", tempupdate, "topic = ?", new String[]{""+topictosendech});
		tempdb.close();
		
	}
	
	/**
	 * Builds the form fields from the client, clinic and topic fields, then adds four JSON arrays
	 * indexed alike: names, counts, descriptions and remarks. It posts them through getHttpPost
	 * and ignores the reply.
	 */
	public void share(int forcount, String[] list, String[] tlist){
		
		String url = "https://service.example/client/listsend.php";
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
		params.add(new BasicNameValuePair("topic", topictosendech));
		params.add(new BasicNameValuePair("date", formattedDate));
		params.add(new BasicNameValuePair("groupnamesend", groupn));
		params.add(new BasicNameValuePair("ttime", numtosendech));
		
		JSONArray jlistmail = new JSONArray();
		JSONArray jtlistmail = new JSONArray();
		JSONArray jlistdes = new JSONArray();
		JSONArray jlistrem = new JSONArray();
		
		// forcount must not exceed the length of list, tlist, des or rem. The Send flow passes
		// stosherelist.length, which equals the number of rows desdata covered.
		for(int lo=0;lo<forcount;lo++){
			jlistmail.put(list[lo]);
			jtlistmail.put(tlist[lo]);
			jlistdes.put(des[lo]);
			jlistrem.put(rem[lo]);
		}
		
		String jsonlistmail = jlistmail.toString();
		String jsontlistmail = jtlistmail.toString();
		String jsonlistdes = jlistdes.toString();
		String jsonlistrem = jlistrem.toString();
		
		// Each array is sent as one JSON string field. For example, names A and B go out as
		// ["A","B"].
		params.add(new BasicNameValuePair("listmail", jsonlistmail));
		params.add(new BasicNameValuePair("tlistmail", jsontlistmail));
		params.add(new BasicNameValuePair("des", jsonlistdes));
		params.add(new BasicNameValuePair("rem", jsonlistrem));
		
		getHttpPost(url, params);
		
	}
	
	/**
	 * Posts the fields as a UTF-8 URL-encoded form and returns the response body with its lines
	 * joined without separators.
	 */
	public String getHttpPost(String url,List<NameValuePair> params)
	{
		    StringBuilder str = new StringBuilder();
		    HttpClient client = new DefaultHttpClient();
		    HttpPost httpPost = new HttpPost(url);
		try 
		{
		    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		    HttpResponse response = client.execute(httpPost);
		    StatusLine statusLine = response.getStatusLine();
		    int statusCode = statusLine.getStatusCode();
		    // Any status other than 200 leaves the builder empty, so the caller gets an empty
		    // string.
		    if(statusCode == HttpStatus.SC_OK)
		    {
		    	HttpEntity entity = response.getEntity();
		    	InputStream content = entity.getContent();
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        while((line = reader.readLine()) != null)
		        {
		        	str.append(line);
		        }
		        reader.close();
		    }
		}
			catch(ClientProtocolException e)
		{ 
		    e.printStackTrace();
		}
			catch(IOException e)
		{ 
		    e.printStackTrace();
		} finally {
			// Runs on success and on failure alike, so the client's connections are closed before
			// returning.
			client.getConnectionManager().shutdown();
		}
		// After a caught exception this returns whatever was read before it, which may be empty.
		return str.toString();
	}
	
	/**
	 * Back behaves like the back button: it finishes this screen and starts the result screen with
	 * the same three extras and no transition animation. It still returns the result of the
	 * superclass handler.
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    	Intent tosaveandshare = new Intent(ResultMultiListSelectedSaveShare.this,ResultMultiListSelected.class);
			tosaveandshare.putExtra("topictosendech", topictosendech);
			tosaveandshare.putExtra("numtosendech", numtosendech);
			tosaveandshare.putExtra("formattedDate", formattedDate);
			startActivity(tosaveandshare);
			overridePendingTransition(0, 0);
	    }
	     return super.onKeyDown(keyCode, event);
	 }

}
