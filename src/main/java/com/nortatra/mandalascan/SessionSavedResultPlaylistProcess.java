/*
 * Shows a saved playlist of program entries handed over by the launching intent and plays it one
 * entry at a time over a Bluetooth serial link. onCreate fills the list from the parallel list and
 * time arrays, connects to the device saved under the mstar preference, and wires up the
 * Play/Pause, Stop and Back buttons. Play calls methodt, which sends the current entry through
 * databasepulling and schedules itself for the next entry after that entry's minutes. Pending
 * steps live on handlerme and the on-screen countdown in Count, while the index i, the three check
 * flags and the looked-up fol and fil are shared by all these callbacks.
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

/**
 * Entries play in list order, and each one holds the device for the number of minutes given at the
 * same index of time.
 */
public class SessionSavedResultPlaylistProcess extends Activity {
    public String date;
    public String clientid;
    public String clientName;
    public String groupnamesend;
    public String ttime;
    /**
     * Holds one map per entry with the keys listname and numele, which both the adapter and its
     * getView read.
     */
    public ArrayList<HashMap<String, String>> MyArrList;
    public ListView listView;
    public String topic;
    /**
     * list holds the entry names and time holds each entry's duration as a whole number of
     * minutes, matched by index.
     */
    public String[] list;
    public String[] time;
    public ListView list_viewcate = null;
    public String files;
    public String folders;
    /**
     * Set from the last matching library row, and kept from the previous entry when a lookup finds
     * no row.
     */
    public String fil;
    public String fol;
    public SQLiteDatabase mDb;
    public DbHelperSession mHelper;
    public SQLiteDatabase mDbt;
    public DbHelperLibrary mHelpert;
    public Cursor mCursort;
    public Cursor mCursor;
    public Handler handlerme;
    /**
     * Index of the entry now playing. Pause leaves it as it is, so Play starts that same entry
     * again from its beginning, while Stop and the end of the playlist set it back to 0.
     */
    public int i = 0;
    public Button playbtn;
    public Button stopbtn;
    public TextView numcountdown;
    public Button send;
    /**
     * Set to 1 while playing, which decides whether the Play button pauses or starts.
     */
    public int checkplaybtn = 0;
    /**
     * Set to 1 by Stop so that an already scheduled step ends playback instead of advancing.
     */
    public int checkstop = 0;
    public int checkpause = 0;

    /**
     * Created only when a device is saved; otherwise Play and Stop are hidden, so no button
     * reaches it.
     */
    public BluetoothSPP bt;
    public String name;
    public String surname;
    public int lang;
    public Dialog dialog;
    public AlertDialog alert;
    public String mstar;
    public Typeface customFont;
    /**
     * Countdown for the current entry, replaced each time an entry starts.
     */
    public CountDownTimer Count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessionsavedresultplaylistprocess);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // A language value of 1 selects the Chinese texts, and any other value selects English.
        lang = prefs.getInt("language", 0);
        // The saved device to connect to; the default "No device" skips Bluetooth and hides the
        // playback buttons.
        mstar = prefs.getString("mstar", "No device");

        dialog = new Dialog(SessionSavedResultPlaylistProcess.this);
        dialog.setContentView(R.layout.loading_popup);
        if (lang == 1)
            dialog.setTitle("加载");
        else
            dialog.setTitle("Mandala Scan Loading");
        // The loading popup blocks the screen until the device connects or fails, or is closed at
        // once when no device is saved.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
        TextView svlhead = (TextView) findViewById(R.id.svlhead);
        svlhead.setTypeface(customFont);
        if (lang == 1)
            svlhead.setText("推薦程式清單");

        Intent intent = getIntent();

        topic = intent.getStringExtra("topic");
        date = intent.getStringExtra("date");

        clientid = intent.getStringExtra("clientid");
        groupnamesend = intent.getStringExtra("groupnamesend");
        ttime = intent.getStringExtra("ttime");
        clientName = intent.getStringExtra("clientName");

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

        numcountdown = (TextView) findViewById(R.id.numcountdown);
        numcountdown.setTypeface(customFont);

        listView = (ListView) findViewById(R.id.activitycategories_listview);
        MyArrList = new ArrayList<HashMap<String, String>>();

        // time must have at least as many elements as list, because each row reads time[h].
        for (int h = 0; h < list.length; h++) {
            HashMap<String, String> map;
            map = new HashMap<String, String>();
            map.put("listname", list[h]);
            map.put("numele", time[h]);
            MyArrList.add(map);
        }

        SimpleAdapter lmlist = new SimpleAdapter(this, MyArrList,
                R.layout.row_listincludenumber, new String[]{"listname",
                "numele"}, new int[]{R.id.TOPIC,
                R.id.TIME}) {
            // Reuses a recycled row when one is given and always fills both texts and the font
            // from MyArrList by position.
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {

                View v = convertView;
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.row_listincludenumber, null);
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

        stopbtn = (Button) findViewById(R.id.stopbtn);
        stopbtn.setTypeface(customFont);
        // Stop sends "orrrp", the same command sent before each entry and on pause, then drops
        // every pending step and clears the countdown.
        stopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playbtn is only assigned further down, but this listener runs after onCreate has
                // finished, so the field is set by then.
                if (lang == 1)
                    playbtn.setText("開始");
                else
                    playbtn.setText("Play");

                checkstop = 1;
                checkplaybtn = 0;
                i = 0;
                bt.send("orrrp");
                if (handlerme != null)
                    handlerme.removeMessages(0);
                if (Count != null)
                    Count.cancel();
                numcountdown.setText("");
            }
        });

        playbtn = (Button) findViewById(R.id.playbtn);
        playbtn.setTypeface(customFont);
        if (lang == 1)
            playbtn.setText("開始");
        playbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting clears both the stop and pause flags, so the step scheduled by methodt
                // can advance again.
                if (checkplaybtn == 0) {
                    if (lang == 1)
                        playbtn.setText("暫停");
                    else
                        playbtn.setText("Pause");

                    checkstop = 0;
                    checkplaybtn = 1;
                    checkpause = 0;
                    // Starts at the current i, which is 0 after Stop or after the end of the
                    // playlist, and is the paused index after Pause.
                    methodt();
                } else {
                    // Pausing drops the pending steps but keeps i, unlike Stop.
                    if (lang == 1) {
                        Toast.makeText(getApplicationContext(), "暫停", Toast.LENGTH_SHORT).show();
                        playbtn.setText("開始");
                    } else {
                        Toast.makeText(getApplicationContext(), "Pause", Toast.LENGTH_SHORT).show();
                        playbtn.setText("Play");
                    }

                    bt.send("orrrp");
                    checkpause = 1;
                    checkplaybtn = 0;
                    handlerme.removeMessages(0);
                    if (Count != null)
                        Count.cancel();
                    numcountdown.setText("");
                }
            }
        });

        if (!mstar.equals("No device")) {
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            // Connects to the address or name stored in mstar, and the listener below closes the
            // loading popup on success or on failure.
            bt.autoConnect(mstar);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                @Override
                public void onDeviceConnected(String name, String address) {
                    dialog.dismiss();
                }

                // A dropped connection changes nothing on screen, and playback keeps its schedule.
                @Override
                public void onDeviceDisconnected() {

                }

                @Override
                public void onDeviceConnectionFailed() {
                    if (lang == 1)
                        Toast.makeText(getApplicationContext(), "无法连接机!", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getApplicationContext(), "Fail To Connect Mandala Sphere!", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });
        } else {
            // Without a device, the list is still shown but cannot be played.
            dialog.dismiss();
            stopbtn.setVisibility(View.GONE);
            playbtn.setVisibility(View.GONE);
        }

        Button backnow = (Button) findViewById(R.id.backbtn);
        backnow.setTypeface(customFont);
        if (lang == 1)
            backnow.setText("回到上一頁");
        backnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionSavedResultPlaylistProcess.this.finish();
                // Only these five extras go back to the previous screen, and clientName, list and
                // time are not passed.
                Intent sendclientdetaillist = new Intent(SessionSavedResultPlaylistProcess.this, SessionSavedResultPreplaylist.class);

                sendclientdetaillist.putExtra("topic", topic);
                sendclientdetaillist.putExtra("date", date);
                sendclientdetaillist.putExtra("clientid", clientid);
                sendclientdetaillist.putExtra("groupnamesend", groupnamesend);
                sendclientdetaillist.putExtra("ttime", ttime);
                SessionSavedResultPlaylistProcess.this.startActivity(sendclientdetaillist);
                // Zero animations make the switch back appear instant.
                overridePendingTransition(0, 0);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Back key opens the same previous screen with the same extras as the Back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SessionSavedResultPlaylistProcess.this.finish();
            Intent sendclientdetaillist = new Intent(SessionSavedResultPlaylistProcess.this, SessionSavedResultPreplaylist.class);

            sendclientdetaillist.putExtra("topic", topic);
            sendclientdetaillist.putExtra("date", date);
            sendclientdetaillist.putExtra("clientid", clientid);
            sendclientdetaillist.putExtra("groupnamesend", groupnamesend);
            sendclientdetaillist.putExtra("ttime", ttime);
            SessionSavedResultPlaylistProcess.this.startActivity(sendclientdetaillist);
            overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);

    }

    // Plays entry i, highlights its row and schedules the next entry after its duration in minutes.
    public void methodt() {
        // databasepulling posts the folder and file on handlerme, so Pause and Stop drop them too.
        handlerme = new Handler();
        // Sends the entry only while i is inside list, although the row highlight and the delay
        // below still use i.
        if (i < list.length) {
            databasepulling(list[i]);
        }
        // Highlights the current row and clears the one before it, where they are on the screen;
        // getChildAt counts from the first visible row.
        View row = listView.getChildAt(i - listView.getFirstVisiblePosition());
        if (row != null) row.setBackgroundColor(Color.rgb(0,216,255 ));

        if (i > 0) {
            View before = listView.getChildAt(i - 1 - listView.getFirstVisiblePosition());
            if (before != null) before.setBackgroundColor(0);
        }

        // For example, time[i] = "5" gives 5 * 60 * 1000 = 300000 ms before the next entry starts.
        int delay = Integer.parseInt(time[i]) * 60 * 1000;
        handlerme.postDelayed(new Runnable() {
            public void run() {
                // Advances only while a later entry exists and Stop has not been pressed. On the
                // last entry, for example i = 2 of three entries, it ends playback instead.
                if (i < list.length - 1 && checkstop == 0) {

                    if (checkpause == 0) {
                        i = i + 1;
                        methodt();
                    }

                } else {
                    if (lang == 1) {
                        Toast.makeText(getApplicationContext(), "中止", Toast.LENGTH_SHORT).show();
                        playbtn.setText("開始");
                    } else {
                        Toast.makeText(getApplicationContext(), "Stop", Toast.LENGTH_SHORT).show();
                        playbtn.setText("Play");
                    }

                    // Ending playback leaves the device with the same "orrrp" command that Stop
                    // sends and resets i so the next Play starts from the top.
                    bt.send("orrrp");
                    i = 0;
                    checkplaybtn = 0;
                    Count.cancel();
                    numcountdown.setText("");
                }
            }
        }, delay);

    }

    /**
     * Looks up the folder and file for one entry name in the library database, then sends them to
     * the device in timed steps and starts the countdown.
     */
    public void databasepulling(String x) {

        mHelpert = new DbHelperLibrary(this);
        mDbt = mHelpert.getWritableDatabase();

        try {
            // x is used as a LIKE pattern, so a name that contains % or _ can match several rows.
            mCursort = mDbt.rawQuery("SELECT * FROM list WHERE list_name LIKE ?",
                    new String[]{String.valueOf(x)});
            mCursort.moveToFirst();

            if (mCursort != null) {
                if (mCursort.moveToFirst()) {
                    // The loop overwrites fol and fil on each row, so the last matching row wins.
                    do {
                        // Columns are read by position, so the folder must be the fifth column and
                        // the file the sixth column of the list table.
                        fol = mCursort.getString(4);
                        fil = mCursort.getString(5);
                    } while (mCursort.moveToNext());
                }
            }

        } catch (SQLiteException se) {

        } finally {

            // The cursor and the database are closed even when the query throws, and the exception
            // itself is dropped.
            mCursort.close();
            mDbt.close();
        }
        // Sent before the folder, matching what Stop and Pause send.
        bt.send("orrrp");

        // Send the folder, then the file a few seconds later, then start the countdown.
        // The folder is sent 45 * 60 = 2700 ms after the command above, and the file 5000 ms after
        // that, so an entry's countdown starts about 7.7 s after methodt scheduled the next entry.
        handlerme.postDelayed(new Runnable() {
            public void run() {
                bt.send(fol);

                handlerme.postDelayed(new Runnable() {
                    public void run() {

                        // Both fol and fil are read when the step runs, not when it was posted.
                        bt.send(fil);

                        // Reads time[i] at run time, so it is the entry that methodt just started.
                        numcountdown.setText(time[i]);

                        int cnum = Integer.parseInt(time[i]);

                        // For example, cnum = 2 counts down 120000 ms in 1 s ticks.
                        Count = new CountDownTimer(cnum * 60 * 1000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                // Integer division means 119600 ms left shows as 119.
                                String seconds = Long.toString(millisUntilFinished / 1000);

                                if (lang == 1)
                                    numcountdown.setText("第二次还: " + seconds);
                                else
                                    numcountdown.setText("Second Remain: " + seconds);
                            }

                            // Clears the text when the countdown ends; the next entry may start a
                            // few seconds later because the schedule in methodt has its own timer.
                            public void onFinish() {
                                numcountdown.setText("");
                            }
                        };

                        Count.start();
                    }
                }, 5 * 1000);
            }
        }, 45 * 60);
    }

    /**
     * Stops the serial service and then drops the connection, and is called only when a device was
     * saved.
     */
    public void clearblu() {
        bt.stopService();
        bt.disconnect();
    }

    @Override
    public void onDestroy() {
        // The base class is called before the pending steps are removed and the device is
        // released.
        super.onDestroy();
        // A playlist left while playing sends nothing more and counts no further.
        if (handlerme != null) handlerme.removeMessages(0);
        if (Count != null) Count.cancel();
        if (!mstar.equals("No device")) {
            clearblu();
        }
    }
}
