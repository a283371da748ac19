/*
 * Shows a client's name above a list of that client's rows from ClientSavedTopic, both looked up
 * by the "clientid" extra, and routes from there to other screens. onCreate reads the client row
 * for the name, reads the topic rows into mylist, and binds mylist to the ListView through an
 * adapter that draws each row itself in the custom font. A tap opens the chosen entry in
 * SessionSavedResultElement, a long press opens SessionSavedResultMultiDelete, and the two buttons
 * open SessionDetail or SessionSavedResultMultiShare; each of these finishes this screen and
 * passes the client id along. One connection, mDb, serves both reads and is closed in onDestroy.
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

public class SessionSavedResult extends Activity {

    public int lang;
    public Typeface customFont;
    public String clientid;
    public String name;
    public String surname;
    public String birthdate;
    public String birthmonth;
    public String birthyear;
    public String address;
    public String tel;
    public String email;
    public String summa;
    public String lastdate;


    public DbHelperSession mHelper;
    public SQLiteDatabase mDb;
    public Cursor mCursor;
    public ListView list_viewcate = null;
    /**
     * mylist holds one map per topic row, in cursor order; the adapter and the tap handler both
     * index into it by list position, so it must stay in step with what the ListView shows.
     */
    public ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    /**
     * map is replaced by a fresh HashMap for every row while reading, so this first empty instance
     * is never added to mylist.
     */
    public HashMap<String, String> map = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessionsavedresult);

        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefforshow.getInt("language", 0);
        //cover all font
        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

        TextView cdhead = (TextView) findViewById(R.id.listhead);
        cdhead.setTypeface(customFont);
        if(lang == 1){
            cdhead.setText("療程記錄");}

        Intent intent = getIntent();
        clientid = intent.getStringExtra("clientid");

        mHelper = new DbHelperSession(this);
        mDb = mHelper.getWritableDatabase();

        try{
            // Only name and surname are used from this row; columns are read by index, so they
            // depend on the ClientDetail column order.
            mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?", new String[]{String.valueOf(clientid)});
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
                        lastdate = mCursor.getString(10);
                    } while (mCursor.moveToNext());
                } }
        } catch (SQLiteException e) {

        } finally {
            // Only the cursor is closed here; mDb stays open for the topic query below.
            mCursor.close();
        }

        // With no matching client row both parts are still null, and Java string concatenation
        // then shows "null null".
        String fname = surname +" "+ name;

        TextView listshow = (TextView) findViewById(R.id.clientname);
        listshow.setText(fname);
        listshow.setTypeface(customFont);

        //show list
        try{
            mCursor = mDb.rawQuery("SELECT * FROM ClientSavedTopic WHERE client_id LIKE ?", new String[]{String.valueOf(clientid)});

            mCursor.moveToFirst();
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        // A new map per row is required: reusing one instance would make every
                        // list entry the same map, holding the last row's values.
                        map = new HashMap<String, String>();
                        String groupname = mCursor.getString(1);
                        String topicsh = mCursor.getString(2);
                        // topicsh and topic both hold column 2; topicsh is what the row shows and
                        // topic is what a tap passes on, while groupnamese holds column 1, date
                        // column 3 and ttime column 4.
                        map.put("topicsh", topicsh);
                        map.put("groupnamese", groupname);
                        map.put("topic", mCursor.getString(2));
                        map.put("date", mCursor.getString(3));
                        map.put("ttime", mCursor.getString(4));
                        mylist.add(map);
                    } while (mCursor.moveToNext());
                }}

        } catch (SQLiteException e) {

        } finally {
            mCursor.close();
        }

        list_viewcate = (ListView) findViewById(R.id.listsavedtopic);
        SimpleAdapter categorieslist =
                new SimpleAdapter(this, mylist, R.layout.row_listincludenumber,
                        new String[] {"topicsh","date"},
                        new int[] {R.id.TOPIC,R.id.TIME})
                {
                    @Override
                    public View getView(int pos, View convertView, ViewGroup parent) {
                        View v = convertView;
                        if (v == null) {
                            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            v = vi.inflate(R.layout.row_listincludenumber, null);
                        }

                        TextView tv = (TextView) v.findViewById(R.id.TOPIC);
                        tv.setText(mylist.get(pos).get("topicsh"));
                        tv.setTypeface(customFont);

                        TextView tvs = (TextView) v.findViewById(R.id.TIME);
                        tvs.setText(mylist.get(pos).get("date"));
                        tvs.setTypeface(customFont);

                        return v;
                    }
                };
        list_viewcate.setAdapter(categorieslist);

        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int position,
                                    long mylng) {
                // Values come from mylist at the tapped position, which matches the adapter's
                // order, and go to the detail screen together with the client id.
                String topic= mylist.get(position).get("topic").toString();
                String date= mylist.get(position).get("date").toString();
                String groupnamesend= mylist.get(position).get("groupnamese").toString();
                String ttime= mylist.get(position).get("ttime").toString();

                finish();
                Intent sendclientdetaillist = new Intent(SessionSavedResult.this, SessionSavedResultElement.class);
                sendclientdetaillist.putExtra("topic", topic);
                sendclientdetaillist.putExtra("date", date);
                sendclientdetaillist.putExtra("clientid", clientid);
                sendclientdetaillist.putExtra("groupnamesend", groupnamesend);
                sendclientdetaillist.putExtra("ttime", ttime);
                startActivity(sendclientdetaillist);
            }
        });

        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> myAdapter, View myView, int pos,
                                           long id) {

                finish();
                Intent sendcate = new Intent(SessionSavedResult.this, SessionSavedResultMultiDelete.class);
                sendcate.putExtra("clientid", clientid);

                startActivity(sendcate);
                overridePendingTransition(0, 0);//disable fade animation

                return true;
            }
        });

        Button backnow = (Button) findViewById(R.id.backclient);
        backnow.setTypeface(customFont);
        if(lang == 1){
            backnow.setText("回到上一頁");}

        backnow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // This finishes the list and starts a new SessionDetail with the same client id
                // instead of returning to an earlier instance.
                finish();
                Intent sendcate = new Intent(SessionSavedResult.this, SessionDetail.class);
                sendcate.putExtra("clientid", clientid);

                startActivity(sendcate);

            }
        });

        Button sharebtn = (Button) findViewById(R.id.sharebtn);
        sharebtn.setTypeface(customFont);
        if(lang == 1){
            sharebtn.setText("回報");}

        sharebtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                finish();
                // The share screen gets only the client id and reads what it needs itself.
                Intent sendcate = new Intent(SessionSavedResult.this, SessionSavedResultMultiShare.class);
                sendcate.putExtra("clientid", clientid);

                startActivity(sendcate);
                overridePendingTransition(0, 0);//disable fade animation

            }
        });
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )  {
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // Back does the same as the back button; the event is then still passed on to
            // super.onKeyDown.
            finish();
            Intent sendcate = new Intent(SessionSavedResult.this, SessionDetail.class);
            sendcate.putExtra("clientid", clientid);
            startActivity(sendcate);
        }
        return super.onKeyDown( keyCode, event );
    }

    // However the screen ends, its connection is let go with it.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDb.close();
        mHelper.close();
    }
}
