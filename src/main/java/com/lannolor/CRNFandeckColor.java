package com.lannolor;

/**
 * One colour of a CRNFandeck: its name and L*a*b* values.
 */
public class CRNFandeckColor {
    public String name;
    public float L;
    public float a;
    public float b;
}
