/*
 * Runs a scan screen that links to a Bluetooth serial device named in the "setting" preferences,
 * tallies random picks from the key array passed in the intent, and hands the ranked keys with
 * their tallies to ResultCombine. onCreate reads the settings and starts the connection. Once a
 * device connects, a delayed task shows the cancel button, sends "O" and calls scanpro, which
 * installs one data listener chosen by meposchooseop and meposchoose. Incoming "G" messages, and
 * "B" in some modes, draw a batch of keys into mapall; the scan ends after a set number of draws,
 * after a number of Fibonacci-sized stages, or on an "R" (or "B") message, depending on the mode.
 * Counters and maps live in fields, so tallies carry from one message to the next, and cancel,
 * back and every scan end call clearblu while a device is configured.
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

public class ScanCombine extends Activity {
    // scanning
    public int i = 0, chkout = 0, ii = 0, fibocountin = 0, fibocountarr = 0, scantime, startbtn = 0, scanspeedtime, meposchooseop, meposchoose, fibostage, lang;
    /**
     * Incoming messages are compared with these three strings. "G", and in some modes "B", drive
     * the draws, "R" shows the waiting screen, and in some modes "R" or "B" ends the scan.
     */
    public String red = "R", green = "G", blue = "B";
    /**
     * randomarr holds the keys the scan draws from, taken from the intent in onCreate.
     */
    public String[] randomarr, ransf;
    public TextView status;
    public RelativeLayout layout;
    public Cursor cursor_elements;
    public String mscan;
    public BluetoothSPP bt;
    public String randomssf;
    /**
     * indexkeylist collects the final tallies as strings when the scan ends, one per key of the
     * sorted result and in the same order.
     */
    public ArrayList<String> indexkeylist = new ArrayList<>(), gaptuapra = new ArrayList<>(), listforcount = new ArrayList<>(), firsttimefiboarr = new ArrayList<>();
    /**
     * mapall maps each drawn key to how often it was drawn: over the whole scan in the count and
     * message-ended modes, and per stage in the Fibonacci modes. mapfibostage adds up, per key,
     * the tallies of the stages that key topped.
     */
    public Map<String, Integer> mapall = new HashMap<>(), mapfibostage = new HashMap<>(), mapfibo = new HashMap<>();
    public ArrayList<String> gap = new ArrayList<>();
    public Random myRandomizer = new Random();
    /**
     * Stage sizes for the Fibonacci modes: stage k closes once fibovalue[k] keys are drawn, so the
     * first four stages take 1, 1, 2 and 3 draws.
     */
    public int[] fibovalue = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711, 28657, 46368, 75025, 121393, 196418, 317811, 514229, 832040, 1346269, 2178309, 3524578, 5702887, 9227465, 14930352};
    public List<String> stringList;
    public int clientid;
    public String catemain;
    public Button calcel;
    public String[] resultSorted;
    public String ttime;
    public String[] choices;
    public Typeface customFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById call below, which would otherwise find no
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);
        // ZzZZzzzZZzZzzZZZz screen NO OFF
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The header, status and cancel texts all use this font loaded from the app assets.
        customFont = Typeface.createFromAsset(getAssets() , "hoeflertext.ttf");
        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Total draws for the modes with meposchooseop 0, 64 when the preference is unset. scanpro
        // also halves it into the batch size when it is below 1000.
        scantime = prefforshow.getInt("timetoscan", 64);
        // The pair meposchooseop and meposchoose picks which listener scanpro installs. The code
        // handles meposchooseop 0 to 3 with meposchoose 0 or 1; any other pair installs no
        // listener, and this code then reacts to no message.
        meposchooseop = prefforshow.getInt("methodtoscanop", 0);
        meposchoose = prefforshow.getInt("methodtoscan", 0);
        fibostage = prefforshow.getInt("fibostage", 0);
        // lang 1 selects the Chinese texts throughout; any other value leaves the layout texts and
        // picks the English messages.
        lang = prefforshow.getInt("language", 0);
        // The device name to auto-connect to. "No device" marks that none is set up, and decides
        // below whether a connection is made at all.
        mscan = prefforshow.getString("mscan", "No device");
        // The stored stage count is offset by four. The unset value 0 thus gives four stages of 1,
        // 1, 2 and 3 draws, seven draws in all.
        fibostage = fibostage + 4;
        // Upper bound on draws per incoming message. scanpro may lower it, and the Fibonacci modes
        // recompute it on each drawing message.
        scanspeedtime = 1000;
        Intent intent = getIntent();
        // randomarr must hold at least one key: every draw calls nextInt with its length, and
        // nextInt(0) throws IllegalArgumentException.
        randomarr = intent.getStringArrayExtra("randomarr");
        // catemain is not used here beyond being passed through to ResultCombine under "catemain".
        catemain = intent.getStringExtra("chosentopic");

        TextView headscanning = findViewById(R.id.headscanning);
        headscanning.setTypeface(customFont);
        if(lang == 1)
        {
            headscanning.setText("曼荼羅身心掃描器");
        }
        status = findViewById(R.id.status);
        status.setTypeface(customFont);

        calcel = findViewById(R.id.calcel);
        calcel.setTypeface(customFont);
        if(lang == 1)
        {
            calcel.setText("取消");
        }
        calcel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // bt is created only when a device name is stored, so clearblu, which calls bt,
                // may run only then.
                if (!mscan.equals("No device")) {
                    clearblu();
                }
                // finish precedes the start of Main, so this scan screen is not kept beneath it.
                finish();
                startActivity(new Intent(ScanCombine.this, Main.class));
            }
        });
        // The background of this layout follows the last color message received.
        layout = findViewById(R.id.layourc);

        // Without a device the screen shows a toast and moves to Setting. bt stays null on this
        // path, which the cancel and back handlers and onDestroy all check for.
        if("No device".equals(mscan)){
            if(lang == 1)
            {
                Toast.makeText(getApplicationContext(), "请安装设备!", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Please setup device!", Toast.LENGTH_SHORT).show();
            }
            finish();
            startActivity(new Intent(ScanCombine.this, Setting.class));
        }else{
            // BluetoothSPP sets up its service and tries to connect to the stored device name; the
            // connection listener below reacts to the outcome.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mscan);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // One second after connecting, the cancel button is made visible, "O" is sent
                    // to the device and scanpro installs the data listener, so no draw happens
                    // before a connection exists.
                    final Handler handlerstart = new Handler();
                    handlerstart.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            calcel.setVisibility(View.VISIBLE);
                            bt.send("O");
                            scanpro();
                        }
                    }, 1000);
                }

                // Nothing is done on disconnect; tallies gathered so far stay in the fields.
                public void onDeviceDisconnected() {
                }

                // On failure a toast is shown and the link is dropped, but the screen stays open.
                // No scan can start, since scanpro is called only from onDeviceConnected.
                public void onDeviceConnectionFailed() {
                    if(lang == 1)
                    {
                        Toast.makeText(getApplicationContext(), "无法连接传感器!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Cannot Connect Mandala Scan!", Toast.LENGTH_SHORT).show();
                    }
                    // The service is stopped and disconnected without the "F" that clearblu sends.
                    bt.stopService();
                    bt.disconnect();
                }

            });
        }
    }
    /**
     * Installs one of eight data listeners by the settings pair. meposchooseop 0 ends after
     * scantime draws, 1 ends on the first "R" after any draw, 2 ends after fibostage Fibonacci
     * stages, and 3 runs Fibonacci stages but ends on "R". With meposchoose 0 both "G" and "B"
     * draw keys; with 1 only "G" draws and "B" shows the waiting text, and modes 1 and 3 then also
     * end on "B".
     */
    public void scanpro(){
        if (meposchooseop == 0 && meposchoose == 0) {
            // The batch per message is cut to half of scantime when scantime is below it. With the
            // default 64, each message draws 32, so the second drawing message ends the scan.
            if (scantime < scanspeedtime) {
                scanspeedtime = scantime / 2;
            }

            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    // The status text and background track the last color message; "R" shows the
                    // waiting text and the red background in every mode.
                    if (message.equals(red)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);

                    } else if (message.equals(green)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);

                    } else if (message.equals(blue)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }
                    // Each drawing message adds scanspeedtime draws, each a uniform pick from
                    // randomarr, counted in mapall.
                    if (message.equals(green) || message.equals(blue)) {
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {
                            i++;
                            stringList = new ArrayList<>(Arrays.asList(randomarr));
                            // nextInt(size) yields 0 to size - 1, so every entry of randomarr
                            // can be picked.
                            String randomss = stringList
                                    .get(myRandomizer.nextInt(stringList.size()));

                            // Tallies the pick: a key drawn for the first time starts at 1, and a
                            // key at 2 goes to 3.
                            if (mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            // chkout is tested after every single draw, so the scan ends exactly
                            // at scantime even inside a batch. With scantime 2500 and batches of
                            // 1000, it ends on the 500th draw of the third drawing message.
                            chkout++;
                            if (chkout == scantime) {
                                // clearblu sends "F" and drops the link before the result is
                                // prepared.
                                clearblu();
                                // MAP ALL
                                String[] ransf = findmostrepeat(mapall);

                                // i holds all draws made; in this mode it equals scantime at this
                                // point, so the text reads "Scan 64 Times" with the default
                                // setting.
                                String times = Integer.toString(i);
                                if (lang == 1) {
                                    ttime = "掃描 " + times + " 次";
                                } else {
                                    ttime = "Scan " + times + " Times";
                                }

                                int s;
                                // Counts follow the key order of ransf: counts 5, 3, 3, 1 over
                                // four entries give "5", "3", "3", "1".
                                for (int o = 0; o < ransf.length; o++) {
                                    // Every key in ransf came from mapall, so each lookup here
                                    // finds a tally.
                                    s = mapall.get(ransf[o]);
                                    String count = Integer.toString(s);
                                    indexkeylist.add(count);
                                }

                                // indexlist lines up with ransf: position k of one gives the tally
                                // of the key at position k of the other.
                                String[] indexlist = indexkeylist.toArray(new String[0]);

                                // next result
                                Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                                // ResultCombine receives the topic, the count text, the sorted
                                // keys and their tallies; soundsing is 1 on every path in this
                                // class.
                                intent.putExtra("catemain", catemain);
                                intent.putExtra("ttimes", ttime);
                                intent.putExtra("resultSorted", ransf);
                                intent.putExtra("indexlist", indexlist);
                                intent.putExtra("soundsing", 1);

                                // finish runs before startActivity, so this scan screen is not
                                // kept under the result screen.
                                finish();
                                startActivity(intent);
                            }

                        }
                    }
                }
            });
        }
        else if (meposchooseop == 0 && meposchoose == 1) {
            // Same batch sizing as the first mode: the default 64 gives batches of 32.
            if (scantime < scanspeedtime) {
                scanspeedtime = scantime / 2;
            }

            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);

                    } else if (message.equals(green)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);

                    } else if (message.equals(blue)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }
                    // In this variant only "G" draws; "B" just switches to the waiting text and
                    // the blue background.
                    if (message.equals(green)) {
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {
                            i++;
                            stringList = new ArrayList<>(Arrays.asList(randomarr));
                            String randomss = stringList
                                    .get(myRandomizer.nextInt(stringList.size()));
                            if (mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            chkout++;
                            // Same count-based end as the first mode, tested after each draw.
                            if (chkout == scantime) {
                                clearblu();
                                // MAP ALL
                                String[] ransf = findmostrepeat(mapall);

                                String times = Integer.toString(i);
                                if (lang == 1) {
                                    ttime = "掃描 " + times + " 次";
                                } else {
                                    ttime = "Scan " + times + " Times";
                                }

                                int s;
                                for (int o = 0; o < ransf.length; o++) {
                                    s = mapall.get(ransf[o]);
                                    String count = Integer.toString(s);
                                    indexkeylist.add(count);
                                }

                                String[] indexlist = indexkeylist.toArray(new String[0]);

                                // next result
                                Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                                intent.putExtra("catemain", catemain);
                                intent.putExtra("ttimes", ttime);
                                intent.putExtra("resultSorted", ransf);
                                intent.putExtra("indexlist", indexlist);
                                intent.putExtra("soundsing", 1);

                                finish();
                                startActivity(intent);
                            }

                        }
                    }
                }
            });
        }
        else if (meposchooseop == 1 && meposchoose == 0) {

            // No batch sizing here: each drawing message adds the full 1000 draws set in onCreate,
            // and scantime plays no part.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);

                    } else if (message.equals(green)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);

                    } else if (message.equals(blue)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }
                    if (message.equals(green) || message.equals(blue)) {
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {
                            i++;
                            stringList = new ArrayList<>(Arrays.asList(randomarr));
                            String randomss = stringList
                                    .get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            // chkout here only records that some draw has happened, for the "R"
                            // check below.
                            chkout++;
                        }
                    }

                    // The scan ends on the first "R" after at least one draw; an "R" before any
                    // draw only shows the waiting screen. For example, "G", "G", "R" draws 2000
                    // keys and then ends.
                    if (message.equals(red) && chkout != 0) {
                        clearblu();
                        // The ranking covers every draw of the scan, since mapall is never cleared
                        // in this mode.
                        String[] ransf = findmostrepeat(mapall);

                        String times = Integer.toString(i);
                        if (lang == 1) {
                            ttime = "掃描 " + times + " 次";
                        } else {
                            ttime = "Scan " + times + " Times";
                        }

                        int s;
                        for (int o = 0; o < ransf.length; o++) {
                            s = mapall.get(ransf[o]);

                            String count = Integer.toString(s);

                            indexkeylist.add(count);
                        }

                        String[] indexlist = indexkeylist.toArray(new String[0]);

                        // next result
                        Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted", ransf);
                        intent.putExtra("indexlist", indexlist);
                        intent.putExtra("soundsing", 1);

                        finish();
                        startActivity(intent);
                    }

                }
            });
        }
        else if (meposchooseop == 1 && meposchoose == 1) {
            // Like the mode above, but only "G" draws, and either "R" or "B" ends the scan once
            // something has been drawn.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);

                    } else if (message.equals(green)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);

                    } else if (message.equals(blue)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }
                    if (message.equals(green)) {
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {
                            i++;
                            stringList = new ArrayList<>(Arrays.asList(randomarr));
                            String randomss = stringList
                                    .get(myRandomizer.nextInt(stringList.size()));

                            if (mapall.containsKey(randomss)) {
                                mapall.put(randomss, mapall.get(randomss) + 1);
                            } else {
                                mapall.put(randomss, 1);
                            }
                            chkout++;
                        }
                    }

                    // Same end step as the mode above, reached here by "R".
                    if (message.equals(red) && chkout != 0) {
                        clearblu();
                        String[] ransf = findmostrepeat(mapall);

                        String times = Integer.toString(i);
                        if (lang == 1) {
                            ttime = "掃描 " + times + " 次";
                        } else {
                            ttime = "Scan " + times + " Times";
                        }

                        int s;
                        for (int o = 0; o < ransf.length; o++) {
                            s = mapall.get(ransf[o]);
                            String count = Integer.toString(s);
                            indexkeylist.add(count);
                        }

                        String[] indexlist = indexkeylist.toArray(new String[0]);

                        // next result

                        Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted", ransf);
                        intent.putExtra("indexlist", indexlist);
                        intent.putExtra("soundsing", 1);

                        finish();
                        startActivity(intent);
                    }

                    // "B" ends the scan on the same terms as "R" above and builds the same extras.
                    if (message.equals(blue) && chkout != 0) {
                        clearblu();
                        String[] ransf = findmostrepeat(mapall);

                        String times = Integer.toString(i);
                        if (lang == 1) {
                            ttime = "掃描 " + times + " 次";
                        } else {
                            ttime = "Scan " + times + " Times";
                        }

                        int s;
                        for (int o = 0; o < ransf.length; o++) {
                            s = mapall.get(ransf[o]);
                            String count = Integer.toString(s);
                            indexkeylist.add(count);
                        }

                        String[] indexlist = indexkeylist.toArray(new String[0]);

                        // next result

                        Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted", ransf);
                        intent.putExtra("indexlist", indexlist);
                        intent.putExtra("soundsing", 1);

                        finish();
                        startActivity(intent);
                    }
                }
            });
        }
        else if (meposchooseop == 2 && meposchoose == 0) {


            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);

                    } else if (message.equals(green)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);

                    } else if (message.equals(blue)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }
                    if (message.equals(green) || message.equals(blue)) {
                        // The batch size is recomputed from the current stage size on each drawing
                        // message: below the current batch it becomes half the stage size,
                        // otherwise 1250. Starting from 1000 with stage size 1, the first message
                        // gets 1 / 2 = 0 draws; on the next one, 1 is not below 0, so the batch
                        // becomes 1250.
                        if (fibovalue[fibocountarr] < scanspeedtime) {
                            scanspeedtime = fibovalue[fibocountarr] / 2;
                        } else {
                            scanspeedtime = 1250;
                        }
                        // Stage boundaries are checked inside the batch, so one batch can close
                        // several stages in a row.
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {
                            i++;
                            stringList = new ArrayList<>(Arrays.asList(randomarr));
                            randomssf = stringList
                                    .get(myRandomizer.nextInt(stringList.size()));
                            if (mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }
                            fibocountin++;
                            // A stage closes when its draw count reaches fibovalue at the current
                            // index. Only the top key of that stage passes its tally to
                            // mapfibostage, with ties going to the key first in string order. For
                            // example, a 3-draw stage with a=2, b=1 adds 2 to a.
                            if (fibovalue[fibocountarr] == fibocountin) {
                                String[] stagestring = findmostrepeat(mapall);
                                int st;
                                if (stagestring != null) {
                                    st = mapall.get(stagestring[0]);
                                    if (mapfibostage.containsKey(stagestring[0])) {
                                        mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + st);
                                    } else {
                                        mapfibostage.put(stagestring[0], st);
                                    }
                                }
                                // Clearing mapall starts the next stage's tallies at zero.
                                // fibocountarr then moves to the next stage size and fibocountin
                                // restarts.
                                mapall.clear();
                                fibocountarr++;
                                fibocountin = 0;
                                // The scan ends when the stage index reaches fibostage; with the
                                // unset preference, that is after stages of 1, 1, 2 and 3 draws.
                                if (fibostage == fibocountarr) {
                                    clearblu();
                                    // MAP FIBO STAGE
                                    String[] ransfinal = findmostrepeat(mapfibostage);

                                    String times = Integer.toString(i);
                                    if (lang == 1) {
                                        ttime = "掃描 " + times + " 次";
                                    } else {
                                        ttime = "Scan " + times + " Times";
                                    }

                                    int sfinal;
                                    for (int o = 0; o < ransfinal.length; o++) {
                                        // Tallies come from mapfibostage here, so they are
                                        // stage-win scores, not raw draw counts.
                                        sfinal = mapfibostage.get(ransfinal[o]);

                                        String countfinal = Integer.toString(sfinal);

                                        indexkeylist.add(countfinal);
                                    }

                                    String[] indexlist = indexkeylist.toArray(new String[0]);

                                    // next result
                                    Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                                    intent.putExtra("catemain", catemain);
                                    intent.putExtra("ttimes", ttime);
                                    intent.putExtra("resultSorted", ransfinal);
                                    intent.putExtra("indexlist", indexlist);
                                    intent.putExtra("soundsing", 1);

                                    finish();
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });

        }
        else if (meposchooseop == 2 && meposchoose == 1) {

            // Same as the Fibonacci mode above, but only "G" draws; "B" shows the waiting text.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);

                    } else if (message.equals(green)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);

                    } else if (message.equals(blue)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }
                    if (message.equals(green)) {
                        if (fibovalue[fibocountarr] < scanspeedtime) {
                            scanspeedtime = fibovalue[fibocountarr] / 2;
                        } else {
                            scanspeedtime = 1250;
                        }
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {
                            i++;
                            stringList = new ArrayList<>(Arrays.asList(randomarr));
                            randomssf = stringList
                                    .get(myRandomizer.nextInt(stringList.size()));
                            if (mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }
                            fibocountin++;
                            if (fibovalue[fibocountarr] == fibocountin) {
                                String[] stagestring = findmostrepeat(mapall);
                                int st;
                                if (stagestring != null) {
                                    st = mapall.get(stagestring[0]);
                                    if (mapfibostage.containsKey(stagestring[0])) {
                                        mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + st);
                                    } else {
                                        mapfibostage.put(stagestring[0], st);
                                    }
                                }
                                mapall.clear();
                                fibocountarr++;
                                fibocountin = 0;
                                // The stage-count end is checked right after each stage closes, as
                                // in the mode above.
                                if (fibostage == fibocountarr) {
                                    clearblu();
                                    // MAP FIBO STAGE
                                    String[] ransfinal = findmostrepeat(mapfibostage);
                                    String times = Integer.toString(i);
                                    if (lang == 1) {
                                        ttime = "掃描 " + times + " 次";
                                    } else {
                                        ttime = "Scan " + times + " Times";
                                    }
                                    int sfinal;
                                    for (int o = 0; o < ransfinal.length; o++) {
                                        sfinal = mapfibostage.get(ransfinal[o]);
                                        String countfinal = Integer.toString(sfinal);
                                        indexkeylist.add(countfinal);
                                    }
                                    String[] indexlist = indexkeylist.toArray(new String[0]);
                                    // next result
                                    Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                                    intent.putExtra("catemain", catemain);
                                    intent.putExtra("ttimes", ttime);
                                    intent.putExtra("resultSorted", ransfinal);
                                    intent.putExtra("indexlist", indexlist);
                                    intent.putExtra("soundsing", 1);
                                    finish();
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });


        }

        else if (meposchooseop == 3 && meposchoose == 0) {
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);

                    } else if (message.equals(green)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);

                    } else if (message.equals(blue)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }

                    // Batch sizing and stage closing work as in the first Fibonacci mode, but
                    // reaching fibostage does not end the scan here.
                    if (message.equals(green) || message.equals(blue)) {
                        if (fibovalue[fibocountarr] < scanspeedtime) {
                            scanspeedtime = fibovalue[fibocountarr] / 2;
                        } else {
                            scanspeedtime = 1250;
                        }
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {
                            i++;
                            stringList = new ArrayList<>(Arrays.asList(randomarr));
                            randomssf = stringList
                                    .get(myRandomizer.nextInt(stringList.size()));
                            if (mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }
                            // chkout only marks that a draw happened, for the "R" check below.
                            chkout++;
                            fibocountin++;
                            if (fibovalue[fibocountarr] == fibocountin) {
                                String[] stagestring = findmostrepeat(mapall);
                                int st;
                                if (stagestring != null) {
                                    st = mapall.get(stagestring[0]);
                                    if (mapfibostage.containsKey(stagestring[0])) {
                                        mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + st);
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
                    // On the first "R" after a draw, the unfinished stage still counts: its top
                    // key adds its tally to mapfibostage. For example, with stages of 1, 1 and 2
                    // done and mapall at x=2, y=1, x gains 2.
                    if (message.equals(red) && chkout != 0) {
                        clearblu();
                        String[] stagestring = findmostrepeat(mapall);
                        int st;
                        if (stagestring != null && stagestring.length > 0) {
                            st = mapall.get(stagestring[0]);
                            if (mapfibostage.containsKey(stagestring[0])) {
                                mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + st);
                            } else {
                                mapfibostage.put(stagestring[0], st);
                            }
                        } else {
                            // mapall is empty when a stage has just closed. The last drawn key,
                            // randomssf, then gets one point instead; it is set because chkout
                            // shows a draw took place.
                            if (mapfibostage.containsKey(randomssf)) {
                                mapfibostage.put(randomssf, mapfibostage.get(randomssf) + 1);
                            } else {
                                mapfibostage.put(randomssf, 1);
                            }
                        }
                        // The ranking and handoff then follow the first Fibonacci mode.
                        String[] ransfinal = findmostrepeat(mapfibostage);
                        String times = Integer.toString(i);
                        if (lang == 1) {
                            ttime = "掃描 " + times + " 次";
                        } else {
                            ttime = "Scan " + times + " Times";
                        }
                        int sfinal;
                        for (int o = 0; o < ransfinal.length; o++) {
                            sfinal = mapfibostage.get(ransfinal[o]);
                            String countfinal = Integer.toString(sfinal);
                            indexkeylist.add(countfinal);
                        }
                        String[] indexlist = indexkeylist.toArray(new String[0]);
                        // next result
                        Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted", ransfinal);
                        intent.putExtra("indexlist", indexlist);
                        intent.putExtra("soundsing", 1);
                        finish();
                        startActivity(intent);

                    }
                }
            });

        }
        else if (meposchooseop == 3 && meposchoose == 1) {
            // As the mode above, except only "G" draws, and "B" also ends the scan.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    if (message.equals(red)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgr);

                    } else if (message.equals(green)) {
                        if(lang==1)
                        {
                            status.setText("掃描中..");
                        }
                        else
                        {
                            status.setText("Scanning..");
                        }
                        layout.setBackgroundResource(R.drawable.bgg);

                    } else if (message.equals(blue)) {
                        if(lang==1)
                        {
                            status.setText("請稍候..");
                        }
                        else
                        {
                            status.setText("Wait..");
                        }
                        layout.setBackgroundResource(R.drawable.bgb);
                    }
                    if (message.equals(green)) {
                        if (fibovalue[fibocountarr] < scanspeedtime) {
                            scanspeedtime = fibovalue[fibocountarr] / 2;
                        } else {
                            scanspeedtime = 1250;
                        }
                        for (int spcn = 0; spcn < scanspeedtime; spcn++) {
                            i++;
                            stringList = new ArrayList<>(Arrays.asList(randomarr));
                            randomssf = stringList
                                    .get(myRandomizer.nextInt(stringList.size()));
                            if (mapall.containsKey(randomssf)) {
                                mapall.put(randomssf, mapall.get(randomssf) + 1);
                            } else {
                                mapall.put(randomssf, 1);
                            }
                            chkout++;
                            fibocountin++;
                            if (fibovalue[fibocountarr] == fibocountin) {
                                String[] stagestring = findmostrepeat(mapall);
                                int st;
                                if (stagestring != null) {
                                    st = mapall.get(stagestring[0]);
                                    if (mapfibostage.containsKey(stagestring[0])) {
                                        mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + st);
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
                    // Same partial-stage step and handoff as in the mode above.
                    if (message.equals(red) && chkout != 0) {
                        clearblu();
                        String[] stagestring = findmostrepeat(mapall);
                        int st;
                        if (stagestring != null && stagestring.length > 0) {
                            st = mapall.get(stagestring[0]);
                            if (mapfibostage.containsKey(stagestring[0])) {
                                mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + st);
                            } else {
                                mapfibostage.put(stagestring[0], st);
                            }
                        } else {
                            if (mapfibostage.containsKey(randomssf)) {
                                mapfibostage.put(randomssf, mapfibostage.get(randomssf) + 1);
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
                        int sfinal;
                        for (int o = 0; o < ransfinal.length; o++) {
                            sfinal = mapfibostage.get(ransfinal[o]);
                            String countfinal = Integer.toString(sfinal);
                            indexkeylist.add(countfinal);
                        }
                        String[] indexlist = indexkeylist.toArray(new String[0]);
                        // next result
                        Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted", ransfinal);
                        intent.putExtra("indexlist", indexlist);
                        intent.putExtra("soundsing", 1);
                        finish();
                        startActivity(intent);
                    }
                    // "B" closes the scan exactly as "R" does above, including the partial-stage
                    // step.
                    if (message.equals(blue) && chkout != 0) {
                        clearblu();
                        String[] stagestring = findmostrepeat(mapall);
                        int st;
                        if (stagestring != null && stagestring.length > 0) {
                            st = mapall.get(stagestring[0]);
                            if (mapfibostage.containsKey(stagestring[0])) {
                                mapfibostage.put(stagestring[0], mapfibostage.get(stagestring[0]) + st);
                            } else {
                                mapfibostage.put(stagestring[0], st);
                            }
                        } else {
                            if (mapfibostage.containsKey(randomssf)) {
                                mapfibostage.put(randomssf, mapfibostage.get(randomssf) + 1);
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
                        int sfinal;
                        for (int o = 0; o < ransfinal.length; o++) {
                            sfinal = mapfibostage.get(ransfinal[o]);
                            String countfinal = Integer.toString(sfinal);
                            indexkeylist.add(countfinal);
                        }
                        String[] indexlist = indexkeylist.toArray(new String[0]);
                        // next result
                        Intent intent = new Intent(ScanCombine.this, ResultCombine.class);
                        intent.putExtra("catemain", catemain);
                        intent.putExtra("ttimes", ttime);
                        intent.putExtra("resultSorted", ransfinal);
                        intent.putExtra("indexlist", indexlist);
                        intent.putExtra("soundsing", 1);
                        finish();
                        startActivity(intent);
                    }
                }
            });

        }
    }

    /**
     * Returns the keys of the map ordered by count, highest first, keys with equal counts in key
     * order. For example, {a=3, b=3, c=1} gives a, b, c. An empty map gives an empty array, never
     * null.
     */
    public String[] findmostrepeat(final Map<String, Integer> mapall) {
        // The comparator reads tallies from mapall itself, which works because putAll inserts only
        // keys taken from mapall.
        final ValueComparator<String, Integer> comparemost = new ValueComparator<>(mapall);
        Map<String, Integer> sortedMapmost = new TreeMap<>(comparemost);
        // Each insert is placed by the comparator, so the TreeMap's key order is the ranking.
        // Since ties fall back on key text, distinct keys never compare equal and none are
        // dropped.
        sortedMapmost.putAll(mapall);
        // keySet of a TreeMap iterates in comparator order, so the list and the array keep the
        // ranking.
        List<String> sortedListmost = new ArrayList<>(sortedMapmost.keySet());
        String[] ransf = sortedListmost.toArray(new String[0]);
        return ransf;
    }

    // orders keys by their mapped value, highest first
    public static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        /**
         * Every comparison reads values from this map, so the comparator can only rank keys
         * present in it.
         */
        Map<K, V> map;

        public ValueComparator(Map<K, V> base) {
            map = base;
        }

        /**
         * Equal values fall back on the keys, so the TreeMap in findmostrepeat keeps every key.
         * Both keys must be in the map passed in; an absent key yields null, and calling
         * compareTo on it throws NullPointerException.
         */
        public int compare(K o1, K o2) {
            // Comparing o2's value against o1's puts larger values first. With a=3 and c=1,
            // compare(a, c) compares 1 with 3, which is negative, so a comes first.
            int byValue = map.get(o2).compareTo(map.get(o1));
            return byValue != 0 ? byValue : o1.toString().compareTo(o2.toString());
        }
    }

    /**
     * Back releases the device when one is configured and then opens Main; the event still goes on
     * to super.onKeyDown. Other keys go straight to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back Button Clicked
            if (!mscan.equals("No device")) {
                clearblu();
            }
            finish();
            startActivity(new Intent(ScanCombine.this, Main.class));
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends "F" before stopping the service and disconnecting, since sending needs the open link.
     * bt must be non-null, which holds once a device name is stored.
     */
    public void clearblu()
    {
        bt.send("F");
        bt.stopService();
        bt.disconnect();
    }

    /**
     * onDestroy runs however the screen closes. The null check covers the "No device" path, where
     * bt is never created.
     */
    public void onDestroy() {
        super.onDestroy();
        // A screen closed by the system, not by cancel or back, still lets the device go.
        if (bt != null) bt.stopService();
    }
}
