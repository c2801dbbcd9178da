package com.lannolor;

import android.util.Log;

public class CRNSensor {
    // Enum for associated error codes
    public enum CrnErrCodes {
        noError,
        errIllegalStartByte,
        errIllegalEndByte,
        errBadChecksum
    }
    
    // Boolean variables for which commands are supported
    public boolean LAB_Command_supported;
    public boolean DANN_coefficients_available;
    public boolean XYZ_Command_supported;
    
    // Measurement and search values
    public float[] spectralData = new float[31];
    /**
     * L/a/b are written by the LAB, XYZ and spectral paths; whichever ran last wins.
     */
    public float XMeasFloat,YMeasFloat,ZMeasFloat,  aMeasFloat,bMeasFloat,LMeasFloat;
    /**
     * These are static, so every CRNSensor instance shares the last indices read.
     */
    public static int kdSearchIndex1,kdSearchIndex2,kdSearchIndex3;
    public int kdFDNameIndex;
    public float LkdSearchFloat,akdSearchFloat,bkdSearchFloat;
    public int measurementCount,lastCalDateTime;
    
    // Object to hold calculated lab values
    public SpectralToLabStructures.LAB labdata = new SpectralToLabStructures.LAB();
    
    // Utility buffers
    public NSMutableData accumulatedData = new NSMutableData();
    /**
     * Filled by accumulateDANNBuffer. goodDannChecksum turns true only when record 6 brings it to
     * at least 1792 bytes with a matching checksum.
     */
    public NSMutableData dannBuffer = new NSMutableData();
    public boolean goodDannChecksum = false;
    
    /**
     * These stay "???" until a response is parsed. An empty string afterwards means the device
     * sent a blank or 0xFF field.
     */
    public String firmwareID="???",deviceID="???",oemCode = "???", registrationCode="???";
    
    public boolean isMontBlanc;
    public boolean isBIC;
    
    // Name from the last KD search
    public String kdSearchName = "???";
    
    // The following are fandeck stuff
    public int fdCount = 0;
    public int fdHeaderPages = 0;
    public int fdHeaderSize = 0;
    public NSMutableArray fdNames;
    public NSMutableArray fdGUIDs;
    public NSMutableArray fdVersions;
    
    public CRNSensor() {
        // resetFandeckArrays is final, so this constructor call can never reach an override before
        // a subclass is set up.
        this.resetFandeckArrays();
        LAB_Command_supported = false;
        DANN_coefficients_available = false;
        XYZ_Command_supported = false;
        for(int i = 0; i < 31; i++) {
            spectralData[i] = 0.0f;
        }
        isMontBlanc = false;
        isBIC = false;

        // Set initial values for D65/10 illuminant
        SpectralToLabStructures.flt_structIlluminant iD65_10 = SpectralToLab.iD65_10;
        // This writes into the shared static SpectralToLab.iD65_10, so each new sensor
        // reinitialises it for every user of that table.
        iD65_10.nStartingWaveLength = 360;
        iD65_10.btStepOfWaveLength = 10;
        // 43 points from 360 nm in 10 nm steps cover 360-780 nm, so each weight array below must
        // hold exactly 43 values.
        iD65_10.nNumberOfPoints = 43;
        iD65_10.arrXValues = new float[]{0.0f,0.0f,0.001f,0.005f,0.097f,0.616f,1.66f,2.377f,3.512f,3.789f,
                       3.103f,1.937f,0.747f,0.11f,0.007f,0.314f,1.027f,2.174f,3.38f,4.735f,
                       6.081f,7.31f,8.393f,8.603f,8.771f,7.996f,6.476f,4.635f,3.074f,1.814f,
                       1.031f,0.557f,0.261f,0.114f,0.057f,0.028f,0.011f,0.006f,0.003f,0.001f,
                       0.0f,0.0f,0.0f};
        iD65_10.arrYValues = new float[]{0.0f,0.0f,0.0f,0.0f,0.01f,0.064f,0.171f,0.283f,0.549f,0.888f,
                       1.277f,1.817f,2.545f,3.164f,4.309f,5.631f,6.896f,8.136f,8.684f,8.903f,
                       8.614f,7.95f,7.164f,5.945f,5.11f,4.067f,2.99f,2.02f,1.275f,0.724f,
                       0.407f,0.218f,0.102f,0.044f,0.022f,0.011f,0.004f,0.002f,0.001f,0.0f,
                       0.0f,0.0f,0.0f};
        iD65_10.arrZValues = new float[]{0.0f,-0.001f,0.004f,0.02f,0.436f,2.808f,7.868f,11.703f,17.958f,20.358f,
                       17.861f,13.085f,7.51f,3.743f,2.003f,1.004f,0.529f,0.271f,0.116f,0.03f,
                       -0.003f,0.001f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,
                       0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,
                       0.0f,0.0f,0.0f};
        // White point of the same illuminant, with Y normalised to 100.
        iD65_10.fX0 = 94.811f;
        iD65_10.fY0 = 100.0f;
        iD65_10.fZ0 = 107.304f;
    }
    
    
    /************************************************************************************
     * Protocol command and response bytes
     ***********************************************************************************/
    public static byte startByte() {
        return 0x02;
    }
    public static byte endByte() {
        return 0x03;
    }
    public static byte takeLabMeasurementByte() {
        return (byte)0x85;
    }
    public static byte takeRawMeasurementByte() {
        return (byte)0x92;
    }
    public static byte readFlashMemoryByte() {
        return (byte)0x8E;
    }
    public static byte writeToFlashMemoryPage() {
        return (byte)0x8D;
    }
    public static byte readFlashMemoryRecord() {
        return (byte)0x9A;
    }
    public static byte readOEMandRegistrationCodes() {
        return (byte)0x9C;
    }
    public static byte writeOEMandRegistrationCodes() {
        return (byte)0x9D;
    }
    public static byte readDANNMemoryRecord() {
        return (byte)0x9E;
    }
    public static byte configRequestResponse() {
        return (byte)0xC5;
    }
    public static byte statusByte() {
        return (byte)0xC0;
    }
    public static byte kdSearchByte() {
        return (byte)0x96;
    }
    public static byte whiteCalByte() {
        // Same value as takeRawMeasurementByte, so the two can't be told apart by this byte alone.
        return (byte)0x92;
    }
    public static byte measurementCountByte() {
        return (byte)0x80;
    }
    public static byte buttonByte() {
        return (byte)0xC6;
    }
    public static byte measByte() {
        return (byte)0xC3;
    }
    public static byte ackByte() {
        return (byte)0xC4;
    }
    public static byte ackFirmwareByte() {
        return (byte)0xC2;
    }
    public static byte labDataByte() {
        return (byte)0x95;
    }
    public static byte xyzDataByte() {
        return (byte)0xA1;
    }
    public static byte spectralDataByte() {
        return (byte)0x94;
    }
    public static byte lastCalDateTimeByte() {
        return (byte)0x93;
    }

    /***************************************************************************************
     * These methods decode and encode the framed hex-nibble protocol messages
     **************************************************************************************/
    public static CrnErrCodes dataBytesFrom(NSData inData,NSMutableData outData) {
        // Frame layout: start byte, two nibble characters per data byte (high nibble first), two
        // checksum characters, end byte. outData is only replaced when every check passes; on any
        // error it is left as it was.
        CrnErrCodes result = CrnErrCodes.noError;
        
        // Number of actual data bytes
        NSMutableData dataOut = new NSMutableData();
        // Four framing characters surround the data, so a 10-byte frame carries (10-4)/2 = 3 data
        // bytes. With an odd length the division drops one, and the end byte is expected one
        // position earlier.
        int numDataBytes = (inData._bytes.length-4)/2;
        long checksum = 0;
        int byteCounter = 0;
        
        // Empty input is rejected before index 0 is read.
        if ((inData.bytes().length == 0) || (inData.bytes()[byteCounter] != CRNSensor.startByte())) {
            return CrnErrCodes.errIllegalStartByte;
        }
        // A frame shorter than 4 can't hold the checksum and end byte. numDataBytes may be
        // negative here, but this path never uses it.
        if (inData.bytes().length < 4) {
            return CrnErrCodes.errIllegalEndByte;
        }
        
        if (inData.bytes()[byteCounter] == CRNSensor.startByte()) {
            byteCounter++;
            // Now loop through the actual bytes
            for(int index = 0; index < numDataBytes; index++) {
                // Only the low nibble of each character counts, so '0'-'9' (0x30-0x39) give 0-9,
                // and 0x3A-0x3F, which packageCommandFrom emits for 10-15, decode back as well.
                byte MSB = (byte)((inData.bytes()[byteCounter] & 0x0F) << 4);
                byteCounter++;
                byte LSB = (byte)(inData.bytes()[byteCounter] & 0x0F);
                byteCounter++;
                byte inputByte = (byte)(MSB | LSB);

                // Summing signed bytes leaves the same low byte as summing unsigned ones, and only
                // that low byte is compared below.
                checksum += inputByte;
                dataOut.appendByte(inputByte);
            }
            byte MSB = (byte)((inData.bytes()[byteCounter] & 0x0F) << 4);
            byteCounter++;
            byte LSB = (byte)(inData.bytes()[byteCounter] & 0x0F);
            byte calculatedChecksum = (byte)(MSB | LSB);
            byteCounter++;
            
            if((byte)(checksum & 0x00000000000000FF) == calculatedChecksum) {
                if(inData.bytes()[byteCounter] == CRNSensor.endByte()) {
                    outData.setData(dataOut);
                }
                else {
                    result = CrnErrCodes.errIllegalEndByte;
                }
            }
            else {
                result = CrnErrCodes.errBadChecksum;
            }
        }
        else {
            result = CrnErrCodes.errIllegalStartByte;
        }
        
        return result;
    }

    public static NSData msgWriteToFlashMemoryPage(NSMutableData pageData, int pageNumber, int pageLength) {
        // Payload: command byte, page number and page length as big-endian 16-bit values (higher
        // bits dropped), then the page bytes.
        NSMutableData command = new NSMutableData();
        command.appendByte(CRNSensor.writeToFlashMemoryPage());
        command.appendByte((byte)(pageNumber >> 8));
        command.appendByte((byte)(pageNumber & 0xFF));
        command.appendByte((byte)(pageLength >> 8));
        command.appendByte((byte)(pageLength & 0xFF));
        // Pages are numbered from 1 and hold 256 bytes each
        command.appendData(pageData.subdataWithRange(NSRange.NSMakeRange((pageNumber - 1) * 256, pageLength)));
        return CRNSensor.packageCommandFrom(command);
    }
    
    public static NSData packageCommandFrom(NSData input) {
        // Each byte becomes two characters, each nibble ORed with 0x30; e.g. 0xA5 becomes 0x3A,
        // 0x35. n input bytes give 2n + 4 output bytes.
        int inputBytesCount = input._bytes.length;
        long checkSum = 0;
        
        NSMutableData outData = new NSMutableData();
        outData.appendByte(CRNSensor.startByte());
        for(int i = 0; i < inputBytesCount; i++) {
            // Order is important for this part!
            // Calculate the checksum
            byte inByte = input._bytes[i];
            // The checksum is taken over the raw bytes before encoding, matching what
            // dataBytesFrom rebuilds after decoding.
            checkSum += inByte;
            
            // The conversion to use decimal 0-9 when MSB is shifted 4 bits
            byte inByteMSBShift4 =  (byte)((inByte & 0x000000F0) >> 4);
            // Append the MSB OR'd with the bitmask to output
            outData.appendByte((byte)(inByteMSBShift4 | 0x30));
            
            // Get only the lower 4 bits of the byte by bit-masking
            byte lsb = (byte)(inByte & 0x0F);
            // Convert to use a decimal 0-9 and append to output
            outData.appendByte((byte)(lsb | 0x30));
        }

        // Mask off all but the LSB
        checkSum &= 0x00000000000000FF;

        // Parse the checksum into 2 hex digits, mask with convert to use decimal
        outData.appendByte((byte)(((checkSum & 0x00000000000000F0) >> 4) | 0x30));

        // Parse the checksum into 2 hex digits, mask with convert to use decimal
        outData.appendByte((byte)((checkSum & 0x000000000000000F) | 0x30));
        
        // Append the ending byte
        outData.appendByte(CRNSensor.endByte());
        
        return NSData.dataWithData(outData);
    }

    /***********************************************************************************
     * These are our sensor fetchers for the buffer
     * They take in the buffer data and parse it into the data we want
     * They return true if good callback, false otherwise
     **********************************************************************************/
    public boolean getFirmwareIDFromBuffer(NSData inData) {
        // The firmware ID is read from bytes 1-11 and the device ID from 12-21. Each stops early
        // at a zero byte or the end of the buffer. Any non-null buffer counts as success.
        boolean success = true;
        if(inData != null) {
            int charcode;
            
            // Maximum length of our firmwareID
            int devicefirmwareIDLength = 11;
            this.firmwareID = new String();

            for(int i = 0; (i < devicefirmwareIDLength) && (i + 1 < inData.bytes().length); i++) {
                charcode = inData.bytes()[i+1];
                if(charcode == 0) { break; }
                // Append this character to firmwareID
                this.firmwareID = this.firmwareID + String.format("%c", (char)inData.bytes()[i+1]);
            }
            
            // Maximum length of our deviceID
            int deviceIDlength = 10;
            this.deviceID = new String();

            for(int i = 0; (i < deviceIDlength) && (i + 12 < inData.bytes().length); i++) {
                charcode = inData.bytes()[i+12];
                if(charcode == 0) { break; }
                // Append this character to deviceID
                this.deviceID = this.deviceID + String.format("%c", (char)inData.bytes()[i+12]);
            }
        
        // The device type is given by the suffix of the deviceID
        if(this.deviceID.endsWith("4")) {
            // An ID ending in "12" never ends in "4", so isMontBlanc and isBIC are never both set.
            isMontBlanc = true;
        } else {
            isMontBlanc = false;
        }
        if(this.deviceID.endsWith("12")) {
            isBIC = true;
        } else {
            isBIC = false;
        }
        
      } else {
          success = false;
      }   
      return success;
   }
    
    public boolean getPrimaryHeaderDataFromBuffer(NSData inData) {
        boolean success = false;
        // Fixed header fields span bytes 0-28, hence the 29-byte minimum.
        if((inData != null) && (inData.bytes().length >= 29)) {
            // Number of fandecks in the header
            NSRange range = new NSRange();
            range.location = 12;
            range.length = 1;

            this.fdCount = inData.bytes()[range.location];
            
            // Check to make sure this is legit
            if((this.fdCount > 10) || (this.fdCount == 0)) {
                // There is really no point going into loops when there are obviously no fandecks
                this.fdCount = 0;
                // A count of zero or above 10 clears all fandeck state. The return code at the end
                // can still make the result true.
                this.fdHeaderSize = 0;
                this.fdHeaderPages = 0;
                this.kdSearchName = "???";
                this.resetFandeckArrays();
            }
            else {
                success = true;
            }

            if(success == true) {
                // Get the master fandeck name
                range.location = 2;
                range.length = 10;
                this.getStringFromData(inData,range);

                // Set headerSize and headerPages from inData
                range.location = 13;
                range.length = 1;
                this.fdHeaderSize = inData.bytes()[range.location];

                // Get total header size to compute fdHeaderPages
                int headerSizeBytes = 28 + (this.fdCount * this.fdHeaderSize);

                // Now determine whether there are more Fandeck header pages
                // by adding up the bytes in the fandeck header
                int fdHeaderPages = 1;
                // Header size is 28 fixed bytes plus one entry per fandeck; e.g. 5 fandecks of 53
                // bytes give 293 bytes, which needs 2 pages. At most 3 pages are counted.
                if(headerSizeBytes > 256) {
                    fdHeaderPages++;
                }
                if(headerSizeBytes > 512) {
                    fdHeaderPages++;
                }
                this.fdHeaderPages = fdHeaderPages;

                // Get lastupdate short - not used in this app
                range.location = 14;
                range.length = 2;
                inData.getShort(range.location);

                // Get single byte of selected fandeck
                range.location = 16;
                range.length = 1;
                byte selectedByte = inData.bytes()[range.location];

                // Get SearchMethodName
                range.location = 17;
                range.length = 10;
                this.getStringFromData(inData,range);

                // Get Fandeck burned in response
                range.location = 27;
                range.length = 2;
                inData.getShort(range.location);

                // Get fandeck names from the fandeck header
                this.resetFandeckArrays();
                // Arrays are cleared again, so a skipped entry loop never leaves names from an
                // earlier header.
                short numFandecks = (short)this.fdCount;

                // If the header spans more than one page and the incoming data length is less than 512
                // The Fandeck Names are not included in the incoming data
                if(((this.fdHeaderPages <= 1) || (inData.bytes().length >= 512))
                        && (82 + ((numFandecks - 1) * 53) <= inData.bytes().length)) {
                    // Entries start at 30 and are 53 bytes apart: name 10, GUID 40, version 2,
                    // with one byte unread. The last version ends at 82 + (n-1)*53, e.g. byte 188
                    // for 3 fandecks.
                    for(int i = 0; i < numFandecks; i++) {
                        range.location = 30 + (i*53);
                        range.length = 10;
                        this.fdNames.array.add(this.getStringFromData(inData,range));

                        range.location = 40 + (i*53);
                        range.length = 40;
                        this.fdGUIDs.array.add(this.getStringFromData(inData,range));

                        range.location = 80 + (i*53);
                        range.length = 2;
                        this.fdVersions.array.add((int)inData.getShort(range.location));
                    }                 
                }
            }

            // Get return code
            range.location = inData.bytes().length - 1;
            range.length = 1;
            // The last byte decides the result, overriding the count check above.
            if(inData.bytes()[range.location] == 1) {
                // We have a good return code so returning a true.
                success = true;
            }
            else {
                success = false;
            }
        }
        return success;
    }
    
    public boolean getOEMandRegistrationCodesFromBuffer(NSData inData) {
        boolean success = false;
        boolean gotRegistrationCode = false;
        boolean montBlancCodes = false;
        // Layout: OEM code at 2-17, registration code at 18-33, return code at 34. A 0xFF first
        // byte marks a field as empty.
        if((inData != null) && (inData.bytes().length >= 35)) {
            NSRange range = new NSRange();
            range.location = 2;
            range.length = 1;
            
            // Check to see if empty
            byte firstByte = inData.bytes()[range.location];
            if(firstByte == (byte)0xFF) {
                this.oemCode = "";
            } else if(this.isMontBlanc && ((firstByte == 0) || (firstByte == 1))) {
                // The first byte flags whether a registration code is present
                montBlancCodes = true;
                gotRegistrationCode = false;
                if(firstByte == 1) {
                    gotRegistrationCode = true;
                }
                // The code itself follows the flag byte
                range.location += 1;
                firstByte = inData.bytes()[range.location];
                if(firstByte == (byte)0xFF) {
                    this.oemCode = "";
                } else {
                    range.length = 15;
                    this.oemCode = this.getStringFromData(inData,range);
                }
            } else {
                range.length = 16;
                this.oemCode = this.getStringFromData(inData,range);
            }

            range.location = 18;
            range.length = 1;
            
            // Check to see if empty
            if(inData.bytes()[range.location] == (byte)0xFF) {
                this.registrationCode = "";
            } else {
                range.length = 16;
                this.registrationCode = this.getStringFromData(inData,range);
            }
            
            // Get return code
            range.location = 34;
            range.length = 1;
            byte returnByte = inData.bytes()[range.location];
            // For Montblanc codes the return byte at 34 is ignored.
            if(montBlancCodes) {
                // For Montblanc codes the result is the registration flag
                success = gotRegistrationCode;
            } else if(returnByte == 1) {
                success = true;
            }
        }
        return success;
    }
    
    public boolean getKDSearchIndicesFromBuffer(NSData inData) {
        boolean success = false;
        
        // Three shorts at 2, 4 and 6, then the status byte at 8.
        if((inData != null) && (inData.bytes().length >= 9)) {
            Log.d("NSLog: ","getKDSearchIndicesFromBuffer: " + inData.toString());
            kdSearchIndex1 = inData.getShort(2);
            kdSearchIndex2 = inData.getShort(4);
            kdSearchIndex3 = inData.getShort(6);

            // This should result in a 1 if everything is good
            // otherwise it should be a zero
            if(inData.bytes()[8] == 1) {
                success = true;
            }
        }
        
        return success;
    }
    
    public boolean getKDSearchResultsFromBufferForRecord(int whichRecord,NSData inData) {
        boolean success = false;

        // Name at 2-12, L/a/b floats at 13, 17 and 21, fandeck index at 30, status at 34.
        if((inData != null) && (inData.bytes().length >= 35)) {
            // Grab the kdSearchName
            NSRange range = new NSRange();
            range.location = 2;
            range.length = 11;
            this.kdSearchName = this.getStringFromData(inData,range);

            // Grab the lab values
            this.LkdSearchFloat = inData.getFloat(13);
            this.akdSearchFloat = inData.getFloat(17);
            this.bkdSearchFloat = inData.getFloat(21);

            this.kdFDNameIndex = inData.bytes()[30];
            
            byte testByte = inData.bytes()[34];

            if(testByte == 1) {
                success = true;
            }
        }

        return success;
    }
    
    public boolean getConfigInfoFrom(NSData inData) {
        boolean success = false;
        // Flags change only when the first byte is the config response, and each is enabled only
        // by a value of exactly 1.
        if((inData != null) && (inData.bytes().length >= 8)) {
            if(inData.bytes()[0] ==  CRNSensor.configRequestResponse()) {
                byte majorVersion = inData.bytes()[1];
                if(inData.bytes()[2] == 1) {
                    LAB_Command_supported = true;
                } else {
                    LAB_Command_supported = false;
                }
                byte rsvd1 = inData.bytes()[3];
                byte rsvd2 = inData.bytes()[4];
                byte rsvd3 = inData.bytes()[5];
                if(inData.bytes()[6] == 1) {
                    DANN_coefficients_available = true;
                } else {
                    DANN_coefficients_available = false;
                }
                if(inData.bytes()[7] == 1) {
                    XYZ_Command_supported = true;
                } else {
                    XYZ_Command_supported = false;
                }
                String firmWareID = new String();
                for(int i = 0; (i < 10) && (12 + i < inData.bytes().length); i++) {
                    int charcode = inData.bytes()[12+i];
                    if(charcode == 0) {
                        break;
                    }
                    firmWareID = firmWareID + String.format("%c", (char)inData.bytes()[12+i]);
                }
                success = true;
            }
        }

        return success;
    }
    
    public boolean getMeasurementCountDataFromBuffer(NSData inData) {
        boolean success = false;
        // The count is an int at 2-5 and the status at 6.
        if((inData != null) && (inData.bytes().length >= 7)) {
            // Get the measurement count
            this.measurementCount = inData.getInt(2);
            int testByte = inData.bytes()[6];
            if(testByte == 1) {
                success = true;
            }
        }
        
        return success;
    }
    
    public boolean getLastCalTimeFromBuffer(NSData inData) {
        boolean success = false;
        // The status sits at 42, so 43 bytes are required even though only bytes 2-5 are stored.
        if((inData != null) && (inData.bytes().length >= 43)) {
            // Get the last calibration time
            this.lastCalDateTime = inData.getInt(2);

            int testByte = inData.bytes()[42];
            if(testByte == 1) {
                success = true;
            }
        }
        
        return success;
    }
    
    // Parses the spectral readings from the buffer
    public boolean getSpectralDataFromBuffer(NSData inData) {
        boolean success = false;
        // 31 floats from offset 6 end at byte 129, putting the status byte at 130, hence 131
        // bytes.
        if((inData != null) && (inData.bytes().length >= 131)) {
            // Get the spectral values
            int nextDataIndex = 6;
            for(int i = 0; i < 31; i++) {
                this.spectralData[i] = inData.getFloat(nextDataIndex);
                nextDataIndex += 4;
            }
            int testByte = inData.bytes()[nextDataIndex];
            if(testByte == 1) {
                success = true;
            }
        }

        return success;        
    }
 
    // Calculate Spectral to LAB from the global incoming spectralData values
    public void getLabFromSpectral() {
        // Start the calculation
        SpectralToLab.GetLab_D6510(this.spectralData, this.labdata);

        // Fill in the global LAB buffer values from the labdata
        this.LMeasFloat = this.labdata.L;
        this.aMeasFloat = this.labdata.a;
        this.bMeasFloat = this.labdata.b;
    }
    
    // Parses the lab measurement from the buffer
    public boolean getLabDataFromBuffer(NSData inData) {
        boolean success = false;

        // The int at 2 is read but not stored. L/a/b floats are at 6, 10 and 14, and the status at
        // 18.
        if((inData != null) && (inData.bytes().length >= 19)) {
            // Get the lab properties
            inData.getInt(2);
            this.LMeasFloat = inData.getFloat(6);
            this.aMeasFloat = inData.getFloat(10);
            this.bMeasFloat = inData.getFloat(14);

            // This should result in a 1 if everything is good
            // otherwise it should be a zero
            int testByte = inData.bytes()[18];
            if(testByte == 1) {
                success = true;
            }
        }

        return success;
    }
        
    public boolean getXYZDataFromBuffer(NSData inData,boolean applyDANN) {
        boolean success = false; // assume error before parsing completes...
        // Layout: header bytes, an int at 2, X/Y/Z floats at 6, 10 and 14, and the status byte at
        // 18, hence at least 19 bytes.
        if((inData != null) && (inData.bytes().length >= 19)) {
            // Get the xyz properties
            inData.getInt(2);
            this.XMeasFloat = inData.getFloat(6);
            this.YMeasFloat = inData.getFloat(10);
            this.ZMeasFloat = inData.getFloat(14);
            byte retByte = inData.bytes()[18];
            if (retByte == 1) {
                success = true;
            }
            
            // Get the lab from the XYZ data (based on D65_10 calculations)
            SpectralToLab.GetLabFromXYZ_D6510(this.XMeasFloat, this.YMeasFloat, this.ZMeasFloat, this.labdata);
            
            // Fill in the global LAB buffer values from the labdata
            this.LMeasFloat = this.labdata.L;
            this.aMeasFloat = this.labdata.a;
            this.bMeasFloat = this.labdata.b;
            
            // If we have DANN values, apply them to better LAB values
            if((applyDANN == true) && (this.DANN_coefficients_available)) {
                // DANN correction runs only on a complete, checksum-verified buffer of exactly
                // 1792 bytes (seven 256-byte records). Anything else keeps the plain XYZ-derived
                // LAB values.
                if((this.dannBuffer != null) && (this.dannBuffer.bytes().length == 1792) && (goodDannChecksum == true)) {
                    // Get an NSDATA object representation of our dann buffer
                    NSData incomingData = this.dannBuffer;

                    // Convert lab to float
                    float[] LAB = new float[]{this.LMeasFloat,this.aMeasFloat,this.bMeasFloat};

                    // Parse the incomingData into coefficients from the CRN Sensor
                    DANNCoefficients dannCoefficients = null;
                    if(incomingData.bytes().length >= 1792) {
                        dannCoefficients = new DANNCoefficients();

                        // Training ranges
                        float[] maxTraining = new float[3];
                        // The first 24 bytes hold MaxTraining (0-11) then MinTraining (12-23).
                        for(int i = 0; i < 3; i++) {
                            maxTraining[i] = incomingData.getFloat(i*4 + 0);
                        }
                        dannCoefficients.MaxTraining = maxTraining;
                        float[] minTraining = new float[3];
                        for(int i = 0; i < 3; i++) {
                            minTraining[i] = incomingData.getFloat(i*4 + 12);
                        }
                        dannCoefficients.MinTraining = minTraining;

                        // IW matrix, 20 x 3
                        float[][] iw = new float[20][3];
                        // Row-major: element [i][j] is float number i*3+j after offset 24, so 60
                        // floats fill bytes 24-263 and B1 starts at 264.
                        for(int i = 0; i < 20; i++) {
                            for(int j = 0; j < 3; j++) {
                                iw[i][j] = incomingData.getFloat((i*3 + j)*4 + 24);
                            }
                        }
                        dannCoefficients.IW = iw;

                        float[] b1 = new float[20];
                        for(int i = 0; i < 20; i++) {
                            b1[i] = incomingData.getFloat(i*4 + 264);
                        }
                        dannCoefficients.B1 = b1;

                        // LW_T matrix, 3 x 20
                        float[][] lwT = new float[3][20];
                        // Stored row by row, 3 rows of 20 floats in bytes 344-583, followed by B2
                        // at 584.
                        for(int i = 0; i < 3; i++) {
                            for(int j = 0; j < 20; j++) {
                                lwT[i][j] = incomingData.getFloat((i*20 + j)*4 + 344);
                            }
                        }
                        dannCoefficients.LW_T = lwT;

                        float[] b2 = new float[3];
                        for(int i = 0; i < 3; i++) {
                            b2[i] = incomingData.getFloat(i*4 + 584);
                        }
                        dannCoefficients.B2 = b2;

                        // Target ranges
                        float[] maxTarget = new float[3];
                        // MaxTarget occupies 596-607 and MinTarget 608-619.
                        for(int i = 0; i < 3; i++) {
                            maxTarget[i] = incomingData.getFloat(i*4 + 596);
                        }
                        dannCoefficients.MaxTarget = maxTarget;
                        float[] minTarget = new float[3];
                        for(int i = 0; i < 3; i++) {
                            minTarget[i] = incomingData.getFloat(i*4 + 608);
                        }
                        dannCoefficients.MinTarget = minTarget;

                        // Each polygon is a length byte followed by 30 X/Y float pairs
                        dannCoefficients.Polygon_La_length = incomingData.bytes()[620];
                        XY_PLANE[] polygonLa = new XY_PLANE[30];
                        for(int i = 0; i < 30; i++) {
                            polygonLa[i] = new XY_PLANE();
                            polygonLa[i].X = incomingData.getFloat((i*2 + 0)*4 + 621);
                            polygonLa[i].Y = incomingData.getFloat((i*2 + 1)*4 + 621);
                        }
                        dannCoefficients.Polygon_La = polygonLa;

                        dannCoefficients.Polygon_Lb_length = incomingData.bytes()[861];
                        XY_PLANE[] polygonLb = new XY_PLANE[30];
                        for(int i = 0; i < 30; i++) {
                            polygonLb[i] = new XY_PLANE();
                            polygonLb[i].X = incomingData.getFloat((i*2 + 0)*4 + 862);
                            polygonLb[i].Y = incomingData.getFloat((i*2 + 1)*4 + 862);
                        }
                        dannCoefficients.Polygon_Lb = polygonLb;

                        dannCoefficients.Polygon_ab_length = incomingData.bytes()[1102];
                        XY_PLANE[] polygonAb = new XY_PLANE[30];
                        for(int i = 0; i < 30; i++) {
                            polygonAb[i] = new XY_PLANE();
                            polygonAb[i].X = incomingData.getFloat((i*2 + 0)*4 + 1103);
                            polygonAb[i].Y = incomingData.getFloat((i*2 + 1)*4 + 1103);
                        }
                        dannCoefficients.Polygon_ab = polygonAb;

                        // Reads the 4 bytes at 1343-1346 without storing them.
                        incomingData.getInt(1343);
                    }

                    // Apply these coefficients to the LAB data
                    float[] dannLAB = dannCoefficients.ApplyDANN(LAB);

                    // Store the DANN corrected lab values
                    this.LMeasFloat = dannLAB[0];
                    this.aMeasFloat = dannLAB[1];
                    this.bMeasFloat = dannLAB[2];
                }
            }
        }
        
        return success;
    }
    

    public int getNumFandeckRecordsFromData(NSMutableData inData) {
        int numberOfRecords = 0;
        // The count is a short at 12-13. Null or shorter input gives 0.
        if((inData != null) && (inData.bytes().length >= 14)) {
            NSRange range = new NSRange();
            range.location = 12;
            range.length = 2;

            numberOfRecords = inData.getShort(range.location);
        }

        return numberOfRecords;
    }

    public void setNumFandeckRecordsInData(int numRecords,NSMutableData inData) {
        if((inData != null) && (inData.bytes().length >= 14)) {
            NSMutableData short2Data = new NSMutableData();
            short2Data.appendShort((short)numRecords);

            // Replace the 2 byte record count stored at offset 12
            int headerEndLocation = 12;
            int headerEndLength = 2;
            int dataEndIndex = headerEndLocation + headerEndLength;
            // Bytes 12-13 are replaced and the rest copied after them, so with a 2-byte short the
            // length is unchanged; e.g. 20 bytes become 12 + 2 + 6.
            int lastBytesLength = inData.bytes().length - headerEndLocation - 2;
            int totalLength = headerEndLocation + lastBytesLength + short2Data.bytes().length;
            byte[] replaceBytes = new byte[totalLength];
            for(int i = 0; i < headerEndLocation; i++) {
                replaceBytes[i] = inData.bytes()[i];
            }
            for(int i = 0; i < short2Data.bytes().length; i++) {
                replaceBytes[i+headerEndLocation] = short2Data.bytes()[i];
            }
            int lastdataIndex = headerEndLocation + short2Data.bytes().length;
            for(int i = 0; i < lastBytesLength; i++) {
                replaceBytes[i+lastdataIndex] = inData.bytes()[i+dataEndIndex];
            }
            inData.setBytes(replaceBytes);
        }
    }
    
    /******************************************************************************************************
     * !!!!!!!!!!!!!!!!!!!!!!!!!!! FANDECK ARRAY STUFF !!!!!!!!!!!!!!!!!!!!!
     *****************************************************************************************************/
    public final void resetFandeckArrays() {
        // Initialize Array of fandeck names
        if(this.fdNames == null) {
            this.fdNames = new NSMutableArray();
        } else {
            this.fdNames.array.clear();
        }
        
        if(this.fdGUIDs == null) {
            this.fdGUIDs = new NSMutableArray();
        } else {
            this.fdGUIDs.array.clear();
        }
        
        if(this.fdVersions == null) {
            this.fdVersions = new NSMutableArray();
        } else {
            this.fdVersions.array.clear();
        }
    }
    
    /**************************************************************************************************
     * This method gets DANN data out of sequential records one by one (7 records total)
     *************************************************************************************************/
    public boolean accumulateDANNBuffer(NSData inData, int recordNum) {
        boolean success = false;
        
        // Each record needs 260 bytes: ack byte, command byte, a third byte, 256 payload bytes,
        // then the status byte at 259.
        if((inData != null) && (inData.bytes().length >= 260)) {
            // Start a new buffer on the first record
            if(recordNum == 0) {
                // Initialize dann buffer and bad checksum
                this.dannBuffer.setLength(0);
                // Record 0 starts a new buffer, so records must arrive in order 0 to 6. Each later
                // call only appends.
                this.goodDannChecksum = false;
            }
            
            // Check the first 3 bytes and last byte
            boolean correctStartBytes = false;
            if(inData.bytes()[0] == CRNSensor.ackByte()) {
                correctStartBytes = true;
            }
            boolean correctSecondByte = false;
            if(inData.bytes()[1] == CRNSensor.readDANNMemoryRecord()) {
                correctSecondByte = true;
            }
            boolean correctThirdByte = false;
            if(inData.bytes()[2] == (byte)0x0) {
                correctThirdByte = true;
            }
            boolean correctEndByte = false;
            if(inData.bytes()[259] == (byte)0x01) {
                correctEndByte = true;
            }
            // A record failing these checks is skipped, yet the method still returns true. The
            // buffer is then short at record 6, so goodDannChecksum stays false.
            if(correctStartBytes && correctSecondByte && correctEndByte) {
                // "data" is the subset of incoming bytes in inData
                NSData data = NSData.dataWithBytes(inData.bytes(3,256));
                
                // Append this record to the total dannBuffer component buffer
                this.dannBuffer.appendData(data);
                
                // If we are on the last record (6), validate the checksum for the entire buffer
                if((recordNum == 6) && (this.dannBuffer.bytes().length >= 1792)) {
                    // long is a 64-bit integer, so max positive 9223372036854775807 or 9 quintillion plus
                    long calculatedChecksum = 0;
                    for(int i = 0; i <= 1790; i++) {
                        calculatedChecksum += this.dannBuffer.bytes()[i];
                    }
                    
                    // Retrieve the checksum from the last byte of dannBuffer
                    byte retrievedChecksum = this.dannBuffer.bytes()[1791];
                    // Keep only the low byte of calculatedChecksum
                    byte bitMaskedChecksum = (byte)(calculatedChecksum & 0xFF);
                    
                    // Compare the two checksum values
                    if(bitMaskedChecksum == retrievedChecksum) {
                        this.goodDannChecksum = true;
                    } else {
                        this.goodDannChecksum = false;
                    }
                }
            }
            success = true;
        }
        
        return success;
    }

    /**************************************************************************************************
     * This method checks the acknowledgement from the sensor on one single record
     * This is a simple ack, possibly needes for other calls.
     **************************************************************************************************/
    public boolean checkForSimpleAck(NSData incomingData) {
        // dataBufer[2] contains return value: 0x00 means error, 0x01 good
        if((incomingData.bytes().length > 2) && (incomingData.bytes()[2] != 0x00)) {
            return true;
        } else {
            return false;
        }
    }
    
    public int checkForSimpleAckWhiteCal(NSData incomingData) {
        // Returns the raw status byte as a signed value, so 0x80-0xFF come back negative.
        // Responses of 2 bytes or fewer give 0.
        if(incomingData.bytes().length <= 2) {
            return 0;
        }
        return incomingData.bytes()[2];
    }
 
    public String getStringFromData(NSData incomingData,NSRange range) {
        int charcode;
        
        // Calculate total length from range and offset
        int newStringLength = range.length;
        int newStringStartIndex = range.location;
        String outString = new String();

        // Stops at a zero byte, the end of the range or the end of the data, so a short buffer
        // yields a shorter string rather than an error.
        for(int i = 0; (i < newStringLength) && (i + newStringStartIndex < incomingData.bytes().length); i++) {
            charcode = incomingData.bytes()[i + newStringStartIndex];
            if(charcode == 0) { break; }
            // Append this character to outString
            outString = outString + String.format("%c", (char)incomingData.bytes()[i + newStringStartIndex]);
        }
        
        return outString;
    }
    
    /**************************************************************************************************
     * Clears the DANN dannBuffer
     *************************************************************************************************/
    public void clearDANNBuffer() {
        // Initialize dann buffer and bad checksum
        this.dannBuffer.setLength(0);
        // Clearing the flag with the buffer stops DANN correction until a new buffer is verified.
        this.goodDannChecksum = false;
    }

    /**************************************************************************************************
     * Clears the accumulatedData buffer
     *************************************************************************************************/
    public void clearAccumulatingBuffer() {
        this.accumulatedData.setLength(0);
    }
    
    /**************************************************************************************************
     * Adds inData to accumulatedData buffer
     *************************************************************************************************/
    public void addToAccumulatingBuffer(NSData inData) {
        this.accumulatedData.appendData(inData);
    }

    public void resetConfigInfo() {
        // Output class values
        this.LAB_Command_supported = false;
        this.DANN_coefficients_available = false;
        this.XYZ_Command_supported = false;
    }
    
}
