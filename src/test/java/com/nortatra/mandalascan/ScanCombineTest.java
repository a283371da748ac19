/*
 * Drives the Combine scan end to end under Robolectric. A client is stored, Mind's topic picker
 * sends the ticked Stress and Sleep topics to ScanCombine, and a paired DeviceStandIn plays the
 * scanner. Each test first calls scan, which stores the options, walks to ScanCombine and waits
 * until the scanner has received "O". The test then hands readings and calls result, which expects
 * "F" next and ResultCombine to be the screen that starts. scanner is replaced on every scan call,
 * so result and the readings must follow scan in the same test. Saved rows are read back through
 * Screens.saved for client id 7.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import app.akexorcist.bluetoothspp.DeviceStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanCombineTest {
    /**
     * Every element of the Stress and Sleep topics, in the exact order the randomarr extra must
     * carry them; result also requires each shown row to name one of these.
     */
    private static final List<String> ELEMENTS = Arrays.asList("Work", "Family", "Money",
            "Insomnia", "Nightmares", "Snoring", "Apnea", "Oversleep", "Restless");

    /**
     * Set by scan before any reading is handed; it records what the app sent and feeds it
     * readings.
     */
    private DeviceStandIn scanner;

    /** Mind's topic choice with Stress and Sleep ticked → Combine, connected, "O" sent. */
    private ScanCombine scan(int methodtoscanop, int methodtoscan) {
        // Options are stored before any screen opens; timetoscan 64 is what the standard test
        // expects back as "Scan 64 Times".
        scanWith(methodtoscanop, methodtoscan, 64, 0);
        scanner = DeviceStandIn.pair("MandalaScan");
        // The group screen's combine button leads to the topic picker, whose own combine button
        // then starts ScanCombine.
        click(library("Mind"), R.id.combine);
        LibraryListCheck check = follow(LibraryListCheck.class);
        ListView rows = list(check, R.id.activitycategories_listview);
        for (String topic : new String[] {"Stress", "Sleep"}) tick(rows, topic, true);
        click(check, R.id.combine);
        // started only reads the queued intent, so its extras can be checked before open builds
        // the screen from that same intent.
        Intent intent = started(ScanCombine.class);
        assertEquals(ELEMENTS, Arrays.asList(intent.getStringArrayExtra("randomarr")));
        assertEquals("Combine Scan", intent.getStringExtra("chosentopic"));
        ScanCombine scan = open(ScanCombine.class, intent);
        scanner.attach(scan.bt);
        // A second of main-looper time gives the screen room to send its opening command, so
        // received(1) holds exactly "O".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("O"), scanner.received(1));
        return scan;
    }

    /**
     * Called once the readings should have ended the scan: the scanner must have seen "O" then
     * "F", and ResultCombine shows the count text passed as times.
     */
    private ResultCombine result(String times) {
        assertEquals(Arrays.asList("O", "F"), scanner.received(2));
        ResultCombine result = follow(ResultCombine.class);
        assertEquals(times, text(result, R.id.rtimes));
        ListView rows = list(result, R.id.topres);
        // The result list holds one to five rows.
        assertTrue(rows.getCount() >= 1 && rows.getCount() <= 5);
        for (int k = 0; k < rows.getCount(); k++) {
            // Each row reads "topic: element", so splitting on ": " puts the topic in [0] and the
            // element in [1].
            String[] shown = row(rows, k, R.id.TOPIC).split(": ");
            assertTrue(shown[0].equals("Stress") || shown[0].equals("Sleep"));
            assertTrue(ELEMENTS.contains(shown[1]));
        }
        return result;
    }

    @Test
    public void standardCombineScan() {
        // Standard mode (0,0): after the header check, a "G" and a "B" reach the result with the
        // stored count of 64.
        assertEquals("Mandala Scan", text(scan(0, 0), R.id.headscanning));
        scanner.hand("G");
        scanner.hand("B");
        result("Scan 64 Times");
    }

    @Test
    public void biofeedbackCombineScan() {
        // Biofeedback mode (1,0): a "G" and then an "R" reach a result of 1000 draws, whatever
        // timetoscan holds.
        ScanCombine scan = scan(1, 0);
        scanner.hand("G");
        scanner.hand("R");
        result("Scan 1000 Times");
        // After 1000 draws mapall must hold a key for each of the nine elements, with none missing
        // and none extra.
        assertEquals(new java.util.HashSet<String>(ELEMENTS), scan.mapall.keySet());
    }

    @Test
    public void metricCombineScan() {
        // Metric mode (2,0): two "G" readings reach a result of 7 draws rather than the stored 64.
        scan(2, 0);
        scanner.hand("G");
        scanner.hand("G");
        result("Scan 7 Times");
    }

    @Test
    public void biometricCombineScan() {
        // Biometric mode (3,0): two "G" readings and then an "R" reach a result of 1250 draws.
        scan(3, 0);
        scanner.hand("G");
        scanner.hand("G");
        scanner.hand("R");
        result("Scan 1250 Times");
    }

    @Test
    public void cancelStopsTheScanner() {
        ScanCombine scan = scan(0, 0);
        // Cancelling mid-scan must still send "F" after "O" and lead back to Main.
        click(scan, R.id.calcel);
        assertEquals(Arrays.asList("O", "F"), scanner.received(2));
        follow(Main.class);
    }

    /**
     * Shared setup for the tests below: a standard scan ended by two "G" readings, which returns
     * the checked ResultCombine.
     */
    private ResultCombine scanned() {
        scan(0, 0);
        scanner.hand("G");
        scanner.hand("G");
        return result("Scan 64 Times");
    }

    @Test
    public void detailBackReturnsToTheSameResult() {
        ResultCombine result = scanned();
        ListView rows = list(result, R.id.topres);
        String first = row(rows, 0, R.id.TOPIC);
        // rows still belongs to the first ResultCombine, so both taps go through that screen's
        // list while a new ResultCombine is checked each time.
        tap(rows, 0);
        ResultCombineElementDetail detail = follow(ResultCombineElementDetail.class);
        assertEquals(first.split(": ")[1], text(detail, R.id.listname_h));
        click(detail, R.id.elementdback);
        // Leaving the detail by its own back button or by the back key must start ResultCombine
        // again with the same first row, so the ranking survives the round trip.
        assertEquals(first, row(list(follow(ResultCombine.class), R.id.topres), 0, R.id.TOPIC));
        tap(rows, 0);
        back(follow(ResultCombineElementDetail.class));
        assertEquals(first, row(list(follow(ResultCombine.class), R.id.topres), 0, R.id.TOPIC));
    }

    @Test
    public void chineseDetailHasChineseLoadingTitle() {
        ResultCombine result = scanned();
        // Language is set after the result is shown and before the detail opens, so only the
        // detail reads it; 1 selects the Chinese loading title checked below.
        prefs("setting", "language", 1);
        tap(list(result, R.id.topres), 0);
        ResultCombineElementDetail detail = follow(ResultCombineElementDetail.class);
        assertEquals("加载", shadowOf(detail.dialog).getTitle().toString());
    }

    @Test
    public void backAsksBeforeClearing() {
        ResultCombine result = scanned();
        // The back key only asks: a confirmation dialog appears and the screen keeps running.
        back(result);
        assertEquals("Confirm to clear scanning result?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!result.isFinishing());
    }

    @Test
    public void saveOnASmallScreenKeepsEveryRowsTick() {
        ResultCombine result = scanned();
        click(result, R.id.savelist);
        ResultCombineSaveShare save = follow(ResultCombineSaveShare.class);
        // At 260 px high some rows sit off screen, which the next assertion confirms, so the
        // untick must live in the adapter's state and not only in a view.
        layout(save, 260);
        ListView rows = list(save, R.id.topres);
        assertTrue(rows.getChildCount() < rows.getCount());
        // box binds row 0 anew, the way a scroll would, and the second call reads it back still
        // unticked.
        box(rows, 0).setChecked(false);
        assertTrue(!box(rows, 0).isChecked());
        click(save, R.id.savelist);
        follow(Main.class);
        // Every row except the unticked one is saved.
        assertEquals(rows.getCount() - 1, saved("ClientSavedList", 3).size());
    }

    @Test
    public void savedUnderCombine() {
        ResultCombine result = scanned();
        String first = row(list(result, R.id.topres), 0, R.id.TOPIC).split(": ")[1];
        click(result, R.id.savelist);
        ResultCombineSaveShare save = follow(ResultCombineSaveShare.class);
        layout(save);
        ListView rows = list(save, R.id.topres);
        // At the default height, unticking the laid-out child rows leaves nothing ticked, so
        // saving must refuse with a toast.
        for (int k = 0; k < rows.getChildCount(); k++) {
            ((CheckBox) rows.getChildAt(k).findViewById(R.id.chktoscan)).setChecked(false);
        }
        click(save, R.id.savelist);
        assertEquals("Please select elements..", ShadowToast.getTextOfLatestToast());
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chktoscan)).setChecked(true);
        click(save, R.id.savelist);
        follow(Main.class);
        // Column 1 of the saved topic row holds the group "Combine", and column 2 holds the topic
        // "Combine Scan".
        assertEquals(Arrays.asList("Combine"), saved("ClientSavedTopic", 1));
        assertEquals(Arrays.asList("Combine Scan"), saved("ClientSavedTopic", 2));
        assertEquals(1, saved("ClientSavedList", 3).size());
        // The single saved list row ends with the element name taken from the result's first row.
        assertTrue(saved("ClientSavedList", 3).get(0).endsWith(first));
    }
}
