/*
 * Runs a multi-topic scan session: it reads the scan settings from the "setting" preferences,
 * writes the non-scanned topics straight into the temp database, then connects over Bluetooth to
 * the saved device and, once connected, sends "O" and starts scanpro. Each incoming "R", "G" or
 * "B" message updates the status text and background. Scanning messages draw random entries from
 * the current topic's list, loaded by listtoscan, and tally them in mapall. One of eight mode
 * pairs decides when a topic ends: after a fixed draw count, on a red or blue signal, or after
 * Fibonacci-sized stages. At each topic end findmostrepeat ranks the tallies and listsavetodbtemp
 * stores up to five of them; after the last topic the device gets "F" and ResultMulti opens.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.content.ContentValues;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

//Scan engine
public class ScanMulti extends Activity{

    //Declaration
    public SQLiteDatabase mDb,tmDb,nmDb,ntmDb;
    public Cursor mCursor,cursor_elements,nmCursor;
    public DbHelperLibrary mHelper,nmHelper;
    public DbHelperTemp tHelper,ntHelper;
    public BluetoothSPP bt;
    public String ttime;
    /**
     * counttopic is the number of scanned topics only; topicindex runs from 0 up to it, and
     * reaching it ends the session.
     */
    public int counttopic,clientid;
    /**
     * topics holds the topics to scan, in scan order; nonscantopics are stored without scanning
     * and may be null when the intent carries none.
     */
    public String[] topics;
    public String[] nonscantopics = null;
    public TextView headscanning,status;
    public Button calcel;
    /**
     * meposchooseop (0 to 3) and meposchoose (0 or 1) together pick one listener branch in
     * scanpro. scantime is the fixed draw count per topic, scanspeedtime the draws made per
     * received message, and fibostage the number of Fibonacci stages per topic once onCreate adds
     * 4.
     */
    public int meposchooseop,meposchoose,scantime,lang,scanspeedtime,fibostage;
    /**
     * randomarr is the current topic's entry list to draw from; ransf is the ranked result of the
     * topic just finished, and indexlist holds its counts as strings, index for index.
     */
    public String[] randomarr,ransf, indexlist;
    /**
     * i counts draws for the current topic and feeds the "Scan N Times" text; chkout counts draws
     * toward a fixed or signal-ended topic end; topicindex points at the topic being scanned.
     */
    public int i=0,chkout=0,topicindex=0,ii=0;
    /**
     * fibocountin counts draws within the current Fibonacci stage and fibocountarr is that stage's
     * index into fibovalue. chks counts the messages that drew in the signal-ended Fibonacci
     * modes, and chkr set to 1 marks that the end signal came.
     */
    public int fibocountin=0,fibocountarr=0,startbtn=0,chks=0,chkr=0;
    /**
     * Draws per entry for the current topic, or for the current stage only in the Fibonacci modes.
     */
    public Map<String, Integer> mapall = new HashMap<String, Integer>();
    /**
     * Per entry, the sum of the winning counts of every stage that entry won in the current topic.
     */
    public Map<String, Integer> mapfibostage = new HashMap<String, Integer>();
    public Map<String, Integer> mapfibo = new HashMap<String, Integer>();
    public Typeface customFont;
    public String mscan;
    public String catemain;
    public String randomssf;
    public String[] a;
    public String red;
    public String green;
    public String blue;
    public RelativeLayout layout;
    /**
     * Entry text that listfornonscan leaves here for listsavetodbtempnonscan.
     */
    public String nonscanlisttodbsave;
    public String[] resultSorted;
    /**
     * Scratch list used to build indexlist; cleared after each topic save.
     */
    public ArrayList<String> indexkeylist = new ArrayList<String>();
    public ArrayList<String> gaptuapra = new ArrayList<String>();
    public ArrayList<String> listforcount = new ArrayList<String>();
    public ArrayList<String> firsttimefiboarr = new ArrayList<String>();
    public ArrayList<String> gap = new ArrayList<String>();
    /**
     * Scratch list for listtoscan's query rows; cleared once they are copied into randomarr.
     */
    public ArrayList<String> ranelements = new ArrayList<String>();
    public Random myRandomizer = new Random();
    /**
     * Stage sizes for the Fibonacci modes: stage k of a topic takes fibovalue[k] draws, so
     * fibocountarr must stay below this array's 36 entries.
     */
    public int[] fibovalue = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765,
            10946, 17711, 28657, 46368, 75025, 121393, 196418, 317811, 514229, 832040, 1346269, 2178309, 3524578,
            5702887, 9227465, 14930352};

    /**
     * Reads the settings, saves the non-scanned topics and builds the views. When a device is set,
     * it starts the Bluetooth connection, and the connect callback begins scanning; no scanning
     * happens in this method itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);

        // Keeps the display on while this window is visible, so the screen does not sleep during a
        // scan that needs no touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
        red="R";
        green="G";
        blue="B";

        // scantime defaults to 64 draws per topic.
        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        scantime = prefforshow.getInt("timetoscan", 64);
        // These two values pick the scan mode in scanpro; a pair that matches none of its branches
        // installs no data listener.
        meposchooseop = prefforshow.getInt("methodtoscanop", 0);
        meposchoose = prefforshow.getInt("methodtoscan", 0);
        fibostage = prefforshow.getInt("fibostage",0);
        lang = prefforshow.getInt("language",0);
        // The literal "No device" is the sentinel for no saved device; onCreate, the cancel button
        // and the back key all test for it.
        mscan = prefforshow.getString("mscan", "No device");

        chks = 0;
        chkr = 0;
        topicindex=0;
        startbtn=0;

        // The stored stage count is offset by 4. A stored 0 gives 4 stages of 1, 1, 2 and 3 draws,
        // 7 draws per topic; a stored 2 gives 6 stages totalling 20 draws.
        fibostage=fibostage+4;
        // Upper bound of draws per message. The fixed-count modes lower it when scantime is small,
        // and the Fibonacci modes recompute it on every scanning message.
        scanspeedtime=1000;

        Intent intent = getIntent();
        topics = intent.getStringArrayExtra("topics");
        nonscantopics = intent.getStringArrayExtra("nonscantopics");
        // topics must be in the intent, since its length is read here. The non-scanned topics are
        // then written to the temp database before any view or device setup, so they are stored
        // even when no device is set and the activity leaves at once.
        counttopic=topics.length;

        //Non scan save to db
        if(nonscantopics!=null){for(int k=0;k<nonscantopics.length;k++){listfornonscan(nonscantopics[k]);listsavetodbtempnonscan(nonscantopics[k],nonscanlisttodbsave);}}

        headscanning = (TextView)findViewById(R.id.headscanning);
        headscanning.setTypeface(customFont);
        // lang 1 switches the visible texts to Chinese; any other value keeps the layout texts and
        // the English messages.
        if(lang==1){headscanning.setText("曼荼羅身心掃描器");}

        status = (TextView)findViewById(R.id.status);
        status.setTypeface(customFont);
        if(lang==1){status.setText("初始化中..");}

        calcel = (Button)findViewById(R.id.calcel);
        calcel.setTypeface(customFont);

        if(lang==1){calcel.setText("取消");}
        // Cancel leaves the scan for Main. clearblu is guarded because bt exists only when a
        // device is set. Topics already saved to the temp database stay there.
        calcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if(!mscan.equals("No device")){clearblu();}
                finish();
                Intent in = new Intent(ScanMulti.this, Main.class);
                startActivity(in);
            }
        });
        // With no device set, the next statement shows a toast, finishes and opens Setting, and bt
        // stays null. Otherwise the Bluetooth service starts and a connection attempt is made.
        layout = (RelativeLayout)findViewById(R.id.layourc);
        //Button status
        if(mscan.equals("No device")){if(lang==1){Toast.makeText(getApplicationContext(), "请安装设备!", Toast.LENGTH_SHORT).show();}else{Toast.makeText(getApplicationContext(), "Please setup device!", Toast.LENGTH_SHORT).show();}finish();Intent in = new Intent(ScanMulti.this, Setting.class);startActivity(in);
        }else{
        // bt is created only on this path, which is why every clearblu call outside the scan
        // listeners first checks mscan.
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        // Connects using the saved mscan value; scanning waits for onDeviceConnected.
        bt.autoConnect(mscan);

        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {

                Handler handlerstart = new Handler();
                // After one second the cancel button is shown, the device is sent "O", and scanpro
                // loads the first topic and installs the data listener, so no message is handled
                // before this point.
                handlerstart.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        calcel.setVisibility(View.VISIBLE);
                        bt.send("O");
                        scanpro();
                    }
                }, 1000);
            }

            @Override
            public void onDeviceDisconnected() {
            }

            @Override
            public void onDeviceConnectionFailed() {
                // On a failed connection the service is stopped and the link closed; the activity
                // stays open without scanning until the user cancels or goes back.
                if(lang==1){Toast.makeText(getApplicationContext(), "无法连接传感器!", Toast.LENGTH_SHORT).show();}else{Toast.makeText(getApplicationContext(), "Cannot Connect Mandala Scan!", Toast.LENGTH_SHORT).show();}bt.stopService();bt.disconnect();
            }
        });}
}

    //Scan engine: handles the data received from bluetooth for the chosen method.
    public void scanpro(){
        // Loads the list for topics[0] before any listener exists, so randomarr is already set
        // when the first message arrives.
        listtoscan();

        //Fixed count scan on green or blue
        if (meposchooseop == 0 && meposchoose == 0) {
            // With scanspeedtime at its starting 1000, a smaller scantime gives half of scantime
            // per message: 64 gives 32, so two scanning messages finish a topic. A scantime of
            // 1000 or more keeps 1000 per message.
            if(scantime<scanspeedtime){scanspeedtime=scantime/2;}

            // Each branch installs its own listener, and all of them share mapall, i, chkout and
            // topicindex.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    // Red shows the wait text and red background; green and blue both show the
                    // scanning text in this mode.
                    if (message.equals(red)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgr);}else if (message.equals(green)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgg);}else if (message.equals(blue)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgb);}

                    // Only green and blue draw here; red only changes the display.
                    if ((message.equals(green))||(message.equals(blue))) {

                        // Each scanning message adds scanspeedtime draws, and the topic check runs
                        // after every single draw, so a topic ends at exactly scantime draws even
                        // mid-loop. When a topic follows, the rest of the loop keeps drawing for
                        // it. With scantime 2500: 1000 and 1000 draws, then 500 end the topic and
                        // 500 more start the next.
                        for(int spcn=0;spcn<scanspeedtime;spcn++){
                            i++;
                            List<String> wordList = Arrays.asList(randomarr);
                            List<String> wordList2 = new ArrayList<String>(wordList);
                            //random list
                            String randomss = wordList2.get(myRandomizer.nextInt(wordList2.size()));

                            // Tallies the draw: mapall maps each entry to its times drawn.
                            if(mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            chkout++;if(chkout == scantime){
                            // Ranks every drawn entry by count, highest first, with ties in key
                            // order.
                            ransf = findmostrepeat(mapall);
                            String times = Integer.toString(i);

                            if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                            // Fills indexlist with each ranked entry's count as text, index for
                            // index with ransf: {A=30, B=20, C=14} gives ransf [A, B, C] and
                            // indexlist ["30", "20", "14"]. listsavetodbtemp needs ransf,
                            // indexlist and ttime set before it runs.
                            for(int o=0;o<ransf.length;o++){int s = mapall.get(ransf[o]);String count = Integer.toString(s);indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                            listsavetodbtemp();
                            // Clearing the tallies and counts makes the next topic start from
                            // zero.
                            mapall.clear();
                            indexkeylist.clear();
                            ransf = new String[0];

                            // topicindex advances after the save, because listsavetodbtemp reads
                            // topics[topicindex]. listtoscan runs only while topics remain, since it
                            // also indexes topics[topicindex].
                            i = 0;topicindex++;if(topicindex<counttopic){listtoscan();chkout = 0;}


                            // After the last topic the device is sent "F" and disconnected, this
                            // activity finishes, and ResultMulti opens with soundsing set to 1.
                            if (topicindex == counttopic) {
                                clearblu();finish();Intent intent = new Intent(ScanMulti.this, ResultMulti.class);intent.putExtra("soundsing",1);startActivity(intent);}
                                }
                        }

                    }
                }
            });

            //Fixed count scan on green only
        } else if (meposchooseop == 0 && meposchoose == 1) {
            // Same fixed-count rule as the mode above, but only green messages draw.
            if(scantime<scanspeedtime){scanspeedtime=scantime/2;}

            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    // Here blue shows the wait text, since blue does not draw in this mode.
                    if (message.equals(red)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgr);}else if (message.equals(green)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgg);}else if (message.equals(blue)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgb);}

                    if (message.equals(green)) {

                        for(int spcn=0;spcn<scanspeedtime;spcn++){
                            i++;
                            List<String> wordList = Arrays.asList(randomarr);
                            List<String> wordList2 = new ArrayList<String>(wordList);
                            //random list
                            String randomss = wordList2.get(myRandomizer.nextInt(wordList2.size()));

                            if(mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }

                            // The topic ends at exactly scantime draws, checked per draw as in the
                            // mode above.
                            chkout++;if(chkout==scantime){
                            ransf = new String[0];
                            ransf = findmostrepeat(mapall);
                            String times = Integer.toString(i);

                            if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                            for(int o=0;o<ransf.length;o++){int s = mapall.get(ransf[o]);String count = Integer.toString(s);indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                            listsavetodbtemp();
                            // topicindex moves on only after the save that reads
                            // topics[topicindex].
                            topicindex++;

                            mapall.clear();
                            indexkeylist.clear();

                            // The next topic's list is loaded only while topics remain; i restarts
                            // the draw count for it.
                            if (topicindex < counttopic) {listtoscan();i = 0;}

                             if (topicindex == counttopic) {clearblu();finish();Intent intent = new Intent(ScanMulti.this, ResultMulti.class);intent.putExtra("soundsing",1);startActivity(intent);}

                            // chkout restarts whether or not a topic follows, so the remaining
                            // iterations of this loop count toward the next topic.
                            chkout=0;

                    }}}
                }
            });

        //Scan on green or blue, result on red
        } else if (meposchooseop == 1 && meposchoose == 0) {

            // Signal-ended mode: green and blue draw, red ends the topic, and scanspeedtime stays
            // 1000, so three scanning messages followed by red save "Scan 3000 Times".
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgr);}else if (message.equals(green)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgg);}else if (message.equals(blue)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgb);}

                    if ((message.equals(green))||(message.equals(blue))) {

                        for(int spcn=0;spcn<scanspeedtime;spcn++){
                            i++;
                            List<String> wordList = Arrays.asList(randomarr);
                            List<String> wordList2 = new ArrayList<String>(wordList);
                            //random list
                            String randomss = wordList2.get(myRandomizer.nextInt(wordList2.size()));

                            if(mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            // chkout has no target count here; it only shows that the topic has
                            // draws.
                            chkout++;

                }}

                    // Red ends a topic only when it has at least one draw, so a red before any
                    // scanning, or a second red in a row, only changes the display.
                    if (message.equals(red) && chkout != 0) {
                        ransf = new String[0];
                        ransf = findmostrepeat(mapall);
                        String times = Integer.toString(i);

                        if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                        for(int o=0;o<ransf.length;o++){int s = mapall.get(ransf[o]);String count = Integer.toString(s);indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                        listsavetodbtemp();
                        mapall.clear();
                        indexkeylist.clear();
                        topicindex++;

                        if (topicindex < counttopic) {listtoscan();i = 0;}

                        if (topicindex == counttopic) {clearblu();finish();Intent intent = new Intent(ScanMulti.this, ResultMulti.class);intent.putExtra("soundsing",1);startActivity(intent);}

                        chkout=0;

                    }
                }
            });

            //Scan on green, result on red or blue
        } else if (meposchooseop == 1 && meposchoose == 1) {

            // Signal-ended mode with green as the only drawing colour; red or blue ends the topic.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgr);}
                    else if (message.equals(green)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgg);}
                    else if (message.equals(blue)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgb);}

                    // Green draws scanspeedtime entries per message, 1000 unless changed.
                    if (message.equals(green)) {

                        for(int spcn=0;spcn<scanspeedtime;spcn++){
                            i++;
                            List<String> wordList = Arrays.asList(randomarr);
                            List<String> wordList2 = new ArrayList<String>(wordList);
                            //random list
                            String randomss = wordList2.get(myRandomizer.nextInt(wordList2.size()));

                            if(mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            chkout++;
                        }
                    }

                    // Red ends a topic that has draws, exactly as in the mode above.
                    if (message.equals(red) && chkout != 0){
                        ransf = new String[0];
                        ransf = findmostrepeat(mapall);
                        String times = Integer.toString(i);

                        if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                        for(int o=0;o<ransf.length;o++){int s = mapall.get(ransf[o]);String count = Integer.toString(s);indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                        listsavetodbtemp();
                        mapall.clear();
                        indexkeylist.clear();
                        topicindex++;

                        if (topicindex < counttopic) {listtoscan();i = 0;}

                        if (topicindex == counttopic) {clearblu();finish();Intent intent = new Intent(ScanMulti.this, ResultMulti.class);intent.putExtra("soundsing",1);startActivity(intent);}

                        chkout=0;

                    }
                    // Blue ends a topic the same way as red; the two blocks differ only in the
                    // colour tested.
                    if ((message.equals(blue)) && chkout != 0){
                        ransf = new String[0];
                        ransf = findmostrepeat(mapall);
                        String times = Integer.toString(i);

                        if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                        for(int o=0;o<ransf.length;o++){int s = mapall.get(ransf[o]);String count = Integer.toString(s);indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                        listsavetodbtemp();
                        mapall.clear();
                        indexkeylist.clear();
                        topicindex++;

                        if (topicindex < counttopic) {listtoscan();i = 0;}

                        if (topicindex == counttopic) {clearblu();finish();Intent intent = new Intent(ScanMulti.this, ResultMulti.class);intent.putExtra("soundsing",1);startActivity(intent);}

                        chkout=0;

                    }
                }
            });

        //Fibonacci stage scan on green or blue
        } else if (meposchooseop == 2 && meposchoose == 0) {

            // Fibonacci mode: green and blue draw, and a topic ends after fibostage stages, with
            // stage k holding fibovalue[k] draws.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgr);}else if (message.equals(green)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgg);}else if (message.equals(blue)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgb);}

                    if ((message.equals(green))||(message.equals(blue))) {

                        // Draws per message are recomputed from the current stage size and the
                        // previous scanspeedtime: half the stage size when the stage is smaller,
                        // otherwise 1250.
                        if(fibovalue[fibocountarr]<scanspeedtime){scanspeedtime=fibovalue[fibocountarr]/2;}else{scanspeedtime=1250;}

                        for(int spcn=0;spcn<scanspeedtime;spcn++){
                            i++;
                            List<String> wordList = Arrays.asList(randomarr);
                            List<String> wordList2 = new ArrayList<String>(wordList);
                            //random list
                            randomssf = wordList2.get(myRandomizer.nextInt(wordList2.size()));

                            if(mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }

                            // fibocountin counts draws in this stage; mapall holds this stage's
                            // tally only.
                            fibocountin++;
                            // At a stage end the stage's top entry, with ties in key order, adds
                            // its stage count to mapfibostage. A 3-draw stage A, A, B adds 2 to A;
                            // a 2-draw stage B, A adds 1 to A, the lower key.
                            if(fibovalue[fibocountarr] == fibocountin){
                                //Find count only at stage for group stage
                                String[] stagestring = findmostrepeat(mapall);

                                if(stagestring!=null){
                                // s is the winner's count within this stage alone.
                                int s = mapall.get(stagestring[0]);
                                // Put as count for group stage. List will be sorted.
                                if(mapfibostage.containsKey(stagestring[0])) {
                                    mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + s);
                                } else {
                                    mapfibostage.put(stagestring[0], s);
                                }}
                                // The stage tally is dropped, and the next, longer stage begins
                                // with the next draw of this loop.
                                mapall.clear();
                                fibocountarr++;fibocountin=0;

                            // After fibostage stages, the final ranking is taken over the stage
                            // winners. The stage index goes back to 0 when a topic follows.
                            if(fibostage==fibocountarr){
                                ransf = new String[0];
                                ransf = findmostrepeat(mapfibostage);
                                String times = Integer.toString(i);

                                if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                                // The stored counts are the summed stage-winner counts, not raw
                                // draw counts; they go into indexlist for listsavetodbtemp.
                                for(int o=0;o<ransf.length;o++){int s = mapfibostage.get(ransf[o]);String count = Integer.toString(s);
                                indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                                listsavetodbtemp();
                                mapfibostage.clear();
                                indexkeylist.clear();

                                topicindex++;
                                // The stage index resets only when another topic follows, and i
                                // restarts its draw count.
                                if (topicindex < counttopic) {listtoscan();i = 0;fibocountarr=0;}

                                if (topicindex == counttopic) {clearblu();finish();

                                    Intent intent = new Intent(ScanMulti.this, ResultMulti.class);
                                    intent.putExtra("soundsing",1);
                                    startActivity(intent);
                                }
                                }

                            }
                        }

                    }
                }
            });

        //Fibonacci stage scan on green only
        } else if (meposchooseop == 2 && meposchoose == 1) {
            // Same Fibonacci staging as the mode above, with only green drawing; blue shows the
            // wait text.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgr);}else if (message.equals(green)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgg);}else if (message.equals(blue)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgb);}

                    if (message.equals(green)) {

                        // Draws per message are recomputed here exactly as in the mode above.
                        if(fibovalue[fibocountarr]<scanspeedtime){scanspeedtime=fibovalue[fibocountarr]/2;}else{scanspeedtime=1250;}

                        for(int spcn=0;spcn<scanspeedtime;spcn++){
                            i++;
                            List<String> wordList = Arrays.asList(randomarr);
                            List<String> wordList2 = new ArrayList<String>(wordList);
                            //random list
                            randomssf = wordList2.get(myRandomizer.nextInt(wordList2.size()));

                            if(mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }

                            fibocountin++;
                            if(fibovalue[fibocountarr] == fibocountin){
                                //Find count only at stage for group stage
                                String[] stagestring = findmostrepeat(mapall);
                                if(stagestring!=null){
                                int s = mapall.get(stagestring[0]);
                                // Put as count for group stage. List will be sorted.
                                if(mapfibostage.containsKey(stagestring[0])) {
                                    mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + s);
                                } else {
                                    mapfibostage.put(stagestring[0], s);
                                }}
                                mapall.clear();
                                fibocountarr++;fibocountin=0;

                                // After fibostage stages the topic is ranked and saved exactly as
                                // in the green-or-blue Fibonacci mode.
                                if(fibostage==fibocountarr){
                                    ransf = new String[0];
                                    ransf = findmostrepeat(mapfibostage);
                                    String times = Integer.toString(i);

                                    if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                                    for(int o=0;o<ransf.length;o++){int s = mapfibostage.get(ransf[o]);String count = Integer.toString(s);
                                        indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                                    listsavetodbtemp();
                                    mapfibostage.clear();
                                    indexkeylist.clear();

                                    topicindex++;
                                    if (topicindex < counttopic) {listtoscan();i = 0;fibocountarr=0;}

                                    if (topicindex == counttopic) {clearblu();finish();

                                        Intent intent = new Intent(ScanMulti.this, ResultMulti.class);
                                        intent.putExtra("soundsing",1);
                                        startActivity(intent);
                                    }
                                    }
                            }
                        }

                    }
                }
            });

        //Fibonacci stage scan, result after red
        } else if (meposchooseop == 3 && meposchoose == 0) {
            // Fibonacci stages with no fixed stage count: stages continue across messages until
            // red arrives, and the topic ends at the first stage end after that.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgr);}else if (message.equals(green)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgg);}else if (message.equals(blue)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgb);}

                    // Red counts as the end signal only once chks shows at least one drawing
                    // message for this topic.
                    if (message.equals(red) && chks != 0){chkr = 1;
                    }

                    // While chkr is 1 every message draws, the red one included, so the current
                    // stage can finish and trigger the save.
                    if ((message.equals(green))||(message.equals(blue)) || chkr == 1) {
                        // chks counts the messages that drew; it is reset together with chkr after
                        // the save.
                        chks++;
                        if(fibovalue[fibocountarr]<scanspeedtime){scanspeedtime=fibovalue[fibocountarr]/2;}else{scanspeedtime=1250;}

                        for(int spcn=0;spcn<scanspeedtime;spcn++){
                            i++;
                            List<String> wordList = Arrays.asList(randomarr);
                            List<String> wordList2 = new ArrayList<String>(wordList);
                            //random list
                            randomssf = wordList2.get(myRandomizer.nextInt(wordList2.size()));

                            if(mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }

                            fibocountin++;
                            if(fibovalue[fibocountarr] == fibocountin){
                                //Find count only at stage for group stage
                                String[] stagestring = findmostrepeat(mapall);
                                if(stagestring!=null){
                                int s = mapall.get(stagestring[0]);
                                // Put as count for group stage. List will be sorted.
                                if(mapfibostage.containsKey(stagestring[0])) {
                                    mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + s);
                                } else {
                                    mapfibostage.put(stagestring[0], s);
                                }}
                                mapall.clear();
                                fibocountarr++;fibocountin=0;

                                // A stage end closes the topic only after the end signal;
                                // otherwise staging continues with the next stage.
                                if(chkr == 1) {chkr = 0;chks = 0;
                                    ransf = new String[0];
                                    ransf = findmostrepeat(mapfibostage);
                                    String times = Integer.toString(i);

                                    if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                                    for(int o=0;o<ransf.length;o++){int s = mapfibostage.get(ransf[o]);String count = Integer.toString(s);
                                        indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                                    listsavetodbtemp();
                                    mapfibostage.clear();
                                    indexkeylist.clear();

                                    topicindex++;
                                    if (topicindex < counttopic) {listtoscan();i = 0;}

                                    if (topicindex == counttopic) {clearblu();finish();

                                        Intent intent = new Intent(ScanMulti.this, ResultMulti.class);
                                        intent.putExtra("soundsing",1);
                                        startActivity(intent);
                                    }

                                    // In this mode the stage index restarts after every saved
                                    // topic, the last one included.
                                    fibocountarr=0;}
                            }
                        }

                    }
                }
            });


        //Fibonacci stage scan on green, result after red or blue
        } else if (meposchooseop == 3 && meposchoose == 1) {
            // Same as the mode above, with green as the only drawing colour and red or blue as the
            // end signal.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgr);}else if (message.equals(green)) {if(lang==1){status.setText("掃描中..");}else{status.setText("Scanning..");}layout.setBackgroundResource(R.drawable.bgg);}else if (message.equals(blue)) {if(lang==1){status.setText("請稍候..");}else{status.setText("Wait..");}layout.setBackgroundResource(R.drawable.bgb);}

                    // Red or blue sets the end signal once this topic has had a drawing message.
                    if ((message.equals(red) && chks != 0) || (message.equals(blue) && chks != 0)){chkr = 1;
                    }

                    // Green draws, and after the end signal any message draws until a stage ends.
                    if ((message.equals(green)) || chkr == 1) {
                        chks++;
                        if(fibovalue[fibocountarr]<scanspeedtime){scanspeedtime=fibovalue[fibocountarr]/2;}else{scanspeedtime=1250;}

                        for(int spcn=0;spcn<scanspeedtime;spcn++){
                            i++;
                            List<String> wordList = Arrays.asList(randomarr);
                            List<String> wordList2 = new ArrayList<String>(wordList);
                            //random list
                            randomssf = wordList2.get(myRandomizer.nextInt(wordList2.size()));

                            if(mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }

                            fibocountin++;
                            if(fibovalue[fibocountarr] == fibocountin){
                                //Find count only at stage for group stage
                                String[] stagestring = findmostrepeat(mapall);
                                if(stagestring!=null){
                                int s = mapall.get(stagestring[0]);
                                // Put as count for group stage. List will be sorted.
                                if(mapfibostage.containsKey(stagestring[0])) {
                                    mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + s);
                                } else {
                                    mapfibostage.put(stagestring[0], s);
                                }}
                                mapall.clear();
                                fibocountarr++;
                                fibocountin = 0;

                                // A stage end after the end signal ranks mapfibostage and saves
                                // the topic.
                                if (chkr == 1) {
                                    chkr = 0;
                                    chks = 0;
                                    ransf = new String[0];
                                    ransf = findmostrepeat(mapfibostage);
                                    String times = Integer.toString(i);

                                    if(lang==1){ttime="掃描 "+times+" 次";}else{ttime="Scan "+times+" Times";}

                                    for(int o=0;o<ransf.length;o++){int s = mapfibostage.get(ransf[o]);String count = Integer.toString(s);
                                        indexkeylist.add(count);}indexlist = indexkeylist.toArray(new String[indexkeylist.size()]);
                                    listsavetodbtemp();
                                    mapfibostage.clear();
                                    indexkeylist.clear();

                                    topicindex++;
                                    if (topicindex < counttopic) {listtoscan();i = 0;}

                                    if (topicindex == counttopic) {clearblu();finish();

                                        Intent intent = new Intent(ScanMulti.this, ResultMulti.class);
                                        intent.putExtra("soundsing",1);
                                        startActivity(intent);
                                    }

                                    // The stage index restarts so the next topic begins at
                                    // fibovalue[0].
                                    fibocountarr=0;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the keys of the given map ordered by count, highest first. The comparator looks
     * counts up in that same map, so the map must not change during the call. Keys with equal
     * counts are all kept, in key order. For example, {A=3, B=3, C=1} yields [A, B, C].
     */
    public String[] findmostrepeat(Map<String, Integer> mapall){
        // The comparator reads counts from the map being sorted, because a TreeMap compares keys
        // only.
        ValueComparator<String,Integer> comparemost = new ValueComparator<String, Integer>(mapall);
        // Each key is placed as putAll inserts it, so the key set then iterates in ranked order.
        Map<String,Integer> sortedMapmost = new TreeMap<String,Integer>(comparemost);sortedMapmost.putAll(mapall);
        List<String> sortedListmost = new ArrayList<String>(sortedMapmost.keySet());
        // An empty map gives an empty array, never null.
        String[] ransf = sortedListmost.toArray(new String[0]);
        return ransf;
    }

    /**
     * Writes one finished topic to the temp database: a topic row holding the scan count text and
     * the state "Unsaved", then up to five result rows of entry name and count. It reads ransf,
     * indexlist and ttime, which the caller sets first.
     */
    public void listsavetodbtemp() {
        tHelper = new DbHelperTemp(this);tmDb = tHelper.getWritableDatabase();

        ContentValues valuestopic = new ContentValues();
        // topics[topicindex] is the topic being scanned, so this must run before topicindex
        // is increased.
        valuestopic.put("topic", topics[topicindex]);
        valuestopic.put("totalscan", ttime);
        valuestopic.put("onsavestat", "Unsaved");
        tmDb.insert("topic", null, valuestopic);

        // At most the top five ranked entries are stored: 3 ranked entries give 3 rows, 9 give 5.
        // indexlist must be at least as long as the rows written.
        if(ransf.length<=5){
            for(int cnt = 0 ; cnt<ransf.length ; cnt++){
                ContentValues valuelist = new ContentValues();
                valuelist.put("topics", topics[topicindex] );
                valuelist.put("list_name", ransf[cnt]);
                valuelist.put("num",indexlist[cnt]);
                tmDb.insert("result_list", null, valuelist);
            }
        }else{
            // With more than five ranked entries, only indices 0 to 4 are written.
            for(int cnt = 0 ; cnt<5 ; cnt++){
                ContentValues valuelist = new ContentValues();
                valuelist.put("topics", topics[topicindex] );
                valuelist.put("list_name", ransf[cnt]);
                valuelist.put("num",indexlist[cnt]);
                tmDb.insert("result_list", null, valuelist);
            }
        }tmDb.close();}

    /**
     * Stores a non-scanned topic as a topic row with "Non Scan" in place of the count text, plus
     * one result row with count "-"; ele comes from listfornonscan.
     */
    public void listsavetodbtempnonscan(String topic, String ele) {
        tHelper = new DbHelperTemp(this);tmDb = tHelper.getWritableDatabase();

        ContentValues valuestopic = new ContentValues();
        valuestopic.put("topic", topic);
        valuestopic.put("totalscan","Non Scan");
        valuestopic.put("onsavestat","Unsaved");
        tmDb.insert("topic", null, valuestopic);

        ContentValues valuelist = new ContentValues();
        valuelist.put("topics",topic);
        valuelist.put("list_name",ele);
        valuelist.put("num","-");
        tmDb.insert("result_list", null, valuelist);
    }

    /**
     * Shows the current topic in the header and loads its entries from the library's list table
     * into randomarr, replacing the previous topic's array.
     */
    public void listtoscan() {headscanning.setText(topics[topicindex]);
        mHelper = new DbHelperLibrary(this);mDb = mHelper.getWritableDatabase();
        // The topic name is bound as a LIKE pattern, so % or _ in it act as wildcards and the
        // match follows SQLite's LIKE rules, case-insensitive for ASCII letters. Column 1 of each
        // matching row is taken as the entry text.
        try {mCursor = mDb.rawQuery("SELECT * FROM list WHERE topic_name LIKE ?", new String[]{topics[topicindex]});
            mCursor.moveToFirst();

            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    ranelements.add(mCursor.getString(1));
                } while (mCursor.moveToNext());
            }
        } catch (SQLiteException e) {}finally{mCursor.close();mDb.close();}
        randomarr = ranelements.toArray(new String[ranelements.size()]);
        // ranelements is cleared so the next topic's rows do not mix with these.
        ranelements.clear();}

    /**
     * Finds the entry stored for a non-scanned topic with the same LIKE query. When several rows
     * match, the last one wins; when none match, nonscanlisttodbsave keeps its previous value,
     * which is null before any match.
     */
    public void listfornonscan(String topictoselect) {
        mHelper = new DbHelperLibrary(this);mDb = mHelper.getWritableDatabase();
        try {mCursor = mDb.rawQuery("SELECT * FROM list WHERE topic_name LIKE ?", new String[]{topictoselect});
            mCursor.moveToFirst();
            if (mCursor != null && mCursor.moveToFirst()) {
                do {nonscanlisttodbsave = mCursor.getString(1);
                } while (mCursor.moveToNext());
            }
        } catch (SQLiteException e) {}finally{mCursor.close();mDb.close();}
    }

    //Back button returns to the main menu.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back mirrors the cancel button: release the device if one is set, finish, and open Main.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!mscan.equals("No device")){clearblu();}
            finish();Intent in = new Intent(ScanMulti.this, Main.class);startActivity(in);return super.onKeyDown(keyCode, event);
        }return super.onKeyDown(keyCode, event);
    }

    //bluetooth clear
    public void clearblu(){
        // Sends "F" to the device, then stops the Bluetooth service and disconnects. bt must
        // exist, so callers check mscan first or run only after a connection.
        bt.send("F");bt.stopService();bt.disconnect();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Orders map keys by their values in descending order, and equal values by key. Keys that are
     * not in the map cannot be compared.
     */
    public static class ValueComparator<K extends Object, V extends Comparable<V>> implements Comparator<K> {
        /**
         * The map whose values decide the order; it is read on every comparison, not copied.
         */
        Map<K, V> map;

        public ValueComparator(Map<K, V> base) {
            this.map = base;
        }

        @Override
        public int compare(K o1, K o2) {
            // Comparing o2's value against o1's, with the arguments reversed, is what makes the
            // order descending.
            int byValue = map.get(o2).compareTo(map.get(o1));
            // Equal values fall back to the keys' string order, so distinct String keys never
            // compare as 0 and the TreeMap keeps them all.
            return byValue != 0 ? byValue : o1.toString().compareTo(o2.toString());
        }
    }
}
