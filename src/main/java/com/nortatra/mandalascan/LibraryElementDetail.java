/*
 * Shows one library element read from the library database by its name, and, when the element has
 * a folder other than "0" and a device name is saved, opens a Bluetooth serial link and reveals
 * Send once connected. The loading dialog opened at start is dismissed on every path: at once when
 * nothing will connect, or by the connection listener on success or failure. Send alternates,
 * using checkshowingstat, between a timed send sequence and a single stop command. Back, by button
 * or key, finishes this screen and reopens LibraryElement with the topic and group it was opened
 * with; onDestroy shuts the link only if one was made.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

/**
 * One library element: its description and remedy, and Send, which sends the element's program
 * to the device saved as mstar. Back reopens LibraryElement for the same topic.
 */
public class LibraryElementDetail extends Activity {
	public String list, topic, topicgroupname;
	public String des=null, rem=null, fil=null, fol=null, mstar;
	public DbHelperLibrary mHelper;
	public SQLiteDatabase mDb;
	public Cursor mCursor;
	public Typeface customFont;
	public Button send;
	public BluetoothSPP bt;
	public TextView notic;
	public Dialog dialog;
	/**
	 * 0 means the next Send tap starts the timed sequence; 1 means the next tap sends the stop
	 * command and resets this to 0.
	 */
	public int checkshowingstat=0;
	/**
	 * 1 selects the Chinese texts set in code; any other value keeps the layout's texts and the
	 * English strings.
	 */
	public int lang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_libraryelementdetail);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = prefforshow.getInt("language", 0);
		// The default "No device" is the exact marker tested before connecting, so a missing
		// preference means no connection is tried.
		mstar = prefforshow.getString("mstar", "No device");

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		if (lang == 1) {
			dialog.setTitle("加载");
		} else {
			dialog.setTitle("Mandala Scan Loading");
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Intent intent = getIntent();
		list=intent.getStringExtra("list");
		topic=intent.getStringExtra("topic");
		topicgroupname=intent.getStringExtra("groupname");

		mHelper = new DbHelperLibrary(this);
		mDb = mHelper.getWritableDatabase();
		try {
			// The name is bound as a LIKE pattern. If several rows match, the loop keeps the last
			// one; columns 2 to 5 hold description, remedy, folder and file.
			mCursor = mDb.rawQuery("SELECT * FROM list WHERE list_name LIKE ?",
					new String[] { String.valueOf(list) });
			if (mCursor.moveToFirst()) {
				do {
					des = mCursor.getString(2);
					rem = mCursor.getString(3);
					fol = mCursor.getString(4);
					fil = mCursor.getString(5);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		} catch (SQLiteException e) {
		} finally {
			// The database closes even when the query throws; the SQLiteException is swallowed, so
			// the four fields keep whatever they held before, null at first.
			mDb.close();
		}

		TextView listshow=(TextView)findViewById(R.id.listname_h);
		listshow.setTypeface(customFont);
		listshow.setText(list);

		TextView des_h=(TextView)findViewById(R.id.des_h);
		des_h.setTypeface(customFont);
		if (lang == 1) {
			des_h.setText("內容敘述");
		}

		TextView desshow=(TextView)findViewById(R.id.description);
		desshow.setTypeface(customFont);
		// The five leading spaces indent the paragraph; the tests expect them in the shown text.
		desshow.setText("     "+des);

		TextView remshow=(TextView)findViewById(R.id.rem);
		TextView remshowh=(TextView)findViewById(R.id.rem_h);
		remshow.setTypeface(customFont);
		remshowh.setTypeface(customFont);
		if (lang == 1) {
			remshowh.setText("建議療法");
		}
		// Either marker, English or Chinese, hides both the remedy heading and its body; any other
		// text is shown indented.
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
		// Send stays hidden until onDeviceConnected, so it can't be tapped before a link exists.
		send.setVisibility(View.GONE);
		send.setTypeface(customFont);
		if (lang == 1) {
			send.setText("傳送程式清單");
			notic.setText("显示..");
		}

		// Nothing is sent for a folder of "0" or when no device is saved.
		if (fol.equals("0") || mstar.equals("No device")) {
			dialog.dismiss();
		} else {
			bt = new BluetoothSPP(this);
			bt.setupService();
			bt.startService(false);
			// Connects by the saved device name; the result arrives later through the listener set
			// just below.
			bt.autoConnect(mstar);
			bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
				public void onDeviceConnected(String name, String address) {
					send.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}

				// A dropped link changes nothing here: Send keeps its visibility and label.
				public void onDeviceDisconnected() {
				}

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
				// The first tap sends "orrrp", the folder and the file, each after a pause; the
				// button, now Stop, comes back when the file has gone and sends "orrrp" again.
				if(checkshowingstat==0){
					checkshowingstat=1;
					if (lang == 1) {
						send.setText("中止");
					} else {
						send.setText("Stop");
					}
					// Hiding the button while the sequence runs keeps a second tap from sending
					// stop in the middle of it.
					send.setVisibility(View.GONE);
					bt.send("orrrp");
					// One main-thread Handler chains the three steps. For folder "11" and file
					// "H0001": the folder goes at 2.5 s, the file 2 × 500 = 1.0 s later at 3.5 s,
					// and the button returns 5 × 300 = 1.5 s after that at 5.0 s.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							bt.send(fol);
							handler.postDelayed(new Runnable() {
								public void run() {
									bt.send(fil);
									handler.postDelayed(new Runnable() {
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
					// Stop works at once with no delay: hide the notice, restore the Send label,
					// send "orrrp", and arm the next tap to start again.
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

		Button backnow=(Button)findViewById(R.id.elementdback);
		backnow.setTypeface(customFont);
		if (lang == 1) {
			backnow.setText("回到上一頁");
		}
		backnow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
	}

	public void goBack() {
		// Finishing first keeps this detail screen out of the back stack, so LibraryElement opens
		// as a fresh screen.
		finish();
		Intent returnb = new Intent(LibraryElementDetail.this, LibraryElement.class);
		returnb.putExtra("topic", topic);
		returnb.putExtra("groupname", topicgroupname);
		startActivity(returnb);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// bt stays null when the folder is "0" or no device is saved, so there is nothing to stop
		// then.
		if (bt != null) {
			bt.stopService();
			bt.disconnect();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// goBack already finishes the screen; the key still goes on to the superclass handler
			// afterwards.
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
