/*
 * Drives the single-topic scan under Robolectric. Body's topic list leads to one topic's element
 * screen, whose scan button starts ScanSingle, and a DeviceStandIn plays the scanner. Tests store
 * a mode with scanWith, hand readings, and check the status text, the background drawable and the
 * field i along the way. The result helpers then require "O" and "F" to have been sent and read
 * the intent handed to ResultSingle. That intent carries the ranked elements in resultSorted, with
 * their counts at the same positions in indexlist, highest first. Later tests open ResultSingle
 * from that intent to check its screen, its detail and saving for client 7.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import app.akexorcist.bluetoothspp.DeviceStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanSingleTest {
    /**
     * The five elements of Body's Organs topic; a ranked result may name only these.
     */
    private static final List<String> ORGANS = Arrays.asList("Heart", "Lung", "Liver", "Kidney", "Stomach");

    private DeviceStandIn scanner;

    /** Library → Body → Organs → Scan, connected to the scanner, which got "O". */
    private ScanSingle scan() {
        // Organs is the default topic; scan(String) lets a test pick another, such as the
        // one-element Vitality.
        return scan("Organs");
    }

    private ScanSingle scan(String topic) {
        scanner = DeviceStandIn.pair("MandalaScan");
        LibraryList topics = library("Body");
        ListView rows = list(topics, R.id.activitycategories_listview);
        tap(rows, rowOf(rows, R.id.TOPIC, topic));
        click(follow(LibraryElement.class), R.id.scanelement);
        ScanSingle scan = follow(ScanSingle.class);
        scanner.attach(scan.bt);
        // A second of main-looper time after attaching gives the screen room to send its opening
        // command, so exactly "O" is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("O"), scanner.received(1));
        return scan;
    }

    /**
     * The resource id the layout's background was made from, which lets the tests tell bgg, bgr
     * and bgb apart.
     */
    private static int background(ScanSingle scan) {
        return shadowOf(scan.layout.getBackground()).getCreatedFromResId();
    }

    /** Checks the result handed to ResultSingle: ranked, counted, and "F" sent to the scanner. */
    private Intent result(String times) {
        return result("Organs", ORGANS, times);
    }

    /**
     * Checks "O" then "F", the topic and count text, and that resultSorted and indexlist have
     * equal length with counts never rising down the list: counts 5, 3, 3, 1 pass, while 3, 5
     * fails.
     */
    private Intent result(String topic, List<String> elements, String times) {
        assertEquals(Arrays.asList("O", "F"), scanner.received(2));
        Intent result = started(ResultSingle.class);
        assertEquals(topic, result.getStringExtra("catemain"));
        assertEquals(times, result.getStringExtra("ttimes"));
        String[] ranked = result.getStringArrayExtra("resultSorted");
        String[] counts = result.getStringArrayExtra("indexlist");
        assertEquals(ranked.length, counts.length);
        for (int k = 0; k < ranked.length; k++) {
            assertTrue(elements.contains(ranked[k]));
            if (k > 0) assertTrue(Integer.parseInt(counts[k - 1]) >= Integer.parseInt(counts[k]));
        }
        return result;
    }

    @Test
    public void noScannerSentToSetting() {
        // mscan "No device" leaves no scanner chosen, so ScanSingle must toast and start Setting.
        prefs("setting", "mscan", "No device");
        // randomarr hands the screen two elements without walking the library.
        Intent intent = new Intent(app(), ScanSingle.class).putExtra("randomarr", new String[] {"A", "B"});
        open(ScanSingle.class, intent);
        assertEquals("Please setup device!", ShadowToast.getTextOfLatestToast());
        follow(Setting.class);
    }

    @Test
    public void standardScanDrawsOnGreenAndBlue() {
        scanWith(0, 0, 64, 0);
        ScanSingle scan = scan();
        scanner.hand("G");
        assertEquals("Scanning..", text(scan, R.id.status));
        assertEquals(R.drawable.bgg, background(scan));
        // i reads 32 after the first "G" with timetoscan 64, and the "R" that follows shows
        // "Wait.." without changing it.
        assertEquals(32, scan.i);
        scanner.hand("R");
        assertEquals("Wait..", text(scan, R.id.status));
        assertEquals(R.drawable.bgr, background(scan));
        assertEquals(32, scan.i);
        scanner.hand("B");
        // "B" shows the blue background and ends the scan at the stored 64 draws.
        assertEquals(R.drawable.bgb, background(scan));
        result("Scan 64 Times");
    }

    @Test
    public void deepScanWaitsOnBlue() {
        // With methodtoscan 1, a "B" puts the screen in "Wait.." with i still 0, and two "G"
        // readings then finish the scan.
        scanWith(0, 1, 64, 0);
        ScanSingle scan = scan();
        scanner.hand("B");
        assertEquals("Wait..", text(scan, R.id.status));
        assertEquals(0, scan.i);
        scanner.hand("G");
        scanner.hand("G");
        result("Scan 64 Times");
    }

    @Test
    public void biofeedbackScanEndsOnRedAfterDrawing() {
        scanWith(1, 0, 64, 0);
        ScanSingle scan = scan();
        scanner.hand("R");
        // In biofeedback a leading "R" draws nothing, so i stays 0; the scan ends on the "R" that
        // follows a "G".
        assertEquals(0, scan.i);
        scanner.hand("G");
        scanner.hand("R");
        Intent result = result("Scan 1000 Times");
        // 1000 draws reach every organ, the last one too, and tied counts keep every element.
        assertEquals(new HashSet<String>(ORGANS), new HashSet<String>(Arrays.asList(result.getStringArrayExtra("resultSorted"))));
        int drawn = 0;
        // The indexlist counts must add up to exactly 1000, one per draw.
        for (String count : result.getStringArrayExtra("indexlist")) drawn += Integer.parseInt(count);
        assertEquals(1000, drawn);
    }

    @Test
    public void oneElementTopicIsScanned() {
        scanWith(0, 0, 64, 0);
        scan("Vitality");
        scanner.hand("G");
        scanner.hand("G");
        Intent result = result("Vitality", Arrays.asList("Life Force"), "Scan 64 Times");
        // Vitality's only element takes all 64 draws, and ResultSingle lists it as its single row.
        assertEquals(Arrays.asList("64"), Arrays.asList(result.getStringArrayExtra("indexlist")));
        assertEquals("Life Force", row(list(open(ResultSingle.class, result), R.id.topres), 0, R.id.TOPIC));
    }

    @Test
    public void rankingKeepsTiedElements() {
        // findmostrepeat is called directly on new screens: counts 5, 3, 3, 1 rank Work first,
        // then the two tied at 3 as Apnea before Nightmares, then Snoring, and all three scan
        // screens must agree.
        java.util.Map<String, Integer> counts = new java.util.HashMap<String, Integer>();
        counts.put("Nightmares", 3);
        counts.put("Apnea", 3);
        counts.put("Snoring", 1);
        counts.put("Work", 5);
        List<String> ranked = Arrays.asList("Work", "Apnea", "Nightmares", "Snoring");
        assertEquals(ranked, Arrays.asList(new ScanSingle().findmostrepeat(counts)));
        assertEquals(ranked, Arrays.asList(new ScanMulti().findmostrepeat(counts)));
        assertEquals(ranked, Arrays.asList(new ScanCombine().findmostrepeat(counts)));
    }

    @Test
    public void metricScanRunsTheChosenStages() {
        scanWith(2, 0, 64, 0);
        ScanSingle scan = scan();
        scanner.hand("G");
        // Metric mode: the first "G" leaves i at 0, and the second ends the scan at 7 draws.
        assertEquals(0, scan.i);
        scanner.hand("G");
        result("Scan 7 Times");
    }

    @Test
    public void biometricScanRunsStagesUntilRed() {
        scanWith(3, 0, 64, 0);
        scan();
        // Biometric mode: two "G" readings and then an "R" end the scan at 1250 draws.
        scanner.hand("G");
        scanner.hand("G");
        scanner.hand("R");
        result("Scan 1250 Times");
    }

    @Test
    public void cancelStopsTheScannerAndOpensMain() {
        scanWith(0, 0, 64, 0);
        ScanSingle scan = scan();
        scanner.hand("G");
        // Cancelling after drawing has begun still sends "F" and returns to Main.
        click(scan, R.id.calcel);
        assertEquals(Arrays.asList("O", "F"), scanner.received(2));
        follow(Main.class);
    }

    @Test
    public void unreachableScannerIsTold() {
        scanWith(0, 0, 64, 0);
        Intent intent = new Intent(app(), ScanSingle.class).putExtra("randomarr", new String[] {"A", "B"});
        open(ScanSingle.class, intent);
        DeviceStandIn.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cannot Connect Mandala Scan!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A standard Organs scan ended by two "G" readings, opened as ResultSingle from the intent it
     * started.
     */
    private ResultSingle resultScreen() {
        scanWith(0, 0, 64, 0);
        ScanSingle scan = scan();
        scanner.hand("G");
        scanner.hand("G");
        return open(ResultSingle.class, result("Scan 64 Times"));
    }

    @Test
    public void resultShowsTopicGroupAndTopFive() {
        // The id registered with the media player in scanWith must be the id of this bell
        // resource.
        assertEquals("bellmes", app().getResources().getResourceEntryName(2130968576));
        ResultSingle result = resultScreen();
        assertEquals("Organs", text(result, R.id.topic));
        assertEquals("Body", text(result, R.id.groupppp));
        assertEquals("Scan 64 Times", text(result, R.id.rtimes));
        ListView rows = list(result, R.id.topres);
        // No more than five rows are listed.
        assertTrue(rows.getCount() >= 1 && rows.getCount() <= 5);
        String first = row(rows, 0, R.id.TOPIC);
        tap(rows, 0);
        ResultSingleElementDetail detail = follow(ResultSingleElementDetail.class);
        assertEquals(first, text(detail, R.id.listname_h));
        // The detail's back button starts ResultSingle again, which must show the same group and
        // the same first row.
        click(detail, R.id.elementdback);
        ResultSingle again = follow(ResultSingle.class);
        assertEquals("Body", text(again, R.id.groupppp));
        assertEquals(first, row(list(again, R.id.topres), 0, R.id.TOPIC));
        // The back key asks before clearing, and the positive button clears the result and opens
        // Main.
        back(again);
        assertEquals("Confirm to clear result?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!again.isFinishing());
        press(AlertDialog.BUTTON_POSITIVE);
        follow(Main.class);
    }

    @Test
    public void savedResultIsStoredForTheClient() {
        ResultSingle result = resultScreen();
        int shownRows = list(result, R.id.topres).getCount();
        click(result, R.id.savelist);
        ResultSingleSaveShare save = follow(ResultSingleSaveShare.class);
        layout(save);
        ListView rows = list(save, R.id.topres);
        assertEquals(shownRows, rows.getCount());
        String first = row(rows, 0, R.id.listname);
        // Every laid-out row after the first is unticked, so only the first listed element is
        // saved.
        for (int k = 1; k < rows.getChildCount(); k++) ((CheckBox) rows.getChildAt(k).findViewById(R.id.chktoscan)).setChecked(false);
        click(save, R.id.savelist);
        assertEquals("Mandala Result is saved..", ShadowToast.getTextOfLatestToast());
        follow(Main.class);
        assertEquals(Arrays.asList("Organs"), saved("ClientSavedTopic", 2));
        assertEquals(Arrays.asList("Body"), saved("ClientSavedTopic", 1));
        assertEquals(Arrays.asList("Scan 64 Times"), saved("ClientSavedTopic", 4));
        assertEquals(Arrays.asList(first), saved("ClientSavedList", 3));
        // Column 3 of the saved topic row must reappear in column 2 of the saved list row and in
        // column 10 of the client's row.
        String date = saved("ClientSavedTopic", 3).get(0);
        assertEquals(Arrays.asList(date), saved("ClientSavedList", 2));
        assertEquals(date, saved("ClientDetail", 10).get(0));
    }

    @Test
    public void saveOnASmallScreenKeepsEveryRowsTick() {
        ResultSingle result = resultScreen();
        click(result, R.id.savelist);
        ResultSingleSaveShare save = follow(ResultSingleSaveShare.class);
        layout(save, 260);
        ListView rows = list(save, R.id.topres);
        assertTrue(rows.getChildCount() < rows.getCount());
        // Row 0 is unticked through a fresh binding while rows sit off screen at 260 px, so one
        // fewer row is saved.
        box(rows, 0).setChecked(false);
        click(save, R.id.savelist);
        follow(Main.class);
        assertEquals(rows.getCount() - 1, saved("ClientSavedList", 3).size());
    }

    @Test
    public void nothingTickedIsNotSaved() {
        ResultSingle result = resultScreen();
        click(result, R.id.savelist);
        ResultSingleSaveShare save = follow(ResultSingleSaveShare.class);
        layout(save);
        ListView rows = list(save, R.id.topres);
        // With every row unticked, saving shows a toast, keeps the screen open and stores nothing;
        // the back key then returns to ResultSingle.
        for (int k = 0; k < rows.getChildCount(); k++) ((CheckBox) rows.getChildAt(k).findViewById(R.id.chktoscan)).setChecked(false);
        click(save, R.id.savelist);
        assertEquals("Please select elements..", ShadowToast.getTextOfLatestToast());
        assertTrue(!save.isFinishing());
        assertEquals(0, saved("ClientSavedTopic", 2).size());
        back(save);
        follow(ResultSingle.class);
    }
}
