/*
 * Plays a saved playlist on a Bluetooth serial device. Entry names and their minute lengths arrive
 * as parallel intent arrays and are listed on screen. Play walks the entries in order: methodt
 * highlights a row and calls databasepulling, which sends that entry's folder and file from the
 * library database and starts a countdown, and methodt reschedules itself when the entry's minutes
 * are up. The buttons, the scheduled runnables and onDestroy share the index i, the check flags,
 * handlerme and Count.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionSavedResultPlaylistProcessH extends Activity {
    public ListView list_viewcate = null;
    public String topic; 
    public String groupnamesend; 
    public String clientid; 
    public String date; 
    public String ttime;
    /**
     * Minutes per entry as decimal strings, index-aligned with list; each must parse as an int,
     * and time must be at least as long as list.
     */
    public String[] time;
    public String[] list; 
    public ListView listView;
    public Dialog dialog;
    public CountDownTimer Count;
    /**
     * i is the entry being played; checkplaybtn is 1 while playing, so the Play button acts as
     * Pause; checkpause and checkstop are set by Pause and Stop and read by the advance scheduled
     * in methodt.
     */
    public int i = 0,checkplaybtn = 0,checkstop = 0,checkpause = 0; 
    public Typeface customFont;
    public AlertDialog alert;
    public ArrayList<HashMap<String, String>> MyArrList;
    public DbHelperLibrary mHelpert;
    public DbHelperSession mHelper;
    public BluetoothSPP bt;
    /**
     * mstar is the value passed to autoConnect, or the sentinel "No device" when none is stored;
     * fol and fil hold the folder and file found by the last databasepulling call.
     */
    public String mstar,name,clientName,surname,folders,files,fol,fil;
    public Cursor mCursort;
    public Cursor mCursor;
    public int lang;
    public TextView numcountdown;
    public SQLiteDatabase mDb;
    public SQLiteDatabase mDbt;
    public Button send,stopbtn,playbtn;
    public Handler handlerme;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessionsavedresultplaylistprocess);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences config = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // A language value of 1 selects the Chinese strings throughout; any other value keeps
        // English.
        lang = config.getInt("language", 0);
        mstar=config.getString("mstar","No device");
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        if(lang == 1){
            dialog.setTitle("加载");
        }else{
            dialog.setTitle("Mandala Scan Loading");
        }
        dialog.setCanceledOnTouchOutside(false);
        // The loading dialog is dismissed only by a connection callback, or straight away when no
        // device is stored.
        dialog.show();

        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
        TextView svlhead = (TextView) findViewById(R.id.svlhead);
        svlhead.setTypeface(customFont);
        if(lang == 1){
            svlhead.setText("推薦程式清單");
        }

        Intent intent = getIntent();
        topic = intent.getStringExtra("topic");
        date = intent.getStringExtra("date");
        clientid = intent.getStringExtra("clientid");
        groupnamesend = intent.getStringExtra("groupnamesend");
        ttime = intent.getStringExtra("ttime");
        clientName=intent.getStringExtra("clientName");
        time = intent.getStringArrayExtra("time");
        list = intent.getStringArrayExtra("list");


        TextView clinameshow = (TextView) findViewById(R.id.cnsavedlist);
        clinameshow.setTypeface(customFont);
        clinameshow.setText(clientName);

        TextView dateshow = (TextView) findViewById(R.id.dsavedlist);
        dateshow.setTypeface(customFont);
        dateshow.setText(date);

        TextView totalsc = (TextView) findViewById(R.id.tscan);
        totalsc.setTypeface(customFont);
        totalsc.setText(ttime);

        String forshowgname = groupnamesend + ": " + topic;
        TextView groupshow = (TextView) findViewById(R.id.gsavedlist);
        groupshow.setTypeface(customFont);
        groupshow.setText(forshowgname);

        numcountdown = (TextView)findViewById(R.id.numcountdown);
        numcountdown.setTypeface(customFont);

        listView = (ListView) findViewById(R.id.activitycategories_listview);
        MyArrList = new ArrayList<HashMap<String, String>>();
        // One row per entry; time[h] is read for every index of list, so a shorter time array
        // throws here.
        for(int h = 0 ; h < list.length ;h++ ) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("listname", list[h]);
                map.put("numele", time[h]);
            MyArrList.add(map);
        }
       SimpleAdapter lmlist = new SimpleAdapter(this, MyArrList, R.layout.row_listincludenumber,
                new String[] { "listname", "numele" }, new int[] {R.id.TOPIC, R.id.TIME}){

            // Inflates a row only when no recycled view is given and sets the custom font on both
            // fields, which the plain SimpleAdapter binding would not do.
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_listincludenumber, null);
                }
                TextView tv = (TextView) v.findViewById(R.id.TOPIC);
                tv.setText(MyArrList.get(pos).get("listname"));
                tv.setTypeface(customFont);
                TextView tvs = (TextView) v.findViewById(R.id.TIME);
                tvs.setText(MyArrList.get(pos).get("numele"));
                tvs.setTypeface(customFont);
                return v;
            }
        };

        listView.setAdapter(lmlist);

        stopbtn = (Button)findViewById(R.id.stopbtn);
        stopbtn.setTypeface(customFont);
        stopbtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if(lang == 1){
                    playbtn.setText("開始");
                }else{
                    playbtn.setText("Play");
                }
                // Stop sets i back to 0, so the next Play starts from the first entry, unlike
                // Pause.
                checkstop = 1;
                checkplaybtn = 0;
                i = 0;
                bt.send("orrrp");
                // Nothing may have been scheduled yet if playback never started
                if (handlerme != null) {
                    handlerme.removeMessages(0);
                }
                if (Count != null) {
                    Count.cancel();
                }
                numcountdown.setText("");

            }

        });

        playbtn = (Button)findViewById(R.id.playbtn);
        playbtn.setTypeface(customFont);
        if(lang == 1){
            playbtn.setText("開始");
        }
        playbtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // With checkplaybtn at 0 the button starts playback, otherwise it pauses.
                if(checkplaybtn == 0){
                    if(lang == 1){
                        playbtn.setText("暫停");
                    }else{
                        playbtn.setText("Pause");
                    }
                    checkstop = 0;
                    checkplaybtn = 1;
                    checkpause = 0;
                    // methodt resumes at the current i: after a Pause during entry 2, Play
                    // restarts entry 2 from its start with its full time.
                    methodt();
                }else{
                    if(lang == 1){
                    Toast.makeText(getApplicationContext(), "暫停", Toast.LENGTH_SHORT).show();
                    playbtn.setText("開始");
                    }else{
                        Toast.makeText(getApplicationContext(), "Pause", Toast.LENGTH_SHORT).show();
                        playbtn.setText("Play");
                    }
                    // Pause sends the same fixed command that Stop and each new entry send before
                    // anything else.
                    bt.send("orrrp");
                    checkpause = 1;
                    checkplaybtn = 0;
                    if (handlerme != null) {
                        handlerme.removeMessages(0);
                    }
                    // The countdown only exists once the delayed sends have run
                    if (Count != null) {
                        Count.cancel();
                    }
                    numcountdown.setText("");
                }
            }

        });


        //BLUETOOTH STARS HERE

        if(!mstar.equals("No device")){
        // bt is created only here, so it stays null without a stored device; Play and Stop are
        // hidden then, and onDestroy checks the same sentinel before clearblu.
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(mstar);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                // Do something when successfully connected

                    dialog.dismiss();
            }

            // A dropped connection is not reported, and playback keeps sending.
            public void onDeviceDisconnected() {
                // Do something when connection was disconnected
            }

            public void onDeviceConnectionFailed() {
                // Do something when connection failed
                if(lang == 1){
                    Toast.makeText(getApplicationContext(), "无法连接机!", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Fail To Connect Mandala Sphere!", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        }else{
            dialog.dismiss();
        stopbtn.setVisibility(View.GONE);
        playbtn.setVisibility(View.GONE);
    }

        Button backnow = (Button)findViewById(R.id.backbtn);
        backnow.setTypeface(customFont);
        if(lang == 1){
            backnow.setText("回到上一頁");
        }
        backnow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Returns to the pre-playlist screen with topic, date, clientid, groupnamesend and
                // ttime; clientName, time and list are not passed back.
                finish();
                Intent sendclientdetaillist = new Intent(SessionSavedResultPlaylistProcessH.this, SessionSavedResultPreplaylistH.class);
                sendclientdetaillist.putExtra("topic", topic);
                sendclientdetaillist.putExtra("date", date);
                sendclientdetaillist.putExtra("clientid", clientid);
                sendclientdetaillist.putExtra("groupnamesend", groupnamesend);
                sendclientdetaillist.putExtra("ttime", ttime);
                startActivity(sendclientdetaillist);
                overridePendingTransition(0, 0);
            }
        });

    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware back key does the same as the back button, and the event still goes on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent sendclientdetaillist = new Intent(SessionSavedResultPlaylistProcessH.this, SessionSavedResultPreplaylistH.class);
            sendclientdetaillist.putExtra("topic", topic);
            sendclientdetaillist.putExtra("date", date);
            sendclientdetaillist.putExtra("clientid", clientid);
            sendclientdetaillist.putExtra("groupnamesend", groupnamesend);
            sendclientdetaillist.putExtra("ttime", ttime);
            startActivity(sendclientdetaillist);
            overridePendingTransition(0, 0);

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Plays entry i and schedules the next one; each call replaces handlerme with a new Handler,
     * so later removeMessages calls reach only the latest one.
     */
    public void methodt(){
        // databasepulling posts the folder and file on handlerme, so Pause and Stop drop them too.
        handlerme = new Handler();
        // Guards the lookup; time[i] is still read below for the delay.
        if (i < list.length) {
            databasepulling(list[i]);
        }
        // getChildAt counts from the first visible row, so item i is found from there, and a row
        // off the screen is left as it is.
        View row = listView.getChildAt(i - listView.getFirstVisiblePosition());
        // Highlights the entry now playing.
        if (row != null) row.setBackgroundColor(Color.rgb(0,216,255));

        if (i > 0) {
            View before = listView.getChildAt(i - 1 - listView.getFirstVisiblePosition());
            // 0x000000 has zero alpha, so the previous row turns transparent rather than black.
            if (before != null) before.setBackgroundColor(0x000000);
        }
        // The delay is the entry's minutes in milliseconds: time[i] of "3" waits 180000 ms before
        // this runs.
        handlerme.postDelayed(new Runnable() {

            public void run() {
                // With two entries, after entry 0 this advances to i = 1 and calls methodt again;
                // after entry 1, 1 < 1 fails and playback ends in the else branch.
                if (i < list.length-1&&checkstop==0) {
                    if(checkpause == 0){
                        i++;
                        methodt();
                    }
                } else {
                    if(lang == 1){
                        Toast.makeText(getApplicationContext(), "中止", Toast.LENGTH_SHORT).show();
                        playbtn.setText("開始");
                    }else{
                        Toast.makeText(getApplicationContext(), "Stop", Toast.LENGTH_SHORT).show();
                        playbtn.setText("Play");
                    }
                    bt.send("orrrp");

                    // Ending resets i and checkplaybtn, so the next Play starts over from the
                    // first entry.
                    i = 0;
                    checkplaybtn = 0;
                    Count.cancel();
                    numcountdown.setText("");
                }
            }
        },Integer.parseInt(time[i])*60000);

    }

    /**
     * Looks up the folder and file for one playlist entry, then sends them to the device on
     * handlerme and starts the countdown.
     */
    public void databasepulling(String x){
        mHelpert = new DbHelperLibrary(this);
        // A new helper and database are opened on every call and closed in the finally block.
        mDbt = mHelpert.getWritableDatabase();
        try {
            // x is used as a LIKE pattern, so a % or _ in the name matches other names too.
            mCursort = mDbt.rawQuery(
                    "SELECT * FROM list WHERE list_name LIKE ?", new String[] { String.valueOf(x) });
            mCursort.moveToFirst();
            if (mCursort != null) {
                if (mCursort.moveToFirst()) {
                    // Every matching row overwrites fol and fil, so the last row wins; with no
                    // match or a swallowed SQLiteException they keep the previous entry's values.
                    do {
                        fol = mCursort.getString(4);
                        fil = mCursort.getString(5);
                    } while (mCursort.moveToNext());
                }
            }

        } catch (SQLiteException se) {

        } finally {
            mCursort.close();
            mDbt.close();
        }
        // Sends the fixed command now, the folder 2700 ms later and the file 5000 ms after that,
        // so the countdown starts 7.7 s into the entry.
        bt.send("orrrp");
        handlerme.postDelayed(new Runnable() {
            public void run() {
                bt.send(fol);
                handlerme.postDelayed(new Runnable() {
                    public void run() {
                        bt.send(fil);
                        // time[i] is read when this runs, so it still refers to the entry that
                        // scheduled it only while i has not moved on.
                        numcountdown.setText(time[i]);
                        int cnum = Integer.parseInt(time[i]);
                        // For time[i] of "3" the timer runs 180000 ms and ticks each second.
                        Count = new CountDownTimer(cnum*60000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Whole seconds left by integer division, so the first tick shows
                                // about 180 for a three-minute entry.
                                String gg = Long.toString(millisUntilFinished/1000);
                                if(lang == 1){
                                    numcountdown.setText("第二次还: "+gg);
                                }else{
                                    numcountdown.setText("Second Remain: "+gg);
                                }

                            }
                    @Override
                            public void onFinish() {
                                numcountdown.setText("");

                            }
                        };
                        Count.start();
                    }
                }, 5000);
            }
        }, 2700);

    }

    /**
     * Stops the Bluetooth service and drops the link; bt must have been created, which happens
     * only when a device is stored.
     */
    public void clearblu(){
        bt.stopService();
        bt.disconnect();
    }

    /**
     * Clears pending sends and the countdown, then closes Bluetooth if it was set up.
     */
    public void onDestroy(){

        super.onDestroy();
        // A playlist left while playing sends nothing more and counts no further.
        if (handlerme != null) handlerme.removeMessages(0);
        if (Count != null) Count.cancel();
        if(!mstar.equals("No device")){
            clearblu();
        }
    }

}
