/*
 * Shows one client's stored details from the ClientDetail table, found by the "clientid" intent
 * extra, and lets the user edit the summary text. Labels switch to Chinese when the "language"
 * setting is 1. The back key and the back, session and choose buttons write the summary back to
 * ClientDetail before leaving; choose also stores the client id in the "setting" preferences
 * before opening Main. All handlers share the one database handle opened in onCreate, and the
 * context menu deletes saved-topic rows, then restarts this screen.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionDetail extends Activity{
	public SQLiteDatabase mDb;
	public DbHelperSession mHelper;
	public Cursor mCursor;
	public Typeface customFont;
	public ListView list_viewcate = null;
	/**
	 * onContextItemSelected reads the "topic" and "date" values of the row at the selected
	 * position from this list.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	public HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Filled from the ClientDetail query in onCreate; they stay null if the query fails or matches
	 * nothing.
	 */
	public String clientid,name,surname,birthdate,birthmonth,birthyear,address,tel,email,summa,lastdate;
	public int lang;
	public EditText sumup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessiondetail);
		//SharedPreferences
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// The default 0 keeps the layout's own label text; only the value 1 swaps in the Chinese
		// strings below.
		lang = prefforshow.getInt("language",0);
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		
		TextView cdhead = (TextView) findViewById(R.id.cdhead);
		cdhead.setTypeface(customFont);
		
		TextView cln_h = (TextView) findViewById(R.id.cln_h);
		cln_h.setTypeface(customFont);
		
		TextView cls_h = (TextView) findViewById(R.id.cls_h);
		cls_h.setTypeface(customFont);
		
		TextView clb_h = (TextView) findViewById(R.id.clb_h);
		clb_h.setTypeface(customFont);
		
		TextView clad_h = (TextView) findViewById(R.id.clad_h);
		clad_h.setTypeface(customFont);
		
		TextView clte_h = (TextView) findViewById(R.id.clte_h);
		clte_h.setTypeface(customFont);
		
		TextView clem_h = (TextView) findViewById(R.id.clem_h);
		clem_h.setTypeface(customFont);
		
		TextView cllst_h = (TextView) findViewById(R.id.cllst_h);
		cllst_h.setTypeface(customFont);
		
		TextView topicsumm = (TextView) findViewById(R.id.topicsumm);
		topicsumm.setTypeface(customFont);
		
		if(lang==1){
			cdhead.setText("用戶細項資料");
			cln_h.setText("名字");
			cls_h.setText("姓氏");
			clb_h.setText("出生日期");
			clad_h.setText("聯絡地址");
			clte_h.setText("聯絡電話");
			clem_h.setText("電子郵件");
			cllst_h.setText("上一位用戶");
			topicsumm.setText("摘要");
			
		}
		
		//receive client id from the calling activity
		Intent intent = getIntent();
		clientid = intent.getStringExtra("clientid");
		
		mHelper = new DbHelperSession(this);
		// This handle stays open after onCreate so the click, key and context-menu handlers can
		// update or delete with it.
		mDb = mHelper.getWritableDatabase();
		try{
			// LIKE without wildcards matches the id as text. The ""+ prefix turns a null extra
			// into the string "null" rather than passing null.
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?", new String[]{""+clientid});
	    	mCursor.moveToFirst();
	    	if(mCursor!=null){
		 		if(mCursor.moveToFirst()){
		 			do{
		 				// Column indexes 1 to 10 follow the table's column order; index 0 is not
		 				// read.
		 				name = mCursor.getString(1);
		 				surname = mCursor.getString(2);
		 				birthdate = mCursor.getString(3);
		 				birthmonth = mCursor.getString(4);
		 				birthyear = mCursor.getString(5);
		 				address = mCursor.getString(6);
		 				tel = mCursor.getString(7);
		 				email = mCursor.getString(8);
		 				summa = mCursor.getString(9);
		 				lastdate = mCursor.getString(10);
		    		}while(mCursor.moveToNext());
		 		}    		
	    	}	  		
		}catch(SQLiteException e){
			Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		}finally{
			// Only the cursor is closed here; mDb must stay open for the handlers.
			if (mCursor != null) mCursor.close();
		}
		
		// If no row was loaded, concatenation gives the text "null null null".
		String birthdateshow = birthdate+" "+birthmonth+" "+birthyear;
		
		TextView listshow = (TextView) findViewById(R.id.cln);
		listshow.setText(name);
		listshow.setTypeface(customFont);
		
		TextView listshow1 = (TextView) findViewById(R.id.cls);
		listshow1.setText(surname);
		listshow1.setTypeface(customFont);
		
		TextView listshow2 = (TextView) findViewById(R.id.clbirth);
		listshow2.setText(birthdateshow);
		listshow2.setTypeface(customFont);
		
		TextView listshow3 = (TextView) findViewById(R.id.clad);
		listshow3.setText(address);
		listshow3.setTypeface(customFont);
		
		TextView listshow4 = (TextView) findViewById(R.id.clte);
		listshow4.setText(tel);
		listshow4.setTypeface(customFont);
		
		TextView listshow5 = (TextView) findViewById(R.id.clem);
		listshow5.setText(email);
		listshow5.setTypeface(customFont);
		
		TextView listshow6 = (TextView) findViewById(R.id.cllst);
		listshow6.setText(lastdate);
		listshow6.setTypeface(customFont);
		//set summary
		sumup = (EditText) findViewById(R.id.clsm);
		sumup.setTypeface(customFont);
		sumup.setText(summa);
		
		//buttons
	Button backnow = (Button) findViewById(R.id.backclient);
	backnow.setTypeface(customFont);
	if(lang==1)
		{backnow.setText("回到上一頁");}
	backnow.setOnClickListener(new View.OnClickListener(){
	@Override
	public void onClick(View v) {
		// finish only marks the activity to end, so the summary update below still runs after
		// Session is started.
		finish();
		startActivity(new Intent(SessionDetail.this, Session.class));
		String summary = sumup.getText().toString();
		ContentValues values = new ContentValues();
		values.put("client_summary", summary);
		// Saves the edited summary under the exact client_id, and the shared handle is then
		// closed.
		mDb.update("ClientDetail", values, "client_id = ?", new String[]{""+clientid});
		mDb.close();
		}
	});
	
	//Move to session record**
		Button sess = (Button) findViewById(R.id.sessionh);
		sess.setTypeface(customFont);
		if(lang==1)
			{sess.setText("療程記錄");}
		sess.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The summary is saved and the handle closed before leaving, and the id is passed on
			// so SessionSavedResult knows the client.
			String summary = sumup.getText().toString();
			ContentValues values = new ContentValues();
			values.put("client_summary", summary);
			mDb.update("ClientDetail", values, "client_id = ?", new String[]{""+clientid});
			mDb.close();
			
			finish();
			Intent sendcate = new Intent(SessionDetail.this,SessionSavedResult.class);
			sendcate.putExtra("clientid", clientid);
			startActivity(sendcate);
			}
		});//end session**
	//client choose to scan mode	
	Button choosebtn = (Button) findViewById(R.id.chooseclient);
	choosebtn.setTypeface(customFont);
	if(lang==1)
		{choosebtn.setText("選擇");}
	choosebtn.setOnClickListener(new View.OnClickListener(){
	@Override
	public void onClick(View v) {
		String summary = sumup.getText().toString();
		ContentValues values = new ContentValues();
		values.put("client_summary", summary);
		mDb.update("ClientDetail", values, "client_id = ?", new String[]{""+clientid});
		mDb.close();
		
		// parseInt needs a purely numeric id, so "12" becomes 12; non-numeric text throws
		// NumberFormatException.
		int clientidc = Integer.parseInt(clientid);
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("clientid", clientidc);
		// commit writes the preference synchronously, so the stored id is in place before Main
		// starts.
		editor.commit();
		
		finish();
		startActivity(new Intent(SessionDetail.this, Main.class));
		}
	});	
	
	//edit list
	Button sessionedit = (Button) findViewById(R.id.edits);
	sessionedit.setTypeface(customFont);
	if(lang==1)
		{sessionedit.setText("編輯");}
	sessionedit.setOnClickListener(new View.OnClickListener(){
	@Override
	public void onClick(View v) {
		// No summary is saved on this path; the id is handed to SessionEdit for editing.
		finish();
		Intent sednedit = new Intent(SessionDetail.this,SessionEdit.class);
		sednedit.putExtra("clientid", clientid);
		startActivity(sednedit);
		}
	});
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	MenuInflater mi = getMenuInflater();
	// Inflates the myconmenu items for the view that asked for the menu.
	mi.inflate(R.menu.myconmenu,menu );
	super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	AdapterView.AdapterContextMenuInfo ac = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	// The adapter position picks the mylist entry whose topic and date identify the rows to
	// delete.
	int id = ac.position;
	String topic = mylist.get(id).get("topic").toString();
	String date = mylist.get(id).get("date").toString();
	
	try{	
	// Both tables are cleared for the same client, topic and date, with topic and date matching
	// topicname/datescan in the first table and topic/date in the second.
	mDb.delete("ClientSavedTopic", "client_id=? and topicname=? and datescan=?", new String[]{""+clientid, topic, date});
	mDb.delete("ClientSavedList", "client_id=? and topic=? and date=?", new String[]{""+clientid, topic, date});
	}catch(SQLiteException e){
	}finally{
	mDb.close();
	Intent intent = getIntent();
	finish();
	// Restarting with the same intent rebuilds the screen and reopens the database in the new
	// onCreate.
	startActivity(intent);}
	
	return super.onContextItemSelected(item);
	}
	//back key saves the summary and returns to the session list
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	if (keyCode == KeyEvent.KEYCODE_BACK) 
	{
		// Same save as the buttons, but here the handle is closed only after Session has been
		// started.
		String summary = sumup.getText().toString();
		ContentValues values = new ContentValues();
		values.put("client_summary", summary);
		mDb.update("ClientDetail", values, "client_id = ?", new String[]{""+clientid});
		
	finish();
	startActivity(new Intent(SessionDetail.this, Session.class));
	mDb.close();
	}
	// Passed on to the default handler for every key, the back key included.
	return super.onKeyDown(keyCode, event);
	}


	// However the screen ends, its connection is let go with it.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the shared handle and the helper when the activity ends, whichever path led
		// there.
		mDb.close();
		mHelper.close();
	}
}
