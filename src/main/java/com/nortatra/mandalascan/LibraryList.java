/*
 * Shows the topics of the group received as "gname", under the current client's name and last
 * date. The client is read from the session database as in LibraryGroup; the topics are the
 * library rows whose group column matches gname, with column 0 giving each topic name. A tapped
 * topic finishes this screen and opens LibraryElement with the topic and the group. The combine
 * button opens LibraryListCheck with the group, and back by button or key opens LibraryGroup.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The topics of one library group. A topic opens LibraryElement; the combine button opens
 * LibraryListCheck to choose topics for a multi or combined scan.
 */
public class LibraryList extends Activity {
	int clientid,lang;
	public Cursor mCursor; public DbHelperSession sHelper;	public DbHelperLibrary mHelper ;
	public SQLiteDatabase mDb;
	public	String clientnames,lastdateshwon,gname;
	public Typeface customFont;

	public ListView list_viewcate = null;
	public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_librarylist);

		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

		SharedPreferences prefforshow =getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		clientid=prefforshow.getInt("clientid", 0);
		lang=prefforshow.getInt("language", 0);

		// gname is bound below as a LIKE pattern and is also passed on, so the screens further
		// down can rebuild this one.
		gname = getIntent().getStringExtra("gname");

		TextView gshow=(TextView)findViewById(R.id.groupname_sh);
		gshow.setTypeface(customFont);
		gshow.setText(gname);

		sHelper = new DbHelperSession(LibraryList.this);
		mDb = sHelper.getWritableDatabase();
		try {
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?",
					new String[] {String.valueOf(clientid)});
			if  (mCursor.moveToFirst()) {
				do {
					String name =mCursor.getString(1);
					String surname =mCursor.getString(2);
					lastdateshwon=mCursor.getString(10);
					clientnames=surname + " " + name;
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		catch (SQLiteException se) {}
		finally
		{
			mDb.close();
		}
		TextView showclienna=(TextView)findViewById(R.id.list_clname);
		showclienna.setTypeface(customFont);
		showclienna.setText(clientnames);

		TextView showclienlasd=(TextView)findViewById(R.id.list_cldate);
		showclienlasd.setTypeface(customFont);
		showclienlasd.setText(lastdateshwon);

		mHelper = new DbHelperLibrary(LibraryList.this);
		mDb = mHelper.getWritableDatabase();
		try {
			// A null gname is bound as the text "null" by String.valueOf; an empty result simply
			// leaves the list empty.
			mCursor = mDb.rawQuery("SELECT * FROM topic WHERE topic_gname LIKE ?",
					new String[] {String.valueOf(gname)});
			if  (mCursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					// Only the topic name is kept per row; positions in mylist match list
					// positions for the click handler.
					map.put("nameshow", mCursor.getString(0));
					mylist.add(map);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		catch (SQLiteException se) {}
		finally
		{
			mDb.close();
		}

		list_viewcate = (ListView) findViewById(R.id.activitycategories_listview);
		SimpleAdapter topicslist =
				new SimpleAdapter(this, mylist, R.layout.row_listincludenumber, new String[] {"nameshow"},new int[] {R.id.TOPIC}) {

			// As in LibraryGroup, recycled rows are rebound each time so that scrolling never
			// shows a stale name or font.
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				View v = convertView;
				if(v == null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row_listincludenumber, null);
				}
				TextView tv  = (TextView) v.findViewById(R.id.TOPIC);
				tv.setText(mylist.get(pos).get("nameshow"));
				tv.setTypeface(customFont);
				return v;
			}
		};
		list_viewcate.setAdapter(topicslist);
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
				finish();
				Intent sendtopic = new Intent(LibraryList.this, LibraryElement.class);
				sendtopic.putExtra("topic", mylist.get(position).get("nameshow"));
				// The group travels with the topic so that LibraryElement and LibraryElementDetail
				// can pass it back up when going back.
				sendtopic.putExtra("groupname", gname);
				startActivity(sendtopic);
			}
		});

		Button combinebtn = (Button) findViewById(R.id.combine);
		combinebtn.setTypeface(customFont);
		if(lang==1){
			combinebtn.setText("多重/複合式掃描");
		}
		combinebtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent sendcheck = new Intent(LibraryList.this, LibraryListCheck.class);
				// This screen sends the group under "groupname", while it reads its own group from
				// "gname".
				sendcheck.putExtra("groupname", gname);
				startActivity(sendcheck);
			}
		});

		Button backnow = (Button) findViewById(R.id.backelement);
		backnow.setTypeface(customFont);
		if(lang==1){
			backnow.setText("回到上一頁");
		}
		backnow.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Back always rebuilds LibraryGroup, which reloads the client and the groups from
				// the databases.
				startActivity(new Intent(LibraryList.this, LibraryGroup.class));
			}
		});
	}

	@Override
	public boolean onKeyDown(int key,KeyEvent event){
		if (key== KeyEvent.KEYCODE_BACK) {
			finish();
			startActivity(new Intent(LibraryList.this, LibraryGroup.class));
		}
		return super.onKeyDown(key, event);
	}
}
