/*
 * A settings screen that shows this device's stored activation details and lets the user edit five
 * practitioner contact fields. onCreate reads three preference files ("clinic", "setting",
 * "serialnum"), fills labels and editors, and builds two confirmation dialogs that click listeners
 * show later through the alertedit and alertrelease fields. Confirming an edit writes the editors
 * back to "clinic" and returns to Setting. Confirming a release posts the activation code and
 * account to the server on a worker thread, blanks the local activation entries and opens Loading.
 * The stored "language" int picks which label and dialog text is used.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Practitioner extends Activity {
    /**
     * Handle to the "serialnum" preferences, read in onCreate and written again by the release
     * handler, which blanks its entries.
     */
    public SharedPreferences activatedapp;
    /**
     * Read once in onCreate and not refreshed. Each is null when its key was never stored, because
     * null is the default passed to getString. The values are shown in labels and sent as release
     * parameters.
     */
    public String acccode,accname,accimei;

    /**
     * The contact editors are read only when an edit is confirmed, so whatever is typed at that
     * moment is what gets saved.
     */
    public EditText clinicname_ed, doctor_ed, address_ed, phone_ed, email_ed;
    /**
     * Initial editor contents, loaded from "clinic" with sample defaults; they are not updated
     * after the user types.
     */
    public String clinic,doctor,caddress,cphone,cemail;
    /**
     * A value of 1 swaps in the alternate label and dialog text. Any other value, including the
     * default 0, keeps the layout's own text and the English dialog strings.
     */
    public int lang;
    public Typeface customFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practitioner);

        // Loaded once and applied to every label, editor and button set up below.
        customFont = Typeface.createFromAsset(getAssets(),"hoeflertext.ttf");
        // lift the main thread's StrictMode checks
        if (android.os.Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // lets get the clinic info
        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
        // Defaults apply only while a key is absent. After the first confirmed edit, an emptied
        // field is stored as "" and shows blank rather than the sample text.
        clinic = prefforshow.getString("clinicname", "Sample Studio");
        doctor = prefforshow.getString("doctor", "Sample Studio Practitioner");
        caddress = prefforshow.getString("address", "1 Sample Road, Sample City 00000");
        cphone = prefforshow.getString("phone", "+10000000000");
        cemail = prefforshow.getString("email", "info@studio.example");

        SharedPreferences langshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = langshow.getInt("language", 0);

        //retrieve activate infor

        activatedapp = getApplicationContext().getSharedPreferences("serialnum", 0);
        // After a release these keys hold "" rather than being removed, so later reads return
        // empty strings, not null.
        acccode = activatedapp.getString("activatecode", null);
        accname = activatedapp.getString("clientacc", null);
        accimei = activatedapp.getString("deviceimei", null);

        TextView accnames = (TextView)findViewById(R.id.clientacc);
        accnames.setTypeface(customFont);
        // Only the headings change with the language. The values shown beside them come from
        // preferences unchanged.
        if (lang == 1)
            accnames.setText("掃描程式所有人");
        TextView accnamess = (TextView)findViewById(R.id.clientaccshow);
        accnamess.setTypeface(customFont);
        accnamess.setText(accname);

        TextView acccodes = (TextView)findViewById(R.id.activationcc);
        acccodes.setTypeface(customFont);
        if (lang == 1)
            acccodes.setText("掃描程式啟動碼");
        TextView acccodess = (TextView)findViewById(R.id.activationshow);
        acccodess.setTypeface(customFont);
        acccodess.setText(acccode);

        TextView accimeis = (TextView)findViewById(R.id.deviceimeisss);
        accimeis.setTypeface(customFont);
        if (lang == 1)
            accimeis.setText("儀器序號");
        TextView accimeiss = (TextView)findViewById(R.id.deviceimeishow);
        accimeiss.setTypeface(customFont);
        accimeiss.setText(accimei);

        //lets build a dialog alert for release activation
        AlertDialog.Builder builderrelease = new AlertDialog.Builder(this);
        // Both language branches attach the same release steps and differ only in their text, so
        // any change to the release must be made in both.
        if (lang == 1) {
            builderrelease.setTitle("激活");
            builderrelease.setMessage("确认释放激活码..");
            builderrelease.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null active network means no default network is up. This checks only that
                    // some network exists, not that the server can be reached.
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Practitioner.this.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();

                    if (ni == null) {
                        Toast.makeText(getApplicationContext(), "Cannot Connect to Server..", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                    else {
                        final String url ="https://studio.example/mandalascanclient/release.php";
                        final List<NameValuePair> params = new ArrayList<NameValuePair>();
                        // These are the form field names the server receives. They differ from the
                        // local preference keys ("activatecode" and "clientacc").
                        params.add(new BasicNameValuePair("activateCode", acccode));
                        params.add(new BasicNameValuePair("clientacc", accname));
                        // The reply body and any failure stay inside getHttpPost, so the local
                        // activation below is cleared whether or not the server accepted the
                        // release. The request runs on its own thread, so a slow network does not
                        // hold the screen.
                        new Thread() { public void run() { getHttpPost(url, params); } }.start();
                        // The local entries are cleared right after the worker thread starts,
                        // without waiting for the post to finish. activestatus is set to 0
                        // alongside the blanked strings.
                        SharedPreferences.Editor editor = activatedapp.edit();
                        editor.putInt("activestatus", 0);
                        editor.putString("activatecode", "");
                        editor.putString("deviceimei", "");
                        editor.putString("clientacc", "");
                        // commit writes synchronously, so the cleared values are stored before
                        // Loading starts.
                        editor.commit();
                        dialog.dismiss();
                        // Finishing first keeps this screen, with its now stale activation values,
                        // from staying on the back stack under Loading.
                        finish();
                        startActivity(new Intent(Practitioner.this,Loading.class));
                    }
                }
            });
            builderrelease.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else {
            builderrelease.setTitle("Mandala Scan Activation");
            builderrelease.setMessage("Confirm to release activation code..");
            builderrelease.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Practitioner.this.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni == null) {
                        Toast.makeText(getApplicationContext(), "Cannot Connect to Server..", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        final String url = "https://studio.example/mandalascanclient/release.php";
                        final List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("activateCode", acccode));
                        params.add(new BasicNameValuePair("clientacc", accname));
                        // Same steps as the other language branch; the post thread and the cleared
                        // preferences here behave identically.
                        new Thread() { public void run() { getHttpPost(url, params); } }.start();
                        SharedPreferences.Editor editor = activatedapp.edit();
                        editor.putInt("activestatus", 0);
                        editor.putString("activatecode", "");
                        editor.putString("deviceimei", "");
                        editor.putString("clientacc", "");
                        editor.commit();
                        dialog.dismiss();
                        finish();
                        startActivity(new Intent(Practitioner.this, Loading.class));
                    }
                }
            });
            builderrelease.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // Built once and kept in a field so the tap listener below can show it. Its text is fixed
        // by the lang value read at creation.
        alertrelease = builderrelease.create();

        TextView releaseaccout = (TextView)findViewById(R.id.releasecc);
        releaseaccout.setTypeface(customFont);
        if (lang == 1)
            releaseaccout.setText("釋出啟動碼....");
        // Tapping the release label only opens the confirmation dialog; nothing is sent until
        // Confirm is pressed.
        releaseaccout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertrelease.show();

            }
        });

        //this is for practitioner information

        TextView cdhead = (TextView)findViewById(R.id.clihead);
        cdhead.setTypeface(customFont);
        if (lang == 1)
            cdhead.setText("療癒師姓名");

        TextView cliname = (TextView)findViewById(R.id.cliname_h);
        cliname.setTypeface(customFont);
        if (lang == 1)
            cliname.setText("公司行號");

        TextView clidoc_h = (TextView)findViewById(R.id.clidoc_h);
        clidoc_h.setTypeface(customFont);
        if (lang == 1)
            clidoc_h.setText("療癒師姓名");

        TextView cliaddress_h = (TextView)findViewById(R.id.cliaddress_h);
        cliaddress_h.setTypeface(customFont);
        if (lang == 1)
            cliaddress_h.setText("聯絡地址");

        TextView cliphone_h = (TextView)findViewById(R.id.cliphone_h);
        cliphone_h.setTypeface(customFont);
        if (lang == 1)
            cliphone_h.setText("聯絡電話");

        TextView cliemail_h = (TextView)findViewById(R.id.cliemail_h);
        cliemail_h.setTypeface(customFont);
        if (lang == 1)
            cliemail_h.setText("電子郵件");

        clinicname_ed = (EditText)findViewById(R.id.cliname);
        clinicname_ed.setTypeface(customFont);
        clinicname_ed.setText(clinic);

        doctor_ed = (EditText)findViewById(R.id.clidoc);
        doctor_ed.setTypeface(customFont);
        doctor_ed.setText(doctor);

        address_ed = (EditText)findViewById(R.id.cliaddress);
        address_ed.setTypeface(customFont);
        address_ed.setText(caddress);

        phone_ed = (EditText)findViewById(R.id.cliphone);
        phone_ed.setTypeface(customFont);
        phone_ed.setText(cphone);

        email_ed = (EditText) findViewById(R.id.cliemail);
        email_ed.setTypeface(customFont);
        email_ed.setText(cemail);


        // Confirm saves all five editors as typed, with no checks on format or emptiness. Cancel
        // closes the dialog and leaves the edits in the fields, unsaved.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        if (lang == 1) {
            builder1.setTitle("诊所信息");
            builder1.setMessage("编辑确认?");
            builder1.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String tosaveclinicname = clinicname_ed.getText().toString();
                    String tosavedoctor = doctor_ed.getText().toString();
                    String tosaveaddress = address_ed.getText().toString();
                    String tosavephone = phone_ed.getText().toString();
                    String tosaveemail = email_ed.getText().toString();
                    // This is the same "clinic" file and the same keys read in onCreate, so the
                    // saved values prefill the editors on the next visit.
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("clinicname",tosaveclinicname);
                    editor.putString("doctor",tosavedoctor);
                    editor.putString("address",tosaveaddress);
                    editor.putString("phone",tosavephone);
                    editor.putString("email",tosaveemail);
                    // Committed before finish so Setting, started next, can read the new values.
                    editor.commit();
                    finish();
                    Intent sendback = new Intent(Practitioner.this, Setting.class);
                    startActivity(sendback);
                    dialog.dismiss();
                }
            });

            builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else {
            builder1.setTitle("Light Center Information");
            builder1.setMessage("Confirm to edit?");
            // Same save steps as the other language branch, so both must be changed together.
            builder1.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String tosaveclinicname = clinicname_ed.getText().toString();
                    String tosavedoctor = doctor_ed.getText().toString();
                    String tosaveaddress = address_ed.getText().toString();
                    String tosavephone = phone_ed.getText().toString();
                    String tosaveemail = email_ed.getText().toString();
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("clinicname",tosaveclinicname);
                    editor.putString("doctor",tosavedoctor);
                    editor.putString("address",tosaveaddress);
                    editor.putString("phone",tosavephone);
                    editor.putString("email",tosaveemail);
                    editor.commit();
                    finish();
                    Intent sendback = new Intent(Practitioner.this, Setting.class);
                    startActivity(sendback);
                    dialog.dismiss();
                }
            });
            builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // Stored in a field for the Confirm button's listener, like alertrelease.
        alertedit = builder1.create();

        Button editclinic = (Button)findViewById(R.id.confirm);
        editclinic.setTypeface(customFont);
        if (lang == 1)
            editclinic.setText("確認");
        // The button only opens the dialog; saving happens in the dialog's positive handler.
        editclinic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertedit.show();
            }
        });

        Button backtomain = (Button)findViewById(R.id.back);
        backtomain.setTypeface(customFont);
        if (lang == 1)
            backtomain.setText("回到上一頁");
        // Leaves without saving. Any typed but unconfirmed changes are dropped, because nothing
        // writes the editors except the edit dialog.
        backtomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent sendback = new Intent(Practitioner.this, Setting.class);
                startActivity(sendback);
            }
        });


    }//end of oncreate

    /**
     * Sends params as a form-encoded POST and blocks the calling thread until the reply is read.
     * The body is collected into result but never returned or used. A non-200 status only shows a
     * toast (on the UI thread), and protocol or I/O errors are only printed, so callers cannot
     * tell success from failure.
     */
    public void getHttpPost(String url, List<NameValuePair> params) {
        // Holds the reply body after a 200 reply; it goes out of scope when the method returns.
        StringBuilder result = new StringBuilder();
        // Each call builds its own client, and the finally block shuts it down, so no connection
        // state is shared between calls.
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        try {
            // The parameters become an application/x-www-form-urlencoded body. For example, code
            // ABC and account Jo become activateCode=ABC&clientacc=Jo.
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = client.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();

            // Only an exact 200 counts as success. Any other status, including other 2xx codes
            // such as 204, takes the toast branch.
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine strips line breaks, so a body of "ok", newline, "done" is stored as
                // "okdone".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
            }
            else {
                // Draining the entity releases the connection before the client is shut down.
                if (response.getEntity() != null) response.getEntity().consumeContent();
                // This runs on the worker thread started by the release handler, so the toast is
                // posted to the UI thread. lang is read when the Runnable runs.
                runOnUiThread(new Runnable() { public void run() {
                if (lang == 1)
                    Toast.makeText(getApplicationContext(), "无法连接服务器..", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), "Cannot Connect to Server..", Toast.LENGTH_SHORT).show();
                } });
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an exception, to release the client's
            // connections.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Assigned near the end of onCreate and read only by click listeners, which fire after
     * onCreate returns.
     */
    public AlertDialog alertedit,alertrelease;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens Setting just as the back button does. The event is still passed to super
        // afterwards, and other keys go only to super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            Intent sendback = new Intent(Practitioner.this, Setting.class);
            startActivity(sendback);
        }
        return super.onKeyDown(keyCode, event);

    }
}
