/*
 * Shows the saved scan topics for one client as a checkable list and, on request, builds an HTML
 * report of the checked topics and hands it to an email app through a chooser. onCreate reads
 * clinic details from preferences, then reads the client's details and saved topics from the
 * session database, and fills the list through ListAdapter, whose Product items carry each row's
 * check state. When the share button is pressed, the checked items drive calls to
 * pulltopicinformation, elementpull and desdata. Each of these writes activity fields (gnames,
 * totalscan, toshareele, des, rem) that the caller reads right afterward, so each call must come
 * before the appends that use its results. Every helper opens and closes its own database
 * connection.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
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

public class SessionSavedResultMultiShareH extends Activity {

	public ListAdapter boxAdapter;
	public DbHelperSession sHelper;
	public DbHelperLibrary lbHelper;
	public SQLiteDatabase mDb,lbDb;
	public Cursor mCursor,lbCursor;
	/**
	 * Many of these fields act as return slots: a helper method writes them and the share handler
	 * reads them right after the call, so their values always reflect the most recent query.
	 */
	public String clientid,gnames,des,rem,clinic,doctor,caddress,cphone,cemail,totalscan,name,bdate,surname,birthdate,birthmonth,birthyear,address,tel,email,summa,clientName,lastdate,formattedDate;
	/**
	 * toshare and tosharedate are parallel arrays, so index i in both comes from the same checked
	 * Product; toshareele is replaced on every elementpull call.
	 */
	public String[] toshare,tosharedate,toshareele,toshareeleindex;
	public ArrayList<Product> products = new ArrayList<Product>();
	public ArrayList<String> sharelistarray = new ArrayList<String>();
	public ArrayList<String> sharelistarrayindex = new ArrayList<String>();
	public Typeface customFont;
	public AlertDialog delalert;
	public int lang;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessionsavedresultmultishare);
		
		SharedPreferences langPref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// A value of 1 switches the header and button labels to Chinese text; any other value
		// keeps the layout's own labels.
		lang = langPref.getInt("language", 0);

		if (Build.VERSION.SDK_INT > 9) 
        {
            // permitAll lifts StrictMode's checks on this thread, so the database work below can
            // run on the main thread without StrictMode penalties.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

		//Call information from sharedpreference
		SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
		   
		// Each value falls back to the given default when its key is absent from the "clinic"
		// preferences file.
		clinic = prefforshow.getString("clinicname", "Example Center");
		doctor = prefforshow.getString("doctor", "Example Center Therapist");
		caddress = prefforshow.getString("address", "1 Example Road, Example City 00000");
		cphone = prefforshow.getString("phone", "+10000000000");
		cemail = prefforshow.getString("email", "contact@clinic.example");
		
		//Find client id and pull client name
		clientid = getIntent().getStringExtra("clientid");
		
		customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
		  
		TextView headshow = (TextView) findViewById(R.id.listhead);
		headshow.setTypeface(customFont);
		
		if(lang == 1)
        {
			headshow.setText("療程記錄");
        }	
		
		// Must run before the name label is filled, because it sets clientName and also address,
		// tel, email and summa, which the report uses later.
		clientinformation();
		
		TextView clientnameshow = (TextView) findViewById(R.id.clientname);
		clientnameshow.setTypeface(customFont);
		clientnameshow.setText(clientName);
		
		//Pull topic that already scan for this client
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();
		  
		try {
			// LIKE with a bound value matches the whole string, ignores ASCII case, and treats any
			// % or _ inside the client id as wildcards.
			mCursor = mDb.rawQuery("SELECT * FROM ClientSavedTopic WHERE client_id LIKE ?",
					new String[]{String.valueOf(clientid)});
		    mCursor.moveToFirst();
		    
		    if ((mCursor != null) && (mCursor.moveToFirst())) {
		    	do{
		    		// Column 2 becomes the row label. Column 3 is stored as Product.price and
		    		// later passed as the datescan filter when the report is built. The local
		    		// totalscan shadows the field of the same name.
		    		String listname = mCursor.getString(2);
		    		String totalscan = mCursor.getString(3);
				   
		    		// Every row starts unchecked.
		    		products.add(new Product(listname, totalscan, false));
			   
		    	} while (mCursor.moveToNext());
		   }
		    

		} catch(SQLiteException e) {}  
		finally {
		          mCursor.close();
		          mDb.close();
		       }
		
		// The adapter holds this same products list, so checkbox changes write straight into it.
		boxAdapter = new ListAdapter(this, products);
            
		// configure list view
		ListView lvMain = (ListView) findViewById(R.id.listsavedtopic);
		lvMain.setAdapter(boxAdapter);
            		
		//Click button to go back to the saved result list
		Button clearlistbtn = (Button) findViewById(R.id.backclient);
		clearlistbtn.setTypeface(customFont);
		
		if(lang == 1)
        {
			clearlistbtn.setText("回到上一頁");
        }	
		
		clearlistbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The parent screen is started again with the client id so it can reload that
            	// client's results; overridePendingTransition(0, 0) turns off the switch
            	// animation.
            	finish();
            	
				Intent sendcate = new Intent(SessionSavedResultMultiShareH.this, SessionSavedResultH.class);
				sendcate.putExtra("clientid", clientid);
				startActivity(sendcate);
				overridePendingTransition(0, 0);
            }
        });
		
		//Share list to email
		Button sharetoemailbtn = (Button) findViewById(R.id.sharebtn);
		sharetoemailbtn.setTypeface(customFont);
		
		if(lang == 1)
        {
			sharetoemailbtn.setText("回報");
        }	
		
		sharetoemailbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				//Start from the current selection only
				sharelistarray.clear();
				sharelistarrayindex.clear();
				
				// getBox already returns only checked items in display order, so the p.box test
				// passes for each of them.
				for (Product p : boxAdapter.getBox()) {

			           if(p.box == true){

			        	    sharelistarray.add(p.name);
			        	    
			        	    // price carries the column 3 value read at load time, which becomes
			        	    // the date for this topic.
			        	    sharelistarrayindex.add(p.price);

			           }
				}
				
				// With nothing checked, no intent is sent and a toast asks for a selection
				// instead.
				if(sharelistarray.size() != 0){
				
					toshare = sharelistarray.toArray(new String[0]);
					tosharedate = sharelistarrayindex.toArray(new String[0]);
					
					//For email
					StringBuilder stringBuilder = new StringBuilder();
					
					stringBuilder.append("<h1><font style=\"font-weight: bold;\" color=\"#a37e23\">Mandala Scan Session Report<//font><//h1>");
					stringBuilder.append("<br><h3><font style=\"font-weight: bold;\" color=\"#a37e23\">Light Center Information<//font><//h3>");
			        stringBuilder.append("<font color=\"#a37e23\">Name: <//font>"+clinic);
			        stringBuilder.append("<br><font color=\"#a37e23\">Therapist: <//font>"+doctor);
			        stringBuilder.append("<br><font color=\"#a37e23\">Address: <//font>"+caddress);
			        stringBuilder.append("<br><font color=\"#a37e23\">Telephone: <//font>"+cphone);
			        stringBuilder.append("<br><font color=\"#a37e23\">Email: <//font>"+cemail);
			        stringBuilder.append("<br><h3><font style=\"font-weight: bold;\" color=\"#a37e23\">Client Information<//font><//h3>");
			        
					stringBuilder.append("<font color=\"#a37e23\">Name: <//font>"+clientName);
					stringBuilder.append("<br><font color=\"#a37e23\">Birthdate: <//font>"+bdate);
					stringBuilder.append("<br><font color=\"#a37e23\">Address: <//font>"+address);
					stringBuilder.append("<br><font color=\"#a37e23\">Telephone: <//font>"+tel);
					stringBuilder.append("<br><font color=\"#a37e23\">Email: <//font>"+email);
					stringBuilder.append("<br><font color=\"#a37e23\">Note: <//font>"+summa);
					
					stringBuilder.append("<br><h3><font style=\"font-weight: bold;\" color=\"#a37e23\">Session Result<//font><//h3>");
					
					for(int i=0; i<toshare.length; i++){
						
						pulltopicinformation(toshare[i],tosharedate[i]); //Using topic and date scan to find group name and total scan
						
						// gnames and totalscan come from the pulltopicinformation call above. If
						// no row matched, they keep whatever an earlier call left in them.
						stringBuilder.append("<font color=\"#a37e23\">Healing Course: <//font>"+gnames+": "+toshare[i]);
						stringBuilder.append("<br><font color=\"#a37e23\">Session Date: <//font>"+tosharedate[i]);
						stringBuilder.append("<br><font color=\"#a37e23\">Total Scan: <//font>"+totalscan);
						
						//get element for each list
						elementpull(toshare[i],tosharedate[i]);
						
						// The bound uses the toshareele array that elementpull just replaced for
						// this topic and date; an empty array adds no element lines. Numbering
						// starts at 1 because of j+1.
						for(int j=0; j<toshareele.length ; j++){
						
							stringBuilder.append("<br>"+(j+1)+".<font color=\"#a37e23\">"+toshareele[j]+"<//font>");
							// This sets des and rem for this element name. If the library has no
							// such row, both are empty.
							desdata(toshareele[j]);
							stringBuilder.append("<br><font color=\"#a37e23\">Description: <//font>"+des);
							stringBuilder.append("<br><font color=\"#a37e23\">Remedy: <//font>"+rem+"<br>");	
						}
						
						stringBuilder.append("<font color=\"#a37e23\">______________________<//font><br><br><br>");
					}
					
			        stringBuilder.append("<br><br><br><br><font color=\"#a37e23\"><strong>Example Center<//strong><br>Website: www.clinic.example<br>E-mail: info@clinic.example<//font>");
					
			        String finalString = stringBuilder.toString();
			        
					//Intent share
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/html");
					// The recipient is the client email read from ClientDetail column 8 by
					// clientinformation.
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
					intent.putExtra(Intent.EXTRA_SUBJECT, "Mandala Scan Report");
					// Html.fromHtml turns the markup into styled text, so the email app receives
					// formatted text rather than raw tags.
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(finalString));

					// createChooser makes the user pick an app on each share rather than using a
					// saved default.
					startActivity(Intent.createChooser(intent, "Select Email Client.."));
				
				}else{
						// The toast language follows the same lang switch used for the labels.
						if(lang == 1)
				        {
							Toast.makeText(getApplicationContext(), "请选择元素..", Toast.LENGTH_SHORT).show();
				        }
						else
						{
							Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();
						}
					
					}
			}
		});
	}
	
	//Method for pulling group name and total scan of a saved topic
	public void pulltopicinformation(String list, String date){
		
		// Matches on client, topic name and date together. When several rows match, the last one
		// wins, because each pass overwrites gnames and totalscan.
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();
		
		try{
			mCursor = mDb.rawQuery("SELECT * FROM ClientSavedTopic WHERE " + 
						"client_id LIKE ? and topicname LIKE ? and datescan LIKE ?",
						new String[]{String.valueOf(clientid), String.valueOf(list), String.valueOf(date)});
			mCursor.moveToFirst();
			
			if ((mCursor != null) && (mCursor.moveToFirst())) {
				do{
					// Column 1 feeds the prefix of the "Healing Course" line and column 4 feeds
					// the total scan count.
					String topicname = mCursor.getString(1);
					String totalscans = mCursor.getString(4);
					
					gnames = topicname;
					totalscan = totalscans;

				} while (mCursor.moveToNext());
			}
		} catch(SQLiteException e) {}  
		finally {
			mCursor.close();
			mDb.close();
		}
	}
	
	//Method for pull out element each topic
	public void elementpull(String topic, String date){
		
		 // Collecting into local lists means toshareele is replaced, not appended, on each call.
		 // For example, two matching rows leave a two-entry array in cursor order.
		 ArrayList<String> elementtemp = new ArrayList<String>();
		 ArrayList<String> indextemp = new ArrayList<String>();
		
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();
		
		try{
		
			mCursor = mDb.rawQuery("SELECT * FROM ClientSavedList WHERE " + 
					"client_id LIKE ? and topic LIKE ? and date LIKE ?",
					new String[]{String.valueOf(clientid), String.valueOf(topic), String.valueOf(date)});
		    mCursor.moveToFirst();
		   
		    if ((mCursor != null) && (mCursor.moveToFirst())) {
		    	do{
		    		// Column 3 is the element name that the report prints and desdata looks up;
		    		// column 4 goes into toshareeleindex.
		    		String message = mCursor.getString(3);
		    		String index = mCursor.getString(4);
		    	
		    		elementtemp.add(message);
		    		indextemp.add(index);
		    	} while (mCursor.moveToNext());
		    }
		} catch(SQLiteException e) {}  
		finally {
		          mCursor.close();
		          mDb.close();
		       }
		
			// This runs after the cursor is closed. With no matching rows, both arrays are empty.
			toshareele = elementtemp.toArray(new String[0]);
			toshareeleindex = indextemp.toArray(new String[0]);
			
	}

	//Method for pull out client details
	public void clientinformation(){
	
		// Reads ClientDetail for the current clientid; if several rows match, the last one's
		// values remain.
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();
		   
		try{
		   mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?",
					new String[]{String.valueOf(clientid)});
		   mCursor.moveToFirst();
		   
		    if ((mCursor != null) && (mCursor.moveToFirst())) {
		    	do{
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
		} catch(SQLiteException e) {}  
		finally {
		          mCursor.close();
		          mDb.close();
		       }
		    
			// Example: birthmonth "May", birthdate "4" and birthyear "1980" give "May 4, 1980".
			// clientName puts the surname first, so name "A" with surname "B" gives "B A". With no
			// matching row the parts stay null, and Java concatenation prints them as "null".
			bdate = birthmonth+" "+birthdate+", "+birthyear;
			clientName = surname+" "+name;
	}
	
	//Method for pull out description
	public void desdata(String listname){
		// Resetting on every call keeps one element's description and remedy from carrying over to
		// the next element.
		des = "";
		rem = "";
		lbHelper = new DbHelperLibrary(this);
		lbDb = lbHelper.getWritableDatabase();
		  
		try {
			// Queries the separate library database's list table; column 2 becomes the description
			// and column 3 the remedy, and the last matching row wins.
			lbCursor = lbDb.rawQuery("SELECT * FROM list WHERE list_name LIKE ?",
					new String[]{String.valueOf(listname)});
		    lbCursor.moveToFirst();
		    
		    if ((lbCursor != null) && (lbCursor.moveToFirst())) {
		    	do{
		    		String descrip = lbCursor.getString(2);
		    		String remedy = lbCursor.getString(3);
				   
		    		des = descrip;
		    		rem = remedy;
				  
		    	} while (lbCursor.moveToNext());
		   }

		} catch(SQLiteException e) {}  
		finally {
			lbCursor.close();
			lbDb.close();
		 }
	}
	
	//When click back button return to the saved result list
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Does the same navigation as the on-screen back button. The event is still passed to the
		// superclass afterward, and other keys simply pass through.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {   
        	finish();
        	
			Intent sendcate = new Intent(SessionSavedResultMultiShareH.this, SessionSavedResultH.class);
			sendcate.putExtra("clientid", clientid);
			startActivity(sendcate);
			overridePendingTransition(0, 0);
        }  
		
		return super.onKeyDown(keyCode, event);
	}//end keydown
	
	//Apdater for listanme
	public class ListAdapter extends BaseAdapter {
		  /**
		   * objects is the activity's own products list, not a copy, so the check state is shared
		   * with the share handler.
		   */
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
		    // The row position doubles as its id.
		    return position;
		  }

		  // пункт списка
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    // используем созданные, но не используемые view
		    View view = convertView;
		    // Reuses a recycled row when one is given and inflates row_checkbox only otherwise.
		    if (view == null) {
		      view = lInflater.inflate(R.layout.row_checkbox, parent, false);
		    }

		    Product p = getProduct(position);

		    ((TextView) view.findViewById(R.id.listname)).setTypeface(customFont);
		    // заполняем TextView
		    ((TextView) view.findViewById(R.id.listname)).setText(p.name);

		    // Order matters here: the tag is set to this position before setChecked. When
		    // setChecked fires the listener on a recycled row, it therefore updates this row's
		    // Product and not the one the view showed before.
		    CheckBox cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
		    cbBuy.setVisibility(View.VISIBLE);
		    // присваиваем обработчик
		    cbBuy.setOnCheckedChangeListener(myCheckChangList);
		    // присваиваем Tag
		    cbBuy.setTag(position);
		    // устанавливаем чекбокс
		    cbBuy.setChecked(p.box);
		    
		    
		    return view;
		  }

		  Product getProduct(int position) {
		    return ((Product) getItem(position));
		  }

		  // содержимое корзины
		  ArrayList<Product> getBox() {
		    // Builds a new list of checked items in display order; an all-unchecked list gives an
		    // empty result.
		    ArrayList<Product> box = new ArrayList<Product>();
		    for (Product p : objects) {
		      // если в корзине
		      if (p.box)
		        box.add(p);
		    }
		    return box;
		  }
		  
		  // Обработчик для чекбоксов
		  CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
		    // The position stored in the tag identifies which Product gets the new check state.
		    public void onCheckedChanged(CompoundButton buttonView,
		        boolean isChecked) {
		      // меняем данные товара (в корзине или нет)
		      getProduct((Integer) buttonView.getTag()).box = isChecked;
		      
		    }
		  };
	}

	//Product set
	public class Product {
		  /**
		   * name is the topic label shown in the row, price holds the column 3 value used as the
		   * session date, and box is the check state.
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
	
}
