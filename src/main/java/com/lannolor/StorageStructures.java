package com.lannolor;

/**
 * The fixed-size structures that a fandeck download packs into the sensor's flash memory.
 */
public class StorageStructures {
    /**
     * Fixed-size byte fields: libName is 10 bytes and GUID is 40 bytes.
     */
    public static class FandeckLocal {
        public short version;  //2 bytes
        public short numColors;  //2 bytes
        public byte[] libName = new byte[10];
        public byte[] GUID= new byte[40];
        public FandeckColorLocal[] fandeckColors;
    }

    public static class storageFandeckdHeader {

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

    /**
     * One colour of a FandeckLocal: the name is 11 bytes.
     */
    public static class FandeckColorLocal {
        public byte[] name = new byte[11];
        public float L;
        public float a;
        public float b;
    }

    /**
     * One 32-byte k-d tree key record as the sensor stores it.
     */
    public static class storageKDTreeRecord {
        public byte[] name = new byte[11];
        public float[] point = new float[3];
        public short leftIndex; // 2 bytes
        public short rightIndex; // 2 bytes
        public byte dim;
        public byte fandeckId;
        public byte checksum;
        public short reserved; // 2 bytes

        /**
         * Name 0-10, L a b 11-22, leftIndex 23, rightIndex 25, dim 27, fandeckId 28, checksum 29,
         * reserved 30-31, little-endian.
         */
        public byte[] getBytes()
        {
            NSMutableData data = new NSMutableData();
            data.appendBytes(name);
            for (float f : point)
                data.appendFloat(f);
            data.appendShort(leftIndex);
            data.appendShort(rightIndex);
            data.appendByte(dim);
            data.appendByte(fandeckId);
            data.appendByte(checksum);
            data.appendShort(reserved);

            return data.bytes();
        }
    }
}
