/*
 * Shows the description and remedy of one result entry, read by name from the list table. When the
 * entry's fol value is not "0" and a device address is saved, it also connects over Bluetooth
 * serial and offers a Send/Stop toggle. A loading dialog stays up until a connection is ruled out,
 * made or failed. The back button and back key both finish this screen and restart ResultSingle
 * with the received extras. onDestroy tears down Bluetooth under the same condition that set it
 * up.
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

public class ResultSingleElementDetail extends Activity {

	public ListView list_viewcate = null;
	
	
	public String list, topic,groupn,topicgroupname;
	
	
	/**
	 * des, rem, fol and fil are filled from columns 2 to 5 of the matching list row. mstar holds
	 * the saved device address, or "No device" when none is stored.
	 */
	public String des=null, rem=null, fil=null, fol=null, mstar;
	
	public DbHelperLibrary mHelper;
	public SQLiteDatabase mDb;
	public Cursor mCursor;
	public Context context;
	
	public Typeface customFont;
	
	public Button send;
	
	public BluetoothSPP bt;
	public TextView notic;
	public Handler handler;
	public Dialog dialog;
	
	/**
	 * 0 means idle and the next tap starts sending; 1 means a send was started and the next tap
	 * stops it.
	 */
	public int checkshowingstat=0;
	
	public String ttimes;
	public String catemain;
    public String[] resultSorted;
    public String[] indexlist;
    public String formattedDate;
    
    public String numtosendech;
	
	public String topictosendech;

	public int lang;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_libraryelementdetail);
		
			
		// Keeps the screen on while the timed send sequence runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = prefforshow.getInt("language", 0);
		mstar = prefforshow.getString("mstar", "No device");
		
		dialog = new Dialog(this);
	    dialog.setContentView(R.layout.loading_popup);
	    
	    if (lang == 1) {
	    	// Set Dialog Title
		    dialog.setTitle("加载");
		} else {
			// Set Dialog Title
			dialog.setTitle("Mandala Scan Loading");
		} 
	    
	    // The user cannot dismiss the loading dialog by touching outside, so only the code paths
	    // below close it.
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.show();
		
		final Intent intent = getIntent();
		list=intent.getStringExtra("list");
		ttimes=intent.getStringExtra("ttimes");
		catemain=intent.getStringExtra("catemain");
	    resultSorted=intent.getStringArrayExtra("resultSorted");
	    indexlist=intent.getStringArrayExtra("indexlist");
	    formattedDate=intent.getStringExtra("formattedDate");
	    groupn=intent.getStringExtra("groupn");
		
		
		mHelper = new DbHelperLibrary(this);
		// database initialization
		mDb = mHelper.getWritableDatabase();
		try {
			
			// LIKE matching on the entry name; when several rows match, the last row's values are
			// kept.
			mCursor = mDb.rawQuery("SELECT * FROM list WHERE list_name LIKE ?",
					new String[] { String.valueOf(list) });

			mCursor.moveToFirst();

			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					do {
						des = mCursor.getString(2);
						rem = mCursor.getString(3);
						fol = mCursor.getString(4);
						fil = mCursor.getString(5);
					} while (mCursor.moveToNext());
				}
			}

		} catch (SQLiteException e) {

			// query failure is ignored

		} finally {
			mCursor.close();
			mDb.close();
		}
		
		final TextView listshow=(TextView)findViewById(R.id.listname_h);
		listshow.setTypeface(customFont);
		listshow.setText(list);
		
		
		final TextView des_h=(TextView)findViewById(R.id.des_h);
		des_h.setTypeface(customFont);
		if (lang == 1) {
			des_h.setText("內容敘述");
		}
		
		
		final TextView desshow=(TextView)findViewById(R.id.description);
		desshow.setTypeface(customFont);
		// The five leading spaces act as a first-line indent.
		desshow.setText("     "+des);
		
		final TextView remshow=(TextView)findViewById(R.id.rem);
		final TextView remshowh=(TextView)findViewById(R.id.rem_h);
		remshow.setTypeface(customFont);
		remshowh.setTypeface(customFont);
		
		if (lang == 1) {
			remshowh.setText("建議療法");
		}
		
			// The remedy section is hidden when the remedy equals either the English or the
			// Chinese placeholder.
			if (rem.equals("No remedy")||rem.equals("無相關療法")) {
				remshow.setVisibility(View.GONE);
				remshowh.setVisibility(View.GONE);
			} else {
				remshow.setText("     "+rem);
			}
		
		
		notic = (TextView) findViewById(R.id.noticccc);
		notic.setTypeface(customFont);
		notic.setVisibility(View.INVISIBLE);
		
		send = (Button) findViewById(R.id.send);
		// Send stays hidden until a connection is reported.
		send.setVisibility(View.GONE);
		send.setTypeface(customFont);
		if (lang == 1) {
			send.setText("傳送程式清單");
			notic.setText("显示..");
		}
		
		
		
		// With no program or no saved device, Bluetooth is never set up and bt stays null.
		if(fol.equals("0")){
			dialog.dismiss();
		}else{
		
		if(mstar.equals("No device")){
			dialog.dismiss();
		}else{
				
		
			
		bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
		bt.autoConnect(mstar);


		bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
		    public void onDeviceConnected(String name, String address) {
		        // Send appears only on a successful connection, and the dialog closes then.
		        send.setVisibility(View.VISIBLE);			    	
			    dialog.dismiss();

		    }



		    public void onDeviceDisconnected() {

		    }

		    // On failure the dialog closes but Send stays hidden, so nothing can be sent.
		    public void onDeviceConnectionFailed() {
		    	if (lang == 1) {
			    	Toast.makeText(getApplicationContext(), "无法连接机!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "Fail To Connect Mandala Sphere!", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
		    }
		});

		send.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			
			if(checkshowingstat==0){
				
				checkshowingstat=1;
				
				if (lang == 1) {
					send.setText("中止");
				} else {
					send.setText("Stop");
				}
				// Hidden during the sequence so it cannot be tapped mid-send; it returns labelled
				// Stop.
				send.setVisibility(View.GONE);
				bt.send("orrrp");
				 Handler handlerfol = new Handler();
				 // Each delay starts when the previous one fires. With a 5-character fol and a
				 // 10-character fil, fol goes out at 2500 ms, fil at 2500+2500=5000 ms, and the
				 // notice and button show at 5000+3000=8000 ms.
				 handlerfol.postDelayed(new Runnable() {
				 public void run() {
					 bt.send(fol);
					 Handler handlerfil = new Handler();							
					 handlerfil.postDelayed(new Runnable() {
					 public void run() {							 
						 bt.send(fil);
						 Handler handlerdialog = new Handler();	
						 handlerdialog.postDelayed(new Runnable() {
					     public void run() {
							 notic.setVisibility(View.VISIBLE);
							 send.setVisibility(View.VISIBLE);								
						     }
						}, fil.length()*300);
					   }
					 }, fol.length()*500);
				   }
				 }, 2500);
			}else{
				// Stop path: hides the notice, restores the Send label, sends the same "orrrp"
				// string and resets the toggle to idle.
				notic.setVisibility(View.INVISIBLE);
				
				
				if (lang == 1) {
					send.setText("傳送程式清單");
				} else {
					send.setText("Send");
				}
				
				bt.send("orrrp");
				checkshowingstat=0;
			}
        }});
		
		
		}
		
		}
		
		
		final Button backnow=(Button)findViewById(R.id.elementdback);
		backnow.setTypeface(customFont);
		if (lang == 1) {
			backnow.setText("回到上一頁");
		}
		
		backnow.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   // Restarts ResultSingle without soundsing, so it redraws the list without the
		    	   // bell or another lookup.
		    	   finish();

		    	   Intent returnb = new Intent(ResultSingleElementDetail.this, ResultSingle.class);
					returnb.putExtra("ttimes", ttimes);
					returnb.putExtra("catemain", catemain);
				    returnb.putExtra("resultSorted", resultSorted);
				    returnb.putExtra("indexlist", indexlist);
				    returnb.putExtra("formattedDate", formattedDate);
				    returnb.putExtra("groupn", groupn);
					startActivity(returnb);
		       }
		    });
		
		
		

}

	public void clearblu() { // stop the Bluetooth service and disconnect
		
		bt.stopService();
		bt.disconnect();

	}
	
	@Override
	 public void onDestroy() {
			
			

			super.onDestroy();
			
			// The negation of the onCreate check, so clearblu runs only when bt was created.
			if (!(fol.equals("0")||mstar.equals("No device"))) {
				clearblu();
			}
		}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same return as the back button; the event is still passed to the default handler
            // afterwards.
            finish();

	    	   Intent returnb = new Intent(ResultSingleElementDetail.this, ResultSingle.class);
				returnb.putExtra("ttimes", ttimes);
				returnb.putExtra("catemain", catemain);
			    returnb.putExtra("resultSorted", resultSorted);
			    returnb.putExtra("indexlist", indexlist);
			    returnb.putExtra("formattedDate", formattedDate);
			    returnb.putExtra("groupn", groupn);
				startActivity(returnb);
        }
        return super.onKeyDown(keyCode, event);
    }

}
