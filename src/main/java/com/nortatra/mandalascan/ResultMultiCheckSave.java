/*
 * Shows the topics held in the temporary database as a checkbox list and lets the user either save
 * the checked topics into the client's session records or send them, with element descriptions, to
 * a remote server as a report. onCreate reads the client and clinic details, fills products
 * through listpull and wires both flows. Each flow walks the checked Product rows and, per topic,
 * calls pullgroup and pullelefromdb first, because they set the shared fields groupn, tempelements
 * and tempnum that listsavetodb and sharetoclientdb then read. The send flow runs on a background
 * thread and posts each topic, then the client summary, through toClientdb. A Handler dismisses
 * the loading popup when it finishes.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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
import org.json.JSONArray;

public class ResultMultiCheckSave extends Activity{

/**
 * One Product per row of the temporary topic table, in cursor order; the adapter holds this same
 * list, so checkbox changes update these objects directly.
 */
public ArrayList<Product> products = new ArrayList<Product>();
public ListAdapter boxAdapter;
public DbHelperTemp lHelper;
public SQLiteDatabase lDb;
public Cursor lCursor;
public DbHelperLibrary lbHelper;
public SQLiteDatabase lbDb;
public Cursor lbCursor;
public Cursor ssmCursor;
public DbHelperSession sHelper;
public SQLiteDatabase mDb;
public Cursor mCursor;
	
	public DbHelperSession ssHelper;
	public SQLiteDatabase ssmDb;
	public int clientid;
	public String formattedDate;
	public Typeface customFont;
	public int lang;
	/**
	 * Column 1 values gathered by listpull in row order; totalscaneacharr is an array snapshot
	 * taken after the query.
	 */
	public ArrayList<String> totalscaneach = new ArrayList<String>();
	public String[] totalscaneacharr;
	/**
	 * tempnum and tempelements are parallel arrays rebuilt by pullelefromdb for the topic being
	 * handled; index i in both belongs to the same element.
	 */
	public String[] tempnum;
	public String[] tempelements;
	public String name;
	public String surname;
	public String address;
	public String tel;
	public String email;
	public String lastdate;
	public String summa;
	public String clinic;
	public String doctor;
	public String caddress;
	public String cphone;
	public String cemail;
	public String clientName;
	public String bdate;
	public String groupn;
	public String birthdate;
	public String birthmonth;
	public String birthyear;
	
	public AlertDialog sharealert;
	/**
	 * des and rem are written by desdata for one element name at a time and read right after the
	 * call.
	 */
	public String des;
	public String rem;
	/**
	 * Per-topic accumulators of des and rem, cleared after each topic so todes and torem hold only
	 * that topic's entries.
	 */
	public ArrayList<String> desarrkeep = new ArrayList<String>();
	public ArrayList<String> remarrkeep = new ArrayList<String>();
	public String[] todes;
	public String[] torem;
	
	/**
	 * Filled from the checked rows when Send is tapped; the worker thread turns them into
	 * stosavelist and stosaveindex.
	 */
	public ArrayList<String> slistarray = new ArrayList<String>();
	public ArrayList<String> slistarrayindex = new ArrayList<String>();
	
	public String[] stosavelist;
	public String[] stosaveindex;
	
	public Context context;
	/**
	 * Created on the main thread when Send is tapped, so its handleMessage, and the popup
	 * dismissal in it, run on the main thread even though the worker thread sends the message.
	 */
	public Handler handler;
	public Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultmultichecksave);
        // permitAll lifts the thread policy, so disk and network calls made from the main thread
        // raise no StrictMode penalty; this runs only above API level 9.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        dialog = new Dialog(ResultMultiCheckSave.this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle("Mandala Scan Loading");
		// Touching outside does not close the popup; only the handler's dismiss does, after the
		// worker thread ends.
		dialog.setCanceledOnTouchOutside(false);
        // formattedDate is stored as the scan date in every saved row and passed back to
        // ResultMulti each time this screen exits.
        formattedDate = getIntent().getStringExtra("formattedDate");
        customFont = Typeface.createFromAsset(getAssets(),"hoeflertext.ttf");
        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // clientid falls back to 0 when no value is stored; clientinformation and listsavetodb
        // both key on it.
        clientid = prefforshow.getInt("clientid", 0);
        lang = prefforshow.getInt("language", 0);
        SharedPreferences prefforshow1 = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
        // These clinic values, or the fallback text given here, are what sharesend posts as the
        // clinic part of the report.
        clinic = prefforshow1.getString("clinicname", "Sample Clinic");
        doctor = prefforshow1.getString("doctor", "Sample Clinic Doctor");
        caddress = prefforshow1.getString("address", "1 Example Road, Sample City 00000");
        cphone = prefforshow1.getString("phone", "+00000000000");
        cemail = prefforshow1.getString("email", "contact@clinic.example");
        TextView resulthead = (TextView)findViewById(R.id.resulthead);
        resulthead.setTypeface(customFont);
		// A lang of 1 swaps the layout's labels for localized text; any other value keeps the
		// layout's text.
		if(lang ==1)
		{
			resulthead.setText("掃描報告");
		}
        // clientinformation must run after clientid is read above, since its query filters on it.
        clientinformation();
        listpull();

        // The adapter wraps the products list that listpull has just filled, so the list shows
        // every topic, unchecked.
        boxAdapter = new ListAdapter(this, products);
        ListView lvMain = (ListView) findViewById(R.id.topres);
        lvMain.setAdapter(boxAdapter);
        
        Button clearlistbtn = (Button)findViewById(R.id.clearlist);
        clearlistbtn.setTypeface(customFont);
		if(lang ==1)
		{
			clearlistbtn.setText("回到上一頁");
		}
        // Leaves without saving and reopens ResultMulti with the same date and no transition
        // animation.
        clearlistbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				Intent sendout = new Intent(ResultMultiCheckSave.this, ResultMulti.class);
				 sendout.putExtra("formattedDate", formattedDate);
		        startActivity(sendout);
		        overridePendingTransition(0, 0);
			}});
        
        Button savetodbbtn = (Button)findViewById(R.id.savelist);
        savetodbbtn.setTypeface(customFont);
		if(lang ==1)
		{
			savetodbbtn.setText("儲存");
		}
        savetodbbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ArrayList<String> listarray = new ArrayList<String>();
				
				ArrayList<String> listarrayindex = new ArrayList<String>();

				// Checked rows yield their name and price into two parallel lists, so index i in
				// both refers to the same topic; price holds the topic's totalscan value.
				for (Product p : boxAdapter.getBox()){
					if (p.box == true){

						listarray.add(p.name);
				    	listarrayindex.add(p.price);
					}
					
				}
				if(listarray.size() != 0)
				{
			    	String[] tosavelist = listarray.toArray(new String[0]);
			    	String[] tosaveindex = listarrayindex.toArray(new String [0]);

		    		// Order matters per topic: pullgroup sets groupn and pullelefromdb sets
		    		// tempelements and tempnum, and only then does listsavetodb read them; with
		    		// another order the row would carry the previous topic's data.
		    		for(int tos=0;tos<tosavelist.length;tos++)
					{
						pullgroup(tosavelist[tos]);
						pullelefromdb(tosavelist[tos]);
						listsavetodb(tosavelist[tos],tosaveindex[tos], tempelements,tempnum);
					}
		    		if(lang ==1)
        			{
		    			Toast.makeText(getApplicationContext(), "结果保存..", Toast.LENGTH_SHORT).show();
        			}
        			else{
        		        Toast.makeText(getApplicationContext(), "Mandala Result is saved..", Toast.LENGTH_SHORT).show();
        			}
				}else{
					if(lang ==1)
        			{
						 Toast.makeText(getApplicationContext(), "请选择元素..", Toast.LENGTH_SHORT).show();
        			}
        			else{
        				 Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();
        			}
				
				}


				// Whether or not anything was saved, the screen closes and ResultMulti is reopened
				// with the same date.
				finish();
				Intent sendout = new Intent(ResultMultiCheckSave.this, ResultMulti.class);
				sendout.putExtra("formattedDate", formattedDate);
				startActivity(sendout);
			}});
        
		AlertDialog.Builder sharebuilder = new AlertDialog.Builder(this);
		if(lang ==1)
		{
			sharebuilder.setTitle("报告");
			
    		sharebuilder.setMessage("确认发送报告？");
    		// The localized send button gathers the checked rows, shows the loading popup and does
    		// the database reads and HTTP posts on a new thread.
    		sharebuilder.setPositiveButton("傳送程式清單", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog1, int which){
    				dialog1.dismiss();
    				for (Product p : boxAdapter.getBox()){
    					if (p.box == true){

    						slistarray.add(p.name);
    						slistarrayindex.add(p.price);
    					}
    					
    				}
    				// With nothing checked, only a toast is shown and no thread is started.
    				if(slistarray.size() == 0)
    				{
    					Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();
    				}else{
    		   	    	context = ResultMultiCheckSave.this;
						handler = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								dialog.dismiss();
								super.handleMessage(msg);
							}
						};
						dialog.show();
						new Thread() {
							public void run() {
						    	stosavelist = slistarray.toArray(new String[0]);
						    	stosaveindex = slistarrayindex.toArray(new String [0]);
						    	for(int tos=0;tos<stosavelist.length;tos++)
								{
									pullgroup(stosavelist[tos]);
									pullelefromdb(stosavelist[tos]);
									// For each element, desdata sets des and rem, which are
									// appended, and todes and torem are rebuilt, so after the loop
									// both hold one entry per element in tempelements order; for 3
									// elements each has length 3. With no elements the loop is
									// skipped, but sharetoclientdb then iterates over zero entries
									// and reads neither array.
									for(int desint=0;desint<tempelements.length;desint++)
									{
										// desdata writes the fields des and rem. If no list row
										// matches, both are empty.
										desdata(tempelements[desint]);
										desarrkeep.add(des);
										remarrkeep.add(rem);
										todes = desarrkeep.toArray(new String[0]);
										torem = remarrkeep.toArray(new String[0]);
									}
									// Cleared so the next topic's descriptions start from an empty
									// list.
									desarrkeep.clear();
									remarrkeep.clear();
									sharetoclientdb(stosavelist[tos],formattedDate,groupn,stosaveindex[tos], tempelements,tempnum,todes,torem);
								}
					        	// The client summary is posted once, after every topic; the screen
					        	// then closes, ResultMulti is reopened and the message dismisses
					        	// the popup.
					        	sharesend();
					        	finish();
								Intent sendout = new Intent(ResultMultiCheckSave.this, ResultMulti.class);
								sendout.putExtra("formattedDate", formattedDate);
								startActivity(sendout);
								handler.sendEmptyMessage(0);
							}
			
						}.start();
    					
    				}
    				
    			}
    		});
    		sharebuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();

    			}
    		});
		}else{
			sharebuilder.setTitle("Mandala Scan Report");
			
    		sharebuilder.setMessage("Confirm to send report?");
    		// The English send button runs the same flow as the localized one; only the labels
    		// differ.
    		sharebuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog1, int which){
    				dialog1.dismiss();
    				for (Product p : boxAdapter.getBox()){
    					if (p.box == true){

    						slistarray.add(p.name);
    						slistarrayindex.add(p.price);
    					}
    					
    				}
    				if(slistarray.size() == 0)
    				{
    					Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();
    				}else{
		   	    	context = ResultMultiCheckSave.this;
						handler = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								dialog.dismiss();
								super.handleMessage(msg);
							}
						};
						dialog.show();
						new Thread() {
							public void run() {
						    	stosavelist = slistarray.toArray(new String[0]);
						    	stosaveindex = slistarrayindex.toArray(new String [0]);
						    	for(int tos=0;tos<stosavelist.length;tos++)
								{
									pullgroup(stosavelist[tos]);
									pullelefromdb(stosavelist[tos]);
									for(int desint=0;desint<tempelements.length;desint++)
									{
										desdata(tempelements[desint]);
										desarrkeep.add(des);
										remarrkeep.add(rem);
										todes = desarrkeep.toArray(new String[0]);
										torem = remarrkeep.toArray(new String[0]);
									}
									desarrkeep.clear();
									remarrkeep.clear();
									sharetoclientdb(stosavelist[tos],formattedDate,groupn,stosaveindex[tos], tempelements,tempnum,todes,torem);
								}
					        	sharesend();
					        	finish();
								Intent sendout = new Intent(ResultMultiCheckSave.this, ResultMulti.class);
								sendout.putExtra("formattedDate", formattedDate);
								startActivity(sendout);
								handler.sendEmptyMessage(0);
							}
			
						}.start();
    					
    				}
    				
    			}
    		});
    		sharebuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which){
    				dialog.dismiss();

    			}
    		});
		}
		
		
		// Both branches give the dialog the same send flow; only titles, messages and button
		// labels depend on lang.
		sharealert = sharebuilder.create();
        
    }
    
    /**
     * Reads every row of the temporary topic table, taking column 0 as the topic name and column 1
     * as its totalscan value; each becomes an unchecked Product. A SQLiteException is swallowed
     * and leaves the rows read so far, and the finally block closes the cursor and the database
     * either way.
     */
    public void listpull()
    {
    	lHelper = new DbHelperTemp(this);
        lDb = lHelper.getWritableDatabase();
		try
		{
			lCursor = lDb.rawQuery("SELECT * FROM topic", null);
			lCursor.moveToFirst(); 
			if( lCursor != null ) {
	            // moveToFirst returns false for an empty table, so no Product is added and the
	            // list shows no rows.
	            if  (lCursor.moveToFirst()) {
	                do {
	                	 String listname = lCursor.getString(0);
		                 String totalscan = lCursor.getString(1);
		                 totalscaneach.add(totalscan);
	                	  products.add(new Product(listname, totalscan, false));
	                } while (lCursor.moveToNext());
	            }
			}
			}
		  catch (SQLiteException e)
		  {
		  } finally {
			  lCursor.close();
			  lDb.close();
		  }
		totalscaneacharr = totalscaneach.toArray(new String[0]);
    }
    
    /**
     * Backs the topic ListView with the shared products list, recycling row views and keeping each
     * Product's box flag in step with its checkbox.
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

          // заполняем View в пункте списка: наименование
          ((TextView) view.findViewById(R.id.listname)).setTypeface(customFont);
          ((TextView) view.findViewById(R.id.listname)).setText(p.name);

          // с помощью тега потом проверяем, что в данный момент находится в
          // CheckBox
          ((CheckBox) view.findViewById(R.id.chktoscan)).setVisibility(View.VISIBLE);
          CheckBox cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
          cbBuy.setOnCheckedChangeListener(myCheckChangList);
          // The tag is set before setChecked because setChecked fires the listener; on a recycled
          // row the old tag would write this row's state into a different Product.
          cbBuy.setTag(position);
          cbBuy.setChecked(p.box);
          return view;
        }

        Product getProduct(int position) {
          return ((Product) getItem(position));
        }




          // получаем отмеченные элементы
          ArrayList<Product> getBox() {
          ArrayList<Product> box = new ArrayList<Product>();
          for (Product p : objects) {
            // если отмечен
            if (p.box)
              box.add(p);
          }
          return box;
        }


        // обработчик для чекбоксов
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
            // меняем отметку элемента
            getProduct((Integer) buttonView.getTag()).box = isChecked;
          }
        };
      }
    
    /**
     * One topic row: name is the topic name, price the totalscan text from column 1, box whether
     * its checkbox is ticked.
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
    
    /**
     * Loads the elements of one topic from result_list, taking column 1 as the element name and
     * column 2 as its number, and publishes them as tempelements and tempnum of equal length. With
     * no match both become empty arrays; on a SQLiteException they hold the rows read before it.
     */
    public void pullelefromdb(String topicname)
    {
    	ArrayList<String> elefromdb = new ArrayList<String>();
    	ArrayList<String> numfromdb = new ArrayList<String>();
    	lHelper = new DbHelperTemp(this);
        lDb = lHelper.getWritableDatabase();
		try
		{
			// LIKE without wildcards matches the whole name, but SQLite's LIKE ignores ASCII case,
			// and a percent sign or underscore in the name acts as a wildcard.
			lCursor = lDb.rawQuery("SELECT * FROM result_list WHERE topics LIKE ?", new String[] { topicname });
			lCursor.moveToFirst(); 
			if( lCursor != null ) {
	            if  (lCursor.moveToFirst()) {
	                do {
	                	  String listn = lCursor.getString(1);
		                  String num = lCursor.getString(2);
		                  elefromdb.add(listn);
		                  numfromdb.add(num);
	                } while (lCursor.moveToNext());
	            }
			}
			}
		  catch (SQLiteException e)
		  {
		  } finally {
			  lCursor.close();
			  lDb.close();
		  }
    	tempelements = elefromdb.toArray(new String[0]);
    	tempnum = numfromdb.toArray(new String[0]);

    }
    
    /**
     * Loads the current client's row from ClientDetail into the name, birth, contact and note
     * fields; if several rows match the last one wins, and with no match the fields stay null.
     */
    public void clientinformation()
    {
		sHelper = new DbHelperSession(this);
        mDb = sHelper.getWritableDatabase();
		try
		{
			mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE '" + clientid + "'", null);
			mCursor.moveToFirst(); 
			if( mCursor != null ) {
	            if  (mCursor.moveToFirst()) {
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
			}
			}
		  catch (SQLiteException e)
		  {
		  } finally {
			  mCursor.close();
			  mDb.close();
		  }
		// With month "March", day "5" and year "1980" this yields "March 5, 1980"; null parts
		// become the text "null" through string concatenation.
		bdate = birthmonth+" "+birthdate+", "+birthyear;
		clientName = surname+" "+name;
    }
    
    /**
     * Records one saved topic: it stamps the client's last date, inserts a ClientSavedTopic row
     * with groupn from pullgroup, inserts the topic's first elements into ClientSavedList and
     * marks the topic Saved in the temporary database. Here tosavelist and tosaveindex are the
     * element names and numbers, not the topic lists.
     */
    public void listsavetodb(String topic, String time,String[] tosavelist,String[] tosaveindex)
    {
		ssHelper = new DbHelperSession(this);
        ssmDb = ssHelper.getWritableDatabase();
        ContentValues valuesdater = new ContentValues();
        valuesdater.put("client_lastdate", formattedDate);
     // Which row to update, based on the ID
        ssmDb.update("ClientDetail", valuesdater,"client_id" + " = ?",new String[] { ""+ clientid });
        ContentValues valuestopic = new ContentValues();
        valuestopic.put("client_id", clientid);
        valuestopic.put("groupname", groupn);
        valuestopic.put("topicname", topic);
        valuestopic.put("datescan", formattedDate);
        valuestopic.put("totalscan", time);
         
        
        ssmDb.insert("ClientSavedTopic", null, valuestopic);
        
        // at most the first five elements are saved
        if(tosavelist.length <=5)
        {
        	for(int cnt=0;cnt<tosavelist.length;cnt++)
    		{
             
                ContentValues valuelist = new ContentValues();
                valuelist.put("client_id", clientid);
                valuelist.put("topic", topic);
                valuelist.put("date", formattedDate);
                valuelist.put("element", tosavelist[cnt]);
                valuelist.put("time", tosaveindex[cnt]);
                ssmDb.insert("ClientSavedList", null, valuelist);
                
    		}
        }else{
        	// Together the two branches run min(length, 5) times: 8 elements insert indices 0 to
        	// 4, and 3 elements insert 0 to 2.
        	for(int cnt=0;cnt<5;cnt++)
    		{
             
                ContentValues valuelist = new ContentValues();
                valuelist.put("client_id", clientid);
                valuelist.put("topic", topic);
                valuelist.put("date", formattedDate);
                valuelist.put("element", tosavelist[cnt]);
                valuelist.put("time", tosaveindex[cnt]);
                ssmDb.insert("ClientSavedList", null, valuelist);
                
    		}
        }
        // The session database is closed before the temporary one is opened for the status update.
        ssmDb.close();
        
        lHelper = new DbHelperTemp(this);
        lDb = lHelper.getWritableDatabase();
        ContentValues tempupdate = new ContentValues();
        tempupdate.put("onsavestat", "Saved");
        // This update matches the topic column exactly with =, unlike the LIKE lookups elsewhere
        // in this class.
        lDb.update("topic", tempupdate,"topic" + " = ?",new String[] { ""+ topic });

    	lDb.close();
    }

    public void pullgroup(String list)
    {
    	// Reset first so a topic with no library match sends null instead of the previous topic's
    	// group.
    	groupn = null;
    	lbHelper = new DbHelperLibrary(this);
        lbDb = lbHelper.getWritableDatabase();
		try
		{
			// When several rows match, the last row's column 2 becomes groupn. With no match,
			// groupn stays null.
			lbCursor = lbDb.rawQuery("SELECT * FROM topic WHERE topic_name LIKE ?", new String[] { list });
			lbCursor.moveToFirst(); 
			if( lbCursor != null ) {
	            if  (lbCursor.moveToFirst()) {
	                do {
	                	  groupn = lbCursor.getString(2);
	                } while (lbCursor.moveToNext());
	            }
			}
			}
		  catch (SQLiteException e)
		  {
		      // Returning from the catch still runs the finally block, so the cursor and database
		      // are closed.
		      return;
		  } finally {
			  lbCursor.close();
			  lbDb.close();
		  }
    }
    
    public void desdata(String listname)
    {
		// Reset on every call so an element without a match yields empty strings rather than the
		// previous element's text.
		des = "";
		rem = "";
		lbHelper = new DbHelperLibrary(this);
		lbDb = lbHelper.getWritableDatabase();
		try
		{
			// Column 2 is read as the description and column 3 as the remark; with several
			// matching rows the last row's values remain.
			lbCursor = lbDb.rawQuery("SELECT * FROM list WHERE list_name LIKE ?", new String[] { listname });
			lbCursor.moveToFirst(); 
			if( lbCursor != null ) {
	            if  (lbCursor.moveToFirst()) {
	                do {
	                	des = lbCursor.getString(2);
	                	  rem = lbCursor.getString(3);
	                } while (lbCursor.moveToNext());
	            }
			}
			}
		  catch (SQLiteException e)
		  {
		      return;
		  } finally {
			  lbCursor.close();
			  lbDb.close();
		  }
    }
    
  //posts one topic with its elements, descriptions and remarks to the server
    public void sharetoclientdb(String topic,String date,String gname,String total,String[] list,String[] numlist,String[] des,String[] rem) {
    	// Each of the four arrays is sent as one JSON array string with positions aligned, so
    	// numlist, des and rem must be at least as long as list; for list ["A","B"] listmail
    	// becomes ["A","B"]. The server's reply is returned by toClientdb but not used here.
    	String url = "https://clinic-reports.example/mandalascanclient/templistdb.php";
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("topic", topic));
		params.add(new BasicNameValuePair("date", date));
		params.add(new BasicNameValuePair("groupnamesend", gname));
		params.add(new BasicNameValuePair("ttime", total));

    	JSONArray jlistmail = new JSONArray();
    	JSONArray jtlistmail = new JSONArray();
    	JSONArray jlistdes = new JSONArray();
    	JSONArray jlistrem = new JSONArray();
    	for (int lo = 0; lo < list.length; lo++) {
    		jlistmail.put(list[lo]);
    		jtlistmail.put(numlist[lo]);
    		jlistdes.put(des[lo]);
    		jlistrem.put(rem[lo]);
    	}
    	String jsonlistmail = jlistmail.toString();
    	String jsontlistmail = jtlistmail.toString();
    	String jsonlistdes = jlistdes.toString();
    	String jsonlistrem = jlistrem.toString();

		params.add(new BasicNameValuePair("listmail", jsonlistmail));
		params.add(new BasicNameValuePair("tlistmail", jsontlistmail));
		params.add(new BasicNameValuePair("des", jsonlistdes));
		params.add(new BasicNameValuePair("rem", jsonlistrem));

		toClientdb(url, params);
    }
    
    /**
     * Posts the client's details loaded by clientinformation together with the clinic details from
     * preferences; it carries no topic data, which sharetoclientdb sends separately.
     */
    public void sharesend() {
    	String url = "https://clinic-reports.example/mandalascanclient/sharemulti.php";
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", clientName));
		params.add(new BasicNameValuePair("birth", bdate));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("tel", tel));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("note", summa));
		
    	params.add(new BasicNameValuePair("clinic", clinic));
		params.add(new BasicNameValuePair("doctor", doctor));
		params.add(new BasicNameValuePair("caddress", caddress));
		params.add(new BasicNameValuePair("cphone", cphone));
		params.add(new BasicNameValuePair("cemail", cemail));

		toClientdb(url, params);
    }
    
    /**
     * Posts params as a UTF-8 form to url and returns the response body. Only a 200 status reads
     * the body; any other status, or a protocol or I/O error, returns an empty string. The
     * connection manager is shut down in every case.
     */
    public String toClientdb(String url, List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						content));
				String line;
				// readLine drops line endings, so a body of "ok" on one line and "done" on the
				// next comes back as "okdone".
				while ((line = reader.readLine()) != null) {
					str.append(line);

				}
				reader.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return str.toString();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back reopens ResultMulti with the same date, as the return button does; other keys fall
    	// through to the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent sendout = new Intent(ResultMultiCheckSave.this, ResultMulti.class);
            sendout.putExtra("formattedDate", formattedDate);
	        startActivity(sendout);
	        overridePendingTransition(0, 0);
            
    	}
			return super.onKeyDown(keyCode, event);
		}
}
