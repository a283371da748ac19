/*
 * Robolectric tests of app start-up: the Loading splash, the Activation screen and the checks Main
 * makes before its buttons lead on. The splash shows the app name and version. After a wait
 * measured in real time it opens Activation without a licence or Main with one, and it closes at
 * once when Bluetooth is unsupported. Activation refuses the entered code, reports a missing
 * network and opens a web page from its link. Main refuses the library and the records while no
 * client is chosen, asks for Bluetooth to be enabled, and asks before quitting.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The package's launcher intent, so Loading starts as it would from the home screen.
     */
    private Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void splashOpensActivationWithoutLicence() throws Exception {
        Loading loading = open(Loading.class, launcher());
        assertEquals("Mandala Scan", text(loading, R.id.loadingappname));
        assertEquals("Version 1.0", text(loading, R.id.loadingversion));
        // Thread.sleep waits in real time, not on the looper; 3.5 s is enough for the splash to
        // move on.
        Thread.sleep(3500);
        follow(Activation.class);
        assertTrue(loading.isFinishing());
    }

    @Test
    public void splashOpensMainWithLicence() throws Exception {
        licensed();
        open(Loading.class, launcher());
        Thread.sleep(3500);
        follow(Main.class);
    }

    @Test
    public void noBluetoothClosesTheSplash() {
        // With Bluetooth unsupported, the splash shows a toast and finishes instead of moving on.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Loading loading = open(Loading.class, launcher());
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void activationRefusesEveryCode() {
        Activation activation = open(Activation.class);
        ((android.widget.EditText) activation.findViewById(R.id.accode)).setText("1234-5678");
        // The entered code gets the "Wrong activation code." dialog, and activestatus stays 0.
        click(activation, R.id.activatebtn);
        assertEquals("Wrong activation code.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, app().getSharedPreferences("serialnum", 0).getInt("activestatus", 0));
    }

    @Test
    public void activationWithoutNetwork() {
        shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Activation activation = open(Activation.class);
        // With no active network, the activate button shows the connection toast.
        click(activation, R.id.activatebtn);
        assertEquals("Cannot Connect to Server..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activationLinkOpensTheSite() {
        Activation activation = open(Activation.class);
        // The link starts an ACTION_VIEW intent for the vendor's site.
        click(activation, R.id.linkoutlm);
        Intent site = shadowOf(activation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example", site.getDataString());
    }

    @Test
    public void mainShowsTheChosenClient() {
        Main main = withClient();
        assertEquals("Berg Anna", text(main, R.id.clientname));
        click(main, R.id.cate);
        follow(LibraryGroup.class);
    }

    @Test
    public void mainWithoutClientKeepsLibraryAndRecordsClosed() {
        licensed();
        Main main = open(Main.class);
        // With no client chosen, the name is empty, the library button asks for a session, the
        // records button asks for a client, and Main stays open.
        assertEquals("", text(main, R.id.clientname));
        click(main, R.id.cate);
        assertEquals("Please Select Session..", ShadowToast.getTextOfLatestToast());
        click(main, R.id.session);
        assertEquals("Please Select Client..", ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void mainAsksToTurnBluetoothOn() {
        // Only activestatus is set here, not licensed(), and the adapter is disabled, so Main asks
        // for ACTION_REQUEST_ENABLE with a result.
        prefs("serialnum", "activestatus", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Main main = open(Main.class);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void mainBackAsksToQuit() {
        licensed();
        Main main = open(Main.class);
        // Back on Main opens a confirm dialog rather than finishing.
        back(main);
        assertEquals("Confirm to quit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!main.isFinishing());
    }
}
