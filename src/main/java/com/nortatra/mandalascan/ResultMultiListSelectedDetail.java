/*
 * Shows the stored description and remedy for one named list entry and, when that entry has a
 * folder value other than "0" and a device is saved in settings, connects over Bluetooth serial so
 * the user can send the entry's folder and file strings. onCreate reads the language and device
 * from the "setting" preferences, takes the list name and three pass-through extras from the
 * launching intent, and queries the list table. It then fills the views and wires up the send
 * flow. A loading dialog stays up until the connection succeeds or fails, or is dismissed at once
 * when nothing can be sent. The back button and the back key both finish this screen and relaunch
 * ResultMultiListSelected with the carried-through extras.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

public class ResultMultiListSelectedDetail extends Activity {
    public ListView list_viewcate = null;
    public Cursor mCursor;
    public SQLiteDatabase mDb;
    public DbHelperLibrary mHelper;
    public Typeface customFont;
    public String des = null;
    public String rem = null;
    public String fil = null;
    public String fol;
    public BluetoothSPP bt;
    public TextView notic;
    public Button send;
    public Handler handler;
    public Dialog dialog;
    /**
     * 0 means idle and 1 means a send sequence was started, so each click on the send button
     * alternates between starting and stopping.
     */
    public int checkshowingstat = 0;
    public Context context;
    /**
     * topictosendech, numtosendech and formattedDate are not used here; they are only handed back
     * when ResultMultiListSelected is relaunched.
     */
    public String topictosendech,numtosendech,formattedDate,list,topic,topicgroupname,mstar;
    public int lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_libraryelementdetail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        // A value of 1 switches labels and messages to Chinese; any other value keeps the English
        // text.
        lang = prefforshow.getInt("language", 0);
        // The "No device" default means no device is saved, which skips the Bluetooth path below.
        mstar =prefforshow.getString("mstar", "No device");

        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        if (lang == 1) {
            dialog.setTitle("加载");
        } else
            dialog.setTitle("Mandala Scan Loading");
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before the database read, and each branch of the folder and device
        // checks below dismisses it, either directly or in the connected or failed callback.
        dialog.show();

        Intent intent = getIntent();
        topictosendech = intent.getStringExtra("topictosendech");
        numtosendech =intent.getStringExtra("numtosendech");
        formattedDate =intent.getStringExtra("formattedDate");
        list = intent.getStringExtra("list");
        mHelper = new DbHelperLibrary(this);
        mDb = mHelper.getWritableDatabase();
        try {
            // With no wildcard in the argument, LIKE matches list_name against the whole value,
            // ignoring ASCII case; a null extra is turned into the text "null" by String.valueOf.
            mCursor = mDb.rawQuery("SELECT * FROM list WHERE list_name LIKE ?",
                    new String[]{String.valueOf(list)});
            mCursor.moveToFirst();

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    // Each matching row overwrites the four fields, so when several rows match,
                    // the last one's columns 2 to 5 win.
                    do {
                        des = mCursor.getString(2);
                        rem = mCursor.getString(3);
                        fol = mCursor.getString(4);
                        fil = mCursor.getString(5);

                    } while (mCursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();
        } finally {
            // The cursor and database are closed whether the read succeeded or threw, so the
            // database is only held during onCreate.
            if (mCursor != null) mCursor.close();
            mDb.close();
        }

        TextView listshow = (TextView) findViewById(R.id.listname_h);
        listshow.setTypeface(customFont);
        listshow.setText(list);

        TextView des_h = (TextView) findViewById(R.id.des_h);
        des_h.setTypeface(customFont);

        if (lang == 1)
            des_h.setText("內容敘述");

        TextView desshow = (TextView) findViewById(R.id.description);
        desshow.setTypeface(customFont);
        desshow.setText("     " + des);

        TextView remshow = (TextView) findViewById(R.id.rem);
        TextView remshowh = (TextView) findViewById(R.id.rem_h);
        remshow.setTypeface(customFont);
        remshowh.setTypeface(customFont);
        if (lang == 1)
            remshowh.setText("建議療法");

        // A remedy equal to the English or Chinese no-remedy marker hides both the remedy text and
        // its heading instead of showing the marker.
        if (rem.equals("No remedy") || rem.equals("無相關療法")) {
            remshow.setVisibility(View.GONE);
            remshowh.setVisibility(View.GONE);
        } else {
            remshow.setText("     " + rem);
        }

        notic = (TextView) findViewById(R.id.noticccc);
        notic.setTypeface(customFont);
        // INVISIBLE keeps the notice's space in the layout; it only appears after a send sequence
        // ends.
        notic.setVisibility(View.INVISIBLE);

        send = (Button) findViewById(R.id.send);
        // The send button stays hidden until onDeviceConnected makes it visible.
        send.setVisibility(View.GONE);
        send.setTypeface(customFont);

        if (lang == 1) {
            send.setText("傳送程式清單");
            notic.setText("显示..");
        }

        // A folder value of "0" marks an entry with nothing to send, so no Bluetooth service is
        // created.
        if (!fol.equals("0")) {
            if (!mstar.equals("No device")){
                bt = new BluetoothSPP(this);
                bt.setupService();
                bt.startService(false);
                // Connects to the device saved under "mstar"; the listener below reports the
                // outcome.
                bt.autoConnect(mstar);

                bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                    public void onDeviceConnected(String name, String address) {
                        send.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }

                    public void onDeviceDisconnected() {
                    }

                    public void onDeviceConnectionFailed() {
                        if (lang == 1)
                            Toast.makeText(getApplicationContext(), "无法连接机!", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), "Fail To Connect Mandala Sphere!", Toast.LENGTH_SHORT).show();

                        dialog.dismiss();
                    }
                });

                send.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        // A first click sends "orrrp", then fol after 2500 ms, then fil after
                        // fol.length()*500 ms, then shows the notice and button after
                        // fil.length()*300 ms. For example, fol "12" and fil "abcde" give 2500 +
                        // 1000 + 1500, so 5000 ms pass before the button returns.
                        if (checkshowingstat == 0) {
                            checkshowingstat = 1;
                            // The label is switched to Stop before the button is hidden, so it
                            // reads Stop when it reappears at the end of the sequence.
                            if (lang == 1)
                                send.setText("中止");
                            else
                                send.setText("Stop");
                            // Hiding the button for the whole timed sequence keeps a second click
                            // from starting the stop branch mid-send.
                            send.setVisibility(View.GONE);
                            bt.send("orrrp");
                            Handler handlerfol = new Handler();
                            handlerfol.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bt.send(fol);
                                    Handler handlerfil = new Handler();
                                    handlerfil.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            bt.send(fil);
                                            Handler handlerdialog = new Handler();
                                            handlerdialog.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notic.setVisibility(View.VISIBLE);
                                                    send.setVisibility(View.VISIBLE);
                                                }
                                            }, fil.length() * 300);
                                        }
                                    }, fol.length() * 500);
                                }
                            }, 2500);
                        } else {
                            // A second click sends the same "orrrp" command again, restores the
                            // Send label and resets the state to idle.
                            notic.setVisibility(View.INVISIBLE);
                            if (lang == 1)
                                send.setText("傳送程式清單");
                            else
                                send.setText("Send");
                            bt.send("orrrp");
                            checkshowingstat = 0;
                        }
                    }
                });
            }else {
                dialog.dismiss();
            }

        }else {
            dialog.dismiss();
        }

        Button backnow = (Button)findViewById(R.id.elementdback);
        backnow.setTypeface(customFont);

        if (lang ==1)
            backnow.setText("回到上一頁");

        backnow.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
                // This screen is closed rather than kept in the back stack, and a fresh list
                // screen is built from the three extras; the list name is not passed back.
                Intent tosaveandshare = new Intent(ResultMultiListSelectedDetail.this,ResultMultiListSelected.class);
                tosaveandshare.putExtra("topictosendech",topictosendech);
                tosaveandshare.putExtra("numtosendech",numtosendech);
                tosaveandshare.putExtra("formattedDate",formattedDate);
                startActivity(tosaveandshare);
            }
        });


    }//End on create

    public void clearblu() {
        // bt is only created in the folder-and-device branch, so callers must check the same
        // condition first.
        bt.stopService();
        bt.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is the same condition under which bt was created, so clearblu only runs when the
        // service exists.
        if (!fol.equals("0") && !mstar.equals("No device")) {
            clearblu();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key does the same finish-and-relaunch as the back button, then still passes the
        // event on to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            finish();
            Intent tosaveandshare = new Intent(ResultMultiListSelectedDetail.this,ResultMultiListSelected.class);
            tosaveandshare.putExtra("topictosendech",topictosendech);
            tosaveandshare.putExtra("numtosendech",numtosendech);
            tosaveandshare.putExtra("formattedDate",formattedDate);
            startActivity(tosaveandshare);
        }
        return super.onKeyDown(keyCode, event);
    }
}
