/*
 * Helpers that open Robolectric activities, act on their views and follow each screen start the
 * way the system would. Every action that can post work (click, press, back, tap) idles the main
 * looper afterwards. That way started finds the next intent, and follow builds that screen from
 * it, so a test acts and then follows the expected class. withClient and library build the app
 * state a scan needs, scanWith stores the scan options, and saved reads back what the app stored
 * for client id 7.
 */
package com.nortatra.mandalascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers that walk the app's screens the way the app itself hands them on. */
final class Screens {
    private Screens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through its usual start sequence, up to resumed and visible,
        // before returning it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    /** The intent of the screen the app started last, checked to be of the given class. */
    static Intent started(Class<? extends Activity> screen) {
        // Idling first runs any posted startActivity, and getNextStartedActivity takes the intent
        // off the queue, so each start can be read only once.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen the app started last, as the system would. */
    static <T extends Activity> T follow(Class<T> screen) {
        // The queued intent is checked for class and then removed, so one start cannot be followed
        // twice.
        return open(screen, started(screen));
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling lets work posted by the click, such as a screen start, run before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void press(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases the back key, as the system hands both to the screen. */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Text of the view with the given id inside row pos of the list. */
    static String row(ListView list, int pos, int id) {
        // Asks the adapter to bind row pos into a new view, so rows that are off screen or never
        // laid out can be read as well.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    static void tap(ListView list, int pos) {
        // The view passed in is a fresh binding, not a child of the list, so a tap works without
        // layout.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void prefs(String file, String key, Object value) {
        android.content.SharedPreferences.Editor e = app().getSharedPreferences(file, 0).edit();
        // Integer values go in with putInt, and anything else is cast to String.
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, (String) value);
        // commit writes before returning, so a screen opened next reads the new value.
        e.commit();
    }

    /** Stands behind the licence check the way an activated install does. */
    static void licensed() {
        prefs("serialnum", "activestatus", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Installs the app's databases through Main, stores one client as the current one and opens
     * Main again, which then shows the client. Returns that Main.
     */
    static Main withClient() {
        licensed();
        open(Main.class);
        SQLiteDatabase db = new DbHelperSession(app()).getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put("client_id", 7);
        c.put("client_name", "Anna");
        c.put("client_surname", "Berg");
        c.put("client_birthdate", "3");
        c.put("client_birthmonth", "4");
        c.put("client_birthyear", "1980");
        c.put("client_address", "1 Road");
        c.put("client_telephone", "555");
        c.put("client_email", "anna@example.com");
        c.put("client_summary", "");
        c.put("client_lastdate", "-");
        // The client stored here has id 7, the same id the clientid setting below selects and the
        // one saved() filters on.
        db.insert("ClientDetail", null, c);
        db.close();
        prefs("setting", "clientid", 7);
        return open(Main.class);
    }

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    static int rowOf(ListView rows, int id, String text) {
        // Searches freshly bound rows in order, and the first row whose view id shows the text
        // wins.
        for (int i = 0; i < rows.getCount(); i++) if (row(rows, i, id).equals(text)) return i;
        throw new AssertionError(text + " is not listed");
    }

    /** Ticks or unticks the checkbox of the row whose listname is name. */
    static void tick(ListView rows, String name, boolean on) {
        ((android.widget.CheckBox) rows.getAdapter().getView(rowOf(rows, R.id.listname, name), null, rows)
                .findViewById(R.id.chktoscan)).setChecked(on);
    }

    /** Lays the screen out, so lists hold child rows as on a device. */
    static void layout(Activity a) {
        layout(a, 1600);
    }

    /** Lays the screen out at the given height; a low one leaves list rows off the screen. */
    static void layout(Activity a, int height) {
        View root = a.getWindow().getDecorView();
        // Measures at a fixed 480 px width and exactly the given height, so the layout pass
        // creates only the list rows that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    /** The checkbox of row pos as the list binds it anew, as after a scroll. */
    static android.widget.CheckBox box(ListView rows, int pos) {
        return (android.widget.CheckBox) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.chktoscan);
    }

    /** Stores the scan options as Setting does, with the scanner named MandalaScan. */
    static void scanWith(int methodtoscanop, int methodtoscan, int timetoscan, int fibostage) {
        // The host's media player plays only sources it was told of: the result screens' bell.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app(),
                        android.net.Uri.parse("android.resource://com.nortatra.mandalascan/2130968576")),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        // The scanner name is stored as "MandalaScan", the name the tests pass to
        // DeviceStandIn.pair.
        prefs("setting", "mscan", "MandalaScan");
        prefs("setting", "methodtoscanop", methodtoscanop);
        prefs("setting", "methodtoscan", methodtoscan);
        prefs("setting", "timetoscan", timetoscan);
        prefs("setting", "fibostage", fibostage);
    }

    /** Main's library button with a client chosen, down to the group's topic list. */
    static LibraryList library(String group) {
        // Starts from a Main that shows the stored client, then follows the group list and the
        // chosen group's topic list.
        click(withClient(), R.id.cate);
        LibraryGroup groups = follow(LibraryGroup.class);
        ListView rows = list(groups, R.id.activitycategories_listview);
        tap(rows, rowOf(rows, R.id.TOPIC, group));
        return follow(LibraryList.class);
    }

    /** Rows of saved tables for the current client: ClientSavedTopic or ClientSavedList. */
    static java.util.List<String> saved(String table, int column) {
        SQLiteDatabase db = new DbHelperSession(app()).getReadableDatabase();
        // column is a zero-based index into SELECT *, so the values read depend on the table's
        // column order.
        android.database.Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE client_id = 7", null);
        java.util.List<String> rows = new java.util.ArrayList<String>();
        while (c.moveToNext()) rows.add(c.getString(column));
        c.close();
        db.close();
        return rows;
    }
}
