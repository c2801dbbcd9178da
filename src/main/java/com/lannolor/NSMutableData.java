package com.lannolor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Every append allocates an array of the new size and copies the old contents.
 */
public class NSMutableData extends NSData {


    public static NSMutableData data()
    {
        return new NSMutableData();
    }

    public void appendByte(byte aByte)
    {
        appendBytes(new byte[]{aByte});
    }

    public void appendBytes(byte[] bytes)
    {
        // retrieve the original length
        int originalLength = length();

        // perform an increment of the length
        setLength(originalLength + bytes.length);

        // append the new bytes to the internal byte array
        System.arraycopy(bytes,0,_bytes,originalLength,bytes.length);
    }

    public void appendData(NSData data)
    {
        appendBytes(data.bytes());
    }

    public void setData(NSData data)
    {
        setBytes(data.bytes());
    }

    /**
     * Shrinking truncates and growing pads with zero bytes. Going from 2 to 4 adds two 0x00 bytes.
     */
    public void setLength(int length)
    {
        // Retrieve the current byte data
        byte[] orginalBytes = _bytes;

        // Initialize a new array with the new length
        _bytes = new byte[length];

        // Copy bytes to the new array
        int amount = (length > orginalBytes.length) ? orginalBytes.length : length;
        System.arraycopy(orginalBytes,0,_bytes,0,amount);
    }

    public NSData copy()
    {
        return NSData.dataWithBytes(bytes());
    }

    /**
     * Written little-endian to match getFloat. 1.0f appends 00 00 80 3F.
     */
    public void appendFloat(float f)
    {
        ByteBuffer bf = ByteBuffer.allocate(4);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.putFloat(f);
        appendBytes(bf.array());
    }

    /**
     * Written little-endian to match getShort. 1 appends 01 00.
     */
    public void appendShort(short i) {

            ByteBuffer bf = ByteBuffer.allocate(2);
            bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.putShort(i);

        appendBytes(bf.array());

        }


}
