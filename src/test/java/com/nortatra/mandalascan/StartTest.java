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

    private Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void splashOpensActivationWithoutLicence() throws Exception {
        Loading loading = open(Loading.class, launcher());
        assertEquals("Mandala Scan", text(loading, R.id.loadingappname));
        assertEquals("Version 1.0", text(loading, R.id.loadingversion));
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
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Loading loading = open(Loading.class, launcher());
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(loading.isFinishing());
    }
}
