/*
 * Robolectric tests of the Setting screen and of the Practitioner screen it opens. Setting works
 * on the "setting" preferences: confirm stores every spinner and the scan-time field and returns
 * to Main, while cancel, back and unusable scan times store nothing. The language spinner changes
 * the text of the screens opened later. Practitioner shows the licence values kept in "serialnum",
 * saves clinic details to "clinic" only after a confirm dialog, and its release button clears the
 * licence only when a network is present.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;

import app.akexorcist.bluetoothspp.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private static Spinner spinner(Setting s, int id) {
        return (Spinner) s.findViewById(id);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; reading the file after a screen has closed shows what that
     * screen committed.
     */
    private static SharedPreferences setting() {
        return app().getSharedPreferences("setting", 0);
    }

    @Test
    public void confirmStoresEveryChoiceAndSettingShowsThem() {
        licensed();
        // Pairing two devices gives the scanner spinner three entries: "No device" and the two
        // names.
        DeviceStandIn.pair("MandalaScan");
        DeviceStandIn.pair("MandalaSphere");
        Main main = open(Main.class);
        click(main, R.id.settingbtnmain);
        Setting s = follow(Setting.class);
        Spinner scanner = spinner(s, R.id.mscanset);
        assertEquals(3, scanner.getCount());
        assertEquals("No device", scanner.getItemAtPosition(0));
        // The two device names can come in either order, so the scanner's index is looked up.
        // mstarset is set to 3 - scanAt, the other name (1 gives 2, 2 gives 1), which assumes both
        // spinners list the devices in the same order.
        int scanAt = scanner.getItemAtPosition(1).equals("MandalaScan") ? 1 : 2;
        // With nothing stored, the scan-time field shows 6400.
        assertEquals("6400", text(s, R.id.scanfactorinput));
        spinner(s, R.id.scoption).setSelection(2);
        spinner(s, R.id.methodsc).setSelection(1);
        spinner(s, R.id.fibochoose).setSelection(3);
        scanner.setSelection(scanAt);
        spinner(s, R.id.mstarset).setSelection(3 - scanAt);
        ((EditText) s.findViewById(R.id.scanfactorinput)).setText("120");
        // Confirm writes every choice and returns to Main.
        click(s, R.id.confirmico);
        follow(Main.class);
        assertEquals(2, setting().getInt("methodtoscanop", 0));
        assertEquals(1, setting().getInt("methodtoscan", 0));
        assertEquals(3, setting().getInt("fibostage", 0));
        // The scan-time text is stored as an int, so "120" becomes 120.
        assertEquals(120, setting().getInt("timetoscan", 0));
        assertEquals("MandalaScan", setting().getString("mscan", null));
        assertEquals("MandalaSphere", setting().getString("mstar", null));
        // Language is stored as well, as 0, although its spinner was never touched.
        assertEquals(0, setting().getInt("language", -1));

        // A fresh Setting must read every stored value back into its widgets.
        Setting again = open(Setting.class);
        assertEquals(2, spinner(again, R.id.scoption).getSelectedItemPosition());
        assertEquals(1, spinner(again, R.id.methodsc).getSelectedItemPosition());
        assertEquals(3, spinner(again, R.id.fibochoose).getSelectedItemPosition());
        assertEquals("MandalaScan", spinner(again, R.id.mscanset).getSelectedItem());
        assertEquals("MandalaSphere", spinner(again, R.id.mstarset).getSelectedItem());
        assertEquals("120", text(again, R.id.scanfactorinput));
    }

    @Test
    public void cancelAndBackStoreNothing() {
        licensed();
        Setting s = open(Setting.class);
        // A change followed by the cancel icon, and another followed by back, must both leave
        // methodtoscanop unwritten.
        spinner(s, R.id.scoption).setSelection(3);
        click(s, R.id.calcelico);
        follow(Main.class);
        Setting b = open(Setting.class);
        spinner(b, R.id.scoption).setSelection(3);
        back(b);
        follow(Main.class);
        assertFalse(setting().contains("methodtoscanop"));
    }

    @Test
    public void emptyOrOversizedScanTimesSaveNothing() {
        licensed();
        Setting s = open(Setting.class);
        // An empty field and an 11-digit number, larger than the largest int, 2147483647, get the
        // same toast, and the screen stays open.
        for (String times : new String[] {"", "99999999999"}) {
            ((EditText) s.findViewById(R.id.scanfactorinput)).setText(times);
            click(s, R.id.confirmico);
            assertEquals("Please enter the scan times..", ShadowToast.getTextOfLatestToast());
            assertFalse(s.isFinishing());
        }
        assertFalse(setting().contains("timetoscan"));
    }

    @Test
    public void chineseMakesTheScreensChinese() {
        licensed();
        Setting s = open(Setting.class);
        // Position 1 of the lang spinner picks Chinese; after confirm, Main and a reopened Setting
        // show their labels in it.
        spinner(s, R.id.lang).setSelection(1);
        click(s, R.id.confirmico);
        Main main = follow(Main.class);
        assertEquals("設定", text(main, R.id.settingbtnmain));
        assertEquals("療程", text(main, R.id.listbtnmain));
        click(main, R.id.settingbtnmain);
        Setting chinese = follow(Setting.class);
        assertEquals("功能設定", text(chinese, R.id.settinghead));
        assertEquals("语言", text(chinese, R.id.settingopt6));
    }

    @Test
    public void practitionerShowsAndStoresDetails() {
        licensed();
        // The three serialnum values are written first so that Practitioner has them to show.
        prefs("serialnum", "clientacc", "Studio One");
        prefs("serialnum", "activatecode", "AC-42");
        prefs("serialnum", "deviceimei", "35000");
        Setting s = open(Setting.class);
        click(s, R.id.clinicico);
        Practitioner p = follow(Practitioner.class);
        assertEquals("Studio One", text(p, R.id.clientaccshow));
        assertEquals("AC-42", text(p, R.id.activationshow));
        assertEquals("35000", text(p, R.id.deviceimeishow));
        // With no clinic preferences stored, the name and e-mail fields show default values.
        assertEquals("Sample Studio", text(p, R.id.cliname));
        assertEquals("info@studio.example", text(p, R.id.cliemail));
        ((EditText) p.findViewById(R.id.cliname)).setText("Lotus Clinic");
        ((EditText) p.findViewById(R.id.cliphone)).setText("+4412345");
        click(p, R.id.confirm);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm to edit?", shadowOf(confirm).getMessage().toString());
        // The edits reach "clinic" only after the positive button, which also leads back to
        // Setting; doctor keeps its default because that field was not edited.
        press(AlertDialog.BUTTON_POSITIVE);
        follow(Setting.class);
        SharedPreferences clinic = app().getSharedPreferences("clinic", 0);
        assertEquals("Lotus Clinic", clinic.getString("clinicname", null));
        assertEquals("+4412345", clinic.getString("phone", null));
        assertEquals("Sample Studio Practitioner", clinic.getString("doctor", null));
        // Back from Practitioner also returns to Setting.
        back(open(Practitioner.class));
        follow(Setting.class);
    }

    @Test
    public void releaseClearsTheLicenceAndReturnsToActivation() throws Exception {
        licensed();
        prefs("serialnum", "activatecode", "AC-42");
        Practitioner p = open(Practitioner.class);
        // Release, once confirmed, sets activestatus to 0 and empties activatecode.
        click(p, R.id.releasecc);
        press(AlertDialog.BUTTON_POSITIVE);
        SharedPreferences serial = app().getSharedPreferences("serialnum", 0);
        assertEquals(0, serial.getInt("activestatus", -1));
        assertEquals("", serial.getString("activatecode", null));
        // A new splash then waits 3.5 s of real time and opens Activation, because the licence is
        // gone.
        open(Loading.class, started(Loading.class));
        Thread.sleep(3500);
        follow(Activation.class);
    }

    @Test
    public void releaseWithoutNetworkKeepsTheLicence() {
        licensed();
        // With no active network, release only shows the connection toast, and activestatus stays
        // at 1.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Practitioner p = open(Practitioner.class);
        click(p, R.id.releasecc);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Cannot Connect to Server..", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app().getSharedPreferences("serialnum", 0).getInt("activestatus", 0));
    }
}
