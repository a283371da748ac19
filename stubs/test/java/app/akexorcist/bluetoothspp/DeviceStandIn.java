/*
 * Test-only stand-in for the two Bluetooth devices the app talks to: the scanner (Setting's
 * "mscan") and the sphere (Setting's "mstar"). The real devices are not rebuilt. Under Robolectric
 * it pairs a device of the given name with the adapter, records each line the app sends to it and
 * hands the app the readings its caller gives ("G", "B" or "R"), one message each.
 */
package app.akexorcist.bluetoothspp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class DeviceStandIn {
    private static int count;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private BluetoothSocket socket;

    /** Turns the adapter on and pairs a device of this name with it. */
    public static DeviceStandIn pair(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", ++count % 256));
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return new DeviceStandIn();
    }

    /** Waits until the app's connection through bt is up, then listens to what it sends. */
    public DeviceStandIn attach(final BluetoothSPP bt) {
        settle(() -> bt.socket != null);
        socket = bt.socket;
        Thread drain = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        shadowOf(socket).getOutputStreamSink(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) received.add(line);
            } catch (IOException e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return this;
    }

    /** Hands the app one reading and lets the UI thread handle it. */
    public void hand(String reading) {
        try {
            shadowOf(socket).getInputStreamFeeder().write((reading + "\n").getBytes(StandardCharsets.UTF_8));
            shadowOf(socket).getInputStreamFeeder().flush();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) sleep();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines the app has sent so far, after waiting until there are at least this many. */
    public List<String> received(int lines) {
        settle(() -> received.size() >= lines);
        return new ArrayList<String>(received);
    }

    /** Runs the UI thread's due tasks until the condition holds, for five seconds at most. */
    public static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
