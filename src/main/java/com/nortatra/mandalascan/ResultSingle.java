/*
 * Shows the top scan results as a list of result text with its index value, plus the topic and
 * group name. When started with soundsing set to 1 it treats the launch as a fresh scan: it rings
 * a bell, stamps the current time, cuts both parallel arrays to their first five entries and looks
 * up the group name from the topic table. On other launches it uses the extras as given. A row
 * tap, the save button and the clear dialog each finish this screen and start the next one. The
 * detail and save screens get the same extras so they can rebuild this one.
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
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ResultSingle extends Activity {
	
	public ListView list_view1 = null;
	
	public DbHelperLibrary mHelper;
	public SQLiteDatabase mDb;
	public Cursor mCursor;
	public SQLiteDatabase forgname;
	public Cursor cursorforgname;
	public DbHelperSession sHelper;
	
	public Typeface customFont;
	public AlertDialog alert;
	/**
	 * ttimes, catemain, formattedDate and groupn come from the intent and are forwarded unchanged
	 * to every screen started from here.
	 */
	public String ttimes;
	public String catemain;
    /**
     * resultSorted and indexlist are parallel arrays: entry i of indexlist is shown in the time
     * column beside result i, so indexlist must be at least as long as resultSorted.
     */
    public String[] resultSorted;
    public int soundsing;
    public String[] indexlist;
    public String formattedDate;
    public String groupn;
    
    /**
     * Filled only on the fresh-scan path, each with at most the first five entries of its source
     * array.
     */
    public ArrayList<String> indextopf = new ArrayList<String>();
    public ArrayList<String> listtopf = new ArrayList<String>();
    
    /**
     * Backs the list adapter; each row map holds the keys "list" and "time".
     */
    public ArrayList <HashMap<String, String>> mylist = new ArrayList <HashMap<String, String>>();
	public HashMap <String, String> map = new HashMap<String, String>();
	
	public int lang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resultsingle);
		
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		
		// A language of 1 switches the texts to Chinese; any other value keeps
		// the layout defaults.
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = prefforshow.getInt("language", 0);
		
		
		final TextView resulthead=(TextView)findViewById(R.id.resulthead);
		resulthead.setTypeface(customFont);
		if (lang == 1) {
			resulthead.setText("掃描報告");
		}
		
		Intent intent = getIntent();
		
		ttimes=intent.getStringExtra("ttimes");
		catemain=intent.getStringExtra("catemain");
	    resultSorted=intent.getStringArrayExtra("resultSorted");
	    indexlist=intent.getStringArrayExtra("indexlist");
	    // A missing extra reads as 0, so a launch that does not set soundsing, such as the return
	    // from the detail screen, skips the bell, timestamp, trimming and group lookup.
	    soundsing=intent.getIntExtra("soundsing",0);
	    formattedDate=intent.getStringExtra("formattedDate");
	    groupn=intent.getStringExtra("groupn");
	    if(soundsing==1){
	    	Uri notification = Uri.parse("android.resource://com.nortatra.mandalascan/" + R.raw.bellmes);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
					notification);
			r.play();
			
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			// Replaces any formattedDate passed in, so the saved report carries the time this
			// fresh result was shown.
			formattedDate = df.format(c.getTime());
			
			// Keeps at most five entries: 8 results give indices 0 to 4, while 3 results are all
			// copied.
			if(resultSorted.length<=5){
				for(int i=0;i<resultSorted.length;i++){
					 indextopf.add(indexlist[i]);
					 listtopf.add(resultSorted[i]);
				}
			}else{
				for(int i=0;i<5;i++){
					indextopf.add(indexlist[i]);
					listtopf.add(resultSorted[i]);
				}
			}
			
			// The trimmed copies replace the originals, so every later putExtra forwards at most
			// five entries.
			resultSorted = listtopf.toArray(new String[0]);
			indexlist = indextopf.toArray(new String[0]);
			
			// create the db helper
			mHelper = new DbHelperLibrary(this);
			// database initialization
			forgname = mHelper.getWritableDatabase();
			try {
				
				// catemain is bound as the LIKE pattern, so any % or _ in it act as wildcards.
				// Column 2 of each matching row is taken as the group name, and when several rows
				// match the last one wins. With no match, groupn keeps the value from the intent.
				mCursor = forgname.rawQuery("SELECT * FROM topic WHERE topic_name LIKE ?",
						new String[] { String.valueOf(catemain) });
	
				mCursor.moveToFirst();
	
				if (mCursor != null) {
					if (mCursor.moveToFirst()) {
						do {
							groupn = mCursor.getString(2);
						} while (mCursor.moveToNext());
					}
				}
			} catch (SQLiteException e) {
				//database connection fail
				Toast.makeText(getApplicationContext(), "Cannot Connect Database",
						Toast.LENGTH_SHORT).show();
			} finally {
				mCursor.close();
				forgname.close();
			}
	    }
	    
	    
	    // Caps the displayed rows at five whichever path filled the arrays.
	    if(resultSorted.length<=5){
			for(int i=0;i<resultSorted.length;i++){
				// A fresh map per row is needed because the list keeps references; reusing one map
				// would make every row show the last entry.
				map = new HashMap<String, String>();
				map.put("list",resultSorted[i] );
				map.put("time", indexlist[i]);
			    mylist.add(map);
			}
		}else{
			for(int i=0;i<5;i++){
				map = new HashMap<String, String>();
				map.put("list",resultSorted[i] );
				map.put("time", indexlist[i]);
			    mylist.add(map);
			}
		}
	    final TextView rtimes=(TextView)findViewById(R.id.rtimes);
		rtimes.setTypeface(customFont);
		final TextView catesh=(TextView)findViewById(R.id.topic);
		catesh.setTypeface(customFont);
		
		final TextView showg=(TextView)findViewById(R.id.groupppp);
		showg.setTypeface(customFont);
		showg.setText(groupn);
		
		
		catesh.setText(catemain);
		rtimes.setText(ttimes);
		
		
		
		
		
		list_view1 = (ListView) findViewById(R.id.topres);
		// getView is overridden so each row gets the custom font; the text is read straight from
		// mylist by position.
		SimpleAdapter lmlist = new SimpleAdapter(this, mylist, R.layout.row_listincludenumber, new String[] { "list","time" }, new int[] { R.id.TOPIC, R.id.TIME }){ 
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View view = convertView;
		        if (view == null) {
		            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            view = inflater.inflate(R.layout.row_listincludenumber, null);
		        } 
		        
		        
		      //TextView using setTypeface + setText
		        
		        final TextView textv = (TextView) view.findViewById(R.id.TOPIC);
		        textv.setText(mylist.get(position) .get("list"));
		        textv.setTypeface(customFont);
		        
		        final TextView textvtime = (TextView) view.findViewById(R.id.TIME);
		        textvtime.setText(mylist.get(position) .get("time"));
		        textvtime.setTypeface(customFont);

		        return view;
		    }
		};

		list_view1.setAdapter(lmlist);

		list_view1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					int position, long mylng) {
				
			// The row's result text becomes the "list" extra, which the detail screen uses to look
			// up its description.
			String list=mylist.get(position) .get("list").toString();
				
			// Finishing first keeps this screen off the back stack; the detail screen recreates it
			// from the forwarded extras.
			finish();
			Intent sendtolistdetail = new Intent(ResultSingle.this, ResultSingleElementDetail.class);
			sendtolistdetail.putExtra("list", list);
			sendtolistdetail.putExtra("catemain", catemain);
			sendtolistdetail.putExtra("ttimes", ttimes);
			sendtolistdetail.putExtra("resultSorted", resultSorted);
		    sendtolistdetail.putExtra("indexlist", indexlist);
		    sendtolistdetail.putExtra("formattedDate", formattedDate);
		    sendtolistdetail.putExtra("groupn", groupn);
			startActivity(sendtolistdetail);
			}
		});
		
		
		
			// Building an AlertDialog to confirm clearing the result
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (lang == 1) {
				builder.setTitle("扫描结果");
				builder.setMessage("确认清除扫描结果呢？");
				builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming drops the result without saving and returns to Main.
						finish();
						startActivity(new Intent(ResultSingle.this, Main.class));
						dialog.dismiss();
	
					}
	
				});
				builder.setNegativeButton("取消",
	
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
	
								dialog.dismiss();
	
							}
	
						});
			}else{
				builder.setTitle("Mandala Scan Result");
				builder.setMessage("Confirm to clear result?");
				builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						startActivity(new Intent(ResultSingle.this, Main.class));
						dialog.dismiss();
	
					}
	
				});
				builder.setNegativeButton("Cancel",
	
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
	
								dialog.dismiss();
	
							}
	
						});
			}
	
			// onKeyDown shows this dialog, so it must be assigned here before any back press can
			// arrive.
			alert = builder.create();


		
		
		
		
		
		final Button clearlistbtn=(Button)findViewById(R.id.clearlist);
		clearlistbtn.setTypeface(customFont);
		if (lang == 1) {
			clearlistbtn.setText("清除");
		}
		
		
		clearlistbtn.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		          // Showing Alert Message
		    	   alert.show();
		       }
		    });
		
		
		
		
		
		
		final Button savelistbtn=(Button)findViewById(R.id.savelist);
		savelistbtn.setTypeface(customFont);
		if (lang == 1) {
			savelistbtn.setText("儲存並且回報");
		}
		
		savelistbtn.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {	
		    	    // The save and share screen receives the already trimmed arrays and the
		    	    // timestamp. The transition call right after turns off the switch animation.
		    	    finish();			
				    Intent svandshare = new Intent(ResultSingle.this, ResultSingleSaveShare.class);		
				    svandshare.putExtra("ttimes", ttimes);
					svandshare.putExtra("catemain", catemain);
				    svandshare.putExtra("resultSorted", resultSorted);
				    svandshare.putExtra("indexlist", indexlist);
				    svandshare.putExtra("formattedDate", formattedDate);
				    svandshare.putExtra("groupn", groupn);
					startActivity(svandshare);
					overridePendingTransition(0, 0);
				
						
		       }
		    });
	
		
		
		
}
	
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the same clear-result confirmation as the clear button and keeps
        // the key, so only the dialog can leave the result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            
            alert.show();
            return true;
        }
        // Keys other than back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

}
