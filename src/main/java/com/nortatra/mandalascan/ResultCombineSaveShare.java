/*
 * Shows the top entries of a combined scan result as a ticked list, then either stores the ticked
 * entries for the current client in the session database or posts them, with client and clinic
 * details, as a report to a web service. onCreate reads the result arrays from the launching
 * Intent and settings from shared preferences, fills mylist for the adapter, and loads the client
 * fields through clientinformation. The save button copies the ticked rows into tosavelist and
 * tosaveindex, which listsavetodb, desdata and share all read. The report path runs desdata before
 * share on a worker thread, because share pairs each entry with des and rem by index.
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

/**
 * Most state lives in public fields shared by the click handlers, the report thread and the helper
 * methods, so the order in which those run decides which fields are filled.
 */
public class ResultCombineSaveShare extends Activity {
	
	/**
	 * One map per shown row, with keys listname, listnum and, once its box is toggled, unchecked;
	 * the adapter and the save handler both index it by row position.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Used only as a temporary while building rows; each row gets a fresh map.
	 */
	public HashMap<String, String> map = new HashMap<String, String>();    													
	
	public String ttimes;
	public String catemain;
	/**
	 * resultSorted and indexlist are parallel arrays from the Intent: entry i of indexlist is the
	 * value shown beside element i and later saved as its time.
	 */
	public String[] resultSorted;
	public String[] indexlist;
	public String formattedDate;
	
	public String clinic;
	public String doctor;
	public String caddress;
	public String cphone;
	public String cemail;
	
	public Typeface customFont;
	
	/**
	 * checklist and checkindex gather ticked rows during one save tap and are cleared afterwards;
	 * checkdes and checkrem gather library columns inside desdata.
	 */
	public ArrayList<String> checklist = new ArrayList<String>();
	public ArrayList<String> checkindex = new ArrayList<String>();
	public ArrayList<String> checkdes = new ArrayList<String>();
	public ArrayList<String> checkrem = new ArrayList<String>();
	
	/**
	 * Number of ticked rows found by the last save tap.
	 */
	public int cnt = 0;

	
	//for database
	public DbHelperSession sHelper;
	public SQLiteDatabase mDb;
	public Cursor mCursor;
	
	public int clientid;
	public String clientName;
	public String name;
	public String surname;
	public String birthdate;
	public String birthmonth;
	public String birthyear;
	public String bdate;
	public String tel;
	public String email;
	public String address;
	public String summa;
	public String groupn;
	public String lastdate;
	
	/**
	 * Built by desdata with one entry per matched library row; share reads them at the same index
	 * as tosavelist.
	 */
	public String[] des;
	public String[] rem;
	
	/**
	 * Ticked element names and their values from the last save tap, in list order; they are
	 * assigned only inside the save loop when a ticked row is found.
	 */
	public String[] tosavelist;
	public String[] tosaveindex;
	
	public Cursor mCursort;
	public SQLiteDatabase mDbt;
	public DbHelperLibrary mHelpert;
	
	public AlertDialog sharealert;
	
	/**
	 * Language setting: 1 selects the Chinese texts, any other value the English ones.
	 */
	public int lang;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resultcombinesaveshare);
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences( "setting", MODE_PRIVATE);
		// Defaults to 0 when no client id is stored in the settings file.
		clientid = prefforshow.getInt("clientid", 0);	
		lang = prefforshow.getInt("language", 0);
		// StrictMode is relaxed so that disk and network calls made on this thread are not
		// flagged.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The loading dialog stays up while the report thread runs and is closed through handler.
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		if (lang==1) {dialog.setTitle("载入中");} else {dialog.setTitle("Mandala Scan Loading");}
		dialog.setCanceledOnTouchOutside(false);
		
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		TextView resulthead = (TextView) findViewById(R.id.resulthead);
		resulthead.setTypeface(customFont);
		if (lang==1) {resulthead.setText("掃描報告");}
		final Intent intent = getIntent();
		ttimes = intent.getStringExtra("ttimes");
		catemain = intent.getStringExtra("catemain");
		resultSorted = intent.getStringArrayExtra("resultSorted");
		indexlist = intent.getStringArrayExtra("indexlist");
		formattedDate = intent.getStringExtra("formattedDate");
		SharedPreferences prefforshow1 = getApplicationContext().getSharedPreferences( "clinic", MODE_PRIVATE);
		// Clinic details fall back to sample values when the clinic settings were never stored;
		// all of them go out with each report.
		clinic = prefforshow1.getString("clinicname", "Sample Clinic");	
		doctor = prefforshow1.getString("doctor", "Sample Clinic Doctor");	
		caddress = prefforshow1.getString("address", "1 Sample Road, Sample City 00000");	
		cphone = prefforshow1.getString("phone", "+00000000000");	
		cemail = prefforshow1.getString("email", "scan@scanservice.example");			


		
		TextView rtimes = (TextView) findViewById(R.id.rtimes);
		rtimes.setTypeface(customFont);
		TextView catesh = (TextView) findViewById(R.id.topic);
		catesh.setTypeface(customFont);
		catesh.setText(catemain);
		rtimes.setText(ttimes);
		
		final ListView lisView1 = (ListView) findViewById(R.id.topres);
         		          
        // Only the first five results become rows: with 8 results rows 0 to 4 are added, with 3
        // all three are; indexlist must be at least as long as the rows taken.
        if (resultSorted.length<=5) {
        for (int i=0;i<resultSorted.length ;i++)      
    	{
    			map = new HashMap<String, String>();
    			map.put("listname", resultSorted[i]);
    		    map.put("listnum", indexlist[i]);
    		    mylist.add(map);
    	}
        } 
        else {
        	for (int i=0;i<5 ;i++)      
        	{
        			map = new HashMap<String, String>();
        			map.put("listname", resultSorted[i]);
        		    map.put("listnum", indexlist[i]);
        		    mylist.add(map);
        	}
        }
        // The adapter reads mylist directly, so the rows must be filled before this.
        lisView1.setAdapter(new checkboxlistview(this));
        
        // Fills the client fields that share sends later.
        clientinformation();
		
		Button clearlistbtn = (Button) findViewById(R.id.clearlist);
		clearlistbtn.setTypeface(customFont);
		if (lang==1) {clearlistbtn.setText("回到上一頁");}
		// Going back starts the result screen again with the same extras, so the result arrays
		// return unchanged; onKeyDown does the same for the back key.
		clearlistbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
					finish();
					Intent returnb = new Intent(ResultCombineSaveShare.this, ResultCombine.class);
					returnb.putExtra("ttimes",ttimes);
					returnb.putExtra("catemain",catemain);
					returnb.putExtra("resultSorted",resultSorted);
					returnb.putExtra("indexlist",indexlist);
					returnb.putExtra("formattedDate",formattedDate);
					startActivity(returnb);
					overridePendingTransition( 0, 0);
			        return ;
			}
		           
		});				
					
		Button savelistbtn = (Button) findViewById(R.id.savelist);
		savelistbtn.setTypeface(customFont);
		if (lang==1) {savelistbtn.setText("儲存");}
		savelistbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Reset so a second tap does not add to the count of the first.
				cnt = 0;
				// Each row of mylist keeps its own tick ("unchecked" is "1" once the user unticks
				// it), so rows scrolled off the screen count too.
				final int count = lisView1.getAdapter().getCount();
				for (int i = 0; i < count; i++) {
					if (!"1".equals(mylist.get(i).get("unchecked"))) {
						int ptof = i;
						String chlist = mylist.get(ptof).get("listname");
						checklist.add  (chlist);
						String chind = mylist.get(ptof).get("listnum");
						checkindex.add  (chind);
                        // Rebuilt after each ticked row, so the arrays end with every ticked row
                        // in list order; e.g. rows 0 and 2 ticked out of 5 gives two entries each.
                        tosavelist = checklist.toArray(new String[0]);
                        tosaveindex = checkindex.toArray(new String[0]);
					cnt = cnt+1;
					}
				}	
						// Emptied only after copying into the arrays, so the next tap starts fresh
						// while tosavelist keeps this tap's rows.
						checklist.clear();
						checkindex.clear();
						// With nothing ticked, nothing is written and the screen stays open.
						if (cnt==0)
						{
							if (lang==1) {Toast.makeText(getApplicationContext(), "请选择元素..", Toast.LENGTH_SHORT).show();} else {Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();}
						}
						else							
						{
							// The rows are written before this screen closes and the main screen
							// opens.
							listsavetodb();
							finish();					
							startActivity(new Intent(ResultCombineSaveShare.this, Main.class));												
							if (lang==1) {Toast.makeText(getApplicationContext(), "结果保存..", Toast.LENGTH_SHORT).show();} else {Toast.makeText(getApplicationContext(), "Mandala Result is saved..", Toast.LENGTH_SHORT).show();}
						}	        
			}
		});		
		
        // Builds the confirm dialog in the chosen language; both positive buttons start the same
        // report sequence.
        AlertDialog.Builder sharebuilder = new AlertDialog.Builder(this);
        if (lang==1) {
        	sharebuilder.setTitle("报告");
			sharebuilder.setMessage("确认发送报告？");
			sharebuilder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog1, int id) {
					dialog1.dismiss();	
					
					context = ResultCombineSaveShare.this;
					// Created on the UI thread, so handleMessage, which closes the loading dialog,
					// runs there when the worker thread posts its empty message.
					handler = new Handler() {
						public void handleMessage(Message msg) {
							dialog.dismiss();
							super.handleMessage(msg);
						}
					};
					
					dialog.show();
					
					// desdata must finish before share, since share reads des and rem at each
					// tosavelist index.
					new Thread() {
						public void run() {
							desdata();
							share();
							handler.sendEmptyMessage(0);
						}
					}.start();
				}
			});
			sharebuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
        } else {
        	sharebuilder.setTitle("Mandala Scan Report");
			sharebuilder.setMessage("Confirm to send report?");
			sharebuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog1, int id) {
					dialog1.dismiss();	
					
					context = ResultCombineSaveShare.this;
					handler = new Handler() {
						public void handleMessage(Message msg) {
							dialog.dismiss();
							super.handleMessage(msg);
						}
					};
					
					dialog.show();
					
					new Thread() {
						public void run() {
							desdata();
							share();
							handler.sendEmptyMessage(0);
						}
					}.start();
				}
			});
			sharebuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
        }
		sharealert = sharebuilder.create();	   				
	}
	public Context context;
	public Dialog dialog;
	public Handler handler;
	
	/**
	 * Posts params form-encoded as UTF-8 and returns the body lines joined without line breaks; a
	 * non-200 status or any protocol or I/O error gives an empty string, and the connection
	 * manager is shut down in every case.
	 */
	public String getHttpPost(String url, List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		
		try {	        	
		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = client.execute(httpPost);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// Only a 200 reply has its body read; any other status leaves str empty.
		if (statusCode == HttpStatus.SC_OK) {  // Download OK
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				str.append(line);
			}
			reader.close();
		}
	} catch (ClientProtocolException e) { 	
		e.printStackTrace();
	} catch (IOException e) {	
		e.printStackTrace();
	} finally {
		client.getConnectionManager().shutdown();
	}
	
	return str.toString();
	}
	
	/**
	 * Adapter over the enclosing mylist; getItem and getItemId return the position itself, not the
	 * row map.
	 */
	public class checkboxlistview extends BaseAdapter {
		 
	    private Context context;
	 
	    public checkboxlistview(Context ctx) {
	           context = ctx;                
	    }
	 
	    @Override
	    public int getCount() {
	           return mylist.size();
	    }
	 
	    @Override
	    public Object getItem(int pos) {
	           return pos;
	    }
	 
	    @Override
	    public long getItemId(int pos) {
	           return pos;
	    }
	 
	    @Override
	    public View getView(int position, View view, ViewGroup parent) { 
	    	 
	           LayoutInflater inflater = (LayoutInflater) context
	                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	           if (view == null){
	                  // Recycled views are reused as they are, so every field below is set again
	                  // on each call.
	                  view = inflater.inflate(R.layout.row_checkbox, null);
	                      
	           }
	           	           
	           TextView listnamel = (TextView)view.findViewById(R.id.listname);
	           String listname = mylist.get(position).get("listname"); 
	           // Runs one library query for each row bound.
	           String topicname = topicname(listname);
	           listnamel.setText(topicname+": "+listname);
	           listnamel.setTypeface(customFont);
	           TextView numl = (TextView)view.findViewById(R.id.numele);
	           numl.setText(mylist.get(position).get("listnum"));
	           numl.setTypeface(customFont);
	           CheckBox Chk = (CheckBox)view
	                          .findViewById(R.id.chktoscan);
	           // The tag carries the position back to the listener, which keeps the tick in mylist.
	           Chk.setTag(position);	       		        	   
               // Every row starts selected; a row bound again shows the tick the user left.
               Chk.setOnCheckedChangeListener(null);
               // With the listener cleared on the line before, this setChecked cannot write into
               // the map of the row a recycled view showed earlier.
               Chk.setChecked(!"1".equals(mylist.get(position).get("unchecked")));
               Chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                   public void onCheckedChanged(CompoundButton box, boolean on) {
                       // A missing key counts as ticked; unticking writes 1 and ticking again
                       // writes 0.
                       mylist.get((Integer) box.getTag()).put("unchecked", on ? "0" : "1");
                   }
               });
	           return view;
	    }
	 
	}
	
	/**
	 * Returns the first column of the last library row whose list_name matches under SQLite LIKE,
	 * which ignores ASCII case, or null when nothing matches or the query throws; the library
	 * database is opened and closed on each call.
	 */
	public String topicname(String listname)
	{
		String topic = null;
		mHelpert = new DbHelperLibrary(this);
		mDbt = mHelpert.getWritableDatabase();
		try {		    	
			mCursort = mDbt.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[] {listname});
			mCursort.moveToFirst();
		    // The do-while overwrites topic, so with several matching rows the last one wins.
		    if(mCursort!= null && mCursort.moveToFirst()) {
		    		do {
		    			topic = mCursort.getString(0);
	                }while (mCursort.moveToNext());           
	        }
		} catch (SQLiteException se )  {		        	
			// Returning here still runs the finally block, which closes the cursor and database.
			return topic;
		} finally {
			mCursort.close();
		    mDbt.close();
		}
		return topic;
	}

	
	/**
	 * Sends one form post with client, clinic and scan fields plus four JSON arrays built from
	 * tosavelist; the reply string from getHttpPost is not used.
	 */
	public void share()
	{
    	String url = "https://scanservice.example/mandalascanclient/listsendcombine.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
      
        
        params.add(new BasicNameValuePair("name", (clientName)));
         params.add(new BasicNameValuePair("birth", (bdate)));
         params.add(new BasicNameValuePair("address", (address)));
         params.add(new BasicNameValuePair("tel", (tel)));
         params.add(new BasicNameValuePair("email", (email)));
         params.add(new BasicNameValuePair("note", (summa)));
 		 params.add(new BasicNameValuePair("clinic", (clinic)));
		 params.add(new BasicNameValuePair("doctor", (doctor)));
		 params.add(new BasicNameValuePair("caddress", (caddress)));
		 params.add(new BasicNameValuePair("cphone", (cphone)));
		 params.add(new BasicNameValuePair("cemail", (cemail)));
			
		params.add(new BasicNameValuePair("topic", (catemain)));
		params.add(new BasicNameValuePair("date", (formattedDate)));
		params.add(new BasicNameValuePair("groupnamesend", "-"));
		params.add(new BasicNameValuePair("ttime", (ttimes)));
		
		

		JSONArray jlistmail = new JSONArray();
		JSONArray jtlistmail = new JSONArray();	    
		JSONArray jlistdes = new JSONArray();
		JSONArray jlistrem = new JSONArray();
		
        // Entry lo of des and rem goes with tosavelist[lo], so both arrays need at least as many
        // entries as tosavelist; e.g. two saved elements give four arrays of two.
        for (int lo=0;lo<tosavelist.length;lo++)
        {
        	String topicname = topicname(tosavelist[lo]);
        	// Each entry carries its topic the same way the list rows show it.
        	jlistmail.put(topicname+": "+tosavelist[lo]);
        	jtlistmail.put(tosaveindex[lo]);
        	jlistdes.put(des[lo]);
        	jlistrem.put(rem[lo]);
        }
	
		String jsonlistmail = jlistmail.toString();
		String jsontlistmail = jtlistmail.toString();
		String jsonlistdes = jlistdes.toString();
		String jsonlistrem = jlistrem.toString();
		params.add(new BasicNameValuePair("listmail", jsonlistmail));
		params.add(new BasicNameValuePair("tlistmail", jsontlistmail));	
		params.add(new BasicNameValuePair("des", jsonlistdes));
		params.add(new BasicNameValuePair("rem", jsonlistrem));
	
		getHttpPost(url, params);	
	}
	
	/**
	 * Updates the client's last scan date, adds one topic row for this scan and then up to five
	 * element rows, all in the session database.
	 */
	public void listsavetodb()
	{
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();
        
		ContentValues valuesdater = new ContentValues();
		valuesdater.put("client_lastdate", formattedDate);
		// clientid is turned into text for the bound argument.
		mDb.update("ClientDetail", valuesdater, "client_id = ?", new String[] {""+clientid});

		ContentValues valuestopic = new ContentValues();
		valuestopic.put("client_id", clientid);
		valuestopic.put("groupname", "Combine");
		valuestopic.put("topicname", catemain);
		valuestopic.put("datescan", formattedDate);
		valuestopic.put("totalscan", ttimes);
		mDb.insert("ClientSavedTopic", null, valuestopic);	    			
				    			
		// Caps element rows at five; tosavelist comes from mylist, which holds at most five rows,
		// so each entry gets one row.
		if(tosavelist.length <=5)
		{
		for (int cnt=0;cnt<(tosavelist.length);cnt++)		
		{		 
		    ContentValues valuelist = new ContentValues();
		    valuelist.put("client_id", clientid);
			valuelist.put("topic", catemain);
			valuelist.put("date", formattedDate);
			valuelist.put("element", tosavelist[cnt]);
			valuelist.put("time", tosaveindex[cnt]);
			mDb.insert("ClientSavedList", null, valuelist);		
		}
		}
		else 
		{
			for (int cnt=0;cnt<5;cnt++)		
			{		 
			    ContentValues valuelist = new ContentValues();
			    valuelist.put("client_id", clientid);
				valuelist.put("topic", catemain);
				valuelist.put("date", formattedDate);
				valuelist.put("element", tosavelist[cnt]);
				valuelist.put("time", tosaveindex[cnt]);
				mDb.insert("ClientSavedList", null, valuelist);		
			}
		}
		mDb.close();
	}
	
	
	/**
	 * Reads columns 1 to 9 of the client row for clientid into fields; with several matches the
	 * last row wins, with none the fields keep their earlier values.
	 */
	public void clientinformation() {
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();
		
        	try {		    	
				mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE '"+(clientid)+"'", null);
				mCursor.moveToFirst();
			    if(mCursor!= null && mCursor.moveToFirst()) {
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
			catch(SQLiteException se ){		        	
			}
			finally {	
				mCursor.close();
			    mDb.close();	
			}
            // Java string joining turns a null part into the text null, so a client with no stored
            // fields gives "null null, null" here.
            bdate = birthmonth+" "+birthdate+", "+birthyear;
            clientName = surname+" "+name;  
	}

	
	/**
	 * Rebuilds des and rem from library columns 2 and 3 for each saved element, opening the
	 * library database once per element. An element matching several rows adds several entries and
	 * one matching none adds nothing, so the arrays line up with tosavelist only when each element
	 * matches exactly one row.
	 */
	public void desdata()
	{
			checkdes.clear();
			checkrem.clear();
			for (int loy=0;loy<tosavelist.length;loy++)
		    {
			mHelpert = new DbHelperLibrary(this);
			mDbt = mHelpert.getWritableDatabase();
			try {		    	
				mCursort = mDbt.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[] {tosavelist[loy]});
				mCursort.moveToFirst();
			    if(mCursort!= null && mCursort.moveToFirst()) {
			    	do {
			    			checkdes.add(mCursort.getString(2));
			    			checkrem.add(mCursort.getString(3));
		                }while (mCursort.moveToNext());           
		        }
			} catch (SQLiteException se )  {		        	
			} finally {
				mCursort.close();
			    mDbt.close();
				}
			}	
            des = checkdes.toArray(new String[0]); 
            rem = checkrem.toArray(new String[0]); 
	}
	 /**
	  * The back key returns to the result screen with the same extras as the back button, and the
	  * event is still passed on to the base class.
	  */
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	          if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	finish();
	      		Intent returnb = new Intent(ResultCombineSaveShare.this, ResultCombine.class);
				returnb.putExtra("ttimes",ttimes);
				returnb.putExtra("catemain",catemain);
				returnb.putExtra("resultSorted",resultSorted);
				returnb.putExtra("indexlist",indexlist);
				returnb.putExtra("formattedDate",formattedDate);
				startActivity(returnb);
				overridePendingTransition( 0, 0);
	        }          
	          return super.onKeyDown(keyCode, event);
	      }	

}
