/*
 * Holds a fandeck's version, color count, library name, GUID and color list.
 */
package com.lannolor;

import java.util.ArrayList;

public class CRNFandeck {
    public short version; //2 bytes
    public short numColors;  //2 bytes
    public String libName;
    public String GUID;
    public ArrayList<CRNFandeckColor> fandeckColors;
}
