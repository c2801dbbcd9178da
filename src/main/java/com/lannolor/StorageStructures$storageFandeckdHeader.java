package com.lannolor;

public class StorageStructures$storageFandeckdHeader {

    public byte internalId; //1 byte
    public byte[] libraryName = new byte[10];
    public byte[] uniqueID = new byte[40];
    public short fandeckversion; // 2 bytes

    /**
     * Writes 1+10+40+2 = 53 bytes in field order, with the version little-endian. Arrays of other
     * lengths change the size and shift the version's offset.
     */
    public byte[] getBytes()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte(internalId);
        data.appendBytes(libraryName);
        data.appendBytes(uniqueID);
        data.appendShort(fandeckversion);

        return data.bytes();
    }


}
