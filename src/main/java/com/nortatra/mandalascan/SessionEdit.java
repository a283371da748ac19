/*
 * Loads one client's ClientDetail row, chosen by the "clientid" extra, into text boxes and two
 * spinners, and writes the edited values back to that row once a confirmation dialog is accepted.
 * onCreate does all the work in order: it sets labels and fonts, reads the row through a
 * short-lived connection, fills the widgets, then builds two dialogs that the buttons and the back
 * key only show. Confirming either dialog finishes this screen and starts SessionDetail with the
 * same client id. Only the edit dialog's confirm handler writes, using a second connection that
 * stays open until onDestroy.
 */
package com.nortatra.mandalascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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

import java.util.ArrayList;

public class SessionEdit extends Activity {
    private DbHelperSession dbHelper;
    private SQLiteDatabase database;
    public int lang;
    public Typeface customFont;
    /**
     * clientid comes from the launching intent and is the key for both the read and the update;
     * the strings after it receive columns 1 to 10 of the matching ClientDetail row, in that
     * order.
     */
    public String name;
    public String clientid;
    public String surname;
    public String birthdate;
    public String birthmonth;
    public String birthyear;
    public String address;
    public String tel;
    public String email;
    public String summa;
    public String lastdate;

    public DbHelperSession mHelper;
    public SQLiteDatabase mDb;
    public Cursor mCursor;

    /**
     * Widgets are kept as fields because the edit dialog's confirm handler reads their current
     * values when it runs, long after onCreate has returned.
     */
    public EditText edname;
    public EditText edbyear;
    public EditText edsurname;
    public Spinner eddatebirth;
    public Spinner edmonthbirth;
    public EditText edaddress;
    public EditText edphone;
    public EditText edemail;
    public EditText ednote;

    /**
     * Both dialogs are built once in onCreate and then only shown, so their handlers see the
     * widgets as they are at click time.
     */
    public AlertDialog alertback;
    public AlertDialog alertedit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessionedit);

        // Any stored "language" value other than 1, including the default 0 when nothing is saved,
        // keeps the texts the layout already has; 1 swaps in the Chinese labels below.
        SharedPreferences prefforshow = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefforshow.getInt("language", 0);
        //cover all font
        customFont = Typeface.createFromAsset(getAssets(), "hoeflertext.ttf");

        TextView cdhead = (TextView) findViewById(R.id.ccthead);
        cdhead.setTypeface(customFont);
        if(lang == 1){
            cdhead.setText("編輯");}

        TextView cln_h = (TextView) findViewById(R.id.cln_h);
        cln_h.setTypeface(customFont);
        if(lang == 1){
            cln_h.setText("名字");}

        TextView cls_h = (TextView) findViewById(R.id.cls_h);
        cls_h.setTypeface(customFont);
        if(lang == 1){
            cls_h.setText("姓氏");}

        TextView cla_h = (TextView) findViewById(R.id.cla_h);
        cla_h.setTypeface(customFont);
        if(lang == 1){
            cla_h.setText("出生日期");}

        TextView clad_h = (TextView) findViewById(R.id.clad_h);
        clad_h.setTypeface(customFont);
        if(lang == 1){
            clad_h.setText("聯絡地址");}

        TextView clte_h = (TextView) findViewById(R.id.clte_h);
        clte_h.setTypeface(customFont);
        if(lang == 1){
            clte_h.setText("聯絡電話");}

        TextView clem_h = (TextView) findViewById(R.id.clem_h);
        clem_h.setTypeface(customFont);
        if(lang == 1){
            clem_h.setText("電子郵件");}

        TextView topiccrenote = (TextView) findViewById(R.id.topiccrenote);
        topiccrenote.setTypeface(customFont);

        clem_h.setTypeface(customFont);
        if(lang == 1){
            topiccrenote.setText("註記");}

        Intent intent = getIntent();
        // getStringExtra gives null when the extra is absent, and String.valueOf then turns that
        // into the text "null" for the query below.
        clientid = intent.getStringExtra("clientid");

        mHelper = new DbHelperSession(this);
        mDb = mHelper.getWritableDatabase();

        try{
            // SELECT * is read by column index below, so indices 1 to 10 depend on the
            // ClientDetail column order; LIKE with a bound value that holds no % or _ works as a
            // match on the whole text.
            mCursor = mDb.rawQuery("SELECT * FROM ClientDetail WHERE client_id LIKE ?", new String[]{String.valueOf(clientid)});
            mCursor.moveToFirst();

            if (mCursor != null) {
                // If several rows match, each pass overwrites the fields, so the last row read
                // wins; with no match every field stays null.
                if (mCursor.moveToFirst()) {
                    do {
                        name = mCursor.getString(1);
                        surname = mCursor.getString(2);
                        birthdate = mCursor.getString(3);
                        birthmonth = mCursor.getString(4);
                        birthyear = mCursor.getString(5);
                        address = mCursor.getString(6);
                        tel = mCursor.getString(7);
                        email = mCursor.getString(8);
                        summa = mCursor.getString(9);
                        lastdate = mCursor.getString(10);
                    } while (mCursor.moveToNext());
                } }
        } catch (SQLiteException e) {

        } finally {
            // This first connection is closed as soon as reading ends; saving later goes through
            // the separate connection opened further down.
            mCursor.close();
            mDb.close();}


        edname = (EditText) findViewById(R.id.clnedn);
        edname.setTypeface(customFont);
        // A null field, as when no row matched, leaves the box empty, because TextView treats null
        // text as an empty string.
        edname.setText(name);

        edsurname = (EditText) findViewById(R.id.clneds);
        edsurname.setTypeface(customFont);
        edsurname.setText(surname);

        edbyear = (EditText) findViewById(R.id.yearbirth);
        edbyear.setTypeface(customFont);
        edbyear.setText(birthyear);

        edaddress = (EditText) findViewById(R.id.clnedadd);
        edaddress.setTypeface(customFont);
        edaddress.setText(address);

        edphone = (EditText) findViewById(R.id.clnedtel);
        edphone.setTypeface(customFont);
        edphone.setText(tel);

        edemail = (EditText) findViewById(R.id.clnedem);
        edemail.setTypeface(customFont);
        edemail.setText(email);

        ednote = (EditText) findViewById(R.id.notecre);
        ednote.setTypeface(customFont);
        ednote.setText(summa);

        eddatebirth = (Spinner) findViewById(R.id.datebirth);

        // Entries are plain numbers without leading zeros, and getPosition below matches them by
        // equals, so a stored day of "7" selects position 6 while "07" matches nothing.
        ArrayList<String> listDate = new ArrayList<>();
        listDate.add("1");
        listDate.add("2");
        listDate.add("3");
        listDate.add("4");
        listDate.add("5");
        listDate.add("6");
        listDate.add("7");
        listDate.add("8");
        listDate.add("9");
        listDate.add("10");
        listDate.add("11");
        listDate.add("12");
        listDate.add("13");
        listDate.add("14");
        listDate.add("15");
        listDate.add("16");
        listDate.add("17");
        listDate.add("18");
        listDate.add("19");
        listDate.add("20");
        listDate.add("21");
        listDate.add("22");
        listDate.add("23");
        listDate.add("24");
        listDate.add("25");
        listDate.add("26");
        listDate.add("27");
        listDate.add("28");
        listDate.add("29");
        listDate.add("30");
        listDate.add("31");

        // Both overrides take the view the base adapter built, which for these framework layouts
        // is a TextView, and change only its font; the month adapter below follows the same
        // pattern.
        ArrayAdapter<String> listdatet = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listDate) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };

        listdatet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        eddatebirth.setAdapter(listdatet);
        // getPosition returns -1 when birthdate is null or not one of the 31 entries.
        int spinnerPostiond = listdatet.getPosition(birthdate);
        eddatebirth.setSelection(spinnerPostiond);

        edmonthbirth = (Spinner) findViewById(R.id.monthbirth);

        ArrayList<String> listMonth = new ArrayList<>();
        // The month is stored as its display name in the language of the day it was saved. A
        // name from the other list is found below by its place in that list.
        if (lang == 1){
            listMonth.add("一月");
            listMonth.add("二月");
            listMonth.add("三月");
            listMonth.add("四月");
            listMonth.add("五月");
            listMonth.add("六月");
            listMonth.add("七月");
            listMonth.add("八月");
            listMonth.add("九月");
            listMonth.add("十月");
            listMonth.add("十一月");
            listMonth.add("十二月");
        } else {
            listMonth.add("January");
            listMonth.add("February");
            listMonth.add("March");
            listMonth.add("April");
            listMonth.add("May");
            listMonth.add("June");
            listMonth.add("July");
            listMonth.add("August");
            listMonth.add("September");
            listMonth.add("October");
            listMonth.add("November");
            listMonth.add("December");
        }

        ArrayAdapter<String> listMontht = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listMonth) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(customFont);
                return v;
            }
        };

        listMontht.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        edmonthbirth.setAdapter(listMontht);
        // A lookup by text fails when the month was saved under the other language; for example,
        // "March" while lang is 1 gives -1 here.
        int spinnerPostionm = listMontht.getPosition(birthmonth);
        String[] english = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        String[] chinese = {"一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月"};
        // The loop runs only while no position has been found and stops at the first match; for
        // "March" with lang 1 it matches english[2] at m = 2, so position 2, shown as 三月, is
        // selected. Both arrays follow the same index order as listMonth in either language.
        for (int m = 0; m < 12 && spinnerPostionm < 0; m++) {
            // "游行" is how March was stored in Chinese before.
            if (english[m].equals(birthmonth) || chinese[m].equals(birthmonth) || (m == 2 && "游行".equals(birthmonth))) spinnerPostionm = m;
        }
        // If neither list matched, the position passed here is still -1.
        edmonthbirth.setSelection(spinnerPostionm);

        // alertback is the discard dialog: its confirm button leaves without writing anything,
        // because the database is touched only by the edit dialog's confirm handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(lang == 1){
        builder.setTitle("編輯");
        builder.setMessage("确认清除会话编辑?");
        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // finish() does not end this handler, so the intent below is still started;
                // SessionDetail for the same client replaces this screen instead of sitting on top
                // of it.
                finish();
                Intent sendbacktode = new Intent(SessionEdit.this, SessionDetail.class);
                sendbacktode.putExtra("clientid", clientid);
                startActivity(sendbacktode);

                dialog.dismiss();
            } });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });} else {
            builder.setTitle("Session Edit");
            builder.setMessage("Confirm to clear session edit?");
            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    finish();
                    Intent sendbacktode = new Intent(SessionEdit.this, SessionDetail.class);
                    sendbacktode.putExtra("clientid", clientid);
                    startActivity(sendbacktode);

                    dialog.dismiss();
                } });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // This single dialog instance is shared by the back button below and by onKeyDown.
        alertback = builder.create();

        Button sess = (Button) findViewById(R.id.clearcreate);
        sess.setTypeface(customFont);
        if(lang == 1){
            sess.setText("回到上一頁");}
        sess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                alertback.show();

            }
        });

        // Held for the whole life of the screen so the save handler can write whenever it is
        // confirmed.
        dbHelper = new DbHelperSession(this);
        database = dbHelper.getWritableDatabase();

        final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        if(lang == 1){
        builder1.setTitle("編輯");
        builder1.setMessage("確認編輯用戶資料?");
        builder1.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Values are read at click time, so the spinners contribute their displayed text,
                // and the month is written in whichever language is showing now.
                String dbname = edname.getText().toString();
                String dbsurname = edsurname.getText().toString();
                String dbbdate = eddatebirth.getSelectedItem().toString();
                String dbbmonth = edmonthbirth.getSelectedItem().toString();
                String dbbyear = edbyear.getText().toString();
                String dbaddress = edaddress.getText().toString();
                String dbphone = edphone.getText().toString();
                String dbemail = edemail.getText().toString();
                String dbnote = ednote.getText().toString();

                ContentValues values = new ContentValues();

                values.put("client_name", dbname);
                values.put("client_surname", dbsurname);
                values.put("client_birthdate", dbbdate);
                values.put("client_birthmonth", dbbmonth);
                values.put("client_birthyear", dbbyear);
                values.put("client_address", dbaddress);
                values.put("client_telephone", dbphone);
                values.put("client_email", dbemail);
                values.put("client_summary", dbnote);

                // Only rows whose client_id equals the id are changed, and columns not put into
                // values keep what they hold. ""+clientid is string concatenation, so a null id
                // becomes the text "null".
                database.update("ClientDetail", values, "client_id = ?", new String[]{""+clientid});

                finish();
                Intent sendbacktode = new Intent(SessionEdit.this, SessionDetail.class);
                sendbacktode.putExtra("clientid", clientid);
                startActivity(sendbacktode);

                dialog.dismiss();
            } });

        builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });} else {
            // The English branch repeats the Chinese one with only the dialog texts changed, so
            // any change to the saved columns has to be made in both confirm handlers.
            builder1.setTitle("Session Edit");
            builder1.setMessage("Confirm session edit?");
            builder1.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String dbname = edname.getText().toString();
                    String dbsurname = edsurname.getText().toString();
                    String dbbdate = eddatebirth.getSelectedItem().toString();
                    String dbbmonth = edmonthbirth.getSelectedItem().toString();
                    String dbbyear = edbyear.getText().toString();
                    String dbaddress = edaddress.getText().toString();
                    String dbphone = edphone.getText().toString();
                    String dbemail = edemail.getText().toString();
                    String dbnote = ednote.getText().toString();

                    ContentValues values = new ContentValues();

                    values.put("client_name", dbname);
                    values.put("client_surname", dbsurname);
                    values.put("client_birthdate", dbbdate);
                    values.put("client_birthmonth", dbbmonth);
                    values.put("client_birthyear", dbbyear);
                    values.put("client_address", dbaddress);
                    values.put("client_telephone", dbphone);
                    values.put("client_email", dbemail);
                    values.put("client_summary", dbnote);

                    database.update("ClientDetail", values, "client_id = ?", new String[]{""+clientid});

                    finish();
                    Intent sendbacktode = new Intent(SessionEdit.this, SessionDetail.class);
                    sendbacktode.putExtra("clientid", clientid);
                    startActivity(sendbacktode);

                    dialog.dismiss();
                } });

            builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        alertedit = builder1.create();

        Button sessionedit = (Button) findViewById(R.id.createbtn);
        sessionedit.setTypeface(customFont);
        if(lang == 1){
            sessionedit.setText("編輯");}

        sessionedit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // Nothing is saved until the dialog's confirm button is pressed; cancel only
                // dismisses it.
                alertedit.show();

            }
        });

    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )  {
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {   // ask for confirmation instead of leaving directly
            alertback.show();
            // Returning true marks the key as handled, so super.onKeyDown never sees it and the
            // default back action does not finish the activity.
            return true;
        }
        // Every other key keeps its default handling.
        return super.onKeyDown( keyCode, event );
    }

    // The connection kept open for saving is let go with the screen.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
        dbHelper.close();
    }
}
