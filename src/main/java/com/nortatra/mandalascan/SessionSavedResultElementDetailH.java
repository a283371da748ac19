/*
 * Shows the description and remedy of one library element reached from the
 * SessionSavedResultElementH list, and can send the element's program to a stored Bluetooth
 * device. onCreate takes language and device from the "setting" preferences, looks up the element
 * named by the "list" extra and fills the views. It opens the serial link while a loading dialog
 * stays up until the link connects or fails, or closes at once when there is nothing to send. The
 * send button alternates between a timed three-part transmission run on the shared handler and a
 * stop command. Going back reopens SessionSavedResultElementH, and onDestroy cancels queued sends
 * and shuts the link.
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

public class SessionSavedResultElementDetailH extends Activity {
	
	public ListView list_viewcate = null;
	public BluetoothSPP bt;		
	public String des = null;
	public String rem = null;
	public String fol = null;
	public String fil = null;
	public Button send;
	public TextView notic;		
	/**
	 * 0 means idle and 1 means a transmission has begun; the button's tap handler reads it to
	 * choose between starting and stopping.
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
	    dialog = new Dialog(SessionSavedResultElementDetailH.this);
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
				// All matching rows are walked, and each one overwrites the four fields, so with
				// several matches the last row wins.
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
		    // The finally block closes the cursor and database whether or not the query failed.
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
	    // Hides both remedy views when rem is "No remedy", the value filled in for a missing row,
	    // or the second string checked here.
	    if(rem.equals("No remedy")||rem.equals("無相關療法")){remshow.setVisibility(View.GONE);remshowh.setVisibility(View.GONE);}
	    else{remshow.setText("     "+rem);}
	    Button backnow = (Button)findViewById(R.id.elementdback);
	    backnow.setTypeface(customFont);
	    if(lang == 1){backnow.setText("回到上一頁");}
	    notic = (TextView)findViewById(R.id.noticccc);	
	    notic.setTypeface(customFont);
	    notic.setVisibility(View.INVISIBLE);
	    send = (Button)findViewById(R.id.send);
		// Kept hidden until onDeviceConnected shows it, so sending is offered only over a live
		// link.
		send.setVisibility(View.GONE);
		send.setTypeface(customFont);
	    if(lang == 1){send.setText("傳送程式清單");notic.setText("显示..");}
	    // A program value of "0" means there is nothing to send, so Bluetooth is skipped and the
	    // dialog is dismissed directly; a missing device has the same effect.
	    if(!fol.equals("0")){
	        if(!mstar.equals("No device")){
				bt = new BluetoothSPP(this);		
			    bt.setupService();	
			    
			    bt.startService(false);				                

				// Connects to the stored "mstar" value; the dialog stays open until one of the
				// listener callbacks below runs.
				bt.autoConnect(mstar);			     

			    bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
			        
			        public void onDeviceConnected(String name, String address) {
			        	send.setVisibility(View.VISIBLE);
			        	dialog.dismiss();
			        }
		
			        public void onDeviceDisconnected() {
			        }
		
			        // After a failed connection the button never appears, leaving the screen as
			        // text only.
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
							// Hiding the button during the timed steps keeps a second tap from
							// starting an overlapping transmission.
							send.setVisibility(View.GONE);
							bt.send("orrrp");	
							Handler handlerfol = handler;
					    	// Steps are chained through the handler: fol goes 2500 ms after the
					    	// first command, fil follows fol.length()*500 ms later, and the notice
					    	// and stop button return fil.length()*300 ms after that. For instance
					    	// a fol of "7" and a fil of 4 characters give 2500 + 500 + 1200 = 4200
					    	// ms.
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
							// The stop branch resends the same command used to begin, restores the
							// send label and clears the state for the next tap.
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
		// Returns to SessionSavedResultElementH with the session extras this screen got; "list" is
		// not among them.
		backnow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent sendback = new Intent(SessionSavedResultElementDetailH.this, SessionSavedResultElementH.class);
				sendback.putExtra("topic",topic);   
				sendback.putExtra("date", date);
	    		sendback.putExtra("clientid", clientid);
	    		sendback.putExtra("groupnamesend", groupnamesend);
	    		sendback.putExtra("ttime",ttime);
				startActivity(sendback);
			}
		});    
	}
    /**
     * Assumes bt was created in onCreate, which only happens when there is a program and a stored
     * device.
     */
    public void clearblu(){
    	bt.stopService();
    	bt.disconnect();
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Cancels queued transmission steps so none runs after the screen closes.
    	handler.removeCallbacksAndMessages(null);
    	// These repeat the conditions under which bt was created, so the link is only closed when
    	// one was opened.
    	if(!fol.equals("0")){
	        if(!mstar.equals("No device")){
	        	clearblu();
	        }
	    }
	} 

	/**
	 * The back key repeats the back button's navigation, then falls through to the default key
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				Intent sendback = new Intent(SessionSavedResultElementDetailH.this, SessionSavedResultElementH.class);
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
