/*
 * Tests the rules beneath the jobs directly, with no sensor connection. It covers the command
 * frame round trip and each way a frame is rejected, the limits that make needsCalibration true,
 * the dark-colour branch of the spectral-to-Lab conversion, and the point-in-polygon test that
 * gates the DANN correction. Each test builds only the objects it needs; the calibration test
 * builds a DCICaranLib on Robolectric's Bluetooth manager and sets its fields by hand.
 */
package com.lannolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The rules under the jobs: the framing, the calibration clock, the colour conversion and the
 * DANN polygons.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {

    /**
     * Cuts each given value to 8 bits and wraps the bytes into a command frame.
     */
    static NSData frame(int... bytes) {
        NSMutableData payload = new NSMutableData();
        for (int b : bytes)
            payload.appendByte((byte) b);
        return CRNSensor.packageCommandFrom(payload);
    }

    static CRNSensor.CrnErrCodes decode(byte[] frame, NSMutableData out) {
        return CRNSensor.dataBytesFrom(NSData.dataWithBytes(frame), out);
    }

    @Test
    public void framingRoundTripsAndRejectsBrokenFrames() {
        byte[] good = frame(0xC4, 0x95, 0x00, 0xFF).bytes();
        // Four payload bytes give a 12-byte frame, shown here as hex.
        assertEquals("023C34393530303F3F353803", NSData.dataWithBytes(good).toString());
        NSMutableData out = new NSMutableData();
        assertEquals(CRNSensor.CrnErrCodes.noError, decode(good, out));
        assertEquals("C49500FF", out.toString());

        // Every rejected frame below decodes into this buffer, and the last assert shows that none
        // of them wrote to it.
        NSMutableData untouched = NSMutableData.data();
        byte[] badStart = good.clone();
        badStart[0] = 0x03;
        assertEquals(CRNSensor.CrnErrCodes.errIllegalStartByte, decode(badStart, untouched));
        byte[] badEnd = good.clone();
        badEnd[badEnd.length - 1] = 0x02;
        assertEquals(CRNSensor.CrnErrCodes.errIllegalEndByte, decode(badEnd, untouched));
        byte[] badChecksum = good.clone();
        // Changes one byte inside the body and leaves the start and end bytes intact, so only the
        // checksum check fails.
        badChecksum[3] ^= 1;
        assertEquals(CRNSensor.CrnErrCodes.errBadChecksum, decode(badChecksum, untouched));
        // A three-byte frame with a valid start byte gets the end-byte error, and an empty frame
        // gets the start-byte error.
        assertEquals(CRNSensor.CrnErrCodes.errIllegalEndByte, decode(new byte[]{0x02, 0x30, 0x03}, untouched));
        assertEquals(CRNSensor.CrnErrCodes.errIllegalStartByte, decode(new byte[0], untouched));
        assertEquals(0, untouched.length());
    }

    /**
     * Packs a time as lastCalDateTime holds it: six bits each for second and minute, five each for
     * hour and day, four for the month (1..12), and the years since 2000 from bit 26 up.
     */
    static int packed(Calendar time) {
        return (time.get(Calendar.YEAR) - 2000) << 26 | (time.get(Calendar.MONTH) + 1) << 22
                | time.get(Calendar.DATE) << 17 | time.get(Calendar.HOUR_OF_DAY) << 12
                | time.get(Calendar.MINUTE) << 6 | time.get(Calendar.SECOND);
    }

    @Test
    public void calibrationIsNeededPast200MeasurementsOr24HoursWhileConnected() {
        Context context = RuntimeEnvironment.getApplication();
        DCICaranLib lib = new DCICaranLib((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE), context);
        Calendar lastCal = Calendar.getInstance();
        // Thirty hours back, so the hours since the last calibration must come out as exactly 30.
        lastCal.add(Calendar.HOUR_OF_DAY, -30);
        lib.crnSensor.lastCalDateTime = packed(lastCal);
        assertEquals(30, lib.getHoursSinceLastCal());

        // The count is past its limit, but with no active device needsCalibration stays false.
        lib.gMeasurementCount = 201;
        assertFalse(lib.needsCalibration());
        lib.activePeripheral = lib.cbCentral.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55");
        assertTrue(lib.needsCalibration());
        // At exactly 200 measurements and 24 hours neither limit is passed; at 25 hours the time
        // limit is.
        lib.gMeasurementCount = 200;
        lib.gHoursSinceLastCalibration = 24;
        assertFalse(lib.needsCalibration());
        lib.gHoursSinceLastCalibration = 25;
        assertTrue(lib.needsCalibration());
    }

    @Test
    public void spectralToLabUsesTheLinearBranchForDarkColours() {
        new CRNSensor(); // fills the D65/10 table
        SpectralToLabStructures.LAB lab = new SpectralToLabStructures.LAB();
        float[] dark = new float[31];
        // The expected values take a flat 0.5 spectrum to Y/Yn = 0.005, below the CIE threshold of
        // about 0.008856. L* therefore comes from the linear 903.2572 × Y/Yn, about 4.52, and a
        // and b are 0 because X, Y and Z scale alike.
        Arrays.fill(dark, 0.5f);
        SpectralToLab.GetLab_D6510(dark, lab);
        assertEquals(903.2572 * 0.005, lab.L, 0.05);
        assertEquals(0, lab.a, 0.05);
        assertEquals(0, lab.b, 0.05);
    }

    static XY_PLANE point(float x, float y) {
        XY_PLANE p = new XY_PLANE();
        p.X = x;
        p.Y = y;
        return p;
    }

    @Test
    public void dannCorrectsOnlyInsideAllThreePolygons() {
        XY_PLANE[] square = {point(-10, -10), point(10, -10), point(10, 10), point(-10, 10)};
        // Points on an edge or a corner count as inside, and points just past an edge do not.
        assertTrue(DANNCoefficients.IsInPolygon(point(0, 0), square, 4));
        assertTrue(DANNCoefficients.IsInPolygon(point(10, 10), square, 4));
        assertTrue(DANNCoefficients.IsInPolygon(point(0, -10), square, 4));
        assertFalse(DANNCoefficients.IsInPolygon(point(11, 0), square, 4));
        assertFalse(DANNCoefficients.IsInPolygon(point(0, 10.5f), square, 4));

        DANNCoefficients dann = new DANNCoefficients();
        dann.Polygon_La = square;
        dann.Polygon_Lb = square;
        dann.Polygon_ab = new XY_PLANE[]{point(-1, -1), point(1, -1), point(1, 1), point(-1, 1)};
        dann.Polygon_La_length = dann.Polygon_Lb_length = dann.Polygon_ab_length = 4;
        // (L, a) = (5, 3) and (L, b) = (5, 4) lie inside the ±10 square, but (a, b) = (3, 4) lies
        // outside the ±1 square, so the values come back unchanged.
        float[] lab = {5, 3, 4};
        float[] unchanged = dann.ApplyDANN(lab);
        assertEquals(5, unchanged[0], 0);
        assertEquals(3, unchanged[1], 0);
        assertEquals(4, unchanged[2], 0);
    }
}
