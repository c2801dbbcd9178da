package com.lannolor;

/**
 * Fixed-size byte fields: libName is 10 bytes and GUID is 40 bytes.
 */
public class StorageStructures$FandeckLocal {
    public short version;  //2 bytes
    public short numColors;  //2 bytes
    public byte[] libName = new byte[10];
    public byte[] GUID= new byte[40];
    public StorageStructures$FandeckColorLocal[] fandeckColors;
}
