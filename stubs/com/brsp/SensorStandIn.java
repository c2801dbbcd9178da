/*
 * Simulates a sensor that answers framed commands. Each instance registers itself by address in a
 * static map, and Brsp.connect looks that map up to find it. receive decodes a frame, picks a
 * reply by the frame's first byte and builds it in little-endian order from fields the caller set.
 * send frames that reply and passes it to the linked Brsp. Unknown commands and frames that fail
 * decoding get no reply.
 */
package com.brsp;

import com.lannolor.CRNSensor;
import com.lannolor.NSData;
import com.lannolor.NSMutableData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A plain stand-in for the colour sensor, a device that is not here. It answers the sensor
 * protocol (shared/sensor-protocol.md) from its own state, which the caller sets, through the
 * Brsp link that connected to its address.
 */
public class SensorStandIn {
    private static final HashMap<String, SensorStandIn> sensors = new HashMap<String, SensorStandIn>();

    // Identity: a device ID ending "4" is a MontBlanc, "12" a BIC, anything else a Caran.
    public String address;
    public String deviceID = "CRN-1";
    public String firmwareID = "FW-1.0";
    public boolean labCommandSupported = true;
    public boolean xyzCommandSupported = false;
    /** 1792 bytes of DANN coefficients, or null when the sensor has none. */
    public byte[] dannTable;

    // The sample under the sensor.
    public float L, a, b;
    public float X, Y, Z;
    public float[] spectral = new float[31];

    public int measurementCount = 0;
    public int lastCalibrationTime = 0;
    /** What the white calibration answers: 0 fail, 1 pass, 2 pass with warning. */
    public int calibrationResult = 1;
    public boolean refuseWrites = false;
    /** The next reply goes out with a broken checksum, as after a transmission error. */
    public boolean corruptNextReply = false;
    public byte[] flash = new byte[1 << 20];
    public byte[] codes = new byte[32];

    Brsp link;

    public SensorStandIn(String address) {
        this.address = address;
        Arrays.fill(flash, (byte) 0xFF);
        Arrays.fill(codes, (byte) 0xFF);
        sensors.put(address, this);
    }

    static SensorStandIn forAddress(String address) {
        return sensors.get(address);
    }

    /** The sensor's measure button. */
    public void pressButton() {
        measurementCount++;
        send(reply(1).put((byte) 0xC6));
    }

    void receive(byte[] frame) {
        NSMutableData decoded = new NSMutableData();
        if (CRNSensor.dataBytesFrom(NSData.dataWithBytes(frame), decoded) != CRNSensor.CrnErrCodes.noError)
            return;
        ByteBuffer in = ByteBuffer.wrap(decoded.bytes()).order(ByteOrder.LITTLE_ENDIAN);
        int command = in.get(0) & 0xFF;
        ByteBuffer out;
        switch (command) {
            case 0x80:
                out = status(in.get(1));
                break;
            case 0x93:
                out = ack(43, command).putInt(lastCalibrationTime);
                break;
            case 0x95:
                out = ack(19, command).putInt(0).putFloat(L).putFloat(a).putFloat(b);
                break;
            case 0xA1:
                out = ack(19, command).putInt(0).putFloat(X).putFloat(Y).putFloat(Z);
                break;
            case 0x94:
                out = ack(131, command).putInt(0);
                for (float value : spectral)
                    out.putFloat(value);
                break;
            case 0x96:
                out = search(in.getFloat(1), in.getFloat(5), in.getFloat(9));
                break;
            case 0x9A:
                out = ack(35, command).put(flash, in.getInt(1), in.getShort(5));
                break;
            case 0x8E:
                out = ack(259, command).put(flash, bigEndian(in, 1) * 256, 256);
                break;
            case 0x8D: {
                if (!refuseWrites)
                    in.position(5).get(flash, bigEndian(in, 1) * 256, bigEndian(in, 3));
                out = ack(3, command).put(2, flag(!refuseWrites));
                break;
            }
            case 0x9E:
                out = ack(260, command).put((byte) 0);
                if (dannTable != null)
                    out.put(dannTable, in.get(1) * 256, 256);
                break;
            case 0x92:
                measurementCount++;
                if (calibrationResult > 0) {
                    lastCalibrationTime = in.getInt(2);
                    measurementCount = 0;
                }
                out = ack(3, command).put(2, (byte) calibrationResult);
                break;
            case 0x85:
                measurementCount++;
                out = ack(3, command);
                break;
            case 0x9C:
                out = ack(35, command).put(codes);
                break;
            case 0x9D:
                in.position(1).get(codes);
                out = ack(3, command);
                break;
            default:
                return;
        }
        send(out);
    }

    private ByteBuffer status(byte subCommand) {
        if (subCommand == 4) {
            ByteBuffer out = reply(82).put((byte) 0xC5).put((byte) 1).put(flag(labCommandSupported));
            out.position(6);
            out.put(flag(dannTable != null)).put(flag(xyzCommandSupported));
            return out.position(12).put(text(firmwareID, 10));
        }
        if (subCommand == 1)
            return reply(22).put((byte) 0xC2).put(text(firmwareID, 11)).put(text(deviceID, 10));
        return ack(7, 0x80).putInt(measurementCount);
    }

    /** The three records nearest the colour by Lab distance; status 0 when there are none. */
    private ByteBuffer search(float l, float sa, float sb) {
        ByteBuffer memory = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN);
        int count = memory.getShort(256 + 12);
        List<Integer> records = new ArrayList<Integer>();
        List<Double> distances = new ArrayList<Double>();
        for (int i = 0; i < count; i++) {
            int at = 1024 + 32 * i + 11;
            double dl = memory.getFloat(at) - l, da = memory.getFloat(at + 4) - sa, db = memory.getFloat(at + 8) - sb;
            records.add(i);
            distances.add(dl * dl + da * da + db * db);
        }
        records.sort((x, y) -> Double.compare(distances.get(x), distances.get(y)));
        ByteBuffer out = reply(9).put((byte) 0xC4).put((byte) 0x96);
        for (int k = 0; k < 3; k++)
            out.putShort((short) (records.isEmpty() ? 0 : records.get(Math.min(k, records.size() - 1))));
        return out.put((byte) (records.isEmpty() ? 0 : 1));
    }

    /** A reply of the given length: C4, the command, then the caller's fields; status 1 last. */
    private static ByteBuffer ack(int length, int command) {
        ByteBuffer out = reply(length).put((byte) 0xC4).put((byte) command);
        out.put(length - 1, (byte) 1);
        return out;
    }

    private static ByteBuffer reply(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int bigEndian(ByteBuffer in, int at) {
        return (in.get(at) & 0xFF) << 8 | (in.get(at + 1) & 0xFF);
    }

    private static byte flag(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    private static byte[] text(String value, int length) {
        return Arrays.copyOf(value.getBytes(), length);
    }

    private void send(ByteBuffer out) {
        byte[] frame = CRNSensor.packageCommandFrom(NSData.dataWithBytes(out.array())).bytes();
        if (corruptNextReply)
            frame[frame.length - 2] ^= 1;
        corruptNextReply = false;
        if (link != null)
            link.deliver(frame, 0);
    }
}
