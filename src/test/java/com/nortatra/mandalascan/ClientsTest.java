/*
 * Exercises the client screens under Robolectric through the Screens helpers: creating a client
 * from Main, clearing a form, showing, editing, choosing and deleting a client. create() walks
 * Main to Session to SessionCreate, fills every field, confirms the dialog and returns the
 * refreshed Session list; most tests start from it. Stored data is checked both on screen and by
 * querying ClientDetail directly through DbHelperSession.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /**
     * Sets the text straight into the EditText; no key events are sent.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Counts ClientDetail rows on a fresh helper, so it sees exactly what the screens committed.
     */
    private static int clients() {
        SQLiteDatabase db = new DbHelperSession(app()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM ClientDetail", null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** From Main's client button through SessionCreate back to the list, which shows the new client. */
    private static Session create() {
        // The license is set up before Main opens. The spinner selections below are positions, not
        // values; month position 2 is March, as the language test shows.
        licensed();
        Main main = open(Main.class);
        click(main, R.id.listbtnmain);
        Session list = follow(Session.class);
        click(list, R.id.createclient);
        SessionCreate create = follow(SessionCreate.class);
        type(create, R.id.clnedn, "Mia");
        type(create, R.id.clneds, "Chen");
        ((Spinner) create.findViewById(R.id.datebirth)).setSelection(4);
        ((Spinner) create.findViewById(R.id.monthbirth)).setSelection(1);
        type(create, R.id.yearbirth, "1991");
        type(create, R.id.clnedadd, "2 Lane");
        type(create, R.id.clnedtel, "777");
        type(create, R.id.clnedem, "mia@example.com");
        type(create, R.id.notecre, "first visit");
        click(create, R.id.createbtn);
        // Creation waits for the confirmation dialog; only its positive button stores the client
        // and returns to the list.
        press(AlertDialog.BUTTON_POSITIVE);
        return follow(Session.class);
    }

    @Test
    public void createdClientIsListed() {
        Session list = create();
        ListView rows = (ListView) list.findViewById(R.id.activityclient_listview);
        assertEquals(1, rows.getCount());
        assertEquals("Chen Mia", row(rows, 0, R.id.TOPIC));
        // A new client with no session yet shows "-" as its time.
        assertEquals("-", row(rows, 0, R.id.TIME));
        back(list);
        follow(Main.class);
    }

    @Test
    public void clearAsksAndStoresNothing() {
        licensed();
        open(Main.class);
        SessionCreate create = open(SessionCreate.class);
        type(create, R.id.clnedn, "Nobody");
        click(create, R.id.clearcreate);
        press(AlertDialog.BUTTON_POSITIVE);
        follow(Session.class);
        // Clearing after confirmation returns to Session and leaves the table empty.
        assertEquals(0, clients());
    }

    @Test
    public void detailShowsTheClientAndKeepsTheNote() {
        Session list = create();
        tap((ListView) list.findViewById(R.id.activityclient_listview), 0);
        SessionDetail detail = follow(SessionDetail.class);
        assertEquals("Mia", text(detail, R.id.cln));
        assertEquals("Chen", text(detail, R.id.cls));
        assertEquals("2 Lane", text(detail, R.id.clad));
        assertEquals("777", text(detail, R.id.clte));
        assertEquals("mia@example.com", text(detail, R.id.clem));
        assertEquals("first visit", text(detail, R.id.clsm));
        type(detail, R.id.clsm, "sleeps badly");
        // The note edited in the detail screen is saved on back; reopening with the same intent
        // reads it back from the database.
        back(detail);
        follow(Session.class);
        SessionDetail again = open(SessionDetail.class, detail.getIntent());
        assertEquals("sleeps badly", text(again, R.id.clsm));
    }

    @Test
    public void editedFieldsAreStored() {
        Session list = create();
        tap((ListView) list.findViewById(R.id.activityclient_listview), 0);
        SessionDetail detail = follow(SessionDetail.class);
        click(detail, R.id.edits);
        SessionEdit edit = follow(SessionEdit.class);
        assertEquals("Mia", text(edit, R.id.clnedn));
        assertEquals("1991", text(edit, R.id.yearbirth));
        type(edit, R.id.clnedn, "Maya");
        type(edit, R.id.clnedtel, "888");
        click(edit, R.id.createbtn);
        press(AlertDialog.BUTTON_POSITIVE);
        SessionDetail shown = follow(SessionDetail.class);
        assertEquals("Maya", text(shown, R.id.cln));
        assertEquals("888", text(shown, R.id.clte));
        assertEquals("2 Lane", text(shown, R.id.clad));
    }

    @Test
    public void marchKeepsItsNameAcrossLanguages() {
        licensed();
        // Language 1 stores the month in Chinese ("三月"); switching to 0 and opening the edit
        // screen must still select "March", so the month text maps across languages.
        prefs("setting", "language", 1);
        open(Main.class);
        SessionCreate create = open(SessionCreate.class);
        type(create, R.id.clnedn, "Li");
        ((Spinner) create.findViewById(R.id.monthbirth)).setSelection(2);
        click(create, R.id.createbtn);
        press(AlertDialog.BUTTON_POSITIVE);
        follow(Session.class);
        SQLiteDatabase db = new DbHelperSession(app()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT client_id, client_birthmonth FROM ClientDetail", null);
        c.moveToFirst();
        String id = c.getString(0);
        assertEquals("三月", c.getString(1));
        c.close();
        db.close();
        prefs("setting", "language", 0);
        // The edit screen is opened directly with the stored id under "clientid", skipping the
        // list.
        SessionEdit edit = open(SessionEdit.class, new android.content.Intent(app(), SessionEdit.class).putExtra("clientid", id));
        assertEquals("March", ((Spinner) edit.findViewById(R.id.monthbirth)).getSelectedItem());
    }

    @Test
    public void chosenClientBecomesCurrent() {
        Session list = create();
        tap((ListView) list.findViewById(R.id.activityclient_listview), 0);
        SessionDetail detail = follow(SessionDetail.class);
        click(detail, R.id.chooseclient);
        Main main = follow(Main.class);
        // Choosing a client makes Main show it as current, and the session button then opens the
        // saved results history.
        assertEquals("Chen Mia", text(main, R.id.clientname));
        click(main, R.id.session);
        follow(SessionSavedResultH.class);
    }

    @Test
    public void recordButtonOpensTheSavedResults() {
        Session list = create();
        tap((ListView) list.findViewById(R.id.activityclient_listview), 0);
        click(follow(SessionDetail.class), R.id.sessionh);
        follow(SessionSavedResult.class);
    }

    @Test
    public void deletedClientLeavesTheList() {
        Session list = create();
        ListView rows = (ListView) list.findViewById(R.id.activityclient_listview);
        // Context menus are not opened in this test, so the menu info is built by hand for row 0
        // and handed over through an overridden getMenuInfo.
        final AdapterView.AdapterContextMenuInfo first =
                new AdapterView.AdapterContextMenuInfo(rows.getAdapter().getView(0, null, rows), 0, 0);
        list.onContextItemSelected(new RoboMenuItem(R.id.item1) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return first;
            }
        });
        Session after = follow(Session.class);
        assertEquals(0, ((ListView) after.findViewById(R.id.activityclient_listview)).getCount());
        // Deletion is checked both in the rebuilt list and in the table.
        assertEquals(0, clients());
    }
}
