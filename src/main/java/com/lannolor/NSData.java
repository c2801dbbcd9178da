/*
 * Holds its own copy of a byte array and reads values out of it. The constructor and factories all
 * go through setBytes, which copies the input, while bytes and subdataWithRange hand back fresh
 * copies. Multi-byte reads decode little-endian shorts, ints and floats at a byte offset, and
 * toString renders the contents as uppercase hex.
 */
package com.lannolor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NSData {
    public byte[] _bytes;
    public NSData()
    {
        setBytes(null);
    }

    public static NSData dataWithBytes(byte[] bytes)
    {
        NSData aData = new NSData();
        aData.setBytes(bytes);
        return aData;
    }

    public static NSData dataWithData(NSData aData)
    {
        return dataWithBytes(aData.bytes());
    }

    public byte[] bytes()
    {
        // Returns a new copy of the whole array, so callers may change it without touching this
        // object.
        return bytes(0,_bytes.length);
    }

    public  byte getByte(int location)
    {

        return _bytes[location];
    }

    /**
     * Reads _bytes[location] through _bytes[location+3] as a little-endian float, e.g. 00 00 80 3F
     * gives 1.0f; an offset within three bytes of the end throws ArrayIndexOutOfBoundsException.
     */
    public float getFloat(int location)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(_bytes[location]);
        buffer.put(_bytes[location+1]);
        buffer.put(_bytes[location+2]);
        buffer.put(_bytes[location+3]);

        return buffer.getFloat(0);
    }

    public  int getInt(int location)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(_bytes[location]);
        buffer.put(_bytes[location+1]);
        buffer.put(_bytes[location+2]);
        buffer.put(_bytes[location+3]);

        return buffer.getInt(0);
    }

    /**
     * Low byte first: FF 7F gives 32767.
     */
    public  short getShort(int location)
    {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(_bytes[location]);
        buffer.put(_bytes[location+1]);

        return buffer.getShort(0);
    }

    /**
     * Copies length bytes starting at location; a length of zero gives an empty array.
     */
    public  byte[] bytes(int location, int length)
    {
        byte[] returnBytes = new byte[length];
        for(int i=0;i<returnBytes.length;i++ ,location++)
            returnBytes[i] = _bytes[location];

        return returnBytes ;
    }


    public int length()
    {
        return _bytes.length;
    }

    public void setBytes(byte[] bytes)
    {
        // Null becomes an empty array, so length() returns 0 and toString returns an empty string
        // instead of failing.
        if(bytes !=null) {
            _bytes = new byte[bytes.length];
            System.arraycopy(bytes,0,_bytes,0,bytes.length);
        }
        else {
            _bytes = new byte[0];
        }
    }

    public NSData subdataWithRange(NSRange range)
    {
        return NSData.dataWithBytes(bytes(range.location,range.length));
    }

    public final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Override
    public String toString() {
        char[] hexChars = new char[_bytes.length * 2];
        for ( int j = 0; j < _bytes.length; j++ ) {
            // Masking keeps bytes of 0x80 and above from becoming negative indexes, e.g. byte -1
            // gives 255, written FF.
            int v = _bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
