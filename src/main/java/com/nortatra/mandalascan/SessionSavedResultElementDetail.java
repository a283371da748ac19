/*
 * Shows one library element's description and remedy for a saved session result. When the element
 * carries a program and a device is stored, it also sends that program over Bluetooth serial.
 * onCreate reads the language and device from the "setting" preferences, looks the element up by
 * the "list" extra and fills the views. It then opens the link behind a loading dialog, which
 * closes on connect, on failure, or at once when no link is needed. The send button toggles
 * between starting a timed three-part transmission on the shared handler and stopping it, and
 * onDestroy drops pending sends and closes the link.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

public class SessionSavedResultElementDetail extends Activity {
	
	public ListView list_viewcate = null;
	public BluetoothSPP bt;		
	public String des = null;
	public String rem = null;
	public String fol = null;
	public String fil = null;
	public Button send;
	public TextView notic;		
	/**
	 * Send state: 0 while idle, 1 once a transmission has started, so that the next tap sends the
	 * stop command instead of starting again.
	 */
	public int checkshowingstat=0;
	// Carries the timed sends, so leaving the screen can drop those still pending.
	public Handler handler = new Handler();
	public int lang;
	public String mstar,list,topic;
	public Typeface customFont;
	public Dialog dialog;
    public Context context;
    public SQLiteDatabase mDb;
    public Cursor mCursor;
    public DbHelperLibrary mHelper;
    public String ttime;
    public String date,clientid,groupnamesend,topicgroupname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_libraryelementdetail);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
	    // Language must be known before the loading dialog title is chosen
	    SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
	    lang=prefforshow.getInt("language", 0);
	    mstar = prefforshow.getString("mstar", "No device");
	    dialog = new Dialog(SessionSavedResultElementDetail.this);
	    dialog.setContentView(R.layout.loading_popup);
	    if(lang == 1){dialog.setTitle("加载");}
	    else{dialog.setTitle("Mandala Scan Loading");}
	    dialog.setCanceledOnTouchOutside(false);	    
	    dialog.show();
	    Intent intent = getIntent();
	    list = intent.getStringExtra("list");
	    topic = intent.getStringExtra("topic");	
	    date = intent.getStringExtra("date");
	    clientid=intent.getStringExtra("clientid");
	    groupnamesend=intent.getStringExtra("groupnamesend");
		ttime=intent.getStringExtra("ttime");
	    mHelper = new DbHelperLibrary(this);
	    mDb = mHelper.getWritableDatabase();
	    try {  	
			mCursor = mDb.rawQuery(
					"SELECT * FROM list WHERE list_name LIKE ?",
					new String[]{list});
			
			mCursor.moveToFirst();
			
			if (mCursor != null && mCursor.moveToFirst()) {
				// Every matching row is read in turn, so when several rows match, the last row's
				// columns are the ones kept in des, rem, fol and fil.
				do {					
					des =  mCursor.getString(2);
					rem = mCursor.getString(3);
					fol = mCursor.getString(4);
					fil = mCursor.getString(5);
				} while (mCursor.moveToNext());
			
			}
			
		} catch (SQLiteException e) {
	 
		    Toast.makeText(getApplicationContext(),
		        "Cannot Connect Database",
		        Toast.LENGTH_SHORT).show();
		} finally {
		    // The cursor and the database are both closed even when the query throws, so the
		    // helper's database is not used again by this screen.
		    if (mCursor != null) mCursor.close();
		    mDb.close();
		}
	    // An element with no library row, or a failed query, has no remedy and no program.
	    if (rem == null) rem = "No remedy";
	    if (fol == null) fol = "0";
	    TextView listshow = (TextView)findViewById(R.id.listname_h);
	    listshow.setTypeface(customFont);
	    listshow.setText(list);
	    TextView des_h = (TextView)findViewById(R.id.des_h);
	    des_h.setTypeface(customFont);
	    if(lang == 1){des_h.setText("內容敘述");}
	    TextView desshow = (TextView)findViewById(R.id.description);
	    desshow.setTypeface(customFont);
	    desshow.setText("     "+des);
	    TextView remshow = (TextView)findViewById(R.id.rem);
	    TextView remshowh = (TextView)findViewById(R.id.rem_h);
	    remshow.setTypeface(customFont);
	    remshowh.setTypeface(customFont);
	    if(lang == 1){remshowh.setText("建議療法");}
	    // The remedy line and its heading are dropped when rem equals "No remedy", which is also
	    // the default for a missing row, or the second string checked here.
	    if(rem.equals("No remedy")||rem.equals("無相關療法")){remshow.setVisibility(View.GONE);remshowh.setVisibility(View.GONE);}
	    else{remshow.setText("     "+rem);}
	    Button backnow = (Button)findViewById(R.id.elementdback);
	    backnow.setTypeface(customFont);
	    if(lang == 1){backnow.setText("回到上一頁");}
	    notic = (TextView)findViewById(R.id.noticccc);	
	    notic.setTypeface(customFont);
	    notic.setVisibility(View.INVISIBLE);
	    send = (Button)findViewById(R.id.send);
		// Send stays hidden until the Bluetooth listener reports a connection, so it only appears
		// once there is a link to send over.
		send.setVisibility(View.GONE);
		send.setTypeface(customFont);
	    if(lang == 1){send.setText("傳送程式清單");notic.setText("显示..");}
	    // A program value of "0" means no program, which is also the default for a missing row.
	    // Then, as with no stored device, no Bluetooth service starts and the loading dialog
	    // closes right away.
	    if(!fol.equals("0")){
	    	
	        if(!mstar.equals("No device")){
	        	
				bt = new BluetoothSPP(this);		
			    bt.setupService();	
			    
			    bt.startService(false);				                

				// Connects to the device value stored under "mstar"; the listener below decides
				// when the loading dialog closes.
				bt.autoConnect(mstar);			     

			    bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
			        
			        public void onDeviceConnected(String name, String address) {
			        	send.setVisibility(View.VISIBLE);
			        	dialog.dismiss();
			        }
		
			        public void onDeviceDisconnected() {
			        }
		
			        // On failure only a toast appears and the dialog closes; the send button stays
			        // hidden for the rest of this screen.
			        public void onDeviceConnectionFailed() {
			        	if(lang == 1){Toast.makeText(getApplicationContext(),"无法连接机!", Toast.LENGTH_SHORT).show();}
			        	else{Toast.makeText(getApplicationContext(),"Fail To Connect Mandala Sphere!", Toast.LENGTH_SHORT).show();}
			        	dialog.dismiss();
			        }
			    });	
	        	send.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(checkshowingstat==0){
							checkshowingstat=1;
							if(lang == 1){send.setText("中止");}
							else{send.setText("Stop");}
							// The button is hidden while the timed steps run, so they cannot be
							// started twice; it comes back labelled for stopping.
							send.setVisibility(View.GONE);
							bt.send("orrrp");	
							Handler handlerfol = handler;
					    	// Each step schedules the next. The program is sent 2500 ms after the
					    	// first command, fil follows fol.length()*500 ms later, and after
					    	// fil.length()*300 ms the notice and button return. For a fol of "12"
					    	// and a 10-character fil that is 2500 + 1000 + 3000 = 6500 ms after
					    	// the tap.
					    	handlerfol.postDelayed(new Runnable(){
								   public void run(){
									   bt.send(fol);	
									   Handler handlerfil = handler;
								    	handlerfil.postDelayed(new Runnable(){
											   public void run(){
												   bt.send(fil);												
													Handler handlerdialog = handler;
											    	handlerdialog.postDelayed(new Runnable(){
														   public void run(){
															   notic.setVisibility(View.VISIBLE);
															   send.setVisibility(View.VISIBLE);
														   }		   
											    	}, fil.length()*300);
											   }
								    	}, fol.length()*500);
								   }		   
					    	}, 2500);
						}
						else{
							// Stopping sends the same command string used to begin a transmission
							// and resets the label and state, so the next tap starts over.
							notic.setVisibility(View.INVISIBLE);
							if(lang == 1){send.setText("傳送程式清單");}
							else{send.setText("Send");}
							bt.send("orrrp");
							checkshowingstat=0;
						}
					}
				});
	        }
	        else{dialog.dismiss();}
	    }
	    else{dialog.dismiss();}
		// Returns to SessionSavedResultElement with the session extras this screen received; the
		// "list" extra is not passed back.
		backnow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent sendback = new Intent(SessionSavedResultElementDetail.this, SessionSavedResultElement.class);
				sendback.putExtra("topic",topic);   
				sendback.putExtra("date", date);
	    		sendback.putExtra("clientid", clientid);
	    		sendback.putExtra("groupnamesend", groupnamesend);
	    		sendback.putExtra("ttime", ttime);
				startActivity(sendback);
			}
		});    
	}
    /**
     * Valid only after bt has been created in onCreate; callers must check the same conditions
     * used there.
     */
    public void clearblu(){
    	bt.stopService();
    	bt.disconnect();
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Drops any step still queued, so a transmission in progress sends nothing more once the
    	// screen is gone.
    	handler.removeCallbacksAndMessages(null);
    	// These are the same two tests that guarded the creation of bt, so clearblu is only
    	// reached when bt exists.
    	if(!fol.equals("0")){
	        if(!mstar.equals("No device")){
	        	clearblu();
	        }
	    }
	} 

	/**
	 * The back key behaves like the back button, reopening the element list with the session
	 * extras, and still returns the default handling's result.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				Intent sendback = new Intent(SessionSavedResultElementDetail.this, SessionSavedResultElement.class);
				sendback.putExtra("topic",topic);   
				sendback.putExtra("date", date);
	    		sendback.putExtra("clientid", clientid);
	    		sendback.putExtra("groupnamesend", groupnamesend);
	    		sendback.putExtra("ttime",ttime);
				startActivity(sendback);

		}
		return super.onKeyDown(keyCode, event);
	}
}
