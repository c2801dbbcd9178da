/*
 * Wraps one Brsp serial link over GATT to a BluetoothDevice and turns its callbacks into
 * higher-level events for the DCICaranLib layer. The constructor hands brspCallback to the Brsp
 * object, so that object's state, mode, sending, error, data and connection changes all arrive in
 * that one callback, which reposts each handler body through DCIShared.runOnUiThread. writeBytes
 * and readBytes move raw bytes. onDataReceived rebuilds framed sensor responses, decodes them with
 * CRNSensor and, guided by the sequence flags held in DCICaranLib, either sends the next command
 * or reports a result to the library delegate. The delegate and centralManager fields must be set,
 * with the types the handlers cast them to, before the callbacks that use them fire.
 */
package com.lannolor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.brsp.Brsp;
import com.brsp.BrspCallback;

/**
 * Each proxy wraps one peripheral and owns the Brsp object built for it. Its fields are public,
 * and the anonymous callback below reads and changes them directly.
 */
public class BrspProxy {
    /**
     * Receives open-status changes. The handlers below reach it through a cast to
     * DCICaranLib.CaranBrspProxyDelegate, so the object stored in delegate has to be of that type.
     */
    interface BrspProxyDelegate {
        void brspOpenStatusChanged(BrspProxy brspproxy, boolean isOpen);
    }
    /**
     * Notified from onConnectionStateChanged when the link moves into
     * BluetoothProfile.STATE_CONNECTED from any other recorded state. On disconnect the same
     * object is cast to CBCentralManager, so it must be one as well.
     */
    public interface BrspProxyCentralManager {
        void brspProxyDidConnectToPeripheral(BluetoothDevice device);
    }
    /**
     * Last connection state this proxy acted on. It starts at 0, the value of
     * BluetoothProfile.STATE_DISCONNECTED. onConnectionStateChanged changes it only on reaching
     * STATE_CONNECTED, or on reaching STATE_DISCONNECTED after a recorded connection. Other
     * intermediate states leave it untouched.
     */
    public int connectionState;
    public BluetoothDevice peripheral;

    public BrspProxyDelegate delegate;
    public BrspProxyCentralManager centralManager;

    public Brsp brspObject;
    /**
     * When this is true at the moment the link reports state 1, onBrspStateChanged holds back the
     * open report and runs a round trip through BRSP mode 2 instead. onBrspModeChanged clears it
     * once the mode leaves 2 during that round trip.
     */
    public boolean needsConnectionFix;
    /**
     * True from the switch to mode 2 until the mode changes away from 2 again. While it is set,
     * the mode and sending callbacks drive the fix sequence instead of only logging.
     */
    public boolean fixingConnection;

    /**
     * Points at this instance, so the anonymous callback and its runnables can pass the proxy to
     * the delegate and reach brspObject through it.
     */
    public BrspProxy self;

    public BrspProxy( BluetoothDevice bluetoothPeripheral ) {
        self = this;

        connectionState = 0;
        peripheral = bluetoothPeripheral;

        needsConnectionFix = false;
        fixingConnection = false;

        // Instance field initializers run before the constructor body, so brspCallback is already
        // assigned when it is handed to Brsp here. The two numeric arguments are passed through as
        // given.
        brspObject = new Brsp( brspCallback ,
                10000,
                10000 );
    }

    /**
     * Tears down the link only when Brsp reports a connection state other than 0. The GATT handle
     * is read straight from the Brsp object. The request is dropped when there is no handle or
     * Brsp is already closing, so a second call made during a close does not disconnect and close
     * again.
     */
    public void disconnect() {
        if ( brspObject.getConnectionState() != 0 ) {
            Log.d("NSLog: ", "disconnect requested");
            BluetoothGatt gatt = brspObject._gatt;
            if ( gatt != null && !brspObject._isClosing ) {
                gatt.disconnect();
                brspObject.close();
            } else {
                Log.d(brspObject.TAG, "Currently closing gatt.  Ignoring disconnect...");
            }
        }
    }

    /**
     * Returns as many bytes as getInputBufferCount reports at the moment of the call, read from
     * the Brsp input buffer with readBuffer and wrapped in NSData. With an empty buffer the count
     * passed on is 0.
     */
    public NSData readBytes() {
        int inputBufferCount = brspObject.getInputBufferCount();
        byte[] bytes = brspObject.readBuffer(brspObject._inputBuffer, inputBufferCount);
        return NSData.dataWithBytes(bytes);
    }

    public void writeBytes( NSData sendData ) {
        Log.d("NSLog: ","BrspProxy: writeBytes: " + sendData.toString());
        // Unread received bytes are thrown away first, so what is read after this write comes only
        // from data that arrives later.
        brspObject._inputBuffer.clear();

        // drop anything still waiting to be sent
        boolean wasSending = brspObject.isSending();
        // The sending state is captured before the output buffer is emptied. onSendingStateChanged
        // is then raised only when a send that was under way gets cut off by this write.
        brspObject._outputBuffer.clear();
        if (wasSending) {
            brspObject._brspCallback.onSendingStateChanged(brspObject);
        }

        byte[] bytes = sendData.bytes();
        // State 1 is the ready state named in the exception message. The buffers above are already
        // cleared when this check throws, so a write attempted on a link that is not ready still
        // discards pending input and output.
        if (brspObject._brspState != 1) {
            throw new IllegalStateException(
                    "Can not write remote device until getBrspState() == BRSP_STATE_READY.");
        } else {
            // Checked before the bytes are queued, so the sending-state callback is raised only
            // when the link was idle before this write added data.
            boolean startsSending = !brspObject.isSending();

            brspObject.addToBuffer(brspObject._outputBuffer, bytes);
            if (startsSending) {
                brspObject._brspCallback.onSendingStateChanged(brspObject);
            }

            brspObject.sendPacket();
        }
    }
    public void didConnect() {}

    /**
     * The single callback handed to Brsp in the constructor. Each handler posts its body through
     * DCIShared.runOnUiThread, so the proxy's flags and the library's sequence flags are read and
     * changed inside those posted runnables, not in the Brsp call itself.
     */
    public BrspCallback brspCallback = new BrspCallback() {

        // Mode changes matter here mainly during a connection fix. While the mode is still 2, the
        // settings transfer is under way and only a log line is written. Any other mode ends the
        // fix, clears both fix flags and schedules the open report that was held back. Outside a
        // fix, the new mode is only logged, and only when the library has logging enabled.
        @Override
        public void onBrspModeChanged(Brsp brsp) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( fixingConnection )
                    {
                        if ( self.brspObject._brspMode == 2 )
                            Log.d("NSLog: ", "fixing connection - sending updated settings");
                        else
                        {
                            fixingConnection = false;
                            Log.d("NSLog: ", "fixing connection - done");
                            needsConnectionFix = false;
                            // The open state is read again when the delayed runnable runs, not
                            // captured now, so the report reflects the state after the delay given
                            // to performAfterDelay as 1.0F.
                            DCIShared.performAfterDelay(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isOpen = self.brspObject._brspState == 1;
                                    ((DCICaranLib.CaranBrspProxyDelegate) delegate).brspOpenStatusChanged(self, isOpen);
                                }
                            }, 1.0F);
                        }
                    }
                    else {
                        int mode = self.brspObject._brspMode;
                        if (((DCICaranLib.CaranBrspProxyDelegate) delegate).caranLib.logEnabled) {
                            Log.d("NSLog: ", "LIB: brsp: ModeChanged to " + mode);
                        }
                    }
                }
            });
        }

        // When the link reaches state 1 and a fix is pending, no open report is sent. The fix
        // starts by switching to mode 2, and the report comes later from onBrspModeChanged. In
        // every other case, the open or closed state is reported after the same 1.0F delay.
        @Override
        public void onBrspStateChanged(Brsp brsp) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final boolean isOpen = self.brspObject._brspState == 1;
                    if ( isOpen && needsConnectionFix ) {
                        // switch to command mode so the updated settings can be sent
                        fixingConnection = true;
                        Log.d("NSLog: ", "fixing connection - setting command mode");
                        // Only the mode request is made here. The callbacks carry the fix on: when
                        // sending stops while fixing, onSendingStateChanged switches to mode 1,
                        // and that mode change ends the fix in onBrspModeChanged.
                        brspObject.setBrspMode( 2 );
                    }
                    else {
                        // Unlike the mode-change path, isOpen is captured before the delay. The
                        // delegate therefore receives the state as it was when this callback ran,
                        // even if it changed during the delay.
                        DCIShared.performAfterDelay(new Runnable() {
                            @Override
                            public void run() {
                                ((DCICaranLib.CaranBrspProxyDelegate) delegate).brspOpenStatusChanged(self, isOpen);
                            }
                        }, 1.0F);
                    }
                }
            });
        }

        // During a fix, the moment sending stops is taken as the end of the settings transfer, and
        // the link is put into mode 1 so that onBrspModeChanged can finish the fix. Outside a fix,
        // the change is logged only when both logging and verbose data logging are on.
        @Override
        public void onSendingStateChanged(Brsp brsp) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if ( fixingConnection )
                    {
                        if ( brspObject.isSending() )
                            Log.d("NSLog: ", "fixing connection - did start sending updated settings");
                        else
                        {
                            Log.d("NSLog: ", "fixing connection - did finish sending updated settings");
                            brspObject.setBrspMode( 1 );
                        }
                    }
                    else {
                        boolean isSending = brspObject.isSending();
                        // The library object is reached through the delegate cast, so delegate
                        // must already be set when any sending change is reported outside a fix.
                        DCICaranLib lib = ((DCICaranLib.CaranBrspProxyDelegate) delegate).caranLib;
                        if (lib.logEnabled && lib.verboseDataEnabled) {
                            if (isSending) {
                                Log.d("NSLog: ", "LIB: brsp: SendingStatusChanged, isSending = true");
                            } else {
                                Log.d("NSLog: ", "LIB: brsp: SendingStatusChanged, isSending = false");
                            }
                        }
                    }
                }
            });
        }

        // Every Brsp error is logged and then answered by disconnecting from the device through
        // the library. The error itself is not inspected beyond its message.
        @Override
        public void onError(Brsp brsp, final Exception e) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("NSLog: ","BrspProxy: onError: " + e.getMessage());
                    DCICaranLib lib = ((DCICaranLib.CaranBrspProxyDelegate) delegate).caranLib;
                    if (lib.logEnabled) {
                        Log.d("NSLog: ", "LIB: brsp: ErrorReceived");
                    }
                    lib.self.disconnectFromDevice();
                }
            });
        }

        // Rebuilds framed sensor responses, decodes them and dispatches on their content. A
        // response is framed by CRNSensor.startByte and CRNSensor.endByte. Chunks are collected in
        // the sensor's accumulating buffer until a chunk ending with the end byte completes the
        // response. Each complete response is decoded by CRNSensor.dataBytesFrom, classified by
        // its first and second decoded bytes, and sent to one handler. That handler either sends
        // the next command of the running sequence or reports to the library delegate.
        @Override
        public void onDataReceived(final Brsp brsp) {
            DCIShared.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // The count is checked on the Brsp that raised the callback, while the bytes
                    // are read through lib.brspObject. A callback that finds nothing buffered does
                    // nothing, which also keeps getByte(0) below from running on an empty count.
                    if ( brsp.getInputBufferCount() > 0) {
                        Log.d("brsp","NSLog: onDataReceived object address: " + System.identityHashCode( self) );
                        DCICaranLib lib = ((DCICaranLib.CaranBrspProxyDelegate) delegate).caranLib;
                        if (lib.logEnabled && lib.verboseDataEnabled) {
                            CFunctions.NSLog("LIB: brsp: brspDataReceived");
                        }
                        // Incoming data of any kind, complete or partial, cancels and drops a
                        // pending disconnection timer before the bytes are parsed.
                        if ( lib.disconnectionTimer != null ) {
                            lib.disconnectionTimer.invalidate();
                            lib.disconnectionTimer = null;
                        }

                        // Goes through the proxy's own readBytes, which takes everything counted
                        // in the input buffer at that moment.
                        NSData data = lib.brspObject.readBytes();

                        if (lib.extraSpecialLogEnabled) {
                            CFunctions.NSLog("data (" + data.length() + ") bytes: " + data.toString());
                        }

                        NSData convertedData = null;
                        // Only the first and last bytes of the chunk place it within a frame.
                        // Bytes in between are not scanned for markers, so a chunk is judged by
                        // its edges alone.
                        byte firstChar = data.getByte(0);
                        byte lastChar = data.getByte(data.length() - 1);

                        //if its a complete response, or we need to initialize the buffer...
                        boolean isCompleteResponse =
                                ( firstChar == CRNSensor.startByte() && lastChar == CRNSensor.endByte() );
                        //is it a partial response? Start or end, but not both..
                        boolean isStartResponse = ( !isCompleteResponse && ( firstChar == CRNSensor.startByte() ));
                        // Worked example, with S as the start byte and E as the end byte. A single
                        // chunk [S .. E] is complete. A response split as [S ..], [..], [.. E]
                        // gives a start chunk, a middle chunk and an end chunk. A chunk that
                        // neither begins with S nor ends with E is a middle chunk.
                        boolean isEndResponse = ( !isCompleteResponse && ( lastChar == CRNSensor.endByte() ) );

                        // A start chunk begins a new response. Whatever an unfinished earlier
                        // response left in the accumulating buffer is dropped before this chunk is
                        // stored.
                        if ( isStartResponse ) {
                            //got an incomplete packet so we need to clear the buffer in lib.crnSensor
                            if (lib.extraSpecialLogEnabled) {
                                CFunctions.NSLog("clearing buffer");
                            }
                            lib.crnSensor.clearAccumulatingBuffer();
                            lib.crnSensor.addToAccumulatingBuffer( data );
                        }

                        // A middle chunk is appended to whatever the buffer holds, whether or not
                        // a start chunk came before it.
                        if ( !isStartResponse && !isCompleteResponse && !isEndResponse ) {
                            lib.crnSensor.addToAccumulatingBuffer( data );
                        }

                        // An end chunk closes the response. After appending, the whole accumulated
                        // buffer replaces data and the response is treated as complete. For [S
                        // ..], [..], [.. E], the data handled is the three chunks joined in order.
                        if ( !isStartResponse && isEndResponse ) {
                            //append this NSData the previously empty buffer
                            lib.crnSensor.addToAccumulatingBuffer( data );

                            //and get the new complete response
                            data = lib.crnSensor.accumulatedData;
                            isCompleteResponse = true;
                        }
                        if ( isCompleteResponse ) {
                            if (lib.extraSpecialLogEnabled) {
                                CFunctions.NSLog("LIB: In brspDataReceived, now have completeResponse.");
                            }
                            NSMutableData dataBytes = NSMutableData.data();
                            // dataBytesFrom fills dataBytes from the framed response and returns
                            // an error code. Only noError yields converted data. Any other code
                            // leaves convertedData null, which leads into the failure branch
                            // below.
                            CRNSensor.CrnErrCodes result =
                                    CRNSensor.dataBytesFrom( data, dataBytes );

                            convertedData = result == CRNSensor.CrnErrCodes.noError ? dataBytes.copy() : null;
                            if (lib.extraSpecialLogEnabled) {
                                CFunctions.NSLog("LIB: converted from " + data.length() + " bytes to "
                                        + (convertedData == null ? "[error]" : convertedData.length())
                                        + " bytes");
                            }

                            // Starting from here, set boolean variables to TRUE or FALSE
                            // -- later we'll process these variables to determine the caller's action.
                            boolean needToRespond;
                            // Every flag starts false and is set from the decoded bytes, and
                            // several can be true at once. Button and measurement triggers are
                            // checked first; after that, the else-if chain acts on the first true
                            // data kind in its fixed order.
                            boolean buttonPushed = false;
                            boolean isMeasurement = false;
                            boolean isRawMeasurement = false;
                            boolean isMeasurementCountData = false;
                            boolean isLabData = false;
                            boolean isXYZData = false;
                            boolean isSpectralData = false;
                            boolean isConfigData = false;
                            boolean isFirmwareIDData = false;
                            boolean isLastCalDateTimeData = false;
                            boolean isWhiteCalPassFailData = false;
                            boolean whiteCalPassed = false;
                            boolean isKDSearchIndexData = false;
                            boolean isDANNReadPageData = false;
                            boolean isFlashMemoryReadPageData = false;
                            boolean isFlashMemoryWritePageData = false;
                            boolean isReadCodesData = false;
                            boolean isWriteCodesData = false;
                            boolean isFlashMemoryReadRecordData = false;

                            // needToRespond is true for every successful decode. A button press is
                            // recognised from the first decoded byte alone. All other flags need a
                            // second byte, so a one-byte result can set only buttonPushed.
                            if ( convertedData != null ) {
                                needToRespond = true;
                                byte firstByte = convertedData.getByte(0);

                                buttonPushed = ( firstByte == CRNSensor.buttonByte() );

                                if ( convertedData.length() > 1 ) {
                                    byte secondChar = convertedData.getByte(1);
                                    isMeasurement = ( secondChar == CRNSensor.takeLabMeasurementByte() );
                                    // A raw-measurement trigger is not recognised while a
                                    // calibration sequence runs, so during calibration that second
                                    // byte does not start a measurement.
                                    isRawMeasurement = ( secondChar == CRNSensor.takeRawMeasurementByte() ) && !lib.gInCalibrationSequence;
                                    isLabData = ( secondChar == CRNSensor.labDataByte() );
                                    isXYZData = ( secondChar == CRNSensor.xyzDataByte() );
                                    isSpectralData = ( secondChar == CRNSensor.spectralDataByte() );
                                    // Some kinds are accepted only at an exact decoded length. The
                                    // measurement count needs 7 bytes. Configuration data needs 82
                                    // bytes with configRequestResponse as the first byte. The
                                    // firmware ID needs 22 bytes with ackFirmwareByte as the first
                                    // byte. A reply of any other length is not classified as that
                                    // kind.
                                    isMeasurementCountData = ( secondChar == CRNSensor.measurementCountByte() ) && ( convertedData.length() == 7 );
                                    isConfigData = ( firstByte == CRNSensor.configRequestResponse()
                                            && ( convertedData.length() == 82 ) );
                                    isFirmwareIDData = ( firstByte == CRNSensor.ackFirmwareByte() && convertedData.length() == 22 );
                                    isLastCalDateTimeData = ( secondChar == CRNSensor.lastCalDateTimeByte() );
                                    isWhiteCalPassFailData = ( secondChar == CRNSensor.whiteCalByte() );
                                    isKDSearchIndexData = ( secondChar == CRNSensor.kdSearchByte() );
                                    isDANNReadPageData = ( secondChar == CRNSensor.readDANNMemoryRecord() );
                                    isFlashMemoryReadPageData = (secondChar == CRNSensor.readFlashMemoryByte() );
                                    isFlashMemoryReadRecordData = (secondChar == CRNSensor.readFlashMemoryRecord() );
                                    isFlashMemoryWritePageData = (secondChar == CRNSensor.writeToFlashMemoryPage() );
                                    isReadCodesData = ( secondChar == CRNSensor.readOEMandRegistrationCodes() );
                                    isWriteCodesData = ( secondChar == CRNSensor.writeOEMandRegistrationCodes() );

                                    if ( isWhiteCalPassFailData ) {
                                        // checkForSimpleAckWhiteCal returns a graded result: above
                                        // 0 means passed, and above 1 also raises a warning. For
                                        // example, 2 gives passed with a warning, 1 gives passed
                                        // without one, and 0 or less gives failed. The warning is
                                        // used and reset when calibration ends in the
                                        // last-calibration-time handler.
                                        int whiteCalResult = lib.crnSensor.checkForSimpleAckWhiteCal( convertedData );
                                        whiteCalPassed = whiteCalResult > 0;
                                        lib.gWhiteCalWarning = whiteCalResult > 1;
                                    }
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("DCICaranLib: secondChar is 0x" + Integer.toHexString( secondChar ));
                                    }
                                }

                            } else {
                                // A framed response that fails to decode ends or redirects the
                                // running sequence. Inside a status sequence it fails the
                                // calibration, abandons the DANN reads, or aborts the connection.
                                // Outside one, it ends a fandeck download as failed. In every case
                                // except the DANN case, nothing more is done with the response.
                                CFunctions.NSLog(
                                        "LIB: Completed response but false converted data! errcode = " + result );
                                if (lib.gInStatusSequence) {
                                    lib.gInStatusSequence = false;
                                    if (lib.gInCalibrationSequence) {
                                        lib.gInCalibrationSequence = false;
                                        lib.delegate.didFailCalibration();
                                        needToRespond = false;
                                    }
                                    else if ( lib.gInDannSequence ) {
                                        // Let's just continue with the Status sequence.
                                        lib.gInStatusSequence = true;
                                        // The DANN read is abandoned and the status sequence
                                        // resumes with the measurement count request.
                                        // gInStatusSequence is restored because it was cleared
                                        // just above. The page counter is reset so a later DANN
                                        // read starts from page 0. needToRespond stays true, but
                                        // with convertedData null no flag is set, so the dispatch
                                        // below only logs.
                                        lib.gInDannSequence = false;
                                        lib.gDANNPage = 0;
                                        lib.self.crnGetMeasurementCount();
                                        needToRespond = true;
                                    }
                                    else {
                                        // Neither calibration nor DANN reading was running, so the
                                        // failure is in the status exchange itself. The library
                                        // state is cleared and the delegate is told that
                                        // connecting to the active peripheral failed.
                                        lib.self.crnClearEverything( false );
                                        lib.delegate.didFailToConnectToDevice( lib.activePeripheral );
                                        needToRespond = false;
                                    }
                                } else {
                                    // Outside a status sequence, only a running fandeck download
                                    // is ended. It is reported with the bytes transferred so far
                                    // and a false success flag. Other failures are only logged.
                                    if ( lib.gInFandeckDownloadSequence ) {
                                        lib.gInFandeckDownloadSequence = false;
                                        lib.gInFandeckDownloadRewrite = false;
                                        lib.delegate.didCompleteFandeckDownloadWithBytesTransferred(
                                                lib.gDLBytesTransferred, false );
                                    }
                                    needToRespond = false;
                                }
                            }
                            if ( !needToRespond ) {
                                return;
                            }
                            // Replies that are neither a button press nor a measurement trigger
                            // are data replies. Each one reaches at most one handler in the chain
                            // below.
                            if ( !buttonPushed && !isMeasurement && !isRawMeasurement )
                            {
                                if (lib.logEnabled && lib.verboseDataEnabled) {
                                    CFunctions.NSLog("LIB: in brspDataReceived for a completed data packet.");
                                    if (convertedData != null) {
                                        CFunctions.NSLog("LIB: Converted data is " + convertedData.length() + " bytes: " + convertedData.toString());
                                    }
                                }
                                // Lab data leads to one of three next steps. With spectral data
                                // enabled, a spectral read follows. In Lab-plus-match mode, a
                                // fandeck search follows. Otherwise the measurement is finished. A
                                // parse failure only logs and leaves the sequence where it stands.
                                if (isLabData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isLabData data handler.");
                                    }
                                    if (lib.crnSensor.getLabDataFromBuffer(convertedData)) {
                                        if ( lib.gSpectralEnabled ) {
                                            lib.self.crnGetSpectralData();
                                        }
                                        else if ( lib.gMeasurementMode == DCICaranLib.CrnMeasurementMode.modeMeasureLabPlusMatch ) {
                                            lib.self.crnSearchFandeck();
                                        }
                                        else {
                                            lib.self.handleMeasurementComplete();
                                        }
                                    } else if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isLabData data parse FAIL");
                                    }
                                }  else if (isXYZData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isXYZData data handler.");
                                    }
                                    // XYZ data is parsed using the gUseDANNforBIC flag and then
                                    // finishes the measurement directly. No fandeck search follows
                                    // this kind of data.
                                    if (lib.crnSensor.getXYZDataFromBuffer(convertedData, lib.gUseDANNforBIC )) {
                                        lib.self.handleMeasurementComplete();
                                    } else if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isXYZData data parse FAIL");
                                    }
                                } else if (isSpectralData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isSpectralData data handler.");
                                    }
                                    if (lib.crnSensor.getSpectralDataFromBuffer(convertedData)) {
                                        // For MontBlanc and BIC instruments, Lab values are
                                        // computed from the spectrum and the measurement finishes
                                        // without a fandeck search, even in Lab-plus-match mode.
                                        // Other instruments search the fandeck in that mode.
                                        if ( lib.crnSensor.isMontBlanc || lib.crnSensor.isBIC )
                                        {
                                            lib.crnSensor.getLabFromSpectral();
                                            lib.self.handleMeasurementComplete();
                                        }
                                        else if ( lib.gMeasurementMode == DCICaranLib.CrnMeasurementMode.modeMeasureLabPlusMatch ) {
                                            lib.self.crnSearchFandeck();
                                        } else {
                                            lib.self.handleMeasurementComplete();
                                        }
                                    } else if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isSpectralData data parse FAIL");
                                    }
                                } else if (isMeasurementCountData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isMeasurementCountData data handler.");
                                    }
                                    if (lib.crnSensor.getMeasurementCountDataFromBuffer(convertedData)) {
                                        lib.gMeasurementCount = lib.crnSensor.measurementCount;
                                        // The count is stored in the library. During a status
                                        // sequence the next step is the last-calibration-time
                                        // request, whose reply can end the sequence.
                                        if (lib.gInStatusSequence) {
                                            lib.self.crnGetLastCalDateTime();
                                        }
                                    } else if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isMeasurementCountData data parse FAIL");
                                    }
                                }  else if (isConfigData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isConfigInfoData data handler.");
                                    }
                                    // During a status sequence, valid configuration data is
                                    // followed by the firmware ID request.
                                    if (lib.crnSensor.getConfigInfoFrom(convertedData)) {
                                        if (lib.gInStatusSequence) {
                                            lib.self.crnGetFirmwareID();
                                        }
                                    } else if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isConfigInfoData data parse FAIL");
                                    }
                                } else if (isFirmwareIDData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isFirmwareIDData data handler.");
                                    }
                                    if (lib.crnSensor.getFirmwareIDFromBuffer(convertedData)) {
                                        if (lib.gInStatusSequence) {
                                            // The firmware ID decides the rest of the status
                                            // sequence by instrument. MontBlanc switches to
                                            // lab-only mode and asks for the measurement count.
                                            // BIC switches to lab-only mode and first reads DANN
                                            // coefficient pages when the sensor reports them
                                            // available. Any other instrument reads flash memory
                                            // data, whose replies are handled as fandeck header
                                            // pages below.
                                            if (lib.crnSensor.isMontBlanc) {
                                                lib.gMeasurementMode = DCICaranLib.CrnMeasurementMode.modeMeasureLabOnly;
                                                lib.self.crnGetMeasurementCount();
                                            }
                                            else if (lib.crnSensor.isBIC) {
                                                lib.gMeasurementMode = DCICaranLib.CrnMeasurementMode.modeMeasureLabOnly;
                                                if ( lib.crnSensor.DANN_coefficients_available ) {
                                                    if ( !lib.gInDannSequence )
                                                        lib.gInDannSequence = true;
                                                    lib.self.crnStartDANNRead();
                                                }
                                                else {
                                                    lib.self.crnGetMeasurementCount();
                                                }
                                            }
                                            else {
                                                lib.self.crnGetFlashMemoryData();
                                            }
                                        }
                                    } else if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isFirmwareIDData data parse FAIL");
                                    }
                                } else if (isLastCalDateTimeData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isLastCalDateTimeData data handler.");
                                    }
                                    // Nothing happens here unless a library delegate is set. Hours
                                    // since the last calibration are recomputed before any branch,
                                    // so every outcome sees the current value.
                                    if (lib.crnSensor.getLastCalTimeFromBuffer(convertedData)) {
                                        if (lib.delegate != null) {
                                            lib.gHoursSinceLastCalibration = lib.self.getHoursSinceLastCal();
                                            // A plain status sequence ends with a connected
                                            // report, after which spectral mode is chosen from the
                                            // instrument's abilities. MontBlanc uses spectral
                                            // unless it supports the Lab command. BIC uses
                                            // spectral unless it supports XYZ and XYZ is allowed.
                                            // Other instruments keep their current setting.
                                            if ( lib.gInStatusSequence && !lib.gInMeasurementSequence && !lib.gInCalibrationSequence ) {
                                                lib.gInStatusSequence = false;
                                                lib.delegate.didConnectToDevice( lib.activePeripheral );
                                                if (lib.crnSensor.isMontBlanc) {
                                                    if (lib.crnSensor.LAB_Command_supported)
                                                        lib.gSpectralEnabled = false;
                                                    else
                                                        lib.gSpectralEnabled = true;
                                                }
                                                if (lib.crnSensor.isBIC) {
                                                    if ( lib.crnSensor.XYZ_Command_supported
                                                            && lib.gAllowBICXYZ )
                                                        lib.gSpectralEnabled = false;
                                                    else
                                                        lib.gSpectralEnabled = true;
                                                }
                                            }
                                            else if ( lib.gInStatusSequence && lib.gInCalibrationSequence )
                                            {
                                                // A status sequence run inside calibration ends the
                                                // calibration as passed. It passes on the warning
                                                // recorded from the white-calibration reply and then
                                                // resets it.
                                                lib.gInStatusSequence = false;
                                                lib.gInCalibrationSequence = false;
                                                lib.delegate.didPassCalibrationWithWarning(lib.gWhiteCalWarning);
                                                lib.gWhiteCalWarning = false;
                                            }
                                            else if ( lib.gInMeasurementSequence )
                                            {
                                                // A measurement ends here. The Lab values go to the
                                                // delegate, together with the three fandeck matches
                                                // in Lab-plus-match mode, followed by the spectrum
                                                // when spectral mode is on. The uncalibrated warning
                                                // is raised only while gHasWarnedCalibration is
                                                // false, and the flag is set after raising it.
                                                lib.gInStatusSequence = false;
                                                lib.gInMeasurementSequence = false;
                                                double l = lib.crnSensor.LMeasFloat;
                                                double a = lib.crnSensor.aMeasFloat;
                                                double b = lib.crnSensor.bMeasFloat;
                                                if ( lib.gMeasurementMode == DCICaranLib.CrnMeasurementMode.modeMeasureLabPlusMatch )
                                                {
                                                    lib.delegate.didReceiveMeasurement( l, a, b,
                                                            lib.matches[0], lib.matches[1], lib.matches[2] );
                                                }
                                                else {
                                                    lib.delegate.didReceiveMeasurement( l, a, b );
                                                }
                                                if ( lib.gSpectralEnabled ) {
                                                    // send the spectral data as well
                                                    lib.delegate.didReceiveMeasurement( lib.self.spectralData() );
                                                }
                                                if ( lib.self.needsCalibration() && !lib.gHasWarnedCalibration ) {
                                                    lib.delegate.didBecomeUncalibrated();
                                                    lib.gHasWarnedCalibration = true;
                                                }
                                            }
                                        }
                                    } else if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isLastCalDateTimeData data parse FAIL");
                                    }
                                } else if (isWhiteCalPassFailData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isWhiteCalPassFailData data handler.");
                                    }
                                    // A passed white calibration continues through
                                    // handleMeasurementComplete. A failure ends the calibration
                                    // sequence and reports it. Without a delegate, nothing
                                    // happens.
                                    if (lib.delegate != null) {
                                        if ( whiteCalPassed ) {
                                            lib.self.handleMeasurementComplete();
                                        } else {
                                            // White calibration failure
                                            if (lib.extraSpecialLogEnabled) {
                                                CFunctions.NSLog("LIB: isWhiteCalPassFailData data parse FAIL");
                                            }

                                            lib.gInCalibrationSequence = false;
                                            lib.delegate.didFailCalibration();
                                        }
                                    }
                                } else if (isKDSearchIndexData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isKDSearchIndexData data handler.");
                                    }
                                    // Valid search indices reset the earlier search results and
                                    // start fetching the matching fandeck records. Each record
                                    // reply is handled by the flash-record branch below.
                                    if (lib.crnSensor.getKDSearchIndicesFromBuffer(convertedData)) {
                                        lib.self.resetKDSearchResults();
                                        lib.self.crnGetKDSearchFandeckRecord();
                                    } else if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isKDSearchIndexData data parse FAIL");
                                    }
                                } else if (isDANNReadPageData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isDANNReadPageData data handler.");
                                    }
                                    // DANN pages are numbered by gDANNPage and stored at that
                                    // index, and page 6 is the last. Counting from 0, as this
                                    // handler and the failure branch leave it, a full read takes
                                    // seven requests. Pages 0 to 5 each request the next page.
                                    // Page 6 resets the counter, ends the DANN sequence and
                                    // resumes with the measurement count.
                                    boolean isFinalDANNPage = (lib.gDANNPage == 6);
                                    lib.crnSensor.accumulateDANNBuffer(convertedData, lib.gDANNPage);
                                    if (isFinalDANNPage) {
                                        // Last page read; continue with the measurement count.
                                        lib.gDANNPage = 0;
                                        lib.gInDannSequence = false;
                                        lib.self.crnGetMeasurementCount();
                                    }
                                    else {
                                        // We have more DANN data pages to read
                                        lib.gDANNPage = lib.gDANNPage + 1;
                                        lib.self.crnStartDANNRead();
                                    }
                                } else if (isFlashMemoryReadPageData) {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: isFlashMemoryReadPageData data handler.");
                                    }
                                    // Fandeck header pages are counted by gFandeckHeaderPage
                                    // starting at 1. Page 1 is parsed on its own and yields
                                    // fdHeaderPages. With several pages, the pages are collected
                                    // in gCombinedHeaderData and the joined data is parsed on the
                                    // final page. Example with fdHeaderPages 3: page 1 is parsed
                                    // and stored without its last byte, page 2 is stored without
                                    // its first two bytes and its last byte, and page 3 is stored
                                    // without its first two bytes before the joined bytes are
                                    // parsed.
                                    boolean isFirstHeaderPage = (lib.gFandeckHeaderPage == 1);
                                    // Starts true, so that a single-page header read as page 1 is
                                    // parsed and finished in one pass.
                                    boolean isFinalHeaderPage = true;
                                    if ( lib.gFandeckHeaderPage > 1 ) {
                                        isFinalHeaderPage = (lib.gFandeckHeaderPage == lib.crnSensor.fdHeaderPages );
                                        // Pages after the first drop their two leading bytes, and
                                        // every page except the final one also drops its last
                                        // byte. For a 20-byte page 2 of 3, this keeps bytes 2 to
                                        // 18 (17 bytes). For a 20-byte final page, it keeps bytes
                                        // 2 to 19 (18 bytes).
                                        NSData subRange =
                                                convertedData.subdataWithRange( NSRange.NSMakeRange( 2,
                                                        isFinalHeaderPage ? convertedData.length() - 2 :
                                                                convertedData.length() - 2 - 1 ));

                                        lib.gCombinedHeaderData.appendData( subRange );
                                        if ( isFinalHeaderPage ) {
                                            // On the final page the joined data replaces
                                            // convertedData, so the parse below runs over the
                                            // whole header.
                                            convertedData = NSData.dataWithData( lib.gCombinedHeaderData );
                                        }
                                    }
                                    // The primary header is parsed only on the first and final
                                    // pages, because the && skips the parse call on middle pages.
                                    // A failed parse only logs, and the header read stops there.
                                    if ( (isFirstHeaderPage || isFinalHeaderPage) &&
                                            !lib.crnSensor.getPrimaryHeaderDataFromBuffer(convertedData)) {
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog("LIB: isFlashMemoryReadPageData data parse FAIL");
                                        }
                                    }
                                    else {

                                        // DID the fandeck header indicate that more pages are expected?
                                        if ( lib.crnSensor.fdHeaderPages > 1 ) {
                                            // When more pages are announced, the counter advances.
                                            // While it is still within fdHeaderPages, the next
                                            // page is requested and the handler returns early.
                                            // After the final page the counter passes
                                            // fdHeaderPages, so control falls through to the
                                            // finishing steps.
                                            lib.gFandeckHeaderPage = lib.gFandeckHeaderPage + 1;
                                            if ( lib.gFandeckHeaderPage <= lib.crnSensor.fdHeaderPages ) {
                                                // Page 1 is appended only now, once the header has
                                                // shown that more pages follow. Its last byte is
                                                // dropped, as on the middle pages.
                                                if (lib.gFandeckHeaderPage == 2) {
                                                    NSData rangeLessExtra =
                                                            convertedData.subdataWithRange( NSRange.NSMakeRange( 0, convertedData.length() - 1) );
                                                    lib.gCombinedHeaderData.appendData( rangeLessExtra );
                                                }
                                                if (lib.extraSpecialLogEnabled) {
                                                    CFunctions.NSLog("LIB: ...Now going to read another header page.");
                                                }

                                                lib.self.crnGetFlashMemoryData();
                                                return;
                                            }
                                        }

                                        if ( isFinalHeaderPage ) {
                                            // Clear the data buffer for the header data as we're done with it.
                                            if ( lib.gCombinedHeaderData.length() > 0 )
                                            {
                                                // The collected header bytes are cleared and the
                                                // counter is reset to 1 for the next header read.
                                                // With a single-page header nothing was collected,
                                                // and the counter is still 1.
                                                lib.gCombinedHeaderData.setLength(0);
                                                lib.gFandeckHeaderPage = 1;
                                            }

                                            // Decide what to do next.
                                            if ( lib.gInStatusSequence ) {
                                                // The next step depends on the running sequence. The
                                                // status sequence moves on to the measurement count.
                                                // A fandeck download is reported complete with
                                                // success.
                                                lib.self.crnGetMeasurementCount(); //part of status sequence
                                            }
                                            else if ( lib.gInFandeckDownloadSequence )
                                            {
                                                lib.gInFandeckDownloadSequence = false;
                                                if (lib.extraSpecialLogEnabled) {
                                                    CFunctions.NSLog("LIB: ...didCompleteFandeckDownloadWithBytesTransferred.");
                                                }
                                                lib.delegate.didCompleteFandeckDownloadWithBytesTransferred(lib.gDLBytesTransferred, true );
                                            }
                                        }
                                    }
                                }
                                else if (isFlashMemoryWritePageData) {
                                    // A flash write acknowledgement belongs either to writing the
                                    // OEM and registration codes or to a fandeck download chunk.
                                    // gInWriteCodesSequence tells the two apart and is cleared on
                                    // the first such reply.
                                    if (lib.gInWriteCodesSequence) {
                                        lib.gInWriteCodesSequence = false;
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog( "LIB: isFlashMemoryWritePageData data handler (OEM and Registration codes)." );
                                        }
                                        boolean success = lib.crnSensor.checkForSimpleAck(convertedData);
                                        lib.delegate.didSetCodesWithSuccess( success );
                                    }
                                    else {
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog( "LIB: isFlashMemoryWritePageData data handler (fandeck download).");
                                        }
                                        boolean pageOK = lib.crnSensor.checkForSimpleAck(convertedData);
                                        if (pageOK) {
                                            // After an acknowledged rewrite, the flash data is
                                            // read again instead of moving on to the next chunk.
                                            // The rewrite flag is cleared first.
                                            if (lib.gInFandeckDownloadRewrite) {
                                                lib.gInFandeckDownloadRewrite = false;
                                                lib.self.crnGetFlashMemoryData();
                                            } else {
                                                lib.gDLBytesTransferred += lib.gDLThisChunkSize;
                                                if (lib.delegate != null) {
                                                    // gDLNumColors is left unchanged for chunk indices
                                                    // up to 3. From chunk 4 on, it is 8 colors per chunk
                                                    // past the third, capped at the total. For example,
                                                    // chunk index 5 gives (5 - 3) * 8 = 16 colors, and
                                                    // with only 10 colors in the fandeck, 10 is
                                                    // reported.
                                                    if (lib.gDLCurChunkIndex > 3) {
                                                        lib.gDLNumColors = (lib.gDLCurChunkIndex - 3) * 8;
                                                        if (lib.gDLNumColors > lib.gDLTotalColors) {
                                                            lib.gDLNumColors = lib.gDLTotalColors;
                                                        }
                                                    }
                                                    lib.delegate.didFandeckDownloadForChunk(lib.gDLCurChunkIndex, lib.gDLNumChunks,
                                                            lib.gDLNumColors, lib.gDLTotalColors);
                                                }
                                                // With gDLNumChunks set to 10, indices up to 9
                                                // request another page and index 10 completes the
                                                // download. The index is not advanced in this
                                                // handler.
                                                if (lib.gDLCurChunkIndex <= (lib.gDLNumChunks - 1)) {
                                                    lib.self.crnDoNextFlashPageDownload();
                                                } else {
                                                    lib.self.crnDoFandeckDLComplete();
                                                }
                                            }
                                        } else {
                                            if (lib.extraSpecialLogEnabled) {
                                                CFunctions.NSLog("LIB: isFlashMemoryWritePageData data parse FAIL");
                                            }

                                            // A missing acknowledgement aborts the download. Both
                                            // download flags are cleared, and the delegate
                                            // receives the bytes transferred so far with a false
                                            // success flag.
                                            lib.gInFandeckDownloadSequence = false;
                                            lib.gInFandeckDownloadRewrite = false;
                                            lib.delegate.didCompleteFandeckDownloadWithBytesTransferred(
                                                    lib.gDLBytesTransferred, false );
                                        }
                                    }
                                }
                                else if (isReadCodesData) {
                                    // Codes replies are handled only while a read-codes sequence
                                    // runs; otherwise they are ignored. The flag is cleared before
                                    // the delegate is called. The delegate receives the codes
                                    // together with the parse result, even when parsing failed.
                                    if( lib.gInReadCodesSequence ) {
                                        lib.gInReadCodesSequence = false;
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog( "LIB: isReadCodesData data handler.");
                                        }
                                        boolean success =
                                                lib.crnSensor.getOEMandRegistrationCodesFromBuffer( convertedData );
                                        lib.delegate.didGetOEMAndRegistrationCodes(
                                                lib.crnSensor.oemCode,
                                                lib.crnSensor.registrationCode, success );
                                    }
                                }
                                else if (isWriteCodesData) {
                                    // Handled only inside a write-codes sequence. The reply is
                                    // reduced to a simple acknowledgement, which is passed to the
                                    // delegate.
                                    if( lib.gInWriteCodesSequence ) {
                                        lib.gInWriteCodesSequence = false;
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog("LIB: isWriteCodesData data handler.");
                                        }
                                        boolean success = lib.crnSensor.checkForSimpleAck(convertedData);
                                        lib.delegate.didSetCodesWithSuccess( success );
                                    }
                                }
                                else if (isFlashMemoryReadRecordData) {
                                    // A flash record reply has two uses. Inside a read-codes
                                    // sequence it carries the OEM and registration codes.
                                    // Otherwise it is one fandeck search record, stored at
                                    // gKDSearchIndex - 1, so that index is 1-based.
                                    if( lib.gInReadCodesSequence ) {
                                        lib.gInReadCodesSequence = false;
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog("LIB: isFlashMemoryReadRecordData data handler (OEM and Registration codes).");
                                        }
                                        boolean success = lib.crnSensor.getOEMandRegistrationCodesFromBuffer( convertedData );
                                        lib.delegate.didGetOEMAndRegistrationCodes(
                                                lib.crnSensor.oemCode,
                                                lib.crnSensor.registrationCode, success );
                                    }
                                    else {
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog("LIB: isFlashMemoryReadRecordData data handler (KDTree search result).");
                                        }
                                        if (lib.crnSensor.getKDSearchResultsFromBufferForRecord( lib.gKDSearchIndex, convertedData )) {
                                            // Names are stored as fixed 12-byte buffers. The
                                            // buffer is zeroed, then the low 8 bits of each
                                            // character are copied in, so shorter names end
                                            // zero-padded. The copy loop relies on names of at
                                            // most 12 characters. All 12 bytes are then copied
                                            // into the match entry.
                                            byte internalNameString[] = new byte[12];
                                            String nameString = lib.crnSensor.kdSearchName;
                                            for ( int i = 0; i <= 11; i++ )
                                            {
                                                internalNameString[i] = 0;
                                            }
                                            for ( int i = 0; i < nameString.length(); i++ )
                                            {
                                                internalNameString[i] = ( byte ) nameString.charAt(i);
                                            }
                                            System.arraycopy(internalNameString, 0, lib.gInternalFDMatches[ lib.gKDSearchIndex-1].name, 0, internalNameString.length );
                                            // The second name is the fandeck name. It is looked up
                                            // in fdNames by the index returned with the search
                                            // result and stored in the same way.
                                            nameString = (String) lib.crnSensor.fdNames.objectAtIndex( lib.crnSensor.kdFDNameIndex );
                                            for ( int i = 0; i <= 11; i++ )
                                            {
                                                internalNameString[i] = 0;
                                            }
                                            for ( int i = 0; i < nameString.length(); i++ )
                                            {
                                                internalNameString[i] = ( byte ) nameString.charAt(i);
                                            }
                                            System.arraycopy(internalNameString, 0, lib.gInternalFDMatches[ lib.gKDSearchIndex-1].fdname, 0, internalNameString.length );
                                            lib.gInternalFDMatches[ lib.gKDSearchIndex-1].theL = lib.crnSensor.LkdSearchFloat;
                                            lib.gInternalFDMatches[ lib.gKDSearchIndex-1].theA = lib.crnSensor.akdSearchFloat;
                                            lib.gInternalFDMatches[ lib.gKDSearchIndex-1].theB = lib.crnSensor.bkdSearchFloat;

                                            // Records are fetched for indices 1, 2 and 3. At index
                                            // 2 or below, another record is requested. At index 3,
                                            // the three stored matches are published and the
                                            // measurement finishes.
                                            if ( lib.gKDSearchIndex <= 2 ) {
                                                lib.self.crnGetKDSearchFandeckRecord();
                                            }
                                            else {

                                                // Fill in the user data...
                                                for ( int i = 0; i < 3; i++ )
                                                {
                                                    // Each public match is rebuilt from its internal
                                                    // entry: the names are zeroed and copied byte for
                                                    // byte, then the L, a and b values are copied.
                                                    CFunctions.memset( lib.matches[i].name, (byte)0 );
                                                    CFunctions.memset( lib.matches[i].fdname, (byte)0 );
                                                    System.arraycopy( lib.gInternalFDMatches[i].name, 0,
                                                            lib.matches[i].name, 0, lib.gInternalFDMatches[i].name.length );
                                                    System.arraycopy(lib.gInternalFDMatches[i].fdname, 0,
                                                            lib.matches[i].fdname, 0, lib.gInternalFDMatches[i].fdname.length);
                                                    lib.matches[i].l = lib.gInternalFDMatches[i].theL;
                                                    lib.matches[i].a = lib.gInternalFDMatches[i].theA;
                                                    lib.matches[i].b = lib.gInternalFDMatches[i].theB;
                                                    double deltaLSquared = Math.pow((lib.crnSensor.LMeasFloat - lib.matches[i].l), 2.0);
                                                    float deltaA = (lib.crnSensor.aMeasFloat - lib.matches[i].a);
                                                    double deltaASquared = Math.pow(deltaA, 2.0);
                                                    float deltaB = lib.crnSensor.bMeasFloat - lib.matches[i].b;
                                                    double deltaBSquared = Math.pow(deltaB, 2.0);
                                                    Math.pow((float) (deltaBSquared + (deltaASquared + deltaLSquared)), 0.5);
                                                }
                                                lib.self.handleMeasurementComplete();
                                            }
                                        } else if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog( "LIB: isFlashMemoryReadRecordData data parse FAIL");
                                        }
                                    }
                                }
                            }
                            else {
                                // A button press or an in-app measurement trigger.
                                if (lib.extraSpecialLogEnabled) {
                                    if ( buttonPushed ) {
                                        CFunctions.NSLog("LIB: In brspDataReceived for buttonPushed:");
                                    } else if (isMeasurement) {
                                        CFunctions.NSLog("LIB: In brspDataReceived for Measure button in-app press for Caran or BIC");
                                    } else {
                                        CFunctions.NSLog("LIB: In brspDataReceived for Measure button in-app press for MontBlanc");
                                    }
                                }
                                // A physical button press is ignored while any status,
                                // measurement, calibration or download sequence runs, so a press
                                // cannot start a second exchange over one already in progress.
                                // In-app measurement triggers skip this check.
                                if ( (buttonPushed) && ( lib.gInStatusSequence || lib.gInMeasurementSequence || lib.gInCalibrationSequence || lib.gInFandeckDownloadSequence ) )
                                {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog("LIB: early exit from buttonPushed due to command sequence:");
                                    }
                                    return;
                                }
                                // The measurement flag is set before the delegate hears of the
                                // press and before the read is requested, so the reply handlers
                                // see a measurement in progress.
                                lib.gInMeasurementSequence = true;
                                if (lib.delegate != null) {
                                    lib.delegate.didGetButtonPress();
                                }
                                // Figure out which kind of instrument we have and do the right thing
                                if (lib.crnSensor.isMontBlanc) {
                                    // The read command depends on the instrument. MontBlanc
                                    // fetches the last Lab measurement when it supports the Lab
                                    // command, and spectral data otherwise. BIC fetches XYZ when
                                    // that is supported and allowed, and spectral data otherwise.
                                    // Any other instrument fetches the last Lab measurement.
                                    if (lib.crnSensor.LAB_Command_supported) {
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog("LIB: Sending crnGetLastLabMeasurement for MontBlanc (Cross)...");
                                        }
                                        lib.self.crnGetLastLabMeasurement();
                                    } else {
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog("LIB: Sending crnGetSpectralData for MontBlanc...");
                                        }
                                        lib.self.crnGetSpectralData();
                                    }
                                } else if (lib.crnSensor.isBIC) {
                                    if ( lib.crnSensor.XYZ_Command_supported
                                            && lib.gAllowBICXYZ) {
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog("LIB: Sending crnGetXYZData for BIC...");
                                        }
                                        lib.self.crnGetXYZData();
                                    } else {
                                        if (lib.extraSpecialLogEnabled) {
                                            CFunctions.NSLog("LIB: Sending crnGetSpectralData for BIC...");
                                        }
                                        lib.self.crnGetSpectralData();
                                    }
                                } else {
                                    if (lib.extraSpecialLogEnabled) {
                                        CFunctions.NSLog( "LIB: Sending crnGetLastLabMeasurement..." );
                                    }
                                    lib.self.crnGetLastLabMeasurement();
                                }

                            }
                        }
                        else if (lib.extraSpecialLogEnabled) {
                            // Start and middle chunks end up here and wait in the accumulating
                            // buffer for their end chunk.
                            CFunctions.NSLog("DCICaranLib: incomplete response");
                        }
                    }
                }
            }
        );
    }

    // called when the brsp connection state changes
    @Override
    public void onConnectionStateChanged(Brsp brsp) {
        // Copies the Brsp connection state into connectionState and acts only on real transitions.
        // Entering STATE_CONNECTED from any other recorded state notifies the central manager.
        // Entering STATE_DISCONNECTED is acted on only after a recorded connection, so an attempt
        // that never reached STATE_CONNECTED gets no disconnect handling here.
        DCIShared.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int newState = brspObject.getConnectionState();
                Log.d("NSLog: ", "state changed: " + newState);

                if ( connectionState != newState )
                {
                    if ( newState == BluetoothProfile.STATE_CONNECTED )
                    {
                        connectionState = newState;
                        centralManager.brspProxyDidConnectToPeripheral( peripheral );

                    }
                    else if ( newState == BluetoothProfile.STATE_DISCONNECTED )
                    {
                        // The recorded state is updated first, so a repeated disconnected report
                        // finds connectionState already equal to the new state and is ignored.
                        if ( connectionState == BluetoothProfile.STATE_CONNECTED )
                        {
                            connectionState = newState;
                            // centralManager must be a CBCentralManager whose delegate is a
                            // DCICaranLib.CaranCentralManagerDelegate, because both casts here are
                            // unchecked.
                            CBCentralManager manager = (CBCentralManager) centralManager;
                            // The peripheral is removed and the timer cancelled before
                            // sendDisconnectEventAndCloseTheConnection, and the Brsp object is
                            // closed last.
                            manager.connectedDevices.array.remove( peripheral );
                            DCICaranLib lib = ((DCICaranLib.CaranCentralManagerDelegate) manager.delegate).caranLib;
                            if (lib.logEnabled) {
                                Log.d("NSLog: ", "LIB: central didDisconnectPeripheral");
                            }
                            if (lib.disconnectionTimer != null) {
                                lib.disconnectionTimer.invalidate();
                                lib.disconnectionTimer = null;
                            }
                            lib.self.sendDisconnectEventAndCloseTheConnection();
                            brspObject.close();
                        }
                    }
                }
            }
        });
    }
    };
}
