/*
 * Runs one scan session. onCreate reads the scan settings from the "setting" preferences and
 * connects over BluetoothSPP to the device name saved in mscan; with no device saved, it opens
 * Setting instead. One second after the connection is made, it sends "O" and calls scanpro.
 * scanpro installs a data listener that reacts to "R", "G" and "B" messages: it updates the status
 * and background, draws random entries from randomarr, and tallies them in maps held in fields.
 * When the end rule chosen by meposchooseop is met, clearblu closes the link and the ranked keys
 * and their counts are sent to ResultSingle.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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

/**
 * All tallies and counters are instance fields because each onDataReceived call carries on the
 * same scan. A new instance of the activity starts them at zero, and nothing here resets them
 * partway through.
 */
public class ScanSingle extends Activity {
    /**
     * Created only when a device name is saved, so it stays null otherwise; any path that calls
     * clearblu has to check mscan first.
     */
    public BluetoothSPP bt;
    public Typeface customFont;
    /**
     * Total draws that end a scan when meposchooseop is 0; the other modes do not read it.
     */
    public int scantime;
    /**
     * Label such as "Scan 64 Times" built from i when the scan ends, and passed as the "ttimes"
     * extra.
     */
    public String ttime;
    /**
     * Device name passed to autoConnect. The default "No device" doubles as the marker for no
     * configured device, and the cancel and back handlers test it.
     */
    public String mscan;
    public String[] resultEntries;
    public Cursor cursor_elements;
    public RelativeLayout layout;
    public TextView status;
    public Button calcel;
    /**
     * End rule: 0 is a fixed draw total, 1 runs until a stop message, 2 runs a fixed number of
     * Fibonacci stages, and 3 runs Fibonacci stages until a stop message.
     */
    public int meposchooseop;
    /**
     * 0 lets both "G" and "B" messages draw. 1 lets only "G" draw and, in modes 1 and 3, makes "B"
     * a stop message too.
     */
    public int meposchoose;
    /**
     * A value of 1 selects the Chinese strings; any other value uses English, or leaves the
     * layout's text in place where no English string is set.
     */
    public int lang;
    public String catemain;
    /**
     * Number of draws made for each message that triggers drawing. onCreate sets it to 1000, mode
     * 0 can lower it once, and modes 2 and 3 recompute it for every message.
     */
    public int scanspeedtime;
    /**
     * Draws made over the whole session, shown in the result label; unlike fibocountin it is never
     * reset.
     */
    public int i = 0;
    /**
     * In mode 0 it counts draws toward scantime. In modes 1 and 3 it is only tested for nonzero,
     * so a stop message that arrives before any draw does not end the scan.
     */
    public int chkout = 0;
    public int ii = 0;
    /**
     * Draws made so far in the current Fibonacci stage; it drops back to 0 each time a stage
     * closes.
     */
    public int fibocountin = 0;
    public String[] resultSorted;
    public int clientid;
    public TextView radomming;
    public List<String> stringList;
    /**
     * Each is compared with equals against the whole received message, so a message with extra
     * characters matches none of them.
     */
    public String red = "R", green = "G", blue = "B";
    /**
     * Counts are appended in the same order as the ranked keys, so indexlist[k] is the count of
     * resultSorted[k]. The list is never cleared; it is filled once, just before the activity
     * finishes.
     */
    public ArrayList<String> indexkeylist = new ArrayList<String>();
    public ArrayList<String> gaptuapra = new ArrayList<String>();
    public ArrayList<String> listforcount = new ArrayList<String>();
    public ArrayList<String> firsttimefiboarr = new ArrayList<String>();
    /**
     * Maps each key to the number of times it was drawn. Modes 0 and 1 use it for the whole scan;
     * modes 2 and 3 use it for the current stage only and clear it at each stage boundary.
     */
    public Map<String, Integer> mapall = new HashMap<String, Integer>();
    /**
     * Maps each key to the sum of its counts over the stages it won. For example, if A wins a
     * 3-draw stage with 2 draws and later a 5-draw stage with 3 draws, it holds A=5.
     */
    public Map<String, Integer> mapfibostage = new HashMap<String, Integer>();
    public Map<String, Integer> mapfibo = new HashMap<String, Integer>();
    /**
     * Last key drawn in modes 2 and 3. It is a field, not a loop local, so the stop handlers can
     * still reach it after the loop.
     */
    public String randomssf;
    public String[] ransf;
    public String[] randomarr;
    public ArrayList<String> gap = new ArrayList<String>();
    /**
     * Index into fibovalue of the current stage, which is also the number of stages already
     * closed.
     */
    public int fibocountarr = 0;
    public int startbtn = 0;
    /**
     * One generator for the activity's life; nextInt(n) returns 0 to n-1, so each draw picks a
     * valid list index.
     */
    public Random myRandomizer = new Random();
    /**
     * Number of stages that ends mode 2. onCreate adds 4 to the saved value.
     */
    public int fibostage;
    /**
     * Stage lengths: stage k lasts fibovalue[k] draws, so the first four stages take 1+1+2+3 = 7
     * draws. There are 36 entries, and fibocountarr indexes the array directly, so it must stay
     * below 36.
     */
    public int []fibovalue = { 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233,377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711, 28657,
                              46368, 75025, 121393, 196418, 317811, 514229, 832040, 1346269, 2178309, 3524578, 5702887, 9227465, 14930352};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);

        // Keeps the screen on while this window is shown, so the display stays lit through a long
        // scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //set custom font
        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

        //read scan options, default 64 scans
        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        scantime = prefforshow.getInt("timetoscan", 64);
        meposchooseop = prefforshow.getInt("methodtoscanop", 0);
        meposchoose = prefforshow.getInt("methodtoscan", 0);
        fibostage = prefforshow.getInt("fibostage", 0);
        lang = prefforshow.getInt("language", 0);
        // The "No device" default is the sentinel tested just below and by the cancel and back
        // handlers.
        mscan = prefforshow.getString("mscan", "No device");

        // A saved value of 0 gives 4 stages, so mode 2 ends after 7 draws; a saved value of 2
        // gives 6 stages, which takes 1+1+2+3+5+8 = 20 draws.
        fibostage += 4;

        // Mode 0 halves this to scantime/2 when scantime is below 1000. Mode 1 keeps 1000, and
        // modes 2 and 3 overwrite it on each message.
        scanspeedtime = 1000; //speed in loop
        //Rece intent from prev activity
        Intent intent = getIntent();
        // scanpro picks with nextInt(size), so randomarr needs at least one entry.
        randomarr = intent.getStringArrayExtra("randomarr");
        // Used as the heading text and passed on unchanged as the "catemain" extra.
        catemain = intent.getStringExtra("chosentopic");

        //set head // topic
        TextView headscanning = (TextView) findViewById(R.id.headscanning);
        headscanning.setTypeface(customFont);
        headscanning.setText(catemain);

        //set status
        status = (TextView)findViewById(R.id.status);
        status.setTypeface(customFont);
        // Only lang 1 sets text here; otherwise the status keeps the layout's own text.
        if (lang==1) {
            status.setText("初始化中..");
        }

        //set button cancel
        calcel = (Button) findViewById(R.id.calcel);
        calcel.setTypeface(customFont);
        if (lang==1) {
            calcel.setText("取消");
        }
        // Calls clearblu only when a device is configured, because bt is null otherwise; then
        // closes this screen and opens Main.
        calcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mscan.equals("No device")) {

                }
                else {
                    clearblu();
                }
                finish();
                startActivity(new Intent(ScanSingle.this, Main.class));
            }
        });

        layout = (RelativeLayout)findViewById(R.id.layourc);

        // With no device, the user gets a toast and is sent to Setting; bt stays null and no
        // listener is installed.
        if(mscan.equals("No device")){
            if (lang == 1) {
                Toast.makeText(getApplicationContext(), "请安装设备!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Please setup device!", Toast.LENGTH_SHORT).show();
            }
            finish();
            startActivity(new Intent(ScanSingle.this,Setting.class));
        }

        else {
            // Bluetooth branch: the service is set up and started before autoConnect is asked to
            // reach the name in mscan.
            bt = new BluetoothSPP(this);
            // Initializing Bluetooth
            bt.setupService();
            bt.startService(false);
            // Auto Connect
            bt.autoConnect(mscan);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // After a 1-second delay, the cancel button is shown, "O" is sent and the data
                    // listener is installed through scanpro, in that order.
                    final Handler handlerstart = new Handler();
                    handlerstart.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            calcel.setVisibility(View.VISIBLE);
                            bt.send("O");
                            // The data listener exists only from this point on, so messages that
                            // arrive earlier reach no listener set by this code.
                            scanpro();
                        }
                    }, 1000);
                }

                public void onDeviceDisconnected() {
                }

                // On failure the service is stopped and the link dropped, but the activity stays
                // open with no data listener.
                public void onDeviceConnectionFailed() {
                    if (lang == 1) {
                        Toast.makeText(getApplicationContext(), "无法连接传感器!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Cannot Connect Mandala Scan!", Toast.LENGTH_SHORT).show();
                    }
                    bt.stopService();
                    bt.disconnect();
                }
            });
        }
    }

    /**
     * Chooses one of eight branches from the pair (meposchooseop, meposchoose) and installs one
     * data listener for it. Every branch shares the same status and background update, the same
     * drawing loop and the same handoff to ResultSingle, and differs only in which messages draw
     * and what ends the scan. Any other pair installs no listener.
     */
    public void scanpro(){
        // Mode 0/0: a fixed total of scantime draws, with both "G" and "B" messages drawing.
        if (meposchooseop==0 && meposchoose==0) {
            // For example, scantime 64 gives 32 draws per message, so the second "G" or "B"
            // reaches 64. A scantime of 2500 keeps 1000, so the target is reached on the 500th
            // draw of the third message.
            if (scantime < scanspeedtime) {
                scanspeedtime = scantime / 2;
            }

            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {

                public void onDataReceived(byte[] data, String message) {

                    // "R" shows the wait text on the red background. In this variant "G" and "B"
                    // both show the scanning text, on their own backgrounds.
                    if (message.equals(red)) {
                        if (lang == 1) {
                            status.setText("請稍候..");
                        } else {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);
                    } else if (message.equals(green)) {
                        if (lang == 1) {
                            status.setText("掃描中..");
                        } else {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals(blue)) {
                        if (lang == 1) {
                            status.setText("掃描中..");
                        } else {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    // Drawing runs for both "G" and "B" in this variant.
                    if (message.equals(green) || message.equals(blue)) {

                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {

                            // i and chkout both go up once per draw, so in mode 0 they stay equal
                            // and the label shows the same number as the target.
                            i++;
                            // Rebuilt from randomarr on every draw; only its size and indexed get
                            // are used.
                            stringList = new ArrayList<String>(Arrays.asList(randomarr));

                            // The index range is 0 to size-1, so every entry can be drawn.
                            String randomss = stringList.get(myRandomizer.nextInt(stringList.size()));

                            // Adds one to the drawn key's count, starting new keys at 1.
                            if (mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            chkout++;

                            // Checked after every draw, not once per message, so a target that is
                            // not a multiple of the batch size is still hit exactly. The loop then
                            // runs to its end, but chkout is past scantime, so this block runs
                            // once.
                            if (chkout == scantime) {
                                // Sends "F" and closes the link before the results are built, so
                                // no further batches arrive.
                                clearblu();

                                // Keys ranked by count, highest first; ties are kept in key order.
                                String[] ransf = findmostrepeat(mapall);

                                String times = Integer.toString(i);
                                if (lang == 1) {
                                    ttime = "掃描 " + times + " 次";
                                } else {
                                    ttime = "Scan " + times + " Times";
                                }

                                // Looks up each ranked key's count. For example, mapall {A=3, B=5,
                                // C=3} gives ransf [B, A, C] and indexlist ["5", "3", "3"].
                                for (int o = 0; o < ransf.length; o++) {
                                    int s = mapall.get(ransf[o]);
                                    String count = Integer.toString(s);
                                    indexkeylist.add(count);
                                }
                                String[] indexlist = indexkeylist.toArray(new String[0]);
                                // This screen is closed and ResultSingle is opened with five
                                // extras; resultSorted and indexlist always have the same length.
                                finish();
                                Intent intent = new Intent(ScanSingle.this, ResultSingle.class);
                                intent.putExtra("catemain", catemain);
                                intent.putExtra("ttimes", ttime);
                                intent.putExtra("resultSorted", ransf);
                                intent.putExtra("indexlist", indexlist);
                                // Every branch passes soundsing as 1.
                                intent.putExtra("soundsing", 1);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
        else if (meposchooseop==0 && meposchoose==1){
            // Mode 0/1: the same fixed total and halving as mode 0/0, but only "G" draws. "B"
            // shows the wait text on its background, so drawing pauses while "B" is being sent.
            if (scantime < scanspeedtime) {
                scanspeedtime = scantime / 2;
            }
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {

                    if (message.equals(red)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);
                    } else if (message.equals(green)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals(blue)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    // Only "G" starts a batch in this variant.
                    if (message.equals(green)) {
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {

                            i++;
                            stringList = new ArrayList<String>(Arrays.asList(randomarr));

                            String randomss = stringList.get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            chkout++;


                            // The same exact-hit check as mode 0/0: it is tested after each draw
                            // and fires once.
                            if (chkout == scantime) {

                                clearblu();
                                String[] ransf = findmostrepeat(mapall);
                                String times = Integer.toString(i);
                                if (lang == 1) {
                                    ttime = "掃描 " + times + " 次";
                                } else {
                                    ttime = "Scan " + times + " Times";
                                }
                                for (int o = 0; o < ransf.length; o++) {
                                    int s = mapall.get(ransf[o]);
                                    String count = Integer.toString(s);
                                    indexkeylist.add(count);
                                }
                                String[] indexlist = indexkeylist.toArray(new String[0]);
                                finish();
                                Intent intent = new Intent(ScanSingle.this, ResultSingle.class);
                                intent.putExtra("catemain", catemain);
                                intent.putExtra("ttimes", ttime);
                                intent.putExtra("resultSorted", ransf);
                                intent.putExtra("indexlist", indexlist);
                                intent.putExtra("soundsing", 1);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });

        }
        else if (meposchooseop==1 && meposchoose==0){

            // Mode 1/0: no fixed total. Each "G" or "B" adds 1000 draws, because scanspeedtime is
            // never lowered here, and "R" ends the scan once at least one draw has been made.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {

                    if (message.equals(red)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);
                    } else if (message.equals(green)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals(blue)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    // Both "G" and "B" draw here; chkout only records that something was drawn.
                    if (message.equals(green) || message.equals(blue)) {

                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {

                            i++;
                            stringList = new ArrayList<String>(Arrays.asList(randomarr));

                            String randomss = stringList.get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            chkout++;
                        }
                    }

                    // Runs after the same message has already set the red status. An "R" that
                    // arrives before any draw only changes the screen and does not end the scan.
                    if (message.equals(red) && chkout!=0) {
                        clearblu();

                        // The ranking covers every draw of the session, because mode 1 never
                        // clears mapall.
                        String[] ransf = findmostrepeat(mapall);
                        String times = Integer.toString(i);
                        if (lang==1) {
                            ttime = "掃描 " + times + " 次";
                        }else{
                            ttime = "Scan " + times + " Times";
                        }
                        for (int o = 0; o < ransf.length; o++) {

                            int s = mapall.get(ransf[o]);
                            String count = Integer.toString(s);
                            indexkeylist.add(count);
                        }
                        String[] indexlist = indexkeylist.toArray(new String[0]);
                        finish();
                        Intent intent = new Intent(ScanSingle.this,ResultSingle.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted",ransf);
                        intent.putExtra("indexlist",indexlist);
                        intent.putExtra("soundsing",1);
                        startActivity(intent);


                    }
                }
            });
        }

        else if (meposchooseop==1 && meposchoose==1){

            // Mode 1/1: only "G" draws 1000 per message, and both "R" and "B" end the scan once
            // chkout is nonzero.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {

                public void onDataReceived(byte[] data, String message) {

                    if (message.equals(red)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);
                    } else if (message.equals(green)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals(blue)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    // Only "G" draws; "B" is handled below as a stop message.
                    if (message.equals(green)) {
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {

                            i++;
                            stringList = new ArrayList<String>(Arrays.asList(randomarr));

                            String randomss = stringList.get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            chkout++;
                        }
                    }

                    // The "R" stop gives the same ranking and handoff as in mode 1/0.
                    if (message.equals(red) && chkout!=0) {
                        clearblu();

                        String[] ransf = findmostrepeat(mapall);
                        String times = Integer.toString(i);
                        if (lang==1) {
                            ttime = "掃描 " + times + " 次";
                        }else{
                            ttime = "Scan " + times + " Times";
                        }
                        for (int o = 0; o < ransf.length; o++) {

                            int s = mapall.get(ransf[o]);
                            String count = Integer.toString(s);
                            indexkeylist.add(count);
                        }
                        String[] indexlist = indexkeylist.toArray(new String[0]);
                        finish();
                        Intent intent = new Intent(ScanSingle.this,ResultSingle.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted",ransf);
                        intent.putExtra("indexlist",indexlist);
                        intent.putExtra("soundsing",1);
                        startActivity(intent);

                    }

                    // "B" ends the scan exactly as "R" does above; the two blocks match apart from
                    // the message they test.
                    if (message.equals(blue) && chkout!=0) {
                        clearblu();

                        String[] ransf = findmostrepeat(mapall);
                        String times = Integer.toString(i);
                        if (lang==1) {
                            ttime = "掃描 " + times + " 次";
                        }else{
                            ttime = "Scan " + times + " Times";
                        }
                        for (int o = 0; o < ransf.length; o++) {

                            int s = mapall.get(ransf[o]);
                            String count = Integer.toString(s);
                            indexkeylist.add(count);
                        }
                        String[] indexlist = indexkeylist.toArray(new String[0]);
                        finish();
                        Intent intent = new Intent(ScanSingle.this,ResultSingle.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted",ransf);
                        intent.putExtra("indexlist",indexlist);
                        intent.putExtra("soundsing",1);
                        startActivity(intent);


                    }
                }
            });
        }


        else if (meposchooseop==2 && meposchoose==0){

            // Mode 2/0: draws fall into stages of Fibonacci length. Each closed stage credits its
            // leader in mapfibostage, and the scan ends after fibostage stages, with both "G" and
            // "B" drawing.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {

                public void onDataReceived(byte[] data, String message) {

                    if (message.equals(red)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);
                    } else if (message.equals(green)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals(blue)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    if (message.equals(green) || message.equals(blue)) {

                        // The batch size is recomputed for each message from the current stage
                        // length: if that length is below the current scanspeedtime, the batch is
                        // half the length; otherwise it is 1250. For example, with scanspeedtime
                        // 1250 and a 21-draw stage, this batch draws 10; on the next message 21 is
                        // not below 10, so it draws 1250.
                        if (fibovalue[fibocountarr] < scanspeedtime) {
                            scanspeedtime = fibovalue[fibocountarr] / 2;
                        }
                        else {
                            scanspeedtime = 1250;
                        }

                        // One batch can cross stage boundaries, closing several stages and moving
                        // on to later lengths inside the same loop.
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {

                            i++;

                            stringList = new ArrayList<String>(Arrays.asList(randomarr));

                            randomssf = stringList.get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }
                            // Counts only draws in the current stage; i keeps the session total.
                            fibocountin++;

                            // The stage closes when its draw count reaches its length. With the
                            // first lengths 1, 1, 2, 3, stages close after draws 1, 2, 4 and 7.
                            if (fibovalue[fibocountarr] == fibocountin) {
                                // The first ranked key leads the stage, and an equal count goes to
                                // the key that sorts first as a string. Its count is added to its
                                // entry in mapfibostage, so a 3-draw stage of A, B, A gives A +2.
                                String[] stagestring = findmostrepeat(mapall);

                                if(stagestring!=null) {
                                    int st = mapall.get(stagestring[0]);

                                    if (mapfibostage.containsKey(stagestring[0])) {
                                        mapfibostage.put(stagestring[0], (mapfibostage.get(stagestring[0]) + st));
                                    } else {
                                        mapfibostage.put(stagestring[0], st);
                                    }
                                }
                                // The leader's count is read before the clear; the clear makes the
                                // next stage's tally start empty.
                                mapall.clear();
                                // Moves to the next length in fibovalue and starts the new stage's
                                // draw count at 0.
                                fibocountarr++;
                                fibocountin = 0;

                                // Tested right after a stage closes. With fibostage 4, the scan
                                // ends on the 7th draw.
                                if (fibostage == fibocountarr) {

                                    clearblu();

                                    // Ranks by summed stage wins, so indexlist carries those sums
                                    // rather than raw draw counts.
                                    String[] ransfinal = findmostrepeat(mapfibostage);
                                    // i holds every draw of the session up to this stage close.
                                    String times = Integer.toString(i);
                                    if (lang == 1) {
                                        ttime = "掃描 " + times + " 次";
                                    } else {
                                        ttime = "Scan " + times + " Times";
                                    }
                                    for (int o = 0; o < ransfinal.length; o++) {
                                        int sfinal = mapfibostage.get(ransfinal[o]);
                                        String countfinal = Integer.toString(sfinal);
                                        indexkeylist.add(countfinal);
                                    }
                                    String[] indexlist = indexkeylist.toArray(new String[0]);
                                    finish();
                                    Intent intent = new Intent(ScanSingle.this, ResultSingle.class);
                                    intent.putExtra("catemain", catemain);
                                    intent.putExtra("ttimes", ttime);
                                    intent.putExtra("resultSorted", ransfinal);
                                    intent.putExtra("indexlist", indexlist);
                                    intent.putExtra("soundsing", 1);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
        }

        else if (meposchooseop==2 && meposchoose==1){

            // Mode 2/1: the same staged rule as mode 2/0, but only "G" draws, and "B" shows the
            // wait text.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {

                public void onDataReceived(byte[] data, String message) {

                    if (message.equals(red)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);
                    } else if (message.equals(green)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals(blue)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    if (message.equals(green)) {

                        // The same batch sizing as mode 2/0: half the stage length when it is
                        // below the current batch size, otherwise 1250.
                        if (fibovalue[fibocountarr] < scanspeedtime) {
                            scanspeedtime = fibovalue[fibocountarr] / 2;
                        }
                        else {
                            scanspeedtime = 1250;
                        }

                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {

                            i++;

                            stringList = new ArrayList<String>(Arrays.asList(randomarr));

                            randomssf = stringList.get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }
                            fibocountin++;

                            // A stage closes as in mode 2/0: its leader is credited, then mapall
                            // is cleared and the stage index moves on.
                            if (fibovalue[fibocountarr] == fibocountin) {
                                String[] stagestring = findmostrepeat(mapall);

                                if(stagestring!=null) {
                                    int st = mapall.get(stagestring[0]);

                                    if (mapfibostage.containsKey(stagestring[0])) {
                                        mapfibostage.put(stagestring[0], (mapfibostage.get(stagestring[0]) + st));
                                    } else {
                                        mapfibostage.put(stagestring[0], st);
                                    }
                                }
                                mapall.clear();
                                fibocountarr++;
                                fibocountin = 0;

                                // Ends the scan once fibostage stages have closed.
                                if (fibostage == fibocountarr) {

                                    clearblu();

                                    String[] ransfinal = findmostrepeat(mapfibostage);
                                    String times = Integer.toString(i);
                                    if (lang == 1) {
                                        ttime = "掃描 " + times + " 次";
                                    } else {
                                        ttime = "Scan " + times + " Times";
                                    }
                                    for (int o = 0; o < ransfinal.length; o++) {
                                        int sfinal = mapfibostage.get(ransfinal[o]);
                                        String countfinal = Integer.toString(sfinal);
                                        indexkeylist.add(countfinal);
                                    }
                                    String[] indexlist = indexkeylist.toArray(new String[0]);
                                    finish();
                                    Intent intent = new Intent(ScanSingle.this, ResultSingle.class);
                                    intent.putExtra("catemain", catemain);
                                    intent.putExtra("ttimes", ttime);
                                    intent.putExtra("resultSorted", ransfinal);
                                    intent.putExtra("indexlist", indexlist);
                                    intent.putExtra("soundsing", 1);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
        }

        else if (meposchooseop==3 && meposchoose==0){

            // Mode 3/0: stages run as in mode 2, with no stage limit, and "R" ends the scan; both
            // "G" and "B" draw.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {

                public void onDataReceived(byte[] data, String message) {

                    if (message.equals(red)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);
                    } else if (message.equals(green)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals(blue)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    if (message.equals(green) || message.equals(blue)) {

                        if (fibovalue[fibocountarr] < scanspeedtime) {
                            scanspeedtime = fibovalue[fibocountarr] / 2;
                        }
                        else {
                            scanspeedtime = 1250;
                        }

                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {

                            i++;

                            stringList = new ArrayList<String>(Arrays.asList(randomarr));

                            randomssf = stringList.get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }
                            // chkout only marks that at least one draw happened, for the test in
                            // the "R" block below.
                            chkout++;
                            fibocountin++;

                            // A stage closes as in mode 2, but here the scan does not end; drawing
                            // goes on until "R" arrives.
                            if (fibovalue[fibocountarr] == fibocountin) {
                                String[] stagestring = findmostrepeat(mapall);


                                if(stagestring!=null) {
                                    int st = mapall.get(stagestring[0]);
                                    if (mapfibostage.containsKey(stagestring[0])) {
                                        mapfibostage.put(stagestring[0], (mapfibostage.get(stagestring[0]) + st));
                                    } else {
                                        mapfibostage.put(stagestring[0], st);
                                    }
                                }
                                // The leader's count has already been read, so advancing the stage
                                // before clearing mapall gives the same result as the mode 2
                                // order.
                                fibocountarr++;
                                fibocountin = 0;
                                mapall.clear();

                            }

                        }
                    }

                    // "R" ends the scan after any draw: the current partial stage is folded in,
                    // then the stage totals are ranked.
                    if (message.equals(red) && chkout != 0){

                        clearblu();

                        // When mapall holds draws from an unfinished stage, that stage's leader is
                        // credited just like a closed stage, so draws made since the last boundary
                        // still count.
                        String[] stagestring2 = findmostrepeat(mapall);

                            if(stagestring2!=null) {
                                int st = mapall.get(stagestring2[0]);
                                if (mapfibostage.containsKey(stagestring2[0])) {
                                    mapfibostage.put(stagestring2[0], (mapfibostage.get(stagestring2[0]) + st));
                                } else {
                                    mapfibostage.put(stagestring2[0], st);
                                }
                            }
                            else{
                                if (mapfibostage.containsKey(randomssf)) {
                                    mapfibostage.put(randomssf, (mapfibostage.get(randomssf) + 1));
                                } else {
                                    mapfibostage.put(randomssf, 1);
                                }
                            }

                            // The final ranking uses mapfibostage, so the counts are summed stage
                            // wins, as in mode 2.
                            String[] ransfinal = findmostrepeat(mapfibostage);
                            String times = Integer.toString(i);
                            if (lang == 1) {
                                ttime = "掃描 " + times + " 次";
                            } else {
                                ttime = "Scan " + times + " Times";
                            }
                            for (int o = 0; o < ransfinal.length; o++) {
                                int sfinal = mapfibostage.get(ransfinal[o]);
                                String countfinal = Integer.toString(sfinal);
                                indexkeylist.add(countfinal);
                            }
                            String[] indexlist = indexkeylist.toArray(new String[0]);
                            finish();

                            Intent intent = new Intent(ScanSingle.this, ResultSingle.class);
                            intent.putExtra("catemain", catemain);
                            intent.putExtra("ttimes", ttime);
                            intent.putExtra("resultSorted", ransfinal);
                            intent.putExtra("indexlist", indexlist);
                            intent.putExtra("soundsing", 1);
                            startActivity(intent);

                    }

                }
            });
        }


        else if (meposchooseop==3 && meposchoose==1){

            // Mode 3/1: only "G" draws, and either "R" or "B" ends the scan once chkout is
            // nonzero.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {

                public void onDataReceived(byte[] data, String message) {

                    if (message.equals(red)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);
                    } else if (message.equals(green)) {
                        if (lang==1) {
                            status.setText("掃描中..");
                        }else{
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);
                    } else if (message.equals(blue)) {
                        if (lang==1) {
                            status.setText("請稍候..");
                        }else{
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    // Only "G" starts a batch; the batch size is worked out as in the other staged
                    // modes.
                    if (message.equals(green)) {

                        if (fibovalue[fibocountarr] < scanspeedtime) {
                            scanspeedtime = fibovalue[fibocountarr] / 2;
                        }
                        else {
                            scanspeedtime = 1250;
                        }

                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {

                            i++;

                            stringList = new ArrayList<String>(Arrays.asList(randomarr));

                            randomssf = stringList.get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }
                            chkout++;
                            fibocountin++;

                            if (fibovalue[fibocountarr] == fibocountin) {
                                String[] stagestring = findmostrepeat(mapall);


                                if(stagestring!=null) {
                                    int st = mapall.get(stagestring[0]);
                                    if (mapfibostage.containsKey(stagestring[0])) {
                                        mapfibostage.put(stagestring[0], (mapfibostage.get(stagestring[0]) + st));
                                    } else {
                                        mapfibostage.put(stagestring[0], st);
                                    }
                                }
                                fibocountarr++;
                                fibocountin = 0;
                                mapall.clear();

                            }

                        }
                    }

                    // The "R" stop folds in the partial stage and hands off exactly as in mode
                    // 3/0.
                    if (message.equals(red) && chkout != 0){

                        clearblu();

                        String[] stagestring2 = findmostrepeat(mapall);

                        if(stagestring2!=null) {
                            int st = mapall.get(stagestring2[0]);
                            if (mapfibostage.containsKey(stagestring2[0])) {
                                mapfibostage.put(stagestring2[0], (mapfibostage.get(stagestring2[0]) + st));
                            } else {
                                mapfibostage.put(stagestring2[0], st);
                            }
                        }
                        else{
                            if (mapfibostage.containsKey(randomssf)) {
                                mapfibostage.put(randomssf, (mapfibostage.get(randomssf) + 1));
                            } else {
                                mapfibostage.put(randomssf, 1);
                            }
                        }

                        String[] ransfinal = findmostrepeat(mapfibostage);
                        String times = Integer.toString(i);
                        if (lang == 1) {
                            ttime = "掃描 " + times + " 次";
                        } else {
                            ttime = "Scan " + times + " Times";
                        }
                        for (int o = 0; o < ransfinal.length; o++) {
                            int sfinal = mapfibostage.get(ransfinal[o]);
                            String countfinal = Integer.toString(sfinal);
                            indexkeylist.add(countfinal);
                        }
                        String[] indexlist = indexkeylist.toArray(new String[0]);
                        finish();

                        Intent intent = new Intent(ScanSingle.this, ResultSingle.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted", ransfinal);
                        intent.putExtra("indexlist", indexlist);
                        intent.putExtra("soundsing", 1);
                        startActivity(intent);

                    }

                    // "B" stops the scan with the same steps as the "R" block above.
                    if (message.equals(blue) && chkout != 0){

                        clearblu();

                        String[] stagestring2 = findmostrepeat(mapall);

                        if(stagestring2!=null) {
                            int st = mapall.get(stagestring2[0]);
                            if (mapfibostage.containsKey(stagestring2[0])) {
                                mapfibostage.put(stagestring2[0], (mapfibostage.get(stagestring2[0]) + st));
                            } else {
                                mapfibostage.put(stagestring2[0], st);
                            }
                        }
                        else{
                            if (mapfibostage.containsKey(randomssf)) {
                                mapfibostage.put(randomssf, (mapfibostage.get(randomssf) + 1));
                            } else {
                                mapfibostage.put(randomssf, 1);
                            }
                        }

                        String[] ransfinal = findmostrepeat(mapfibostage);
                        String times = Integer.toString(i);
                        if (lang == 1) {
                            ttime = "掃描 " + times + " 次";
                        } else {
                            ttime = "Scan " + times + " Times";
                        }
                        for (int o = 0; o < ransfinal.length; o++) {
                            int sfinal = mapfibostage.get(ransfinal[o]);
                            String countfinal = Integer.toString(sfinal);
                            indexkeylist.add(countfinal);
                        }
                        String[] indexlist = indexkeylist.toArray(new String[0]);
                        finish();

                        Intent intent = new Intent(ScanSingle.this, ResultSingle.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted", ransfinal);
                        intent.putExtra("indexlist", indexlist);
                        intent.putExtra("soundsing", 1);
                        startActivity(intent);

                    }
                }
            });
        }


    } // end scan pro

    /**
     * Returns the map's keys ordered by count, highest first. Keys with equal counts are all kept,
     * in key order. An empty map gives an empty array, never null.
     */
    public String[] findmostrepeat(Map<String, Integer> mapall) {

            // The comparator reads counts from the same map that is being sorted; that map is held
            // by reference and must not change while the sort runs.
            ValueComparator<String, Integer> comparemost = new ValueComparator<String, Integer>(mapall);

            // A TreeMap treats keys the comparator calls equal as one key, so without the
            // comparator's tie-break, keys with equal counts would be merged and dropped.
            Map<String,Integer> sortedMapmost = new TreeMap<String,Integer>(comparemost);
            // Each insertion compares keys through lookups in mapall, so every key must already be
            // in it, which putAll from the same map ensures.
            sortedMapmost.putAll(mapall);

            // For {A=3, B=5, C=3}, the key set comes out as B, A, C, which becomes the returned
            // array.
            List<String> sortedListmost = new ArrayList<String>(sortedMapmost.keySet() );
            String[] ransf = sortedListmost.toArray( new String[0] );


        // The array has one entry per key in the map, or none for an empty map.
        return ransf;

    }

    // Select back button phone

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back gets the same teardown as the cancel button: close the link if a device is
        // configured, then leave for Main.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mscan.equals("No device")) {

            }
            else {
                clearblu();
            }
            finish();
            startActivity(new Intent(ScanSingle.this, Main.class));
        }
        // The super call still runs after finish and the start of Main.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends "F", then stops the service and disconnects. bt must not be null, so callers run this
     * only when a device is configured. Every branch that ends a scan calls it before opening
     * ResultSingle.
     */
    public void clearblu(){
        bt.send("F");
        bt.stopService();
        bt.disconnect();
    }


    @Override
    public void onDestroy() {
        // Only the superclass teardown runs here; the link is closed in clearblu, not here.
        super.onDestroy();
    }

    /**
     * Orders keys by their value in map, highest first, and equal values by key, so a TreeMap
     * built on it keeps every key. Every compared key must be in
     * map: a missing key yields a null value and compareTo then throws. The map is held by
     * reference, so changing it while a TreeMap uses this comparator breaks that map's order.
     */
    public static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        /**
         * The map whose values set the order; it is read on every compare and is not copied.
         */
        Map<K, V> map;

        public ValueComparator(Map<K, V> base) {
            this.map = base;
        }

        @Override
        public int compare(K o1, K o2) {
            // Putting o2 first makes the order descending; a tie falls back on the keys.
            int byValue = map.get(o2).compareTo(map.get(o1));
            // For keys A and C that both have count 3, byValue is 0 and "A".compareTo("C") is
            // negative, so A sorts before C. Keys are compared through toString, so any key type
            // works.
            return byValue != 0 ? byValue : o1.toString().compareTo(o2.toString());
        }
    }

}
