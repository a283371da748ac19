/*
 * Stand-in for the BluetoothSPP library (app.akexorcist.bluetoothspp), which no package registry
 * serves. Written from the app's calls alone, with only the members the app uses: it talks to a
 * paired serial-port device over an RFCOMM socket on android.bluetooth. Each incoming line is one
 * message; send writes the text and a newline.
 */
package app.akexorcist.bluetoothspp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothSPP {
    /** The serial-port profile's service UUID. */
    static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothConnectionListener connectionListener;
    private OnDataReceivedListener dataListener;
    private volatile boolean running;
    volatile BluetoothSocket socket;

    public BluetoothSPP(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Only clears the running flag. The library's setupService builds its connection service,
     * which this stub never has, so nothing here listens for incoming peers.
     */
    public void setupService() {
        running = false;
    }

    /** The flag chooses between an Android peer and another device; only the latter is used. */
    public void startService(boolean isAndroid) {
        running = true;
    }

    public void stopService() {
        running = false;
        disconnect();
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    /** Connects, off the UI thread, to the first bonded device whose name holds the given name. */
    public void autoConnect(final String name) {
        // Makes one attempt, with the first bonded device whose name contains the text, then
        // reports failure; the library's autoConnect moves on to the next matching device after a
        // failed attempt.
        Thread connect = new Thread() {
            @Override
            public void run() {
                BluetoothDevice device = null;
                if (adapter != null && adapter.getBondedDevices() != null) {
                    for (BluetoothDevice d : adapter.getBondedDevices()) {
                        if (d.getName() != null && d.getName().contains(name)) {
                            device = d;
                            break;
                        }
                    }
                }
                if (device == null) {
                    post(() -> {
                        if (connectionListener != null) connectionListener.onDeviceConnectionFailed();
                    });
                    return;
                }
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID_SPP);
                    s.connect();
                    socket = s;
                } catch (IOException e) {
                    post(() -> {
                        if (connectionListener != null) connectionListener.onDeviceConnectionFailed();
                    });
                    return;
                }
                final String deviceName = device.getName(), address = device.getAddress();
                post(() -> {
                    if (connectionListener != null) connectionListener.onDeviceConnected(deviceName, address);
                });
                read(socket);
            }
        };
        connect.setDaemon(true);
        connect.start();
    }

    private void read(BluetoothSocket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while (running && (line = in.readLine()) != null) {
                final String message = line;
                post(() -> {
                    if (dataListener != null && socket == s) {
                        dataListener.onDataReceived(message.getBytes(StandardCharsets.UTF_8), message);
                    }
                });
            }
        } catch (IOException e) {
        }
        post(() -> {
            if (connectionListener != null) connectionListener.onDeviceDisconnected();
        });
    }

    public void send(String text) {
        BluetoothSocket s = socket;
        if (s == null) return;
        try {
            OutputStream out = s.getOutputStream();
            out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
