/*
 * Lists a client's saved session topics with checkboxes and, when the share button is pressed,
 * builds an HTML report for the checked topics and hands it to an email app chooser. onCreate
 * reads the clinic settings and the client's details, then loads the topic rows into products,
 * which ListAdapter draws and whose box flags the checkbox listener updates. For each checked
 * topic, the share handler calls pulltopicinformation, then elementpull, then desdata for each
 * element. These helpers return their results through shared fields rather than return values, so
 * each field must be read before the next call overwrites it. Each helper opens its own database
 * and closes it in finally, reusing the same connection and cursor fields.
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

public class SessionSavedResultMultiShare extends Activity {


    public Typeface customFont;
    public DbHelperSession sHelper;
    public SQLiteDatabase mDb;
    public Cursor mCursor;
    public ListAdapter boxAdapter;


    /**
     * Parallel arrays built from the checked rows: index i of toshare is a topic name and index i
     * of tosharedate is that same row's session date.
     */
    public String[] toshare;
    public String[] tosharedate;
    /**
     * Filled by elementpull for the current topic only and replaced on every call; toshareeleindex
     * is filled in step with it from the next column.
     */
    public String[] toshareele;
    public String[] toshareeleindex;

    /**
     * The same list object is handed to ListAdapter, so box flags written by the checkbox listener
     * are what the share handler later reads through getBox.
     */
    public ArrayList<Product> products = new ArrayList<Product>();
    /**
     * Scratch lists, emptied and refilled on every share click before being copied into toshare
     * and tosharedate.
     */
    public ArrayList<String> sharelistarray = new ArrayList<String>();
    public ArrayList<String> sharelistarrayindex = new ArrayList<String>();


    public String clinic;
    public String doctor;
    public String cphone;
    public String caddress;
    public String cemail;

    public AlertDialog delalert;

    public String formattedDate;
    public String lastdate;
    public String clientid;


    /**
     * Read once in onCreate; only the value 1 switches labels and toasts, and any other value
     * keeps the English text.
     */
    public int lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessionsavedresultmultishare);

        SharedPreferences langpref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // A missing key yields 0, so English is the default.
        lang = langpref.getInt("language", 0);


        // Installs a thread policy that permits everything, so the database reads this activity
        // performs on the main thread are not flagged by StrictMode.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

  // lang 0 = eng, 1 = chi

            SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
        // Each clinic field falls back to the given default when the "clinic" preferences lack
        // that key; these values fill the first block of the report.
        clinic = prefforshow.getString("clinicname", "Example Studio");
        doctor = prefforshow.getString("doctor", "Example Studio Doctor");
        caddress = prefforshow.getString("address", "1 Example Road, Example City 00000");
        cphone = prefforshow.getString("phone", "+10000000000");
        cemail = prefforshow.getString("email", "scan@studio.example");


        Intent intentFromAct = getIntent();
        // If the extra is absent, clientid is null, and String.valueOf in the queries below turns
        // it into the text "null", which is then matched literally.
        clientid = intentFromAct.getStringExtra("clientid");

        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

        TextView headshow = (TextView) findViewById(R.id.listhead);
        headshow.setTypeface(customFont);
        if(lang == 1){
            headshow.setText("療程記錄");
        }

        // Must run before clientName is read, because clientinformation is what assigns clientName
        // and the other client fields used in the report.
        clientinformation();
        TextView clientnameshow = (TextView) findViewById(R.id.clientname);
        clientnameshow.setTypeface(customFont);
        clientnameshow.setText(clientName);

        sHelper = new DbHelperSession(this);
        mDb = sHelper.getWritableDatabase();
        try {
            // LIKE with a bound argument matches the value exactly unless it contains the % or _
            // wildcards. Column 2 becomes the row's name, and column 3 becomes its price, which
            // the share step later matches against datescan.
            mCursor = mDb.rawQuery("SELECT * FROM ClientSavedTopic WHERE client_id LIKE ?",
                    new String[]{String.valueOf(clientid)});
            mCursor.moveToFirst();

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        String listname = mCursor.getString(2);
                        String totalscan = mCursor.getString(3);
                        // Each topic row starts unchecked.
                        products.add(new Product(listname, totalscan, false));
                    } while (mCursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {

        } finally {
            // The finally block closes the cursor and the database even after an SQLiteException,
            // and the list keeps whatever rows were read before the failure.
            mCursor.close();
            mDb.close();
        }

        boxAdapter = new ListAdapter(this, products);
        ListView lvMain = (ListView) findViewById(R.id.listsavedtopic);
        lvMain.setAdapter(boxAdapter);

        Button clearlistbtn = (Button) findViewById(R.id.backclient);
        clearlistbtn.setTypeface(customFont);
        if(lang == 1){
            clearlistbtn.setText("回到上一頁");
        }


        // Finishes this screen and reopens SessionSavedResult for the same client;
        // overridePendingTransition(0, 0) turns off the switch animation.
        clearlistbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent sendcate = new Intent(SessionSavedResultMultiShare.this, SessionSavedResult.class);
                sendcate.putExtra("clientid", clientid);
                startActivity(sendcate);
                overridePendingTransition(0, 0);


            }
        });

        Button sharetoemailbtn = (Button) findViewById(R.id.sharebtn);
        sharetoemailbtn.setTypeface(customFont);
        if(lang == 1){
           sharetoemailbtn.setText("回報");
        }

        sharetoemailbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // start from an empty selection on every click
                sharelistarray.clear();
                sharelistarrayindex.clear();

                // get checked items
                for (Product p : boxAdapter.getBox()) {
                        sharelistarray.add(p.name);
                    sharelistarrayindex.add(p.price);
                }

                // An empty selection skips the report entirely and shows the language-specific
                // toast instead.
                if (sharelistarray.size() != 0) {
                    toshare = sharelistarray.toArray(new String[0]);
                    tosharedate = sharelistarrayindex.toArray(new String[0]);


                // The report is assembled as one HTML string in this order: the clinic block, the
                // client block, then one block per checked topic.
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
                    /*List of Topics */
                    stringBuilder.append("<br><h3><font style=\"font-weight: bold;\" color=\"#a37e23\">Session Result<//font><//h3>");
                    // Example: with two checked topics, toshare is {A, B} and tosharedate is {d1,
                    // d2}. Pass 0 calls pulltopicinformation(A, d1) to set gnames and totalscan,
                    // then elementpull(A, d1) to fill toshareele, then desdata for each element.
                    // Pass 1 repeats this for B and d2.
                    for (int i = 0; i < toshare.length; i++) {
                    /*Loop of topics*/
                            pulltopicinformation(toshare[i], tosharedate[i]);

                        // gnames and totalscan come from the pulltopicinformation call just above.
                        // If no row matched, they keep the previous topic's values, or print as
                        // "null" on the first pass.
                        stringBuilder.append("<font color=\"#a37e23\">Healing Course: <//font>" + gnames + ": " +toshare[i]);
                        stringBuilder.append("<br><font color=\"#a37e23\">Session Date: <//font>" + tosharedate[i]);
                        stringBuilder.append("<br><font color=\"#a37e23\">Total Scan: <//font>" + totalscan);
/*begin of element*/
                        elementpull(toshare[i], tosharedate[i]);

                        // When elementpull found no rows, toshareele is empty and this loop adds
                        // nothing for the topic.
                        for (int k = 0; k < toshareele.length; k++) {
                           /* Loop of elements */
                          stringBuilder.append("<br>" + (k + 1) + "." + "<font color=\"#a37e23\">" + toshareele[k] +"<//font>");

/*interpretation*/
                            desdata(toshareele[k]);

                            // desdata resets des and rem to empty strings first, so an element
                            // with no library entry prints empty Description and Remedy fields.
                            stringBuilder.append("<br><font color=\"#a37e23\">Description: <//font>" + des);
                            stringBuilder.append("<br><font color=\"#a37e23\">Remedy: <//font>" + rem + "<br>");

                        }

                        /*End of Ele loop*/

                        stringBuilder.append("<font color=\"#a37e23\">______________________<//font><br><br><br>");
                        /*End of Loop of topics*/
                    }

                    stringBuilder.append("<br><br><br><br><font color=\"#a37e23\"><strong>Example Studio<//strong><br>Website: www.studio.example<br>E-mail: info@studio.example<//font>");


                    // Construct the final string
                    String finalString = stringBuilder.toString();

                    // ACTION_SEND with type text/html. The recipient is the client email read by
                    // clientinformation, and EXTRA_TEXT carries the Spanned produced by
                    // Html.fromHtml rather than the raw markup, so the receiving app gets styled
                    // text.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");

                    // Send the email
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Mandala Scan Report");
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(finalString));
                    startActivity(Intent.createChooser(intent, "Select Email Client.."));


                    } else {
                    if(lang == 1){
                        Toast.makeText(getApplicationContext(), "请选择元素..", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), "Please select elements..", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });


    }


    /**
     * Outputs of pulltopicinformation, read by the share loop right after each call.
     */
    public String gnames;
    public String totalscan;


    /**
     * Finds the ClientSavedTopic row for this client, topic name and date, and copies column 1
     * into gnames and column 4 into totalscan. If several rows match, the loop leaves the last
     * row's values; if none match, both fields keep their earlier values.
     */
    public void pulltopicinformation(String list, String date) {
        //Pull data from topic list

        sHelper = new DbHelperSession(this);
        mDb = sHelper.getWritableDatabase();
        try {
            mCursor = mDb.rawQuery("SELECT * FROM ClientSavedTopic WHERE client_id LIKE ? and topicname LIKE ? and datescan LIKE ?",
                    new String[]{String.valueOf(clientid), String.valueOf(list), String.valueOf(date)});
            mCursor.moveToFirst();


            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        gnames = mCursor.getString(1);
                        totalscan = mCursor.getString(4);
                    } while (mCursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {

            // Returning here still runs the finally block, so the cursor and database are closed
            // on failure too.
            return;
        } finally {

            mCursor.close();
            mDb.close();
        }

    }


    /**
     * Collects the ClientSavedList rows for this client, topic and date, taking column 3 into the
     * element list and column 4 into the index list, one entry per row. The arrays are built after
     * the database is closed, so a query failure or no match leaves both arrays empty.
     */
    public void elementpull(String topic, String date) {
        ArrayList<String> elementtemp = new ArrayList<String>();
        ArrayList<String> indextemp = new ArrayList<String>();
        sHelper = new DbHelperSession(this);
        mDb = sHelper.getWritableDatabase();
        try {
            mCursor = mDb.rawQuery("SELECT * FROM ClientSavedList WHERE client_id LIKE ? and topic LIKE ? and date LIKE ?",
                    new String[]{String.valueOf(clientid), String.valueOf(topic), String.valueOf(date)});
            mCursor.moveToFirst();


            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {

                        elementtemp.add(mCursor.getString(3));
                        indextemp.add(mCursor.getString(4));
                    } while (mCursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
        } finally {
            mCursor.close();
            mDb.close();
        }

        toshareele = elementtemp.toArray(new String[0]);
        toshareeleindex = indextemp.toArray(new String[0]);
    }

    /*Client details*/
    public String name;
    public String surname;
    public String bdate;
    public String birthdate;
    public String birthmonth;
    public String birthyear;
    public String address;
    public String tel;
    public String email;
    public String summa;
    public String clientName;

    /**
     * Loads the ClientDetail row for clientid into the client fields, using columns 1 to 9 in
     * order; if several rows match, the last one wins. It then derives bdate and clientName from
     * those fields.
     */
    public void clientinformation() {
        sHelper = new DbHelperSession(this);
        mDb = sHelper.getWritableDatabase();

        try {
            mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?",
                    new String[]{String.valueOf(clientid)});
            mCursor.moveToFirst();


            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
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
        } catch (SQLiteException se) {
        } finally {
            mCursor.close();
            mDb.close();
        }

        // Month, day, then year: birthmonth "May", birthdate "3" and birthyear "1990" give "May 3,
        // 1990". A missing row leaves the parts null, which print as "null".
        bdate = new StringBuilder(String.valueOf(birthmonth)).append(" ").append(birthdate).append(", ").append(birthyear).toString();
        // Surname comes first, followed by a space and the given name.
        clientName = new StringBuilder(String.valueOf(surname)).append(" ").append(name).toString();
    }

    public DbHelperLibrary lbHelper;
    public SQLiteDatabase lbDb;
    public Cursor lbCursor;

    public String des;
    public String rem;

    /**
     * Looks up listname in the list table of the separate library database and sets des from
     * column 2 and rem from column 3; when several rows match, the last row wins.
     */
    public void desdata(String listname) {
        //Pull description and remedy from the library list
        des = "";
        rem = "";

        // Uses its own helper, connection and cursor fields, because this runs inside the share
        // loop, between other queries on the session database.
        lbHelper = new DbHelperLibrary(this);
        lbDb = lbHelper.getWritableDatabase();
        try {
            lbCursor = lbDb.rawQuery("SELECT * FROM list WHERE list_name LIKE ?",
                    new String[]{String.valueOf(listname)});
            lbCursor.moveToFirst();

            if (lbCursor != null) {
                if (lbCursor.moveToFirst()) {
                    do {

                        des = lbCursor.getString(2);
                        rem = lbCursor.getString(3);
                    } while (lbCursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {

            return;
        } finally {

            lbCursor.close();
            lbDb.close();
        }

    }


    // one row of the list: saved topic name, session date in price, checked state in box
    public class Product {
        /**
         * Only box changes after construction; it is written by the adapter's checkbox listener
         * and read by getBox.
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




    //handle button on device
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key does the same as the back button: it finishes and reopens
        // SessionSavedResult with clientid, and the event still falls through to the default
        // handling below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent sendcate = new Intent(SessionSavedResultMultiShare.this, SessionSavedResult.class);
            sendcate.putExtra("clientid", clientid);
            startActivity(sendcate);
            overridePendingTransition(0, 0);


        }


        return super.onKeyDown(keyCode, event);
    }


    /**
     * Draws one checkbox row per Product and reads and writes the box flags on the list it was
     * given, which is the activity's products list.
     */
    public class ListAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Product> objects;

        ListAdapter(Context context, ArrayList<Product> products) {
            ctx = context;
            objects = products;
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // The row position is used as the id.
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view
            View view = convertView;
            // A recycled row may still show another product's state, so every bind below resets
            // the text and the checkbox from the current product.
            if (view == null) {
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

            Product p = getProduct(position);

            TextView listname = (TextView) view.findViewById(R.id.listname);
            listname.setTypeface(customFont);
            listname.setText(p.name);

            CheckBox cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);


                // The order matters: the tag is set to the new position before setChecked. A
                // recycled checkbox firing the listener then writes p.box back to its own product.
                // If the order were reversed, the old row's product would receive this row's
                // value.
                cbBuy.setVisibility(View.VISIBLE);

                // присваиваем чекбоксу обработчик
                cbBuy.setOnCheckedChangeListener(myCheckChangList);
                // пишем позицию
                cbBuy.setTag(position);
                // заполняем данными из товаров: в корзине или нет
                cbBuy.setChecked(p.box);




            return view;
        }

        // товар по позиции
        Product getProduct(int position) {

            return ((Product) getItem(position));
        }

        // содержимое корзины
        ArrayList<Product> getBox() {
            // Builds a new list on each call, holding the checked products in list order.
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
            // The tag was stored from an int position and comes back as an Integer, which indexes
            // the product whose flag follows the checkbox.
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // меняем данные товара (в корзине или нет)
                getProduct((Integer) buttonView.getTag()).box = isChecked;
            }
        };
    }
}
