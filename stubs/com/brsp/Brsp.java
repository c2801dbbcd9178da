package com.brsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Stand-in for BlueRadios' BRSP library (serial port over BLE), which no registry serves: a small
 * working replacement with only the members the library calls. It opens the GATT link to a
 * device and carries bytes between the library and the SensorStandIn of that device's address.
 */
public class Brsp {
    public static final String TAG = "Brsp";
    /** BLE notification size: the device's bytes arrive in pieces of at most this many. */
    static final int NOTIFICATION_SIZE = 20;

    public BrspCallback _brspCallback;
    public ArrayBlockingQueue<Byte> _inputBuffer;
    public ArrayBlockingQueue<Byte> _outputBuffer;
    /** 1 = ready. */
    public int _brspState = 0;
    /** 1 = data, 2 = command. */
    public int _brspMode = 1;
    public BluetoothGatt _gatt;
    public boolean _isClosing = false;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private SensorStandIn sensor;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connectionState = newState;
            _brspCallback.onConnectionStateChanged(Brsp.this);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _brspState = 1;
                _brspCallback.onBrspStateChanged(Brsp.this);
            }
        }
    };

    public Brsp(BrspCallback callback, int inputBufferSize, int outputBufferSize) {
        _brspCallback = callback;
        _inputBuffer = new ArrayBlockingQueue<Byte>(inputBufferSize);
        _outputBuffer = new ArrayBlockingQueue<Byte>(outputBufferSize);
    }

    /**
     * Opens the link; a device address with no sensor stand-in never connects.
     */
    public boolean connect(Context context, BluetoothDevice device) {
        sensor = SensorStandIn.forAddress(device.getAddress());
        if (sensor == null)
            return false;
        sensor.link = this;
        _gatt = device.connectGatt(context, false, gattCallback);
        // Under Robolectric the host reports the connection to the callback only on connect().
        return _gatt.connect();
    }

    public void close() {
        _isClosing = true;
        if (_gatt != null)
            _gatt.close();
        _gatt = null;
        _brspState = 0;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        _isClosing = false;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setBrspMode(int mode) {
        _brspMode = mode;
        _brspCallback.onBrspModeChanged(this);
    }

    public int getInputBufferCount() {
        return _inputBuffer.size();
    }

    public byte[] readBuffer(Queue<Byte> buffer, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++)
            bytes[i] = buffer.remove();
        return bytes;
    }

    public void addToBuffer(Queue<Byte> buffer, byte[] bytes) {
        for (byte b : bytes)
            buffer.add(b);
    }

    public boolean isSending() {
        return !_outputBuffer.isEmpty();
    }

    /**
     * Hands all queued output to the sensor, then reports that sending has stopped.
     */
    public void sendPacket() {
        byte[] bytes = readBuffer(_outputBuffer, _outputBuffer.size());
        sensor.receive(bytes);
        _brspCallback.onSendingStateChanged(this);
    }

    /**
     * Bytes from the device, delivered from the main looper one notification at a time, each
     * reported before the next one arrives.
     */
    void deliver(final byte[] bytes, final int from) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_brspState != 1)
                    return;
                int to = Math.min(bytes.length, from + NOTIFICATION_SIZE);
                addToBuffer(_inputBuffer, Arrays.copyOfRange(bytes, from, to));
                _brspCallback.onDataReceived(Brsp.this);
                if (to < bytes.length)
                    deliver(bytes, to);
            }
        });
    }
}
