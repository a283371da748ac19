/*
 * Shows a client's saved session topics as a checkbox list and deletes the checked ones after a
 * confirmation dialog. onCreate reads the language setting and the client id, fills clientName
 * through clientinformation and the products list through topicsavepull, then binds that list to
 * ListAdapter. Ticking a checkbox writes to that row's Product.box. The delete button copies each
 * checked row's name and price into two parallel lists, and the dialog's confirm handler passes
 * them pairwise to deletehistory. The back button, the back key and a confirmed delete each finish
 * this screen and start SessionSavedResultH with the same client id.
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

public class SessionSavedResultMultiDeleteH extends Activity {
	
	public String name, surname, clientName;
	public String birthdate, birthmonth, birthyear, bdate, address, tel, email, summa;
	public String clientid;
	public SQLiteDatabase lbDb, mDb, ssmDb;
	public Cursor lbCursor, mCursor, ssmCursor;
	public DbHelperLibrary lbHelper;
	public DbHelperSession sHelper, ssHelper;
	public ListAdapter boxAdapter;
	public int lang;
 	public String formattedDate, lastdate;
 	public Typeface customFont;
 	public AlertDialog delalert;
 	
 	/**
 	 * Row data for the list; ListAdapter keeps this same list object, so changes to a Product's
 	 * box flag are what the delete button later reads.
 	 */
 	public ArrayList<Product> products = new ArrayList<Product>();
 	/**
 	 * Parallel to dellistarrayindex: entry i of both lists comes from the same checked Product, so
 	 * each topic name stays paired with its value from column 3 of ClientSavedTopic.
 	 */
 	public ArrayList<String> dellistarray = new ArrayList<String>();
 	public ArrayList<String> dellistarrayindex = new ArrayList<String>();
 	
 	/**
 	 * Array copies of the two selection lists, taken when the delete is confirmed.
 	 */
 	public String[] todelete;
	public String[] todeletedate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessionsavedresultmultidelete);
		
		// A stored language of 1 switches the visible texts to Chinese; any other value, including
		// the default 0 when nothing is stored, keeps the English texts.
		SharedPreferences langpref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = langpref.getInt("language", 0);
	
		Intent getId = getIntent();
		clientid = getId.getStringExtra("clientid");
		
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		TextView heading = (TextView)this.findViewById(R.id.listhead);
		heading.setTypeface(customFont);
		if(lang == 1) {
			heading.setText("療程記錄");		
		}
		
		// Must run before the name view is filled, because it is what sets clientName.
		clientinformation();
		
		TextView clientnameshow = (TextView)this.findViewById(R.id.clientname);
		clientnameshow.setTypeface(customFont);
		clientnameshow.setText(clientName);
		
		// Fills products before the adapter is created; the adapter then shows every row read
		// here, each starting unchecked.
		topicsavepull();
		
		// create adapter
		boxAdapter = new ListAdapter(this, products);
		
		ListView lvMain = (ListView) findViewById(R.id.listsavedtopic);
		lvMain.setAdapter(boxAdapter);
		
	
		Button clearlistbtn = (Button)this.findViewById(R.id.backclient);
		clearlistbtn.setTypeface(customFont);	
		if(lang == 1) {
			clearlistbtn.setText("回到上一頁");		
		}
		
		clearlistbtn.setOnClickListener(new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// Finishing first keeps this screen off the back stack, and the zero transition
			// suppresses the switch animation.
			finish();
	
	        Intent sendcate = new Intent(SessionSavedResultMultiDeleteH.this, SessionSavedResultH.class);
			sendcate.putExtra("clientid", clientid);
			startActivity(sendcate);
			overridePendingTransition(0, 0);	
		}});
		
		// The dialog is built once here and shown again on each delete click; only its texts
		// depend on lang.
		AlertDialog.Builder delbuilder = new AlertDialog.Builder(this);
		if(lang != 1) {
			delbuilder.setTitle("Mandala Session History");
		   	delbuilder.setMessage("Confirm to delete report?");
		   	delbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int which) {
		   			dialog.dismiss();
		   	
		   		// Both lists were filled together, so the arrays have equal length and the loop
		   		// below can index them with the same counter.
		   		todelete = dellistarray.toArray(new String[0]);
				todeletedate = dellistarrayindex.toArray(new String[0]);
				
				 // Each topic and date pair gets its own deletehistory call, which opens and
				 // closes the database each time.
				 for(int tos = 0;tos < todelete.length;tos++) {
					 deletehistory(todelete[tos], todeletedate[tos]);
				 }
				
				finish();
				
				// The list screen is reopened with the client id so it can show the remaining
				// records.
				Intent sendcate = new Intent(SessionSavedResultMultiDeleteH.this, SessionSavedResultH.class);
				sendcate.putExtra("clientid", clientid);
				startActivity(sendcate);
		   		}
		       });
		   	delbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int which) {
		           dialog.dismiss();
		   		}
		       });
		} else {
			delbuilder.setTitle("療程記錄");
		   	delbuilder.setMessage("确认删除报告？");
		   	delbuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int which) {
		   			dialog.dismiss();
		   			
		   			todelete = dellistarray.toArray(new String[0]);
					todeletedate = dellistarrayindex.toArray(new String[0]);
					
					 for(int tos = 0;tos < todelete.length;tos++) {
						 deletehistory(todelete[tos], todeletedate[tos]);
					 }
					
					finish();
					
					Intent sendcate = new Intent(SessionSavedResultMultiDeleteH.this, SessionSavedResultH.class);
					sendcate.putExtra("clientid", clientid);
					startActivity(sendcate);
		   		}
		       });
		   	delbuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int which) {
		           dialog.dismiss();
		   		}
		       });
		}	
		
		delalert = delbuilder.create();
		
		Button multidelete = (Button)this.findViewById(R.id.multidelete);
		multidelete.setTypeface(customFont);		
		if(lang == 1) {
			multidelete.setText("抹去");		
		}
		
		multidelete.setOnClickListener(new View.OnClickListener(){
		
			@Override
			public void onClick(View v) {
				// collect only the current selection
				dellistarray.clear();
				dellistarrayindex.clear();
				// getBox returns only the checked products, in list order, so both lists are
				// rebuilt from the current checkbox state on every click.
				for(Product p: boxAdapter.getBox()) {
					if(p.box == true) {	
					
					    dellistarray.add(p.name);
					    dellistarrayindex.add(p.price);
					}

				}
				
				// With nothing checked, a toast is shown instead of the dialog, so no delete is
				// ever attempted for an empty selection.
				if(dellistarray.size() == 0) {
					
					Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();
				} else {
					delalert.show();
				}

			}
   				
		});

	}

    /**
     * Removes one saved report for the current client from two tables, matching client id, topic
     * and date in each. If the first delete throws SQLiteException, the second is skipped, a toast
     * is shown and the method returns; the finally block closes the database on every path.
     */
    public void deletehistory(String topic, String date) {
    	ssHelper = new DbHelperSession(this);
		ssmDb = ssHelper.getWritableDatabase();	
		
		try {			
			ssmDb.delete("ClientSavedTopic", "client_id=? and topicname=? and datescan=?",
					new String[] { String.valueOf(clientid), String.valueOf(topic), String.valueOf(date) });	
			ssmDb.delete("ClientSavedList", "client_id=? and topic=? and date=?",
					new String[] { String.valueOf(clientid), String.valueOf(topic), String.valueOf(date) });	
	   	} catch(SQLiteException se) {
	   		Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
	   		return;
	   	} finally {
	   		ssmDb.close();
	   	}
		
    }

    /**
     * Reads every ClientSavedTopic row for the client into products, using column 2 as the row
     * name and column 3 as price. LIKE without wildcards matches like equality, except that SQLite
     * compares ASCII letters case-insensitively and a percent sign or underscore in the id would
     * act as a wildcard.
     */
    public void topicsavepull() {
		
		ssHelper = new DbHelperSession(this);
		ssmDb = ssHelper.getWritableDatabase();		
		try {			
			ssmCursor = ssmDb.rawQuery("SELECT * FROM ClientSavedTopic WHERE client_id LIKE ?",
					new String[] { String.valueOf(clientid) });
			ssmCursor.moveToFirst();
			 // check table have data
			  
			    if (ssmCursor != null)  {
			     
					// This moveToFirst is what guards an empty result: with no rows it returns
					// false and nothing is added.
					if (ssmCursor.moveToFirst())  {
					      do   {
					    	  
					       String listname = ssmCursor.getString(2);
					       String totalscan = ssmCursor.getString(3);
					     
					       products.add(new Product(listname, totalscan, false));
					       
					      }
					  while (ssmCursor.moveToNext());
					}
			    }
			  
			} catch(SQLiteException se) {
				// On a failure, any rows added before the error stay in products and still appear
				// in the list.
				Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
				return;
		   	} finally {
		   	    // Runs on success and after the return in the catch block, releasing the cursor
		   	    // and database in both cases.
		   	    if (ssmCursor != null) ssmCursor.close();
		   		ssmDb.close();
		   	}    
		
}
	
	/**
	 * Loads the client's details from ClientDetail. When several rows match, each one overwrites
	 * the fields, so the last row wins. When none match, the fields stay null and string
	 * concatenation yields "null null" as clientName.
	 */
	public void clientinformation() {
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();	
		
		try {			
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?",
					new String[] { String.valueOf(clientid) });
			mCursor.moveToFirst();
			 // check table have value
			  
			    if (mCursor != null)  {
			     
					if (mCursor.moveToFirst())  {
					      do  
					      {   
					       name = mCursor.getString(1);
					       surname = mCursor.getString(2);
					       birthdate = mCursor.getString(3);
					       birthmonth = mCursor.getString(4);
					       birthyear = mCursor.getString(5);
						   address = mCursor.getString(6);
						   tel = mCursor.getString(7);
						   email = mCursor.getString(8);
						   summa = mCursor.getString(9);
						   
					      }
					     while (mCursor.moveToNext());
					}
			    }
			} catch(SQLiteException se) {
				Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
		   	} finally {
		   	    if (mCursor != null) mCursor.close();
		   		mDb.close();
		   	}
		// For example, birthmonth "March", birthdate "5" and birthyear "1980" give "March 5,
		// 1980".
		bdate = birthmonth + " " + birthdate + ", " + birthyear;
		// Surname comes first, so name "Anna" and surname "Lee" display as "Lee Anna".
		clientName = surname + " " + name;
	}
	
    
    /**
     * Adapter over the shared products list that draws one checkbox row per Product and mirrors
     * checkbox changes back into Product.box.
     */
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

        // кол-во элементов
        @Override
        public int getCount() {
          // Read on every call, so rows added to the shared list are counted once the adapter is
          // asked again.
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
          // Row ids are plain positions, so they are only stable while the list is not reordered.
          return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // используем созданные, но не используемые view
          View view = convertView;
          if (view == null) {
            view = lInflater.inflate(R.layout.row_checkbox, parent, false);
          }

          Product p = getProduct(position);

          // заполняем View в пункте списка данными из товаров: наименование
          ((TextView) view.findViewById(R.id.listname)).setTypeface(customFont);
          ((TextView) view.findViewById(R.id.listname)).setText(p.name);

          // The listener and the position tag are set before setChecked. On a recycled view,
          // setChecked fires the listener, which then writes the state to the product at the new
          // position rather than the old one.
          CheckBox cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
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

        // содержимое корзины
        ArrayList<Product> getBox() {
          // Builds a new list on each call, so callers can keep it without seeing later checkbox
          // changes.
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
          // Relies on getView having set an Integer position tag on the checkbox; the cast fails
          // for a view without that tag.
          public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
            // меняем данные товара (в корзине или нет)
            getProduct((Integer) buttonView.getTag()).box = isChecked;
          }
        };
    }

    // товар
    public class Product {
        /**
         * name holds the topic name shown in the row, and price holds the column 3 value that
         * deletehistory matches against datescan and date.
         */
        String name, price;
        boolean box;

        /**
         * Products are created unchecked by topicsavepull, so b is false for every row loaded
         * here.
         */
        Product(String p, String pr, boolean b) {
          name = p;
          price = pr;
          box = b;
        }
      }
    
    /**
     * The back key finishes this screen and reopens the list screen with the client id, then
     * returns whatever the superclass handler returns for the same key event.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        	Intent sendcate = new Intent(SessionSavedResultMultiDeleteH.this, SessionSavedResultH.class);
    		sendcate.putExtra("clientid", clientid);
    		startActivity(sendcate);
    		overridePendingTransition(0, 0);			            
        }
        return super.onKeyDown(keyCode, event);
    }


}
