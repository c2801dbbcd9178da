/*
 * Runs each library job against a SensorStandIn under Robolectric and checks the exact order of
 * delegate callbacks, which Recorder logs as short strings in calls. setUp gives every test a new
 * adapter, device, sensor and library. Most tests then connect through connect(), which also
 * clears the log, set fields on the sensor and advance the main looper before asserting. Several
 * tests read the sensor's flash after a download to check its layout: a header area from address
 * 256, 32-byte key records from 1024, and the whole rounded up to 256-byte pages.
 */
package com.lannolor;

import static com.lannolor.CaranLibExample.color;
import static com.lannolor.CaranLibExample.fandeck;
import static com.lannolor.CaranLibExample.runMainLooper;
import static com.lannolor.CaranLibExample.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.brsp.SensorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Each job of the library as an app runs it, against the sensor stand-in, and the rules the jobs
 * rest on that only show through a whole job.
 */
@RunWith(RobolectricTestRunner.class)
public class DCICaranLibTest {
    /**
     * Every Recorder callback appends here, in the order the library makes them.
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * Captured before the test runs, so restoreTimeZone can undo the zone that
     * calibrationPassesWithWarningOrFails sets.
     */
    final TimeZone timeZone = TimeZone.getDefault();
    BluetoothAdapter adapter;
    BluetoothDevice device;
    SensorStandIn sensor;
    DCICaranLib lib;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Scans list only named devices, and the connect log prints this name.
        shadowOf(device).setName("Caran 1");
        sensor = new SensorStandIn(device.getAddress());
        lib = new DCICaranLib(manager, context);
        lib.delegate = new Recorder();
    }

    @After
    public void restoreTimeZone() {
        // The default zone is shared by the whole process, so without this a changed zone would
        // carry into later tests.
        TimeZone.setDefault(timeZone);
    }

    void connect() {
        lib.connectToDevice(device);
        runMainLooper();
        // Asserting the whole log shows that the status sequence produced only the connect
        // callback. Clearing it lets each test assert only what follows.
        assertEquals(List.of("connected Caran 1"), calls);
        calls.clear();
    }

    void download(ArrayList<CRNFandeck> fandecks) {
        lib.downloadFandeckWithArray(fandecks);
        runMainLooper();
    }

    ArrayList<CRNFandeck> twoFandecks() {
        return new ArrayList<CRNFandeck>(List.of(
                fandeck("Whites", "guid-whites", color("Snow", 95, 0, 2), color("Ivory", 92, 1, 8), color("Linen", 90, 2, 5)),
                fandeck("Blues", "guid-blues", color("Sky", 70, -10, -25), color("Navy", 25, 5, -40), color("Teal", 50, -30, -10))));
    }

    @Test
    public void bluetoothStateFollowsTheAdapter() {
        // 1 while the adapter is enabled and 0 once it is turned off, and isBluetoothPoweredOn
        // follows the same state.
        assertEquals(1, lib.getBluetoothState());
        assertTrue(lib.isBluetoothPoweredOn());
        shadowOf(adapter).setEnabled(false);
        assertEquals(0, lib.getBluetoothState());
        assertFalse(lib.isBluetoothPoweredOn());
    }

    @Test
    public void scanListsEachNamedDeviceOnce() {
        // This device has no name yet, so the first pass has to skip it.
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:66");
        lib.scanForDevices();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
            callback.onLeScan(unnamed, -60, new byte[0]);
            // The same device again, at a different RSSI, must not be listed twice.
            callback.onLeScan(device, -50, new byte[0]);
        }
        // idle() runs only work that is due now and does not move the clock, so nothing delayed
        // fires before the name is set.
        shadowOf(Looper.getMainLooper()).idle();
        // The name comes with a later callback.
        shadowOf(unnamed).setName("Caran 2");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(unnamed, -60, new byte[0]);
        // Within these five seconds the scan reports a single list, and the empty callback list
        // shows the adapter scan was stopped.
        runMainLooper();
        assertEquals(List.of("devices [Caran 1, Caran 2]"), calls);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectRunsTheStatusSequenceThroughTheFandeckHeader() {
        // This uses the header layout that the download test checks: fandeck count 1 at +10,
        // 53-byte headers noted at +11, and the first header's name at +28 (header start +27, name
        // +1), ended by a zero byte.
        sensor.measurementCount = 7;
        sensor.flash[256 + 10] = 1;
        sensor.flash[256 + 11] = 53;
        System.arraycopy("Deck".getBytes(), 0, sensor.flash, 256 + 28, 4);
        sensor.flash[256 + 32] = 0;
        connect();
        // The firmware ID, the fandeck names and the measurement count each come from a different
        // reply, so together they show the whole status sequence ran.
        assertEquals("FW-1.0", lib.crnSensor.firmwareID);
        assertEquals(List.of("Deck"), lib.crnSensor.fdNames.array);
        assertEquals(7, lib.gMeasurementCount);
        // The sensor's stored calibration time is more than a day old, and the measurement tests
        // below see this as the uncalibrated callback.
        assertTrue(lib.gHoursSinceLastCalibration > 24);
        assertFalse(lib.gInStatusSequence);
    }

    @Test
    public void aBrokenReplyDuringTheStatusSequenceFailsTheConnection() {
        // Only the first reply is corrupted, and it comes during the status sequence. It ends the
        // connection attempt with the failure callback and no connect callback.
        sensor.corruptNextReply = true;
        lib.connectToDevice(device);
        runMainLooper();
        assertEquals(List.of("failed to connect Caran 1"), calls);
    }

    @Test
    public void disconnectIsReportedOnce() {
        connect();
        lib.disconnectFromDevice();
        runMainLooper();
        // A single entry, so the disconnect is reported only once.
        assertEquals(List.of("disconnected"), calls);
    }

    @Test
    public void fandeckDownloadReportsEachChunkThenCompletes() {
        connect();
        download(twoFandecks());
        // For six colours, 768 + 6 × 32 = 960 bytes round up to 1024, which is four 256-byte
        // chunks. The last two numbers of each chunk stay 0 and 6 until the final chunk, which
        // gives 6 and 6.
        assertEquals(List.of("start 4", "chunk 1/4 0/6", "chunk 2/4 0/6", "chunk 3/4 0/6", "chunk 4/4 6/6",
                "complete 1024 true"), calls);
        int[] bytes = new int[1];
        int[] chunks = new int[1];
        // Given only the colour count, the stats method returns the same figures through its two
        // one-element arrays, which act as out parameters.
        lib.getFandeckDownloadStatsFromTotalColorsAndBytesAndChunks(6, bytes, chunks);
        assertEquals(1024, bytes[0]);
        assertEquals(4, chunks[0]);
        // After the download the fandeck names are read back from the sensor, in list order.
        assertEquals(List.of("Whites", "Blues"), lib.crnSensor.fdNames.array);
    }

    @Test
    public void fandeckDownloadEndsOnARejectedPageAndIgnoresAnEmptyList() {
        connect();
        // A null list and an empty list both return without any callback, so the log shows only
        // the third download.
        lib.downloadFandeckWithArray(null);
        download(new ArrayList<CRNFandeck>());
        // The sensor refuses the page write, so no chunk is reported and completion carries 0
        // bytes and false.
        sensor.refuseWrites = true;
        download(twoFandecks());
        assertEquals(List.of("start 4", "complete 0 false"), calls);
    }

    @Test
    public void buttonMeasurementMatchesTheThreeNearestColoursAndWarnsOnceWhenUncalibrated() {
        connect();
        download(twoFandecks());
        calls.clear();
        // Against (91, 1, 6), Linen (90, 2, 5) is at squared distance 1 + 1 + 1 = 3, Ivory (92, 1,
        // 8) at 1 + 0 + 4 = 5 and Snow (95, 0, 2) at 16 + 1 + 16 = 33. Every Blues colour is
        // farther away, which gives the expected order.
        sensor.L = 91;
        sensor.a = 1;
        sensor.b = 6;
        sensor.pressButton();
        runMainLooper();
        sensor.pressButton();
        runMainLooper();
        String measurement = "measurement 91.0 1.0 6.0 Linen/Whites Ivory/Whites Snow/Whites";
        // Both presses give the same measurement, but the uncalibrated warning comes only after
        // the first.
        assertEquals(List.of("button", measurement, "uncalibrated", "button", measurement), calls);
    }

    @Test
    public void labOnlyModeReportsLabWithoutMatches() {
        connect();
        // In this mode the Lab-only callback is used, so no fandeck has to be loaded.
        lib.gMeasurementMode = DCICaranLib.CrnMeasurementMode.modeMeasureLabOnly;
        sensor.L = 50;
        sensor.a = -3;
        sensor.b = 4;
        // A measurement started in the app is still reported with the button callback first.
        lib.takeMeasurement();
        runMainLooper();
        assertEquals(List.of("button", "measurement 50.0 -3.0 4.0", "uncalibrated"), calls);
    }

    @Test
    public void montBlancTurnsItsSpectrumIntoLab() {
        // With this device ID and no Lab command, isMontBlanc is set and Lab is computed from the
        // 31-point spectrum. A flat spectrum of 100 is a perfect white, which rounds to (100, 0,
        // 0).
        sensor.deviceID = "MB-4";
        sensor.labCommandSupported = false;
        Arrays.fill(sensor.spectral, 100f);
        connect();
        lib.takeMeasurement();
        runMainLooper();
        // Its in-app measure is the 0x92 command, which the sensor also takes as a calibration.
        assertEquals(List.of("button", "measurement 100 0 0", "spectrum 31 100.0"), calls);
    }

    @Test
    public void bicCorrectsItsXYZWithDANNCoefficients() {
        sensor.deviceID = "BIC-12";
        // The XYZ reply is (40, 42, 45). The library converts it to Lab, and the table's network
        // then corrects it because the checksum holds and the point lies inside all three squares.
        sensor.xyzCommandSupported = true;
        sensor.dannTable = dannTable(200);
        sensor.X = 40;
        sensor.Y = 42;
        sensor.Z = 45;
        connect();
        // The table is read during connect, and its last byte matches the sum that the library
        // computes.
        assertTrue(lib.crnSensor.goodDannChecksum);
        sensor.pressButton();
        runMainLooper();
        // The table's network gives the middle of its target range, 50, for any input.
        assertEquals(List.of("button", "measurement 50.0 50.0 50.0", "uncalibrated"), calls);
    }

    /**
     * A network with zero weights and biases, target range 0..100, and square polygons reaching
     * side from the origin.
     */
    static byte[] dannTable(float side) {
        // The buffer starts as 1792 zero bytes, so every field not written below, weights and
        // biases included, stays zero.
        ByteBuffer table = ByteBuffer.allocate(1792).order(ByteOrder.LITTLE_ENDIAN);
        table.putFloat(100).putFloat(100).putFloat(100);
        table.position(596);
        table.putFloat(100).putFloat(100).putFloat(100);
        // Each polygon block is a vertex count of 4 followed by four (x, y) float pairs, going
        // counter-clockwise from (-side, -side).
        for (int start : new int[]{620, 861, 1102}) {
            table.position(start);
            table.put((byte) 4);
            table.putFloat(-side).putFloat(-side).putFloat(side).putFloat(-side);
            table.putFloat(side).putFloat(side).putFloat(-side).putFloat(side);
        }
        // The last byte is the 8-bit wrapping sum of the 1791 bytes before it.
        byte sum = 0;
        for (int i = 0; i < 1791; i++)
            sum += table.get(i);
        return table.put(1791, sum).array();
    }

    @Test
    public void calibrationPassesWithWarningOrFails() {
        // In the afternoon the 12-hour clock and the 24-hour clock disagree.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - utcHour)));
        // 250 measurements is past the 200 limit, so calibration is needed as soon as the sensor
        // connects.
        sensor.measurementCount = 250;
        connect();
        assertTrue(lib.needsCalibration());
        // Result 2 passes with the warning flag true and resets the hours since calibration to 0.
        // Result 0 fails.
        sensor.calibrationResult = 2;
        lib.calibrateDevice();
        runMainLooper();
        // The log is not cleared between the two calibrations, so the second assert lists both
        // results.
        assertEquals(List.of("calibrated true"), calls);
        assertEquals(0, lib.gHoursSinceLastCalibration);
        assertFalse(lib.needsCalibration());
        sensor.calibrationResult = 0;
        lib.calibrateDevice();
        runMainLooper();
        assertEquals(List.of("calibrated true", "calibration failed"), calls);
    }

    @Test
    public void codesAreWrittenAndReadBack() {
        connect();
        // Before any codes are set, they read back as empty strings with success true.
        lib.getOEMAndRegistrationCodes();
        runMainLooper();
        lib.setOEMAndRegistrationCodes("OEM-7", "REG-2026");
        runMainLooper();
        lib.getOEMAndRegistrationCodes();
        runMainLooper();
        assertEquals(List.of("codes , , true", "codes set true", "codes OEM-7, REG-2026, true"), calls);
    }

    @Test
    public void downloadBufferHoldsTheHeaderFandecksAndAKDTreeOfChecksummedRecords() {
        connect();
        ArrayList<CRNFandeck> fandecks = twoFandecks();
        // Adds 14 colours, one to each fandeck in turn, so each ends with 10 and the tree holds 20
        // records. The modular arithmetic spreads their L*a*b* values.
        for (int i = 0; i < 14; i++)
            fandecks.get(i % 2).fandeckColors.add(color("C" + i, (i * 37) % 100, (i * 53) % 60 - 30, (i * 71) % 80 - 40));
        // fandeck() fixed numColors at 3, so it is reset here to the new list size.
        for (CRNFandeck fandeck : fandecks)
            fandeck.numColors = (short) fandeck.fandeckColors.size();
        download(fandecks);
        ByteBuffer flash = ByteBuffer.wrap(sensor.flash).order(ByteOrder.LITTLE_ENDIAN);
        // 768 + 20 * 32 = 1408 bytes, rounded up to 1536: six pages from address 256.
        assertEquals(List.of("start 6", "complete 1536 true"), List.of(calls.get(0), calls.get(calls.size() - 1)));
        // Header area at 256: fandeck count 2 at +10, header size 0x35 = 53 at +11, colour count
        // 20 at +12, record size 32 at +14, and the illuminant name "D65/10" in the 10 bytes from
        // +15.
        assertEquals(2, flash.get(256 + 10));
        assertEquals(0x35, flash.get(256 + 11));
        assertEquals(20, flash.getShort(256 + 12));
        assertEquals(32, flash.get(256 + 14));
        assertEquals("D65/10", text(Arrays.copyOfRange(sensor.flash, 256 + 15, 256 + 25)));
        assertEquals(1, flash.getShort(256 + 25));
        for (int i = 0; i < 2; i++) {
            // Fandeck headers follow from +27 at 53 bytes each: internal ID, a 10-byte name, a
            // 40-byte GUID, then the version.
            int header = 256 + 27 + 53 * i;
            assertEquals(i, flash.get(header));
            assertEquals(fandecks.get(i).libName, text(Arrays.copyOfRange(sensor.flash, header + 1, header + 11)));
            assertEquals(fandecks.get(i).GUID, text(Arrays.copyOfRange(sensor.flash, header + 11, header + 51)));
            assertEquals(1, flash.getShort(header + 51));
        }
        for (int i = 0; i < 20; i++) {
            byte[] record = Arrays.copyOfRange(sensor.flash, 1024 + 32 * i, 1024 + 32 * i + 32);
            byte sum = 0;
            for (int k = 0; k < 32; k++)
                sum += k == 29 ? 0 : record[k];
            // The stored checksum is the 8-bit sum of the other 31 bytes, XORed with 0xA5.
            assertEquals((byte) (sum ^ 0xA5), record[29]);
        }
        // The data ends at 256 + 1408, and the padding up to 1536 reads as 0xFF.
        assertEquals((byte) 0xFF, flash.get(256 + 1408));
        // The root is record 9, the middle of 0..19 as (0 + 19) / 2. A walk from it has to reach
        // each of the 20 records exactly once.
        List<Integer> records = subtree(flash, (short) 9);
        Collections.sort(records);
        assertEquals(IntStream.range(0, 20).boxed().collect(Collectors.toList()), records);
    }

    /** The records of the k-d tree below node, each checked against the node's split. */
    static List<Integer> subtree(ByteBuffer flash, short node) {
        List<Integer> records = new ArrayList<Integer>();
        // 20, the record count, is the index kdtree writes for a missing child.
        if (node == 20)
            return records;
        int at = 1024 + 32 * node;
        int dim = flash.get(at + 27);
        // Skips the 11-byte name to reach the point's float for this node's split dimension.
        float value = flash.getFloat(at + 11 + 4 * dim);
        List<Integer> left = subtree(flash, flash.getShort(at + 23));
        List<Integer> right = subtree(flash, flash.getShort(at + 25));
        // Records on either side may equal the split value, because the sort can leave equal keys
        // on both sides of the middle.
        for (int record : left)
            assertTrue(flash.getFloat(1024 + 32 * record + 11 + 4 * dim) <= value);
        for (int record : right)
            assertTrue(flash.getFloat(1024 + 32 * record + 11 + 4 * dim) >= value);
        records.add((int) node);
        records.addAll(left);
        records.addAll(right);
        return records;
    }

    @Test
    public void aHeaderOfMoreThanOnePageIsReadOverTwoPages() {
        connect();
        ArrayList<CRNFandeck> fandecks = new ArrayList<CRNFandeck>();
        // Five headers need 27 + 5 × 53 = 292 bytes from address 256, which is more than one
        // 256-byte page.
        for (int i = 0; i < 5; i++)
            fandecks.add(fandeck("Deck " + i, "guid-" + i, color("Colour " + i, 10 * i, 0, 0)));
        download(fandecks);
        // 768 + 5 × 32 = 928 bytes round up to 1024.
        assertEquals("complete 1024 true", calls.get(calls.size() - 1));
        assertEquals(2, lib.crnSensor.fdHeaderPages);
        // All five names are read back, including those stored in the second page.
        assertEquals(List.of("Deck 0", "Deck 1", "Deck 2", "Deck 3", "Deck 4"), lib.crnSensor.fdNames.array);
    }

    /**
     * Logs each callback as a short string, so a test can assert the whole sequence as one list.
     */
    class Recorder implements DCICaranLib.CaranProtocol {
        public void didConnectToDevice(BluetoothDevice theDevice) { calls.add("connected " + theDevice.getName()); }
        public void didFailToConnectToDevice(BluetoothDevice theDevice) { calls.add("failed to connect " + theDevice.getName()); }
        public void didDisconnectFromDevice() { calls.add("disconnected"); }
        public void didGetButtonPress() { calls.add("button"); }
        public void didBecomeUncalibrated() { calls.add("uncalibrated"); }
        public void didPassCalibrationWithWarning(boolean calWarning) { calls.add("calibrated " + calWarning); }
        public void didFailCalibration() { calls.add("calibration failed"); }
        public void didStartFandeckDownloadForTotalChunks(int totalChunks) { calls.add("start " + totalChunks); }
        public void didFandeckDownloadForChunk(int chunkIndex, int totalChunks, int totalColors, int totalBytes) {
            calls.add("chunk " + chunkIndex + "/" + totalChunks + " " + totalColors + "/" + totalBytes);
        }
        public void didCompleteFandeckDownloadWithBytesTransferred(long bytesTransferred, boolean success) {
            calls.add("complete " + bytesTransferred + " " + success);
        }
        public void didReceiveMeasurement(NSMutableArray spectralValues) {
            // Logs the spectrum's length and its sixteenth value.
            calls.add("spectrum " + spectralValues.array.size() + " " + spectralValues.array.get(15));
        }
        public void didReceiveMeasurement(double L, double a, double b) {
            // Lab computed from a spectrum is rounded to whole numbers before it is logged; other
            // Lab values are logged as given.
            calls.add("measurement " + (lib.crnSensor.isMontBlanc ? Math.round(L) + " " + Math.round(a) + " " + Math.round(b) : L + " " + a + " " + b));
        }
        public void didReceiveMeasurement(double L, double a, double b, DCICaranLib.FandeckMatch match1, DCICaranLib.FandeckMatch match2, DCICaranLib.FandeckMatch match3) {
            String matches = "";
            for (DCICaranLib.FandeckMatch match : new DCICaranLib.FandeckMatch[]{match1, match2, match3})
                matches += " " + text(match.name) + "/" + text(match.fdname);
            calls.add("measurement " + L + " " + a + " " + b + matches);
        }
        public void didReceiveListOfVisibleDevices(ArrayList<BluetoothDevice> toArray) {
            List<String> names = new ArrayList<String>();
            for (BluetoothDevice found : toArray)
                names.add(found.getName());
            calls.add("devices " + names);
        }
        public void didSetCodesWithSuccess(boolean success) { calls.add("codes set " + success); }
        public void didGetOEMAndRegistrationCodes(String oem, String registration, boolean success) {
            calls.add("codes " + oem + ", " + registration + ", " + success);
        }
    }
}
