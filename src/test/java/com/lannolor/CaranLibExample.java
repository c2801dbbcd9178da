/*
 * Drives the library through one whole session and prints every delegate callback. Robolectric
 * supplies an enabled Bluetooth adapter with a named device, and a SensorStandIn is built at that
 * device's address. The library then scans, connects, downloads two fandecks, takes a button
 * measurement, calibrates, writes and reads the codes, and disconnects. After each library call
 * the main looper is advanced, since the library's work and callbacks are posted there. Printer
 * fills visibleDevices from the scan callback, and the connect step reads that list, so the scan
 * has to run first.
 */
package com.lannolor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.brsp.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One short run of every job, as an app uses the library; Robolectric is the Android host and
 * SensorStandIn the sensor. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class CaranLibExample {
    /**
     * Written by Printer when the scan reports its list; read by run to choose the device to
     * connect to.
     */
    final ArrayList<BluetoothDevice> visibleDevices = new ArrayList<BluetoothDevice>();

    @Test
    public void run() {
        // The host's part: the app's Context, its BluetoothManager, and a named sensor nearby.
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice nearby = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The name matters because the scan lists only named devices, and Printer prints it on
        // connect.
        shadowOf(nearby).setName("Caran 1");
        SensorStandIn sensor = new SensorStandIn(nearby.getAddress());

        // The app's part.
        DCICaranLib lib = new DCICaranLib(bluetoothManager, context);
        lib.delegate = new Printer();
        System.out.println("getBluetoothState: " + lib.getBluetoothState());

        lib.scanForDevices();
        // Robolectric does no real scanning, so each callback the library registered is called by
        // hand with the device, an RSSI of -60 and an empty advertisement.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(nearby, -60, new byte[0]);
        // The scan delivers its device list while the looper runs here; the connect step below
        // takes the first device in that list.
        runMainLooper();

        lib.connectToDevice(visibleDevices.get(0));
        runMainLooper();

        ArrayList<CRNFandeck> fandecks = new ArrayList<CRNFandeck>();
        // Six colours in two fandecks make 768 + 6 × 32 = 960 bytes, rounded up to four 256-byte
        // pages.
        fandecks.add(fandeck("Whites", "guid-whites", color("Snow", 95, 0, 2), color("Ivory", 92, 1, 8), color("Linen", 90, 2, 5)));
        fandecks.add(fandeck("Blues", "guid-blues", color("Sky", 70, -10, -25), color("Navy", 25, 5, -40), color("Teal", 50, -30, -10)));
        lib.downloadFandeckWithArray(fandecks);
        runMainLooper();

        // The sensor will report (91, 1, 6). Its nearest colours are Linen, Ivory and Snow, at
        // squared distances 3, 5 and 33.
        sensor.L = 91;
        sensor.a = 1;
        sensor.b = 6;
        sensor.pressButton();
        runMainLooper();

        lib.calibrateDevice();
        runMainLooper();

        // The codes are set first, so the read that follows reports them back.
        lib.setOEMAndRegistrationCodes("OEM-7", "REG-2026");
        runMainLooper();
        lib.getOEMAndRegistrationCodes();
        runMainLooper();

        lib.disconnectFromDevice();
        runMainLooper();
    }

    /** Lets the main looper run posted and delayed work for five seconds of its clock. */
    static void runMainLooper() {
        // Fifty steps of 100 ms. Work that a task posts while the clock advances is picked up by
        // the later steps.
        for (int i = 0; i < 50; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Builds a version-1 fandeck. numColors is taken from the arguments, so a caller that adds
     * colours later has to set it again.
     */
    static CRNFandeck fandeck(String name, String guid, CRNFandeckColor... colors) {
        CRNFandeck fandeck = new CRNFandeck();
        fandeck.libName = name;
        fandeck.GUID = guid;
        fandeck.version = 1;
        fandeck.fandeckColors = new ArrayList<CRNFandeckColor>(Arrays.asList(colors));
        fandeck.numColors = (short) colors.length;
        return fandeck;
    }

    static CRNFandeckColor color(String name, float L, float a, float b) {
        CRNFandeckColor color = new CRNFandeckColor();
        color.name = name;
        color.L = L;
        color.a = a;
        color.b = b;
        return color;
    }

    /**
     * Reads a fixed byte field in C style: it takes the bytes up to the first zero, or the whole
     * array if there is none, and decodes them with the platform charset. For example,
     * {'S','k','y',0,0} gives "Sky".
     */
    static String text(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0)
            end++;
        return new String(bytes, 0, end);
    }

    /**
     * Prints each delegate callback on its own line, and keeps the scanned devices in
     * visibleDevices for run.
     */
    class Printer implements DCICaranLib.CaranProtocol {
        void print(String line) {
            System.out.println(line);
        }

        /**
         * Gives one match as its colour name, fandeck name and L*a*b*, with both names cut at
         * their first zero byte.
         */
        String match(DCICaranLib.FandeckMatch m) {
            return text(m.name) + " in " + text(m.fdname) + " (" + m.l + ", " + m.a + ", " + m.b + ")";
        }

        public void didConnectToDevice(BluetoothDevice theDevice) { print("didConnectToDevice: " + theDevice.getName()); }
        public void didFailToConnectToDevice(BluetoothDevice theDevice) { print("didFailToConnectToDevice: " + theDevice); }
        public void didDisconnectFromDevice() { print("didDisconnectFromDevice"); }
        public void didGetButtonPress() { print("didGetButtonPress"); }
        public void didBecomeUncalibrated() { print("didBecomeUncalibrated"); }
        public void didPassCalibrationWithWarning(boolean calWarning) { print("didPassCalibrationWithWarning: " + calWarning); }
        public void didFailCalibration() { print("didFailCalibration"); }
        public void didStartFandeckDownloadForTotalChunks(int totalChunks) { print("didStartFandeckDownloadForTotalChunks: " + totalChunks); }
        public void didFandeckDownloadForChunk(int chunkIndex, int totalChunks, int totalColors, int totalBytes) {
            print("didFandeckDownloadForChunk: " + chunkIndex + " of " + totalChunks + ", colours " + totalColors + " of " + totalBytes);
        }
        public void didCompleteFandeckDownloadWithBytesTransferred(long bytesTransferred, boolean success) {
            print("didCompleteFandeckDownloadWithBytesTransferred: " + bytesTransferred + ", " + success);
        }
        public void didReceiveMeasurement(NSMutableArray spectralValues) { print("didReceiveMeasurement: spectrum " + spectralValues.array); }
        public void didReceiveMeasurement(double L, double a, double b) { print("didReceiveMeasurement: Lab " + L + ", " + a + ", " + b); }
        public void didReceiveMeasurement(double L, double a, double b, DCICaranLib.FandeckMatch match1, DCICaranLib.FandeckMatch match2, DCICaranLib.FandeckMatch match3) {
            print("didReceiveMeasurement: Lab " + L + ", " + a + ", " + b + "; matches " + match(match1) + "; " + match(match2) + "; " + match(match3));
        }
        public void didReceiveListOfVisibleDevices(ArrayList<BluetoothDevice> toArray) {
            for (BluetoothDevice device : toArray)
                print("didReceiveListOfVisibleDevices: " + device.getName() + " " + device.getAddress());
            visibleDevices.addAll(toArray);
        }
        public void didSetCodesWithSuccess(boolean success) { print("didSetCodesWithSuccess: " + success); }
        public void didGetOEMAndRegistrationCodes(String oem, String registration, boolean success) {
            print("didGetOEMAndRegistrationCodes: " + oem + ", " + registration + ", " + success);
        }
    }
}
