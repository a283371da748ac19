/*
 * Lists the scan results held in the temporary database's topic table, one row per topic showing
 * its saved status, and sends the user on from there. onCreate reads the language setting and the
 * intent extras, and may play a bell and restamp the date. It then calls listtoshow, which fills
 * three parallel arrays that are turned into the maps behind the list adapter. Tapping a row opens
 * the per-topic screen with topic, count and date, and the save button opens the save screen. The
 * clear button and the Back key both show one shared confirmation dialog, whose confirm button
 * opens Main.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class ResultMulti extends Activity {

	public Typeface customFont;
	public ListView list_view1 = null;
	public SQLiteDatabase tmDb;
	public DbHelperTemp tmHelper;
	public Cursor tmCursor;
	/**
	 * Parallel lists filled from columns 0, 1 and 2 of each topic row, so index i in each list
	 * refers to the same row.
	 */
	public ArrayList<String> ranetopic = new ArrayList<String>();
	public ArrayList<String> scantime = new ArrayList<String>();
	public ArrayList<String> savestat = new ArrayList<String>();
	public String[] randomarr;
	public String[] scantimes;
	public String[] statsaved;
	/**
	 * One map per row with keys list, num and stat; the adapter and the click handler both index
	 * it by list position.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();  
	public HashMap<String, String> map = new HashMap<String, String>();
	public AlertDialog alert;
	/**
	 * A value of 1 plays the bell and also replaces formattedDate with the current time.
	 */
	public int soundsing;
	public String formattedDate;
	/**
	 * A value of 1 switches labels to Chinese text; any other value keeps the layout's own text.
	 */
	public int lang;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resultmulti);
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		
		// Defaults to 0 when the preference was never written.
		lang = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getInt("language", 0);
		
		TextView resulthead = (TextView) findViewById(R.id.resulthead);
		resulthead.setTypeface(customFont);
		if (lang==1) {
			resulthead.setText("掃描報告");
		}
		
		Intent intent = getIntent();
		// A missing extra yields 0, so no bell plays and the incoming date is kept, which may be
		// null.
		soundsing=intent.getIntExtra("soundsing", 0);
		formattedDate=intent.getStringExtra("formattedDate");
		
		//play sound
		if (soundsing==1) {
			Uri notification = Uri.parse("android.resource://com.nortatra.mandalascan/" + R.raw.bellmes);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
			
			Calendar c = Calendar.getInstance(); 
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"); 
			// The pattern gives day-month-year followed by 24-hour time with seconds, and this
			// value is what every onward screen receives.
			formattedDate = df.format(c.getTime());
			
		}
		
		// Must run before the loop below, which reads the three arrays; those arrays are always
		// assigned, even when the query fails.
		listtoshow();
		
		//show listview
		
		for (int i = 0; i < randomarr.length; i++) {
			// A fresh map each pass is needed because mylist stores references; reusing one map
			// would make every row show the last values.
			map=new HashMap<String, String>();
			map.put("list",randomarr[i]); 
			map.put("num", scantimes[i]);
			map.put("stat",statsaved[i]); 
			mylist.add(map);
        }
		
		list_view1 = (ListView) findViewById(R.id.topres);
		// Only list and stat are bound to views; num is carried in the map just for the click
		// handler.
		SimpleAdapter lmlist = new SimpleAdapter(this, mylist, R.layout.row_listincludenumber,
			new String[] {"list","stat"}, new int[] { R.id.TOPIC,R.id.TIME}) 
		{
			@Override    
				public View getView(final int pos, View convertView, ViewGroup parent) {
				
				// Reuses a recycled row when one is given, and otherwise inflates a new row
				// without a parent.
				if(convertView == null) {
					 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 convertView = vi.inflate(R.layout.row_listincludenumber, null);
				}
				
				TextView elements = (TextView) convertView.findViewById(R.id.TOPIC);
				elements.setText(mylist.get(pos).get("list"));
				elements.setTypeface(customFont); 
				
				TextView saves = (TextView) convertView.findViewById(R.id.TIME);
				saves.setText(mylist.get(pos).get("stat"));
				saves.setTypeface(customFont); 
				return convertView;
			}
        };
        list_view1.setAdapter(lmlist);
        
        list_view1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
                String topictosendech = mylist.get(position).get("list").toString();
                String numtosendech = mylist.get(position).get("num").toString();
                
               // This screen finishes before the next one starts, so it is not on the back stack;
               // the next screen returns by starting a new ResultMulti.
               finish();
               Intent sendtolistdetail = new Intent(ResultMulti.this, ResultMultiListSelected.class);
               sendtolistdetail.putExtra("topictosendech", topictosendech);
               sendtolistdetail.putExtra("numtosendech", numtosendech);
               sendtolistdetail.putExtra("formattedDate", formattedDate);
               ResultMulti.this.startActivity(sendtolistdetail);
                                
            }
        });
        
		// The dialog is built once and reused by the clear button and the Back key.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    // Title and message stay in English for both languages; only the button labels are
	    // translated.
	    builder.setTitle("Mandala Scan Result"); 
	    builder.setMessage("Confirm to clear the result?"); 
	    
	    if (lang==1) {
			builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirm finishes this screen and opens Main; this handler deletes no rows
					// itself.
					ResultMulti.this.finish();
					  startActivity(new Intent(ResultMulti.this, Main.class));
					  dialog.dismiss();
				}
			});
		}else {
					
		    builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
		    	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					  ResultMulti.this.finish();
					  startActivity(new Intent(ResultMulti.this, Main.class));
					  dialog.dismiss();
				}
			});	
		}
	    
	    if (lang==1) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}else {
			 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		}
	    
		alert = builder.create();
		
		
	    
	    
	    
		Button saveshare = (Button) findViewById(R.id.savelist);
		saveshare.setTypeface(customFont);
		if (lang==1) {
			saveshare.setText("儲存並且回報");
		}
		saveshare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ResultMulti.this.finish();
				Intent multisaveshare = new Intent(ResultMulti.this, ResultMultiCheckSave.class);
				// Only the date is passed; the save screen gets no list data from here.
				multisaveshare.putExtra("formattedDate", formattedDate);
				ResultMulti.this.startActivity(multisaveshare);
				// Zero animation resources turn off the transition between the two screens.
				overridePendingTransition(0, 0);
			}
		});
		
		Button clearlistbtn = (Button) findViewById(R.id.clearlist);
		clearlistbtn.setTypeface(customFont);
		if (lang==1) {
			clearlistbtn.setText("清除");
		}
		clearlistbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.show();
			}
		});


	}
	
	public void listtoshow() {
		
		tmHelper = new DbHelperTemp(ResultMulti.this);
		tmDb = tmHelper.getWritableDatabase();
		
		try {
			// Columns are read by position, with 0 as topic, 1 as count and 2 as status, all read
			// as strings.
			tmCursor=tmDb.rawQuery("SELECT * FROM topic", null);
			tmCursor.moveToFirst();
			
			// For an empty table moveToFirst returns false, the loop is skipped, and the lists
			// stay empty.
			if (tmCursor !=null && tmCursor.moveToFirst()) {
				do{
					ranetopic.add(tmCursor.getString(0));
					scantime.add(tmCursor.getString(1)); 
					savestat.add(tmCursor.getString(2)); 
				} while(tmCursor.moveToNext());
			}
		} catch (SQLiteException e) {
			// After an error the lists keep whatever rows were added before it, so the screen
			// shows a partial list.
			Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		} finally {
			if (tmCursor != null) tmCursor.close();
			// The finally block closes the cursor and database even when the query throws.
			tmDb.close();
		}
		
		// All three arrays have the same length, because each loop pass adds to all three lists
		// together.
		randomarr = ranetopic.toArray(new String[0]);
		scantimes=scantime.toArray(new String[0]);
		statsaved=savestat.toArray(new String[0]);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The confirmation dialog is shown and the key is kept, so only the dialog can leave.
			alert.show();    
			return true;
		}
		// Keys other than Back get the default handling.
		return super.onKeyDown(keyCode, event);
	}
	

}
