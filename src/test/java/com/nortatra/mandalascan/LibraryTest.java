/*
 * Walks the library screens under Robolectric, using fixture data with groups Body and Mind,
 * through the Screens helpers. The tests cover browsing down and back up, hiding scan and remedy,
 * the Bluetooth send sequence, and the topic choice for multi and combined scans.
 * DeviceStandIn.pair registers a device under a name, attach binds it to the detail screen's bt,
 * and received(n) returns what it got, so the send test can check the exact strings and their
 * order.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.akexorcist.bluetoothspp.DeviceStandIn;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static ListView list(android.app.Activity a) {
        return Screens.list(a, R.id.activitycategories_listview);
    }

    /**
     * Starts at a group's topic list and taps rows found by their text, not their position, to
     * reach one element's detail screen.
     */
    private static LibraryElementDetail detail(String group, String topic, String element) {
        LibraryList topics = library(group);
        tap(list(topics), rowOf(list(topics), R.id.TOPIC, topic));
        LibraryElement elements = follow(LibraryElement.class);
        tap(list(elements), rowOf(list(elements), R.id.TOPIC, element));
        return follow(LibraryElementDetail.class);
    }

    @Test
    public void browseDownAndBackUp() {
        click(withClient(), R.id.cate);
        LibraryGroup groups = follow(LibraryGroup.class);
        assertEquals("Berg Anna", text(groups, R.id.stillcliname));
        assertEquals("-", text(groups, R.id.strillclidate));
        // The topic rows hold only two distinct groups, listed in the order they first appear.
        assertEquals(2, list(groups).getCount());
        assertEquals("Body", row(list(groups), 0, R.id.TOPIC));
        assertEquals("Mind", row(list(groups), 1, R.id.TOPIC));
        tap(list(groups), 0);
        LibraryList topics = follow(LibraryList.class);
        assertEquals("Body", text(topics, R.id.groupname_sh));
        assertEquals("Berg Anna", text(topics, R.id.list_clname));
        assertEquals(3, list(topics).getCount());
        tap(list(topics), rowOf(list(topics), R.id.TOPIC, "Organs"));
        LibraryElement elements = follow(LibraryElement.class);
        assertEquals("Organs", text(elements, R.id.listname_sh));
        assertEquals(5, list(elements).getCount());
        assertTrue(shown(elements, R.id.scanelement));
        tap(list(elements), rowOf(list(elements), R.id.TOPIC, "Heart"));
        LibraryElementDetail detail = follow(LibraryElementDetail.class);
        assertEquals("Heart", text(detail, R.id.listname_h));
        // The five-space indent comes from the detail screen itself.
        assertEquals("     Pumps blood through the body.", text(detail, R.id.description));
        assertEquals("     Rest and gentle exercise.", text(detail, R.id.rem));
        click(detail, R.id.elementdback);
        LibraryElement back = follow(LibraryElement.class);
        assertEquals("Organs", text(back, R.id.listname_sh));
        // The element screen's back key must land on LibraryList for the same group.
        back(back);
        LibraryList backList = follow(LibraryList.class);
        assertEquals("Body", text(backList, R.id.groupname_sh));
        click(backList, R.id.backelement);
        click(follow(LibraryGroup.class), R.id.backcate);
        follow(Main.class);
    }

    @Test
    public void browseOnlyTopicHasNoScanAndNoRemedyIsHidden() {
        LibraryList topics = library("Mind");
        tap(list(topics), rowOf(list(topics), R.id.TOPIC, "Guide"));
        assertFalse(shown(follow(LibraryElement.class), R.id.scanelement));
        LibraryElementDetail stomach = detail("Body", "Organs", "Stomach");
        assertFalse(shown(stomach, R.id.rem));
        assertFalse(shown(stomach, R.id.rem_h));
    }

    @Test
    public void sendsTheElementsProgramToTheSphere() {
        // The saved mstar name matches the paired name, so the detail screen connects and reveals
        // Send.
        DeviceStandIn sphere = DeviceStandIn.pair("MandalaSphere");
        prefs("setting", "mstar", "MandalaSphere");
        LibraryElementDetail detail = detail("Body", "Organs", "Heart");
        sphere.attach(detail.bt);
        // settle keeps waiting until the connection callback has shown Send.
        DeviceStandIn.settle(() -> shown(detail, R.id.send));
        assertTrue(shown(detail, R.id.send));
        click(detail, R.id.send);
        assertEquals("Stop", text(detail, R.id.send));
        // Ten idle seconds cover the whole timed sequence: the folder "11" goes at 2.5 s, the file
        // "H0001" at 3.5 s, and Send returns at 5.0 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("orrrp", "11", "H0001"), sphere.received(3));
        assertTrue(shown(detail, R.id.send));
        click(detail, R.id.send);
        // Stop adds one "orrrp" right away and restores the "Send" label.
        assertEquals(Arrays.asList("orrrp", "11", "H0001", "orrrp"), sphere.received(4));
        assertEquals("Send", text(detail, R.id.send));
    }

    @Test
    public void nothingConnectsWithoutDeviceOrProgram() {
        prefs("setting", "mstar", "No device");
        LibraryElementDetail none = detail("Body", "Organs", "Heart");
        // bt stays null without a saved device, so no connection is tried.
        assertEquals(null, none.bt);
        assertFalse(shown(none, R.id.send));
        DeviceStandIn.pair("MandalaSphere");
        prefs("setting", "mstar", "MandalaSphere");
        // Here a device is saved and paired, yet Breathing still gets no connection, because its
        // folder is "0".
        LibraryElementDetail noFile = detail("Mind", "Guide", "Breathing");
        assertEquals(null, noFile.bt);
        assertFalse(shown(noFile, R.id.send));
    }

    @Test
    public void failedConnectionIsToldAndSendStaysHidden() {
        prefs("setting", "mstar", "MandalaSphere");
        LibraryElementDetail detail = detail("Body", "Organs", "Heart");
        // Nothing is paired in this test, so the connection fails; the toast is English because no
        // language is set.
        DeviceStandIn.settle(() -> "Fail To Connect Mandala Sphere!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Fail To Connect Mandala Sphere!", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(detail, R.id.send));
    }

    @Test
    public void chooseTopicsForMultiAndCombine() {
        LibraryList topics = library("Mind");
        click(topics, R.id.combine);
        LibraryListCheck check = follow(LibraryListCheck.class);
        ListView rows = list(check);
        assertEquals(3, rows.getCount());
        int sleep = rowOf(rows, R.id.listname, "Sleep"), guide = rowOf(rows, R.id.listname, "Guide");
        assertEquals("6", row(rows, sleep, R.id.numele));
        // Guide's row shows no check box, so it cannot be chosen for scanning.
        assertFalse(rows.getAdapter().getView(guide, null, rows).findViewById(R.id.chktoscan).getVisibility() == android.view.View.VISIBLE);
        click(check, R.id.scanelement);
        // With nothing ticked, both the scan and the combine buttons only show this toast.
        assertEquals("Please select elements..", ShadowToast.getTextOfLatestToast());
        click(check, R.id.combine);
        assertEquals("Please select elements..", ShadowToast.getTextOfLatestToast());
        tick(rows, "Sleep", true);
        click(check, R.id.scanelement);
        Intent multi = started(ScanMulti.class);
        assertEquals(Arrays.asList("Sleep"), Arrays.asList(multi.getStringArrayExtra("topics")));
        // A multi scan chosen from fresh ticks sends no nonscantopics array at all.
        assertEquals(null, multi.getStringArrayExtra("nonscantopics"));
    }

    @Test
    public void earlierTicksAreNotSentAgain() {
        LibraryList topics = library("Body");
        click(topics, R.id.combine);
        LibraryListCheck check = follow(LibraryListCheck.class);
        ListView rows = list(check);
        tick(rows, "Vitality", true);
        click(check, R.id.scanelement);
        assertEquals("Please select elements..", ShadowToast.getTextOfLatestToast());
        tick(rows, "Organs", true);
        click(check, R.id.scanelement);
        Intent multi = started(ScanMulti.class);
        assertEquals(Arrays.asList("Organs"), Arrays.asList(multi.getStringArrayExtra("topics")));
        // The tick that was refused earlier is not sent again as a topic to scan; it arrives in
        // nonscantopics instead.
        assertEquals(Arrays.asList("Vitality"), Arrays.asList(multi.getStringArrayExtra("nonscantopics")));
    }

    @Test
    public void backFromTopicChoiceReturnsToTheGroup() {
        click(library("Body"), R.id.combine);
        back(follow(LibraryListCheck.class));
        // Back from the topic choice rebuilds LibraryList for the same group.
        assertEquals("Body", follow(LibraryList.class).gname);
    }
}
