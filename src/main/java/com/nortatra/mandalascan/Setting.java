/*
 * Settings screen for scan options: it reads the saved values from the "setting" preferences,
 * shows them in spinners and a text box drawn with a bundled font, and picks English or Chinese
 * labels from the saved language index. The names of paired Bluetooth devices fill two device
 * spinners. The confirm button parses the scan count, writes every choice back under the same
 * keys, then opens Main. The cancel button and the back key open Main without saving, and a third
 * button opens Practitioner. Most choices are stored as spinner positions, so the order of every
 * option list must stay fixed.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Setting extends Activity {

    /**
     * These spinners are fields because the confirm listener reads their selections after onCreate
     * returns; deviceselectl's name is saved as "mscan" and deviceselect2's as "mstar".
     */
    public Spinner deviceselect2, deviceselectl, methodtoscan,methodtoscanop,fibiopt,langopt;
    /**
     * ttsc receives the parsed scan count on confirm. lang is the language index read once at
     * start (0 English, 1 Chinese) and decides every label built in onCreate.
     */
    public int ttsc, numntoshow, sptsc = 1, lang;
    public EditText timetoscan;
    public Typeface customFont;
    private Set<BluetoothDevice> pairedDevices;
    private BluetoothAdapter mBtAdapter;
    public BluetoothSPP bt;
    /**
     * Device names last saved, used only to preselect the two device spinners; "No device" is used
     * when nothing is stored yet.
     */
    public String mstar, mscan;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Loaded once and then applied to every heading, button, text box and spinner row on this
        // screen.
        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");
        // The confirm listener writes this same file and these same keys, so each default below
        // only applies until the first save.
        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // With nothing saved, the box shows 6400.
        int scantime = prefforshow.getInt("timetoscan", 6400);
        int meposchooseop = prefforshow.getInt("methodtoscanop", 0);
        int meposchoose = prefforshow.getInt("methodtoscan", 0);
        int fibostage = prefforshow.getInt("fibostage", 0);
        lang = prefforshow.getInt("language",0);
        mstar = prefforshow.getString("mstar", "No device");
        mscan = prefforshow.getString("mscan", "No device");
        TextView settinghead = (TextView) findViewById(R.id.settinghead);
        settinghead.setTypeface(customFont);
        TextView settingopt1 = (TextView) findViewById(R.id.settingopt1);
        settingopt1.setTypeface(customFont);
        TextView settingopt2 = (TextView) findViewById(R.id.settingopt2);
        settingopt2.setTypeface(customFont);
        TextView settingopt3 = (TextView) findViewById(R.id.settingopt3);
        settingopt3.setTypeface(customFont);
        TextView settingopt5 = (TextView) findViewById(R.id.settingopt5);
        settingopt5.setTypeface(customFont);
        TextView settingopt6 = (TextView) findViewById(R.id.settingopt6);
        settingopt6.setTypeface(customFont);
        TextView mscanset_h = (TextView) findViewById(R.id.mscanset_h);
        mscanset_h.setTypeface(customFont);

        TextView mstarset_h = (TextView) findViewById(R.id.mstarset_h);
        mstarset_h.setTypeface(customFont);
        // Only the value 1 swaps in the Chinese headings; any other stored value keeps the text
        // from the layout.
        if (lang ==1){
            settinghead.setText("功能設定");
            settingopt1.setText("掃描選項");
            settingopt2.setText("掃描");
            settingopt3.setText("設定掃描次數");
            settingopt5.setText("設定掃描數列");
            settingopt6.setText("语言");
            mscanset_h.setText("传感器");
            mstarset_h.setText("明星");

        }
        // The saved "methodtoscanop" value is an index into this list, so both language versions
        // must keep their four entries in the same order.
        methodtoscanop = (Spinner) findViewById(R.id.scoption);
        List<String> myListop = new ArrayList<String>();
        if (lang==1){
            myListop.add("一般掃描");
            myListop.add("進階掃描(受掃描者情緒緊張便中止掃描)");
            myListop.add("費氏數列掃描");
            myListop.add("進階費氏數列掃描(受掃描者情緒緊張便中止掃描)");

        } else {

            myListop.add("Standard Scan");
            myListop.add("Biofeedback Scan");
            myListop.add("Metric Scan");
            myListop.add("Biometric Scan");
        }

        // Each anonymous adapter only sets the custom font, on both the closed spinner view and
        // its drop-down rows; the cast relies on the platform simple_spinner layouts having a
        // TextView as their root.
        ArrayAdapter<String> listchkop = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListop) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };
        listchkop.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodtoscanop.setAdapter(listchkop);
        // Restores the saved index; with no saved value, the first entry (0) is shown.
        methodtoscanop.setSelection(meposchooseop);

        // Two entries in each language, in matching order, so saved index 1 means the second entry
        // whichever language was active when it was saved.
        methodtoscan = (Spinner) findViewById(R.id.methodsc);
        List<String> myList = new ArrayList<String>();
        if (lang==1){
            myList.add("一般掃描");
            myList.add("深層掃瞄(受掃描者情緒緊張便暫停掃描)");

        } else {

            myList.add("Normal Scan");
            myList.add("Deep Scan");
        }

        ArrayAdapter<String> listchk = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };
        listchk.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodtoscan.setAdapter(listchk);
        methodtoscan.setSelection(meposchoose);

        // The count is shown as plain text, so the confirm listener must parse it back and guard
        // against input that is not a number.
        timetoscan = (EditText)findViewById(R.id.scanfactorinput);
        timetoscan.setTypeface(customFont);
        String showtim =  String.valueOf(scantime);
        timetoscan.setText(showtim);

        // Each entry shows a stage n and the matching Fibonacci number. The spinner position is
        // saved, not the number, so picking "Stage 10: 55" stores fibostage 5, because stage 5
        // sits at index 0.
        fibiopt = (Spinner) findViewById(R.id.fibochoose);
        List<String> myListopf = new ArrayList<String>();
        if (lang==1){
            myListopf.add("舞台 5: 5");
            myListopf.add("舞台 6: 8");
            myListopf.add("舞台 7: 13");
            myListopf.add("舞台 8: 21");
            myListopf.add("舞台 9: 34");
            myListopf.add("舞台 10: 55");
            myListopf.add("舞台 11: 89");
            myListopf.add("舞台 12: 144");
            myListopf.add("舞台 13: 233");
            myListopf.add("舞台 14: 377");
            myListopf.add("舞台 15: 610");
            myListopf.add("舞台 16: 987");
            myListopf.add("舞台 17: 1597");
            myListopf.add("舞台 18: 2584");
            myListopf.add("舞台 19: 4181");
            myListopf.add("舞台 20: 6765");
            myListopf.add("舞台 21: 10946");
            myListopf.add("舞台 22: 17711");
            myListopf.add("舞台 23: 28657");
            myListopf.add("舞台 24: 46368");
            myListopf.add("舞台 25: 75025");
            myListopf.add("舞台 26: 121393");
            myListopf.add("舞台 27: 196418");
            myListopf.add("舞台 28: 317811");
            myListopf.add("舞台 29: 514229");
            myListopf.add("舞台 30: 832040");
            myListopf.add("舞台 31: 1346269");
            myListopf.add("舞台 32: 2178309");
            myListopf.add("舞台 33: 3524578");
            myListopf.add("舞台 34: 5702887");
            myListopf.add("舞台 35: 9227465");
            myListopf.add("舞台 36: 14930352");

        } else {

            myListopf.add("Stage 5: 5");
            myListopf.add("Stage 6: 8");
            myListopf.add("Stage 7: 13");
            myListopf.add("Stage 8: 21");
            myListopf.add("Stage 9: 34");
            myListopf.add("Stage 10: 55");
            myListopf.add("Stage 11: 89");
            myListopf.add("Stage 12: 144");
            myListopf.add("Stage 13: 233");
            myListopf.add("Stage 14: 377");
            myListopf.add("Stage 15: 610");
            myListopf.add("Stage 16: 987");
            myListopf.add("Stage 17: 1597");
            myListopf.add("Stage 18: 2584");
            myListopf.add("Stage 19: 4181");
            myListopf.add("Stage 20: 6765");
            myListopf.add("Stage 21: 10946");
            myListopf.add("Stage 22: 17711");
            myListopf.add("Stage 23: 28657");
            myListopf.add("Stage 24: 46368");
            myListopf.add("Stage 25: 75025");
            myListopf.add("Stage 26: 121393");
            myListopf.add("Stage 27: 196418");
            myListopf.add("Stage 28: 317811");
            myListopf.add("Stage 29: 514229");
            myListopf.add("Stage 30: 832040");
            myListopf.add("Stage 31: 1346269");
            myListopf.add("Stage 32: 2178309");
            myListopf.add("Stage 33: 3524578");
            myListopf.add("Stage 34: 5702887");
            myListopf.add("Stage 35: 9227465");
            myListopf.add("Stage 36: 14930352");
        }

        ArrayAdapter<String> listchkopf = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListopf) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };
        listchkopf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fibiopt.setAdapter(listchkopf);
        fibiopt.setSelection(fibostage);


        // getBondedDevices returns only devices already paired; nothing here starts a discovery
        // scan.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDevices = mBtAdapter.getBondedDevices();

        // Build the device name list: "No device" first, then every paired device
        ArrayList<String> devicelist = new ArrayList<String>();
        String noDevices = "No device";
        // Both branches put "No device" at index 0, so the list is never empty and position 0
        // always means no device was picked.
        if (pairedDevices.size() > 0) {
            devicelist.add(noDevices);
            // If two paired devices share a name, getPosition later matches the first one, so a
            // saved name reselects the first of them.
            for (BluetoothDevice device : pairedDevices) {
                devicelist.add(device.getName());
            }
        } else {
            devicelist.add(noDevices);
        }


        // Both device spinners wrap the same devicelist, so a given name has the same index in
        // each.
        deviceselectl = (Spinner)findViewById(R.id.mscanset);
        ArrayAdapter<String> listmscan = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, devicelist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };

        listmscan.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceselectl.setAdapter(listmscan);
        int spinnerPositionmscan = listmscan.getPosition(mscan);
        // Position 0 is always "No device", which the spinner already shows, so a saved "No
        // device", or one no longer paired (-1), needs no setSelection call.
        if (spinnerPositionmscan > 0) {
            deviceselectl.setSelection(spinnerPositionmscan);
        }

        deviceselect2 = (Spinner)findViewById(R.id.mstarset);
        ArrayAdapter<String> listmstar = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,devicelist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v =super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };

        listmstar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceselect2.setAdapter(listmstar);
        // The lookup goes through listmscan, which works because listmstar holds the same
        // devicelist and gives the same index.
        int spinnerPositionmstar = listmscan.getPosition(mstar);
        if (spinnerPositionmstar > 0) {
            deviceselect2.setSelection(spinnerPositionmstar);
        }
        // The position in this list is the stored language value: English is 0 and 中文 is 1, which
        // matches the lang == 1 checks above.
        langopt = (Spinner) findViewById(R.id.lang);
        List<String> myListLang = new ArrayList<String>();

        myListLang.add("English");
        myListLang.add("中文");

        ArrayAdapter<String> listchklang = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListLang) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };
        listchklang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langopt.setAdapter(listchklang);
        langopt.setSelection(lang);
        Button changeset = (Button) findViewById(R.id.confirmico);
        changeset.setTypeface(customFont);
        if (lang ==1){
            changeset.setText("确认");
        }
        // Confirm reads every control, parses the count and saves everything in one commit. If
        // parsing fails, nothing is written.
        changeset.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int metscop = methodtoscanop.getSelectedItemPosition();
                int metsc = methodtoscan.getSelectedItemPosition();
                int fibo = fibiopt.getSelectedItemPosition();
                int devicennumsn = deviceselectl.getSelectedItemPosition();
                // The device's name text is stored, not its index, so a saved choice still matches
                // after the paired list changes order. Choosing "No device" stores that string
                // itself.
                String devicesn = deviceselectl.getItemAtPosition(devicennumsn).toString();
                int devicennumst = deviceselect2.getSelectedItemPosition();
                String devicest = deviceselect2.getItemAtPosition(devicennumst).toString();
                // This local lang shadows the field and holds the newly chosen language. The toast
                // below therefore uses the new language, while this screen's labels keep the old
                // one until the screen is built again.
                int lang = langopt.getSelectedItemPosition();

                try {
                    // parseInt accepts any int, including zero, negative numbers and a leading
                    // sign. Only empty, non-numeric or out-of-range text reaches the catch.
                    ttsc = Integer.parseInt(timetoscan.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty box or a number past an int saves nothing and keeps the screen.
                    Toast.makeText(getApplicationContext(), lang == 1 ? "请输入扫描次数.." : "Please enter the scan times..", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("timetoscan", ttsc);
                editor.putInt("methodtoscan", metsc);
                editor.putInt("methodtoscanop", metscop);
                editor.putInt("fibostage", fibo);
                editor.putString("mscan",devicesn);
                editor.putString("mstar",devicest);
                editor.putInt("language",lang);

                // commit writes synchronously, so the new values are already stored when Main is
                // started below.
                editor.commit();

                // Finishing before starting Main replaces this screen instead of stacking Main on
                // top of it.
                finish();
                Intent intent = new Intent(Setting.this, Main.class);
                startActivity(intent);

            }
        });


        // Cancel writes nothing, so unsaved edits are dropped and the next visit reloads the
        // stored values.
        Button clearbtn = (Button) findViewById(R.id.calcelico);
        clearbtn.setTypeface(customFont);
        if (lang ==1){
            clearbtn.setText("背部");
        }
        clearbtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();
                Intent intent = new Intent(Setting.this, Main.class);
                startActivity(intent);

            }
        });

        // Leaves for Practitioner, also without saving any edits made on this screen.
        Button doctor = (Button) findViewById(R.id.clinicico);
        doctor.setTypeface(customFont);
        if (lang ==1){
            doctor.setText("信息");
        }
        doctor.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();
                Intent intentdoctor = new Intent(Setting.this, Practitioner.class);
                startActivity(intentdoctor);


            }


        });
    }


    /**
     * The back key behaves like cancel: it finishes this screen and opens Main without saving. The
     * key event is still passed on to the superclass afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent = new Intent(Setting.this, Main.class);
            startActivity(intent);

        }
        return super.onKeyDown(keyCode, event);
    }


}
