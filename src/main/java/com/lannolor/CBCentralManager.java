package com.lannolor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.util.Log;

/**
 * Scans for devices, records each named one once, and passes newly seen devices on to the
 * delegate on the UI thread.
 */
public class CBCentralManager implements BrspProxy.BrspProxyCentralManager{

    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The scan callback fires again for devices already seen; this check skips them. A
            // device counts as seen only once its name is known, as its first callback may come
            // before the name.
            if(!discoveredDevices.array.contains(device)) {
                if (device != null && device.getName() != null && device.getName().length() != 0)
                    discoveredDevices.array.add(device);

                if(delegate != null)
                {
                    DCIShared.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Casting assumes the delegate is a DCICaranLib.CaranCentralManagerDelegate;
                            // any other delegate type throws ClassCastException here.
                            DCICaranLib.CaranCentralManagerDelegate libDelegate = (DCICaranLib.CaranCentralManagerDelegate) delegate;
                            if (libDelegate.caranLib.logEnabled) {
                                Log.d("NSLog: ", "LIB: central didDiscoverPeripheral");
                            }
                            // only peripherals with a non-empty name are collected
                            if (device != null && device.getName() != null && device.getName().length() != 0
                                    && !libDelegate.caranLib.foundPeripherals.array.contains(device)) {
                                libDelegate.caranLib.foundPeripherals.array.add(device);
                            }
                        }
                    });
                }
            }

        }
    };

    public BrspProxy brspProxy = null;


    public interface CBCentralManagerDelegate{

    }

    public CBCentralManager self;
    public CBCentralManagerDelegate delegate;
    public NSMutableArray discoveredDevices;
    public NSMutableArray connectedDevices;
    public BluetoothAdapter bluetoothAdapter;

    public CBCentralManager(BluetoothManager bluetoothManager){
        bluetoothAdapter = bluetoothManager.getAdapter();

        discoveredDevices = new NSMutableArray();
        connectedDevices = new NSMutableArray();

        self = this;

    }

    public void scanForPeripherals()
    {
        bluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * stopLeScan stops only a scan started with this same mLeScanCallback instance.
     */
    public void stopScan()
    {
        bluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    public void brspProxyDidConnectToPeripheral(BluetoothDevice device) {


        Log.d("NSLog: ","connected");

        if(!connectedDevices.array.contains(device))
        {
            connectedDevices.array.add(device);
        }

        // The delegate must be set before a connection is reported; a null delegate throws
        // NullPointerException here.
        DCICaranLib.CaranCentralManagerDelegate libDelegate = (DCICaranLib.CaranCentralManagerDelegate) delegate;
        if (libDelegate.caranLib.logEnabled) {
            Log.d("NSLog: ", "LIB: central didConnectPeripheral");
        }

        // A pending disconnection timer is cancelled and cleared so it cannot fire after this
        // connection.
        NSTimer disconnectionTimer = libDelegate.caranLib.disconnectionTimer;
        if (disconnectionTimer != null) {
            disconnectionTimer.invalidate();
            libDelegate.caranLib.disconnectionTimer = null;
        }

        DCICaranLib lib = libDelegate.caranLib;
        lib.self.brspObject = brspProxy;
        BrspProxy brspObject = lib.brspObject;
        // The delegate is assigned before didConnect() is called.
        brspObject.delegate = lib.brspProxyDelegate;
        brspObject.didConnect();


    }

    public void cancelPeripheralConnection(BluetoothDevice device)
    {
        // brspProxy must be set before this is called.
        brspProxy.disconnect();
    }


}
