/*
 * Shows the saved list for one client, topic and date, and lets the user edit each row's value
 * before starting playback. onCreate reads five extras (topic, date, clientid, groupnamesend and
 * ttime) and looks up the client's name in ClientDetail. It then fills the header labels and loads
 * the ClientSavedList rows into the parallel arrays list and time. MyListAdapter shows these
 * arrays and writes each row's edits back into time, so the play button sends the edited values on
 * to SessionSavedResultPlaylistProcess. Both the back button and the hardware back key close this
 * screen and reopen SessionSavedResultElement with the five extras it received.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;

public class SessionSavedResultPreplaylist extends Activity {

    public Cursor mCursor, mCursort;
    public SQLiteDatabase mDb, mDbt;
    public DbHelperSession mHelper;
    public DbHelperLibrary mHelpert;
    public Button send;
    public BluetoothSPP bt;
    public Typeface customFont;
    public AlertDialog alert;
    public Handler handlerme;
    /**
     * Read from the "setting" preferences. A value of 1 swaps in the fixed alternate-language
     * labels; any other value keeps the layout's own text.
     */
    public int lang;
    public ListView list_viewcate = null;

    public ArrayList<String> listp = new ArrayList<>();
    public ArrayList<String> timep = new ArrayList<>();
    /**
     * Parallel to time: entry i is column 3 of the i-th ClientSavedList row and becomes that row's
     * label.
     */
    public String[] list;
    /**
     * Entry i is the single-digit value paired with list[i]. The adapter overwrites it as the user
     * types, and the play button sends it on.
     */
    public String[] time;
    public String folders, files, fol, fil;
    public String date, clientid, clientName, groupnamesend, ttime, topic;
    public String name, surname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessionsavedresultpreplaylist);


        // If the key is missing, lang is 0 and the default labels stay.
        SharedPreferences m = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = m.getInt("language", 0);

        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
        TextView svlhead = (TextView) findViewById(R.id.svlhead);
        svlhead.setTypeface(customFont);
        if (lang == 1) {svlhead.setText("推薦程式清單");}


        Intent intent = this.getIntent();
        topic = intent.getStringExtra("topic");
        date = intent.getStringExtra("date");
        clientid = intent.getStringExtra("clientid");
        groupnamesend = intent.getStringExtra("groupnamesend");
        ttime = intent.getStringExtra("ttime");

        mHelper = new DbHelperSession(this);
        mDb = mHelper.getWritableDatabase();

        try {
            // LIKE with a bound argument and no wildcard works as an equality test, which in
            // SQLite ignores ASCII case.
            mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?",
                    new String[]{String.valueOf(clientid)});
            mCursor.moveToFirst();


            if (mCursor != null && mCursor.moveToFirst()) {
                // If more than one row matches, the last row's name and surname win. If none
                // match, both stay null and clientName below reads "null null".
                do {
                    name = mCursor.getString(1);
                    surname = mCursor.getString(2);
                } while (mCursor.moveToNext());
            }

        } catch (SQLiteException ee) {
            Toast.makeText(this.getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
        } finally {
            // The connection is closed here, so the second query below opens a new helper and
            // database.
            if (mCursor != null) mCursor.close();
            mDb.close();
        }

        // The surname comes first, followed by a single space and then the name.
        clientName = surname + " " + name;

        TextView clinameshow = (TextView) findViewById(R.id.cnsavedlist);
        clinameshow.setTypeface(customFont);
        clinameshow.setText(clientName);

        TextView dateshow = (TextView) findViewById(R.id.dsavedlist);
        dateshow.setTypeface(customFont);
        dateshow.setText(date);

        TextView totalsc = (TextView) findViewById(R.id.tscan);
        totalsc.setTypeface(customFont);
        totalsc.setText(ttime);

        // Displayed in the form "group: topic".
        String forshowgname = groupnamesend +": "+topic;
        TextView groupshow = (TextView) findViewById(R.id.gsavedlist);
        groupshow.setTypeface(customFont);
        groupshow.setText(forshowgname);

        mHelper = new DbHelperSession(this);
        mDb = mHelper.getWritableDatabase();

        try {

            // Column 3 feeds the row labels and column 4 the values. Rows keep whatever order
            // SQLite returns, since there is no ORDER BY.
            mCursor = mDb.rawQuery("SELECT * FROM ClientSavedList WHERE client_id LIKE ? and topic LIKE ? and date LIKE ?",
                    new String[]{String.valueOf(clientid), String.valueOf(topic), String.valueOf(date)});
            mCursor.moveToFirst();
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    String ww = mCursor.getString(3);
                    listp.add(ww);
                    // reduce the stored value to a single digit by repeated digit sums
                    ww = mCursor.getString(4);
                    // Example: "199" sums to 19, then to 10, then to 1, and a one-character string
                    // ends the loop. A value that is already one character long is kept as is.
                    while (ww.length() != 1) {
                        int r = 0;
                        for (int i = 0; i < ww.length(); i++) {
                            r = r + Character.getNumericValue(ww.charAt(i));
                        }
                        ww = Integer.toString(r);
                    }
                    timep.add(ww);
                } while (mCursor.moveToNext());
            }


        } catch (SQLiteException ee) {
            Toast.makeText(this.getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
        } finally {
            mCursor.close();
            mDb.close();
        }

        // Both arrays are built after the cursor loop, so they have the same length. When no rows
        // match, both are empty.
        list = listp.toArray(new String[0]);
        time = timep.toArray(new String[0]);

        // The adapter reads the list and time fields directly, so it is attached only after they
        // are filled.
        SessionSavedResultPreplaylist.MyListAdapter myListAdapter = new SessionSavedResultPreplaylist.MyListAdapter();
        ((ListView) findViewById(R.id.activitycategories_listview)).setAdapter(myListAdapter);


        Button playbtn = (Button) findViewById(R.id.playbtn);
        playbtn.setTypeface(customFont);
        if (lang == 1) {playbtn.setText("開始");}
        playbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing first keeps this screen out of the back stack. The
                // overridePendingTransition(0, 0) call below turns off the switch animation.
                finish();
                Intent sendtoprocess = new Intent(SessionSavedResultPreplaylist.this, SessionSavedResultPlaylistProcess.class);
                sendtoprocess.putExtra("topic", topic);
                sendtoprocess.putExtra("date", date);
                sendtoprocess.putExtra("clientid", clientid);
                sendtoprocess.putExtra("clientName", clientName);
                sendtoprocess.putExtra("groupnamesend", groupnamesend);
                sendtoprocess.putExtra("ttime", ttime);
                // time holds any edits typed into the list rows, not only the stored values.
                sendtoprocess.putExtra("list", list);
                sendtoprocess.putExtra("time", time);
                startActivity(sendtoprocess);
                overridePendingTransition(0, 0);
            }
        });


        Button backnow = (Button) findViewById(R.id.backbtn);
        backnow.setTypeface(customFont);
        if (lang == 1) {backnow.setText("回到上一頁");}
        backnow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                // Only the five received extras are sent back; clientName and the arrays are not
                // sent.
                Intent sendclientdetaillist = new Intent(SessionSavedResultPreplaylist.this, SessionSavedResultElement.class);
                sendclientdetaillist.putExtra("topic", topic);
                sendclientdetaillist.putExtra("date", date);
                sendclientdetaillist.putExtra("clientid", clientid);
                sendclientdetaillist.putExtra("groupnamesend", groupnamesend);
                sendclientdetaillist.putExtra("ttime", ttime);
                startActivity(sendclientdetaillist);
            }
        });
    }


    /**
     * Handles the hardware back key the same way as the back button, then still passes the event
     * to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //replaces the default 'Back' button action
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent sendclientdetaillist = new Intent(SessionSavedResultPreplaylist.this, SessionSavedResultElement.class);
            sendclientdetaillist.putExtra("topic", topic);
            sendclientdetaillist.putExtra("date", date);
            sendclientdetaillist.putExtra("clientid", clientid);
            sendclientdetaillist.putExtra("groupnamesend", groupnamesend);
            sendclientdetaillist.putExtra("ttime", ttime);
            startActivity(sendclientdetaillist);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Binds list and time to rows of row_listincludeedittext: the label goes in TOPIC and the
     * editable value in TIME.
     */
    public class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array counts as empty, so the list shows no rows.
            return list == null || list.length == 0 ? 0 : list.length;
        }

        @Override
        public Object getItem(int i) {
            return list[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder holder1;
            // A new row view gets a holder and exactly one TextWatcher. A recycled view gets both
            // back from its tag.
            if (view == null) {
                holder1 = new SessionSavedResultPreplaylist.MyListAdapter.ViewHolder();
                view = getLayoutInflater().inflate(R.layout.row_listincludeedittext, null);
                holder1.textView1 = (TextView) view.findViewById(R.id.TOPIC);
                holder1.textView1.setTypeface(customFont);
                holder1.editText1 = (EditText) view.findViewById(R.id.TIME);
                holder1.editText1.setTypeface(customFont);
                view.setTag(holder1);
                // One watcher per row view; it writes to the row the view now shows.
                holder1.editText1.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void afterTextChanged(Editable s) {
                        time[holder1.ref] = s.toString();
                    }
                });
            } else {
                holder1 = (SessionSavedResultPreplaylist.MyListAdapter.ViewHolder) view.getTag();
            }
            // ref must be set before the setText calls below, because setText on the EditText
            // fires the watcher. In the other order, the previously shown row's slot in time would
            // be overwritten with this row's value.
            holder1.ref = i;
            holder1.textView1.setText(list[i]);
            holder1.editText1.setText(time[i]);

            return view;
        }

        /**
         * Caches the row's two views and ref, the index into list and time that the row currently
         * shows.
         */
        private class ViewHolder {
            TextView textView1;
            EditText editText1;
            int ref;
        }
    }

}
