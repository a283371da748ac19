/*
 * Collects the details of a new client and, after confirmation, inserts them as one ClientDetail
 * row. onCreate localizes the labels, fills a day spinner and a month spinner, opens a writable
 * database kept in a field, and builds two dialogs once: one to confirm saving and one to confirm
 * leaving. The create button copies every input into instance fields and only then shows the save
 * dialog, whose positive handler writes those fields. The dialog therefore saves the values
 * captured at the last button press. Either positive choice, and the back key, finish this screen
 * and start Session; onDestroy closes the database.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SessionCreate extends Activity {
	/**
	 * A value of 1 picks Chinese labels, dialog text and month names; any other value keeps
	 * English or the layout text.
	 */
	public int lang;
	/**
	 * Snapshot of the form, taken by the create button's click handler and read by the save
	 * dialog's positive handler; these fields stay null until the first press.
	 */
	public String name,surname,dateofbirth,monthofbirth,yearofbirth,address,tel,email,notecres;
	public EditText edname,edsurname,ednote,edyears,edaddress,edtel,edemail;
	public Spinner datebirth,monthbirth;
	/**
	 * Save confirmation, built once in onCreate and shown on each create press.
	 */
	public AlertDialog alert;
	/**
	 * Leave confirmation, shown by the back/clear button.
	 */
	public AlertDialog alertb;
	public Typeface customFont;
	/**
	 * Opened writable in onCreate and left open for the save handlers, which may run at any time
	 * before the screen is destroyed.
	 */
	private SQLiteDatabase database;
	private DbHelperSession dbHelper;
	public SQLiteDatabase mDb;
	public DbHelperSession mHelper;
	public Cursor mCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessioncreate);
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		lang = prefforshow.getInt("language", 0);
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		TextView ccthead = (TextView) findViewById(R.id.ccthead);
		ccthead.setTypeface(customFont);
		// Each label keeps its layout text unless lang is 1.
		if(lang == 1){
			ccthead.setText("創建新用戶");
		}
		TextView cln_h = (TextView)findViewById(R.id.cln_h);
		cln_h.setTypeface(customFont);
		if(lang == 1){
			cln_h.setText("名字");
		}
		TextView cls_h = (TextView)findViewById(R.id.cls_h);
		cls_h.setTypeface(customFont);
		if(lang == 1){
			cls_h.setText("姓氏");
		}
		TextView cla_h = (TextView)findViewById(R.id.cla_h);
		cla_h.setTypeface(customFont);
		if(lang == 1){
			cla_h.setText("出生日期");
		}
		TextView clad_h = (TextView)findViewById(R.id.clad_h);
		clad_h.setTypeface(customFont);
		if(lang == 1){
			clad_h.setText("聯絡地址");
		}
		TextView clte_h = (TextView)findViewById(R.id.clte_h);
		clte_h.setTypeface(customFont);
		if(lang == 1){
			clte_h.setText("聯絡電話");
		}
		TextView clem_h = (TextView)findViewById(R.id.clem_h);
		clem_h.setTypeface(customFont);
		if(lang == 1){
			clem_h.setText("電子郵件");
		}
		TextView topiccrenote = (TextView)findViewById(R.id.topiccrenote);
		topiccrenote.setTypeface(customFont);
		clem_h.setTypeface(customFont);
		if(lang == 1){
			topiccrenote.setText("註記");
		}
		
		edname = (EditText)findViewById(R.id.clnedn);
		edname.setTypeface(customFont);
		edsurname = (EditText)findViewById(R.id.clneds);
		edsurname.setTypeface(customFont);
		datebirth = (Spinner)findViewById(R.id.datebirth);
		// Day choices are the strings "1" to "31" for every month; position 0 is "1", which
		// setSelection(0) below makes the starting value.
		ArrayList<String> listDate = new ArrayList<String>();
		listDate.add("1");listDate.add("2");listDate.add("3");
		listDate.add("4");listDate.add("5");listDate.add("6");
		listDate.add("7");listDate.add("8");listDate.add("9");
		listDate.add("10");listDate.add("11");listDate.add("12");
		listDate.add("13");listDate.add("14");listDate.add("15");
		listDate.add("16");listDate.add("17");listDate.add("18");
		listDate.add("19");listDate.add("20");listDate.add("21");
		listDate.add("22");listDate.add("23");listDate.add("24");
		listDate.add("25");listDate.add("26");listDate.add("27");
		listDate.add("28");listDate.add("29");listDate.add("30");
		listDate.add("31");
		// Overrides both the closed view and the drop-down rows to apply the custom typeface; each
		// casts the row to TextView, which matches the simple_spinner layouts used here.
		ArrayAdapter<String> listdatet = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listDate){
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };
        
		listdatet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    datebirth.setAdapter(listdatet);
	    datebirth.setSelection(0);
	    
	    
		monthbirth = (Spinner)findViewById(R.id.monthbirth);
		ArrayList<String> listMonth = new ArrayList<String>();
		// The selected month's display text is what gets stored, so the same month is saved as
		// "一月" in Chinese mode but as "January" in English mode.
		if(lang == 1){
			listMonth.add("一月");listMonth.add("二月");listMonth.add("三月");
			listMonth.add("四月");listMonth.add("五月");listMonth.add("六月");
			listMonth.add("七月");listMonth.add("八月");listMonth.add("九月");
			listMonth.add("十月");listMonth.add("十一月");listMonth.add("十二月");
		}else{
			listMonth.add("January");listMonth.add("February");listMonth.add("March");
			listMonth.add("April");listMonth.add("May");listMonth.add("June");
			listMonth.add("July");listMonth.add("August");listMonth.add("September");
			listMonth.add("October");listMonth.add("November");listMonth.add("December");
		}
		ArrayAdapter<String> listMontht = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listMonth){
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };
		listMontht.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    monthbirth.setAdapter(listMontht);
	    monthbirth.setSelection(0);
	    // The year is free text and is stored as typed, with no range or format check.
	    edyears = (EditText)findViewById(R.id.yearbirth);
		edyears.setTypeface(customFont);
		edaddress = (EditText)findViewById(R.id.clnedadd);
		edaddress.setTypeface(customFont);
		edtel = (EditText)findViewById(R.id.clnedtel);
		edtel.setTypeface(customFont);
		edemail = (EditText)findViewById(R.id.clnedem);
		edemail.setTypeface(customFont);
		ednote = (EditText)findViewById(R.id.notecre);
		ednote.setTypeface(customFont);
	    dbHelper = new DbHelperSession(this);
	    database = dbHelper.getWritableDatabase();
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The Chinese and English branches build the same dialog with different text. Their
	    // positive handlers insert identical values, so any change to the saved columns must be
	    // made in both.
	    if(lang == 1){
	    	builder.setTitle("用戶基本資料");
		    builder.setMessage("確認創建用戶");
		    builder.setPositiveButton("是", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which) {
					ContentValues values = new ContentValues();
			    	values.put("client_name", name);
					values.put("client_surname",surname);
					values.put("client_birthdate", dateofbirth);
					values.put("client_birthmonth", monthofbirth);
					values.put("client_birthyear", yearofbirth);
					values.put("client_address", address);
					values.put("client_telephone", tel);
					values.put("client_email", email);
					values.put("client_summary", notecres);
					// Every new client starts with "-" as the last date.
					values.put("client_lastdate", "-");
					database.insert("ClientDetail", null, values);
					Toast.makeText(getApplicationContext(), "New Session is created..", Toast.LENGTH_SHORT).show();
					  // Finishing before starting Session keeps this form off the back stack;
					  // Session rereads the table in its onCreate, so the new row shows up there.
					  finish();
	                  startActivity(new Intent(SessionCreate.this,Session.class));
					dialog.dismiss();
				}
			});
		
			builder.setNegativeButton("否",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Declining leaves the form and the captured fields as they are; the next
					// create press overwrites the fields.
					dialog.dismiss();
				}
			});
	    }else{
	    	builder.setTitle("Session Create");
		    builder.setMessage("Confirm to create session?");
		    builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which) {
					ContentValues values = new ContentValues();
			    	values.put("client_name", name);
					values.put("client_surname",surname);
					values.put("client_birthdate", dateofbirth);
					values.put("client_birthmonth", monthofbirth);
					values.put("client_birthyear", yearofbirth);
					values.put("client_address", address);
					values.put("client_telephone", tel);
					values.put("client_email", email);
					values.put("client_summary", notecres);
					values.put("client_lastdate", "-");
					database.insert("ClientDetail", null, values);
					Toast.makeText(getApplicationContext(), "New Session is created..", Toast.LENGTH_SHORT).show();
					  finish();
	                  startActivity(new Intent(SessionCreate.this,Session.class));
					dialog.dismiss();
				}
			});
		
			builder.setNegativeButton("NO",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
	    }
	    alert = builder.create();
	
		Button createbtn = (Button) findViewById(R.id.createbtn);
		createbtn.setTypeface(customFont);
		if(lang == 1){
			createbtn.setText("創建新用戶");
		}
		createbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All inputs are read here and not in the dialog, because the dialog handlers only
				// see these fields; empty inputs are saved as empty strings.
				name = edname.getText().toString();
				surname = edsurname.getText().toString();
				dateofbirth = datebirth.getSelectedItem().toString();
				monthofbirth = monthbirth.getSelectedItem().toString();
				yearofbirth = edyears.getText().toString();
				address = edaddress.getText().toString();
				tel = edtel.getText().toString();
				email = edemail.getText().toString();
				notecres = ednote.getText().toString();
				// alert was created once, so its handlers read whatever the fields hold at this
				// moment.
				alert.show();
			}
		});
		  // The clear dialog discards the form by leaving: yes returns to Session without writing
		  // anything, and no just closes the dialog.
		  AlertDialog.Builder clearer = new AlertDialog.Builder(this);
		  if(lang == 1){
			  clearer.setTitle("用戶基本資料");
			  clearer.setMessage("清除?");
			  clearer.setPositiveButton("是", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which) {
						finish();
		                startActivity(new Intent(SessionCreate.this,Session.class));
						dialog.dismiss();
					}
				});
			
			  clearer.setNegativeButton("否",new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
		  }else{
			  clearer.setTitle("Session Create");
			  clearer.setMessage("Confirm to clear session?");
			  clearer.setPositiveButton("YES", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which) {
						finish();
		                startActivity(new Intent(SessionCreate.this,Session.class));
						dialog.dismiss();
					}
				});
			
			  clearer.setNegativeButton("NO",new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
		  }
		  alertb = clearer.create();
		  Button backnow = (Button)findViewById(R.id.clearcreate);
			backnow.setTypeface(customFont);
			if(lang == 1){
				backnow.setText("回到上一頁");
			}
		  backnow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertb.show();
				}
			});
	}


	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	  if (keyCode == KeyEvent.KEYCODE_BACK) {  
	    finish();
	    startActivity(new Intent(SessionCreate.this,Session.class));
	  }  
	  return super.onKeyDown(keyCode, event); //Call super so that normal back key functions are still executed.  
	}  	

	// The connection kept open for the dialog handlers is let go with the screen.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.close();
		dbHelper.close();
	}
}
