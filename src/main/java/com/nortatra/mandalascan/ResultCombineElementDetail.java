/*
 * Shows the details of one library list, chosen by the "list" extra, and can send that list's two
 * program strings to a saved Bluetooth device. onCreate reads the language and saved device from
 * the "setting" preferences and loads the description, remedy and program strings from the list
 * table. It then fills the views and, only when the first program string is not "0" and a device
 * is saved, starts a BluetoothSPP connection whose callbacks close the loading dialog. The send
 * button toggles on checkshowingstat between a timed chain of sends and a stop send. Both the back
 * button and the Back key restart ResultCombine with the extras received here.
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

public class ResultCombineElementDetail extends Activity {
    public ListView list_viewcate = null;
    public int lang;
    public Context context;
    public DbHelperLibrary mHelper;
    public SQLiteDatabase mDb;
    public Cursor mCursor;
    /**
     * des, rem, fol and fil hold columns 2 to 5 of the matched list row and stay null when no row
     * matches.
     */
    public String groupn,topic,topicgroupname,topictosendech,des=null,rem=null,fol=null,fil=null, list;
    public Typeface customFont;
    public Handler handler;
    public BluetoothSPP bt;
    public String mstar;
    public Button send;
    public Dialog dialog;
    public String formattedDate;
    /**
     * Send-button state: 0 means idle and the next press starts the send chain, 1 means the chain
     * was started and the next press sends the stop command.
     */
    public int checkshowingstat=0;
    public String numtosendech,ttimes,catemain;
    /**
     * These arrays are never read here; they are only handed back to ResultCombine so it can
     * rebuild its screen.
     */
    public String[] resultSorted,indexlist;
    public TextView notic;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_libraryelementdetail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

        SharedPreferences classshared = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = classshared.getInt("language", 0);
        // The loading dialog stays up until the Bluetooth callbacks, or the branches below that
        // start no connection, dismiss it.
        dialog=new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        if(lang==1){
            dialog.setTitle("加载");}
        else{
            dialog.setTitle("Mandala Scan Loading");}
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        mstar = classshared.getString("mstar", "No device");
        Intent intent = getIntent();
        list = intent.getStringExtra("list");
        ttimes = intent.getStringExtra("ttimes");
        catemain  = intent.getStringExtra("catemain");
        resultSorted = intent.getStringArrayExtra("resultSorted");
        indexlist = intent.getStringArrayExtra("indexlist");
        formattedDate  = intent.getStringExtra("formattedDate");
        mHelper = new DbHelperLibrary(this);
        mDb = mHelper.getWritableDatabase();
        try {
            // LIKE with the list name as the pattern means a name containing % or _ can match more
            // than one row.
            mCursor = mDb.rawQuery("SELECT * FROM list WHERE list_name LIKE ?",
                    new String[]{String.valueOf(list)});
            mCursor.moveToFirst();
            if(mCursor!=null){
                if(mCursor.moveToFirst()){
                    // Each matching row overwrites the four fields, so the last row returned wins.
                    do{
                        des=mCursor.getString(2);
                        rem=mCursor.getString(3);
                        fol=mCursor.getString(4);
                        fil=mCursor.getString(5);
                    }while(mCursor.moveToNext());
                }}
        } catch (SQLiteException e){

        }
        finally {
            // The cursor and database are closed here, after the fields are copied into plain
            // strings.
            mCursor.close();
            mDb.close();
        }




        final TextView listshow = (TextView)findViewById(R.id.listname_h);
        listshow.setTypeface(customFont);
        listshow.setText(list);

        TextView des_h = (TextView)findViewById(R.id.des_h);
        des_h.setTypeface(customFont);
        if(lang==1){
            des_h.setText("\u5167\u5bb9\u6558\u8ff0");
        }

        TextView desshow = (TextView)findViewById(R.id.description);
        desshow.setTypeface(customFont);
        // The five leading spaces indent the first line of the paragraph; the same is done for the
        // remedy text.
        desshow.setText("     "+des);


        TextView remshow = (TextView)findViewById(R.id.rem);
        TextView remshowh = (TextView)findViewById(R.id.rem_h);
        remshow.setTypeface(customFont);
        remshowh.setTypeface(customFont);
        if(lang==1){
            remshowh.setText("建議療法");
        }

        // Either placeholder, the English one or the Chinese one, hides both the remedy heading
        // and its text.
        if(rem.equals("No remedy")||rem.equals("無相關療法")) {
            remshow.setVisibility(View.GONE);
            remshowh.setVisibility(View.GONE);
        }
        else{
            remshow.setText("     "+rem);
        }

        notic = (TextView)findViewById(R.id.noticccc);
        notic.setTypeface(customFont);
        // INVISIBLE keeps the notice's layout space, so the button does not move when it later
        // appears.
        notic.setVisibility(View.INVISIBLE);

        send = (Button)findViewById(R.id.send);
        // The button appears only in onDeviceConnected, so without a connection nothing can be
        // sent.
        send.setVisibility(View.GONE);
        send.setTypeface(customFont);
        if(lang==1){
            send.setText("傳送程式清單");
            notic.setText("显示..");
        }

        // A first program string of "0" means the list has nothing to send, so no Bluetooth
        // service is started.
        if(!fol.equals("0")){
            if(!mstar.equals("No device")) {
                bt = new BluetoothSPP(this); //Initializing
                bt.setupService();
                bt.startService(false);
                bt.autoConnect(mstar);
                bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                    public void onDeviceConnected(String name, String address) {
                        send.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }

                    // A disconnect leaves the button visible and the state unchanged.
                    public void onDeviceDisconnected() {

                    }

                    // On failure the dialog closes but the button stays hidden, so the screen
                    // becomes read-only.
                    public void onDeviceConnectionFailed() {
                        if (lang == 1) {
                            Toast.makeText(getApplicationContext(), "无法连接机!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Fail To Connect Mandala Sphere!", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });

                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label is switched to the stop text now, but the button stays hidden
                        // until the whole chain below finishes.
                        if (checkshowingstat == 0) {
                            checkshowingstat = 1;

                            if(lang==1){
                                send.setText("中止");
                            }else{
                                send.setText("Stop");
                            }
                            send.setVisibility(View.GONE);
                            bt.send("orrrp");
                            final Handler handlerfol = new Handler();
                            // All three delays run on the main thread. With fol "12" and fil
                            // "abcde", fol is sent 2500 ms after the first command, fil 1000 ms
                            // later (2 × 500), and the notice and button return 1500 ms after that
                            // (5 × 300).
                            handlerfol.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bt.send(fol);
                                    final Handler handlerfil = new Handler();
                                    handlerfil.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            bt.send(fil);

                                            final Handler handlerdialog = new Handler();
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


                        }
                        else{
                            // The stop branch sends the same first command as the start branch and
                            // puts the button back to its send label, ready for another run.
                            notic.setVisibility(View.INVISIBLE);
                            if(lang==1){
                                send.setText("傳送程式清單");
                            }else{
                                send.setText("Send");
                            }
                            bt.send("orrrp");
                            checkshowingstat=0;
                        }
                    }
                });
            }else{
                // A device-less run starts no connection, so the dialog must be closed here or it
                // would stay up.
                dialog.dismiss();
            }}else{
            dialog.dismiss();
        }

        Button backnow = (Button) findViewById(R.id.elementdback);
        backnow.setTypeface(customFont);
        if(lang==1){
            backnow.setText("回到上一頁");
        }
        backnow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The extras are copied back unchanged so ResultCombine can show the same results
                // again.
                finish();
                Intent returnb = new Intent(ResultCombineElementDetail.this, ResultCombine.class);
                returnb.putExtra("ttimes", ttimes);
                returnb.putExtra("catemain", catemain);
                returnb.putExtra("resultSorted",resultSorted);
                returnb.putExtra("indexlist",indexlist);
                returnb.putExtra("formattedDate",formattedDate);
                startActivity(returnb);
            }
        });
    }
    /**
     * Callable only after bt was created; onDestroy keeps that by checking the same condition used
     * to create it.
     */
    public void clearblu(){
        bt.stopService(); //bluetooth stop
        bt.disconnect();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same test as in onCreate, so clearblu never runs when bt was never set.
        if(!fol.equals("0")&&(!mstar.equals("No device"))) {
            clearblu();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back reopens ResultCombine, and the key is then still passed to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            // Same return path as the back button, carrying the same five extras.
            finish(); Intent returnb = new Intent(ResultCombineElementDetail.this, ResultCombine.class);
            returnb.putExtra("ttimes", ttimes);
            returnb.putExtra("catemain", catemain);
            returnb.putExtra("resultSorted",resultSorted);
            returnb.putExtra("indexlist",indexlist);
            returnb.putExtra("formattedDate",formattedDate);
            startActivity(returnb);
        }
        return super.onKeyDown(keyCode, event);
    }
}
