/*
 * Shows every row of the ClientDetail table as a list and lets the user open, delete or add
 * clients. onCreate reads all rows once into mylist, closes the database, and binds mylist to the
 * list. Each later handler looks rows up in mylist by list position, so mylist and the shown rows
 * must stay in the same order. Tapping a row opens SessionDetail with that row's client id. A
 * context-menu choice deletes the row and restarts this screen. The two buttons and the back key
 * finish this screen before starting Main or SessionCreate.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class Session extends Activity {
	public Typeface customFont;
	/**
	 * Read from the "setting" preferences; 1 switches the heading and button labels to Chinese,
	 * while any other value, including the default 0, keeps the layout's own text.
	 */
	public int lang;
	public ListView list_viewcate = null;
	/**
	 * One map per client row, in query order, with keys nameshow, clientid and lastdate; it is
	 * both the adapter's data and the lookup table for clicks and the context menu.
	 */
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	public HashMap<String, String> map = new HashMap<String, String>();
	public SQLiteDatabase mDb;
	/**
	 * Kept after onCreate closes its database so onContextItemSelected can open a fresh writable
	 * one for the delete.
	 */
	public DbHelperSession mHelper;
	public Cursor mCursor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session);
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		lang = prefforshow.getInt("language", 0);
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		TextView clienthead = (TextView) findViewById(R.id.clienthead);
		clienthead.setTypeface(customFont);
		if(lang == 1){
			clienthead.setText("療程");
		}

		mHelper = new DbHelperSession(this);
		mDb = mHelper.getWritableDatabase();
		try {
			// Columns are read by position: 0 as the id, 1 and 2 as the two name parts, and 10 as
			// the last date, so this depends on the table's column order.
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail", null);
			mCursor.moveToFirst();
			if ((mCursor != null) && (mCursor.moveToFirst())) {
				do {
					map = new HashMap<String, String>();
					String clientid = mCursor.getString(0);
					String cn = mCursor.getString(1);
					String cs = mCursor.getString(2);
					// Column 2 comes first: "A" in column 1 and "B" in column 2 show as "B A".
					String nameshow = cs+" "+cn;
					map.put("nameshow", nameshow);
					map.put("clientid", clientid);
					String last = mCursor.getString(10);
					map.put("lastdate", last);
					mylist.add(map);
				}while(mCursor.moveToNext()); 
			}

		} catch (SQLiteException e) {
			// On a query error the list keeps whatever rows were added before the failure,
			// possibly none, and the screen still opens.
			Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		}finally{
			// Cursor and database are both closed here, so any later database use must reopen
			// through mHelper.
			mCursor.close();
			mDb.close();
		}

		list_viewcate = (ListView) findViewById(R.id.activityclient_listview);
		SimpleAdapter categorieslist = new SimpleAdapter(this, mylist,
				R.layout.row_listincludenumber, 
				new String[] {"nameshow","lastdate"}, 
				new int[] {R.id.TOPIC,R.id.TIME})
		{
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if(view==null){
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.row_listincludenumber,null);
				}
				TextView txt = (TextView) view.findViewById(R.id.TOPIC);		
				txt.setText(mylist.get(position).get("nameshow"));
				txt.setTypeface(customFont);
				TextView txts = (TextView) view.findViewById(R.id.TIME);		
				txts.setText(mylist.get(position).get("lastdate"));
				txts.setTypeface(customFont);
				return view;
			}
		};
		list_viewcate.setAdapter(categorieslist);
		registerForContextMenu(list_viewcate);

		list_viewcate.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> myAdapter, View myView, int position, long mylng ){
				String clientids = mylist.get(position).get("clientid").toString();
				// Finishing before starting keeps this screen off the back stack; every navigation
				// in this class follows the same pattern.
				finish();
				Intent sendcate = new Intent(Session.this,SessionDetail.class);
				sendcate.putExtra("clientid", clientids);
				startActivity(sendcate);
			}
		});
		
		Button backnow = (Button)findViewById(R.id.backclient);
		backnow.setTypeface(customFont);
		if(lang == 1){
			backnow.setText("回到上一頁");
		}
		backnow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  finish();
                  startActivity(new Intent(Session.this,Main.class));
			}
		});
		
		Button createcl = (Button)findViewById(R.id.createclient);
		createcl.setTypeface(customFont);
		if(lang == 1){
			createcl.setText("創建新用戶");
		}
		createcl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(Session.this,SessionCreate.class));
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
			 AdapterView.AdapterContextMenuInfo ac = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			 int id = ac.position;
			 String clientid = mylist.get(id).get("clientid").toString();
			 mDb = mHelper.getWritableDatabase();
			try {
				 mDb.delete("ClientDetail", "client_id=?", new String[] {clientid});
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
			}finally{
				mDb.close();
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		   getMenuInflater().inflate(R.menu.myconmenu, menu);
		   super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		finish();
	    startActivity(new Intent(Session.this,Main.class));
	  }  
	  return super.onKeyDown(keyCode, event); //Call super so that normal back key functions are still executed.  
	}           

}
