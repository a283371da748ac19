/*
 * Lets the user tick several of a client's saved session topics and delete them together. onCreate
 * reads the client's detail row for the heading name, then topicsavepull turns each
 * ClientSavedTopic row into a Product (topic as name, date as price, unticked), which the inner
 * ListAdapter shows as checkbox rows; ticking a box writes straight into that Product. The delete
 * button gathers ticked topics and dates into two parallel lists and, if any are ticked, shows a
 * confirm dialog built once in onCreate. Confirming calls deletehistory for each pair, then
 * returns to SessionSavedResult with the client id. Each database method opens and closes its own
 * connection.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class SessionSavedResultMultiDelete extends Activity {

	public SQLiteDatabase mDb;
	public Cursor mCursor;

	public String name;
	public String surname;
	/**
	 * Built by clientinformation, which must run before onCreate puts this name on screen.
	 */
	public String clientName;

	public String birthdate;
	public String birthyear;
	public String birthmonth;
	public String bdate;

	public String tel;
	public String email;
	public String address;
	public String summa;
	public String lastdate;

	public String clientid;

	public Typeface customFont;

	public int lang;
	
	/**
	 * Handed to ListAdapter by reference, so the checkbox listener updates the same Product
	 * objects the delete button reads.
	 */
	public ArrayList<Product> products = new ArrayList<Product>();
	/**
	 * Ticked topic names; dellistarrayindex holds the matching dates at the same index, and the
	 * confirm handler pairs them by position.
	 */
	public ArrayList<String> dellistarray = new ArrayList<String>();
	public ArrayList<String> dellistarrayindex = new ArrayList<String>();
	
	public String[] todelete;
	public String[] todeletedate;
	
	public ListAdapter boxAdapter;
	
	  public DbHelperSession sHelper;
	  
	  public DbHelperSession ssHelper;
		public SQLiteDatabase ssmDb;
		public Cursor ssmCursor;
	  
	  public AlertDialog delalert;

	  public String formattedDate;
	  
	  public DbHelperLibrary lbHelper;	
		public SQLiteDatabase lbDb;
		public Cursor lbCursor;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessionsavedresultmultidelete);

		// GET SETTING
		SharedPreferences languageget = getApplicationContext()
				.getSharedPreferences("setting", MODE_PRIVATE);
		lang = languageget.getInt("language", 0);
		
		// GET CLIENT ID
		Intent getclientid = getIntent();
		clientid = getclientid.getStringExtra("clientid");
		
		customFont = Typeface.createFromAsset(getAssets(),
				"hoeflertext.ttf");

		TextView heading = (TextView) findViewById(R.id.listhead);
		heading.setTypeface(customFont);

		if (lang == 1) {
			heading.setText("療程記錄");
		}

		// Must come before the name view is filled, since clientName is null until this returns.
		clientinformation();
		
		TextView clientnameshow = (TextView) findViewById(R.id.clientname);
		clientnameshow.setTypeface(customFont);
		clientnameshow.setText(clientName);
		
		topicsavepull();
		
		// topicsavepull has already filled products, so the adapter starts with every saved topic,
		// all unticked.
		boxAdapter = new ListAdapter(this, products);

		// из активити вызываем адаптер
		ListView lvMain = (ListView) findViewById(R.id.listsavedtopic);
		lvMain.setAdapter(boxAdapter);
		
		Button clearlistbtn = (Button)findViewById(R.id.backclient);
		clearlistbtn.setTypeface(customFont);
		
		if(lang==1){
			clearlistbtn.setText("回到上一頁");
			}
		
		clearlistbtn.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View v) {
				 
				// CLOSE CURRENT ACTIVITY
					finish();
					
					// Leaving without deleting goes back to the session list for the same client,
					// with no transition animation.
					Intent sendcate=new Intent(SessionSavedResultMultiDelete.this, SessionSavedResult.class);
					sendcate.putExtra("clientid",clientid);
					startActivity(sendcate);
					overridePendingTransition(0, 0);
			   }
			  });
		
		
		// The dialog is created once, but its Yes handler reads the two lists when pressed, so it
		// always sees the selection gathered by the latest press of the delete button.
		AlertDialog.Builder delbuilder = new AlertDialog.Builder(this);
   	 
			if(lang==1){
				delbuilder.setTitle("療程記錄");
				delbuilder.setMessage("确认删除报告？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					// For example, with rows "A" (date d1) and "C" (date d3) ticked, todelete is
					// [A, C] and todeletedate is [d1, d3], giving deletehistory(A, d1) and then
					// deletehistory(C, d3).
					todelete = dellistarray.toArray(new String[0]);
					todeletedate = dellistarrayindex.toArray(new String[0]);
					
					for(int tos=0;tos<todelete.length;tos++){
						deletehistory(todelete[tos],todeletedate[tos]);
					}
					
					// CLOSE CURRENT ACTIVITY
					finish();
					
					// The session list is opened again with the client id, so it reloads without
					// the deleted topics.
					Intent sendcate=new Intent(SessionSavedResultMultiDelete.this, SessionSavedResult.class);
					sendcate.putExtra("clientid",clientid);
					startActivity(sendcate);
 
				 }  
				});
				
				delbuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();	
				 }
				});
				
			}else{
				
				// This branch matches the Chinese one above except for the text.
				delbuilder.setTitle("Mandala Session History");
				delbuilder.setMessage("Confirm to delete report?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					todelete = dellistarray.toArray(new String[0]);
					todeletedate = dellistarrayindex.toArray(new String[0]);
					
					for(int tos=0;tos<todelete.length;tos++){
						deletehistory(todelete[tos],todeletedate[tos]);
					}
					
					// CLOSE CURRENT ACTIVITY
					finish();
					
					Intent sendcate=new Intent(SessionSavedResultMultiDelete.this, SessionSavedResult.class);
					sendcate.putExtra("clientid",clientid);
					startActivity(sendcate);
	 
				 }  
				});
				
				delbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();	
				 }
				});	
			}

			delalert = delbuilder.create();
		
		Button multidelete = (Button)findViewById(R.id.multidelete);
		multidelete.setTypeface(customFont);
		
		if(lang==1){
			multidelete.setText("抹去");
			}
		
		multidelete.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View v) {
				   
				   // check what selected
				      ArrayList<Product> box = boxAdapter.getBox();
				      // Each press collects only the rows ticked now.
				      dellistarray.clear();
				      dellistarrayindex.clear();
				      for (Product p : box) {
				        if (p.box){
				        	dellistarray.add(p.name);
				        	dellistarrayindex.add(p.price);
				        }
				      }
				   
				      // With nothing ticked, only a toast appears and the dialog is not shown.
				      if(dellistarray.size()==0){
				    	  Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();  
				      }else{
				    	  	delalert.show();
				      }
			   }
			  });

	}
	
	/**
	 * Opens a fresh connection on each call and removes the rows matching this client, topic and
	 * date from both tables; the two tables name their columns differently (topicname/datescan
	 * against topic/date). A failure shows a toast and the caller's loop goes on with the next
	 * pair; the connection is closed either way.
	 */
	public void deletehistory(String topic, String date){
		ssHelper = new DbHelperSession(this);
		ssmDb = ssHelper.getWritableDatabase();
		
		try {
			ssmDb.delete("ClientSavedTopic", "client_id=? and topicname=? and datescan=?",
					new String[] { String.valueOf(clientid), String.valueOf(topic), String.valueOf(date) });
			ssmDb.delete("ClientSavedList", "client_id=? and topic=? and date=?",
					new String[] { String.valueOf(clientid), String.valueOf(topic), String.valueOf(date) });
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), "Fail to select data",Toast.LENGTH_SHORT).show();
		} finally {
			ssmDb.close();
		}
	}
	
	public void topicsavepull(){
		
		ssHelper = new DbHelperSession(this);
		ssmDb = ssHelper.getWritableDatabase();
		
		try {
			
			// Column 2 is the topic and column 3 the date. Two rows with the same topic and date
			// both appear, and deleting either removes both, because the delete matches on those
			// values.
			ssmCursor = ssmDb.rawQuery("SELECT * FROM ClientSavedTopic WHERE client_id LIKE ?", new String[] { String.valueOf(clientid) });
			ssmCursor.moveToFirst();
			if ((ssmCursor != null) && ssmCursor.moveToFirst()) {
				do {
					String listname = ssmCursor.getString(2);
					String totalscan = ssmCursor.getString(3);
					
					// ALL THE LIST VIEW
					products.add(new Product(listname, totalscan, false));

				} while (ssmCursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		} finally {
			ssmCursor.close();
			ssmDb.close();
		}
		
	}
	
	public void clientinformation(){
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();
		try {
			// Reads columns 1 to 9 in the same layout SessionSavedResultH uses; column 10 is not
			// read here.
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?", new String[] { String.valueOf(clientid) });
			mCursor.moveToFirst();
			if ((mCursor != null) && mCursor.moveToFirst()) {
				do {
					name = mCursor.getString(1);
					surname = mCursor.getString(2);
					birthdate = mCursor.getString(3);
					birthmonth = mCursor.getString(4);
					birthyear = mCursor.getString(5);
					address = mCursor.getString(6);
					tel = mCursor.getString(7);
					email = mCursor.getString(8);
					summa = mCursor.getString(9);
					
				} while (mCursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		} finally {
			mCursor.close();
			mDb.close();
		}

		// For example, month "May", date "3" and year "1980" give "May 3, 1980"; any field left
		// null appears as "null".
		bdate = birthmonth + " " + birthdate + ", " + birthyear;

		clientName = surname + " " + name;
	}
	
	// ----------------------------------------------
		public class ListAdapter extends BaseAdapter {
			Context ctx;
			LayoutInflater lInflater;
			ArrayList<Product> objects;
			
			/**
			 * Keeps the caller's list rather than a copy, so ticks land in the activity's
			 * products.
			 */
			ListAdapter(Context context, ArrayList<Product> products) {
				ctx = context;
				objects = products;
				lInflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// кол-во элементов
			@Override
			public int getCount() {
				return objects.size();
			}

			// элемент по позиции
			@Override
			public Object getItem(int position) {
				return objects.get(position);
			}

			// id по позиции
			@Override
			public long getItemId(int position) {
				// The row position serves as the id.
				return position;
			}

			// пункт списка
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// используем созданные, но не используемые view
				View view = convertView;
				
				if (view == null) {
					// Inflating with the parent but without attaching lets the row take its layout
					// parameters from the list.
					view = lInflater.inflate(R.layout.row_checkbox, parent, false);
				}
				
				Product p = getProduct(position);

				TextView listname = (TextView) view.findViewById(R.id.listname);
				listname.setTypeface(customFont);
				listname.setText(p.name);
			
				// считаем данные элемента в CheckBox`е
				CheckBox cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
				// On a recycled row the listener stays attached, so the position tag is set before
				// setChecked; setChecked then fires the listener for this row's own product,
				// writing back the value it already holds.
				cbBuy.setVisibility(View.VISIBLE);
				// присваиваем чекбоксу обработчик
				cbBuy.setOnCheckedChangeListener(myCheckChangList);
				// пишем позицию
				cbBuy.setTag(position);
				// заполняем данными из товаров: в корзине или нет
				cbBuy.setChecked(p.box);
				return view;
			}

			Product getProduct(int position) {
				return ((Product) getItem(position));
			}

			/**
			 * Returns a new list of the ticked products, in list order.
			 */
			ArrayList<Product> getBox() {
				ArrayList<Product> box = new ArrayList<Product>();
				for (Product p : objects) {
					// если в корзине
					if (p.box)
						box.add(p);
				}
				return box;
			}

			// обработчик для чекбоксов
			CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
				// The tag holds the row position set in getView, which picks the Product whose box
				// flag changes.
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// меняем данные товара (в корзине или нет)
					getProduct((Integer) buttonView.getTag()).box = isChecked;
				}
			};
		}

		// ----------------------------------------------
		public class Product {
			/**
			 * name holds the topic, price the saved date, and box whether the row is ticked.
			 */
			String name;
			String price;
			boolean box;

			Product(String _describe, String _price, boolean _box) {
				name = _describe;
				price = _price;
				box = _box;
			}
		}

		/**
		 * The back key returns to the session list with the client id and no animation, then still
		 * passes the event to the superclass.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				
				// CLOSE CURRENT ACTIVITY
				finish();
						
				Intent sendcate=new Intent(SessionSavedResultMultiDelete.this, SessionSavedResult.class);
				sendcate.putExtra("clientid",clientid); 
				startActivity(sendcate);
				overridePendingTransition(0, 0);
			}
			return super.onKeyDown(keyCode, event);
		}
	
}
