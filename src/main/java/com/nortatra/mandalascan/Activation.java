/*
 * Lets the user enter an activation code, posts it with the device identifier to a server and acts
 * on the JSON reply. onCreate loads the language setting, font, views and two dialog builders,
 * then wires the activate button. Its click handler checks for a network, calls getHttpPost on the
 * calling thread and reads "stat", "imeiserver" and "clientnameserver" from the reply. A stat of
 * "0" shows the wrong-code dialog and "1" shows the already-used dialog with the server's IMEI.
 * Any other value stores the activation in the "serialnum" preferences and opens Loading. The
 * fields carry values from onCreate into the click handlers and from one click to the next.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Activation extends Activity {
	public String imeinum,appstat;
	public String clientnameserver=null,imeiserver=null;
	/**
	 * Starts at "0", so if the first reply cannot be parsed the wrong-code dialog is shown. Later
	 * clicks keep the previous value when parsing fails: after a "1" reply, an unreadable reply
	 * shows the already-used dialog again.
	 */
	public String serverresponse="0";
	public EditText activateser;
	public AlertDialog alertwrong,alertrepeat;
	public AlertDialog.Builder builderwrong,builderrepeat;
	public int activestatus,lang;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);
		
		SharedPreferences langsetting =getApplicationContext().getSharedPreferences("setting",
				0); 
		// Defaults to 0 when the "setting" preferences have no "language" key.
		lang=langsetting.getInt("language", 0);

		final Typeface customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		
		// Relaxes the thread policy so that the synchronous HTTP post in the click handler may run
		// on the main thread. Without it, newer platforms throw NetworkOnMainThreadException from
		// httpClient.execute.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		}
		TextView actihead=(TextView) findViewById(R.id.actihead);
		actihead.setTypeface(customFont);
		activateser=(EditText) findViewById(R.id.accode); activateser.setTypeface(customFont);
		TelephonyManager IMEMge= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// Read once here and sent as "deviceImei" with every activation attempt.
		imeinum=IMEMge.getDeviceId();
		
		builderwrong = new AlertDialog.Builder(this);
		builderwrong.setTitle("Mandala Scan Activation");
		builderwrong.setMessage("Wrong activation code.");
		
		
		// Its message is set only at click time, because it embeds the IMEI returned by the
		// server.
		builderrepeat = new AlertDialog.Builder(this);
		builderrepeat.setTitle("Mandala Scan Activation");
		
		Button btnActivate = (Button) findViewById(R.id.activatebtn);
		btnActivate.setTypeface(customFont);
		btnActivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectivityManager connec =(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); 
				NetworkInfo nflag = connec.getActiveNetworkInfo(); 
				// A null active network means there is no default connection, so no post is
				// attempted and only the toast appears.
				if (nflag == null) {
					Toast.makeText(getApplicationContext(),
							"Cannot Connect to Server..",
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					String postURL = "http://vendor.example/mandalascanclient/activateserver.php";

					List<NameValuePair> params1 = new ArrayList<NameValuePair>();
					params1.add(new BasicNameValuePair("activateCode", activateser.getText().toString()));
					params1.add(new BasicNameValuePair("deviceImei", imeinum));
				
					// Returns "" on a non-200 status or an I/O error. new JSONObject("") then
					// throws JSONException, which is caught below and leaves serverresponse
					// unchanged.
					appstat = getHttpPost(postURL, params1);
					
					try {
						  JSONObject c=new JSONObject(appstat);
					      // getString throws when a key is missing, and the assignments before the
					      // throw still take effect. A reply with "stat" but no "imeiserver"
					      // updates serverresponse while imeiserver keeps its earlier value.
					      serverresponse = c.getString("stat");
					      imeiserver=c.getString("imeiserver");
					      clientnameserver=c.getString("clientnameserver");
					} 
					catch (JSONException e) {
					e.printStackTrace();
					
					}
					
					 if(serverresponse.equals("0")){
					// The same builder is reused on every click, and create() makes a new dialog
					// each time.
					builderwrong.setPositiveButton("Dismiss",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								} 
							}); 
					alertwrong = builderwrong.create(); 
					alertwrong.show();    	
					}
					else if(serverresponse.equals("1")){
					builderrepeat.setMessage("This activation code was used by another device." 
							+ System.getProperty("line.separator") +"Device IMEI: " 
							+ imeiserver+ System.getProperty("line.separator") +  "Please unactivate the device.");
					builderrepeat.setPositiveButton("Dismiss",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								} 
							});

					alertrepeat = builderrepeat.create();

					alertrepeat.show();    	
					}
					else {
						 // Every stat other than "0" and "1" counts as success here, not just one
						 // specific value.
						 SharedPreferences firstLogin;
			        	 firstLogin = getApplicationContext().getSharedPreferences("serialnum",
			        			 MODE_PRIVATE); 
			        	 SharedPreferences.Editor userLogin = firstLogin.edit();
		        		 userLogin.putInt("activestatus", 1);
		        		 userLogin.putString("activatecode", activateser.getText().toString());
		        		 // Stores the IMEI returned by the server, not the locally read imeinum.
		        		 userLogin.putString("deviceimei", imeiserver);
		        		 userLogin.putString("clientacc", clientnameserver);
		        		 // commit writes synchronously, so the values are on disk before Loading
		        		 // starts and reads them.
		        		 userLogin.commit();
		                 
		                 // finish only marks this activity to close, so the startActivity after it
		                 // still runs, and activation is not on the back stack.
		                 finish();

		        		 startActivity(new Intent(Activation.this,
		        				 Loading.class));
					}

				} 
			}
		});
		
		TextView linkoutlm=(TextView) findViewById(R.id.linkoutlm);
		linkoutlm.setTypeface(customFont);
		linkoutlm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example"));
				startActivity(browserIntent);					
			}			
		});
	}
	
	/**
	 * Sends params as a form-encoded POST body and returns the response body with its lines joined
	 * and their line breaks dropped. For example, a body of {"stat":"1"} plus a newline returns
	 * {"stat":"1"}. A non-200 status shows a toast and returns "". Protocol and I/O errors are
	 * printed and also return "", or whatever was read before the failure.
	 */
	public String getHttpPost(String postURL, List<NameValuePair> params) {
		StringBuilder sServer = new StringBuilder();
	
		HttpClient httpClient = new DefaultHttpClient();
		
		HttpPost post = new HttpPost(postURL);

		try {
			post.setEntity(new UrlEncodedFormEntity(params));
			
			HttpResponse httpResponse = httpClient.execute(post); 
			StatusLine statusLine = httpResponse.getStatusLine(); 
			
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) { 
				HttpEntity pEntity = httpResponse.getEntity(); 
				InputStream gotResponse = pEntity.getContent();

				// InputStreamReader without a charset decodes with the platform default.
				BufferedReader inResponse = new BufferedReader(
						new InputStreamReader(gotResponse));
				String parseResponse;
				while ((parseResponse = inResponse.readLine()) != null) {

					sServer.append(parseResponse);

				}

			} else {

				Toast.makeText(getApplicationContext(),
						"Cannot Connect to Server..",
						Toast.LENGTH_SHORT).show();

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		}
		return sServer.toString(); 
	}
}
