/*
 * Drives the multi-topic scan under Robolectric. Body's topic picker ticks three topics, ScanMulti
 * scans them in turn against a DeviceStandIn, and then ResultMulti, its per-topic screens and its
 * save screens are checked. scan does not store options, so each test calls scanWith first with
 * its own mode. result checks the commands sent and the screen, then reads the RESULTTEMP database
 * through temp. Vitality has a single element and is stored as "Non Scan", so only Organs and
 * Emotions take readings. stat reads a topic's status from ResultMulti, and saved data comes back
 * through Screens.saved.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import app.akexorcist.bluetoothspp.DeviceStandIn;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanMultiTest {
    /**
     * Assigned in scan; the readings and result's check of sent commands both go through it.
     */
    private DeviceStandIn scanner;

    /** Body's topic choice with Organs, Emotions and the one-element Vitality ticked → Multi. */
    private ScanMulti scan() {
        // Unlike ScanCombineTest, this helper never calls scanWith, so the caller must store the
        // options first.
        scanner = DeviceStandIn.pair("MandalaScan");
        click(library("Body"), R.id.combine);
        LibraryListCheck check = follow(LibraryListCheck.class);
        ListView rows = list(check, R.id.activitycategories_listview);
        // Vitality is ticked alongside the two real topics to check that a one-element topic is
        // carried into the result without taking readings.
        for (String topic : new String[] {"Organs", "Emotions", "Vitality"}) tick(rows, topic, true);
        // scanelement, not combine, is the button that leads to ScanMulti.
        click(check, R.id.scanelement);
        ScanMulti scan = follow(ScanMulti.class);
        scanner.attach(scan.bt);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("O"), scanner.received(1));
        return scan;
    }

    /** What RESULTTEMP holds: topic → its scan count text, or a topic's element count. */
    private static java.util.Map<String, String> temp(String sql) {
        // Opens a new readable database from the temporary-result helper on every call and closes
        // it before returning.
        android.database.sqlite.SQLiteDatabase db = new DbHelperTemp(app()).getReadableDatabase();
        android.database.Cursor c = db.rawQuery(sql, null);
        java.util.Map<String, String> rows = new java.util.HashMap<String, String>();
        while (c.moveToNext()) rows.put(c.getString(0), c.getString(1));
        c.close();
        db.close();
        return rows;
    }

    /** ResultMulti after the scan: every topic, "Unsaved", its count and top five in RESULTTEMP. */
    private ResultMulti result(String times) {
        assertEquals(Arrays.asList("O", "F"), scanner.received(2));
        ResultMulti result = follow(ResultMulti.class);
        // ResultMulti lists one row per ticked topic, Vitality included, and every row still reads
        // Unsaved.
        assertEquals(3, list(result, R.id.topres).getCount());
        for (String topic : new String[] {"Organs", "Emotions", "Vitality"}) assertEquals("Unsaved", stat(result, topic));
        java.util.Map<String, String> counts = temp("SELECT topic, totalscan FROM topic");
        // times is a regular expression, which lets the biometric test pass "Scan \\d+ Times"
        // where the draw count is not fixed.
        assertTrue(counts.get("Organs").matches(times));
        assertTrue(counts.get("Emotions").matches(times));
        // Vitality's count text is "Non Scan", yet it still has its one element stored.
        assertEquals("Non Scan", counts.get("Vitality"));
        java.util.Map<String, String> elements = temp("SELECT topics, COUNT(*) FROM result_list GROUP BY topics");
        // No more than five elements are stored per scanned topic.
        assertTrue(Integer.parseInt(elements.get("Organs")) <= 5);
        assertEquals("1", elements.get("Vitality"));
        return result;
    }

    /**
     * Finds the row whose TOPIC text equals topic and returns its TIME text, which holds the
     * Unsaved or Saved status; rowOf fails the test if the topic is not listed.
     */
    private static String stat(ResultMulti result, String topic) {
        ListView rows = list(result, R.id.topres);
        return row(rows, rowOf(rows, R.id.TOPIC, topic), R.id.TIME);
    }

    @Test
    public void standardMultiScanScansEachTopicInTurn() {
        scanWith(0, 0, 64, 0);
        ScanMulti scan = scan();
        // The header names the topic being scanned, and two readings move it from Organs on to
        // Emotions.
        assertEquals("Organs", text(scan, R.id.headscanning));
        scanner.hand("G");
        scanner.hand("G");
        assertEquals("Emotions", text(scan, R.id.headscanning));
        scanner.hand("B");
        scanner.hand("G");
        result("Scan 64 Times");
    }

    @Test
    public void biofeedbackMultiScanEndsEachTopicOnRed() {
        scanWith(1, 0, 64, 0);
        scan();
        // Each topic starts on "G" and ends on "R", so four readings cover Organs and Emotions.
        for (String reading : new String[] {"G", "R", "G", "R"}) scanner.hand(reading);
        result("Scan 1000 Times");
        // 1000 draws a topic reach each topic's last element, and ties drop none.
        assertEquals(new java.util.HashSet<String>(Arrays.asList("Heart", "Lung", "Liver", "Kidney", "Stomach")),
                temp("SELECT list_name, num FROM result_list WHERE topics = 'Organs'").keySet());
        assertEquals(new java.util.HashSet<String>(Arrays.asList("Anger", "Fear", "Joy", "Grief")),
                temp("SELECT list_name, num FROM result_list WHERE topics = 'Emotions'").keySet());
    }

    @Test
    public void metricMultiScanEndsAfterTheLastTopic() {
        scanWith(2, 0, 64, 0);
        scan();
        scanner.hand("G");
        scanner.hand("G");
        // Two "G" readings are enough to end the metric scan over both topics, each counted at 7
        // draws.
        result("Scan 7 Times");
    }

    @Test
    public void metricGreenOnlyMultiScanEndsAfterTheLastTopic() {
        scanWith(2, 1, 64, 0);
        scan();
        // With methodtoscan 1, a "B" between the two "G" readings still lets the scan end after
        // the last topic at 7 draws.
        for (String reading : new String[] {"G", "B", "G"}) scanner.hand(reading);
        result("Scan 7 Times");
    }

    @Test
    public void biometricMultiScanEndsEachTopicOnRed() {
        scanWith(3, 0, 64, 0);
        scan();
        // Biometric mode takes "G", "G", "R" per topic, and its count text is matched only as a
        // number pattern.
        for (String reading : new String[] {"G", "G", "R", "G", "G", "R"}) scanner.hand(reading);
        result("Scan \\d+ Times");
    }

    /**
     * A standard scan of both topics ended by four "G" readings, shared by the tests below.
     */
    private ResultMulti scanned() {
        scanWith(0, 0, 64, 0);
        scan();
        for (String reading : new String[] {"G", "G", "G", "G"}) scanner.hand(reading);
        return result("Scan 64 Times");
    }

    @Test
    public void oneTopicsResultDetailAndSave() {
        ResultMulti result = scanned();
        ListView rows = list(result, R.id.topres);
        // Tapping Organs in ResultMulti opens that topic's own result, which names its group and
        // topic.
        tap(rows, rowOf(rows, R.id.TOPIC, "Organs"));
        ResultMultiListSelected topic = follow(ResultMultiListSelected.class);
        assertEquals("Body", text(topic, R.id.groupppp));
        assertEquals("Organs", text(topic, R.id.topic));
        ListView elements = list(topic, R.id.topres);
        assertTrue(elements.getCount() >= 1 && elements.getCount() <= 5);
        String first = row(elements, 0, R.id.TOPIC);
        tap(elements, 0);
        ResultMultiListSelectedDetail detail = follow(ResultMultiListSelectedDetail.class);
        assertEquals(first, text(detail, R.id.listname_h));
        // The back key from the detail starts ResultMultiListSelected again, so the test follows a
        // new screen rather than reusing topic.
        back(detail);
        ResultMultiListSelected again = follow(ResultMultiListSelected.class);
        click(again, R.id.savelist);
        ResultMultiListSelectedSaveShare save = follow(ResultMultiListSelectedSaveShare.class);
        // Layout gives the save list real child rows; since nothing is unticked, every listed
        // element is saved.
        layout(save);
        click(save, R.id.savelist);
        assertEquals("Mandala Result is saved..", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Organs"), saved("ClientSavedTopic", 2));
        assertEquals(Arrays.asList("Body"), saved("ClientSavedTopic", 1));
        assertEquals(list(save, R.id.topres).getCount(), saved("ClientSavedList", 3).size());
        // clearlist on the topic screen leads back to ResultMulti, where Organs now reads Saved.
        click(follow(ResultMultiListSelected.class), R.id.clearlist);
        assertEquals("Saved", stat(follow(ResultMulti.class), "Organs"));
    }

    @Test
    public void saveOnASmallScreenKeepsEveryRowsTick() {
        ResultMulti result = scanned();
        ListView rows = list(result, R.id.topres);
        tap(rows, rowOf(rows, R.id.TOPIC, "Organs"));
        click(follow(ResultMultiListSelected.class), R.id.savelist);
        ResultMultiListSelectedSaveShare save = follow(ResultMultiListSelectedSaveShare.class);
        // At 260 px some elements are off screen, and the untick made through a fresh binding must
        // still hold, so one fewer row is saved.
        layout(save, 260);
        ListView elements = list(save, R.id.topres);
        assertTrue(elements.getChildCount() < elements.getCount());
        box(elements, 0).setChecked(false);
        assertTrue(!box(elements, 0).isChecked());
        click(save, R.id.savelist);
        assertEquals(elements.getCount() - 1, saved("ClientSavedList", 3).size());
    }

    @Test
    public void wholeTopicsAreSaved() {
        ResultMulti result = scanned();
        click(result, R.id.savelist);
        ResultMultiCheckSave check = follow(ResultMultiCheckSave.class);
        click(check, R.id.savelist);
        // With no topic ticked, saving shows this toast, stores nothing and starts ResultMulti
        // again.
        assertEquals("Please select elements..", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved("ClientSavedTopic", 2).size());
        click(follow(ResultMulti.class), R.id.savelist);
        check = follow(ResultMultiCheckSave.class);
        ListView rows = list(check, R.id.topres);
        // tick works through the adapter by listname, so this list needs no layout.
        tick(rows, "Organs", true);
        tick(rows, "Emotions", true);
        click(check, R.id.savelist);
        assertEquals("Mandala Result is saved..", ShadowToast.getTextOfLatestToast());
        // Topics are saved in list order, each with at least one element row.
        assertEquals(Arrays.asList("Organs", "Emotions"), saved("ClientSavedTopic", 2));
        assertTrue(saved("ClientSavedList", 3).size() >= 2);
        ResultMulti after = follow(ResultMulti.class);
        assertEquals("Saved", stat(after, "Organs"));
        assertEquals("Saved", stat(after, "Emotions"));
    }

    @Test
    public void clearOpensMainWhichEmptiesTheResults() {
        ResultMulti result = scanned();
        back(result);
        // The back key only asks for confirmation; the clearlist button and the positive button of
        // its dialog are what lead to Main.
        assertEquals("Confirm to clear the result?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!result.isFinishing());
        click(result, R.id.clearlist);
        press(AlertDialog.BUTTON_POSITIVE);
        follow(Main.class);
        // Once Main is open, the topic table of RESULTTEMP must be empty.
        android.database.Cursor c = new DbHelperTemp(app()).getReadableDatabase().rawQuery("SELECT * FROM topic", null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
