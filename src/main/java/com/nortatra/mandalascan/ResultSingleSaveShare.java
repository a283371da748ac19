/*
 * Shows the top scan results, at most five, as ticked checkbox rows and lets the user either save
 * the ticked rows to the session database or send a report over HTTP. onCreate reads the scan data
 * from the intent, the client id and language from preferences, and the clinic details from a
 * second preferences file. It builds mylist for the adapter and loads the client's details through
 * clientinformation. The save click copies ticked rows into tosavelist and tosaveindex and then
 * calls listsavetodb. The send dialog runs desdata and then share on a worker thread, and both
 * read tosavelist, so the save click's gathering step must have run first.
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
import android.os.Build;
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

public class ResultSingleSaveShare extends Activity{
	
	public AlertDialog sharealert;
	/**
	 * name through summa are copied from the ClientDetail row in clientinformation, and bdate and
	 * clientName are built from them. clinic, doctor, caddress, cphone and cemail come from the
	 * clinic preferences.
	 */
	public String name,surname,birthdate,birthmonth,birthyear,address,tel,email,bdate,clientName,summa,catemain,
	lastdate,ttimes,cemail,clinic,doctor,cphone,caddress,groupn;
	/**
	 * lang 1 switches the labels, toasts and dialog text to Chinese, and any other value keeps
	 * English. clientid defaults to 0 when the setting is absent.
	 */
	public int lang,clientid;

	/**
	 * resultSorted and indexlist are parallel arrays from the intent, and entry i of indexlist is
	 * shown beside entry i of resultSorted.
	 */
	public String[] resultSorted;
	public String[] indexlist;
	/**
	 * Filled by the save click with the ticked rows in list order, and tosaveindex[i] belongs to
	 * tosavelist[i].
	 */
	public String[] tosaveindex;
	/**
	 * des and rem are filled by desdata and read by share at the same index as tosavelist.
	 */
	public String[] tosavelist,des,rem;
	public String formattedDate;
	public DbHelperSession sHelper;
	public SQLiteDatabase mDb,mDbt;
	public Cursor mCursor,mCursort;
	/**
	 * Each row map holds listname, listnum and, once the user toggles the box, unchecked. A
	 * missing unchecked key means the row is ticked.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

	public HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Scratch lists: the save click clears checklist and checkindex after copying them, and
	 * desdata clears checkdes and checkrem at its start.
	 */
	public ArrayList<String> checklist = new ArrayList<String>();
	public ArrayList<String> checkindex = new ArrayList<String>();
	public ArrayList<String> checkdes = new ArrayList<String>();
	public ArrayList<String> checkrem = new ArrayList<String>();
	public DbHelperLibrary mHelpert;
	public Dialog dialog;  
	public Context context; 
	public Handler handler; 
	/**
	 * Number of ticked rows found by the last save click, and 0 makes it show a toast instead of
	 * saving.
	 */
	public int cnt = 0;
	public Typeface customFont;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultsinglesaveshare);
        
        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); 
        clientid = prefforshow.getInt("clientid", 0);
        lang = prefforshow.getInt("language", 0);
		//for changing thread policy
		if (android.os.Build.VERSION.SDK_INT > 9) {
		StrictMode.ThreadPolicy policy =
		new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		}
		//loading dialog
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);  
		dialog.setTitle("Mandala Scan Loading"); 
		dialog.setCanceledOnTouchOutside(false);
    	//font
    	customFont = Typeface.createFromAsset(this.getAssets(), "hoeflertext.ttf");

    	TextView resulthead = (TextView) findViewById(R.id.resulthead);
    	resulthead.setTypeface(customFont);
		if (lang == 1){
			resulthead.setText("掃描報告");
		}
    	
    	
    	
        // resultSorted and indexlist must be present, and indexlist must be at least as long as
        // the rows built below, because both are indexed together.
        Intent intent = this.getIntent();
        ttimes = intent.getStringExtra("ttimes");
        catemain = intent.getStringExtra("catemain");
        resultSorted = intent.getStringArrayExtra("resultSorted");
        indexlist = intent.getStringArrayExtra("indexlist");
        formattedDate = intent.getStringExtra("formattedDate");
        groupn = intent.getStringExtra("groupn");
        //find clinic
        SharedPreferences prefforshow1 = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE); 
        clinic = prefforshow1.getString("clinicname", "Example Clinic") ;
        doctor = prefforshow1.getString("doctor", "Example Clinic Doctor") ;
        caddress = prefforshow1.getString("address", "1 Example Road, "
        +"Example City 00000") ;
        cphone = prefforshow1.getString("phone", "+10000000000") ;
        cemail = prefforshow1.getString("email", "info@clinic.example") ;
        
    	TextView rtimes = (TextView) findViewById(R.id.rtimes);
    	rtimes.setTypeface(customFont);

    	TextView catesh = (TextView) findViewById(R.id.topic);
    	catesh.setTypeface(customFont);

    	TextView showg = (TextView) findViewById(R.id.groupppp);
    	showg.setTypeface(customFont);
    	showg.setText(groupn);
        
        catesh.setText(catemain);
        rtimes.setText(ttimes);
         
		//set list view topic
		final ListView lisView1 = (ListView) findViewById(R.id.topres);

		// Caps the rows at five. For example, 8 results give rows 0 to 4, and 3 results give rows
		// 0 to 2. Both branches fill rows the same way.
		int y =5;
		if (resultSorted.length <= 5){
			y = resultSorted.length;
			for(int i=0;i<y;i++){

			// A new map per row keeps each row's entries and its unchecked flag separate. Reusing
			// one map would make every row share the same values.
			map = new HashMap<String, String>();
			map.put("listname", resultSorted[i]);
			map.put("listnum", indexlist[i]);
			mylist.add(map);
			}
		}else{
			y =5;
			for(int i=0;i<y;i++){

			map = new HashMap<String, String>();
			map.put("listname", resultSorted[i]);
			map.put("listnum", indexlist[i]);
			mylist.add(map);
			}
		}
		
		// The adapter reads and writes the maps in mylist directly, so checkbox changes are
		// visible to the save click.
		lisView1.setAdapter(new checkboxlistview(this));
		
		

	//client information from client id
		clientinformation();

		Button clearlistbtn = (Button) findViewById(R.id.clearlist);
		clearlistbtn.setTypeface(customFont);
		if (lang == 1){
			clearlistbtn.setText("回到上一頁");
		}
		clearlistbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen and restarts ResultSingle with the same extras so it can
				// rebuild its view, and overridePendingTransition(0, 0) turns off the switch
				// animation.
				finish();
				Intent returnb = new Intent(ResultSingleSaveShare.this, ResultSingle.class);
				returnb.putExtra("ttimes", ttimes);
				returnb.putExtra("catemain", catemain);
				returnb.putExtra("resultSorted", resultSorted);
				returnb.putExtra("indexlist", indexlist);
				returnb.putExtra("formattedDate", formattedDate);
				returnb.putExtra("groupn", groupn);
				startActivity(returnb);
				overridePendingTransition(0, 0);	
			}						
		});

		Button savelistbtn = (Button) findViewById(R.id.savelist);
		savelistbtn.setTypeface(customFont);
		if (lang == 1){
			savelistbtn.setText("傳送程式清單");
		}
			savelistbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Counts from zero on each click. For example, with five rows where rows 1 and
					// 3 are unticked, rows 0, 2 and 4 are gathered and cnt ends at 3.
					cnt =0;
					int count = lisView1.getAdapter().getCount();
					// Each row of mylist keeps its own tick ("unchecked" is "1" once the user
					// unticks it), so rows scrolled off the screen count too.
					for (int i = 0; i < count; i++) {
						// Reads the tick from the row map rather than from the visible checkbox,
						// because recycled row views do not map one to one to rows.
						if(!"1".equals(mylist.get(i).get("unchecked"))) {
							int ptof = i;
							String chlist = mylist.get(ptof).get("listname");
							checklist.add(chlist);
							String chind = mylist.get(ptof).get("listnum");
							checkindex.add(chind);

							// The arrays are rebuilt after every add, so after the loop they hold
							// every ticked row of this click.
							tosavelist = checklist.toArray(new String[0]);
							tosaveindex = checkindex.toArray(new String[0]);
							cnt++;
						}
					}
					
					//clear list
					checklist.clear();
					checkindex.clear();
			        
					if (cnt ==0){ //if not select so show
						if (lang == 1){
				    	Toast.makeText(getApplicationContext(), "请选择元素..", Toast.LENGTH_SHORT).show();
						}else{
						Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();
						}	
					}else{
					//save checked list to db
					listsavetodb();
						finish();
						startActivity(new Intent(ResultSingleSaveShare.this, Main.class));

					if (lang == 1){
					Toast.makeText(getApplicationContext(), "结果保存..", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), "Mandala Result is saved..", Toast.LENGTH_SHORT).show();
					}
					}
				}
			});
			
			// The language branch below sets the title, message and send button, the negative
			// button is added afterwards, and the dialog is built into sharealert.
			AlertDialog.Builder sharebuilder = new AlertDialog.Builder(this);
			sharebuilder.setTitle("Mandala Scan Report").setMessage("Confirm to send report?");
			if (lang == 1){
				
				sharebuilder.setTitle("报告").setMessage("确认发送报告？");

			sharebuilder.setPositiveButton("傳送程式清單", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog1, int which) {
				
					dialog1.dismiss();
					

					context = ResultSingleSaveShare.this;

			        // Created inside the click on the main thread, so handleMessage runs there and
			        // can dismiss the loading dialog when the worker thread posts its message.
			        handler = new Handler() { 
			        	public void handleMessage(Message msg) { 
			        	dialog.dismiss(); 
			        	super.handleMessage(msg); 
			        	} 
			        	}; 

			        	dialog.show(); 

			        	// desdata must run before share, because share reads the des and rem
			        	// arrays that desdata fills.
			        	new Thread() {  
			        	@Override 
			        	public void run() { 
			        		desdata();
			        		share();
			        		handler.sendEmptyMessage(0);  
			        		} 
			        	}.start();	    
				}
			});
		}else {
			
			sharebuilder.setTitle("Mandala Scan Report").setMessage("Confirm to send report?");

			sharebuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog1, int which) {
						dialog1.dismiss();

						context = ResultSingleSaveShare.this;

				        handler = new Handler() { 
				        public void handleMessage(Message msg) { 
				        	dialog.dismiss(); 
				        	super.handleMessage(msg); 
				        	} 
				        	}; 

				        	dialog.show(); 

				        	new Thread() {  
				        	@Override 
				        	public void run() { 
				        		desdata();
				        		share();
				        		handler.sendEmptyMessage(0);  
				        		} 
				        	}.start();	    
					}
						
				});
		}


		
		
		// The negative button only closes the confirmation dialog.
		if (lang == 1){
			sharebuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}else{  
		sharebuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		}
		// Kept in sharealert, and choosing its positive button starts the send path set up above.
		sharealert = sharebuilder.create();
		
		

		
	    
    }
    

    /**
     * Form-encodes params as UTF-8 and POSTs them. It returns the body only for status 200, with
     * lines joined without breaks, so "ok\nsaved" becomes "oksaved". Other statuses and caught
     * protocol or I/O errors return "".
     */
    public String getHttpPost(String url,List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				// InputStreamReader without a charset decodes the body with the platform default.
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					str.append(line);
				}
				reader.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shuts down the connection manager on every path, so each call uses a fresh client.
			client.getConnectionManager().shutdown();
		}
		return str.toString();

	}
    
    
	/**
	 * Builds one POST with client, clinic and scan fields plus four JSON array strings, then sends
	 * it. The response is not used.
	 */
	public void share(){
		String url = "https://reports.example/mandalascanclient/listsend.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();   

        params.add(new BasicNameValuePair("name", clientName));
        params.add(new BasicNameValuePair("birth", bdate));        
        params.add(new BasicNameValuePair("address",address));
        params.add(new BasicNameValuePair("tel",tel));
        params.add(new BasicNameValuePair("email",email));
        params.add(new BasicNameValuePair("note",summa));
        //clinic
        params.add(new BasicNameValuePair("clinic",clinic));
        params.add(new BasicNameValuePair("doctor",doctor));
        params.add(new BasicNameValuePair("caddress",caddress));
        params.add(new BasicNameValuePair("cphone",cphone));
        params.add(new BasicNameValuePair("cemail",cemail));
        //data result
        params.add(new BasicNameValuePair("topic",catemain));
        params.add(new BasicNameValuePair("date",formattedDate));
        params.add(new BasicNameValuePair("groupnamesend",groupn));
        params.add(new BasicNameValuePair("ttime",ttimes));
        

		JSONArray jlistmail = new JSONArray(); 
		JSONArray jtlistmail = new JSONArray(); 
		JSONArray jlistdes = new JSONArray(); 
		JSONArray jlistrem = new JSONArray();
		

		// Reads tosaveindex, des and rem at the same index as tosavelist, so each must be at least
		// as long as tosavelist. For example, tosavelist ["A","B"] gives listmail ["A","B"].
		for (int lo = 0; lo < tosavelist.length; lo++){

			jlistmail.put(tosavelist[lo]); 
			jtlistmail.put(tosaveindex[lo]); 
			jlistdes.put(des[lo]);
			jlistrem.put(rem[lo]);
		}
		String jsonlistmail = jlistmail.toString(); 
		String jsontlistmail = jtlistmail.toString(); 
		String jsonlistdes = jlistdes.toString(); 
		String jsonlistrem = jlistrem.toString(); 

        params.add(new BasicNameValuePair("listmail",jsonlistmail));
        params.add(new BasicNameValuePair("tlistmail",jsontlistmail));
        params.add(new BasicNameValuePair("des",jsonlistdes));
        params.add(new BasicNameValuePair("rem",jsonlistrem));

   	getHttpPost(url,params);
	}
	
	/**
	 * Writes the client's last scan date, one ClientSavedTopic row and up to five ClientSavedList
	 * rows, all on one writable connection that is closed at the end.
	 */
	public void listsavetodb(){
		//update client last
		  sHelper = new DbHelperSession(ResultSingleSaveShare.this);
	   	  mDb = sHelper.getWritableDatabase(); 
	      ContentValues valuesdater = new ContentValues();
	      valuesdater.put("client_lastdate",formattedDate);
	      // Updates only the ClientDetail rows whose client_id equals clientid, passed as a string
	      // argument.
	      mDb.update("ClientDetail",valuesdater,"client_id = ?",new String[]{""+clientid});
		
		  ContentValues valuestopic = new ContentValues();
	      valuestopic.put("client_id", clientid);
	      valuestopic.put("groupname", groupn);
	      valuestopic.put("topicname", catemain);
	      valuestopic.put("datescan", formattedDate);
	      valuestopic.put("totalscan", ttimes);

	      mDb.insert("ClientSavedTopic", null, valuestopic);
		//save at most 5 elements
	if (tosavelist.length <= 5){ //list total
		for (int cnt = 0; cnt < tosavelist.length; cnt++){
		//save in ClientSavedList
		  ContentValues valuelist = new ContentValues();
	      valuelist.put("client_id", clientid);
	      valuelist.put("topic", catemain);
	      valuelist.put("date", formattedDate);
	      valuelist.put("element",tosavelist[cnt]);
	      valuelist.put("time", tosaveindex[cnt]);
			
	      mDb.insert("ClientSavedList", null, valuelist);
		}
	}else{
		for (int cnt = 0; cnt < 5; cnt++){
		//save in ClientSavedList
		  ContentValues valuelist = new ContentValues();
	      valuelist.put("client_id", clientid);
	      valuelist.put("topic", catemain);
	      valuelist.put("date", formattedDate);
	      valuelist.put("element",tosavelist[cnt]);
	      valuelist.put("time", tosaveindex[cnt]);

	      mDb.insert("ClientSavedList", null, valuelist);
		}
	}
		mDb.close(); 
	
	}
	/**
	 * Reads ClientDetail by clientid through SELECT *, so columns 1 to 9 are taken by position. If
	 * several rows match, the last one's values remain. If a SQLiteException occurs, the fields
	 * keep their earlier values.
	 */
	public void clientinformation(){
		
		  sHelper = new DbHelperSession(ResultSingleSaveShare.this);
	   	  mDb = sHelper.getWritableDatabase();
	      try { 
	      mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE '"+clientid+"'", null);
	      mCursor.moveToFirst();
	         if(mCursor != null ) {	        	
	            if (mCursor.moveToFirst()) {	                
	               do {
	                 name = mCursor.getString(1); 
	                 surname = mCursor.getString(2); 
	                 birthdate = mCursor.getString(3); 
	                 birthmonth = mCursor.getString(4); 
	                 birthyear = mCursor.getString(5); 
	                 address = mCursor.getString(6); 
	                 tel = mCursor.getString(7); 
	                 email = mCursor.getString(8); 
	                 summa = mCursor.getString(9); 
	               }while (mCursor.moveToNext());	                
	            }
	         }
	         
	      }  
	      catch (SQLiteException se ) { } 
	      finally { mCursor.close(); 
	   	 mDb.close(); 
	      }
	      //merge data
	      bdate = birthmonth + " " + birthdate + ", " + birthyear;
	      clientName = surname + " " + name;
	}
	  /**
	   * Adapter over mylist. getItem and getItemId both return the position.
	   */
	  public class checkboxlistview extends BaseAdapter {
	        private Context context;
	        public checkboxlistview(Context c) {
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
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	 LayoutInflater inflater=(LayoutInflater)
	        	 context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        		 // Reuses a recycled row view when one is passed in, so the fields below are
	        		 // always reset for the current position.
	        		 if(convertView==null){
	        			convertView = inflater.inflate(R.layout.row_checkbox, null);
	            		 }
	        		//row name
		            TextView listnamel = (TextView) convertView.findViewById(R.id.listname);
		            listnamel.setText(mylist.get(position).get("listname"));
		            listnamel.setTypeface(customFont);
		           //row number
		            TextView numl = (TextView) convertView.findViewById(R.id.numele);
		            numl.setText(mylist.get(position).get("listnum"));
		            numl.setTypeface(customFont);
		           //row checkbox		            
		            CheckBox Chk=(CheckBox)convertView.findViewById(R.id.chktoscan);
		            // The tag holds this row's position, which lets the listener find the row map
		            // even after the view is reused.
		            Chk.setTag(position);
		            // Removes the listener left on a recycled view before setChecked, so restoring
		            // this row's state cannot write into another row's map.
		            Chk.setOnCheckedChangeListener(null);
		            Chk.setChecked(!"1".equals(mylist.get(position).get("unchecked")));
		            Chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                public void onCheckedChanged(CompoundButton box, boolean on) {
		                    // Ticked stores "0" and unticked stores "1", and the save click treats
		                    // anything except "1" as ticked.
		                    mylist.get((Integer) box.getTag()).put("unchecked", on ? "0" : "1");
		                }
		            });
	            return convertView;
	        }
	    }

	
	/**
	 * For each name in tosavelist, opens the library database and appends columns 2 and 3 of every
	 * row in list whose list_name matches the name with LIKE. LIKE ignores ASCII case and treats %
	 * and _ as wildcards. A name with no match adds nothing and one with two matches adds two, so
	 * des lines up with tosavelist only when each name matches exactly one row.
	 */
	public void desdata(){ //read from listdb sentence
		checkdes.clear();
		checkrem.clear();

		for (int loy = 0; loy < tosavelist.length; loy++){
		  // A new helper and connection are opened for each name and closed in the finally block.
		  mHelpert = new DbHelperLibrary(ResultSingleSaveShare.this);
 	   	  mDbt = mHelpert.getWritableDatabase();
	      try { 
	      mCursort = mDbt.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[]{tosavelist[loy]});
	      mCursort.moveToFirst();
	         if(mCursort != null ) {	        	
	            if (mCursort.moveToFirst()) {	                
	               do {
	                 checkdes.add(mCursort.getString(2));
	                 checkrem.add(mCursort.getString(3));
	               }while (mCursort.moveToNext());	                
	            }
	         }
	         
	      }  
	      catch (SQLiteException se ) { } 
	      finally { mCursort.close(); 
	   	 mDbt.close(); 
	      }
		}
		// Copies the gathered text into the des and rem arrays that share reads.
		des = checkdes.toArray(new String[]{});
		rem = checkrem.toArray(new String[]{});
	}
	//back button
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        // The back key does the same as the return button: it finishes and restarts ResultSingle
        // with the same extras.
        if (keyCode == KeyEvent.KEYCODE_BACK)   
        {   
            finish();
            Intent returnb = new Intent(ResultSingleSaveShare.this, ResultSingle.class);
            returnb.putExtra("ttimes", ttimes);
            returnb.putExtra("catemain", catemain);
            returnb.putExtra("resultSorted", resultSorted);
            returnb.putExtra("indexlist", indexlist);
            returnb.putExtra("formattedDate", formattedDate);
            returnb.putExtra("groupn", groupn);
            startActivity(returnb);
            overridePendingTransition(0, 0);
        }   
        // Other keys, and back after the restart, are still passed to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    
}
