/*
 * Lets the user tick topics of one group and start either a multi-topic scan or a combined scan.
 * onCreate reads the group from the intent and the client id and language from the "setting"
 * preferences. clientpull then fills the client header, and listpull loads the group's topics into
 * products and the parallel flag array nonscanlist. ListAdapter draws products and writes each
 * checkbox state back into its Product, because it holds the same list. Both scan buttons read the
 * ticked products through getBox, and the combined path also calls listtoscan per topic to gather
 * elements.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LibraryListCheck extends Activity{
	/**
	 * Group name from the "groupname" extra; it filters the topic query and is passed back under
	 * "gname" when leaving.
	 */
	public String gname;
	public int clientid,lang;
	public Typeface customFont;
	/**
	 * nonscanlist holds column 1 of each topic row in the same order as products, so getView can
	 * index it by row position; the other arrays are what gets sent to the scan screens.
	 */
	public String[] randomarr,scanlist,scanlistnonscan,nonscanlist;
	public SQLiteDatabase mDb, liDb;
	public DbHelperSession mHelper;
	public Cursor mCursor;

	public DbHelperLibrary mHelperl, liHelper;
	public Cursor liCursor;
	public String clientnames;
	public String lastdateshwon;
	public ListAdapter boxAdapter;
	public CheckBox cbBuy;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_librarylistcheck);
		Intent gntent = getIntent();
		gname=gntent.getStringExtra("groupname");

		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

		SharedPreferences prefforshow = this.getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
		clientid=prefforshow.getInt("clientid", 0); 
		lang=prefforshow.getInt("language", 0);

		TextView showclienna=(TextView)findViewById(R.id.list_clname);
		showclienna.setTypeface(customFont);

		TextView showclienlasd=(TextView)findViewById(R.id.list_cldate);
		showclienlasd.setTypeface(customFont);
		TextView  gsh=(TextView)findViewById(R.id.groupname_sh);
		gsh.setTypeface(customFont);
		gsh.setText(gname);
		// Must run before the header texts are set, since it is what fills clientnames and
		// lastdateshwon.
		clientpull();

		showclienna.setText(clientnames);
		showclienlasd.setText(lastdateshwon);
		// Fills products and nonscanlist together before the adapter is built, so both have one
		// entry per row.
		listpull();
		boxAdapter = new ListAdapter(this, products);
		ListView lvMain = (ListView)findViewById(R.id.activitycategories_listview);
		lvMain.setAdapter(boxAdapter);

		Button backnow = (Button)findViewById(R.id.backelement);
		backnow.setTypeface(customFont);
		// Language 1 switches this and the other button labels to the Chinese text; other values
		// leave the English or layout text.
		if (lang==1){
			backnow.setText("取消");
		}else{
			backnow.setText("Cancel");
		}
		backnow.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Finishing first keeps this screen off the back stack; the zero transitions make
				// the swap instant.
				finish();
				Intent sendout= new Intent(LibraryListCheck.this, LibraryList.class);
				sendout.putExtra("gname",gname);
				startActivity(sendout);
				overridePendingTransition(0,0);
			}
		});

		Button multitopic = (Button)findViewById(R.id.scanelement);
		multitopic.setTypeface(customFont);
		if (lang==1){
			multitopic.setText("多重掃描");
		}
		multitopic.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Both lists are rebuilt on each press, so earlier presses leave nothing behind.
				checklist.clear();
				checklistnonscan.clear();
				for (Product p : boxAdapter.getBox()) {
					if (p.box){
						// Ticked topics are split on their number column: exactly "1" goes to the
						// non-scan list, anything else to the scan list. E.g. ticked numbers "1",
						// "4", "1" give one scan topic and two non-scan topics.
						if(p.price.equals("1")){
							checklistnonscan.add(p.name);
						}else{
							checklist.add(p.name);
						}
					}
				}
				// Only the scan list is tested, so if every ticked topic has number "1" the toast
				// shows just as when nothing is ticked.
				if(checklist.size()==0){ 
					Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();
				}else{
					finish();
					Intent sendtoscan= new Intent(LibraryListCheck.this, ScanMulti.class);	
					scanlist = checklist.toArray(new String[0]);
					sendtoscan.putExtra("topics",scanlist);
					// Added only when non-empty, so the scan screen sees the extra as absent
					// rather than as an empty array.
					if(checklistnonscan.size()!=0){ 
						scanlistnonscan = checklistnonscan.toArray(new String[0]);
						sendtoscan.putExtra("nonscantopics",scanlistnonscan);				
					}
					startActivity(sendtoscan);
				}
			}
		});

		Button combinebtn = (Button)findViewById(R.id.combine);
		combinebtn.setTypeface(customFont);
		if (lang==1){
			combinebtn.setText("複合式掃描");
		}
		combinebtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Unlike the multi-scan path, every ticked topic is kept whatever its number
				// column holds.
				checklist.clear();
				for (Product p : boxAdapter.getBox()) {
					if (p.box){
						checklist.add(p.name);
					}
				}
				if(checklist.size()==0){ 
					Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();

				}else{
					finish();
					Intent sendtoscan= new Intent(LibraryListCheck.this, ScanCombine.class);
					scanlist = checklist.toArray(new String[0]);
					// Each call appends that topic's elements to ranelements, so randomarr holds
					// the elements of all ticked topics in list order, duplicates included.
					for (int cc = 0; cc < scanlist.length; cc++){
						String selectedLabel=scanlist[cc];		
						listtoscan(selectedLabel);
					}
					randomarr = ranelements.toArray(new String[0]);
					sendtoscan.putExtra("randomarr", randomarr);	
					sendtoscan.putExtra("chosentopic", "Combine Scan");
					startActivity(sendtoscan);
				}
			}
		});

	}
	public int cnt = 0;
	public ArrayList<String> checklist= new ArrayList<String>();
	public ArrayList<String> chkstatscan = new ArrayList<String>();
	public ArrayList<Product> products = new ArrayList<Product>();
	public ArrayList<String> checklistnonscan= new ArrayList<String>();
	/**
	 * Column 0 becomes the row name, column 3 the number shown beside it, and column 1 the flag
	 * that decides whether the row can be ticked. The bound LIKE matches ASCII letters
	 * case-insensitively and treats % or _ in the group name as wildcards; a null group name is
	 * searched as the text "null".
	 */
	public void listpull() {

		mHelperl = new DbHelperLibrary(this);
		mDb = mHelperl.getWritableDatabase();
		try {			
			mCursor = mDb.rawQuery("SELECT * FROM topic WHERE topic_gname LIKE ?", new String[]{String.valueOf(gname)});
			mCursor.moveToFirst();

			if (mCursor != null) {
				if  (mCursor.moveToFirst()) {
					do {							
						String topicname=mCursor.getString(0);
						String chkscanstat=mCursor.getString(1);
						String number=mCursor.getString(3);
						chkstatscan.add(chkscanstat);
						products.add(new Product(topicname, number, false));

					} while (mCursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
		} finally {
			mCursor.close();
			mDb.close();
		}
		nonscanlist = chkstatscan.toArray(new String[0]); 
	}

	public ArrayList<String> ranelements= new ArrayList<String>();
	/**
	 * Reads the client chosen in settings; if several rows match, the last one wins, and with none
	 * both fields keep their earlier value. The name is column 2, a space, then column 1; the date
	 * is column 10.
	 */
	public void clientpull() {
		mHelper = new DbHelperSession(this);
		mDb = mHelper.getWritableDatabase();

		try {
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE '"+clientid+"'", null);
			mCursor.moveToFirst();

			if (mCursor != null) {

				if  (mCursor.moveToFirst()) {
					do {
						String cn = mCursor.getString(1);
						String cs = mCursor.getString(2);
						lastdateshwon=mCursor.getString(10);
						clientnames=cs+" "+cn;

					} while (mCursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
		} finally {
			mCursor.close();
			mDb.close();
		}
	}

	/**
	 * Appends column 1 of every list row whose topic_name matches to ranelements, with its own
	 * connection per call; it only appends, so repeated calls accumulate.
	 */
	public void listtoscan(String scantopic) {

		liHelper = new DbHelperLibrary(this);
		liDb = liHelper.getWritableDatabase();
		try {			
			liCursor = liDb.rawQuery("SELECT * FROM list WHERE topic_name LIKE ?", new String[]{String.valueOf(scantopic)});
			liCursor.moveToFirst();

			if (liCursor != null) {
				if  (liCursor.moveToFirst()) {
					do {							
						String element=liCursor.getString(1);                	 
						ranelements.add(element);
					} while (liCursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
		} finally {
			liCursor.close();
			liDb.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent sendout= new Intent(LibraryListCheck.this, LibraryList.class);
			sendout.putExtra("gname",gname);
			startActivity(sendout);
			overridePendingTransition(0,0);
		}
		return super.onKeyDown(keyCode, event);
	}

	public class ListAdapter extends BaseAdapter {
		Context ctx;
		LayoutInflater lInflater;
		ArrayList<Product> objects;
		ListAdapter(Context context, ArrayList<Product> products) {
			ctx = context;
			objects = products;
			lInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return objects.size();
		}
		@Override
		public Object getItem(int position) {
			return objects.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its old contents, so every field below is set again for the new
			// position.
			View view = convertView;
			if (view == null) {
				view = lInflater.inflate(R.layout.row_checkbox, parent, false);
			}

			Product p = getProduct(position);

			TextView listname=(TextView)view.findViewById(R.id.listname);
			listname.setTypeface(customFont);
			listname.setText(p.name);

			TextView listnum=(TextView)view.findViewById(R.id.numele);
			listnum.setTypeface(customFont);
			listnum.setText(p.price);

			// Only rows whose column-1 flag is exactly "1" get a visible checkbox; others hide it,
			// so they cannot be ticked.
			if(nonscanlist[position].equals("1")){
				cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
				cbBuy.setVisibility(View.VISIBLE);
				cbBuy.setOnCheckedChangeListener(myCheckChangList);
				// The tag is set before setChecked because setChecked fires the listener; on a
				// recycled box the old tag would send this row's state to another row's Product.
				cbBuy.setTag(Integer.valueOf(position));
				cbBuy.setChecked(p.box);

			}else{
				cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
				cbBuy.setVisibility(View.INVISIBLE);

			}
			

			return view;
		}

		Product getProduct(int position) {
			return ((Product) getItem(position));
		}

		/**
		 * Returns a new list of only the ticked products, in list order; empty when nothing is
		 * ticked.
		 */
		ArrayList<Product> getBox() {
			ArrayList<Product> box = new ArrayList<Product>();
			for (Product p : objects) {
				if (p.box)
					box.add(p);
			}
			return box;
		}

		CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The row position stored in the tag picks which Product to update.
				getProduct((Integer) buttonView.getTag()).box = isChecked;
			}
		};
	}

	/**
	 * One topic row: name is the topic name, price holds its number column as text, and box is its
	 * tick state.
	 */
	public class Product {
		String name;
		String price;
		boolean box;

		Product(String _describe, String _price, boolean _box) {
			name = _describe;
			price = _price;
			box = _box;
		}
	}	

}
