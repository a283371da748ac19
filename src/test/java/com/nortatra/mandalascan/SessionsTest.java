/*
 * Robolectric tests that run the same scenarios against two parallel families of session-record
 * screens: listing a client's saved sessions, opening one and its element detail, playing an
 * element playlist to a paired sphere, and the multi-delete and multi-share screens. Each scenario
 * is a private method that takes a family array, and a pair of @Test methods calls it once with
 * PLAIN and once with H. Every scenario first writes rows into the session database through save
 * and reaches the list screen through sessions. It then moves from screen to screen with follow,
 * naming the class it expects next by its role index in the family. The playback scenarios advance
 * the main looper by set durations and compare the lines the sphere received, so their timings
 * rest on the minutes the playlist screen shows for each element.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import app.akexorcist.bluetoothspp.BluetoothSPP;
import app.akexorcist.bluetoothspp.DeviceStandIn;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Both families of the session-record screens: the plain one from SessionDetail, H from Main. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    /**
     * Both arrays must list their screens in the same order, because the role constants below
     * index them; a screen swapped in one array would make every follow in that family expect the
     * wrong class.
     */
    private static final Class<?>[] PLAIN = {SessionSavedResult.class, SessionSavedResultElement.class,
            SessionSavedResultElementDetail.class, SessionSavedResultMultiDelete.class, SessionSavedResultMultiShare.class,
            SessionSavedResultPreplaylist.class, SessionSavedResultPlaylistProcess.class, SessionDetail.class};
    private static final Class<?>[] H = {SessionSavedResultH.class, SessionSavedResultElementH.class,
            SessionSavedResultElementDetailH.class, SessionSavedResultMultiDeleteH.class, SessionSavedResultMultiShareH.class,
            SessionSavedResultPreplaylistH.class, SessionSavedResultPlaylistProcessH.class, Main.class};
    /**
     * Role positions within a family array; HOME is the screen that the list's back button returns
     * to, SessionDetail for PLAIN and Main for H.
     */
    private static final int LIST = 0, ELEMENT = 1, DETAIL = 2, DELETE = 3, SHARE = 4, PRE = 5, PLAY = 6, HOME = 7;

    /**
     * Writes one ClientSavedTopic row for client 7, then one ClientSavedList row per element and
     * count pair, tied to it by the same topic and date; "Heart", "38", "Lung", "12" gives two
     * list rows with time "38" and "12". The trailing arguments must come in pairs, since with an
     * odd count the read at k + 1 runs past the array and throws ArrayIndexOutOfBoundsException.
     */
    private static void save(String group, String topic, String date, String... elementsAndCounts) {
        SQLiteDatabase db = new DbHelperSession(app()).getWritableDatabase();
        ContentValues t = new ContentValues();
        t.put("client_id", 7);
        t.put("groupname", group);
        t.put("topicname", topic);
        t.put("datescan", date);
        t.put("totalscan", "Scan 64 Times");
        db.insert("ClientSavedTopic", null, t);
        for (int k = 0; k < elementsAndCounts.length; k += 2) {
            ContentValues l = new ContentValues();
            l.put("client_id", 7);
            l.put("topic", topic);
            l.put("date", date);
            l.put("element", elementsAndCounts[k]);
            l.put("time", elementsAndCounts[k + 1]);
            db.insert("ClientSavedList", null, l);
        }
        db.close();
    }

    /**
     * The unchecked cast lets a Class<?> taken from a family array come back as whatever Activity
     * type the caller assigns; because of erasure, nothing is checked at the cast itself.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Class<?> screen) {
        // Qualified because this class's own follow shadows the statically imported one, so an
        // unqualified call would land back in this method.
        return Screens.follow((Class<T>) screen);
    }

    /** The saved-session list of the family, reached the way the app reaches it. */
    private static Activity sessions(Class<?>[] f) {
        Main main = withClient();
        // Organs carries the three elements the playlist tests time, Guide a single element that
        // yields the "No file to send" case, and Combine Scan the elements whose rows are shown
        // with a category before them.
        save("Body", "Organs", "01-02-2026 10:00:00", "Heart", "38", "Lung", "12", "Liver", "5");
        save("Mind", "Guide", "02-02-2026 10:00:00", "Breathing", "3");
        save("Combine", "Combine Scan", "03-02-2026 10:00:00", "Insomnia", "9", "Work", "4");
        // Comparing references is enough, because callers only ever pass the two static arrays
        // themselves.
        if (f == H) {
            click(main, R.id.session);
        } else {
            // The PLAIN family is entered from SessionDetail, opened with the same client id "7"
            // that save writes, through its sessionh button; the H family is entered from Main's
            // session button.
            click(open(SessionDetail.class, new Intent(app(), SessionDetail.class).putExtra("clientid", "7")), R.id.sessionh);
        }
        return follow(f[LIST]);
    }

    private static ListView saved(Activity a) {
        return list(a, R.id.listsavedtopic);
    }

    /**
     * Builds the list afresh through sessions, then taps the row whose TOPIC text equals the given
     * topic and returns that session's element screen.
     */
    private static Activity session(Class<?>[] f, String topic) {
        Activity list = sessions(f);
        tap(saved(list), rowOf(saved(list), R.id.TOPIC, topic));
        return follow(f[ELEMENT]);
    }

    private void listsSessions(Class<?>[] f) {
        Activity list = sessions(f);
        assertEquals("Berg Anna", text(list, R.id.clientname));
        ListView rows = saved(list);
        // One row per save call in sessions.
        assertEquals(3, rows.getCount());
        // On the list screen the TIME column of a row holds the scan date string, not a count.
        assertEquals("01-02-2026 10:00:00", row(rows, rowOf(rows, R.id.TOPIC, "Organs"), R.id.TIME));
        // The back button must land on the family's HOME screen, which follow checks.
        click(list, R.id.backclient);
        follow(f[HOME]);
    }

    @Test
    public void listsSessions() {
        listsSessions(PLAIN);
    }

    @Test
    public void listsSessionsH() {
        listsSessions(H);
    }

    private void showsOneSession(Class<?>[] f) {
        Activity organs = session(f, "Organs");
        // The heading joins group and topic as "group: topic".
        assertEquals("Body: Organs", text(organs, R.id.gsavedlist));
        ListView rows = list(organs, R.id.activitycategories_listview);
        assertEquals(3, rows.getCount());
        // On the element screen TIME holds the saved count, 38 for Heart.
        assertEquals("38", row(rows, rowOf(rows, R.id.TOPIC, "Heart"), R.id.TIME));
        tap(rows, rowOf(rows, R.id.TOPIC, "Heart"));
        Activity detail = follow(f[DETAIL]);
        assertEquals("Heart", text(detail, R.id.listname_h));
        // The remedy text keeps its five leading spaces.
        assertEquals("     Rest and gentle exercise.", text(detail, R.id.rem));
        // Back from the detail must return to the element screen, not to the list.
        back(detail);
        follow(f[ELEMENT]);
        ListView combined = list(session(f, "Combine Scan"), R.id.activitycategories_listview);
        // Rows of the Combine Scan session put a category before each element name and keep the
        // saved order.
        assertEquals("Sleep: Insomnia", row(combined, 0, R.id.TOPIC));
        assertEquals("Stress: Work", row(combined, 1, R.id.TOPIC));
    }

    @Test
    public void showsOneSession() {
        showsOneSession(PLAIN);
    }

    @Test
    public void showsOneSessionH() {
        showsOneSession(H);
    }

    private void unknownElementShowsNoRemedyAndNoFile(Class<?>[] f) {
        Activity list = sessions(f);
        // The Lost topic is saved after the list screen already exists; the list is then opened
        // again with the same class and intent so that its row can be found.
        save("Body", "Lost", "04-02-2026 10:00:00", "Gone", "2");
        list = open(list.getClass(), list.getIntent());
        tap(saved(list), rowOf(saved(list), R.id.TOPIC, "Lost"));
        Activity lost = follow(f[ELEMENT]);
        // For a session whose only element is Gone, the playlist button gives the "No file to
        // send" toast.
        click(lost, R.id.playlist);
        assertEquals("No file to send", ShadowToast.getTextOfLatestToast());
        tap(list(lost, R.id.activitycategories_listview), 0);
        Activity detail = follow(f[DETAIL]);
        assertEquals("Gone", text(detail, R.id.listname_h));
        // The detail still shows the element name but hides the remedy view.
        assertTrue(!shown(detail, R.id.rem));
    }

    @Test
    public void unknownElementShowsNoRemedyAndNoFile() {
        unknownElementShowsNoRemedyAndNoFile(PLAIN);
    }

    @Test
    public void unknownElementShowsNoRemedyAndNoFileH() {
        unknownElementShowsNoRemedyAndNoFile(H);
    }

    /** Organs' playlist screen of the family, connected to the sphere, Play pressed. */
    private Activity playing(Class<?>[] f, DeviceStandIn sphere) {
        return playing(f, sphere, 1600);
    }

    /** The same, with the screen laid out at the given height. */
    private Activity playing(Class<?>[] f, DeviceStandIn sphere, int height) {
        // Stores MandalaSphere as mstar in the setting preferences before any screen opens, the
        // same name the paired sphere carries.
        prefs("setting", "mstar", "MandalaSphere");
        Activity guide = session(f, "Guide");
        // Guide is tried first: its single element gives the "No file to send" toast.
        click(guide, R.id.playlist);
        assertEquals("No file to send", ShadowToast.getTextOfLatestToast());
        Activity organs = session(f, "Organs");
        click(organs, R.id.playlist);
        Activity pre = follow(f[PRE]);
        ListView minutes = list(pre, R.id.activitycategories_listview);
        // The preplaylist screen shows minutes per element, 2, 3 and 5 for Heart, Lung and Liver,
        // not the counts 38, 12 and 5 from save; all playback timings below follow these minutes.
        assertEquals("2", row(minutes, rowOf(minutes, R.id.TOPIC, "Heart"), R.id.TIME));
        assertEquals("3", row(minutes, rowOf(minutes, R.id.TOPIC, "Lung"), R.id.TIME));
        assertEquals("5", row(minutes, rowOf(minutes, R.id.TOPIC, "Liver"), R.id.TIME));
        click(pre, R.id.playbtn);
        Activity play = follow(f[PLAY]);
        // getField finds public fields only, so the play screen has to expose bt publicly; the
        // sphere is attached before Play is clicked, so it receives every line that click sends.
        sphere.attach((BluetoothSPP) field(play, "bt"));
        // The screen height decides how many list rows get views; playsPastTheRowsOnTheScreen
        // relies on this.
        layout(play, height);
        click(play, R.id.playbtn);
        // Once playback starts, the Play button is relabelled Pause.
        assertEquals("Pause", text(play, R.id.playbtn));
        return play;
    }

    private void playsTheSession(Class<?>[] f) {
        DeviceStandIn sphere = DeviceStandIn.pair("MandalaSphere");
        Activity play = playing(f, sphere);
        // After 9 s only the Heart row has sent its three lines, and the countdown text still
        // begins with "Second Remain: 1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(Arrays.asList("orrrp", "11", "H0001"), sphere.received(3));
        assertTrue(text(play, R.id.numcountdown).startsWith("Second Remain: 1"));
        // Total idle time becomes 2 min 18 s, past Heart's 2 minutes, so the Lung row has sent its
        // three lines and Liver has not started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).plusSeconds(9));
        assertEquals(Arrays.asList("orrrp", "11", "H0001", "orrrp", "11", "L0002"), sphere.received(6));
        // Pause sends one more "orrrp" as the seventh line, and the button reads Play again.
        click(play, R.id.playbtn);
        assertEquals("Play", text(play, R.id.playbtn));
        assertEquals("orrrp", sphere.received(7).get(6));
        // Stop sends an eighth "orrrp" and clears the countdown text.
        click(play, R.id.stopbtn);
        assertEquals("orrrp", sphere.received(8).get(7));
        assertEquals("", text(play, R.id.numcountdown));
        // The playlist screen's back button returns to the family's preplaylist screen.
        click(play, R.id.backbtn);
        follow(f[PRE]);
    }

    private void playsPastTheRowsOnTheScreen(Class<?>[] f) {
        DeviceStandIn sphere = DeviceStandIn.pair("MandalaSphere");
        // At a height of 420 the list holds fewer row views than rows, which the next assertion
        // confirms, so playback has to reach a row that was never laid out.
        Activity play = playing(f, sphere, 420);
        ListView rows = list(play, R.id.activitycategories_listview);
        assertTrue(rows.getChildCount() < rows.getCount());
        // 7 min 9 s passes Heart's 2 and Lung's 3 minutes, so Liver, the third row, has started
        // and sent its lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7).plusSeconds(9));
        assertEquals(Arrays.asList("orrrp", "11", "H0001", "orrrp", "11", "L0002", "orrrp", "11", "V0003"), sphere.received(9));
    }

    @Test
    public void playsPastTheRowsOnTheScreen() {
        playsPastTheRowsOnTheScreen(PLAIN);
    }

    @Test
    public void playsPastTheRowsOnTheScreenH() {
        playsPastTheRowsOnTheScreen(H);
    }

    private void stopRightAfterPlay(Class<?>[] f) {
        DeviceStandIn sphere = DeviceStandIn.pair("MandalaSphere");
        Activity play = playing(f, sphere);
        // Stop comes 1 s after Play. The further 10 s of idle time shows that nothing Play
        // scheduled goes out after Stop, leaving only the two "orrrp" lines sent by Play and by
        // Stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(play, R.id.stopbtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", text(play, R.id.numcountdown));
        assertEquals(Arrays.asList("orrrp", "orrrp"), sphere.received(2));
    }

    @Test
    public void stopRightAfterPlay() {
        stopRightAfterPlay(PLAIN);
    }

    @Test
    public void stopRightAfterPlayH() {
        stopRightAfterPlay(H);
    }

    /**
     * Reads a public field by reflection, inherited ones included; any reflective failure is
     * rethrown as an AssertionError, so the test fails without its callers declaring checked
     * exceptions.
     */
    private static Object field(Activity a, String name) {
        try {
            return a.getClass().getField(name).get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playsTheSession() {
        playsTheSession(PLAIN);
    }

    @Test
    public void playsTheSessionH() {
        playsTheSession(H);
    }

    private void deletesSessions(Class<?>[] f) {
        Activity list = sessions(f);
        ListView rows = saved(list);
        // Calls the list's long-click listener directly for row 0, with a view the adapter builds,
        // and the family's delete screen must open from it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        Activity delete = follow(f[DELETE]);
        click(delete, R.id.multidelete);
        // Delete with nothing ticked only shows a toast.
        assertEquals("Please select elements..", ShadowToast.getTextOfLatestToast());
        ListView boxes = saved(delete);
        tick(boxes, "Guide", true);
        click(delete, R.id.multidelete);
        // Cancelling the confirm dialog must keep Guide; it is then unticked so that only Organs
        // gets deleted.
        press(AlertDialog.BUTTON_NEGATIVE);
        tick(boxes, "Guide", false);
        tick(boxes, "Organs", true);
        click(delete, R.id.multidelete);
        // Confirming deletes the ticked session and leads back to the family's list screen.
        press(AlertDialog.BUTTON_POSITIVE);
        ListView left = saved(follow(f[LIST]));
        assertEquals(2, left.getCount());
        // Guide is looked up here to show it survived the cancelled dialog.
        rowOf(left, R.id.TOPIC, "Guide");
        // The Organs elements are gone from ClientSavedList as well, leaving those of Guide and
        // Combine Scan in saved order. Screens.saved is written out because this class's
        // saved(Activity) shadows every statically imported method named saved.
        assertEquals(Arrays.asList("Breathing", "Insomnia", "Work"), Screens.saved("ClientSavedList", 3));
    }

    @Test
    public void deletesSessions() {
        deletesSessions(PLAIN);
    }

    @Test
    public void deletesSessionsH() {
        deletesSessions(H);
    }

    private void sharesSessions(Class<?>[] f) {
        Activity list = sessions(f);
        click(list, R.id.sharebtn);
        Activity share = follow(f[SHARE]);
        click(share, R.id.sharebtn);
        // Share with nothing ticked only shows a toast.
        assertEquals("Please select elements..", ShadowToast.getTextOfLatestToast());
        tick(saved(share), "Organs", true);
        click(share, R.id.sharebtn);
        // Sharing starts a chooser that wraps the mail intent under EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals(Arrays.asList("anna@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Mandala Scan Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body must hold the client's surname, the element name and its description text;
        // passing body as the message prints it on failure.
        assertTrue(body, body.contains("Berg") && body.contains("Heart") && body.contains("Pumps blood through the body."));
    }

    @Test
    public void sharesSessions() {
        sharesSessions(PLAIN);
    }

    @Test
    public void sharesSessionsH() {
        sharesSessions(H);
    }
}
