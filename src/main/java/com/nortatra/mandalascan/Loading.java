/*
 * Shows a splash screen with the app name and version, then after three seconds opens the main
 * screen if the activation flag in the "serialnum" preferences is non-zero, or the activation
 * screen otherwise. onCreate reads the language and that flag; onStart closes the screen with a
 * toast when the Bluetooth library reports no Bluetooth, and otherwise starts the timer thread.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

public class Loading extends Activity{
	public BluetoothSPP bt;
	public int lang,activestatus;
	public String app_ver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		 bt = new BluetoothSPP(this);
		SharedPreferences prefforshow = this.getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
		lang=prefforshow.getInt("language", 0);
		//setting
		SharedPreferences prefforshowstatus = this.getApplicationContext().getSharedPreferences("serialnum",0);
		// Read once here, so a change to the flag while this screen is open is not seen.
		activestatus=prefforshowstatus.getInt("activestatus", 0);
		//serialnum

		final Typeface customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		TextView loadinghead=(TextView)findViewById(R.id.loadingappname);
		loadinghead.setTypeface(customFont);
		if (lang==1){
			loadinghead.setText("曼荼羅身心掃描器");
		}
		
		
		try {
			// If the lookup fails, app_ver stays null and the label shows the word null after the
			// prefix.
			app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView loadingversion=(TextView)findViewById(R.id.loadingversion);
		if (lang==1){
			loadingversion.setText("版本"+" "+app_ver);
		}else{
			loadingversion.setText("Version"+" "+app_ver);
		}
		loadingversion.setTypeface(customFont);
	}


	@Override
	public void onStart() {
		super.onStart();

		if(!bt.isBluetoothAvailable()) {
			Toast.makeText(getApplicationContext()
					, "Bluetooth is not available"
					, Toast.LENGTH_SHORT).show();
			finish();
		}else{
		// The wait runs off the UI thread so the splash can draw. Every onStart starts a new
		// timer; only the first to end opens the next screen.
		Thread splashTread = new Thread(){
			@Override
			public void run(){
				try{
					// An interrupt ends the wait early; the choice of next screen sits in finally,
					// so it still runs.
					sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{

					if (isFinishing()) {
						// An earlier timer of this screen has already opened the next one.
					} else if (activestatus!=0){
					finish();
					Intent openMActivity = new Intent(Loading.this, Main.class);
					startActivity(openMActivity);
					}else{
						finish();
						Intent openMActivity = new Intent(Loading.this, Activation.class);
						startActivity(openMActivity);
					}

				}
			}
		};
		splashTread.start();
		}

	}	
}
