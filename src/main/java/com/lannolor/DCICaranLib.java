/*
 * Drives a Bluetooth LE colour sensor over a BRSP serial link: it scans for and connects to
 * devices, builds command packets for measurement, calibration, code and flash-memory requests,
 * and reports events through a CaranProtocol delegate. Every outgoing request goes through
 * sendBluetoothCommand, which writes only while a BRSP proxy is held in brspObject. The
 * gIn…Sequence flags record which multi-step exchange is under way. A fandeck download packs
 * colour libraries into a flash image: a 768-byte header area, then 32-byte kd-tree records. That
 * image is sent one 256-byte page at a time, and page 1 is written again at the end with the real
 * record count.
 */
package com.lannolor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.brsp.Brsp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DCICaranLib {
    /**
     * The device chosen in connectToDevice; when it is non-null, needsCalibration can return true
     * and disconnect paths also close the central's proxy.
     */
    public BluetoothDevice activePeripheral;
    /**
     * The link every command is written through; sendBluetoothCommand silently drops commands
     * while this is null, and each disconnect path nulls it after closing it.
     */
    public BrspProxy brspObject;
    public CBCentralManager cbCentral;
    public CBCentralManager.CBCentralManagerDelegate centralManagerDelegate;
    public NSTimer disconnectionTimer;
    public NSMutableArray foundPeripherals;
    public CRNSensor crnSensor;
    public String gSDKVersion;
    public CaranProtocol delegate;
    public DCICaranLib self = null;
    public BrspProxy.BrspProxyDelegate brspProxyDelegate;
    /**
     * Defaults to measuring Lab and also matching against fandecks.
     */
    public CrnMeasurementMode gMeasurementMode= CrnMeasurementMode.modeMeasureLabPlusMatch;
    public NSMutableData gFandeckData;
    public int gNumFandeckRecords;
    public NSMutableArray gSpectralValues;
    public boolean gSpectralEnabled =false;
    public boolean gAllowBICXYZ =true;
    public boolean gUseDANNforBIC =true;
    public boolean logEnabled =false;
    public boolean verboseDataEnabled =false;
    public boolean extraSpecialLogEnabled =false;
    public int gMeasurementCount =0;
    /**
     * -1 means no calibration time is known, which can never satisfy the "> 24" test in
     * needsCalibration.
     */
    public int gHoursSinceLastCalibration =-1;
    public boolean gHasWarnedCalibration =false;
    public boolean gWhiteCalWarning =false;
    /**
     * A one-shot suppressor: sendDisconnectEventAndCloseTheConnection skips
     * didDisconnectFromDevice once and resets this to false.
     */
    public boolean gSilentDisconnection =false;
    /**
     * Counts kd-search record reads 1 to 3; crnGetKDSearchFandeckRecord increments it before
     * choosing which result index to read, and resetKDSearchResults returns it to 0.
     */
    public int gKDSearchIndex =0;
    /**
     * The download state below describes the image in gFandeckData: the page size, the total page
     * count, the size of the current page, the size of a short final page (0 when the image is an
     * exact multiple of 256), and the 1-based index of the last page sent.
     */
    public int gDLBaseChunkSize =256;
    public int gDLNumChunks =0;
    public int gDLThisChunkSize =0;
    public int gDLLastChunkSize =0;
    public int gDLCurChunkIndex =0;
    public long gDLBytesTransferred =0;
    public int gDLNumColors =0;
    public int gDLTotalColors =0;
    public boolean gInStatusSequence =false;
    /**
     * The flash page requested by crnGetFlashMemoryData; it starts at 1.
     */
    public int gFandeckHeaderPage =1;
    public NSMutableData gCombinedHeaderData =null;
    public int gDANNPage =0;
    public boolean gInDannSequence =false;
    public boolean gInMeasurementSequence = false;
    public boolean gInCalibrationSequence = false;
    public boolean gInFandeckDownloadSequence = false;
    public boolean gInFandeckDownloadRewrite = false;
    public boolean gInReadCodesSequence = false;
    public boolean gInWriteCodesSequence = false;


    /**
     * Scans for three seconds, then reports each named device seen with
     * didReceiveListOfVisibleDevices.
     */
    public void scanForDevices()
    {
        // Both the central's list and foundPeripherals are emptied so that devices from an earlier
        // scan are not reported again.
        cbCentral.discoveredDevices.array.clear();
        foundPeripherals = new NSMutableArray();
        cbCentral.scanForPeripherals();
        DCIShared.performAfterDelay(new Runnable() {
            @Override
            public void run() {
                // The scan is stopped even when no delegate is set; only the report is skipped in
                // that case.
                cbCentral.stopScan();
                ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
                for (Object device : foundPeripherals.array)
                    devices.add((BluetoothDevice) device);
                if (delegate != null)
                    delegate.didReceiveListOfVisibleDevices(devices);
            }
        }, 3);
    }

    /**
     * Opens the BRSP link; the status sequence then ends in didConnectToDevice or
     * didFailToConnectToDevice.
     */
    public void connectToDevice(BluetoothDevice device)
    {
        // brspObject is not set here, so commands sent before that field is filled are dropped by
        // sendBluetoothCommand.
        activePeripheral = device;
        BrspProxy proxy = new BrspProxy(device);
        proxy.centralManager = cbCentral;
        // The central manager and the proxy keep references to each other; disconnectFromDevice
        // later reaches the proxy through cbCentral.brspProxy.
        cbCentral.brspProxy = proxy;
        proxy.brspObject.connect(DCIShared.shared().context, device);
    }

    /**
     * White calibration; ends in didPassCalibrationWithWarning or didFailCalibration.
     */
    public void calibrateDevice()
    {
        // The flag is set before the command goes out, so it is already in place when the sensor
        // replies.
        gInCalibrationSequence = true;
        crnTakeRawMeasurement();
    }

    /**
     * The in-app measure: the reply runs the same measurement as the sensor's button.
     */
    public void takeMeasurement()
    {
        // Sensors with isMontBlanc set get the timestamped raw-measurement command; all others get
        // the plain two-byte Lab measurement request.
        if (crnSensor.isMontBlanc)
        {
            crnTakeRawMeasurement();
        }
        else
        {
            NSMutableData qc = new NSMutableData();
            qc.appendByte(CRNSensor.takeLabMeasurementByte());
            qc.appendByte((byte)0);
            self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
        }
    }

    public void getOEMAndRegistrationCodes()
    {
        // Marks the read-codes exchange as under way; crnClearEverything is the only place here
        // that clears it.
        gInReadCodesSequence = true;
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.readOEMandRegistrationCodes());
        qc.appendByte((byte)0);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    /**
     * Each code is sent in 16 bytes, zero-padded; a longer code is cut to 16.
     */
    public void setOEMAndRegistrationCodes(String oemCode, String registrationCode)
    {
        gInWriteCodesSequence = true;
        byte[] oem = new byte[16];
        byte[] registration = new byte[16];
        // The payload is the command byte followed by the two 16-byte fields, 33 bytes before
        // packaging.
        CFunctions.memcpy(oem, oemCode.getBytes(), 16);
        CFunctions.memcpy(registration, registrationCode.getBytes(), 16);
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.writeOEMandRegistrationCodes());
        qc.appendBytes(oem);
        qc.appendBytes(registration);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    public void disconnectFromDevice(){
        // The BRSP link is closed at once, but the disconnect event is only delivered two seconds
        // later, when the timer fires.
        if (brspObject != null){
            brspObject.disconnect();
            brspObject = null;
        }
        if(activePeripheral != null){
            cbCentral.brspProxy.disconnect();
        }
        // After 2 seconds, onTickForDisconnection moves to the UI thread and calls
        // sendDisconnectEventAndCloseTheConnection, which clears activePeripheral and notifies the
        // delegate.
        disconnectionTimer = NSTimer.scheduledTimerWithTimeInterval(2,
        new TimerTask(){
            @Override
            public void run() {
                onTickForDisconnection(null);
            }
        });
    }
    public int getBluetoothState()
    {
        // -2 when the device has no Bluetooth adapter, 1 when the adapter is enabled, 0 when it is
        // disabled.
        int toReturn = -2;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter != null)
        {
            if(mBluetoothAdapter.isEnabled())
                toReturn = 1;
            else
                toReturn = 0;
        }
        return toReturn;
    }

    public boolean isBluetoothPoweredOn()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter != null)
        {
            if(mBluetoothAdapter.isEnabled())
                return true;
            else
                return false;
        }
        else
            return false;
    }

    public int maxNumFandecks()
    {
        return 10;
    }

    public int maxNumColors()
    {
        return 10000;
    }

    public boolean needsCalibration()
    {
        // Calibration is due only while a device is connected and either more than 200
        // measurements have been counted or more than 24 hours have passed since the last
        // calibration.
        return (activePeripheral != null && ( gMeasurementCount > 200 || gHoursSinceLastCalibration > 24));
    }

    /**
     * @brief Downloads fandecks to the device over BLE
     * @param arrayOfFandecks list of CRNFandeck objects
     * @return Nothing
     *
     * Calls didStartFandeckDownloadForTotalChunks on the delegate when the download starts,
     * or didCompleteFandeckDownloadWithBytesTransferred with failure if the data could not be built.
     */

    public void downloadFandeckWithArray(ArrayList<CRNFandeck> arrayOfFandecks)
    {
        if (arrayOfFandecks != null && arrayOfFandecks.size()  > 0)
        {
            //This first calculation will determine how much space is required
            //for all the fandeck data and fill that region with 0xFFs

            //Sanity Checks
            NSMutableData tempFandeckData = null;
            // These three values drive the image size: the total colour count across all fandecks
            // decides how many 32-byte records follow the 768-byte header area.
            int numFandecks = 0;
            short totalNumberOfColors = 0;
            int fandeckDataSizeInBytes = 0;

            //First calculate the length of the entire processed Fan Data (fandeckData)

            //Get Number of bytes in header and round up to nearest 256 bytes
            if (arrayOfFandecks.size() >= 1)
            {
                boolean allGood = true;
                for (CRNFandeck fd :arrayOfFandecks){
                    if (!(fd instanceof CRNFandeck) ) {
                        allGood = false;
                        break;
                    }
                }
                if (allGood)
                {
                    // A local FandeckLocal is filled for each input fandeck: the library name is
                    // cut to 10 characters, the GUID and version are copied, and each colour name
                    // is cut to its last 11 characters.
                    StorageStructures.FandeckLocal[] unpackedFandecks = CFunctions.allocateArray(StorageStructures.FandeckLocal.class,arrayOfFandecks.size());
                    for ( StorageStructures.FandeckLocal ufandeck : unpackedFandecks){
                        Arrays.fill(ufandeck.libName, (byte) 0);
                        Arrays.fill(ufandeck.GUID, (byte) 0);
                        ufandeck.version = 0;
                        ufandeck.numColors = 0;
                        ufandeck.fandeckColors = null;
                    }

                    //Populate unpackedFandecks from the list that was passed in
                    for (int x = 0; x < arrayOfFandecks.size(); x++)
                    {
                        //libName might be longer than 10 characters so we truncate it
                        CRNFandeck curFandeck = arrayOfFandecks.get(x);
                        String fandeckLibName = curFandeck.libName;

                        if(fandeckLibName.length() > 10)
                        {
                            fandeckLibName = fandeckLibName.substring(0, 10);
                        }

                        // Bytes past the copied name keep the zero fill from the loop above, so a
                        // short name is zero-padded.
                        CFunctions.memcpy(unpackedFandecks[x].libName, fandeckLibName.getBytes(), fandeckLibName.length());

                        String GUID = curFandeck.GUID;
                        CFunctions.memcpy(unpackedFandecks[x].GUID,GUID.getBytes(),GUID.length());
                        unpackedFandecks[x].version = curFandeck.version;
                        unpackedFandecks[x].numColors = curFandeck.numColors;

                        StorageStructures.FandeckColorLocal[] fandeckColor = CFunctions.allocateArray(StorageStructures.FandeckColorLocal.class,unpackedFandecks[x].numColors);
                        for ( StorageStructures.FandeckColorLocal col : fandeckColor){
                            Arrays.fill(col.name, (byte) 0);
                            col.L = 0;
                            col.a = 0;
                            col.b = 0;
                       }

                        for (int y = 0; y < curFandeck.numColors; y++)
                        {
                            CRNFandeckColor color = curFandeck.fandeckColors.get(y);
                            String colorName= color.name;

                            if(color.name.length() > 11)
                            {
                                //keep the last 11 characters of the name
                                String newColorNameTrunc = colorName.substring(colorName.length() - 11);
                                CFunctions.memcpy(fandeckColor[y].name,newColorNameTrunc.getBytes(),newColorNameTrunc.length());
                            }
                            else
                            {
                                CFunctions.memcpy(fandeckColor[y].name, color.name.getBytes(), color.name.length());
                            }
                            fandeckColor[y].L = color.L;
                            fandeckColor[y].a = color.a;
                            fandeckColor[y].b = color.b;
                        }
                        unpackedFandecks[x].fandeckColors = fandeckColor;
                    }

                    //Now fandeckData can be properly allocated as we have all the elements we need
                    numFandecks = arrayOfFandecks.size();

                    for (byte x = 0; x < (byte) numFandecks; x += 1)
                    {
                        totalNumberOfColors += unpackedFandecks[x].numColors;
                    }
                    // Example: 5 colours give 768 + 32 × 5 = 928 bytes; 928 % 256 = 160, so 256 −
                    // 160 + 928 = 1024 bytes, which is four flash pages.
                    fandeckDataSizeInBytes = 768 + (32 *
                            totalNumberOfColors);
                    //Round up to the next 256-byte flash page
                    fandeckDataSizeInBytes = 256 - fandeckDataSizeInBytes % 256 + fandeckDataSizeInBytes;
                    //Allocate enough bytes for full number of colors
                    byte[] fandeckData = new byte[fandeckDataSizeInBytes];

                    Calendar date = Calendar.getInstance();

                    int year, month, day;

                    year = date.get(Calendar.YEAR);
                    month = date.get(Calendar.MONTH) + 1;
                    day = date.get(Calendar.DATE);

                    // The month and day are not zero-padded, and at most 10 bytes of this string
                    // are copied into libDate.
                    String dateString = Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(day);
                    byte[] buildDate = dateString.getBytes();

                    byte fandeckCount = (byte)arrayOfFandecks.size();

                    //pad with 0xFFs
                    Arrays.fill(fandeckData, (byte)0xFF);

                    int recordIndex = 0;
                    short numRecords = 0;

                    for (int x = 0; x < fandeckCount; x += 1)
                    {
                        numRecords += unpackedFandecks[x].numColors;
                    }

                    StorageStructures.storageFandeckdHeader[] headerArray = CFunctions.allocateArray(StorageStructures.storageFandeckdHeader.class, fandeckCount);
                    StorageStructures.storageKDTreeRecord[] keyColorsArray = CFunctions.allocateArray(StorageStructures.storageKDTreeRecord.class, numRecords);

                    //Now write the colors
                    for (int x = 0; x < fandeckCount; x += 1)
                    {
                        //Copy strings into header
                        CFunctions.memcpy(headerArray[x].libraryName, unpackedFandecks[x].libName, 10);
                        CFunctions.memcpy(headerArray[x].uniqueID, unpackedFandecks[x].GUID, 40);
                        // internalId is the fandeck's position in the input list, and each
                        // key-colour record refers back to its fandeck through fandeckId.
                        headerArray[x].internalId = (byte) x;
                        headerArray[x].fandeckversion = unpackedFandecks[x].version;
                        //write Default colors

                        for (short y = 0; y < unpackedFandecks[x].numColors; y += 1)
                        {
                            //copy data into storage buffers
                            keyColorsArray[recordIndex].checksum = 0;
                            keyColorsArray[recordIndex].dim = 0;
                            keyColorsArray[recordIndex].fandeckId = headerArray[x].internalId;
                            keyColorsArray[recordIndex].leftIndex = unpackedFandecks[x].numColors; // tree will replace this
                            CFunctions.memcpy(keyColorsArray[recordIndex].name, unpackedFandecks[x].fandeckColors[y].name, 11);
                            keyColorsArray[recordIndex].point[0] = unpackedFandecks[x].fandeckColors[y].L;
                            keyColorsArray[recordIndex].point[1] = unpackedFandecks[x].fandeckColors[y].a;
                            keyColorsArray[recordIndex].point[2] = unpackedFandecks[x].fandeckColors[y].b;
                            keyColorsArray[recordIndex].reserved = 0;
                            keyColorsArray[recordIndex].rightIndex = unpackedFandecks[x].numColors; // tree will replace this
                            // next index
                            recordIndex++;
                        }
                    }
                    byte[] libDate = new byte[10];
                    byte[] cieconfig = new byte[10];

                    System.arraycopy(buildDate,0,libDate,0,(10 > buildDate.length ? buildDate.length : 10));
                    CFunctions.memcpy(cieconfig, "D65/10".getBytes(), 10);

                    byte dim = 0;
                    // kdtree works on the static globalNodeArray, so the records must be placed
                    // there before the call; it arranges records 0 to numRecords-1, starting its
                    // split on dimension 0 (L).
                    CFunctions.globalNodeArray = keyColorsArray;
                    CFunctions.kdtree((short) 0, (short) (numRecords-1), dim, numRecords);

                    // The 27-byte image header is: a 10-byte date, the fandeck count, the object
                    // type, the 2-byte record count, the record size, a 10-byte
                    // illuminant/observer string and the 2-byte kd-tree version (10+1+1+2+1+10+2 =
                    // 27).
                    NSMutableData hData = new NSMutableData();
                    hData.appendBytes(libDate);
                    hData.appendByte(fandeckCount);
                    hData.appendByte((byte)0x35); //The object type
                    hData.appendShort(numRecords);
                    hData.appendByte((byte)32); //kStorageRecordSize
                    hData.appendBytes(cieconfig);
                    hData.appendShort((short)1); //KDTree version 1

                    int fandeckIndex = 0;
                    //Now copy header data
                    System.arraycopy(hData.bytes(),0,fandeckData,fandeckIndex,27);

                    fandeckIndex += 27;

                    //and Fandeck records following
                    for (int x = 0; x < fandeckCount; x++) {
                        byte[] fData = headerArray[x].getBytes();

                        System.arraycopy(fData,0,fandeckData,fandeckIndex,53); // sizeof(storageFandeckdHeader)
                        fandeckIndex += 53;
                    }

                    //Now initialize Key Color data
                    fandeckIndex = 768;
                    // Checksums are computed after the kd-tree pass, so each one covers the child
                    // indexes the tree wrote.
                    for (int x = 0; x < numRecords; x++) {
                        keyColorsArray[x].checksum = 0;
                        byte[] keyColorChecksumData = keyColorsArray[x].getBytes();
                        byte checkSum = 0;
                        //calculate checksum
                        for (byte chk = 0; chk < 32 ; chk++)
                            checkSum += keyColorChecksumData[chk];

                        keyColorsArray[x].checksum = (byte) (checkSum ^ 0xA5);

                        System.arraycopy(keyColorsArray[x].getBytes(),0,fandeckData,fandeckIndex,32); // sizeof(storageKDTreeRecord)
                        fandeckIndex += 32;
                    }
                    NSData fandeckDataNS = NSData.dataWithBytes(fandeckData);
                    tempFandeckData = new NSMutableData();
                    tempFandeckData.setData(fandeckDataNS);

                }
            }
            //Now we send the data
            if (tempFandeckData != null)
            {
                // Progress is measured against the colour counts of the input list, not against
                // numRecords.
                gDLTotalColors = 0;
                for (CRNFandeck x : arrayOfFandecks)
                    gDLTotalColors += x.numColors;
                NSMutableData fandeckData = new NSMutableData();

                fandeckData.setData(tempFandeckData);
                if (fandeckData._bytes.length >= 1024)
                {

                    gInFandeckDownloadSequence = true;
                    gFandeckData = fandeckData;

                    // Because the image size is rounded up to 256, gDLLastChunkSize comes out as 0
                    // here; a 1024-byte image gives 4 chunks.
                    gDLNumChunks = fandeckData._bytes.length / gDLBaseChunkSize;
                    gDLLastChunkSize = fandeckData._bytes.length % gDLBaseChunkSize;

                    if (gDLLastChunkSize > 0)
                    {
                        gDLNumChunks += 1;
                    }

                    gDLCurChunkIndex = 0; //Reset the currently downloaded chunk index
                    gDLThisChunkSize = 0;
                    gDLBytesTransferred = 0;
                    gDLNumColors = 0;
                    // The real record count is read out and then zeroed in the buffer before the
                    // first page goes out, so the device sees a count of zero until
                    // crnDoFandeckDLComplete writes the first page again with the saved count.
                    gNumFandeckRecords = crnSensor.getNumFandeckRecordsFromData(fandeckData);

                    crnSensor.setNumFandeckRecordsInData(0, fandeckData);

                    // The delegate hears the chunk total before the first page is sent.
                    if (self.delegate != null)
                        self.delegate.didStartFandeckDownloadForTotalChunks(gDLNumChunks);
                    // Sends only page 1; each later page needs a further call to
                    // crnDoNextFlashPageDownload.
                    crnDoNextFlashPageDownload();
                }
            }

            else if (self.delegate != null)
                self.delegate.didCompleteFandeckDownloadWithBytesTransferred(0, false);
        }
    }

    public void getFandeckDownloadStatsFromTotalColorsAndBytesAndChunks(int totalColors, int[] bytes, int[] chunks)
    {
        // Results are returned through element 0 of each one-element array; both are left at 0
        // when totalColors is 0 or less.
        if (bytes == null || chunks == null)
            return;

        bytes[0] = 0;
        chunks[0] = 0;
        if (totalColors > 0)
        {
            //Data Structure Fandeck Header Math
            int headerBytes = 768;
            int flashMemDataSize = 32;
            int recordByteCount = totalColors * flashMemDataSize;

            int totalByteCount = headerBytes + recordByteCount;
            int pageSize = 256;

            //Round up to the next flash page
            int bytesTransferred = pageSize - totalByteCount % pageSize + totalByteCount;
            int chunksTransferred = bytesTransferred / pageSize;

            bytes[0] = bytesTransferred;
            chunks[0] = chunksTransferred;
        }
    }

      public final void crnDoNextFlashPageDownload()
    {
        // The index is incremented before use, so pages are numbered from 1; the final page uses
        // gDLLastChunkSize only when that value is non-zero.
        gDLCurChunkIndex += 1;
        gDLThisChunkSize = gDLBaseChunkSize;

        if (gDLCurChunkIndex == gDLNumChunks && gDLLastChunkSize > 0)
        {
            gDLThisChunkSize = gDLLastChunkSize;
        }

        NSData data = CRNSensor.msgWriteToFlashMemoryPage(gFandeckData, gDLCurChunkIndex, gDLThisChunkSize);

        self.sendBluetoothCommand(data);
    }

    public final void crnGetMeasurementCount()
    {
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.measurementCountByte());
        qc.appendByte((byte)9);

        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    public final void crnTakeRawMeasurement()
    {
        //Pack the current date and time into a timestamp

        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DATE);
        int hours = date.get(Calendar.HOUR_OF_DAY);
        int minutes = date.get(Calendar.MINUTE);
        int seconds = date.get(Calendar.SECOND);

        int year_offset = year - 2000;
        // The date and time are packed as 6 bits of years since 2000, then 4 bits of month, 5 of
        // day, 5 of hour, 6 of minute and 6 of second. For example, 13:45:30 fills the low 17 bits
        // with (13<<12)|(45<<6)|30 = 56158.
        int timeStamp = (year_offset << 26) | (month << 22) | (day << 17) | (hours << 12) | (minutes << 6) | (seconds << 0);

          NSMutableData qc = new NSMutableData();
          qc.appendByte(CRNSensor.takeRawMeasurementByte());
          qc.appendByte((byte)0);
          // The timestamp goes out low byte first, after the command byte and a 0 byte.
          qc.appendByte((byte) (timeStamp & 0xFF));
          qc.appendByte((byte) ( (timeStamp >> 8) & 0xFF));
          qc.appendByte((byte) ( (timeStamp >> 16) & 0xFF));
          qc.appendByte((byte) ( (timeStamp >> 24) & 0xFF));

        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    public final int getHoursSinceLastCal()
    {
        // Decodes lastCalDateTime using the same bit layout that crnTakeRawMeasurement packs.
        Calendar last = new GregorianCalendar();
        int lastCal = crnSensor.lastCalDateTime;

        int year_offset, month, day, hour, minute, second = 0x0;

        year_offset = (lastCal >> 26); //Highest 6 bits
        month = (lastCal & 0x3FFFFFF) >> 22;
        day = (lastCal & 0x3FFFFF) >> 17;
        hour = (lastCal & 0x01FFFF) >> 12;
        minute = (lastCal & 0xFFF) >> 6;
        second = (lastCal & 0x3F); //Lowest 6 bits

        Calendar rightNow = Calendar.getInstance();

        // clear() zeroes the milliseconds and all other fields, so only the decoded fields shape
        // the time.
        last.clear();

        // Calendar months are 0-based
        last.set(2000 + year_offset, month - 1, day, hour, minute, second);



        long diff = rightNow.getTimeInMillis() - last.getTimeInMillis();
        // The conversion truncates toward zero, so a gap of 25.9 hours returns 25.
        long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);

        return (int)hours;
    }

    public final void sendBluetoothCommand(NSData command)
    {
        if (brspObject != null && command != null && command._bytes.length > 0)
        {
            Brsp brsp = brspObject.brspObject;
            // BRSP mode 1 is set before every write whenever the link is in any other mode.
            if(brsp._brspMode != 1){
                brsp.setBrspMode(1);
            }
            brspObject.writeBytes(command);
        }
    }

    public  static class FandeckMatch{
        /**
         * The three public matches, handed to the three-match didReceiveMeasurement; the
         * constructor fills them with placeholder names and values.
         */
        public byte[] name  = new byte[12];
        public byte[] fdname  = new byte[12];
        public float l;
        public float a;
        public float b;
    }

    public FandeckMatch[] matches = new FandeckMatch[]{new FandeckMatch(),new FandeckMatch(),new FandeckMatch()};


    /**
     * Holds the three kd-search results; resetKDSearchResults sets their names to placeholders and
     * their L, a and b to 0.
     */
    class InternalFDMatch{
        public byte[] name = new byte[12];
        public byte[] fdname = new byte[12];
        public float theL;
        public float theA;
        public float theB;
    }
    public InternalFDMatch[] gInternalFDMatches = new InternalFDMatch[]{new InternalFDMatch(),new InternalFDMatch(),new InternalFDMatch()};

    public enum CrnMeasurementMode
    {
        modeMeasureLabOnly, modeMeasureLabPlusMatch
    }

    public interface CaranProtocol
    {
        public void didConnectToDevice( BluetoothDevice theDevice);
        public void didFailToConnectToDevice( BluetoothDevice theDevice);
        public void didDisconnectFromDevice();
        public void didGetButtonPress();
        public void didBecomeUncalibrated();
        public void didPassCalibrationWithWarning(boolean calWarning);
        public void didFailCalibration();
        public void didStartFandeckDownloadForTotalChunks(int totalChunks);
        public void didFandeckDownloadForChunk(int chunkIndex, int totalChunks, int totalColors, int totalBytes);
        public void didCompleteFandeckDownloadWithBytesTransferred(long bytesTransferred, boolean success);
        public void didReceiveMeasurement( NSMutableArray spectralValues);
        public void didReceiveMeasurement( double L, double a, double b);
        public void didReceiveMeasurement( double L,double a, double b, FandeckMatch match1,FandeckMatch match2, FandeckMatch match3);
        public void didReceiveListOfVisibleDevices(ArrayList< BluetoothDevice> toArray);
        public void didSetCodesWithSuccess( boolean success);
        public void didGetOEMAndRegistrationCodes(String oem, String registration, boolean success);
    }

    /**
     * The central manager's delegate; CBCentralManager reaches the lib that owns it through
     * caranLib.
     */
    public class CaranCentralManagerDelegate implements CBCentralManager.CBCentralManagerDelegate {
        /**
         * Refers to the outer DCICaranLib instance that created this delegate.
         */
        public DCICaranLib caranLib = DCICaranLib.this;
    }

    /**
     * The BRSP proxy's delegate; BrspProxy reaches the lib that owns it through caranLib.
     */
    public abstract class CaranBrspProxyDelegate implements BrspProxy.BrspProxyDelegate {
        public DCICaranLib caranLib = DCICaranLib.this;
    }

    public DCICaranLib(BluetoothManager bm, Context appContext)
    {
        // Makes the shared singleton exist before its context is assigned below.
        DCIShared.shared();

        centralManagerDelegate = new CaranCentralManagerDelegate() {

        };

        // The callback reads self and crnSensor only when it fires, after the constructor has set
        // them.
        brspProxyDelegate = new CaranBrspProxyDelegate() {

            @Override
            public void brspOpenStatusChanged(BrspProxy brspproxy, boolean isOpen) {
                if(logEnabled == true){
                    if(isOpen){
                        Log.d("NSLog: ", "LIB: brsp: " + "OpenStatusChanged to Open");
                    }
                    else{
                        Log.d("NSLog: ", "LIB: brsp: " + "OpenStatusChanged to Closed");
                    }
                }

                // Only an open event with a delegate set starts anything; a close event is only
                // logged.
                if(delegate != null && isOpen){
                    //we've connected successfully. Send in some commands

                    self.gInStatusSequence = true;
                    if (extraSpecialLogEnabled)
                    {
                        Log.d("NSLog: ", "LIB: Starting getDeviceStatus on connection...");
                    }
                    // Sensor config and DANN read state are reset before the status request, so
                    // nothing from an earlier connection is carried over.
                    crnSensor.resetConfigInfo();
                    gDANNPage = 0;
                    crnSensor.clearDANNBuffer();
                    gInDannSequence = false;

                    NSMutableData payload = new NSMutableData();

                    payload.appendByte((byte)0x80);
                    payload.appendByte((byte)4);
                    self.sendBluetoothCommand(CRNSensor.packageCommandFrom(payload));
                }
            }
        };

        // Commands are sent through self, so it must be set before any method that calls
        // sendBluetoothCommand.
        self = this;

        // The context must be assigned before connectToDevice, which passes
        // DCIShared.shared().context to the BRSP connect.
        DCIShared.shared().context = appContext;
        //Creates the CBCentralManager
        CBCentralManager centralMgr = new CBCentralManager(bm);

        centralMgr.delegate = centralManagerDelegate;
        cbCentral = centralMgr;

        //init other dependencies
        crnSensor = new CRNSensor();

        gSDKVersion = String.valueOf(1.23);
        gInStatusSequence = false;
        gFandeckHeaderPage = 1;
        gCombinedHeaderData = new NSMutableData();

        for (int x = 0; x <= 2; ++x)
        {
            byte[] tempNameString = ("Record "+x).getBytes();
            byte[] fandeckNameString = ("Fandeck " + x).getBytes();

            System.arraycopy(tempNameString, 0, matches[x].name, 0, tempNameString.length);
            System.arraycopy(fandeckNameString, 0, matches[x].fdname, 0, fandeckNameString.length);

            // Placeholder values: L is 30, 60 and 90; a and b are both 0, 10 and 20.
            matches[x].l = 30 * (x+1);
            matches[x].a = 10 * x;
            matches[x].b = matches[x].a;
        }

        resetKDSearchResults();

        gSpectralValues = new NSMutableArray();

        // Holds 31 zeros until spectralData copies real sensor values in.
        for (int x = 0; x < 31; x += 1)
        {
            gSpectralValues.array.add(0f);
        }

    }

    public final void resetKDSearchResults(){
        gKDSearchIndex = 0;

        for (int x = 0; x <= 2; ++x)
        {
            byte[] tempNameString = ("Record "+x).getBytes();
            byte[] fandeckNameString = ("Fandeck " + x).getBytes();

            System.arraycopy(tempNameString, 0, gInternalFDMatches[x].name, 0, tempNameString.length);
            System.arraycopy(fandeckNameString, 0, gInternalFDMatches[x].fdname, 0, fandeckNameString.length);
            gInternalFDMatches[x].theL = 0;
            gInternalFDMatches[x].theA = 0;
            gInternalFDMatches[x].theB = 0;
        }
    }

    public NSMutableArray spectralData(){
        // When the sensor has no spectral data, the previous list (initially 31 zeros) is returned
        // unchanged.
        if (this.crnSensor.spectralData != null){
            this.gSpectralValues.array.clear();
            for (int x = 0; x < 31; x++){
                float val = this.crnSensor.spectralData[x];
                this.gSpectralValues.array.add(Float.valueOf(val));
            }
        }
        return this.gSpectralValues;
    }

    public void onTickForDisconnection(NSTimer theTimer)
    {

        // The close and the delegate callback run on the UI thread, not on the timer thread.
        DCIShared.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.sendDisconnectEventAndCloseTheConnection();
            }
        });

    }

    final void sendDisconnectEventAndCloseTheConnection()
    {
        if (activePeripheral != null)
        {
            activePeripheral = null;
        }

        if (brspObject != null)
        {
            Log.d("NSLog: ", "sendDisconnectEventAndCloseTheConnection");
            brspObject.disconnect();
            brspObject = null;
        }
        if (delegate != null)
        {
            // A pending silent flag is consumed here, so exactly one disconnect event is
            // suppressed.
            if (gSilentDisconnection){
                gSilentDisconnection = false;
            }else{
                delegate.didDisconnectFromDevice();
            }
        }
    }

    final void crnClearEverything(boolean notify)
    {
        gInCalibrationSequence = false;
        gWhiteCalWarning = false;
        gInStatusSequence = false;
        gInDannSequence = false;
        gInMeasurementSequence = false;
        gHasWarnedCalibration = false;
        gInFandeckDownloadSequence = false;
        gInFandeckDownloadRewrite = false;
        gInReadCodesSequence = false;
        gInWriteCodesSequence = false;
        // Cleared here and then, if a device is connected, set again to !notify below before the
        // connection is cancelled.
        gSilentDisconnection = false;
        resetKDSearchResults();
        if (brspObject != null)
        {
            Log.d("NSLog: ", "cleanupConnectionWithNotification");
            brspObject.disconnect();
            brspObject = null;
        }
        if (activePeripheral != null)
        {
            //suppress the disconnect event when no notification is wanted
            gSilentDisconnection = !notify;
            cbCentral.cancelPeripheralConnection(activePeripheral);
        }
    }

    final void crnGetLastLabMeasurement()
    {
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.labDataByte());
        qc.appendByte((byte)0);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    final void crnGetSpectralData()
    {
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.spectralDataByte());
        qc.appendByte((byte)0);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    final void crnGetXYZData()
    {
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.xyzDataByte());
        qc.appendByte((byte)0);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    final void crnSearchFandeck()
    {
        float measL = crnSensor.LMeasFloat;
        float measA = crnSensor.aMeasFloat;
        float measB = crnSensor.bMeasFloat;
        NSMutableData qc = new NSMutableData();
        // The payload is the command byte followed by the last measured L, a and b as floats.
        qc.appendByte(CRNSensor.kdSearchByte());
        qc.appendFloat(measL);
        qc.appendFloat(measA);
        qc.appendFloat(measB);
        NSData command = CRNSensor.packageCommandFrom(qc);
        self.sendBluetoothCommand(command);
    }

    final void handleMeasurementComplete()
    {
        // The status-sequence flag is set before the measurement-count request goes out.
        gInStatusSequence = true;
        self.crnGetMeasurementCount();
    }

    final void crnGetLastCalDateTime()
    {
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.lastCalDateTimeByte());
        qc.appendByte((byte)0xFF);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    final void crnGetFirmwareID()
    {
        NSMutableData qc = new NSMutableData();
        qc.appendByte((byte)0x80);
        qc.appendByte((byte)1);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    final void crnStartDANNRead()
    {
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.readDANNMemoryRecord());
        // Only the low 8 bits of gDANNPage are sent.
        qc.appendByte((byte)gDANNPage);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    final void crnGetFlashMemoryData()
    {
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.readFlashMemoryByte());
        //page number and page size, big-endian
        short pageNumber = (short) gFandeckHeaderPage;
        // Example: page 1 and size 256 go out as the bytes 00 01 01 00.
        qc.appendByte((byte) (pageNumber >> 8));
        qc.appendByte((byte) (pageNumber & 0xFF));
        short pageSize = 256;
        qc.appendByte((byte) (pageSize >> 8));
        qc.appendByte((byte) (pageSize & 0xFF));
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(qc));
    }

    final void crnGetKDSearchFandeckRecord()
    {
        gKDSearchIndex++;
        // The 1st call reads result index 1, the 2nd reads index 2, and any later call reads index
        // 3.
        int recordIndex = gKDSearchIndex == 1 ? CRNSensor.kdSearchIndex1
                : gKDSearchIndex == 2 ? CRNSensor.kdSearchIndex2 : CRNSensor.kdSearchIndex3;
        NSMutableData qc = new NSMutableData();
        qc.appendByte(CRNSensor.readFlashMemoryRecord());
        //records start after the 1024-byte header area, 32 bytes each
        ByteBuffer address = ByteBuffer.allocate(4);
        address.order(ByteOrder.LITTLE_ENDIAN);
        // Example: result index 3 gives the address 3 × 32 + 1024 = 1120, sent as four
        // little-endian bytes and followed by a 2-byte length of 32.
        address.putInt(recordIndex * 32 + 1024);
        qc.appendBytes(address.array());
        qc.appendShort((short)32);
        NSData command = CRNSensor.packageCommandFrom(qc);
        self.sendBluetoothCommand(command);
    }

    final void crnDoFandeckDLComplete()
    {
        // Writes the saved record count back into the image and rewrites page 1. The rewrite flag
        // marks this final write apart from the page-by-page download.
        gInFandeckDownloadRewrite = true;
        crnSensor.setNumFandeckRecordsInData(gNumFandeckRecords, gFandeckData);
        NSData command = CRNSensor.msgWriteToFlashMemoryPage(gFandeckData, 1, gDLBaseChunkSize);
        self.sendBluetoothCommand(command);
    }
}
